// Stand-in for a site's MQTT broker: runs Debian's mosquitto (apt-get install mosquitto) on a free port of
// 127.0.0.1, anonymous, for the Shelly gate relays of the tests.
package standin.gate;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MqttBroker implements AutoCloseable {

    private final Process process;
    private final int port;

    private MqttBroker(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts mosquitto and waits until it accepts connections. */
    public static MqttBroker start() throws IOException, InterruptedException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes(StandardCharsets.UTF_8));
        String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process process = new ProcessBuilder(exe, "-c", conf.getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return new MqttBroker(process, port);
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        process.destroy();
        throw new IOException("mosquitto did not start");
    }

    /** The URI the app's Config.MQTT_SERVER takes. */
    public String uri() {
        return "mqtt://127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
