/*
 * Shows a grid of gate-trigger buttons for the module named in the launch intent, checks over MQTT
 * whether each relay is reachable, and publishes a switch command to the one the user picks.
 * onCreate builds one TriggerUI per configured device into triggerButtons, keyed by its site id.
 * connectMqtt then connects, subscribes to replies on user/rpc and asks every device for its
 * status, and handleMqttResponse enables or disables buttons from those replies. A tap stores the
 * selection, stamps lastRequestId and, once the user confirms, sends Switch.Set; the reply
 * carrying that id opens ResultActivity with the state, message and print_object extras this
 * activity received.
 */
package za.co.brireria.vac.module.access

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.util.Dialog
import za.co.brireria.vac.views.ResultActivity

class ShellyGateTriggerActivity : AppCompatActivity() {

    /**
     * Views and reachability for one configured device; online starts false and only
     * updateTriggerState changes it, so a button cannot fire until a status reply reports the
     * device as connected.
     */
    data class TriggerUI(
        val id: String,
        val name: String,
        val button: Button,
        val statusLabel: TextView,
        var online: Boolean = false
    )

    /**
     * Keyed by siteShellyId from the config; a later entry with the same id replaces the earlier
     * one here, although both buttons stay in the grid.
     */
    private val triggerButtons = mutableMapOf<String, TriggerUI>()
    private var selectedShellyId: String? = null
    private var selectedShellyName: String? = null

    private var message:      String? = null
    private var state:        String? = null
    private var printObject:  JSONObject = JSONObject()
    private var module:       String? = null

    private var mqttClient: Mqtt5AsyncClient? = null
    /**
     * Holds the id of the pending switch command, or -1 when none is pending; handleMqttResponse
     * compares reply ids against it.
     */
    private var lastRequestId: Long = -1L
    private var commandAcknowledged: Boolean = false

    private lateinit var triggerGrid:  GridLayout
    private lateinit var txtStatus:    TextView
    private lateinit var btnExit:      Button
    private lateinit var heading:      TextView
    private lateinit var subtitle:     TextView

    companion object {
        /**
         * These getters read Config on every access, so the values are not fixed when the class
         * loads.
         */
        private val mqttServer: String get() = Config.MQTT_SERVER
        private val mqttUser: String get() = Config.MQTT_USER
        private val mqttPassword: String get() = Config.MQTT_PASSWORD
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shelly_gate_trigger)

        btnExit     = findViewById(R.id.btnExit)
        txtStatus   = findViewById(R.id.txtStatus)
        heading     = findViewById(R.id.txtStatusHeading)
        triggerGrid = findViewById(R.id.triggerGrid)
        subtitle    = findViewById(R.id.txtSubtitle)

        Config.THEME.setButtonStates(this, arrayOf(btnExit), true)
        Config.THEME.setTextColours(this, arrayOf(heading, txtStatus), Config.THEME.getDefault())

        message     = intent.getStringExtra("message")
        state       = intent.getStringExtra("state")
        module      = intent.getStringExtra("module")

        // If parsing fails, printObject stays an empty JSONObject, so the print_object passed on
        // later is "{}".
        if (intent.hasExtra("print_object")) {
            intent.getStringExtra("print_object")?.let {
                if (it.isNotEmpty()) {
                    try {
                        printObject = JSONObject(it)
                    } catch (e: JSONException) {
                        Log.e(Config.TAG, "Error parsing print object: ${e.message}")
                    }
                }
            }
        }

        txtStatus.text = getString(R.string.status_connecting)

        // Any other module value, including a missing extra, gives an empty array and leads to the
        // error result below.
        val gateTriggerList =
            when (module) {
                "vac" -> Config.VAC_SHELLY_GATE_TRIGGERS
                "pac" -> Config.PAC_SHELLY_GATE_TRIGGERS
                else -> JSONArray()
            }

        // With no triggers configured, an error result is shown and this activity finishes; the
        // loop below then runs zero times.
        if (gateTriggerList.length() == 0) {
            startActivity(Intent(this, ResultActivity::class.java).apply {
                putExtra("state", "error")
                putExtra("message", getString(R.string.no_gate_triggers))
                putExtra("print_object", printObject.toString())
            })
            finish()
        }

        // Each entry must have string fields siteShellyId and shellyName; getString throws
        // JSONException otherwise, and nothing here catches it.
        for (index in 0 until gateTriggerList.length()) {
            val triggerDevice   = gateTriggerList.getJSONObject(index)
            val siteShellyId    = triggerDevice.getString("siteShellyId")
            val shellyName      = triggerDevice.getString("shellyName")
            val container = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with a column weight of 1 makes every column share the grid width
                // equally.
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(8, 8, 8, 8)
                }
            }
            val buttonView = Button(this).apply {
                text = shellyName
                background = ContextCompat.getDrawable(this@ShellyGateTriggerActivity, R.drawable.btn_shelly_trigger)
                setOnClickListener { onTriggerSelected(siteShellyId, shellyName, it) }
                // Buttons start styled as disabled until a status reply marks their device online.
                Config.THEME.setButtonState(this@ShellyGateTriggerActivity, this, false)
            }
            val statusLabel = TextView(this).apply {
                text = context.getString(R.string.status_checking)
                textSize = 12f
            }
            container.addView(buttonView)
            container.addView(statusLabel)
            triggerGrid.addView(container)
            triggerButtons[siteShellyId] = TriggerUI(
                id            = siteShellyId,
                name          = shellyName,
                button        = buttonView,
                statusLabel   = statusLabel
            )

        }

        // This runs after the map is filled, because requestAllShellyStatus sends one request per
        // entry in triggerButtons.
        connectMqtt()

        btnExit.setOnClickListener { onExitClick(it) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requestExit()
            }
        })
    }

    override fun onDestroy() {
        disconnectMqtt()
        super.onDestroy()
    }

    /**
     * Derives host, port and transport from the configured URI. For example, scheme mqtts with no
     * port gives TLS on 8883, scheme tcp with no port gives plain 1883, and an explicit port
     * always wins.
     */
    private fun connectMqtt() {
        try {
            if (TextUtils.isEmpty(mqttServer)) {
                txtStatus.text = getString(R.string.mqtt_not_configured)
                return
            }
            val uri = URI(mqttServer)
            val host = uri.host ?: throw IllegalArgumentException("Invalid MQTT URL")
            val useTls = uri.scheme in listOf("wss", "mqtts", "ssl")
            val port = when {
                uri.port != -1 -> uri.port
                useTls -> 8883
                else -> 1883
            }
            var builder = MqttClient.builder()
                .useMqttVersion5()
                .identifier("android-${UUID.randomUUID()}")
                .serverHost(host)
                .serverPort(port)
            if (useTls) {
                builder = builder.sslWithDefaultConfig()
            }
            // For ws and wss the URI path is used without its leading slash, so a path of /mqtt
            // becomes mqtt.
            if (uri.scheme in listOf("ws", "wss")) {
                builder = builder.webSocketConfig()
                    .serverPath(uri.path.orEmpty().removePrefix("/"))
                    .applyWebSocketConfig()
            }
            val client = builder.buildAsync()
            mqttClient = client
            // cleanStart(true) starts a fresh session, so no subscriptions from an earlier
            // connection carry over.
            val connectBuilder = client.connectWith().cleanStart(true)
            // Credentials are sent only when both user and password are non-empty; otherwise the
            // connection is anonymous.
            if (mqttUser.isNotEmpty() && mqttPassword.isNotEmpty()) {
                connectBuilder.simpleAuth()
                    .username(mqttUser)
                    .password(mqttPassword.toByteArray())
                    .applySimpleAuth()
            }
            // whenComplete runs on the client's thread, which is why view changes go through
            // runOnUiThread.
            connectBuilder.send().whenComplete { connAck, throwable ->
                if (throwable != null) {
                    runOnUiThread {
                        txtStatus.text = getString(R.string.status_unavailable)
                        btnExit.text = getString(R.string.btn_close)
                    }
                } else {
                    // Requests carry src user, so the devices answer on user/rpc; this single
                    // subscription receives both status and command replies.
                    client.subscribeWith()
                        .topicFilter("user/rpc")
                        .qos(MqttQos.AT_LEAST_ONCE)
                        .callback { msg ->
                            val payload = String(
                                msg.payloadAsBytes,
                                StandardCharsets.UTF_8
                            )

                            handleMqttResponse(
                                msg.topic.toString(),
                                payload
                            )
                        }
                        .send()
                    requestAllShellyStatus()
                }
            }
        } catch (e: Exception) {
            // This catches URI syntax errors, a URI without a host and builder failures; the user
            // then sees the unavailable status.
            Log.e(Config.TAG, "MQTT connection failed", e)
            runOnUiThread {
                txtStatus.text = getString(R.string.status_unavailable)
                btnExit.text = getString(R.string.btn_close)
            }
        }
    }

    /**
     * Called on the MQTT callback thread for each reply, so every UI change is posted to the main
     * thread.
     */
    private fun handleMqttResponse(
        topic: String,
        payload: String
    ) {
        try {
            val json = JSONObject(payload)
            when {
                // Status replies carry id 1; match them to a trigger by MAC or sender id
                json.optInt("id") == 1 &&
                        json.has("result") -> {
                    val result =
                        json.getJSONObject("result")
                    val mqtt =
                        result.optJSONObject("mqtt")
                    // A reply without an mqtt object counts as disconnected.
                    val connected =
                        mqtt?.optBoolean(
                            "connected",
                            false
                        ) ?: false
                    val sys =
                        result.optJSONObject("sys")
                    val mac =
                        sys?.optString("mac", "") ?: ""
                    val shellyId =
                        json.optString("src", "")
                    // The first trigger whose key contains the reply's MAC, or whose key prefixes
                    // the reply's src, wins; a reply lacking sys.mac is matched by src only.
                    val matchedEntry =
                        triggerButtons.entries
                            .firstOrNull {
                                // For example, a key gate1 matches a reply whose src is gate1-abc
                                // through the prefix test, even when sys.mac is absent.
                                mac.isNotEmpty() && it.key.uppercase()
                                    .contains(
                                        mac.uppercase()
                                    ) ||
                                        shellyId.startsWith(
                                            it.key,
                                            ignoreCase = true
                                        )
                            }

                    matchedEntry?.value?.let { trigger ->
                        runOnUiThread {
                            updateTriggerState(
                                connected,
                                trigger
                            )
                        }
                    }
                }
            }

            // The command reply is recognised by its id alone; a result object means the relay
            // switched, and anything else, such as an error object, is reported as a failure.
            if (json.optLong("id") == lastRequestId) {
                commandAcknowledged = true

                if (json.has("result")) {
                    runOnUiThread {
                        onActivationSuccess()
                    }
                } else {
                    runOnUiThread {
                        onActivationTimeout()
                    }
                }

                // Clearing the id keeps a duplicate delivery, which QoS 1 allows, from running the
                // success path a second time.
                lastRequestId = -1L
            }
        } catch (e: Exception) {
            // Malformed or non-JSON payloads are logged and then dropped.
            Log.e(
                Config.TAG,
                "Error parsing MQTT",
                e
            )
        }
    }

    /**
     * Must run on the UI thread because it restyles views; it also sets online, which
     * activateTrigger checks before sending.
     */
    private fun updateTriggerState(
        connected: Boolean,
        trigger: TriggerUI
    ) {
        // An offline relay's button is styled as disabled.
        if (connected) {
            trigger.online = true
            Config.THEME.setButtonState(this, trigger.button, true)
            trigger.statusLabel.text = ""
        } else {
            trigger.online = false
            Config.THEME.setButtonState(this, trigger.button, false)
            trigger.statusLabel.text = getString(R.string.device_offline)
        }
    }

    /**
     * Forwards the received state and prefixes the received message with the success text before
     * handing off to ResultActivity.
     */
    private fun onActivationSuccess() {
        txtStatus.text = getString(R.string.trigger_success)
        startActivity(
            Intent(
                this,
                ResultActivity::class.java
            ).apply {
                putExtra("state", state)
                putExtra(
                    "message",
                    getString(R.string.trigger_success) +
                            "\n" +
                            message
                )
                putExtra(
                    "print_object",
                    printObject.toString()
                )
            }
        )

        finish()
    }

    /**
     * Only the status text changes, and the buttons stay as they were, so the user can try again.
     */
    private fun onActivationTimeout() {
        txtStatus.text = getString(R.string.trigger_failed)
    }

    /**
     * The selection is stored first because activateTrigger looks up selectedShellyId rather than
     * using its argument.
     */
    private fun onTriggerSelected(siteShellyId: String, shellyName: String, view: View) {
        selectedShellyId   = siteShellyId
        selectedShellyName = shellyName
        txtStatus.text = getString(R.string.triggering_gate)
        activateTrigger(shellyName)
    }

    private fun onExitClick(view: View) {
        requestExit()
    }

    /**
     * Both the back gesture and the Exit button lead here, so leaving always goes through the
     * confirmation dialog.
     */
    private fun requestExit() {
        confirmExit()
    }

    private fun confirmExit() {
        Dialog.confirmDialog(
            this,
            getString(R.string.exit_dialog_title),
            getString(R.string.exit_dialog_message)
        ) { result ->
            finishWithResult(result)
        }
    }

    /**
     * When the user declines, the activity stays open; when they confirm, the original extras go
     * to ResultActivity unchanged.
     */
    private fun finishWithResult(result: Boolean) {
        if (result) {
            val intent = Intent(
                this, ResultActivity::class.java
            )

            intent.putExtra("state", state)
            intent.putExtra("message", message)
            intent.putExtra("print_object", printObject.toString())
            startActivity(intent)
            finish()
        }
    }

    /**
     * Errors while disconnecting are logged and do not stop the activity from finishing.
     */
    private fun disconnectMqtt() {
        try {
            mqttClient?.disconnect()
        } catch (e: Exception) {
            Log.e(Config.TAG, "Error disconnecting MQTT", e)
        }
        finish()
    }


    /**
     * A missing or offline selection stops here with the unavailable status, and no dialog or
     * command follows.
     */
    private fun activateTrigger(shellyName: String) {
        val trigger = selectedShellyId?.let { triggerButtons[it] }

        if (trigger == null || !trigger.online) {

            txtStatus.text = getString(R.string.status_unavailable)
            return
        }

        // The request id identifies the switch command's reply
        lastRequestId = System.currentTimeMillis()
        commandAcknowledged = false
        runOnUiThread {
            showTriggering()
        }

        Dialog.confirmDialog(
            this,
            getString(R.string.triggering_gate),
            getString(R.string.confirm_trigger_message, shellyName)
        ) { result ->
            sendSwitchCommand(result)
        }
    }

    /**
     * Every status request uses the fixed id 1, which is how handleMqttResponse tells status
     * replies apart from command replies with timestamp ids.
     */
    private fun requestAllShellyStatus() {

        triggerButtons.keys.forEach {
            shellyId ->

            publish(
                "shelly/$shellyId/rpc",
                """{"id":1,"src":"user","method":"Shelly.GetStatus","params":{}}"""
            )
        }
    }

    private fun showTriggering() {
        txtStatus.text =
            getString(R.string.triggering_gate)
    }

    /**
     * Switch.Set on switch 0 with toggle_after 0.5 turns the relay on and lets it switch back
     * after half a second. If the user declines, nothing is published, but lastRequestId keeps its
     * value.
     */
    private fun sendSwitchCommand(confirm: Boolean) {
        if (confirm) {
            val payload =
                """{"id":$lastRequestId,"src":"user","method":"Switch.Set","params":{"id":0,"on":true,"toggle_after":0.5}}"""

            publish(
                "shelly/$selectedShellyId/rpc",
                payload
            )
        }
    }

    /**
     * Does nothing when no client has been built, and the outcome of send is not observed, so a
     * failed publish only shows up as a missing reply.
     */
    private fun publish(topic: String, payload: String) {
        mqttClient
            ?.publishWith()
            ?.topic(topic)
            ?.qos(MqttQos.AT_LEAST_ONCE)
            ?.payload(payload.toByteArray())
            ?.send()
    }
}
