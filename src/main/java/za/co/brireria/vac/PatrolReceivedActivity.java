/*
 * Shows the alert screen for an incoming patrol and handles the user accepting it. onCreate reads
 * the patrol details from the launching intent, shows the deadline, and may speak the patrol name
 * or loop an alarm sound. When the patrol is accepted, it sends an "Accepted" status to the
 * patrol-instance API. On success it saves the start and end times in PatrolDatabase, opens
 * PatrolDetailActivity and closes this screen; on failure it lets the user retry or exit. The
 * static patrolVisible flag is true while the screen is showing, and a "finish_activity"
 * broadcast, registered in onResume and removed in onPause, can close the screen from elsewhere.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import c1.ApiClient;
import com.androidnetworking.common.Priority;
import d1.ApiError;
import e1.ResponseCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PatrolReceivedActivity extends Activity {

    /**
     * Set only when speech is not used; acceptPatrol and the finish receiver stop it, release it
     * and set it to null, so it is released at most once.
     */
    private MediaPlayer alarmPlayer;
    private Button exitButton;
    private Button acceptButton;
    /**
     * Created only when text-to-speech is chosen and sound is wanted, so it can be null; onDestroy
     * shuts it down.
     */
    private TextToSpeech speech;
    /**
     * A new receiver is made on every onResume and unregistered in onPause, so each registration
     * has a matching removal.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * Static, so other code can check it without a reference to this screen; it is true from
     * onCreate or onResume until onPause.
     */
    public static Boolean patrolVisible = false;

    /**
     * Lets code outside this class start the private accept flow on a given screen instance.
     */
    public static void acceptPatrolFrom(PatrolReceivedActivity o, TextView tx, long ends_at, String instance_id, String jwt, String patrol_time, String patrol_name, String patrol_type, Button btn, View v) {
        o.acceptPatrol(tx, ends_at, instance_id, jwt, patrol_time, patrol_name, patrol_type, btn, v);
    }

    private void onExitClicked(View v) {
        finish();
    }

    /**
     * Called when the speech engine finishes starting; if it reports ERROR, the patrol is not
     * announced and nothing else happens.
     */
    private void onSpeechInit(String patrol_name, int status) {
        if (status != TextToSpeech.ERROR) {
            speech.setLanguage(Locale.UK);
            speak("Patrol Starting! "+patrol_name+" Please accept now!");
        }
    }

    /**
     * Hides the retry button, then reruns the accept button's listener so a retry follows the same
     * path as a tap.
     */
    private void onRetryClicked(Button btn, View v) {
        btn.setVisibility(View.INVISIBLE);
        acceptButton.performClick();
    }

    /**
     * Goes through the exit button's listener, so closing always runs through onExitClicked.
     */
    private void autoExit() {
        exitButton.performClick();
    }

    /**
     * Either rejects an expired patrol or sends the acceptance. The text view shows progress, btn
     * is the retry button shown after a failure, and ends_at is the deadline in epoch
     * milliseconds, or 0 if there is none.
     */
    private void acceptPatrol(TextView tx, long ends_at, String instance_id, String jwt, String patrol_time, String patrol_name, String patrol_type, Button btn, View v) {
        // The alarm stops as soon as the user accepts, whether or not the request later succeeds.
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }

        // Disabled so a second tap cannot send a duplicate request while one is pending.
        acceptButton.setEnabled(false);
        tx.setTextColor(Color.BLUE);
        tx.setText(R.string.accepting_patrol);
        PatrolReceivedActivity self = this;
        // An ends_at of 0 means no fixed deadline, so it never counts as expired; for example,
        // ends_at 1000 with a current time of 2000 takes this branch.
        if (System.currentTimeMillis() > ends_at && ends_at != 0) {
            tx.setText(R.string.patrol_expired);
            exitButton.setVisibility(View.VISIBLE);
            // After 10 seconds the expired screen closes itself through the exit button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.autoExit();
                }
            }, 10 * 1000);
        } else {
            // The local time and the device's time-zone ID are sent together so the server can
            // place the timestamp; the same string is passed on to the detail screen.
            CharSequence timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date());
            String tz = TimeZone.getDefault().getID();
            ApiClient.put(AppConfig.baseUrl + "api/v2/patrol-instance?id=" + instance_id)
                    .param("imei", AppConfig.imei)
                    .param("gps_lat", AppConfig.gpsLat.toString())
                    .param("gps_long", AppConfig.gpsLong.toString())
                    .param("status", "Accepted")
                    .param("batt_lvl", AppConfig.batteryLevel.toString())
                    .param("timestamp", timestamp.toString())
                    .param("timezone", tz)
                    .header("Authorization", "Bearer " + jwt)
                    .priority(Priority.MEDIUM)
                    .build()
                    .send(new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            long startsAt = System.currentTimeMillis();
                            // With no deadline, the end time is counted from now: patrol_time "30"
                            // gives startsAt + 30 × 60 × 1000 = startsAt + 1,800,000 ms. A
                            // non-numeric patrol_time throws here.
                            long endsAt = ends_at == 0 ? startsAt + Integer.parseInt(patrol_time) * 60 * 1000 : ends_at;
                            Log.e(AppConfig.TAG, "YEY end_time " + endsAt);
                            Log.e(AppConfig.TAG, "YEY ends_at " + ends_at);
                            // The instance times are saved before the detail screen starts, so
                            // that screen can find them.
                            PatrolDatabase db = new PatrolDatabase(PatrolReceivedActivity.this);
                            db.saveInstance(Integer.valueOf(instance_id), startsAt, endsAt);
                            db.close();

                            Intent intent = new Intent(PatrolReceivedActivity.this, PatrolDetailActivity.class);
                            intent.putExtra("patrol_name", patrol_name);
                            intent.putExtra("patrol_type", patrol_type);
                            intent.putExtra("patrol_time", patrol_time);
                            intent.putExtra("instance_id", instance_id);
                            intent.putExtra("timestamp", timestamp.toString());
                            intent.putExtra("current_time", System.currentTimeMillis());
                            PatrolReceivedActivity.this.startActivity(intent);
                            // Finishing stops the alert from staying on the back stack behind the
                            // detail screen.
                            PatrolReceivedActivity.this.finish();
                        }

                        @Override
                        public void onError(ApiError error) {
                            // When the error code is nonzero the detail text is used; otherwise
                            // the raw response body is used.
                            String err = error.getErrorCode() != 0 ? error.getErrorDetail() : error.getErrorBody();
                            Log.e(AppConfig.TAG, "Could not accept patrol: " + err);
                            Analytics.logEvent("ERROR - ACCEPT PATROL", err);
                            // The controls are restored so the user can retry or leave. The status
                            // text stays as is but turns red to show the failure.
                            acceptButton.setEnabled(true);
                            btn.setVisibility(View.VISIBLE);
                            exitButton.setVisibility(View.VISIBLE);
                            tx.setTextColor(Color.RED);
                        }
                    });
        }
    }

    /**
     * QUEUE_ADD plays this message after any speech already queued, on the music audio stream.
     */
    void speak(String message) {
        Bundle params = new Bundle();
        params.putInt("streamType", AudioManager.STREAM_MUSIC);
        speech.speak(message, TextToSpeech.QUEUE_ADD, params, null);
    }

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_patrol);
        patrolVisible = true;
        Log.e(AppConfig.TAG, "New Patrol IS VISIBLE? " + patrolVisible.toString());
        Analytics.logEvent("ACK PUSHY", "NEW PATROL ACTIVITY VISIBLE");

        final Intent intent = getIntent();
        String instance_id = intent.getStringExtra("instance_id");
        String patrol_id = intent.getStringExtra("patrol_id");
        String patrol_name = intent.getStringExtra("patrol_name");
        String patrol_type = intent.getStringExtra("patrol_type");
        String patrol_time = intent.getStringExtra("patrol_time");
        String jwt = intent.getStringExtra("jwt");
        // Sound is on unless the intent turns it off, and a missing ends_at becomes 0, meaning no
        // fixed deadline.
        boolean withSound = intent.getBooleanExtra("with_sound", true);
        long ends_at = intent.getLongExtra("ends_at", 0);


        final TextView instructions = (TextView) findViewById(R.id.instructions);
        // The name may arrive with HTML markup or entities; it is turned into plain text before it
        // is displayed or spoken.
        patrol_name = Html.fromHtml(patrol_name).toString();
        exitButton = (Button) findViewById(R.id.exit);
        // The exit button stays hidden until the patrol has expired or an accept request has
        // failed.
        exitButton.setVisibility(View.GONE);
        final PatrolReceivedActivity self = this;
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.onExitClicked(v);
            }
        });
        // Runs at most once, because both flags are set here: the default volume is saved into
        // previousVolume and then replaced.
        if(!AppConfig.audioConfigured && !AppConfig.audioForced) {
            AppConfig.previousVolume = AppConfig.defaultVolume;
            AppConfig.defaultVolume = 30;
            AppConfig.audioConfigured = true;
            AppConfig.audioForced = true;
        }
        String endsAtString = "";
        // A fixed deadline is shown as a date and time; otherwise the duration is shown, for
        // example "30 minutes from now". A null patrol_time leaves only " minutes from now".
        if (ends_at != 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            endsAtString = df.format(new Date(ends_at));
        } else {
            endsAtString = (patrol_time != null ? Integer.valueOf(patrol_time) : "") + " minutes from now";
        }
        instructions.setText(getApplicationContext().getString(R.string.patrol_starting, patrol_name, endsAtString));
        // The alert sound plays only when a patrol_id is present and the intent did not turn sound
        // off.
        if (patrol_id != null && withSound) {
            if (AppConfig.useTextToSpeech) {
                final String pn = patrol_name;
                speech = new TextToSpeech(this.getApplicationContext(),
                        new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                self.onSpeechInit(pn, status);
                            }
                        }
                );
            } else {
                alarmPlayer = MediaPlayer.create(this, AppConfig.useChime ? R.raw.chime : R.raw.alarm);
                // Loops until the user accepts or the finish broadcast arrives.
                alarmPlayer.setLooping(true);
                alarmPlayer.start();
            }
        }
        final Button openButton = (Button) findViewById(R.id.try_again);
        acceptButton = (Button) findViewById(R.id.accept);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.onRetryClicked(openButton, v);
            }
        });
        // The listener gets everything acceptPatrol needs, plus the retry button that it shows
        // after a failure.
        acceptButton.setOnClickListener(
                new AcceptClickListener(
                        this,
                        instructions,
                        ends_at,
                        instance_id,
                        jwt,
                        patrol_time,
                        patrol_name,
                        patrol_type,
                        openButton
                )
        );
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys on this device model accept the patrol
        if (AppConfig.deviceModel.equals("SOTEN_XL01A") && (keyCode == 230 || keyCode == 233)) {
            // performClick runs the same listener as a tap, including the accept button's disabled
            // state.
            acceptButton.performClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        patrolVisible = false;
        // Matches the registration made in onResume.
        unregisterReceiver(finishReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Stops and releases the alarm before finishing, so the sound does not outlive the
                // screen.
                if (action != null && action.equals("finish_activity")) {
                    if (alarmPlayer != null) {
                        alarmPlayer.stop();
                        alarmPlayer.release();
                        alarmPlayer = null;
                    }
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter("finish_activity");
        registerReceiver(finishReceiver, filter);
        patrolVisible = true;
    }

    @Override
    protected void onDestroy() {
        // speech is null when the alarm sound was used or sound was turned off.
        if (speech != null) {
            speech.shutdown();
        }
        super.onDestroy();
    }
}
