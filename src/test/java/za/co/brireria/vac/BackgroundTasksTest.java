/*
 * Runs BackgroundTasks.run under Robolectric against a local test server. setUp resets Config and
 * fills it with a device identity, a server-made device JWT, a fixed position and a one-minute
 * stationary threshold. The static run state (counter, last_run and the two service timestamps) is
 * zeroed before each test, so the results do not depend on test order. The await helper drains the
 * main looper between polls, so callbacks posted there can run while the test waits.
 */
package za.co.brireria.vac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.server.Req;
import standin.server.StandInServer;
import za.co.brireria.vac.controller.OfflineTrackingController;
import za.co.brireria.vac.model.OfflineTracking;
import za.co.brireria.vac.service.BackgroundService;
import za.co.brireria.vac.service.ForegroundService;

/**
 * The background loop (BackgroundTasks.run, every minute from the main screen) against the stand-in server:
 * uploads, the device ping, the location services, and the "has not moved" alert fed by BackgroundService.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {

    private static final String IMEI = "356938035643809";

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartupActivityTest.resetConfig(app);
        server = StandInServer.start();
        Config.BASE_URL = server.baseUrl();
        Config.IMEI = IMEI;
        Config.IMEI_SOURCE = "device";
        // The ping test later checks that requests carry this token as the bearer.
        Config.DEVICE_JWT = server.makeJwt(server.deviceByImei(IMEI));
        Config.DEVICE_NAME = "Main Gate Tablet";
        Config.SITE_ID = 3;
        Config.GPS_LAT = -26.1;
        Config.GPS_LONG = 28.0;
        Config.MOVING = false;
        Config.LAST_MOVING = System.currentTimeMillis();
        Config.LAST_MOVING_ALERT_SENT = false;
        // 60000 ms: a device still for one minute is due for the not-moved alert.
        Config.STATIONARY_THRESHOLD = 60000;
        // counter is private, so it is reset through reflection.
        ReflectionHelpers.setStaticField(BackgroundTasks.class, "counter", 0);
        BackgroundTasks.last_run = 0;
        ForegroundService.lastUpdated = 0;
        BackgroundService.startTime = 0;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 20 seconds, then fails with "timed out" if the condition
        // still does not hold.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private BackgroundTasks tasks() {
        BackgroundTasks tasks = new BackgroundTasks();
        tasks.setContext(app);
        return tasks;
    }

    @Test
    public void theLoopUploadsWhatIsStoredPingsTheServerAndRestartsTheForegroundService() throws Exception {
        try (OfflineTrackingController tracking = new OfflineTrackingController(app)) {
            // One stored tracking row. After the run, the server's locations table should hold
            // exactly this one upload.
            tracking.create(new OfflineTracking("2026-12-14 10:00:00", "Track", "-26.2", "28.1", 80, 0));
        }
        // the tenth run pings
        ReflectionHelpers.setStaticField(BackgroundTasks.class, "counter", 9);

        tasks().run();

        await(() -> server.table("locations").length() == 1
                && server.requests("PUT", "api/device.json").stream().anyMatch(r -> "ping".equals(r.param("task"))));
        // The ping must carry the IMEI, the Config latitude (-26.1, not the stored row's -26.2)
        // and the device JWT as bearer.
        Req ping = server.requests("PUT", "api/device.json").stream().filter(r -> "ping".equals(r.param("task"))).findFirst().get();
        assertEquals(IMEI, ping.param("imei"));
        assertEquals("-26.1", ping.param("lat"));
        assertEquals(Config.DEVICE_JWT, ping.bearer());

        Set<String> started = new HashSet<>();
        // Drains every service-start intent Robolectric recorded into a set of class names.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(ForegroundService.class.getName()));
        // from Android O on, background starts are restricted: only the foreground service is restarted
        assertFalse(started.contains(BackgroundService.class.getName()));
    }

    @Test
    public void aDeviceThatStaysStillPastTheThresholdRaisesOneAlertUntilItMovesAgain() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // LAST_MOVING at 0 would look like a long stillness. Even so, the first run must send
        // nothing, which the assertion puts down to the service having just started.
        Config.LAST_MOVING = 0;
        // The service is created and started so that the accelerometer events below have a
        // listener to reach.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // the loop's own work is not due: only the movement check runs
        BackgroundTasks tasks = tasks();
        BackgroundTasks.last_run = System.currentTimeMillis();

        tasks.run();
        // A fixed sleep is used instead of await, because the check is that no request arrives.
        Thread.sleep(200);
        assertEquals("still within the threshold since the service started", 0, server.requests("POST", "api/v2/alert").size());

        // a minute and more without movement
        Config.LAST_MOVING -= 61000;
        // Sixty identical readings of gravity alone, (0, 0, 9.81), so no change in acceleration.
        for (int i = 0; i < 60; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        }
        // Two runs in a row, yet exactly one alert must reach the server.
        tasks.run();
        tasks.run();
        await(() -> server.table("alerts").length() == 1);
        // The extra wait lets a late second alert arrive, so it would be counted.
        Thread.sleep(200);
        assertEquals(1, server.requests("POST", "api/v2/alert").size());
        Req alert = server.last("POST", "api/v2/alert");
        assertEquals("402", alert.param("alarm_code"));
        assertEquals("4", alert.param("alert_type_id"));
        // 61 seconds of stillness is reported as "1 minutes".
        assertEquals("Main Gate Tablet has not moved for 1 minutes", alert.param("alert_text"));

        // it moves: the alert may go again only after another still minute
        for (int i = 0; i < 60; i++) {
            // The z value alternates between 9.81 and 15, a change large enough for Config.MOVING
            // to become true.
            float z = i % 2 == 0 ? 9.81f : 15f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, z}).build());
        }
        assertTrue(Config.MOVING);
        tasks.run();
        Thread.sleep(200);
        // Still one alert: moving again does not send another, and the next alert needs another
        // still minute.
        assertEquals(1, server.requests("POST", "api/v2/alert").size());
    }
}
