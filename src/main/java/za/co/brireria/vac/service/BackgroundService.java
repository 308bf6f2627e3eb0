/*
 * Runs as a sticky Android service that holds a partial wake lock and listens to the accelerometer
 * and the location providers, publishing what it infers through static Config fields. Each
 * accelerometer sample is checked for near-weightlessness, which posts a drop alert to the server.
 * Each sample also feeds a smoothed magnitude-change window that sets Config.MOVING and
 * Config.LAST_MOVING. Location fixes overwrite Config.GPS_LAT and Config.GPS_LONG, which the alert
 * then reports. onStartCommand registers the listeners and resets the smoothing state, and
 * onDestroy unregisters them, releases the wake lock and starts the service again.
 */
package za.co.brireria.vac.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.common.Priority;

import java.util.Date;

import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.StringNames;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.helper.MySharedPreference;

/**
 * Foreground-style service that watches the accelerometer for free fall and movement, and the
 * location providers for position, writing results into shared Config fields.
 */
public class BackgroundService extends Service implements LocationListener, SensorEventListener {

    /**
     * Wall-clock milliseconds of the latest onStartCommand; it also seeds Config.LAST_MOVING when
     * that is still zero.
     */
    public static long startTime;

    /**
     * Acquired in onCreate without a timeout and released in onDestroy, so the CPU stays awake for
     * the whole life of the service.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Axis readings from the last five-second check; they start at zero.
     */
    private float lastX, lastY, lastZ;

    /**
     * Magnitudes of the two most recent samples in m/s², and a running sum of their differences
     * that decays by 0.9 on each sample.
     */
    private double lastMagnitude, previousMagnitude, smoothedDelta;
    /**
     * Number of samples added to the current movement window; the window closes on the first
     * sample after it exceeds the window length.
     */
    private int sampleCount;
    private double accumulatedDelta;
    private final static int shakeThreshold = 10000;

    private SensorManager sensorManager;


    /**
     * Consecutive fixes ignored as large jumps on RG360; once it reaches five, the next fix is
     * accepted whatever its distance.
     */
    private int largeChangeCount = 0;

    /**
     * Wall-clock milliseconds of the last drop alert, used to keep alerts at least 5000 ms apart.
     */
    private long lastAlertTime = 0;
    /**
     * Wall-clock milliseconds of the last five-second axis check.
     */
    private long lastCheckTime = 0;

    public BackgroundService() {
        sampleCount = 0;
        accumulatedDelta = 0.0;
    }

    double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * Haversine great-circle distance in metres, using an Earth radius of 6371 km; for example,
     * two points 0.001 degrees of latitude apart on one meridian give about 111 m.
     */
    double distance(double lat1, double long1, double lat2, double long2) {
        double dlong = toRadians(long2 - long1);
        double dlat = toRadians(lat2 - lat1);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) +
                Math.sin(dlong / 2) * Math.sin(dlong / 2) *
                        Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double r = 6371;
        return (c * r) * 1000;
    }


    // Track failed attempts
    private int retryCount = 0;
    /**
     * Posts a drop alert carrying the current Config coordinates, IMEI and device name, with the
     * JWT as a bearer token; both DEVICE_NAME and DEVICE_JWT must be non-empty or no request is
     * made.
     */
    void sendAlert() {
        if (!Config.DEVICE_NAME.isEmpty() && !Config.DEVICE_JWT.isEmpty()) {
            // The kk pattern gives hours 1 to 24, in the device's local time.
            String event_time = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            AndroidNetworking.post(Config.BASE_URL + "api/v2/alert")
                    .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                    .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                    .addBodyParameter("alert_type_id", "2")
                    .addBodyParameter("imei", Config.IMEI)
                    .addBodyParameter("alarm_code", "403")
                    .addBodyParameter("alert_text", Config.DEVICE_NAME + " was dropped")
                    .addBodyParameter("event_time", event_time)
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(
                            new JSONObjectRequestListener() {


                                private void retrySend() {
                                    sendAlert();
                                }

                                @Override
                                public void onError(ANError anError) {
                                    Log.e(Config.TAG, Util.resolveANError(anError, "POST", Config.BASE_URL + "api/v2/alert", true));
                                    int statusCode = anError.getErrorCode();

                                    // retryCount is a field of the service, so failures from
                                    // different alerts add to the same counter; only a successful
                                    // response sets it back to zero.
                                    retryCount++;
                                    // Only a 401 is retried: it flags that login is required and
                                    // resends after 5 s while the count is below three, so the
                                    // first and second 401 retry and the third stops. Other error
                                    // codes are logged only.
                                    if (statusCode == 401) {
                                        MySharedPreference pref = new MySharedPreference(getApplicationContext());
                                        pref.putBoolean(StringNames.LOGIN_REQUIRED_LABEL, true);
                                        if (retryCount < 3) {
                                            // retrySend calls sendAlert again, which re-reads
                                            // Config, so the resend uses the credentials and
                                            // coordinates current at that moment.
                                            new android.os.Handler().postDelayed(() -> retrySend(), 5000);
                                        }
                                    }
                                }

                                @Override
                                public void onResponse(JSONObject response) {
                                    retryCount = 0;
                                }
                            }
                    );
        } else {
            // Without a device name or token, no request is made; the login-required flag is set
            // instead.
            MySharedPreference pref = new MySharedPreference(getApplicationContext());
            pref.putBoolean(StringNames.LOGIN_REQUIRED_LABEL, true);

        }
    }


    @Override
    @SuppressLint("WakelockTimeout")
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Config.TAG);
        // Acquired with no timeout, which is why the WakelockTimeout lint warning is suppressed.
        wakeLock.acquire();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so that no callbacks reach this instance after it is
        // destroyed.
        sensorManager.unregisterListener(this);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // An explicit intent for this same service; starting it after the wake lock is released
        // brings up a new instance, whose onCreate acquires a fresh lock.
        Intent broadcastIntent = new Intent(this, BackgroundService.class);
        wakeLock.release();
        startService(broadcastIntent);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The jump is measured from whatever Config holds before this fix, which for the first fix
        // is its starting value.
        double prev_lat = Config.GPS_LAT;
        double prev_long = Config.GPS_LONG;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // loc_type is the jump between the previous and new fix, rounded to whole metres.
        double loc_type = Math.round(distance(prev_lat, prev_long, lat, lon));
        String provider = location.getProvider();


        // On RG360, jumps over 15 m are rejected up to five times in a row. With every fix 20 m
        // away, the first five are ignored (count 1 to 5), the sixth passes with count 5, and the
        // coordinates update and the count resets.
        if (Config.DEVICE.equals("RG360")) {

            if (loc_type > 15 && largeChangeCount < 5) {

                Log.e(Config.TAG, "Ignoring GPS large change in meters: " + loc_type + "m in 1s");
                largeChangeCount++;
                return;
            }
            Config.GPS_LAT = lat;
            Config.GPS_LONG = lon;
            largeChangeCount = 0;
        } else {
            // Other devices accept every fix without a distance check.
            Config.GPS_LAT = lat;
            Config.GPS_LONG = lon;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor;

        // The accelerometer is the only sensor registered, but the type check keeps other events
        // out.
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            long curTime = System.currentTimeMillis();

            // Check for a drop (near-zero acceleration)
            double gForce = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
            if (gForce < 0.5 && curTime > lastAlertTime + 5000) {
                lastAlertTime = curTime;
                sendAlert();
            }

            // Shake detection
            long previousCheckTime = lastCheckTime;
            if ((curTime - previousCheckTime) > 5000) {
                lastCheckTime = curTime;

                float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / (curTime - previousCheckTime) * 1000;

                if (speed > shakeThreshold) {
                }

                // The baseline axes only move forward once each check interval, so the next
                // comparison spans more than five seconds.
                lastX = x;
                lastY = y;
                lastZ = z;
            }

            // Movement detection tracks how much the acceleration magnitude changes between
            // consecutive samples.
            previousMagnitude = lastMagnitude;
            lastMagnitude = Math.sqrt(x * x + y * y + z * z);
            double delta = lastMagnitude - previousMagnitude;
            // Each delta is added to 0.9 of the previous sum, so a steady change of d per sample
            // settles near 10d.
            smoothedDelta = smoothedDelta * 0.9f + delta;   // Smooth out the delta

            // The window length is 5 samples on RG310 and 50 on every other device.
            int threshold_hold = ("RG310".equals(Config.DEVICE) ? 5 : 50);

            // Because the test is <=, the window accumulates length+1 samples but divides by the
            // length. On RG310, six samples are summed and the seventh decides, so moving needs a
            // sum above 1.0.
            if (sampleCount <= threshold_hold) {  // Accumulate samples until the window is full
                sampleCount++;
                accumulatedDelta += Math.abs(smoothedDelta);
            } else {
                if (accumulatedDelta / threshold_hold > 0.2) {
                    // Moving refreshes the last-moving time and clears LAST_MOVING_ALERT_SENT.
                    Config.MOVING = true;
                    Config.LAST_MOVING = curTime;
                    Config.LAST_MOVING_ALERT_SENT = false;
                } else {
                    // When still, LAST_MOVING is left alone, so it keeps the time movement was
                    // last seen.
                    Config.MOVING = false;
                }

                // The deciding sample is not added; the next window starts empty with the
                // following sample.
                sampleCount = 0;
                accumulatedDelta = 0.0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it runs only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTime = System.currentTimeMillis();

        // Sensor events are requested at the UI delivery rate.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);


        // Both magnitudes start at standard gravity, so the first delta is measured against rest
        // rather than zero, which would add about 9.8 to the smoothed sum.
        smoothedDelta = 0.0;
        lastMagnitude = SensorManager.GRAVITY_EARTH;
        previousMagnitude = SensorManager.GRAVITY_EARTH;

        // LAST_MOVING is seeded with the start time only when it is still zero.
        if (Config.LAST_MOVING == 0) {
            Config.LAST_MOVING = startTime;
        }


        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With GPS on, the best enabled fine-accuracy provider is polled every 1 s with a 2 m
        // minimum. Otherwise the network provider is polled every 20 s with no minimum. If neither
        // is on, nothing is requested and the coordinates stay as they were.
        if (gps_enabled) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String mprovider = locationManager.getBestProvider(criteria, true);

            locationManager.requestLocationUpdates(mprovider, 1000, 2, this);
        } else if (network_enabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000, 0, this);
        }


        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
