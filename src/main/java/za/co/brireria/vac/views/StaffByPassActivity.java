/*
 * Lets a user either go on to staff login or skip it, passing the patrol details received in the
 * launching intent along to the next screen. onCreate copies the intent extras into fields, stores
 * the patrol instance id in preferences, may redirect to enrolment, and wires two buttons. The
 * login button forwards every field to StaffLoginActivity. For the Patrol module, the bypass
 * button opens PatrolStartingActivity and sets userStaffLoggedIn, which onDestroy writes to
 * preferences. The back button is ignored, so the screen is left only through these routes.
 */
package za.co.brireria.vac.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.helper.MySharedPreference;
import za.co.brireria.vac.module.biometrics.EnrolAppActivity;
import za.co.brireria.vac.module.patrol.PatrolStartingActivity;

public class StaffByPassActivity extends Activity {

    /**
     * Stays null unless the intent carries "patrolInstanceId"; it is then logged and forwarded as
     * null.
     */
    private Long patrolInstanceId;
    /**
     * Null when the extra is absent; the comparisons use "Patrol".equals(module), so a null module
     * simply fails the check.
     */
    private String module;
    private String slug = "";
    private String name = "";
    private String autoRestart = "";
    private String autoRestartOffset = "";
    private String questions = "";
    /**
     * Becomes true only when the bypass runs for the Patrol module, and onDestroy persists
     * whatever value it holds.
     */
    private Boolean userStaffLoggedIn = false;
    private MySharedPreference preferences;
    /**
     * Read from the incoming intent and forwarded unchanged to whichever screen comes next.
     */
    private boolean alreadyAccepted = false;

    private void openStaffLogin(View view) {
        // Intent to start the StaffLoginActivity with the current patrol details
        Intent intent = new Intent(this, StaffLoginActivity.class);
        // These keys match the ones onCreate reads, so StaffLoginActivity receives the same set of
        // details this screen was given.
        intent.putExtra("patrolInstanceId", patrolInstanceId);
        intent.putExtra("slug", slug);
        intent.putExtra("module", module);
        intent.putExtra("name", name);
        intent.putExtra("auto_restart", autoRestart);
        intent.putExtra("auto_restart_offset", autoRestartOffset);
        intent.putExtra("questions", questions);
        intent.putExtra("alreadyAccepted", alreadyAccepted);
        startActivity(intent);
        // Finishing removes this screen, so leaving the login screen does not return here.
        finish();
    }

    private void bypassStaffLogin(Button btnStaffLogin, View view) {
        if ("Patrol".equals(module)) {
            Util.checkPatrolTimeEnds(this, patrolInstanceId);

            // Set before finish() so that onDestroy stores true for the bypassed patrol.
            userStaffLoggedIn = true;

            // Create an intent to start the PatrolStartingActivity and finish this activity
            Intent intent = new Intent(this, PatrolStartingActivity.class);
            intent.putExtra("patrolInstanceId", patrolInstanceId);
            intent.putExtra("staffLoginBypassed", true);
            intent.putExtra("alreadyAccepted", alreadyAccepted);
            startActivity(intent);
            // finish() does not end this method, so the lines below run for every module, Patrol
            // included.
            finish();
        }
        btnStaffLogin.setVisibility(View.VISIBLE);
        Util.staffDetails(
                this,
                0,
                module,
                patrolInstanceId,
                slug,
                name,
                autoRestart,
                autoRestartOffset,
                questions,
                alreadyAccepted
        );
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_bypass);
        preferences = new MySharedPreference(this);

        // Retrieve the values passed in the incoming intent
        Intent intent = getIntent();
        if (intent.hasExtra("patrolInstanceId")) {
            // The 0L default is not used here, because hasExtra has already confirmed the key; the
            // id is also saved in preferences under the same key.
            patrolInstanceId = intent.getLongExtra("patrolInstanceId", 0L);
            preferences.putLong("patrolInstanceId", patrolInstanceId);
        }

        if (intent.hasExtra("slug")) {
            slug = intent.getStringExtra("slug");
        }

        if (intent.hasExtra("module")) {
            module = intent.getStringExtra("module");
        }

        if (intent.hasExtra("name")) {
            name = intent.getStringExtra("name");
        }

        if (intent.hasExtra("auto_restart")) {
            autoRestart = intent.getStringExtra("auto_restart");
        }

        if (intent.hasExtra("auto_restart_offset")) {
            autoRestartOffset = intent.getStringExtra("auto_restart_offset");
        }

        if (intent.hasExtra("questions")) {
            questions = intent.getStringExtra("questions");
        }

        if (intent.hasExtra("alreadyAccepted")) {
            alreadyAccepted = intent.getBooleanExtra("alreadyAccepted", false);
        }

        // String concatenation logs a missing id as "null".
        Util.patrolLogToFile("StaffByPassActivity - onCreate - ", "patrol instance id: " + patrolInstanceId);

        // Get a reference to the UI elements
        Button btnStaffLogin;
        btnStaffLogin = findViewById(R.id.btnStaffLogin);
        Button btnStaffByPass;
        btnStaffByPass = findViewById(R.id.btnStaffByPass);

        TextView txtViewName = findViewById(R.id.txtViewName);
        TextView txtViewTitle = findViewById(R.id.txtViewTitle);
        TextView txtViewMessage = findViewById(R.id.txtViewMessage);

        // The same check runs again on bypass, at the moment the user chooses to skip login.
        if ("Patrol".equals(module)) {
            Util.checkPatrolTimeEnds(
                    this,
                    patrolInstanceId
            );
        }

        // A non-empty pending enrolment id sends the user to enrolment first. finish() does not
        // return, so the listeners and theming below are still applied to the finishing activity.
        if (!Config.PENDING_ENROLMENT_ID.isEmpty()) {
            Intent enrolIntent = new Intent(this, EnrolAppActivity.class);
            startActivity(enrolIntent);
            finish();
        }

        // Set onClickListeners for buttons
        btnStaffLogin.setOnClickListener(view -> openStaffLogin(view));
        // The login button is passed in so the bypass handler can make it visible.
        btnStaffByPass.setOnClickListener(view -> bypassStaffLogin(btnStaffLogin, view));

        // Set up the colors used in the activity
        Config.THEME.setButtonStates(this, new View[] { btnStaffByPass, btnStaffLogin }, true);
        Config.THEME.setTextColours(this, new TextView[] { txtViewName, txtViewMessage });
        Config.THEME.setTextColour(this, txtViewTitle, Config.THEME.getSecondary());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // set user staff logged in attribute
        preferences.putBoolean("isUserStaffLoggedIn", userStaffLoggedIn);

    }

    /**
     * Leaving out the super call means the back button never closes this screen.
     */
    @Override
    public void onBackPressed() {
        // Intentional no-op: disables back button
    }


}
