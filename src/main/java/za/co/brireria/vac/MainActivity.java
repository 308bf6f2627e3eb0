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

/**
 * The main menu: the site and device, and one entry per module the site is licensed for. The
 * login (ConfigurationManager) announces each new set of licences with ENABLE_BUTTONS.
 */
public class MainActivity extends AppCompatActivity {

    public static final String ENABLE_BUTTONS = "za.co.brireria.vac.ENABLE_BUTTONS";
    private static final String PKG = "za.co.brireria.vac.";

    /** Read (and cleared) by the location service. */
    public static boolean IS_VISIBLE = false;

    /** The Honeywell models' reader, made once by their AIDC manager; their scan screen claims it. */
    private static com.honeywell.aidc.f_2 scanner;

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

    private final Runnable backgroundTasks = new Runnable() {
        BackgroundTasks tasks;

        @Override
        public void run() {
            // BackgroundTasks decides itself whether a run is due
            if (tasks == null) {
                tasks = new BackgroundTasks();
                tasks.setContext(getApplicationContext());
            }
            tasks.run();
            handler.postDelayed(this, Config.BACKGROUND_TASK_FREQUENCY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IMEI_SOURCE.isEmpty()) {
            // a start without the start-up (e.g. after boot): log in first
            startActivity(new Intent(this, StartupActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        if (scanner == null && (Config.DEVICE.equals("eda50-111") || Config.DEVICE.equals("EDA52") || Config.DEVICE.equals("EDA51-1"))) {
            com.honeywell.aidc.b_2.d(this, manager -> scanner = manager.e());
        }
        siteText = findViewById(R.id.site_name);
        organisationText = findViewById(R.id.organisation_name);
        deviceText = findViewById(R.id.device_name);
        errorText = findViewById(R.id.error_text);
        logo = findViewById(R.id.logo);

        entry(R.id.vehicle_access, v -> access("VAC", Config.STAFF_MODULE_ACCESS_VAC, Config.VAC_VISITOR_CODES ? "VehicleVisitorCodeActivity" : Config.VAC_ESTATE_VISITOR_CODES ? "EstateVisitorCodeActivity" : "DirectionActivity", "Vehicle"));
        entry(R.id.people_access, v -> access("PAC", Config.STAFF_MODULE_ACCESS_PAC, Config.PAC_VISITOR_CODES ? "PersonCodeActivity" : Config.PAC_ESTATE_VISITOR_CODES ? "EstateVisitorCodeActivity" : "DirectionActivity", "Person"));
        entry(R.id.cit, v -> startActivity(screen("module.cit.CITReasonActivity")));
        entry(R.id.clocking, v -> startActivity(screen("module.access.DirectionActivity").putExtra("handle", "Clock")));
        entry(R.id.checklists, v -> startActivity(screen("module.checklist.ChecklistMenuActivity")));
        entry(R.id.incidents, v -> startActivity(Config.STAFF_MODULE_INCIDENT
                ? screen("views.StaffLoginActivity").putExtra("module", "Incident")
                : screen("module.incident.IncidentMenu")));
        entry(R.id.patrol, v -> startActivity(screen("module.patrol.PatrolListActivity")));
        entry(R.id.video, v -> startActivity(screen("module.video.VideoActivity")));
        entry(R.id.panic, v -> startActivity(screen("SOSActivity").putExtra("source", "Menu")));
        entry(R.id.biometrics, v -> startActivity(screen("module.biometrics.LoginActivity")));
        entry(R.id.gate_close, v -> startActivity(screen("module.access.GalileoGateCloseActivity")));

        ContextCompat.registerReceiver(this, enableButtons, new IntentFilter(ENABLE_BUTTONS), ContextCompat.RECEIVER_NOT_EXPORTED);
        EventBus.getDefault().register(this);
        handler.post(backgroundTasks);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        errorText.setVisibility(Config.HAS_ERROR.isEmpty() ? View.GONE : View.VISIBLE);
        Config.THEME.setLogo(this, logo);

        show(R.id.vehicle_access, Config.ACCESS_LICENSE, "module.access.DirectionActivity");
        show(R.id.people_access, Config.ACCESS_LICENSE, "module.access.DirectionActivity");
        show(R.id.cit, Config.ACCESS_LICENSE && Config.CUSTOM_MODULE.equals("CIT"), "module.cit.CITReasonActivity");
        show(R.id.clocking, Config.CLOCKING_LICENSE, "module.access.DirectionActivity");
        show(R.id.checklists, Config.CHECKLIST_LICENSE || Config.CHECKLIST_PRO_LICENSE, "module.checklist.ChecklistMenuActivity");
        show(R.id.incidents, Config.INCIDENTS_LICENSE, "module.incident.IncidentMenu");
        show(R.id.patrol, Config.PATROL_LICENSE, "module.patrol.PatrolListActivity");
        show(R.id.video, Config.VIDEO_LICENSE, "module.video.VideoActivity");
        show(R.id.panic, Config.PANIC_LICENSE, "SOSActivity");
        show(R.id.biometrics, Config.HAS_FINGERPRINT_READER || Config.VAC_USE_BIOMETRICS || Config.PAC_USE_BIOMETRICS || Config.CLOCKING_USE_BIOMETRICS, "module.biometrics.LoginActivity");
        show(R.id.gate_close, Config.VAC_GALILEO_GATE_COMMANDS.length() > 0, "module.access.GalileoGateCloseActivity");
    }

    /** Vehicle and people access: staff log in first where the site asks for it. */
    private void access(String module, boolean staffLogin, String screen, String handle) {
        Intent intent = staffLogin
                ? screen("views.StaffLoginActivity").putExtra("module", module)
                : screen("module.access." + screen).putExtra("handle", handle).putExtra("staff_id", 0);
        if (!staffLogin && module.equals("VAC")) intent.putExtra("mode", "Standard");
        startActivity(intent);
    }

    private void entry(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    /** An entry shows for a licensed module whose screen is in this build. */
    private void show(int id, boolean licensed, String className) {
        Button button = findViewById(id);
        button.setVisibility(licensed && inBuild(className) ? View.VISIBLE : View.GONE);
    }

    private Intent screen(String className) {
        return new Intent().setClassName(this, PKG + className);
    }

    private static boolean inBuild(String className) {
        try {
            Class.forName(PKG + className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
