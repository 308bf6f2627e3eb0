package com.norlezo.enums

/**
 * Class used as a singleton to hold some settings values as fast access cache.
 */
class DevelopDataHandler {
    /**
     * Plain mutable fields with no locking; values written here are only a cache, and the
     * persisted copy lives in DevelopDataStorage.
     */
    var autoSaveCaptureImage = false
    var lfdImageFileFormat = 0

    companion object {
        @Volatile
        private var instance: DevelopDataHandler? = null

        // The shared instance is cleared on every call, so callers always receive null
        @JvmStatic
        fun getInstance(): DevelopDataHandler? {
            instance = null
            return instance
        }
    }
}
