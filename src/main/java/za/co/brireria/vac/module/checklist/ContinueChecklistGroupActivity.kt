/*
 * Lists the checklist group instances the server returns for status_id 11 and lets the user
 * continue one of them. onCreate wires the views and the row click handler, starts a blinking
 * loading label and sends an asynchronous OkHttp request. The response is parsed on the UI thread
 * into checklistData, the raw JSON array, and checklistItems, the display strings in the same
 * order, which the ListView adapter shows. A tap reads the same index from checklistData. If that
 * row has no local instance, one is first created through ChecklistGroupInstanceController, and
 * then ViewChecklistGroupActivity opens with the local id.
 */
package za.co.brireria.vac.module.checklist

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.Util
import za.co.brireria.vac.controller.ChecklistGroupController
import za.co.brireria.vac.controller.ChecklistGroupInstanceController
import za.co.brireria.vac.model.ChecklistGroupInstanceModel

class ContinueChecklistGroupActivity : AppCompatActivity() {

    private lateinit var checklistGroupList: ListView
    private lateinit var exitButton: Button
    private lateinit var debugText: TextView
    private lateinit var loadingText: TextView
    private lateinit var headingText: TextView

    /**
     * Holds one display string per entry of checklistData, in the same order, so a list position
     * is also a valid JSON index.
     */
    private val checklistItems = ArrayList<String>()
    /**
     * Replaced as a whole when a response arrives, and read by the row click handler to turn a
     * position back into the server record.
     */
    private var checklistData = JSONArray()
    private val httpClient = OkHttpClient()
    /**
     * Built once from Config.BASE_URL; the query asks the server only for instances with status_id
     * 11.
     */
    private val checklistUrl = Config.BASE_URL + "api/v3/checklist-group-instance?status_id=11"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_continue_checklist_group)

        checklistGroupList = findViewById(R.id.checklistGroups)
        exitButton = findViewById(R.id.btnExit)
        debugText = findViewById(R.id.txtDebug)
        loadingText = findViewById(R.id.txtLoading)
        headingText = findViewById(R.id.txtHeading)

        exitButton.setOnClickListener {
            finish()
        }

        Config.THEME.setButtonState(this, exitButton, true)
        Config.THEME.setTextColours(this, arrayOf(debugText, headingText))
        Config.THEME.setTextColour(this, loadingText, Config.THEME.getInfo())

        checklistGroupList.setOnItemClickListener { _, _, position, _ ->
            try {
                // The position indexes checklistData directly; this holds because the adapter rows
                // are added in the same loop order as the JSON entries.
                val selectedItem = checklistData.getJSONObject(position)
                val remoteId = selectedItem.getInt("id")
                val slug = selectedItem.getString("slug")

                val controller = ChecklistGroupInstanceController(this)
                val checklistGroupInstance = controller.getByRemoteId(remoteId)

                // An id of -1 from getByRemoteId is taken to mean that no local instance exists
                // for this remote id, so one is built from the server row and the local group
                // template.
                if (checklistGroupInstance.id == -1L) {
                    val checklistGroupId = selectedItem.getInt("checklist_group_id")

                    val localChecklistGroupController = ChecklistGroupController(this)
                    val localChecklistGroup = localChecklistGroupController.readOne(checklistGroupId)
                    // Without the local checklist group, its checklists JSON and slug cannot be
                    // copied, so the tap is dropped with a toast and the screen stays open.
                    if (localChecklistGroup.id == -1) {
                        Log.e(Config.TAG, "Checklist group with id $checklistGroupId not found")
                        Util.toastie(this, getString(R.string.checklistGroupNotFound))
                        return@setOnItemClickListener
                    }

                    val remoteChecklistGroup = ChecklistGroupInstanceModel()
                    val totalCount = selectedItem.getInt("checklists_total")
                    val completedCount = selectedItem.getInt("checklists_completed")

                    remoteChecklistGroup.remoteId = remoteId
                    remoteChecklistGroup.remoteSlug = slug
                    remoteChecklistGroup.checklistGroupId = checklistGroupId
                    remoteChecklistGroup.checklistGroupSlug = localChecklistGroup.slug
                    remoteChecklistGroup.createdDate = selectedItem.getString("created_date")
                    remoteChecklistGroup.status = "CreatedOnServer"
                    remoteChecklistGroup.checklists = localChecklistGroup.checklists
                    // Progress comes from the server counts, e.g. checklists_total 5 and
                    // checklists_completed 2 store numChecklists 5 and currentChecklist 2.
                    remoteChecklistGroup.numChecklists = totalCount
                    remoteChecklistGroup.currentChecklist = completedCount
                    remoteChecklistGroup.name = selectedItem.getString("checklist_group_name")
                    remoteChecklistGroup.subject = selectedItem.getString("subject")

                    // Insert the new checklist group instance
                    val id = controller.create(remoteChecklistGroup)
                    // Only unfinished groups are opened; e.g. 5 of 5 completed takes the else
                    // branch. The extra passed on is the local row id returned by create.
                    if (completedCount < totalCount){
                        val intent = Intent(
                            this, ViewChecklistGroupActivity::class.java).apply {
                            putExtra("checklistGroupInstanceLocalId", id)
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        // For a fully completed group, updateRemoteStatusId is called with the
                        // slug and 4, and the screen closes without opening the group. The
                        // instance created just above stays stored locally.
                        controller.updateRemoteStatusId(slug, 4)
                        Util.toastie(this, getString(R.string.checklistGroupAlreadyCompleted))
                        finish()
                    }
                } else {
                    // An existing local instance is opened by its local id as it is; its completed
                    // count was already synced from the server while the list loaded.
                    val intent = Intent(
                        this, ViewChecklistGroupActivity::class.java).apply {
                        putExtra("checklistGroupInstanceLocalId", checklistGroupInstance.id)
                    }
                    startActivity(intent)
                    finish()
                }
            }
            catch (e: Exception){
                throw e
            }
       }

        startLoadingAnimation()
        fetchChecklistGroups()
    }

    private fun startLoadingAnimation() {
        // Fades the label from invisible to fully visible over 250 ms and back again, repeating
        // until stopLoadingAnimation clears it.
        val blink = AlphaAnimation(0.0f, 1.0f)
        blink.duration = 250
        blink.repeatMode = Animation.REVERSE
        blink.repeatCount = Animation.INFINITE
        loadingText.startAnimation(blink)
    }

    private fun stopLoadingAnimation() {
        loadingText.clearAnimation()
    }

    private fun fetchChecklistGroups() {
        // The bearer token is read from Config.DEVICE_JWT each time the request is built.
        val request = Request.Builder()
            .url(checklistUrl)
            .header("Authorization", "Bearer ${Config.DEVICE_JWT}")
            .build()

        // enqueue runs the call and both callbacks on OkHttp's background threads, so every view
        // change inside them goes through runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e(Config.TAG, "Failed to connect to server ${e.message}")
                    debugText.text = getString(R.string.serverConnectionFailed)
                    stopLoadingAnimation()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return for a
                // non-successful code.
                response.use {
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            // On a non-successful response the HTTP status code is shown in the
                            // loading label, and the list stays empty.
                            loadingText.text = getString(R.string.serverErrorCode, response.code.toString())
                            stopLoadingAnimation()
                        }
                        return
                    }

                    // The body is read here on the network thread, before switching to the UI
                    // thread; a null body becomes an empty array below.
                    val responseData = response.body?.string()

                    runOnUiThread {
                        try {
                            Log.e(Config.TAG, "Response data "+responseData)
                            val jsonResponse = responseData?.let { JSONObject(it) }
                            // A null body falls back to an empty JSONArray and so reaches the
                            // no-groups message. A body without a "data" array throws and ends in
                            // the catch below.
                            checklistData = jsonResponse?.getJSONArray("data") ?: JSONArray()

                            if (checklistData.length() == 0) {
                                loadingText.text = getString(R.string.noChecklistGroupsInProgress)
                                stopLoadingAnimation()
                                return@runOnUiThread
                            }

                            for (i in 0 until checklistData.length()) {
                                val item = checklistData.getJSONObject(i)
                                val name = item.getString("checklist_group_name")
                                val slug = item.getString("slug")
                                val totalChecklists = item.getInt("checklists_total")
                                val completedChecklists = item.getInt("checklists_completed")

                                val remoteId = item.getInt("id")

                                val controller = ChecklistGroupInstanceController(this@ContinueChecklistGroupActivity)
                                val checklistGroupInstance = controller.getByRemoteId(remoteId)
                                // The local progress counter is only synced when a stored row
                                // matches both the remote id and the slug; ids of 0 or below are
                                // skipped.
                                if (checklistGroupInstance.id > 0 && checklistGroupInstance.remoteId == remoteId && checklistGroupInstance.remoteSlug == slug){
                                    controller.updateCurrentChecklistCount(checklistGroupInstance.id, completedChecklists)
                                }

                                // Format list entry
                                checklistItems.add("$name\n$slug\nCompleted: $completedChecklists of $totalChecklists")
                            }
                            // Called once after every row has been added. checklistItems is
                            // appended to and is never cleared here.
                            populateChecklistAdapter()
                        } catch (e: Exception) {
                            // Any JSON or database error replaces the loading text with the
                            // exception message, and no adapter is set.
                            runOnUiThread {
                                loadingText.text = e.message
                            }
                        }
                    }
                }
            }
        })
    }

    private fun populateChecklistAdapter() {
        startLoadingAnimation()
        val adapter = object : ArrayAdapter<String>(
            this,
            R.layout.checklist_list_item,
            R.id.listItemText,
            checklistItems
        ) {
            // Recolours each row's text with the theme's secondary colour every time a row view is
            // created or reused.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(R.id.listItemText)
                textView?.let {
                    Config.THEME.setTextColour(context, it, Config.THEME.getSecondary())
                }
                return view
            }
        }
        checklistGroupList.adapter = adapter
        // The loading label is emptied and removed from layout once the list has its adapter.
        loadingText.text = ""
        loadingText.visibility = View.GONE
    }
}
