/*
 * Runs a timed NFC patrol screen for one patrol instance held in the local database. onCreate
 * loads the instance's start and end times, and refreshTagStatus is the central step: it restarts
 * the countdown to the stored end time and either shows the next tag or the tag list, or closes
 * the patrol once every tag is tagged. NDEF scans arrive through foreground dispatch in
 * onNewIntent and pass a chain of checks in onTagDiscovered before a tag row is inserted and the
 * status refreshed. Feedback goes to a self-clearing status line and either a vibrating dialog or
 * text-to-speech, chosen by global settings. A broadcast receiver closes the screen when this
 * instance is cancelled elsewhere.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Locale;

import za.co.brireria.vac.module.checklist.DoChecklistActivity;
import za.co.brireria.vac.module.patrol.PatrolListActivity;
import za.co.brireria.vac.views.ResultActivity;

public class PatrolDetailActivity extends Activity {
    /**
     * Raw "instance_id" extra. cancelReceiver compares broadcasts against it, and patrolId holds
     * its parsed integer form.
     */
    private String instanceId;
    private DatabaseHelper database;
    private TextView debugText;
    private TextView tagNameText;
    private String patrolName;
    private String patrolType;
    /**
     * Stays false until refreshTagStatus first runs. While false, a scan is only answered with
     * "not ready", and onResume does not restart the countdown.
     */
    private boolean tagged = false;
    /**
     * Set by refreshTagStatus when tagText is too long for the screen. showTagList does nothing
     * unless this is true.
     */
    private boolean tagListTruncated;
    /**
     * For ordered patrols, the name of the next expected tag. Otherwise, the plain-text list of
     * all tags in the patrol.
     */
    private String tagText;
    /**
     * A single dialog created in onCreate. showAlert overwrites its title, message and button on
     * every call, and finishPatrol dismisses it.
     */
    private AlertDialog statusDialog;
    private TextView countDownText;
    private CountDownTimer countDownTimer;
    /**
     * Absolute deadline in epoch milliseconds, read from column 6 of the instance row. The
     * countdown is always computed against it, so restarting the timer never adds time.
     */
    private long endTime;
    /**
     * Read from column 5 of the instance row. It is the base time for the first scan, since
     * lastTagTime falls back to it while still 0.
     */
    private long startTime;
    /**
     * Time of the last recorded scan, with 0 meaning none yet. It drives both the 5-second gate
     * and the ordered-patrol time window.
     */
    private long lastTagTime;
    /**
     * This field and the four after it are loaded from the getPatrolTag row for ordered patrols
     * only.
     */
    private Integer expectedTagId;
    private Integer tagGroupId;
    /**
     * Expected minutes from the previous tag to this one. toleranceMinutes widens that point into
     * a window on both sides.
     */
    private Integer scheduledOffset;
    private Integer toleranceMinutes;
    /**
     * Non-blank unless it equals the text "null". A usable slug makes a recorded scan also open
     * the attached checklist.
     */
    private String slug;
    /**
     * Replaced by a new engine on each speech announcement.
     */
    private TextToSpeech speech;
    private Integer patrolId;

    /**
     * Shows the full tag text in a dialog that closes itself after 4 seconds. It is reached by
     * tapping the tag name, but only when the name was shortened on screen.
     */
    private void showTagList(View view)
    {
        if(tagListTruncated) {
            final AlertDialog builder = new AlertDialog.Builder(this).create();
            builder.setTitle("Tags:");
            builder.setMessage(tagText);
            builder.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    (dialog, which) -> dismissTagsDialog(dialog, which));
            builder.show();

            // 4 second countdown then dismiss dialog
            CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
                @Override
                public void onTick(long l) {
                    ;
                }

                @Override
                public void onFinish() {
                    builder.dismiss();
                }
            };

            countDownTimer.start();
        }
    }

    /**
     * Runs 5 seconds after each showStatus call, resetting the status line to blank black text.
     */
    private void clearDebug() {
        this.debugText.setText("");
        this.debugText.setTextColor(Color.BLACK);
    }

    private static void dismissAlert(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Callback from TextToSpeech initialisation. On success it queues the text in UK English on
     * the music stream. On ERROR it falls back to the same status line and alert that announce
     * uses when speech is off.
     */
    private void onSpeechInit(String text, int status)
    {
        if(status != TextToSpeech.ERROR) {
            speech.setLanguage(Locale.UK);
            Bundle params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            speech.speak(text, TextToSpeech.QUEUE_ADD, params, null);
        }
        else
        {
            showStatus(text,"");
            showAlert("Information", text);
        }
    }

    /**
     * startCountdown always measures from endTime, so a restart only resumes the time left.
     */
    private void restartCountdown()
    {
        startCountdown();
    }

    /**
     * Vibrates for one second when a vibrator exists, then reuses statusDialog for the message.
     * Each call starts its own 10-second timer that dismisses the dialog if it is still open.
     */
    private void showAlert(String title, String text)
    {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //Vibrate for 1000 milliseconds
        if(vibrator != null) {
            vibrator.vibrate(1000);
        }

        this.statusDialog.setTitle(title);
        this.statusDialog.setMessage(text);
        this.statusDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                (dialog, which) -> dismissAlert(dialog, which));
        this.statusDialog.show();

        // 10 second countdown then dismiss dialog
        CountDownTimer countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (statusDialog.isShowing()) {
                    statusDialog.dismiss();
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * Cancels any running timer first, so only one countdown exists. If endTime has already
     * passed, the duration is zero or negative and the timer finishes straight away.
     */
    private void startCountdown()
    {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer =  new CountDownTimer(this.endTime - System.currentTimeMillis(), 1000) {
            public void onTick(long millisUntilFinished) {
                // Worked example: 125000 ms left gives 2 minutes, and 125 % 60 = 5 seconds, padded
                // to "05".
                long minutesUntilFinished = (millisUntilFinished / 1000 / 60);
                String seconds = ((millisUntilFinished / 1000) % 60) + "";

                if(seconds.length() == 1) {
                    seconds = "0" + seconds;
                }

                countDownText.setText(getApplicationContext().getString(R.string.time_remaining,minutesUntilFinished,seconds));
            }

            // On expiry the patrol is marked Incomplete before finishPatrol runs.
            public void onFinish() {
                Toast.makeText(getBaseContext(),patrolName + " timed out!" , Toast.LENGTH_LONG).show();
                countDownText.setTextColor(Color.RED);
                countDownText.setText(R.string.time_exceeded);

                database.setPatrolStatus(patrolId,"Incomplete");
                finishPatrol();
            }
        }.start();
    }

    /**
     * Counts all tags and tagged tags for the patrol from the database, so its result depends on
     * whether the latest scan has been inserted yet. Every call sets tagged and restarts the
     * countdown.
     */
    private void refreshTagStatus()
    {
        int totalTags = database.getTagCount(patrolId);
        int taggedCount = database.getTaggedCount(patrolId);

        // We refresh countdown because tag has just completed
        tagged = true;
        startCountdown();

        // For example, 5 of 5 tagged ends the patrol. A patrol with no tags gives 0 == 0 and ends
        // on the first refresh.
        if(taggedCount == totalTags) {
            if(endingPatrol) {
                // tagged the last patrol after too many tags errors; log as "Missed"
                database.setPatrolStatus(patrolId, "Missed");
                endingPatrol = false;
            } else {
                // all tagged & completed notify db
                database.completePatrol(patrolId, Globals.latitude.toString(), Globals.longitude.toString());
            }

            finishPatrol();
        } else {
            if(this.patrolType.equals("ordered")) {
                endingPatrol = false;
                // only fetch the next tag to scan
                Cursor cursor = database.getPatrolTag(patrolId, (taggedCount+1));
                this.tagText = cursor.getString(0);
                this.expectedTagId = cursor.getInt(1);
                this.tagGroupId = cursor.getInt(2);
                this.scheduledOffset = cursor.getInt(3);
                this.toleranceMinutes = cursor.getInt(4);
                this.slug = cursor.getString(5);
                cursor.close();
            } else {
                // not ordered: show the list of all tags
                tagText = Html.fromHtml(database.getTagList(patrolId)).toString();
            }

            TextView patrolNameText = this.findViewById(R.id.patrol_name);
            TextView patrolTagCount = this.findViewById(R.id.status);
            patrolTagCount.setText(getApplicationContext().getString(R.string.tag_count, taggedCount, totalTags));

            patrolNameText.setText(Html.fromHtml(this.patrolName));

            // TODO: Make point count and length global constants
            if((Globals.screenSize.equals(Globals.screenSizeSmall) && tagText.length() > 15) ||
                (Globals.screenSize.equals(Globals.screenSizeLarge) && tagText.length() > 40))
            {
                tagNameText.setText(R.string.get_tag_list);
                tagNameText.setTextColor(Color.BLUE);
                tagListTruncated = true;
            }
            else
            {
                tagNameText.setText(tagText);
                tagNameText.setTextColor(Color.BLACK);
                tagListTruncated = false;
            }
        }
    }

    /**
     * onClick Function called when the user clicks the cancel button
     */
    private void confirmCancel() {
        // Both buttons share one listener. onCancelConfirmed acts only on the positive button, so
        // "No" just closes the dialog.
        DialogInterface.OnClickListener ca = (dialog, which) -> {onCancelConfirmed(dialog,which);};

        new AlertDialog.Builder(this)
                .setMessage("Really Cancel the Patrol?")
                .setPositiveButton("Yes", ca)
                .setNegativeButton("No", ca)
                .show();
    }

    /**
     * Stores the cancellation with the current global coordinates and the typed reason. It then
     * opens the result screen in its success state and closes this one.
     */
    private void saveCancellation(EditText input, DialogInterface dialog, int which) {
        database.cancelPatrol(patrolId, Globals.latitude.toString(), Globals.longitude.toString(), input.getText().toString());

        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("state", "success");
        intent.putExtra("message", "Patrol Cancelled");
        // Launch results page
        startActivity(intent);
        finish();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Function called when the user confirms cancelling; asks for a reason
     */
    private void onCancelConfirmed(DialogInterface dialog, int which) {
        // Only "Yes" continues on to ask for a reason.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            builder.setTitle("Please provide a reason for cancelling");

            input.setGravity(Gravity.TOP);

            // Reason box height: one line on one particular device model, otherwise 5 lines on
            // small screens and 10 on others.
            int linesCount = Globals.deviceModel.equals("RG310")?1:Globals.screenSize.equals("SMALL") ? 5:10;
            input.setLines(linesCount);
            builder.setView(input);

            builder.setPositiveButton("OK", (dialogInterface, i) -> saveCancellation(input, dialogInterface, i));
            builder.setNegativeButton("Cancel", (dialogInterface, i) -> cancelDialog(dialogInterface, i));
            builder.show();
        }
    }

    /**
     * Stops the countdown and closes the screen without writing any patrol status.
     */
    private void onExitClicked(View view)
    {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        finish();
    }

    private void onCancelClicked(View view)
    {
        confirmCancel();
    }

    private static void dismissTagsDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Rejects a scan until the first refresh has run. Otherwise it reads the first NDEF record as
     * an integer tag id, then applies the SOS, 5-second, type, order or membership, and
     * time-window checks. Only a scan that passes all of them is inserted, refreshed and stamped
     * into lastTagTime.
     */
    void onTagDiscovered(Intent intent, String type) {
        Integer tagId;
        long tagTime = System.currentTimeMillis();

        // The refresh below sets tagged, so the next scan is processed normally.
        if(!this.tagged) {
            if (!Globals.announceAlerts)
                showAlert("Patrol Details", "Patrol not ready!");
            else
                announce("Patrol not ready");

            refreshTagStatus();
        } else {
            // Parse the intent
            Parcelable rawMessages[] = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            final NdefMessage msgs[] = new NdefMessage[rawMessages.length];
            for (int i=0; i<rawMessages.length; i++) {
                msgs[i] = (NdefMessage) rawMessages[i];
            }
            final NdefMessage msg = msgs[0];
            final NdefRecord records[] = msg.getRecords();
            byte[] payload = records[0].getPayload();
            if (payload != null) {
                StringBuilder data = new StringBuilder();
                for (byte element : payload) {
                    data.append((char) element);
                }

                // For example, a payload of " 42\n" trims to "42" and parses to 42.
                String tagCode = data.toString().trim().replaceAll("\n ", "");
                // The first tag is timed from the patrol start
                if(this.lastTagTime == 0) {
                    this.lastTagTime = this.startTime;
                }

                // Payload text must be an integer tag id, except for SOS tags whose payload is
                // not used.
                try {
                    tagId = Integer.parseInt(tagCode);
                } catch (NumberFormatException ex) {
                    if(!"application/vnd.instacom.sos_tag".equals(type)) {
                        showStatus("Incorrect Tag!", "red");
                        return;
                    }
                    tagId = null;
                }

                // Ignore tags scanned within 5 seconds of the previous one
                if(this.lastTagTime > tagTime-5000)
                {
                    showStatus("Tagged too soon!","red");
                    if (!Globals.announceAlerts)
                    {
                        showAlert("Too Soon!", "Please wait 5s");
                    }
                    else
                    {
                        announce("Too Soon!");
                    }
                }
                else
                {
                    // A null type or the location MIME type is processed. The SOS type branches
                    // off, and any other type only raises an alert.
                    if(type == null ||
                            type.equals("application/vnd.instacom.location_id") ||
                                    type.equals("application/vnd.instacom.sos_tag")) {

                        // SOS tags open the SOS screen and return without inserting a row or
                        // touching lastTagTime.
                        if("application/vnd.instacom.sos_tag".equals(type)) {
                            Intent sosIntent = new Intent(this, SOSActivity.class);
                            sosIntent.putExtra("source","tag");
                            sosIntent.putExtra("closeASAP", true);
                            startActivity(sosIntent);
                            return;
                        } else {
                            // Tag type recognised continue
                            String createdAt = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

                            boolean tooSoon = false;
                            boolean tooLate = false;

                            if(patrolType.equals("ordered")) {
                                // Ordered patrols accept only the tag fetched for the next
                                // position. A wrong tag is neither recorded nor counted.
                                if(!expectedTagId.equals(tagId)) {
                                    showStatus("Incorrect Tag!", "red");
                                    if (!Globals.announceAlerts) {
                                        showAlert("Incorrect Tag", "Please follow instructions!");
                                    } else {
                                        announce("Incorrect Tag");
                                    }

                                    return; // We only accept tags in order
                                }
                                // Worked example: offset 10 and tolerance 2 give a window from
                                // lastTagTime + 8 minutes to + 12 minutes. Scans outside it are
                                // still recorded, but with tooSoon or tooLate set.
                                long starting = this.lastTagTime + ((this.scheduledOffset - this.toleranceMinutes)*1000*60);
                                long ending = this.lastTagTime + ((this.scheduledOffset + this.toleranceMinutes)*1000*60);

                                if(System.currentTimeMillis() < starting) {
                                    tooSoon = true;
                                } else if(System.currentTimeMillis() > ending) {
                                    tooLate = true;
                                } else {
                                    // tag on point
                                    debugText.setText("");
                                }

                                refreshTagStatus();
                            } else {
                                // Unordered patrols accept any member tag in any order. The slug
                                // is looked up per scanned tag rather than taken from a preloaded
                                // row.
                                this.slug = database.getTagSlug(tagId, patrolId);

                                // check also if tag is in current patrol
                                if(!database.isTagInPatrol(tagId, patrolId)) {
                                    showStatus("Incorrect Tag!", "red");
                                    if (!Globals.announceAlerts) {
                                        showAlert("Incorrect Tag", "Please follow instructions!");
                                    } else {
                                        announce("Incorrect Tag");
                                    }
                                    return; // We only record tags part of this patrol
                                }

                                refreshTagStatus();
                            }

                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            //Vibrate for 1000 milliseconds
                            if(vibrator != null) {
                                vibrator.vibrate(1000);
                            }

                            // Both branches insert the same row, with tooSoon and tooLate stored
                            // as the text "true" or "false". Only the slug branch keeps the new
                            // row id, which identifies the checklist instance it opens.
                            if (this.slug != null && !this.slug.equals("") && !this.slug.equals("null")) {
                                long dbId = database.insertTag(patrolId, createdAt, String.valueOf(Globals.latitude), String.valueOf(Globals.longitude), tagId, tagGroupId, String.valueOf(tooSoon), String.valueOf(tooLate));

                                // The checklist opens if any one of the three checklist flags is
                                // on.
                                if (Globals.checklistsEnabled || Globals.tagChecklistsEnabled || Globals.patrolChecklistsEnabled) {
                                    // Open the checklist attached to the tag
                                    Intent intent2 = null;
                                    if(Globals.useNewChecklists) {
                                        intent2 = new Intent(this, DoChecklistActivity.class);
                                    } else {
                                        intent2 = new Intent(this, DoChecklistActivity.class);
                                    }

                                    // The extras tie the checklist to the tag row just inserted
                                    // and mark it as new, not resumed.
                                    intent2.putExtra("container","PatrolTagInstance");
                                    intent2.putExtra("instanceId", dbId);
                                    intent2.putExtra("slug", this.slug);
                                    intent2.putExtra("attached", true);
                                    intent2.putExtra("resumed", false);

                                    startActivity(intent2);
                                }
                            }
                            else
                                database.insertTag(patrolId, createdAt, String.valueOf(Globals.latitude), String.valueOf(Globals.longitude), tagId, tagGroupId, String.valueOf(tooSoon), String.valueOf(tooLate));

                            // We refresh countdown because tag has just completed
                            refreshTagStatus();
                            // Only recorded scans move lastTagTime, so rejected scans neither
                            // reset the 5-second gate nor shift the next time window.
                            this.lastTagTime = tagTime;
                        }
                    }
                    else {
                        if (!Globals.announceAlerts)
                            showAlert("Patrol Details", "Invalid Tag Type!");
                        else
                            announce("Invalid Tag Type");
                    }
                }
            }
        }
    }

    /**
     * "red", "blue" and "green" set the text colour. Any other value, such as "", keeps the
     * current colour. Every call schedules its own clear 5 seconds later.
     */
    public void showStatus(String text, String color)
    {
        debugText.setText(text);

        if(color.equals("red"))
        {
            debugText.setTextColor(Color.RED);
        }

        if(color.equals("blue"))
        {
            debugText.setTextColor(Color.BLUE);
        }

        if(color.equals("green"))
        {
            debugText.setTextColor(Color.GREEN);
        }

        // We clear this message in 5 seconds
        Handler action = new Handler();
        action.postDelayed(() -> clearDebug(), 5000);
    }

    /**
     * When speech applies, a new engine is created and the text is spoken from onSpeechInit once
     * it is ready. Otherwise it falls back to the status line plus a vibrating alert.
     */
    void announce(String text)
    {
        // Speak on selected devices, otherwise show the message
        if(Globals.speechEnabled || Globals.deviceModel.equals("SOTEN_XL01A")) {
            speech = new TextToSpeech(getApplicationContext(),
                    status -> onSpeechInit(text, status));
        }
        else
        {
            showStatus(text,"");
            showAlert("Information", text);
        }
    }

    /**
     * Registers the cancel receiver and switches location reporting to the patrol interval. It
     * then loads the patrol from the intent extras; a non-numeric id goes to the patrol list, and
     * an unknown instance simply closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_patrol_detail);
        Globals.patrolScreenOpen = true;

        IntentFilter intentFilterSOS = new IntentFilter();
        intentFilterSOS.addAction("za.co.instacom-cancel-patrol");
        registerReceiver(cancelReceiver,intentFilterSOS);

        // save the current location interval and switch to the patrol setting
        if(!Globals.incidentActive && !Globals.patrolLocationActive)
        {
            // The previous interval is saved only if no incident or patrol already changed it.
            // finishPatrol restores it.
            Globals.savedLocationInterval = Globals.locationInterval;
            Globals.locationInterval = 30;
            Globals.patrolLocationActive = true;
        }

        this.debugText = findViewById(R.id.debug);
        this.tagNameText = findViewById(R.id.tag_name);

        // Show status alerts
        statusDialog = new AlertDialog.Builder(this).create();

        Button exitButton = findViewById(R.id.exit);
        exitButton.setOnClickListener(view -> onExitClicked(view));

        Button cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener((view -> onCancelClicked(view)));

        this.countDownText = findViewById(R.id.count_down);

        // Get access to the database
        database = new DatabaseHelper(this);

        //get the attached intent Patrol Id
        Intent intent = getIntent();
        try {
            // A missing extra also fails here, because Integer.parseInt(null) throws
            // NumberFormatException and is handled by the catch below.
            this.instanceId = intent.getStringExtra("instance_id");
            this.patrolId = Integer.parseInt(this.instanceId);

            this.patrolName = Html.fromHtml(intent.getStringExtra("patrol_name")).toString();
            this.patrolType = intent.getStringExtra("patrol_type");

            // Patrol must already be in the local db
            if(database.hasPatrolInstance(this.instanceId))
            {
                announce("Patrol Started!, Please tag each point on the patrol");

                Cursor cursor = database.getPatrolInstance(this.instanceId);
                // Columns 5 and 6 of the instance row hold the start and end times in
                // milliseconds.
                cursor.moveToFirst();
                this.startTime = cursor.getLong(5);
                this.endTime = cursor.getLong(6);

                // First time patrol running ensure we set the times
                if(this.startTime == 0) {
                    database.setPatrolTimes(patrolId,this.startTime,this.endTime);
                }

                // Column 11 equal to 1 permits cancelling. Otherwise the button keeps its layout
                // visibility.
                if(cursor.getInt(11) == 1) {
                    // cancelling allowed for this patrol
                    cancelButton.setVisibility(View.VISIBLE);
                }

                // The first refresh sets tagged, starts the countdown and shows the first tag or
                // the tag list.
                refreshTagStatus();
            } else {
                Log.e(Globals.TAG, "Patrol NOT in local DB instance:" + this.instanceId);
                finish();
            }
        } catch (NumberFormatException ex) {
            Log.e(Globals.TAG, "Error getting patrol from passed intent checking for active patrols");
            startActivity(new Intent(this, PatrolListActivity.class));
            finish();
        }


        // The tap only has an effect when refreshTagStatus shortened the name.
        tagNameText.setOnClickListener(view -> showTagList(view));
    }

    @Override
    protected void onDestroy() {
        // Unregistering is wrapped because onStop may already have removed the receiver, and a
        // second removal throws.
        super.onDestroy();
        Globals.patrolScreenOpen = false;

        try {
            unregisterReceiver(cancelReceiver);
        } catch(Exception ex) {
            Log.e(Globals.TAG, "Receiver not registered!");
        }

        if(this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
    }

    /**
     * Processing intent when a new NDEF Message is detected.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes the getIntent calls below return this scan rather than the launch
        // intent. Only NDEF discoveries that carry a MIME type reach onTagDiscovered.
        setIntent(intent);

        // retrieve the data from tag
        String type = intent.getType();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final String action = getIntent().getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            if(type != null)
            {
                onTagDiscovered(getIntent(), type);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops tag dispatch and the countdown while in the background. onResume recomputes from
        // endTime, so time keeps running while paused.
        if (null != NfcAdapter.getDefaultAdapter(this))
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);

        if(this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.patrolScreenOpen = true;

        // Getting current instance of the PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
        // The countdown resumes only once the patrol has been refreshed. Without NFC, a large red
        // warning replaces the status line.
        if(Globals.nfcEnabled) {
            if (this.tagged) {
                // We reset the countdown
                restartCountdown();
            }
        }
        else
        {
            debugText.setTextColor(Color.RED);
            debugText.setTextSize(30);
            debugText.setText(R.string.nfc_required);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Wrapped for the same reason as in onDestroy: whichever of the two runs second finds the
        // receiver already gone.
        try {
            unregisterReceiver(cancelReceiver);
        } catch(Exception ex) {
            Log.e(Globals.TAG, "Receiver not registered!");
        }

        if(this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
    }

    /**
     * When the last tag completes while this is set, refreshTagStatus logs the patrol as Missed
     * instead of completed. Loading the next ordered tag clears it.
     */
    private boolean endingPatrol = false;

    /**
     * Handles the cancel action registered in onCreate. The screen closes only when the
     * broadcast's instance_id matches this instance; a broadcast without the extra changes
     * nothing.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String dataCode = "";
            if(intent.hasExtra("instance_id")){
                dataCode = intent.getStringExtra("instance_id");
            }

            if(dataCode != null && dataCode.equals(instanceId)) {
                Toast.makeText(getBaseContext(), patrolName + " has been cancelled!" , Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Reached on timeout and when every tag is tagged. It announces completion, dismisses any open
     * alert, shows the sending text, stops the countdown and closes the screen.
     */
    public void finishPatrol() {
        announce("Patrol completed!");

        // Restores the pre-patrol location interval. patrolLocationActive is reset here, so
        // the next patrol screen saves the interval again.
        if(Globals.patrolLocationActive) {
            Globals.locationInterval = Globals.savedLocationInterval;
            Globals.patrolLocationActive = false;
        }

        if(this.statusDialog.isShowing()) {
            this.statusDialog.dismiss();
        }

        tagNameText.setText(R.string.sending);

        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }

        Toast.makeText(getBaseContext(),patrolName + " completed!" , Toast.LENGTH_LONG).show();
        finish();
    }
}
