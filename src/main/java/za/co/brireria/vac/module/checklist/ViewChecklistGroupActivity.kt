/*
 * Shows one checklist group instance and lets the user open a started checklist or start the next
 * one. onCreate reads a local id from the intent, and loadChecklistGroup fills the header from the
 * local record and parses its checklist definitions into checklistGroups. fetchInstanceData then
 * asks the server for the instances already started, keyed by the record's remote slug, and
 * populateChecklists stores them in checklistInstances and builds the list. The two arrays are
 * matched by position, and both the list click handler and startNextChecklist rely on that
 * pairing.
 */
package za.co.brireria.vac.module.checklist

import android.app.AlertDialog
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

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import androidx.appcompat.app.AppCompatActivity

import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.Util
import za.co.brireria.vac.controller.ChecklistGroupInstanceController
import za.co.brireria.vac.views.ResultActivity

class ViewChecklistGroupActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent has no extra, and onCreate treats 0 as missing.
     */
    private var checklistGroupInstanceLocalId: Long = 0
    private lateinit var txtDebug: TextView
    private lateinit var txtHeading: TextView
    private lateinit var txtSlug: TextView
    private lateinit var txtCompleteCount: TextView
    private lateinit var txtSubject: TextView
    private lateinit var txtDetails: TextView
    private lateinit var txtLoading: TextView
    private lateinit var lstChecklists: ListView
    private lateinit var btnStartNext: Button
    private lateinit var btnExit: Button
    /**
     * Set from the local record in loadChecklistGroup, then sent with the status update and passed
     * to the next activity.
     */
    private var currentSlug = ""

    // --- Networking ---
    private val httpClient = OkHttpClient()
    /**
     * fetchInstanceData appends the slug text to the end of this prefix.
     */
    private val checklistGroupInstanceUrl = Config.BASE_URL + "api/v3/checklist-group-instance?slug="

    /**
     * Checklist definitions of the group, in order, parsed from the local record. Both arrays stay
     * empty until they are loaded, so early clicks fall through to the toast or error branches.
     */
    private var checklistGroups: JSONArray = JSONArray()
    /**
     * Instances already started on the server. Index i here belongs to index i in checklistGroups.
     */
    private var checklistInstances: JSONArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_checklist_group)

        checklistGroupInstanceLocalId = intent.getLongExtra("checklistGroupInstanceLocalId", 0L)

        // The early return stops the views from being bound, because without an id there is no
        // record to show.
        if (checklistGroupInstanceLocalId == 0L) {
            val intent = Intent(this, ResultActivity::class.java).apply {
                putExtra("state", "error")
                putExtra("message", getString(R.string.missingChecklistGroup))
            }
            startActivity(intent)
            finish()
            return
        }

        // --- UI Setup ---
        txtDebug = findViewById(R.id.txtDebug)
        txtHeading = findViewById(R.id.txtHeading)
        txtSlug = findViewById(R.id.txtSlug)
        txtCompleteCount = findViewById(R.id.txtCompleteCount)
        txtSubject = findViewById(R.id.txtSubject)
        txtDetails = findViewById(R.id.txtDetails)
        txtLoading = findViewById(R.id.txtLoading)
        lstChecklists = findViewById(R.id.lstChecklists)
        btnStartNext = findViewById(R.id.btnStartNext)
        btnExit = findViewById(R.id.btnExit)

        btnStartNext.setOnClickListener { startNextChecklist() }

        btnExit.setOnClickListener { finish() }

        // --- Apply Theme ---
        Config.THEME.setButtonStates(this, arrayOf(btnExit, btnStartNext), true)
        Config.THEME.setTextColours(this, arrayOf(txtHeading, txtSubject, txtDetails))
        Config.THEME.setTextColours(this, arrayOf(txtLoading, txtSlug), Config.THEME.getSecondary())
        Config.THEME.setTextColours(this, arrayOf(txtCompleteCount), Config.THEME.getPrimary())

        // --- Display Loading Animation ---
        startLoadingAnimation()

        // Runs only after the views are bound, because it writes to them and fetchInstanceData
        // reads txtSlug.
        loadChecklistGroup();

        // --- Handle list item clicks ---
        lstChecklists.setOnItemClickListener { parent, view, position, id ->
            if (checklistInstances.length() > position) {
                val instance = checklistInstances.getJSONObject(position)
                val intent = Intent(this, ViewChecklistInstance::class.java)
                intent.putExtra("remoteSlug", instance.getString("slug"))
                startActivity(intent)
            } else if (checklistInstances.length() == position) {
                AlertDialog.Builder(this).apply {
                    setTitle(getString(R.string.startNextTitle))
                    setMessage(getString(R.string.startNextMessage))
                    setPositiveButton(R.string.confirm) { _, _ -> startNextChecklist() }
                    setNegativeButton(R.string.cancel) { _, _ -> }
                    show()
                }
            } else {
                Util.toastie(this, getString(R.string.checklistNotAvailable))
            }
        }
    }

    private fun loadChecklistGroup() {
        Log.d(Config.TAG, "loadChecklistGroup")
        val controller = ChecklistGroupInstanceController(this)
        val instance = controller.readOne(checklistGroupInstanceLocalId)

        Log.d(Config.TAG, instance.toString())
        txtHeading.text = instance.name
        txtSlug.text = instance.remoteSlug
        currentSlug = instance.remoteSlug
        txtSubject.text = instance.subject
        txtDetails.text = instance.createdDate
        // Shows progress as, for example, "2 of 5".
        txtCompleteCount.text = instance.currentChecklist.toString()  + " of " + instance.numChecklists.toString()

        // When progress reaches the total, the status is written only if it differs, and starting
        // another checklist is turned off.
        if (instance.currentChecklist == instance.numChecklists) {
            if (instance.status != "Checklist Completed") {
                controller.updateStatus(checklistGroupInstanceLocalId, "Checklist Completed")
            }
            btnStartNext.isEnabled = false
        }

        // Throws JSONException if the stored checklists text is not a JSON array.
        checklistGroups = JSONArray(instance.checklists)

        // Called last, because the request URL is built from the txtSlug text set just above.
        fetchInstanceData()
    }

    // --- Networking ---
    private fun fetchInstanceData() {

        val url = checklistGroupInstanceUrl + txtSlug.text

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${Config.DEVICE_JWT}")
            .build()

        // OkHttp runs these callbacks off the main thread, so every view update is posted through
        // runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e(Config.TAG, "Failed to connect to server ${e.message}")
                    txtDebug.text = getString(R.string.serverConnectionFailed)
                    stopLoadingAnimation()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whichever branch runs.
                response.use {
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            Log.e(Config.TAG, "Failed to fetch checklist group instance data $response")
                            txtLoading.text = getString(R.string.fetchFailedWithCode, response.code.toString())
                            stopLoadingAnimation()
                        }
                    } else {
                        // The body is read here, before use closes the response, and only the
                        // string is handed to the UI thread.
                        val json = response.body?.string()
                        runOnUiThread {
                            Log.e(Config.TAG, "Checklist group instance data $json")

                            txtLoading.text = ""
                            txtLoading.visibility = View.GONE

                            try {
                                // A null body makes the !! throw. That error, like bad JSON, is
                                // caught below and reported with the successful HTTP code.
                                populateChecklists(json!!)
                            } catch (e: Exception) {
                                Log.e(Config.TAG, "Invalid checklist group instance data ${e.message}")
                                txtDebug.text = getString(R.string.fetchFailedWithCode, response.code.toString())
                                stopLoadingAnimation()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun populateChecklists(json: String) {
        val json = JSONObject(json)
        // Throws if the key is missing, and the caller's catch handles it.
        checklistInstances = json.getJSONArray("checklist_instances")

        // Create a list of checklist names
        val names = mutableListOf<String>()
        // Rows come from the definitions, not the instances, so the list always has one row per
        // checklist in the group.
        val count = checklistGroups.length()
        for (i in 0 until count) {
            val group = checklistGroups.getJSONObject(i)
            val name = group.getString("name")
            // Example: with 1 instance, row 0 shows its slug and every later row shows "Not
            // started".
            if (checklistInstances.length() > i) {
                names.add(name + "\n" + checklistInstances.getJSONObject(i).getString("slug"))
            } else {
                names.add(name + "\nNot started")
            }
        }

        // Create an ArrayAdapter for the ListView with theme styling
        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.select_dialog_item,
            android.R.id.text1,
            names
        ) {
            // Reuses the framework row and recolours its text with the theme's primary colour each
            // time a row is bound.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                    textView?.let {
                        Config.THEME.setTextColour(context, it, Config.THEME.getPrimary())
                }
                return view
            }
        }

        lstChecklists.adapter = adapter
    }

    // --- Loading animation ---
    private fun startLoadingAnimation() {
        // Fades from invisible to opaque over 500 ms, then reverses, with no end until
        // stopLoadingAnimation clears it.
        val blink = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 500
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        txtLoading.startAnimation(blink)
    }

    private fun stopLoadingAnimation() {
        txtLoading.clearAnimation()
    }

    private fun startNextChecklist() {
        // Because checklists start in order, this count is also the index of the next checklist to
        // run.
        val numStarted = checklistInstances.length()

        // at least one checklist must have been started, otherwise show an error
        if (numStarted >= 1) {

            // if there is not more checklists to be run
            if (checklistGroups.length() <= numStarted) {
                Util.toastie(this, getString(R.string.cannotStartNextChecklist))
                return
            }

            // Example: with 2 of 4 started, this takes the slug at index 2.
            val slug = checklistGroups.getJSONObject(numStarted).getString("slug")

            val controller = ChecklistGroupInstanceController(this)

            // Sets remote status id 10 for the current group instance before it moves to the next
            // checklist.
            controller.updateRemoteStatusId(currentSlug, 10)

            // start SinglePageChecklistActivity
            val intent = Intent(this, SinglePageChecklistActivity::class.java).apply {
                putExtra("checklistGroupInstanceLocalId", checklistGroupInstanceLocalId)
                putExtra("checklistGroupInstanceRemoteSlug", currentSlug)
                putExtra("slug", slug)
                putExtra("container", "Checklist")
                putExtra("attached", false)
                putExtra("resumed", false)
            }
            startActivity(intent)
            // Finishing removes this screen from the back stack, so coming back later rebuilds it
            // from fresh data.
            finish()
        } else {
            // Also reached while the fetch has not finished or has failed, because
            // checklistInstances is still empty then.
            Util.toastie(this, getString(R.string.cannotStartNextChecklist))
        }
    }
}
