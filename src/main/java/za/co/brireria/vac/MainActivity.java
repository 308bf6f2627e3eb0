/*
 * onCreate wires each menu entry's click to the screen it opens, and showMenu sets which entries
 * are visible along with the site, device and error lines. showMenu runs on every resume and on
 * each ENABLE_BUTTONS broadcast, so changed licences show without reopening the screen. A
 * main-looper Handler drives a self-repeating background task from onCreate until onDestroy. A
 * start with no IMEI source goes to StartupActivity before any of this is set up.
 */
package za.co.brireria.vac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import za.co.brireria.vac.event.RefreshConfigEvent;
import za.co.brireria.vac.module.access.DirectionActivity;
import za.co.brireria.vac.module.access.EstateVisitorCodeActivity;
import za.co.brireria.vac.module.access.GalileoGateCloseActivity;
import za.co.brireria.vac.module.access.PersonCodeActivity;
import za.co.brireria.vac.module.access.VehicleVisitorCodeActivity;
import za.co.brireria.vac.module.biometrics.LoginActivity;
import za.co.brireria.vac.module.checklist.ChecklistMenuActivity;
import za.co.brireria.vac.module.cit.CITReasonActivity;
import za.co.brireria.vac.module.incident.IncidentMenu;
import za.co.brireria.vac.module.patrol.PatrolListActivity;
import za.co.brireria.vac.module.video.VideoActivity;
import za.co.brireria.vac.views.StaffLoginActivity;

/**
 * The main menu: the site and device, and one entry per module the site is licensed for. The
 * login (ConfigurationManager) announces each new set of licences with ENABLE_BUTTONS.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Action of the broadcast the receiver below listens for, so a sender must use exactly this
     * string.
     */
    public static final String ENABLE_BUTTONS = "za.co.brireria.vac.ENABLE_BUTTONS";

    /** Read (and cleared) by the location service. */
    public static boolean IS_VISIBLE = false;

    /** The Honeywell models' reader, made once by their AIDC manager; their scan screen claims it. */
    private static com.honeywell.aidc.f_2 scanner;

    /**
     * Null until onCreate sets the reader up on one of the three listed models, so on any other
     * device callers get null.
     */
    public static com.honeywell.aidc.f_2 getScanner() {
        return scanner;
    }

    private TextView siteText, organisationText, deviceText, errorText;
    private ImageView logo;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver enableButtons = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(Config.TAG + "Broadcast", "MAIN ENABLE BUTTONS received");
            showMenu();
        }
    };

    /**
     * Reposts itself after each run, so the single post in onCreate starts a loop that lasts until
     * onDestroy removes it.
     */
    private final Runnable backgroundTasks = new Runnable() {
        BackgroundTasks tasks;

        @Override
        public void run() {
            // BackgroundTasks decides itself whether a run is due
            if (tasks == null) {
                // Created on the first run and then kept, so every later run uses the same
                // instance, which holds the application context rather than the activity.
                tasks = new BackgroundTasks();
                tasks.setContext(getApplicationContext());
            }
            tasks.run();
            // The delay is counted from the end of each run, because the repost comes after
            // tasks.run() returns.
            handler.postDelayed(this, Config.BACKGROUND_TASK_FREQUENCY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IMEI_SOURCE.isEmpty()) {
            // a start without the start-up (e.g. after boot): log in first
            startActivity(new Intent(this, StartupActivity.class));
            // Returning here skips every view, receiver and loop, which is why onDestroy checks
            // siteText.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // The field is static, so the null check stops a second set-up when the activity is
        // created again in the same process.
        if (scanner == null && (Config.DEVICE.equals("eda50-111") || Config.DEVICE.equals("EDA52") || Config.DEVICE.equals("EDA51-1"))) {
            com.honeywell.aidc.b_2.d(this, manager -> scanner = manager.e());
        }
        siteText = findViewById(R.id.site_name);
        organisationText = findViewById(R.id.organisation_name);
        deviceText = findViewById(R.id.device_name);
        errorText = findViewById(R.id.error_text);
        logo = findViewById(R.id.logo);

        // Visitor codes win over estate visitor codes, and with neither set the entry opens
        // DirectionActivity. Config is read on each click, so a changed setting applies without
        // rebuilding the listeners.
        entry(R.id.vehicle_access, v -> access("VAC", Config.STAFF_MODULE_ACCESS_VAC, Config.VAC_VISITOR_CODES ? VehicleVisitorCodeActivity.class : Config.VAC_ESTATE_VISITOR_CODES ? EstateVisitorCodeActivity.class : DirectionActivity.class, "Vehicle"));
        entry(R.id.people_access, v -> access("PAC", Config.STAFF_MODULE_ACCESS_PAC, Config.PAC_VISITOR_CODES ? PersonCodeActivity.class : Config.PAC_ESTATE_VISITOR_CODES ? EstateVisitorCodeActivity.class : DirectionActivity.class, "Person"));
        entry(R.id.cit, v -> startActivity(screen(CITReasonActivity.class)));
        entry(R.id.clocking, v -> startActivity(screen(DirectionActivity.class).putExtra("handle", "Clock")));
        entry(R.id.checklists, v -> startActivity(screen(ChecklistMenuActivity.class)));
        entry(R.id.incidents, v -> startActivity(Config.STAFF_MODULE_INCIDENT
                ? screen(StaffLoginActivity.class).putExtra("module", "Incident")
                : screen(IncidentMenu.class)));
        entry(R.id.patrol, v -> startActivity(screen(PatrolListActivity.class)));
        entry(R.id.video, v -> startActivity(screen(VideoActivity.class)));
        entry(R.id.panic, v -> startActivity(screen(SOSActivity.class).putExtra("source", "Menu")));
        entry(R.id.biometrics, v -> startActivity(screen(LoginActivity.class)));
        entry(R.id.gate_close, v -> startActivity(screen(GalileoGateCloseActivity.class)));

        // The receiver is not exported, so only this app's broadcasts reach showMenu. It is
        // registered after the views are found, because showMenu writes to them.
        ContextCompat.registerReceiver(this, enableButtons, new IntentFilter(ENABLE_BUTTONS), ContextCompat.RECEIVER_NOT_EXPORTED);
        EventBus.getDefault().register(this);
        // The first run comes once onCreate has returned control to the main looper.
        handler.post(backgroundTasks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so it is true only while the menu is in the foreground.
        IS_VISIBLE = true;
        showMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IS_VISIBLE = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // siteText is null only on the early StartupActivity path, where nothing was registered,
        // and unregistering an unregistered receiver would throw.
        if (siteText != null) {
            unregisterReceiver(enableButtons);
            EventBus.getDefault().unregister(this);
            handler.removeCallbacks(backgroundTasks);
        }
    }

    /** The server asked for a fresh configuration (socket event refresh_config). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshConfig(RefreshConfigEvent event) {
        Log.i(Config.TAG, "Configuration refresh pushed by the server");
        new ConfigurationManager(this).getLicenses(Config.IMEI_SOURCE, true);
    }

    /** The server's pushes, once the device has its token (the socket logs in with it). */
    private void connectSocket() {
        // No connection is attempted without a socket host or a device token, and the token value
        // NOT_REGISTERED counts as having none.
        if (Config.SOCKET_HOST.isEmpty() || Config.DEVICE_JWT.isEmpty() || "NOT_REGISTERED".equals(Config.DEVICE_JWT)) return;
        SocketClient.getInstance(getApplicationContext()).connectToSocket();
    }

    /** The site, the device, and the entries of the licensed modules. */
    private void showMenu() {
        connectSocket();
        siteText.setText(Config.SITE_NAME);
        organisationText.setText(Config.ORG_NAME);
        deviceText.setText(Config.DEVICE_NAME.isEmpty() ? Config.IMEI : Config.DEVICE_NAME);
        errorText.setText(Config.HAS_ERROR);
        // The error line is hidden when HAS_ERROR is empty, so an old message disappears once it
        // is cleared.
        errorText.setVisibility(Config.HAS_ERROR.isEmpty() ? View.GONE : View.VISIBLE);
        Config.THEME.setLogo(this, logo);

        show(R.id.vehicle_access, Config.ACCESS_LICENSE);
        show(R.id.people_access, Config.ACCESS_LICENSE);
        show(R.id.cit, Config.ACCESS_LICENSE && Config.CUSTOM_MODULE.equals("CIT"));
        show(R.id.clocking, Config.CLOCKING_LICENSE);
        show(R.id.checklists, Config.CHECKLIST_LICENSE || Config.CHECKLIST_PRO_LICENSE);
        show(R.id.incidents, Config.INCIDENTS_LICENSE);
        show(R.id.patrol, Config.PATROL_LICENSE);
        show(R.id.video, Config.VIDEO_LICENSE);
        show(R.id.panic, Config.PANIC_LICENSE);
        // Shown when the device has a fingerprint reader or when any of the three flows uses
        // biometrics.
        show(R.id.biometrics, Config.HAS_FINGERPRINT_READER || Config.VAC_USE_BIOMETRICS || Config.PAC_USE_BIOMETRICS || Config.CLOCKING_USE_BIOMETRICS);
        show(R.id.gate_close, Config.VAC_GALILEO_GATE_COMMANDS.length() > 0);
    }

    /** Vehicle and people access: staff log in first where the site asks for it. */
    private void access(String module, boolean staffLogin, Class<?> screen, String handle) {
        // With staff login, only the module name is passed and the target screen and handle are
        // dropped. For example, access("PAC", false, PersonCodeActivity.class, "Person") opens
        // PersonCodeActivity with handle "Person" and staff_id 0.
        Intent intent = staffLogin
                ? screen(StaffLoginActivity.class).putExtra("module", module)
                : screen(screen).putExtra("handle", handle).putExtra("staff_id", 0);
        // Only the vehicle flow without staff login gets mode "Standard".
        if (!staffLogin && module.equals("VAC")) intent.putExtra("mode", "Standard");
        startActivity(intent);
    }

    private void entry(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    /** An entry shows for a licensed module. */
    private void show(int id, boolean licensed) {
        // The cast requires every id passed here to be a Button in the layout.
        Button button = findViewById(id);
        button.setVisibility(licensed ? View.VISIBLE : View.GONE);
    }

    private Intent screen(Class<?> screen) {
        return new Intent(this, screen);
    }
}
