/*
 * Alarm screen that asks a guard to accept a scheduled patrol instance and then hands over to
 * DoPatrolActivity. onCreate reads the instance and staff extras and loads the instance and its
 * patrol template. It closes for a bad ID, an unknown instance, an empty template name or an
 * overdue patrol; otherwise it accepts at once or shows the accept button while a spoken prompt or
 * a looping alarm plays. onAcceptClick stops the sound, checks the patrol licence flag and the end
 * time, then accepts offline patrols locally and others through a PUT in acceptPatrol, which may
 * first route through StaffLoginActivity. A broadcast of ACTION_STOP_PATROL_ALARM returns to
 * MainActivity, and onDestroy tears down the handler, player and receiver.
 */
package za.co.brireria.vac.module.patrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.PatrolController;
import za.co.brireria.vac.controller.PatrolInstanceController;
import za.co.brireria.vac.model.Patrol;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.service.AlertSoundService;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.StaffLoginActivity;

public class PatrolStartingActivity extends AppCompatActivity {
	/**
	 * Public static, so these outlive the screen and any code in the app can read them; onCreate
	 * overwrites patrolInstanceId and serverId from the intent, and onResume sets resumed to true,
	 * which nothing here resets.
	 */
	public static Boolean resumed = false;
	public static long patrolInstanceId = -1;
	public static String serverId = "";

	/**
	 * Broadcast action that stopAlarmReceiver listens for; on Android 13 and later the receiver is
	 * registered as not exported, so other apps cannot deliver it there.
	 */
	public static final String ACTION_STOP_PATROL_ALARM = "za.co.brireria.vac.STOP_PATROL_ALARM";

	/**
	 * Counts accept failures other than 422; the third one closes the screen instead of asking for
	 * a retry.
	 */
	private int acceptFailureCount = 0;
	/**
	 * Keeps onResume from registering stopAlarmReceiver twice and onDestroy from unregistering it
	 * when it never was.
	 */
	private boolean receiverRegistered = false;

	private MediaPlayer mediaPlayer;
	private boolean accepted = false;
	private Date startTime;
	private Button acceptButton;
	private Date endTime;
	private PatrolInstance patrolInstance;
	private PatrolInstanceController controller;
	/**
	 * Main-thread handler used for the delayed alarm start; clearing all its callbacks cancels
	 * that alarm if it has not begun.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * staffId, staffLoginBypassed and alreadyAccepted come from the launching intent and decide in
	 * acceptPatrol whether staff login must come first.
	 */
	private int staffId = 0;
	private boolean staffLoginBypassed = false;
	private boolean alreadyAccepted = false;

	private final BroadcastReceiver stopAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A stop request abandons acceptance: the guard returns to MainActivity and this
        	// screen closes, which lets onDestroy silence the alarm.
        	String action = intent.getAction();
        	if (action != null && action.equals(ACTION_STOP_PATROL_ALARM)) {
        		Util.toastie(context, getString(R.string.patrolAlarmStopped));
        		Intent newIntent = new Intent(PatrolStartingActivity.this, MainActivity.class);
        		startActivity(newIntent);
        		finish();
        	}
        }
	};

	public PatrolStartingActivity() {
	}

	/**
	 * Unlike the list version, this returns nothing. After it closes the screen, onCreate stops.
	 */
	private void checkNotExpired(long pid) {
		try (PatrolInstanceController controller = new PatrolInstanceController(this)) {
			PatrolInstance pi = controller.getOne(pid);
			String patrolEndsTime = pi.getEndTime();
			Date pEndsAt = Util.dateTimeFormatter.parse(patrolEndsTime);
			Date now = new Date();
			// When the end has passed, the instance is marked Missed with the current time as
			// yyyy-MM-dd HH:mm and the screen closes; load or parse errors are only logged, so
			// onCreate carries on.
			if (now.after(pEndsAt)) {
				Util.toastie(this, getString(R.string.patrolMissed));
				controller.updateStatus(pi, "Missed", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(now));
				finish();
			}
		} catch (Exception ex) {
			Log.e(Config.TAG, "Error checking if patrol instance is expired before starting: " + pid, ex);
		}
	}

	/**
	 * Returns whether an installed text-to-speech engine has "google" in its name.
	 */
	public static boolean isGoogleSpeechEngineAvailable(Context context) {
		// The engine list is read right after construction and the instance is shut down at once;
		// the init callback does nothing.
		TextToSpeech tts = new TextToSpeech(context, status -> {
		});
		List<TextToSpeech.EngineInfo> engines = tts.getEngines();
		tts.shutdown();

		if (engines == null || engines.isEmpty()) {
			Log.e("Speech", "No engines found");
			return false;
		}

		for (TextToSpeech.EngineInfo engine : engines) {
			Log.e("speech_TTS_ENGINE", engine.name);

			// The match is case-sensitive and on any part of the engine's package name, so only a
			// lowercase google counts.
			if (engine.name != null && engine.name.contains("google")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Order matters: pending callbacks are cleared first so the 800 ms alarm cannot start after
	 * the tap, the button is disabled against repeat taps, and startTime becomes the moment of
	 * acceptance used by the overdue check and the stored accept time.
	 */
	private void onAcceptClick(View view) {
		accepted = true;
		handler.removeCallbacksAndMessages(null);
		Config.THEME.setButtonState(this, acceptButton, false);
		acceptButton.setText(R.string.pleaseWait);
		startTime = new Date();
		releaseMediaPlayer();

		// With patrols switched off in Config the screen only toasts and closes.
		if (Config.PATROL_LICENSE) {
			if (endTime == null) {
				Util.toastie(this, getString(R.string.patrolEndTimeMissing));
				Util.patrolLogToFile("PatrolStartingActivity - accepting patrol - ", "Patrol ends at is null");
				finish();
				return;
			}

			// Tapping after the end, for example at 14:05 for a patrol ending 14:00, marks the
			// instance Missed with an empty time instead of accepting it.
			if (startTime.after(endTime)) {
				Log.e(Config.TAG, "Patrol time exceeded: " + Util.dateTimeFormatter.format(endTime));
				Util.patrolLogToFile("PatrolStartingActivity - accepting patrol - ", "Patrol time exceeded: " + Util.dateTimeFormatter.format(endTime) + " updating status to Missed");
				controller.updateStatus(patrolInstance, "Missed", "");
				this.patrolInstance.setStatus("Missed");
				Util.toastie(this, getString(R.string.patrolMissed));

				finish();
				return;
			} else {
				// Offline instances, where getOffline is 1, skip the server: the status is set to
				// Accepted locally, passing the instance's end time as the third value, and the
				// patrol opens directly.
				if (patrolInstance.getOffline() == 1) {
					patrolInstance.setStatus("Accepted");
					controller.updateStatus(patrolInstance, "Accepted", patrolInstance.getEndTime());

					Intent intent = new Intent(this, DoPatrolActivity.class);
					intent.putExtra("patrolInstanceId", patrolInstanceId);
					startActivity(intent);
					finish();
				} else {
					acceptPatrol();
				}
			}
		} else {
			Util.toastie(this, getString(R.string.patrolsDisabled));
			finish();
		}
	}

	/**
	 * Releases any earlier player first so only one alarm loops at a time;
	 * Config.PATROL_FRIENDLY_SOUND picks the alternate sound. If MediaPlayer.create returns null
	 * the alarm stays silent and only a log line is written.
	 */
	private void playAlertSound() {
		releaseMediaPlayer();

		if(Config.PATROL_FRIENDLY_SOUND) {
			mediaPlayer = MediaPlayer.create(this, R.raw.patrol_alarm_alternate);
		}else{
			mediaPlayer = MediaPlayer.create(this, R.raw.patrol_alarm);
		}
		if (mediaPlayer == null) {
			Log.e(Config.TAG, "PatrolStartingActivity MediaPlayer.create returned null");
			return;
		}
		mediaPlayer.setLooping(true);
		// Returning false from the error listener makes MediaPlayer go on to call the completion
		// listener, which is empty here.
		mediaPlayer.setOnErrorListener((mp, what, extra) -> {
			Log.e(Config.TAG, "PatrolStartingActivityMediaPlayer error what=" + what + " extra=" + extra);
			return false;
		});
		mediaPlayer.setOnCompletionListener(mp -> {
		});
		mediaPlayer.start();
	}

	/**
	 * isPlaying and stop can throw IllegalStateException in some player states, so they are
	 * guarded while release still runs; nulling the field turns later calls into no-ops.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (Exception ignored) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}



	/**
	 * Staff login comes first only when the staff module is on and the intent brought no staff ID,
	 * no bypass and no earlier acceptance. The login screen receives alreadyAccepted true, and
	 * onCreate calls this method straight away when that extra is set, so a later pass skips this
	 * gate and the button.
	 */
	public void acceptPatrol() {
        if (Config.STAFF_MODULE_GUARD_PATROL && !this.alreadyAccepted && !this.staffLoginBypassed && this.staffId == 0) {
            Intent intent = new Intent(this, StaffLoginActivity.class);
            intent.putExtra("module", "Patrol");
            intent.putExtra("patrolInstanceId", patrolInstanceId);
            intent.putExtra("alreadyAccepted", true);
            startActivity(intent);
            finish();
            return;
        }

		// The progress dialog is dismissed in both callbacks.
		final AlertDialog loadingDialog = Dialog.progressDialog(this, getString(R.string.pleaseWait));
        loadingDialog.show();

        // Android's DateFormat writes "kk" like "HH", so midnight is sent as 00.
        String transmitDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
        // Sends the acceptance for the instance's remote ID with device, GPS, battery and staff
        // details, pairing the local time with the device's time zone ID.
        AndroidNetworking.put(Config.BASE_URL + "api/v2/patrol-instance?id=" + patrolInstance.getRemoteId())
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("status", "Accepted")
                .addBodyParameter("batt_lvl", Config.BATT_LVL.toString())
				.addBodyParameter("staff_id", String.valueOf(this.staffId))
                .addBodyParameter("timestamp", transmitDate)
				.addBodyParameter("timezone", TimeZone.getDefault().getID())
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        // Re-enabling the button lets the guard tap accept again, which restarts
                        // the flow from onAcceptClick.
                        loadingDialog.dismiss();
                        Config.THEME.setButtonState(PatrolStartingActivity.this, acceptButton, true);
                        Util.patrolLogToFile("Util - acceptPatrol - ", "patrol instance id: " + patrolInstance.getRemoteId() + " error accepting patrol: " + error.getErrorDetail());

						// A 422 reply deletes the local instance, found by its remote ID, and
						// closes the screen with a patrol-unavailable toast.
						if (error.getErrorCode() == 422) {
							Util.toastie(PatrolStartingActivity.this, getString(R.string.patrolUnavailable));
							controller.deleteInstance(String.valueOf(patrolInstance.getRemoteId()));
							finish();
						} else {
							// Trace: failures one and two toast a retry message; the third makes
							// acceptFailureCount 3, fails the check and closes the screen.
							acceptFailureCount += 1;
							Log.e(Config.TAG, "" + error.getErrorCode());
							Log.e(Config.TAG, error.getErrorDetail());
							Log.e(Config.TAG, error.getErrorBody());
							if (acceptFailureCount < 3) {
								Util.toastie(PatrolStartingActivity.this, getString(R.string.acceptFailedRetry));
							} else {
								Util.toastie(PatrolStartingActivity.this, getString(R.string.patrolStartFailed));
								finish();
							}

							Util.logToFile("ERROR - ACK PUSHY", "Could not sent push acknowledgement");
						}
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        loadingDialog.dismiss();

                        // The local record takes startTime, set on tapping accept or, when
                        // acceptance starts from onCreate, later in onCreate, formatted with
                        // Util.timestampFormatter.
                        controller.acceptPatrol(patrolInstance, Util.timestampFormatter.format(startTime));

                        Intent intent = new Intent(PatrolStartingActivity.this, DoPatrolActivity.class);
                        intent.putExtra("patrolInstanceId", patrolInstanceId);
                        startActivity(intent);
                        finish();
                    }
                });
    }

	@SuppressLint("UnspecifiedRegisterReceiverFlag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patrol_starting);

		Util.configureWindow(this);

		// A callback that does nothing swallows back presses, so the alarm cannot be dismissed
		// that way.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Disable back button
			}
		});

		// A running AlertSoundService is stopped so its sound does not play alongside this
		// screen's own.
		if (AlertSoundService.isRunning) {
			stopService(new Intent(this, AlertSoundService.class));
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP_PATROL_ALARM);

		// Android 13 and later require an export flag here; not exported limits the receiver to
		// this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(stopAlarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(stopAlarmReceiver, filter);
		}
		receiverRegistered = true;

		// This controller stays open for the life of the screen because the accept paths and
		// network callbacks use it, unlike the template controller, which closes at the end of the
		// try block.
		controller = new PatrolInstanceController(this);
		Patrol template;
        TextView patrolEndsAt;
		try (PatrolController patrolTemplateController = new PatrolController(this)) {
			patrolEndsAt = findViewById(R.id.patrolEndsAt);
			acceptButton = findViewById(R.id.acceptButton);

			Config.THEME.setButtonState(this, acceptButton, true);
			Config.THEME.setTextColour(this, patrolEndsAt, Config.THEME.getPrimary());

			Intent intent = getIntent();
			patrolInstanceId = intent.getLongExtra("patrolInstanceId", 0);
			serverId = intent.getStringExtra("serverId");
			staffId = intent.getIntExtra("staffId", 0);
			alreadyAccepted = intent.getBooleanExtra("alreadyAccepted", false);
			staffLoginBypassed = intent.getBooleanExtra("staffLoginBypassed", false);

			// Both 0, the default for a missing extra, and -1, the static field's initial value,
			// count as no ID.
			if (patrolInstanceId == 0 || patrolInstanceId == -1) {
				Util.patrolLogToFile("PatrolStartingActivity - onCreate - ", "Patrol Instance ID is 0");
				Util.toastie(this, getString(R.string.patrolStartFailed));
				finish();
				return;
			}

			patrolInstance = controller.getOne(patrolInstanceId);
			template = patrolTemplateController.getById(patrolInstance.getPatrolId());
		}

		// checkNotExpired may finish the screen; isFinishing stops the rest of onCreate in that
		// case.
		checkNotExpired(patrolInstanceId);
		if (isFinishing()) return;

		// Only -1 is treated as not found here.
		if (patrolInstance.getId() == -1) {
			Util.patrolLogToFile("PatrolStartingActivity - onCreate - ", "Patrol Instance ID: " + patrolInstanceId + " not found");
			Util.toastie(this, getString(R.string.patrolStartFailed));
			finish();
			return;
		}

		// A missing or empty template name closes the screen without a message.
		if (template.getName() == null || template.getName().isEmpty()) {
			finish();
			return;
		}

		// Joined text of decoded template name and scheduled time, used in both the spoken prompt
		// and the end-time label.
		String templateStr = Html.decode(template.getName()) + " " + patrolInstance.getScheduledTime();

		// When acceptance already happened before staff login, the network accept runs at once and
		// neither the button nor any sound is used.
		if (alreadyAccepted) {
			acceptPatrol();
		} else {
			acceptButton.setVisibility(View.VISIBLE);
			if (Config.PATROL_VOICE_PROMPT) {
				if (isGoogleSpeechEngineAvailable(this)) {
					Util.speak("Patrol Starting! " + templateStr + " Please accept now!", this);
				} else {
					// The alarm starts 800 ms later through the handler that onAcceptClick and
					// onDestroy clear.
					handler.postDelayed(this::playAlertSound, 800);
				}
			} else {
				handler.postDelayed(this::playAlertSound, 800);
			}
		}

		startTime = new java.util.Date();

		try {
			// Fallback example: a template time of 30 gives 30 × 60000 = 1,800,000 ms, so the end
			// is 30 minutes after startTime; the end-time label is then not filled in.
			endTime = Util.dateTimeFormatter.parse(patrolInstance.getEndTime());
			patrolEndsAt.setText(getApplicationContext().getString(R.string.patrolEndsAtFormat, templateStr, Util.dateTimeFormatter.format(endTime)));
		} catch (ParseException ex) {
			// Fall back to the template's duration when the end time can't be read
			endTime = new Date(startTime.getTime() + template.getTime() * 60000L);
		}
		Log.e(Config.TAG, "Patrol ends: " + Util.dateTimeFormatter.format(endTime) + " now:" + Util.dateTimeFormatter.format(startTime));
		// When the parsed end is already past, the instance is marked Missed with an empty time
		// and the screen closes.
		if (startTime.after(endTime)) {
			Log.e(Config.TAG, "Patrol time exceeded: " + Util.dateTimeFormatter.format(endTime));
			Util.patrolLogToFile("PatrolStartingActivity - onCreate - ", "Patrol time exceeded: " + Util.dateTimeFormatter.format(endTime) + " updating status to Missed");
			controller.updateStatus(patrolInstance, "Missed", "");
			patrolInstance.setStatus("Missed");
			Util.toastie(this, getString(R.string.patrolMissed));

			finish();
		}

		acceptButton.setOnClickListener(this::onAcceptClick);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the handler keeps a queued alarm from starting after the screen is gone, and
		// releasing the player ends the looping sound with it.
		handler.removeCallbacksAndMessages(null);
		releaseMediaPlayer();
		if (receiverRegistered) unregisterReceiver(stopAlarmReceiver);
	}

	@SuppressLint("UnspecifiedRegisterReceiverFlag")
	@Override
	protected void onResume() {
		super.onResume();
		// After onCreate the flag is already true, so this only registers again if it is still
		// false.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_STOP_PATROL_ALARM);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(stopAlarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(stopAlarmReceiver, filter);
			}
			receiverRegistered = true;
		}

		resumed = true;
	}
}
