// Stand-in for one Shelly relay (a gate's switch) on an MQTT broker: answers the Shelly RPC calls that the app
// sends to shelly/<id>/rpc (Shelly.GetStatus, Switch.Set), replying on <src>/rpc, and keeps its switch state.
package standin.gate;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ShellyRelay implements AutoCloseable {

    private final String id;
    private final String mac;
    private final Mqtt5BlockingClient client;
    private final Timer timer = new Timer(true);
    private volatile boolean on;
    private volatile int pulses;

    /** Connects as relay `id` (e.g. "shellyplus1-a8032ab12345", its MAC the part after "-") to the broker. */
    public ShellyRelay(String id, int brokerPort) {
        this.id = id;
        this.mac = id.substring(id.lastIndexOf('-') + 1).toUpperCase();
        client = MqttClient.builder().useMqttVersion5().identifier("relay-" + UUID.randomUUID())
                .serverHost("127.0.0.1").serverPort(brokerPort).buildBlocking();
        client.connect();
        client.toAsync().subscribeWith().topicFilter("shelly/" + id + "/rpc").qos(MqttQos.AT_LEAST_ONCE)
                .callback(msg -> handle(new String(msg.getPayloadAsBytes(), StandardCharsets.UTF_8)))
                .send().join();
    }

    private void handle(String payload) {
        try {
            JSONObject call = new JSONObject(payload);
            JSONObject reply = new JSONObject().put("id", call.opt("id")).put("src", id).put("dst", call.optString("src"));
            switch (call.optString("method")) {
                case "Shelly.GetStatus":
                    // Reports only the MQTT connection, the MAC and switch 0's output; a real
                    // relay's status reply holds many more components and fields.
                    reply.put("result", new JSONObject()
                            .put("mqtt", new JSONObject().put("connected", true))
                            .put("sys", new JSONObject().put("mac", mac))
                            .put("switch:0", new JSONObject().put("output", on)));
                    break;
                case "Switch.Set":
                    JSONObject params = call.optJSONObject("params");
                    boolean wasOn = on;
                    on = params != null && params.optBoolean("on");
                    if (on) pulses++;
                    double after = params == null ? 0 : params.optDouble("toggle_after", 0);
                    // Sets a timer only when the call turns the switch on, while a real relay's
                    // toggle_after also flips the switch back on after a call that turns it off.
                    if (on && after > 0) {
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                on = false;
                            }
                        }, (long) (after * 1000));
                    }
                    reply.put("result", new JSONObject().put("was_on", wasOn));
                    break;
                default:
                    reply.put("error", new JSONObject().put("code", 404).put("message", "No handler for " + call.optString("method")));
            }
            client.publishWith().topic(call.optString("src") + "/rpc").qos(MqttQos.AT_LEAST_ONCE)
                    .payload(reply.toString().getBytes(StandardCharsets.UTF_8)).send();
        } catch (JSONException e) {
            // not an RPC call: a real relay ignores it too
        }
    }

    /** How many times the switch was turned on. */
    public int pulses() {
        return pulses;
    }

    public boolean isOn() {
        return on;
    }

    @Override
    public void close() {
        timer.cancel();
        client.disconnect();
    }
}
