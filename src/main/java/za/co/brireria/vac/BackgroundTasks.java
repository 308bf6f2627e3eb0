/*
 * Runs one pass of periodic device work each time run() is called. A static last_run timestamp
 * throttles the main block, which refreshes network state, updates device status and patrols, and,
 * when online with a registered device JWT and a site, checks the JWT's expiry before each
 * controller processes its work in a fixed order. The same block expires the staff session, sends
 * throttled GPS pings and tracks, or stores track points offline. Outside the throttle, every call
 * restarts a stale service and may raise a one-time not-moving alert. Most steps use context, so
 * setContext must be called before run().
 */
package za.co.brireria.vac;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.controller.AttachedChecklistController;
import za.co.brireria.vac.controller.ChecklistGroupInstanceController;
import za.co.brireria.vac.controller.ChecklistInstanceAuditController;
import za.co.brireria.vac.controller.ChecklistInstanceController;
import za.co.brireria.vac.controller.ClockingController;
import za.co.brireria.vac.controller.IncidentController;
import za.co.brireria.vac.controller.OfflineTrackingController;
import za.co.brireria.vac.controller.VideoController;
import za.co.brireria.vac.helper.JWT;
import za.co.brireria.vac.interfaces.ApiService;
import za.co.brireria.vac.model.ApiResponse;
import za.co.brireria.vac.model.OfflineTracking;
import za.co.brireria.vac.service.BackgroundService;
import za.co.brireria.vac.service.ForegroundService;
import za.co.brireria.vac.service.PatrolManager;

public class BackgroundTasks {

    private Context context;
    /**
     * Static, so the pass count is shared by all instances; it is reset to 0 each time it reaches
     * a multiple of 10.
     */
    private static Integer counter = 0;
    /**
     * Static, so the throttle in run() holds even when a new BackgroundTasks instance is created
     * for each call.
     */
    static long last_run = 0;

    /**
     * Per instance and set only after a successful server response, so a new instance or a failed
     * send leaves the next ping or track unthrottled.
     */
    private long last_ping = 0;
    private long last_track = 0;

    public void setContext(Context c) {
        this.context = c;
    }

    /**
     * Picks the unit as floor(log base 1024 of size), e.g. 1536 gives 1.058, so group 1 and 1536 /
     * 1024 is "1.5 KB"; zero or negative sizes return "0".
     */
    private static String getFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024.0));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups)) + " " + units[digitGroups];
    }

    public void run() {
        long currentTime = System.currentTimeMillis();
        long FREQ = Config.BACKGROUND_TASK_FREQUENCY;

        // The main block runs once at least FREQ - 1000 ms have passed since last_run, e.g. FREQ
        // 60000 and last_run 100000 run at 159000 or later; the 1000 ms slack lets a slightly
        // early call through.
        if ((last_run - 1000) + FREQ <= currentTime) {
            // Stored in Config first because the later steps in this pass read Config.NETWORK_ON
            // rather than checking the network again.
            Config.NETWORK_ON = Util.isNetworkAvailable(context);
            last_run = currentTime;

            Log.d(Config.TAG, "Background service running!");

            counter++;

            Util.updateDeviceStatus(context);
            PatrolManager patrolManager = new PatrolManager(context);
            patrolManager.runPatrols();

            // only go ahead if the network is on and the device is registered
            if (Config.NETWORK_ON) {
                if (!"".equals(Config.DEVICE_JWT) && !"NOT_REGISTERED".equals(Config.DEVICE_JWT)) {

                    // The early return skips everything below for this pass: staff JWT expiry,
                    // GPS, the service restart check and the not-moving alert.
                    if (Config.SITE_ID == 0) {
                        Log.d(Config.TAG, "No site assigned to device, skipping background tasks");
                        refreshJWT();
                        return;
                    }

                    JWT jwt = new JWT(Config.DEVICE_JWT);
                    // exp is in epoch seconds, so it is scaled to milliseconds before the current
                    // time is subtracted, e.g. exp 1000000 at 999500000 ms leaves 500 s, which is
                    // under 600 and triggers a refresh and an early return; parseLong throws if
                    // the value is not a decimal number.
                    long exp = Long.parseLong(jwt.getBodyValue("exp"));
                    long expiresInSeconds = ((exp * 1000) - System.currentTimeMillis()) / 1000;
                    Log.d(Config.TAG, "JWT expires in " + expiresInSeconds + " seconds");
                    if (expiresInSeconds < 600) {                      // less than 10 minutes
                        Log.d(Config.TAG, "JWT expires in less than 10 minutes, renewing");
                        refreshJWT();
                        return;
                    }
                    // Each controller is closed by try-with-resources as soon as its process()
                    // returns, and the controllers always run in this order.
                    try (ChecklistGroupInstanceController checklistGroupInstanceController = new ChecklistGroupInstanceController(context)) {
                        checklistGroupInstanceController.process();
                    }

                    try (ChecklistInstanceController checklistInstanceController = new ChecklistInstanceController(context)) {
                        checklistInstanceController.process();
                    }
                    try (ChecklistInstanceAuditController checklistInstanceAuditController = new ChecklistInstanceAuditController(context)) {
                        checklistInstanceAuditController.process();
                    }
                    try (AnswerController answerController = new AnswerController(context)) {
                        answerController.process();
                    }
                    try (IncidentController incidentController = new IncidentController(context)) {
                        incidentController.process();
                    }
                    try (AttachedChecklistController attachedChecklistController = new AttachedChecklistController(context)) {
                        attachedChecklistController.process();
                    }
                    try (VideoController videoController = new VideoController(context)) {
                        videoController.process();
                    }

                    try (OfflineTrackingController offlineTrackingController = new OfflineTrackingController(context)) {
                        offlineTrackingController.process();
                    }

                    try (ClockingController clockingController = new ClockingController(context)) {
                        clockingController.process();
                    }

                }
                // Checked whenever the network is on, even if the device JWT is empty or
                // unregistered.
                if (!"".equals(Config.STAFF_JWT)) {
                    JWT jwt = new JWT(Config.STAFF_JWT);
                    long exp = Long.parseLong(jwt.getBodyValue("exp"));
                    long expiresInSeconds = ((exp * 1000) - System.currentTimeMillis()) / 1000;
                    Log.d(Config.TAG, "Staff JWT expires in " + expiresInSeconds + " seconds");

                    if (expiresInSeconds < 10) {                      // less than 10 seconds
                        Log.d(Config.TAG, "Staff JWT expires in less than 10 seconds, clearing jwt");
                        // clear staff jwt now
                        SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

                        // The in-memory Config fields are cleared first and then written to
                        // preferences, so the stored session matches memory; apply() persists
                        // asynchronously.
                        SharedPreferences.Editor editor = app_prefs.edit();
                        Config.STAFF_JWT = "";
                        Config.STAFF_ID = 0;
                        Config.STAFF_NAME = "";

                        editor.putString("STAFF_JWT", Config.STAFF_JWT);
                        editor.putInt("STAFF_ID", Config.STAFF_ID);
                        editor.putString("STAFF_NAME", Config.STAFF_NAME);
                        editor.apply();

                        Intent i = new Intent();
                        Log.e(Config.TAG, "SENDING MAIN ENABLE BUTTONS");
                        i.setAction("za.co.brireria.vac.ENABLE_BUTTONS");
                        context.sendBroadcast(i);
                    }
                }
            }

            // With the counter reset here, a ping is attempted every tenth throttled pass, and
            // sendGPS still drops it if the last successful ping was under five minutes ago.
            if((counter % 10) == 0) {
                counter = 0;
                // only if not tracking, send a ping every tenth run
                if (Config.NETWORK_ON && !Config.TRACK_LICENSE) {
                    sendGPS("ping");
                }
            }

            // When online, a track is sent only if both coordinates are nonzero; when offline, the
            // point is stored as an OfflineTracking row even if a coordinate is zero, and online
            // with a zero coordinate does nothing.
            if (Config.TRACK_LICENSE || Config.TEMPORARY_LOCATE) {
                if (Config.NETWORK_ON && Config.GPS_LAT != 0 && Config.GPS_LONG != 0) {
                    sendGPS("track");
                } else if (!Config.NETWORK_ON) {
                    try (OfflineTrackingController offlineTrackingController = new OfflineTrackingController(context)) {
                        @SuppressLint("SimpleDateFormat") String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
                        OfflineTracking offlineTracking = new OfflineTracking(timestamp, "Track", Config.GPS_LAT.toString(), Config.GPS_LONG.toString(), Config.BATT_LVL, Config.CHARGING);
                        offlineTrackingController.create(offlineTracking);
                    }
                }
            }
        }
        // make sure the background services are running
        // two minutes
        if (ForegroundService.lastUpdated == 0 || ForegroundService.lastUpdated + 120000 < System.currentTimeMillis() || BackgroundService.startTime == 0 || BackgroundService.startTime + 120000 < System.currentTimeMillis()) {
            // A service counts as stale when its timestamp is 0 or more than 120000 ms old; from
            // API 26 the foreground service is started with startForegroundService, and older
            // versions start BackgroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent restartServiceIntent = new Intent(context, ForegroundService.class);
                context.startForegroundService(restartServiceIntent);
            } else {
                Intent restartServiceIntent = new Intent(context, BackgroundService.class);
                context.startService(restartServiceIntent);
            }
        }

        if (Config.MOVING) {
            Log.d(Config.TAG, "Device is moving");
        } else {
            String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(Config.LAST_MOVING)).toString();
            Log.d(Config.TAG, "Device is NOT moving, has not moved since: " + timestamp);
        }

        if (!Config.LAST_MOVING_ALERT_SENT) {
            // The alert time is the last movement plus the threshold, e.g. a threshold of 1800000
            // ms gives 30 minutes after LAST_MOVING.
            String alert_at = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(Config.LAST_MOVING + Config.STATIONARY_THRESHOLD)).toString();
            Log.d(Config.TAG, "Device will alert if not moved by: " + alert_at);
        }

        // Fires at most once while LAST_MOVING_ALERT_SENT stays false; the flag is set even if the
        // request fails or sendNotMoving only refreshes the JWT, so the alert is not retried.
        if (currentTime >= (Config.LAST_MOVING + Config.STATIONARY_THRESHOLD) && !Config.LAST_MOVING_ALERT_SENT) {
            Log.d(Config.TAG, "Device has not moved for " + (Config.STATIONARY_THRESHOLD / 60000) + " minutes sending an alert");
            sendNotMoving(Config.STATIONARY_THRESHOLD / 60000);
            Config.LAST_MOVING_ALERT_SENT = true;
        }
    }

    /**
     * Asks ConfigurationManager for licenses with the IMEI source and the flag set to true, which
     * is the only path here to a new device JWT.
     */
    private void refreshJWT() {
        ConfigurationManager configurationManager = new ConfigurationManager(this.context);
        configurationManager.getLicenses(Config.IMEI_SOURCE, true);
    }

    private void sendGPS(String device_status) {
        long now = System.currentTimeMillis();
        // Pings are dropped within 300000 ms of the last successful ping and tracks within 30000
        // ms of the last successful track; each type has its own timestamp.
        if (last_ping != 0 && (now - last_ping) < 300000 && device_status.equals("ping")) {
            Log.d(Config.TAG, "GPS ping sent less than 300 (5m) seconds ago, skipping");
            return;
        }
        if (last_track != 0 && (now - last_track) < 30000 && device_status.equals("track")) {
            Log.d(Config.TAG, "GPS track sent less than 30 seconds ago, skipping");
            return;
        }

        // The zero check is repeated here because the ping path in run() does not test coordinates
        // before calling.
        if (Config.GPS_LONG == 0 || Config.GPS_LAT == 0) {
            return;
        }

        @SuppressLint("SimpleDateFormat") String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        ApiService apiService = RetrofitClient.getApiService();
        @SuppressWarnings("ConstantConditions") Call<ApiResponse> call = apiService.sendGPS(
                "Bearer " + Config.DEVICE_JWT,
                Config.IMEI,
                Config.GPS_LAT.toString(),
                Config.GPS_LONG.toString(),
                Config.APP_VERSION,
                Config.SIM_ID,
                Config.DEVICE,
                String.valueOf(Config.BATT_LVL),
                device_status,
                timestamp,
                String.valueOf(Config.CHARGING),
                String.valueOf(Config.SIGNAL_STR)
        );
        // enqueue is asynchronous, so last_ping and last_track change only when the response
        // arrives, and two passes close together can both send.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    assert response.body() != null;
                    String msg = response.body().getMsg();
                    Log.d(Config.TAG, device_status + ": " + msg);
                    // Only a successful response updates the throttle timestamp, so a failed send
                    // is retried on the next eligible pass.
                    if (device_status.equals("ping")) {
                        last_ping = System.currentTimeMillis();
                    } else if (device_status.equals("track")) {
                        last_track = System.currentTimeMillis();
                    }
                } else {
                    Log.e(Config.TAG, "Error sending gps: " + response.body());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // A failure without a message is logged as "null".
                Log.e(Config.TAG, String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Reports the given minutes in the alert text, so the caller passes the threshold in minutes.
     */
    private void sendNotMoving(long minutes) {

        // send an alert to the server that the device has not moved for the given minutes

        // only alert if the device has a name and a JWT, otherwise refresh the JWT
        if (Config.DEVICE_NAME.isEmpty() || Config.DEVICE_JWT.isEmpty()) {
            // Without a device name or JWT, no alert is sent and the JWT is refreshed instead;
            // since the caller has already set the sent flag, this alert is not sent again.
            refreshJWT();
            return;
        }

        ApiService apiService = RetrofitClient.getApiService();
        @SuppressLint("SimpleDateFormat") String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        @SuppressWarnings("ConstantConditions") Call<ApiResponse> call = apiService.sendAlert(
                "Bearer " + Config.DEVICE_JWT,
                Config.IMEI,
                Config.GPS_LAT.toString(),
                Config.GPS_LONG.toString(),
                String.valueOf(4),
                String.valueOf(402),
                Config.DEVICE_NAME + " has not moved for " + minutes + " minutes",
                timestamp
        );
        // The result is only logged; neither success nor failure changes any state.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    assert response.body() != null;
                    String msg = response.body().getMsg();
                    Log.d(Config.TAG, "sendNotMoving: " + msg);
                } else {
                    Log.e(Config.TAG, "Error sending not moving: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e(Config.TAG, String.valueOf(t.getMessage()));
            }
        });
    }


}
