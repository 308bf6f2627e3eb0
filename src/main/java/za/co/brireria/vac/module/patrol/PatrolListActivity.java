/*
 * Lists the device's active patrol instances and sends the guard to the next screen for the one
 * chosen. onCreate reads the staff-login flag and the stored patrol instance ID from shared
 * preferences when the staff module is on. It then loads active patrols through
 * PatrolInstanceController and either opens the only one at once or fills a RecyclerView whose
 * clicks reach onPatrolSelected. Both routes first pass through checkNotExpired. A Received patrol
 * goes to PatrolStartingActivity and any other status to DoPatrolActivity, unless staff login must
 * come first.
 */
package za.co.brireria.vac.module.patrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.PatrolInstanceController;
import za.co.brireria.vac.helper.MySharedPreference;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.module.patrol.adapter.PatrolInstanceAdapter;
import za.co.brireria.vac.views.StaffLoginActivity;

public class PatrolListActivity extends Activity {

	/**
	 * Loaded from preferences only when Config.STAFF_MODULE_GUARD_PATROL is on; otherwise they
	 * stay false and 0.
	 */
	private Boolean staffLoggedIn = false;
	private Long patrolInstanceId = 0L;

	public PatrolListActivity() {
	}

	/**
	 * Returns true only when the instance loaded by this ID has an end time, parsed with
	 * Util.dateTimeFormatter, that is not yet past. An ID of 0 toasts and returns false. If the
	 * end has passed, say end 14:00 and now 14:05, the instance is set to Missed with the current
	 * time as yyyy-MM-dd HH:mm, the screen closes and false comes back. Any exception, such as an
	 * unparseable end time, is logged and also yields false without closing the screen.
	 */
	private boolean checkNotExpired(long pid) {
		if (pid == 0) {
			Util.toastie(this, getString(R.string.invalidPatrolId));
			return false;
		}
		try (PatrolInstanceController controller = new PatrolInstanceController(this)) {
			PatrolInstance pi = controller.getOne(pid);
			String patrolEndsTime = pi.getEndTime();
			Date pEndsAt = Util.dateTimeFormatter.parse(patrolEndsTime);
			Date now = new Date();
			if (now.after(pEndsAt)) {
				Util.toastie(this, getString(R.string.patrolMissed));
				controller.updateStatus(pi, "Missed", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(now));
				finish();
				return false;
			}
			return true;
		} catch (Exception ex) {
			Log.e(Config.TAG, "Error checking if patrol instance is expired before starting: " + pid, ex);
		}
		return false;
	}

	private void onCancel(View view) {
		finish();
	}

	/**
	 * Click handler from PatrolInstanceAdapter; position is not used. Staff login is required only
	 * when the staff module is on, the chosen patrol is the one stored in preferences and no staff
	 * member is logged in; that ID goes to the login screen. Otherwise the stored patrol staff
	 * login is cleared before the patrol opens.
	 */
	private void onPatrolSelected(int position, PatrolInstance pi) {
		long patrolId = pi.getId();
		if (checkNotExpired(patrolId)) {
			Intent intent;
			if (Config.STAFF_MODULE_GUARD_PATROL && patrolId == patrolInstanceId && !staffLoggedIn) {
				intent = new Intent(this, StaffLoginActivity.class);
				intent.putExtra("module", "Patrol");
				intent.putExtra("patrolInstanceId", patrolInstanceId);
			} else {
				Util.removePatrolStaffLoginSharedPreference(this);
				// A Received patrol still needs accepting on PatrolStartingActivity; any other
				// status goes straight to DoPatrolActivity.
				if(pi.getStatus().equals("Received")) {
					intent = new Intent(this, PatrolStartingActivity.class);
				} else {
					intent = new Intent(this, DoPatrolActivity.class);
				}
				intent.putExtra("patrolInstanceId", patrolId);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patrol_list);

		MySharedPreference prefs = new MySharedPreference(this);
		if (Config.STAFF_MODULE_GUARD_PATROL) {
			staffLoggedIn = prefs.getBoolean("isUserStaffLoggedIn");
			patrolInstanceId = prefs.getLong("patrolInstanceId");
		}

		TextView label = findViewById(R.id.patrolListTitle);
		TextView labelWarning = findViewById(R.id.patrolListWarning);

		Config.THEME.setTextColour(this, label, Config.THEME.getPrimary());
		Config.THEME.setTextColour(this, labelWarning, Config.THEME.getWarning());

        Button cancelBtn = findViewById(R.id.cancelButton);
		Config.THEME.setButtonState(this, cancelBtn, true);
		cancelBtn.setOnClickListener(this::onCancel);
		
        try (PatrolInstanceController controller = new PatrolInstanceController(this)) {
            List<PatrolInstance> patrols = controller.getActive();
            if (patrols.size() == 1) {
                // A single patrol is opened directly instead of showing the list
                for (PatrolInstance pi: patrols) {
                    long patrolId = pi.getId();
                    // Same routing as onPatrolSelected. If the check returns false without closing
                    // the screen (ID 0 or an error), the return below leaves the list unset.
                    if (checkNotExpired(patrolId)) {
                        Intent intent;
                        if (Config.STAFF_MODULE_GUARD_PATROL && patrolId == patrolInstanceId && !staffLoggedIn) {
                            intent = new Intent(this, StaffLoginActivity.class);
                            intent.putExtra("module", "Patrol");
                            intent.putExtra("patrolInstanceId", patrolInstanceId);
                        } else {
                            Util.removePatrolStaffLoginSharedPreference(this);
                            if (pi.getStatus().equals("Received")) {
                                intent = new Intent(this, PatrolStartingActivity.class);
                            } else {
                                intent = new Intent(this, DoPatrolActivity.class);
                            }
                            intent.putExtra("patrolInstanceId", patrolId);
                        }
                        startActivity(intent);
                        finish();
                        return;
                    }
                }
                return;
            }

            RecyclerView recyclerView = findViewById(R.id.patrolRecyclerView);
            PatrolInstanceAdapter adapter = new PatrolInstanceAdapter(this, patrols);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            adapter.setOnClickListener(this::onPatrolSelected);
        } catch (Exception ex) {
            // Any failure while loading, including from getActive, is logged, toasted and closes
            // the screen.
            Log.e(Config.TAG, getString(R.string.errorLoadingPatrols), ex);
            Util.toastie(this, getString(R.string.errorLoadingPatrols));
            finish();
        }
	}
}
