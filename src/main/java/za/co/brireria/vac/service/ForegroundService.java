/*
 * Runs as a sticky foreground service that holds a partial wake lock, shows an ongoing
 * notification and listens for GPS and network location updates. Each fix passes through
 * LocationFilter. Accepted fixes overwrite the shared Config.GPS_LAT and Config.GPS_LONG, which
 * clocking requests send. lastUpdated records when the service last started or received a
 * location. While MainActivity.IS_VISIBLE is set, the next location update clears it and launches
 * StartupActivity in a new task.
 */
package za.co.brireria.vac.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.helper.LocationFilter;

public class ForegroundService extends Service implements LocationListener {

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * match.
     */
    public final static String CHANNEL_ID = "PTx";
    public final static int NOTIFICATION_ID = 2412181;
    /**
     * Static, so other classes can read it. It is stamped on every start and on every location
     * callback, whether the fix was accepted or not.
     */
    public static long lastUpdated = 0;
    private PowerManager.WakeLock mWakeLock;
    private LocationManager locationManager;
    LocationFilter locationFilter = new LocationFilter();
    private int GPS_IGNORE_COUNT = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // WakeLock
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        ":ForegroundService");
        // Acquired without a timeout; the lock is held until onDestroy releases it.
        mWakeLock.acquire();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastUpdated = System.currentTimeMillis();
        Log.d("Config", "Received user starts foreground intent");
        startLocationUpdates();

        // From Android O, the channel must exist before the notification is posted with
        // startForeground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel();
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Foreground Service running")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }


    /**
     * Both providers report to this same listener, so their fixes interleave and LocationFilter
     * sees all of them. Requesting updates needs location permission, or the call throws
     * SecurityException.
     */
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGpsEnabled || isNetworkEnabled) {
            // Request location updates for GPS
            if (isGpsEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        Config.LOCATION_INTERVAL,
                        Config.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES,
                        this
                );
                Log.e(Config.TAG, "GPS provider enabled");
            }

            // Request location updates for Network
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        Config.LOCATION_INTERVAL,
                        Config.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES,
                        this
                );
                Log.e(Config.TAG, "Network provider enabled");
            }
        } else {
            Log.e(Config.TAG, "No location provider enabled");
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // A single removeUpdates unregisters both providers, since they share this listener.
            locationManager.removeUpdates(this);
        }
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        Log.i(Config.TAG, "Stopping foreground service");
    }

    private void createNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "PTx Notification",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The previous values are kept only for the log line below.
        double oldLat = Config.GPS_LAT;
        double oldLong = Config.GPS_LONG;

        // Only Accepted results change the shared coordinates. Stationary and other rejections are
        // just logged.
        LocationFilter.Result res = locationFilter.filter(location);
        if (res instanceof LocationFilter.Result.Accepted) {
            Location accepted = ((LocationFilter.Result.Accepted) res).location;
            Config.GPS_LAT = accepted.getLatitude();
            Config.GPS_LONG = accepted.getLongitude();

            Log.d(Config.TAG, " location changed old lat: "+oldLat+" new lat= "+accepted.getLatitude()+", old lon: "+oldLong+" new lon= "+accepted.getLongitude());
        } else if (res instanceof LocationFilter.Result.RejectedStationary) {
            Log.d("LocationFilter", "device hasn't moved \u2014 maybe just refresh");
        } else if (res instanceof LocationFilter.Result.Rejected) {
            String reason = ((LocationFilter.Result.Rejected) res).reason;
            Log.i("LocationFilter", reason);
        }

        lastUpdated = System.currentTimeMillis();
        if (MainActivity.IS_VISIBLE) {
            // Clearing the flag before launching limits this to one launch each time the flag is
            // set.
            MainActivity.IS_VISIBLE = false;
            Log.d(Config.TAG, "Foreground Starting Activity");
            Intent intent = new Intent();
            intent.setClassName("za.co.brireria.vac", "za.co.brireria.vac.StartupActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The interface default forwards each location in the batch to onLocationChanged(Location).
     */
    @Override
    public void onLocationChanged(List<Location> locations) {
        LocationListener.super.onLocationChanged(locations);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationListener.super.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationListener.super.onProviderDisabled(provider);
    }

    @Override
    @Deprecated
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Haversine distance on a sphere of radius 6371 km, returned in metres. Example: points 0.001°
     * of latitude apart give c ≈ 1.745e-5 rad, which times 6371 km is about 0.111 km, so about 111
     * m.
     */
    private double distanceInMBetweenEarthCoordinates(double lat1, double lon1, double lat2, double lon2) {
        double earthRadiusKm = 6371;

        double dLat = degreesToRadians(lat2 - lat1);
        double dLon = degreesToRadians(lon2 - lon1);

        lat1 = degreesToRadians(lat1);
        lat2 = degreesToRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double distanceKM = earthRadiusKm * c; //0.62137 to convert to miles, 1000 to get m
        return distanceKM * 1000;
    }

    /**
     * Example: 180 degrees gives π radians.
     */
    private double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180;
    }
}
