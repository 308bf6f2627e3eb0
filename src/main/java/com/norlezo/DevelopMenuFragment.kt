/*
 * Developer settings screen that loads its preferences from XML, fills them from the
 * DevelopDataStorage singleton and writes user changes back. The fragment listens to its own
 * preferences: value changes update storage (and, for the capture switch, DevelopDataHandler),
 * while clicks are passed to the host DevelopMenu activity or clear the public Pictures folder.
 * onAttach must run before onCreatePreferences, because the storage lookup uses the stored
 * context. loadPreference must then run before pref(), since pref() reads the lateinit preference
 * fields.
 */
package com.norlezo

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.norlezo.enums.DevelopDataHandler
import com.norlezo.enums.DevelopDataStorage
import com.norlezo.enums.DeviceDataHandler
import com.norlezo.util.Logger
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * Bundle keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class DevelopMenuFragment : PreferenceFragmentCompat(), androidx.preference.Preference.OnPreferenceChangeListener, androidx.preference.Preference.OnPreferenceClickListener {
    private var param1: String? = null
    private var param2: String? = null

    private var mContext: Context? = null
    private lateinit var mSaveCaptureImagePref:SwitchPreference
    private lateinit var mLfdImageFileFormatPref:ListPreference
    private lateinit var mLfdFromImageFilePref: Preference
    private lateinit var mLfdScorePref: Preference
    private lateinit var mLfdFromFolderPref: Preference
    private lateinit var mClearImageFolderPref: Preference

    private var mDeviceDataHandler: DeviceDataHandler? = null
    private var mDevelopDataStorage: DevelopDataStorage? = null

    /**
     * Request-code base; the two derived codes are 5001 for firmware update and 5002 for picking
     * an image file.
     */
    private val BASE_FILE_BROWSER_EVENT = 5000
    private val FIRMWARE_UPDATE_EVENT = BASE_FILE_BROWSER_EVENT + 1
    private val LFD_FROM_IMAGE_FILE_EVENT = BASE_FILE_BROWSER_EVENT + 2

    /**
     * Host activity, set in onAttach; it carries out the file chooser and folder LFD actions.
     */
    private var mActivity:DevelopMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Order matters: the preferences must be inflated and bound before pref() reads them, and
     * mContext is already set because onAttach runs first.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.develop_menu_pref, rootKey)
        loadPreference()

        mDeviceDataHandler = DeviceDataHandler.getInstance()
        mDevelopDataStorage = DevelopDataStorage.getInstance(mContext!!)

        pref()
    }

    /**
     * Pushes the saved values into the widgets so the screen shows stored state rather than
     * defaults.
     */
    private fun pref() {
        Logger.start()

        Logger.d("getLfdImageFileFormat : ${mDevelopDataStorage?.lfdImageFileFormat}")
        var entries = mLfdImageFileFormatPref.entries
        // The stored format is used as an index into the entry labels; a stored value of 1 shows
        // entries[1] as the summary and selects that row.
        mLfdImageFileFormatPref.summary = (entries[mDevelopDataStorage!!.lfdImageFileFormat])
        mLfdImageFileFormatPref.setValueIndex(mDevelopDataStorage!!.lfdImageFileFormat)

        Logger.d("getSaveCaptureImage : ${mDevelopDataStorage?.autoSaveCaptureImage}")
        mSaveCaptureImagePref.isChecked = mDevelopDataStorage!!.autoSaveCaptureImage
    }

    override fun onPreferenceChange(preference: androidx.preference.Preference, newValue: Any?): Boolean {
        Logger.d("START! : ${preference!!.key}")
        if(preference.key == "pref_lfd_file_format"){
            Logger.d("pref_lfd_file_format is changed.")
            // The list's entry value is parsed as an integer index, so a selected value "2" stores
            // 2 and then shows entries[2]; this only works if the XML entry values are integer
            // strings.
            mDevelopDataStorage!!.lfdImageFileFormat = Integer.parseInt(newValue as String)
            var entries = mLfdImageFileFormatPref.entries
            mLfdImageFileFormatPref.summary = (entries[mDevelopDataStorage!!.lfdImageFileFormat])
            mLfdImageFileFormatPref.setValueIndex(mDevelopDataStorage!!.lfdImageFileFormat)
            Logger.d("pref_lfd_file_format data check : " + mDevelopDataStorage!!.lfdImageFileFormat)
        }else if(preference.key == "save_capture_image"){
            Logger.d("save_capture_image is changed.")
            mDevelopDataStorage!!.autoSaveCaptureImage = newValue as Boolean
            // The new switch state is copied to the runtime handler so capture behaviour changes
            // without a restart; the safe call skips this if getInstance() returns null.
            DevelopDataHandler.getInstance()?.autoSaveCaptureImage = mDevelopDataStorage!!.autoSaveCaptureImage
            Logger.d("saveCaptureImage data check : " + DevelopDataHandler.getInstance()?.autoSaveCaptureImage)
        }
        // Returning true accepts every change, so the preference also keeps and shows the new
        // value itself.
        return true
    }

    /**
     * Any other key falls through the when with no action but is still reported as handled.
     */
    override fun onPreferenceClick(preference: androidx.preference.Preference): Boolean {
        Logger.d("START! : ${preference!!.key}")
        when(preference.key){
            "pref_lfd_from_image_file" -> {
                Logger.d("pref_lfd_from_image_file is clicked.")
                mActivity?.showFileChooser(preference.key)
            }
            "pref_lfd_from_folder" -> {
                Logger.d("pref_lfd_from_folder is clicked.")
                mActivity?.doLfdFromFolder()
            }
            "clear_image_folder" -> {
                Logger.d("clear_image_folder is clicked.")
                clearImageFolder()
            }
        }

        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The cast makes the host a precondition: attaching this fragment to anything other than
        // DevelopMenu throws ClassCastException.
        mActivity = context as DevelopMenu
    }


    /**
     * Each lookup uses !!, so a key missing from develop_menu_pref throws here; the fragment
     * registers itself as the change or click listener for every preference it binds.
     */
    private fun loadPreference(){
        Logger.d("START!")
        //ListPreference
        mLfdImageFileFormatPref = findPreference<ListPreference>("pref_lfd_file_format")!!
        mLfdImageFileFormatPref.onPreferenceChangeListener = this

        //Preference
        mLfdFromImageFilePref = findPreference<Preference>("pref_lfd_from_image_file")!!
        mLfdFromImageFilePref.onPreferenceClickListener = this

        //Preference
        mLfdFromFolderPref = findPreference<Preference>("pref_lfd_from_folder")!!
        mLfdFromFolderPref.onPreferenceClickListener = this

        //Preference
        mLfdScorePref  = findPreference<Preference>("pref_lfdscore")!!
        mLfdScorePref.onPreferenceChangeListener = this

        //SwitchPreference
        mSaveCaptureImagePref = findPreference<SwitchPreference>("save_capture_image")!!
        mSaveCaptureImagePref.onPreferenceChangeListener = this

        //Preference
        mClearImageFolderPref = findPreference<Preference>("clear_image_folder")!!
        mClearImageFolderPref.onPreferenceClickListener = this

    }

    /**
     * Called from outside the fragment; for example, a score of 87 sets the summary to "score :
     * 87". It needs loadPreference to have run first.
     */
    public fun updateLfdScore(score:Int){
        mLfdScorePref.summary = "score : ${score}"
    }

    // Deletes everything in the public Pictures folder; a lone ".thumbnails" entry counts as empty
    private fun clearImageFolder(){
        Logger.start()

        val rootPath: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
        var file: File = File(rootPath)
        if (file.exists()) {
            // If the folder holds only ".thumbnails", nothing is deleted and the user sees the
            // "not exist" message.
            var filelist = file.listFiles()
            Logger.d("file count : ${filelist.size}")
            if(filelist.isEmpty()){
                Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
                return
            }else{
                if(filelist.size == 1 && filelist.get(0).name.equals(".thumbnails")){
                    Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
                    return
                }else{
                    for(i in 0..filelist.size-1) {
                        Logger.d("filelist[$i] : ${filelist[i].name}")
                        // File.delete() removes only files and empty directories, so a non-empty
                        // subfolder stays and the recheck below reports "not complete".
                        filelist[i].delete()
                    }
                }
            }

            // The folder is listed again after deleting, and success uses the same rule as before:
            // empty, or only ".thumbnails" left.
            var resultfilelist: Array<File> = File(rootPath).listFiles()
            Logger.d("resultfilelist count : ${resultfilelist.size}")
            if(resultfilelist.isEmpty()){
                Toast.makeText(mContext, "Clear Image Folder is complete.", Toast.LENGTH_LONG).show()
                return
            }else{
                if(resultfilelist.size == 1 && resultfilelist.get(0).name.equals(".thumbnails")){
                    Toast.makeText(mContext, "Clear Image Folder is complete.", Toast.LENGTH_LONG).show()
                    return
                }else{
                    Toast.makeText(mContext, "Clear Image Folder is not complete.", Toast.LENGTH_LONG).show()
                    return
                }
            }
        }else{
            Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
            return
        }
    }

    /**
     * Factory that stores the two strings in the arguments Bundle, so they survive the framework
     * recreating the fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            DevelopMenuFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
