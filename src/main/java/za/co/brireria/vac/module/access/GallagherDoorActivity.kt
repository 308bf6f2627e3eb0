/*
 * Builds a grid of door trigger buttons from a configured JSON array chosen by the module extra,
 * asks for confirmation on a tap, and posts a trigger request to the server through OkHttp.
 * onCreate fills the triggers map from door id to TriggerUI, and confirmAndTrigger checks that map
 * to refuse unknown or offline doors. The caller's state and print object are carried through to
 * ResultActivity on both the exit path and the success path. The message differs between them: the
 * exit path passes on the caller's message, and the success path uses the door_trigger_sent
 * string. Network callbacks arrive off the main thread, so status text updates go through
 * runOnUiThread.
 */
package za.co.brireria.vac.module.access

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.util.Dialog
import za.co.brireria.vac.views.ResultActivity

class GallagherDoorActivity : AppCompatActivity() {

    private lateinit var btnExit: Button
    private lateinit var txtStatus: TextView
    private lateinit var heading: TextView
    private var selectedDoorId: String? = null
    private var selectedDoorName: String? = null
    private var triggerAllowed = false
    private var lastTriggerTime = -1L
    private var message: String? = null
    private var state: String? = null
    private var module: String? = null
    /**
     * Defaults to an empty object, so toString yields valid JSON even when the extra is missing,
     * empty or unparsable.
     */
    private var printObject: JSONObject = JSONObject()
    private lateinit var triggerGrid: GridLayout
    private lateinit var txtInfo: TextView
    /**
     * A single client per activity is reused for every trigger request.
     */
    private val httpClient = OkHttpClient()
    /**
     * The map is keyed by the configured door id; a duplicate id replaces the earlier entry, while
     * both buttons stay in the grid.
     */
    private val triggers = mutableMapOf<String, TriggerUI>()

    /**
     * Pairs each door's button and label with its online flag, which confirmAndTrigger checks;
     * every entry made in onCreate starts with online set to true.
     */
    data class TriggerUI(
        val id: String,
        val name: String,
        val button: Button,
        val statusLabel: TextView,
        var online: Boolean = false
    )

    private fun showExitConfirm() {
        Dialog.confirmDialog(
            this,
            getString(R.string.door_exit_confirm_title),
            getString(R.string.door_exit_confirm_message)
        ) { confirmed ->
            finishOnConfirm(confirmed)
        }
    }

    /**
     * On the exit path the caller's state and message are handed on unchanged.
     */
    private fun finishOnConfirm(confirmed: Boolean) {
        if (!confirmed) return

        val intent = Intent(this, ResultActivity::class.java)
        intent.putExtra("state", state)
        intent.putExtra("message", message)
        intent.putExtra("print_object", printObject.toString())
        startActivity(intent)
        finish()
    }

    private fun requestExit() {
        showExitConfirm()
    }

    /**
     * Stores the selection before confirmAndTrigger, which looks up the door by selectedDoorId
     * rather than by the name passed in.
     */
    private fun onDoorSelected(triggerId: String, triggerName: String, view: View) {
        selectedDoorId = triggerId
        selectedDoorName = triggerName
        txtStatus.text = getString(R.string.door_selected)
        confirmAndTrigger(triggerName)
    }

    private fun onExitClicked(view: View) {
        requestExit()
    }

    private fun confirmAndTrigger(doorName: String) {
        // This is null when no door is selected or the id is not in the map.
        val door = selectedDoorId?.let { triggers[it] }

        // An unknown or offline door stops here, without a dialog or a request.
        if (door == null || !door.online) {
            txtStatus.text = getString(R.string.door_offline)
            return
        }
        lastTriggerTime = System.currentTimeMillis()
        triggerAllowed = false
        // The status shows the triggering text while the dialog waits; declining the dialog leaves
        // that text in place.
        runOnUiThread { showTriggeringStatus() }


        Dialog.confirmDialog(
            this,
            getString(R.string.door_triggering),
            getString(R.string.door_trigger_confirm, doorName)
        ) { confirmed ->
            onTriggerConfirmed(doorName, confirmed)
        }
    }

    private fun showTriggeringStatus() {
        txtStatus.text = getString(R.string.door_triggering)
    }

    private fun onTriggerConfirmed(doorName: String, confirmed: Boolean) {
        if (!confirmed) return
        triggerDoor(doorName)
    }

    /**
     * Sends the door's name, not its id, as a form field along with the language code, and
     * authenticates with the device JWT as a bearer token.
     */
    fun triggerDoor(doorName: String) {
        val formBody = FormBody.Builder()
            .add("door_name", doorName)
            .add("language_code", Config.LANGUAGE_CODE)
            .build()

        val request = Request.Builder()
            .url(Config.BASE_URL + "api/v3/gallagher-door-trigger")
            .addHeader("Authorization", "Bearer ${Config.DEVICE_JWT}")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .post(formBody)
            .build()

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the main thread.
        httpClient.newCall(request).enqueue(object : Callback {
            // On failure the screen stays open with the failure shown, so the user can pick a door again.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("GateTrigger", "Failed: ${e.message}")
                runOnUiThread { txtStatus.text = getString(R.string.door_trigger_failed) }
            }

            // Only a successful HTTP status is taken as sent and moves on to the result screen.
            override fun onResponse(call: Call, response: Response) {
                // The status is read before close so the connection can be released; response.code
                // can still be read after closing.
                val sent = response.isSuccessful
                response.close()
                // A non-success status reuses the failure path, so HTTP 403, for example, logs
                // "Failed: HTTP 403" and shows the failed text.
                if (!sent) { onFailure(call, IOException("HTTP " + response.code)); return }
                runOnUiThread { txtStatus.text = getString(R.string.door_trigger_done) }
                launchResultScreen()
            }
        })
    }

    /**
     * On success the caller's message is replaced with door_trigger_sent, while state and the
     * print object are kept.
     */
    private fun launchResultScreen() {
        val intent = Intent(this, ResultActivity::class.java)
        intent.putExtra("state", state)
        intent.putExtra("message", getString(R.string.door_trigger_sent))
        intent.putExtra("print_object", printObject.toString())
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallagher_door)

        btnExit = findViewById(R.id.btn_exit)
        txtStatus = findViewById(R.id.txt_status)
        heading = findViewById(R.id.heading)
        triggerGrid = findViewById(R.id.trigger_grid)
        txtInfo = findViewById(R.id.txt_info)

        Config.THEME.setButtonStates(
            this,
            arrayOf(btnExit),
            true
        )

        Config.THEME.setTextColours(
            this,
            arrayOf(heading, txtStatus),
            Config.THEME.getDefault()
        )

        message = intent.getStringExtra("message")
        state = intent.getStringExtra("state")
        module = intent.getStringExtra("module")
        txtStatus.text = getString(R.string.select_door)

        // An empty string is skipped, and malformed JSON is only logged, so printObject stays the
        // empty object.
        if (intent.hasExtra("print_object")) {
            intent.getStringExtra("print_object")?.let { raw ->
                if (raw.isEmpty()) return@let
                try {
                    printObject = JSONObject(raw)
                } catch (e: JSONException) {
                    Log.e(Config.TAG, "Error parsing print object: ${e.message}")
                }
            }
        }

        // Door list depends on the module that opened this screen
        val doors = when (module) {
            "vac" -> Config.VAC_GALLAGHER_DOORS
            "pac" -> Config.PAC_GALLAGHER_DOORS
            else -> JSONArray()
        }

        // With no doors configured, ResultActivity opens in the error state with an empty print
        // object.
        if (doors.length() == 0) {
            val intent = Intent(this, ResultActivity::class.java)
            intent.putExtra("state", "error")
            intent.putExtra("message", "No gate triggers configured")
            intent.putExtra("print_object", JSONObject().toString())
            startActivity(intent)
            finish()
        }

        // Each config object must hold string "id" and "name" fields, because getString throws
        // JSONException when one is missing.
        for (i in 0 until doors.length()) {
            val trigger = doors.getJSONObject(i)
            val triggerId = trigger.getString("id")
            val triggerName = trigger.getString("name")

            val cell = LinearLayout(this)
            cell.orientation = LinearLayout.VERTICAL

            val param = GridLayout.LayoutParams()
            // A zero width combined with column weight 1 makes every cell take an equal share of
            // its row's width.
            param.width = 0
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            param.setMargins(8, 8, 8, 8)
            cell.layoutParams = param

            val button = Button(this)
            button.setText(triggerName)
            button.background = ContextCompat.getDrawable(this, R.drawable.trigger_button)
            // The listener captures this iteration's id and name, so each button selects its own
            // door.
            button.setOnClickListener { onDoorSelected(triggerId, triggerName, it) }
            Config.THEME.setButtonState(this, button, true)

            val status = TextView(this)
            // The label starts as online, which matches the online = true flag stored for the
            // entry below.
            status.text = status.context.getString(R.string.door_online)
            status.textSize = 12f

            cell.addView(button)
            cell.addView(status)
            triggerGrid.addView(cell)

            val uiEntry = TriggerUI(
                id = triggerId,
                name = triggerName,
                button = button,
                statusLabel = status,
                online = true
            )

            triggers[triggerId] = uiEntry
        }

        btnExit.setOnClickListener { onExitClicked(it) }

        // Back goes through the same confirmation and result hand-off as the Exit button.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requestExit()
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
