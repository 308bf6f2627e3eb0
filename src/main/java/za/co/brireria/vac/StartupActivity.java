package za.co.brireria.vac;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.instacom.agent.IMdmExecutor;

import javax.inject.Inject;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import za.co.brireria.vac.manager.MdmExecutorProvider;
import za.co.brireria.vac.service.BackgroundService;
import za.co.brireria.vac.service.ForegroundService;

/**
 * The launcher: finds the server and the device's IMEI, restores what the last login stored, logs
 * in (ConfigurationManager) and opens the main menu. The login screen is opened instead when the
 * device has no IMEI to log in with, or its IMEI is not registered.
 */
public class StartupActivity extends AppCompatActivity {

    @Inject
    MdmExecutorProvider mdmExecutorProvider;

    private TextView statusText;

    public StartupActivity() {
        // Hilt's entry point: inject as soon as the activity has its context
        addOnContextAvailableListener(context ->
                ((StartupActivity_GeneratedInjector) new ActivityComponentManager(this).generatedComponent())
                        .injectStartupActivity(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        statusText = findViewById(R.id.startup_status);

        // the server, from the settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty value means no server has been set in the settings.
        Config.BASE_URL = settings.getString(StringNames.BASE_URL_LABEL, "");
        Config.SOCKET_HOST = settings.getString(StringNames.SOCKET_HOST_LABEL, "");

        // the module settings stored by the last configuration download
        SharedPreferences app_prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        ConfigurationManager.setChecklistConfiguration(this);
        ConfigurationManager.setClockingConfig(app_prefs.getString("CLOCKING_CONFIG", ""));
        ConfigurationManager.setPatrolConfig(app_prefs.getString("PATROL_CONFIG", ""));
        ConfigurationManager.setVideoConfig(app_prefs.getString("VIDEO_CONFIG", ""));
        // Without a stored value, Config's built-in defaults stay.
        Config.COUNTRY = app_prefs.getString("country", Config.COUNTRY);
        Config.TIMEZONE = app_prefs.getString("timezone", Config.TIMEZONE);
        Config.STATIONARY_THRESHOLD = app_prefs.getLong("stationary_threshold", Config.STATIONARY_THRESHOLD);
        Config.DISABLE_PTX_PIN = app_prefs.getBoolean("DISABLE_PTX_PIN", false);
        Config.STAFF_JWT = app_prefs.getString("STAFF_JWT", "");
        Config.STAFF_ID = app_prefs.getInt("STAFF_ID", 0);
        Config.STAFF_NAME = app_prefs.getString("STAFF_NAME", "");

        // Fills Config.IMEI when the platform allows it; empty otherwise.
        Util.getIMEI(this);
        if (!Config.IMEI.isEmpty()) {
            login("device");
        } else {
            // Android keeps the IMEI from the app: ask the MDM agent, if the device has one
            statusText.setText(R.string.startup_finding_device);
            // On a worker thread, because runBlocking blocks until the MDM agent answers.
            new Thread(() -> {
                String imei = "";
                try {
                    IMdmExecutor executor = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> mdmExecutorProvider.getInstance(continuation));
                    imei = executor.getImei();
                } catch (Exception e) {
                    Log.d(Config.TAG, "No IMEI from the MDM agent: " + e);
                }
                // A null IMEI from the agent is treated like none.
                String agentImei = imei == null ? "" : imei;
                // Config and the views are changed only on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Config.IMEI = agentImei;
                    login(agentImei.isEmpty() ? "password" : "device");
                });
            }).start();
        }
    }

    /**
     * Logs in by the IMEI ("device") or by the IMEI and password the login screen stored
     * ("password"), then opens the main menu; the login screen opens instead when there is no
     * password login stored, or the last device login found the IMEI unregistered.
     */
    private void login(String source) {
        // The worker may answer after the screen has been closed; then nothing is started.
        if (isFinishing()) return;
        SharedPreferences app_prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // A stored NOT_REGISTERED token or a stored IMEI and password forces the password login,
        // even when an IMEI was found.
        boolean notRegistered = "NOT_REGISTERED".equals(app_prefs.getString("jwt", ""));
        boolean hasPassword = !app_prefs.getString("loginIMEI", "").isEmpty() && !app_prefs.getString("loginPassword", "").isEmpty();
        if (notRegistered || hasPassword) source = "password";
        Config.IMEI_SOURCE = source;
        statusText.setText(R.string.startup_logging_in);
        // a start is no repeat of the last call: the login that failed and restarted the app was within 3 s
        Config.GET_LICENSES_DEBOUNCE = 0;
        // The second argument is true only when the last device login found the IMEI unregistered.
        new ConfigurationManager(this).getLicenses(Config.IMEI_SOURCE, notRegistered);
        // "password" without a stored password means the login screen is needed, so neither the
        // services nor the menu start.
        if (source.equals("password") && !hasPassword) {
            // ConfigurationManager has opened the login screen
            finish();
            return;
        }

        Intent service = new Intent(this, ForegroundService.class);
        // From Android 8.0 a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        // the movement sensors, before the main screen's first background run checks them
        startService(new Intent(this, BackgroundService.class));
        // MainActivity needs IMEI_SOURCE set above, or it sends the user back here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
