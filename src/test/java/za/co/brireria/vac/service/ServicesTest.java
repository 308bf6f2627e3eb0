/*
 * Runs ForegroundService and BackgroundService under Robolectric with shadowed location and sensor
 * managers and checks their effects on static Config state and on a StandInServer started per
 * test. setUp points Config.BASE_URL and the device token at that server and zeroes the shared
 * position, so each test begins with no fix; tearDown closes the server. The location test grants
 * permissions and enables GPS before the service starts; the fall test registers an accelerometer
 * before BackgroundService starts and then polls until the alert arrives.
 */
package za.co.brireria.vac.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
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

import standin.server.Req;
import standin.server.StandInServer;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;

/**
 * The location and sensor services the background loop keeps running: fixes from the host's location manager
 * reach Config.GPS_LAT/GPS_LONG; a free fall of the device raises the drop alert on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        Config.BASE_URL = server.baseUrl();
        Config.IMEI = "356938035643809";
        // The token is made by the server for the device it holds under that IMEI, and the alert
        // test expects it back as the bearer token.
        Config.DEVICE_JWT = server.makeJwt(server.deviceByImei(Config.IMEI));
        Config.DEVICE_NAME = "Main Gate Tablet";
        Config.GPS_LAT = 0.0;
        Config.GPS_LONG = 0.0;
        // A static flag, reset so no earlier test leaves it set.
        MainActivity.IS_VISIBLE = false;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Builds a GPS fix stamped with the current time and 5 m accuracy, so only the coordinates
     * differ between fixes.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aLocationUpdateReachesTheSharedPositionAndAFixWithoutOneDoesNot() {
        // Granted, and GPS enabled, before startCommand so both are in place when the service
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);

        shadowOf(locations).simulateLocation(fix(-26.2041, 28.0473));
        shadowOf(Looper.getMainLooper()).idle();
        // Compared within 1e-9 since the values are doubles taken from the fix.
        assertEquals(-26.2041, Config.GPS_LAT, 1e-9);
        assertEquals(28.0473, Config.GPS_LONG, 1e-9);
        assertTrue(ForegroundService.lastUpdated > 0);

        // A fix at 0,0 counts as no position and must not overwrite the stored one.
        shadowOf(locations).simulateLocation(fix(0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-26.2041, Config.GPS_LAT, 1e-9);
    }

    @Test
    public void aFreeFallRaisesTheDropAlert() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before the service starts, so the service finds an accelerometer to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);

        // Each axis reads 0.1 m/s², far below the 9.81 of gravity on a device at rest, which is
        // what a free fall looks like.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f, 0.1f, 0.1f}).build());

        // The alert arrives asynchronously, so the server's alerts table is polled for up to 20
        // seconds, idling the main looper between checks so posted work runs.
        long end = System.currentTimeMillis() + 20000;
        while (server.table("alerts").length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Req alert = server.last("POST", "api/v2/alert");
        assertEquals("403", alert.param("alarm_code"));
        assertEquals("2", alert.param("alert_type_id"));
        // The text is the device name set in setUp followed by was dropped.
        assertEquals("Main Gate Tablet was dropped", alert.param("alert_text"));
        assertEquals(Config.DEVICE_JWT, alert.bearer());
    }
}
