/*
 * Robolectric tests that drive the app's entry points end to end against a local HTTP server and,
 * for pushes, a real socket.io server on a free loopback port. setUp resets Config, points
 * BASE_URL at the server, gives the device a registered IMEI and a valid JWT, and clears the
 * SocketClient singleton. Replies arrive on network threads and are delivered through the paused
 * main looper, so await alternates sleeping with idling that looper until a condition holds.
 * tearDown disconnects the client before stopping the push server and closing the HTTP server.
 */
package za.co.brireria.vac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.server.Req;
import standin.server.StandInServer;

/**
 * The background jobs that screens, the manifest and the server's pushes start: the panic entry, the boot, and
 * the socket's refresh_config push (a socket.io server on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * An IMEI the server knows: setUp looks its device up to mint the JWT.
     */
    private static final String IMEI = "356938035643809";

    private Application app;
    private StandInServer server;
    private SocketIOServer pushes;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartupActivityTest.resetConfig(app);
        server = StandInServer.start();
        Config.BASE_URL = server.baseUrl();
        // Empty by default; only the push tests set a socket URL.
        Config.SOCKET_HOST = "";
        Config.IMEI = IMEI;
        Config.IMEI_SOURCE = "device";
        Config.DEVICE_JWT = server.makeJwt(server.deviceByImei(IMEI));
        Config.DEVICE_NAME = "Main Gate Tablet";
        Config.SITE_ID = 3;
        // nothing for the background loop of the main screen to do
        Config.LAST_MOVING = System.currentTimeMillis();
        Config.LAST_MOVING_ALERT_SENT = false;
        // SocketClient keeps a static instance. Clearing it makes getInstance build a client from
        // this test's Config instead of reusing one tied to an earlier test's server.
        ReflectionHelpers.setStaticField(SocketClient.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        if (pushes != null) {
            // The client is disconnected first so it is not left trying to reach a stopped server.
            SocketClient.getInstance(app).disconnectFromSocket();
            pushes.stop();
        }
        server.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds: each round sleeps 10 ms, then runs every queued main-looper
        // task. The condition is checked once more after the loop, so a success on the last round
        // still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void thePanicEntrySendsAnAlert() throws Exception {
        Config.PANIC_LICENSE = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.panic).performClick();
        // MainActivity may start other activities first, so the loop skips them until the
        // SOSActivity intent appears.
        Intent sos = shadowOf(app).getNextStartedActivity();
        while (!sos.getComponent().getClassName().equals(SOSActivity.class.getName())) sos = shadowOf(app).getNextStartedActivity();

        TextView status = Robolectric.buildActivity(SOSActivity.class, sos).setup().get().findViewById(R.id.sosStatus);

        // The status text is only set once the alert reply has arrived, so non-empty text marks
        // completion.
        await(() -> status.getText().length() > 0);
        assertEquals("SOS sent", status.getText().toString());
        // The alert must carry the menu origin in its text, the device IMEI and the device JWT as
        // bearer, and exactly one alert row is stored.
        Req alert = server.last("POST", "api/v2/alert");
        assertTrue(alert.param("alert_text").contains("Menu"));
        assertEquals(IMEI, alert.param("imei"));
        assertEquals(Config.DEVICE_JWT, alert.bearer());
        assertEquals(1, server.table("alerts").length());
    }

    @Test
    public void aRefusedAlertShowsTheServersError() throws Exception {
        // An IMEI other than the registered one and an empty JWT, so the server refuses the alert;
        // its error text is shown and no alert is stored.
        Config.IMEI = "490154203237518";
        Config.DEVICE_JWT = "";

        TextView status = Robolectric.buildActivity(SOSActivity.class).setup().get().findViewById(R.id.sosStatus);

        await(() -> status.getText().length() > 0);
        assertEquals("Not Authorized", status.getText().toString());
        assertEquals(0, server.table("alerts").length());
    }

    @Test
    public void bootStartsTheApp() {
        // Idling delivers the broadcast. Starting an activity from a receiver's non-activity
        // context requires FLAG_ACTIVITY_NEW_TASK, which the assertion checks.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aRefreshConfigPushFetchesTheConfigurationAgain() throws Exception {
        int port;
        // Port 0 asks the OS for a free port. The socket is closed at once so the push server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        pushes = new SocketIOServer(configuration);
        pushes.start();
        Config.SOCKET_HOST = "http://127.0.0.1:" + port;

        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the client to connect, because an event broadcast before then would reach
        // nobody.
        await(() -> !pushes.getAllClients().isEmpty());
        // Starting the main screen alone must not fetch the configuration; only the push should.
        assertTrue(server.requests("POST", "api/v2/device/license.json").isEmpty());

        pushes.getBroadcastOperations().sendEvent("refresh_config", "settings changed");

        await(() -> !server.requests("POST", "api/v2/device/license.json").isEmpty());
        assertEquals(IMEI, server.last("POST", "api/v2/device/license.json").param("imei"));
        SocketIOClient client = pushes.getAllClients().iterator().next();
        // The client's handshake auth token must include the device IMEI.
        assertTrue(String.valueOf(client.getHandshakeData().getAuthToken()).contains(IMEI));
    }

    @Test
    public void aRefreshConfigPushAfterThePushServerRestartsFetchesTheConfiguration() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        configuration.getSocketConfig().setReuseAddress(true); // the same port again at once
        pushes = new SocketIOServer(configuration);
        pushes.start();
        Config.SOCKET_HOST = "http://127.0.0.1:" + port;
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !pushes.getAllClients().isEmpty());

        // the push server goes away and comes back; the app connects again by itself
        pushes.stop();
        // Reusing the same configuration binds the same port, so the client's automatic reconnect
        // finds the new server.
        pushes = new SocketIOServer(configuration);
        pushes.start();
        await(() -> !pushes.getAllClients().isEmpty());

        // pushed again until the app asks: the server sees the client a moment before the app has handled its connect
        await(() -> {
            // Re-broadcast on every polling round. Extra events are harmless because the test only
            // needs one configuration request.
            pushes.getBroadcastOperations().sendEvent("refresh_config", "settings changed");
            return !server.requests("POST", "api/v2/device/license.json").isEmpty();
        });
        assertEquals(IMEI, server.last("POST", "api/v2/device/license.json").param("imei"));
    }
}
