/*
 * Wraps one private SharedPreferences file with typed get and set helpers and two named settings,
 * auto-save of captured images and the lfd image file format. The constructor binds the file
 * through setDefaultPrefValue, and every accessor needs that binding because each one dereferences
 * mPreference with !!. Setters write one key per edit and commit it, and getters fall back to
 * fixed defaults when a key is absent.
 */
package com.norlezo.enums

import android.content.Context
import android.content.SharedPreferences
import com.norlezo.util.Logger

/**
 * This is a class that stores setting values, not an entity, but you can think of pref class that saves and manages.
 */
class DevelopDataStorage(context: Context) {
    private var mContext: Context? = null
    private var mPreference: SharedPreferences? = null
    /**
     * Name of the preference file; it must stay declared above the init block, since Kotlin runs
     * initializers in order and setContextInfo reads it during construction.
     */
    val PREFERENCES_NAME = "biomini_develop"

    /**
     * A missing key makes getString return "-1" rather than null, while getStringSet falls back to
     * null.
     */
    private val DEFAULT_VALUE_STRING = "-1"
    private var DEFAULT_VALUE_BOOLEAN = false
    private var DEFAULT_VALUE_INT = 0
    private var DEFAULT_VALUE_LONG = 0L
    private var DEFAULT_VALUE_FLOAT = 0f
    private var DEFAULT_VALUE_STRINGSET: Set<String>? = null

    private val LFD_IMAGE_FILE_FORMAT_KEY = "lfd_file_format"
    private val SAVE_CAPTURE_IMAGE_KEY = "save_capture_image" //AutoSaveCaptureImage

    init {
        setDefaultPrefValue(context)
    }

    fun setContextInfo(context: Context) {
        mContext = context
        // Calling this again with another context reopens the same named file in private mode; the
        // constructor calls it before any accessor can run.
        mPreference = mContext!!.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun setDefaultPrefValue(context: Context) {
        Logger.start()
        setContextInfo(context)

        // A safe-call assignment evaluates its right side only when the receiver is non-null, so
        // the preference is read here only if DevelopDataHandler.getInstance returns an instance.
        DevelopDataHandler.getInstance()?.autoSaveCaptureImage = autoSaveCaptureImage
        DevelopDataHandler.getInstance()?.lfdImageFileFormat = lfdImageFileFormat
    }

    fun setString(key: String?, value: String?) {
        val editor = mPreference!!.edit()
        editor.putString(key, value)
        // commit writes the change synchronously before returning; its Boolean success result is
        // ignored, as in every setter below.
        editor.commit()
    }

    fun setStringSet(key: String?, dataSet: Set<String?>?) {
        val editor = mPreference!!.edit()
        editor.putStringSet(key, dataSet)
        editor.commit()
    }

    fun setBoolean(key: String?, value: Boolean) {
        val editor = mPreference!!.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun setInt(key: String?, value: Int) {
        val editor = mPreference!!.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun setLong(key: String?, value: Long) {
        val editor = mPreference!!.edit()
        editor.putLong(key, value)
        editor.commit()
    }

    fun setFloat(key: String?, value: Float) {
        val editor = mPreference!!.edit()
        editor.putFloat(key, value)
        editor.commit()
    }

    fun getString(key: String?): String? {
        return mPreference!!.getString(key, DEFAULT_VALUE_STRING)
    }

    fun getStringSet(key: String?): Set<String?>? {
        return mPreference!!.getStringSet(key, DEFAULT_VALUE_STRINGSET)
    }

    fun getBoolean(key: String?): Boolean {
        return mPreference!!.getBoolean(key, DEFAULT_VALUE_BOOLEAN)
    }

    fun getInt(key: String?): Int {
        return mPreference!!.getInt(key, DEFAULT_VALUE_INT)
    }

    fun getLong(key: String?): Long {
        return mPreference!!.getLong(key, DEFAULT_VALUE_LONG)
    }

    fun getFloat(key: String?): Float {
        return mPreference!!.getFloat(key, DEFAULT_VALUE_FLOAT)
    }

    fun removeKey(key: String?) {
        val edit = mPreference!!.edit()
        edit.remove(key)
        edit.commit()
    }

    fun clear(context: Context?) {
        val edit = mPreference!!.edit()
        // Removes every key in the file, so afterwards autoSaveCaptureImage reads false and
        // lfdImageFileFormat reads 0.
        edit.clear()
        edit.commit()
    }

    /**
     * Has no backing field: each read goes to the preference file and each write commits through
     * setBoolean.
     */
    var autoSaveCaptureImage: Boolean
        get() = mPreference!!.getBoolean(SAVE_CAPTURE_IMAGE_KEY, DEFAULT_VALUE_BOOLEAN)
        set(value) {
        setBoolean(SAVE_CAPTURE_IMAGE_KEY, value)
    }

    var lfdImageFileFormat: Int
        get() = mPreference!!.getInt(LFD_IMAGE_FILE_FORMAT_KEY, 0)
        set(value) {
        setInt(LFD_IMAGE_FILE_FORMAT_KEY, value)
    }

    companion object {
        @Volatile
        private var instance: DevelopDataStorage? = null

        // The shared instance is cleared on every call, so callers always receive null
        @JvmStatic
        fun getInstance(context: Context): DevelopDataStorage? {
            instance = null
            return instance
        }

        @JvmStatic
        fun getInstance(): DevelopDataStorage? {
            return null
        }
    }
}
