/*
 * Runs as a long-lived foreground service that reports the device's location and status to the
 * server and uploads patrol tag scans stored in the local PatrolDatabase. onStartCommand sets the
 * location flag and, on the first start only, begins the heartbeat, which re-schedules itself
 * every 60 seconds. Each tick calls checkPatrolInstances to upload or purge finished patrols and
 * expire overdue ones. It also calls reportDevice to send a "track" report when tracking is
 * wanted, or a "ping" report on every tenth tick. All HTTP calls go through one lazily created
 * Volley queue, and location data reaches the requests through AppConfig.
 */
package za.co.brireria.vac;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class BackgroundSync extends Service{

    private PatrolDatabase database;
    /**
     * Static, so it outlives a single service instance in the same process; it keeps a repeated
     * onStartCommand from starting a second heartbeat chain.
     */
    public static Boolean started = false;
    /**
     * Set from the start intent, or forced on by AppConfig.alwaysSendLocation; while true, every
     * tick sends a "track" report.
     */
    public static Boolean sendLocation = false;
    public static Boolean tracking = false;
    /**
     * Counts heartbeat ticks since the last ten-tick report; it is reset by onStartCommand and on
     * reaching ten.
     */
    private int tickCount;
    private RequestQueue requestQueue;

    /**
     * Created on first use with the application context, then reused by every request this service
     * sends.
     */
    private RequestQueue getRequestQueue(){
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    private Notification buildNotification(){
        // Tapping the notification opens MainActivity.
        PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        // setOngoing keeps the user from swiping the notification away while the service runs in
        // the foreground.
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Instacom App is running")
                .setTicker("Instacom App is running")
                .setContentText("Instacom App is running")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(notifyIntent)
                .setOngoing(true).build();
        return notification;
    }

    public void heartbeat() {
        // The count is also copied into AppConfig.backgroundTick, where other code can read how
        // many ticks have passed.
        tickCount++;
        Log.d(AppConfig.tag, "Background Service Running " + (tickCount));
        AppConfig.backgroundTick = tickCount;

        // With one tick per 60 seconds, ten ticks are about ten minutes: ticks 1 to 9 fall to the
        // else branch, and tick 10 resets the count to 0 and always reports.
        if(tickCount>=10){
            tickCount = 0;
            Log.d(AppConfig.tag, "Background service, 10 minute counter: Pinging Home");
            checkPatrolInstances();

            // On the ten-tick report the task is "ping" only when neither flag is set; otherwise
            // it is "track".
            if(sendLocation==false && tracking==false)
                reportDevice("ping");
            else
                reportDevice("track"); // Tracking if sendLocation is on or if tracking is on

        }else{
                checkPatrolInstances();

                // Between ten-tick reports, a report is sent only when location is wanted, so an
                // idle device reports once per ten ticks.
                if(sendLocation==true || tracking==true)
                    reportDevice("track");
        }

        // Scheduling the next tick after this one's work makes the heartbeat a self-repeating
        // chain; a second call to heartbeat would start a second chain.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the same id, 101, as onStartCommand, so the same notification is posted
                // again rather than a new one added.
                startForeground(101, buildNotification());

                heartbeat();
            }
        }, 60000 );
    }

    /**
     * Sends a PUT that marks the patrol instance as Completed on the server, with the last known
     * position and the patrol's bearer token.
     */
    public void endPatrolInstance(final Integer pid, final String token){
        RequestQueue queue = getRequestQueue();

        StringRequest patrol_req = new StringRequest(Request.Method.PUT, AppConfig.baseUrl + "api/patrol-instance.json/"+pid,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(AppConfig.tag, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // networkResponse is null when no HTTP response arrived, such as with
                            // no connection; the catch covers that case.
                            String body = new String(error.networkResponse.data);
                            Log.e(AppConfig.tag, "End Patrol error: " + body);
                        }catch (NullPointerException ex){
                            ex.printStackTrace();
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                // Posting Parameters
                Map<String, String> patrol_Params = new HashMap<String, String>();
                patrol_Params.put("status", "Completed");
                patrol_Params.put("imei", AppConfig.imei);
                // These coordinates are whatever reportDevice last stored in AppConfig, not a
                // fresh fix.
                patrol_Params.put("gps_long", AppConfig.longitude.toString());
                patrol_Params.put("gps_lat", AppConfig.latitude.toString());

                return patrol_Params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+token);

                return headers;
            }
        };

        // The arguments are initial timeout, maximum retries and backoff multiplier, so the
        // request is retried at most once.
        patrol_req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        queue.add(patrol_req);
    }


    /**
     * The device report is built only inside the location callback, so nothing is sent until a fix
     * arrives. The task string is "ping" or "track".
     */
    public void reportDevice(final String task){

        // Get the current gps location
        GpsStarter.start(this);
        LocationHelper.requestLocation(this, new LocationHelper.LocationCallback() {

            @Override
            public void onLocation(LocationHelper.LocationFix fix) {
                // Stored in AppConfig so that endPatrolInstance can later send the same position.
                AppConfig.latitude = (double) fix.latitude;
                AppConfig.longitude = (double) fix.longitude;
                Log.d(AppConfig.tag,"GPS Lat:" +AppConfig.latitude +" long: "+AppConfig.longitude);

                // One RequestQueue is shared by reports, tag syncing and endPatrolInstance.
                RequestQueue queue = getRequestQueue();

                StringRequest stringRequest = new StringRequest(
                        Request.Method.PUT,
                        AppConfig.baseUrl + "api/device.json",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(AppConfig.tag,response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(AppConfig.tag,""+error.getMessage());
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("imei", AppConfig.imei);
                        params.put("lat", AppConfig.latitude.toString());
                        params.put("lng", AppConfig.longitude.toString());
                        params.put("version", AppConfig.version);
                        params.put("batt_lvl", String.valueOf(AppConfig.batteryLevel));
                        params.put("sim_serial", AppConfig.simSerial);
                        params.put("device", AppConfig.device);
                        params.put("task", task);
                        params.put("charging",String.valueOf(AppConfig.charging));
                        params.put("signal_strength",String.valueOf(AppConfig.signalStrength));

                        return params;
                    }
                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

                queue.add(stringRequest);

            }

        });


    }


    /**
     * A new PatrolDatabase is kept in the field because the tag upload callbacks use it to mark
     * rows synced after this method returns.
     */
    public void checkPatrolInstances() {
        database = new PatrolDatabase(this);

        try{
            database.getWritableDatabase();

            for (PatrolInstance p : database.getPatrolInstances()) {

                final Integer patrolId = p.getId();
                Log.d(AppConfig.tag, "Checking patrol instance: " + patrolId);

                // Completed, Incomplete and Missed patrols are finished. With no pending tags they
                // are deleted locally; otherwise their pending tags are uploaded.
                if (p.getStatus().equals("Completed") || p.getStatus().equals("Incomplete") || p.getStatus().equals("Missed")) {
                    // Check if there are any pending points to sync..
                    Log.d(AppConfig.tag, "Checking patrol instance: " + patrolId + " has " + database.countPendingTags(patrolId) + " pending tags");
                    // Deletion runs only once every tag is synced, so a patrol stays until the
                    // callbacks have marked each of its uploads.
                    if (database.countPendingTags(patrolId) == 0) {
                        // Remove the patrol and its tags
                        database.deleteTags(p);
                        database.deleteMissedPatrol(p);
                        // Tags and the missed-patrol record are removed before the patrol row
                        // itself.
                        database.deletePatrol(p);
                    } else if (database.countPendingTags(patrolId) > 0){
                        // Post each pending tag to the patrol instance

                        Cursor res =  database.getPendingTags(patrolId);
                        // Every tag request for this patrol is sent with the patrol's own bearer
                        // token.
                        final String ptoken = p.getToken();

                        while(res.moveToNext()) {
                            // Column indexes are positional in the pending-tags query: 0 is the
                            // row id used to mark the tag synced, 2 is the tag id, and 4, 5, 6, 8
                            // and 9 are the latitude, longitude, timestamp, too-soon flag and
                            // too-late flag.
                            final Integer rowId = res.getInt(0);
                            final Integer pid = res.getInt(2);
                            final String lat = res.getString(4);
                            final String lng = res.getString(5);
                            final String tstamp = res.getString(6);
                            final String too_soon = res.getString(8);
                            final String too_late = res.getString(9);

                            // For a completed patrol the end request is sent inside the tag loop,
                            // so it goes once per pending tag.
                            if(p.getStatus().equals("Completed")){
                                endPatrolInstance(patrolId,ptoken);
                            }

                            RequestQueue queue = getRequestQueue();
                            StringRequest patrol_tag_req =
                                    new StringRequest(Request.Method.POST,AppConfig.baseUrl + "api/patrol-instance.json/"+patrolId,
                                        new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    Log.d(AppConfig.tag, response);

                                                    // Update database on success
                                                    database.markTagSynced(rowId);
                                                }
                                            },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.d(AppConfig.tag,""+error.getMessage());
                                        }
                                    }
                                    ) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        // Posting Parameters
                                        Map<String, String> patrol_tag_Params = new HashMap<String, String>();
                                        patrol_tag_Params.put("timestamp", tstamp);
                                        patrol_tag_Params.put("lat", lat);
                                        patrol_tag_Params.put("lng", lng);
                                        // The tag id comes from column 2, while the patrol id is
                                        // part of the URL.
                                        patrol_tag_Params.put("tag_id", Integer.toString(pid));
                                        patrol_tag_Params.put("too_soon", too_soon);
                                        patrol_tag_Params.put("too_late", too_late);
                                        return patrol_tag_Params;
                                    }

                                    @Override
                                    public Map<String, String> getHeaders() {
                                        HashMap<String, String> headers = new HashMap<String, String>();
                                        headers.put("Authorization", "Bearer "+ptoken);
                                        return headers;
                                    }
                                    };

                            queue.add(patrol_tag_req);

                        }

                    }

                }else if (p.getStatus().equals("In Progress")){

                    // An in-progress patrol past its expected end time is treated as missed
                    long expected_end = p.getEndTime();
                    // The end time is compared with System.currentTimeMillis, so it is epoch
                    // milliseconds.
                    if(System.currentTimeMillis() > expected_end){

                        // An overdue patrol takes two ticks: the first records a missed patrol,
                        // and a later tick that finds the record deletes the in-progress patrol.
                        if(database.countMissedPatrols(p.getId()) == 0){
                            database.saveMissedPatrol(p.getId());
                        }else {
                            database.deleteInProgressPatrol(p.getId());
                        }
                    }
                }
            }

            // Closed only after the loop finishes without an SQLException; the success callbacks
            // still call markTagSynced on this object afterwards.
            database.close();
        }catch (SQLException e){
            e.printStackTrace();
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Each destroy sends a fresh start with action "start", so stopping the service starts it
        // again.
        super.onDestroy();
        // Kick start the background service
        Intent intent = new Intent(this, BackgroundSync.class);
        intent.setAction("start");
        startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try{
            // The intent is null when the system restarts the service without one; the
            // NullPointerException is caught and location sending is turned off.
            sendLocation = intent.getBooleanExtra("send_location", false);
        }catch (NullPointerException e){
            sendLocation = false;
        }

        // This global setting overrides the intent, so location is sent even when the extra is
        // false or missing.
        if(AppConfig.alwaysSendLocation) sendLocation = true;

        try {
            // The version name goes into every device report.
            AppConfig.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Every start command resets the tick count, even when the heartbeat is already running,
        // which delays the next ten-tick report.
        tickCount = 0;
        if (started.equals(false)) {
            started = true;
            startForeground(101, buildNotification());
            heartbeat();
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the send_location extra is read again.
        return Service.START_REDELIVER_INTENT;
    }

}
