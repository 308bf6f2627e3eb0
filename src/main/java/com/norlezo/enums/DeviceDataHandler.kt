package com.norlezo.enums

import com.norlezo.ICaptureResponder

/**
 * Class used as a singleton to hold some settings values as fast access cache.
 */
class DeviceDataHandler {
    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var dataCallback: ICaptureResponder
    var secureMode = false
    var isSendEncryptTemplate = false
    var lfdScore = 0
    var secureModeKey = ""
    var secureDataMode = 0

    companion object {
        @Volatile
        private var instance: DeviceDataHandler? = null

        @JvmStatic
        fun getInstance(): DeviceDataHandler {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside synchronized stops two threads each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: DeviceDataHandler().also { instance = it }
            }
        }
    }
}
