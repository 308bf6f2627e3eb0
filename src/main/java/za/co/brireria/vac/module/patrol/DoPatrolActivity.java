package za.co.brireria.vac.module.patrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.SOSActivity;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.controller.PatrolController;
import za.co.brireria.vac.controller.PatrolTagController;
import za.co.brireria.vac.controller.PatrolInstanceController;
import za.co.brireria.vac.model.Patrol;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.model.PatrolInstanceTag;
import za.co.brireria.vac.model.PatrolTag;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;

public class DoPatrolActivity extends Activity {

    private static final int nfcRetryDelay = 500; // milliseconds

    private Handler handler = new Handler();

    private PatrolInstanceController patrolController;
    private PatrolTagController tagController;

    private PatrolInstance patrolInstance;
    private long patrolInstanceId;
    private int patrolId;

    private Patrol patrolTemplate;

    private long endTimeMillis;
    private CountDownTimer countdownTimer;

    private long lastScanTime = 0;

    private long lastSosTime = 0;

    private TextView statusText;
    private TextView timerText;
    private TextView tagListText;
    private TextView progressText;

    private String patrolLabel;

    private int taggedCount;
    private int nextTagId = 0;
    private String nextTagName = "";
    private boolean sequenceArmed = false;

    private String instanceTagKey = "patrol_instance_tag";


    private boolean isGeoPatrol = false;
    private boolean isManualPatrol = false;
    private boolean isOrdered = false;
    private long lastTagTime;

    private final List<Dialog.Choice> tagChoices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_patrol);

        // Shortens the inactivity timeout to 30 for the patrol and saves the old value once; the
        // patrolTimeoutActive flag stops a second entry from saving the shortened value over the
        // original.
        if (!Config.TEMPORARY_LOCATE && !Config.PATROLLING) {
            Config.TRACKING_INTERVAL_OLD = Config.TRACKING_INTERVAL;
            Config.TRACKING_INTERVAL = 30;
            Config.PATROLLING = true;
        }

        // Get the extra values passed to the activity
        Intent intent = getIntent();
        patrolInstanceId = intent.getLongExtra("patrolInstanceId", 0);
        // finish() does not stop this method, so execution continues and relies on the lookup
        // below failing for id 0.
        if (patrolInstanceId == 0) {
            Util.toastie(this, getString(R.string.MissingPatrolInstance));
            this.finish();
        }

        lastTagTime = System.currentTimeMillis();

        // Initialize the patrol and tag controllers
        patrolController = new PatrolInstanceController(this);
        PatrolController patrolTemplateController = new PatrolController(this);
        tagController = new PatrolTagController(this);

        // Get the patrol instance and template details
        patrolInstance = patrolController.getOne(patrolInstanceId);
        patrolId = patrolInstance.getPatrolId();
        if (patrolInstance.getId() == -1) {
            Log.w(Config.TAG, "Invalid patrol instance fetched for id: " + patrolInstanceId);
            Util.toastie(this, getString(R.string.InvalidPatrolId));
            this.finish();
            return;
        }

        // Get the patrol template object
        patrolTemplate = patrolTemplateController.getById(patrolInstance.getPatrolId());

        // A missing or -1 template leaves the UI fields unset; updateDisplay would then fail, so
        // the activity must finish here.
        if (patrolTemplate != null && patrolTemplate.getId() != -1) {
            if ("unordered".equals(patrolTemplate.getPatrolType())) {
                instanceTagKey = "patrol_instance_tag_unordered";
            } else {
                isOrdered = true;
            }

            // Set patrol name and instance description
            patrolLabel = Html.decode(patrolTemplate.getName()) + " " + patrolInstance.getScheduledTime();

            // Check the tag mode
            if (Objects.equals(patrolTemplate.getPatrolTagType(), "geo_tag")) {
                isGeoPatrol = true;
            } else if (Objects.equals(patrolTemplate.getPatrolTagType(), "manual_tag")) {
                isManualPatrol = true;
            }

            // Parse end time and calculate end time in milliseconds
            if (!patrolInstance.getEndTime().isEmpty()) {
                try {
                    endTimeMillis = Util.dateTimeFormatter.parse(patrolInstance.getEndTime()).getTime();
                } catch (ParseException e) {
                    Log.e(Config.TAG, "Patrol has invalid END Time: " + patrolInstance.getEndTime());
                    Util.toastie(this, getString(R.string.InvalidPatrolEndTime));
                    this.finish();
                }
            } else {
                Log.e(Config.TAG, "Patrol has no END Time: " + patrolInstance.getEndTime());
                // calculate the appropriate end time
                Calendar endTime = Calendar.getInstance();
                try { // start time + expiry minutes
                    endTime.setTime(Objects.requireNonNull(Util.dateTimeFormatter.parse(patrolInstance.getStartTime())));
                    endTime.add(Calendar.MINUTE, patrolTemplate.getTime());
                    endTimeMillis = endTime.getTime().getTime();
                } catch (ParseException e) {
                    Util.toastie(this, getString(R.string.InvalidPatrolEndTime));
                    this.finish();
                }

            }

            // Set up UI elements
            statusText = findViewById(R.id.textviewStatus);
            TextView patrolLabelTextView = findViewById(R.id.textviewPatrolName);
            timerText = findViewById(R.id.textviewTimeRemaining);
            tagListText = findViewById(R.id.textviewTagList);
            progressText = findViewById(R.id.textviewProgress);
            Button exitButton = findViewById(R.id.exit_button);
            Config.THEME.setButtonState(this, exitButton, true);
            Config.THEME.setTextColours(this, new View[]{statusText, patrolLabelTextView, timerText, tagListText, progressText}, Config.THEME.getPrimary());

            patrolLabelTextView.setText(patrolLabel);

            // Set up event listeners
            exitButton.setOnClickListener(this::exitToMain);
            tagListText.setOnClickListener(this::onTagListClicked);
        } else {
            Util.toastie(this, getString(R.string.InvalidPatrolId));
            this.finish();
        }
    }

    /**
     * Handle NFC tags delivered through foreground dispatch
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) { // Discovered Tag
            processNfcIntent(getIntent());
        }

        super.onNewIntent(intent);
    }

    /**
     * Disable the foreground dispatch system when the activity is about to go into the background
     * Stop the count down timer
     * Remove the cancel receiver
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (NfcAdapter.getDefaultAdapter(this) != null) { // null without NFC hardware
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        }

        if (countdownTimer != null) { countdownTimer.cancel(); }
        handler.removeCallbacksAndMessages(null);

        // The receiver is unregistered in both onPause and onStop; the second call throws and is
        // caught here.
        try {
            unregisterReceiver(cancelReceiver); // Remove cancel receiver
        } catch (Exception ex) {
            Log.e(Config.TAG, "Receiver not registered!");
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onResume() {
        super.onResume();

        if (!Config.TEMPORARY_LOCATE && !Config.PATROLLING) {
            Config.TRACKING_INTERVAL_OLD = Config.TRACKING_INTERVAL;
            Config.TRACKING_INTERVAL = 30;
            Config.PATROLLING = true;
        }

        // Route NFC intents back to this activity
        Intent intent = new Intent(this, getClass());
        // SINGLE_TOP and CLEAR_TOP make tag intents arrive in onNewIntent on this instance rather
        // than starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            } else {
                // NFC not available or disabled, retry shortly
                handler.postDelayed(this::onResume, nfcRetryDelay);
            }
        } catch (Exception e) {
            Log.e("DoPatrolActivity", "NFC service dead, retrying...", e);
            handler.postDelayed(this::onResume, nfcRetryDelay);
        }

        updateDisplay();
        startCountdown();

        IntentFilter filter = new IntentFilter();
        filter.addAction("za.co.instacom-cancel-patrol");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (countdownTimer != null) { countdownTimer.cancel(); }

        if (Config.PATROLLING) {
            // Restores the saved timeout so other activities get their usual value again; onResume
            // shortens it again if the patrol comes back to the foreground.
            Config.TRACKING_INTERVAL = Config.TRACKING_INTERVAL_OLD;  // Reset  for the next activity
            Config.TEMPORARY_LOCATE = false;
            Config.PATROLLING = false;
        }

        try {
            unregisterReceiver(cancelReceiver); // Remove cancel receiver
        } catch (Exception ex) {
            Log.e(Config.TAG, "Receiver not registered!");
        }
    }

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("instance_id")) {
                String cancelId = intent.getStringExtra("instance_id");
                // Only a cancel broadcast naming this instance's remote id closes the patrol; the
                // id is compared as a string.
                if (String.valueOf(patrolInstance.getRemoteId()).equals(cancelId)) {
                    Util.toastie(DoPatrolActivity.this, DoPatrolActivity.this.
                            getString(R.string.PatrolCancelled, patrolLabel));
                    finish(); // Close the activity
                }
            }
        }
    };

    private void exitToMain(View view) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void onTagListClicked(View view) {
        if (isManualPatrol) {
            if (isOrdered) {
                confirmTagScan(nextTagId, nextTagName);
            } else {
                // With a single waiting tag the picker is skipped and that tag goes straight to
                // confirmation.
                if (tagChoices.size() == 1) {
                    Optional<Dialog.Choice> onlyAvailableTag = tagChoices.stream().findFirst();
                    Dialog.Choice choice = onlyAvailableTag.get();
                    confirmTagScan(choice.id, choice.label);
                } else {
                    Dialog.choiceDialog(this, getString(R.string.PickTag), tagChoices, this::onTagPicked);
                }
            }
        }
    }

    private void onTagPicked(int id, String label) {
        // An id of -1 means the picker was dismissed without a choice.
        if (id != -1) {
            confirmTagScan(id, label);
        }
    }

    private void confirmTagScan(int tagId, String label) {
        Dialog.confirmDialog(this, getString(R.string.Confirm), getString(R.string.ConfirmManualTagScan, label),
                (onTagConfirmed) -> this.onTagConfirmed(tagId, onTagConfirmed));
    }

    private void onTagConfirmed(int tagId, boolean onTagConfirmed) {
        if (onTagConfirmed) {
            recordTag(tagId);
        }
    }

    /**
     * Returns the distance in metres from the last stored device position to the tag.
     */
    private float distanceToTag(Double tagLatitude, Double tagLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(Config.GPS_LAT, Config.GPS_LONG,
                tagLatitude, tagLongitude, results);

        return results[0];
    }

    private void startChecklist(int tagId, long patrolInstanceTagId) {

        String slug = tagController.getTagByOrder(patrolInstance.getId(),
                patrolTemplate.getPatrolType(), patrolId, tagId).getChecklistSlug();

        ChecklistController categoryController = new ChecklistController(this);

        // Tags whose slug has no checklist category are recorded without opening a checklist.
        if (categoryController.readOne(slug).getId() != -1) { // Skip tags without a checklist

            Util.patrolLogToFile("DoPatrolActivity - Complete a checklist - ", "patrol instance tag id: " + patrolInstanceTagId + " checklist slug: " + slug);

            Intent intent = new Intent(this, SinglePageChecklistActivity.class);
            intent.putExtra("container", "PatrolTagInstance");
            intent.putExtra("instanceId", patrolInstanceTagId); // id of created tag record
            intent.putExtra("slug", slug); // slug for the checklist to show
            intent.putExtra("attached", true); // Checklist called from within a patrol
            intent.putExtra("resumed", false); // do not check if already completed
            startActivity(intent);
        }
    }

    /**
     * Read all tags currently configured for the patrol and display
     * the ones that have not yet been recorded
     */
    public void updateDisplay() {

        tagChoices.clear();

        // Get the number of tags associated with the patrol scheme
        int tagCount = patrolTemplate.getTagCount();

        // Get the number of tagged instances for this patrol instance
        taggedCount = patrolController.getTaggedCount(patrolInstanceId, instanceTagKey);

        // End the patrol if all the tags were scanned
        if (taggedCount == tagCount) {
            Util.patrolLogToFile("DoPatrolActivity - updateDisplay - ", "patrol instance id: " + patrolInstance.getId() + " Completed cause " + "taggedCount == tagCount");
            endPatrol("Completed", patrolLabel + " " + getString(R.string.PatrolCompleted));
            return;
        }

        // Reset the tags to scan panel prior to updating it
        tagListText.setText(R.string.TagsToScan);
        if (isManualPatrol) {
            tagListText.append(getString(R.string.TapToTag));
            Config.THEME.setTextColour(this, tagListText, Config.THEME.getSecondary());
        }

        if (!Config.SCREEN_SIZE.equals(Config.VERY_SMALL)) {
            tagListText.append("\n");
            tagListText.append("\n");
        }

        // Loop through the waiting tags
        boolean first = true;
        for (PatrolTag tag : tagController.getByPatrolId(patrolId)) {
            // Get the tag details
            int tagId = tag.getTagId();
            int tagOrder = tag.getOrder();

            boolean hasTagged = patrolController.isTagged(patrolInstance.getId(), tagId, tagOrder,
                    patrolTemplate.getPatrolType(), instanceTagKey);
            if (!hasTagged) {
                if (isOrdered) {
                    // Ordered patrols list only the first untagged tag in template order and
                    // remember it as the one a manual tap or geo match may record.
                    if (first) {
                        nextTagName = Html.decode(tag.getName());
                        nextTagId = tagId;
                        first = false;
                    } else {
                        continue;
                    }
                }

                String tagName = Html.decode(tag.getName());
                tagChoices.add(new Dialog.Choice(tagId, tagName));

                // Show the distance to the tag if geotagging
                if (isGeoPatrol) {
                    float distance = distanceToTag(tag.getGpsLat(), tag.getGpsLong());
                    // Geo patrols record a tag automatically once the device is within 5 metres of
                    // it; ordered patrols only do so for the next tag due, unordered ones for any
                    // waiting tag.
                    if (distance < 5) {
                        // for ordered patrols, verify that the next tag to be scanned is in range
                        if ((isOrdered && tagId == nextTagId) || patrolTemplate.getPatrolType().equals("unordered")) {
                            recordTag(tagId);
                            Util.beepAndVibrate(this);
                        }
                    }

                    tagName +=  " -- distance: " + String.format(Locale.UK, "%.1f", distance) +"m";
                }

                // Separate tag names by line breaks, or by commas in the compact display mode
                if (!Config.SCREEN_SIZE.equals(Config.VERY_SMALL)) {
                    tagName += "\n";
                } else {
                    tagName += ", ";
                }

                tagListText.append(tagName);
            }
        }

        progressText.setText(getApplicationContext().getString(R.string.PatrolProgress, taggedCount, tagCount));
    }

    /**
     * Process the NFC tag
     *
     * @param intent the intent carrying the NDEF messages of the scanned tag
     */
    private void processNfcIntent(Intent intent) {
        long currentTime = System.currentTimeMillis();

        // Check the intent MIME type
        String mimeType = "unknown";
        if (intent.getType() != null) {
            mimeType = intent.getType();
        }

        // NFC reads within 5 seconds of the previous read are refused, except SOS tags; the
        // refused read does not reset lastTagTime, so the 5 seconds run from the last accepted
        // read.
        if ((lastTagTime > (currentTime - 5000)) && !mimeType.equals("application/vnd.instacom.sos_tag")) {
            String msg = getString(R.string.OutOfSequenceTagging);
            showStatus(msg, "red");
            return;
        }

        lastTagTime = currentTime;

        // NFC tagging is disabled for "geo patrols"
        if (mimeType.equals("application/vnd.instacom.location_id") && isGeoPatrol) {
            // show the status to indicate tagging was attempted
            String msg = "Tagging NFC disabled for geo patrols";
            showStatus(msg, "red");
            return;
        }

        // Parse the intent
        Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        int tagId = 0;

        if (parcelables != null) {
            // Get the parsed messages
            NdefMessage[] messages = new NdefMessage[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                messages[i] = (NdefMessage) parcelables[i];
            }

            // Get the message payload
            byte[] payload = messages[0].getRecords()[0].getPayload();

            // Test if the payload is valid
            if (payload != null) {
                // Create a StringBuilder to hold the payload characters
                StringBuilder payloadBuilder = new StringBuilder();

                // Append each byte in the payload as a character to the StringBuilder
                for (byte p : payload) {
                    // Each byte is widened to a char one to one, so the payload is read as
                    // single-byte characters, and any prefix byte in the record stays in the
                    // string and makes parseInt throw.
                    payloadBuilder.append((char) p);
                }

                // Convert the StringBuilder to a string and store it in the payloadStr variable
                String payloadStr = payloadBuilder.toString();

                if (mimeType.equals("application/vnd.instacom.location_id")) { // Parse as a Tag ID

                    try {
                        // Convert the payload to serial id
                        tagId = Integer.parseInt(payloadStr);
                        // A payload of 0 is ignored without any message or display refresh.
                        if (tagId != 0) {
                            Util.patrolLogToFile("DoPatrolActivity - processIntent - ", "Patrol ID: " + patrolId + " tagID: " + tagId + " patrol type: " + patrolTemplate.getPatrolType());
                            recordTag(tagId);
                        }

                    } catch (Exception e) {
                        String message = getString(R.string.InvalidTagID);
                        Util.toastie(this, message);
                        showStatus(message, "red");
                        updateDisplay();
                    }
                }

                if (mimeType.equals("application/vnd.instacom.sos_tag")) { //SOS tag was scanned
                    // An SOS scan opens the SOS screen at most once per 10 seconds, but every SOS
                    // scan restarts that interval, so repeated scans 8 seconds apart open it only
                    // once.
                    if (lastSosTime == 0 || lastSosTime + 10000 < currentTime) {
                        openSosScreen();
                    }
                    lastSosTime = currentTime;
                }

            } else { // no payload!

                String message = getString(R.string.NoTagID);
                Util.toastie(this, message);
                showStatus(message, "red");
                updateDisplay();
            }
        }
    }

    /**
     * Records a scanned tag.
     */
    void recordTag(int tagId) {

        boolean isTooEarly = false, isTooLate = false, isPastWindowStart = false;

        long previousTime;
        long currentTime = System.currentTimeMillis();

        // Any recorded scan blocks another for 4.5 seconds; a blocked attempt does not move
        // lastScanTime, so the wait runs from the last accepted scan.
        if (lastScanTime != 0 && lastScanTime > (currentTime - 4500)) {
            // Tagging too fast
            String message = getString(R.string.TaggingTooSoon);
            showStatus(message, "red");
            return;
        }

        int tagOrder = 0;
        if (isOrdered) {  // Calculate the allocated time allowance for this tag
            PatrolTag patrolTag = tagController.getTag(patrolId, tagId);

            Date startDate = null;
            try {
                startDate = Util.dateTimeFormatter.parse(patrolInstance.getStartTime());
                previousTime = Objects.requireNonNull(startDate).getTime();
            } catch (ParseException e) {
                Log.e(Config.TAG, "Error parsing patrol start time: " + patrolInstance.getStartTime(), e);
                previousTime = 0;
            }

            // Fetch the last scanned tag instance time and update the previousTime
            if (taggedCount > 0) {
                PatrolInstanceTag lastTagInstance = patrolController.getLastTagged(patrolInstance.getId());
                if (lastTagInstance != null) {
                    String lastTaggedTime = lastTagInstance.getCreatedDate();
                    try {
                        previousTime = Objects.requireNonNull(Util.dateTimeFormatter.parse(lastTaggedTime)).getTime();
                    } catch (ParseException e) {
                        Log.e(Config.TAG, "Error parsing last tagged time: " + lastTaggedTime, e);
                    }
                }
            }

            if (previousTime != 0) { // If there was a start time
                int beforeMinutes = patrolTag.getTime();

                int afterMinutes = patrolTag.getTolerance();

                tagOrder = patrolTag.getOrder();

                // The allowance is measured from the previous scan, or the patrol start for the
                // first tag: the tag is due beforeMinutes later and may be scanned up to
                // afterMinutes either side. Example: previous scan 10:00, before 15, after 5 gives
                // due 10:15 and a window from 10:10 to 10:20.
                long allocatedTimeMillis = previousTime + (beforeMinutes * 60000L);
                long minWindowMillis = allocatedTimeMillis - (afterMinutes * 60000L);
                long maxWindowMillis = allocatedTimeMillis + (afterMinutes * 60000L);

                // Strict greater-than: a scan exactly at the window start is neither past the
                // start nor too early, so under strict timing it falls to the too-early branch.
                isPastWindowStart = currentTime > minWindowMillis;
                isTooEarly = currentTime < minWindowMillis;
                isTooLate = currentTime > maxWindowMillis;

                if (isTooLate) {
                    showStatus(getString(R.string.TaggingInThePast), "blue");
                }

                if (!Config.PATROL_STRICT_TOLERANCE) {
                    if (isTooEarly) {
                        showStatus(getString(R.string.TaggingTooSoon), "blue");
                    }
                    if (isTooLate) {
                        showStatus(getString(R.string.TaggingInThePast), "blue");
                    }
                }
            }
        }

        long patrolInstanceTagId;

        // With strict timing only ordered patrols are gated; a tag whose previousTime could not be
        // found leaves all three flags false and is treated as too early.
        if (isOrdered && Config.PATROL_STRICT_TOLERANCE) {
            // isTooLate implies isPastWindowStart, so this branch catches every late scan; it arms
            // the sequence so the next tag may come in before its own window opens.
            if (isPastWindowStart && isTooLate) { // late scan: accept it and let the following scan come early
                patrolInstanceTagId = patrolController.processTag(patrolInstance, tagId, isTooEarly, isTooLate, tagOrder, instanceTagKey);
                lastScanTime = currentTime;
                sequenceArmed = true;
            } else if (isPastWindowStart) { // In time -- normal scan
                patrolInstanceTagId = patrolController.processTag(patrolInstance, tagId, isTooEarly, isTooLate, tagOrder, instanceTagKey);
                lastScanTime = currentTime;
                sequenceArmed = false;
            } else { // too early -- only accepted right after a late scan
                // Without a preceding late scan an early tag is refused and nothing is recorded,
                // so lastScanTime keeps its old value.
                if (!sequenceArmed) {
                    String message = getString(R.string.OutOfSequenceTagging);
                    Util.toastie(this, message);
                    showStatus(message, "red");
                    return;
                }
                patrolInstanceTagId = patrolController.processTag(patrolInstance, tagId, isTooEarly, isTooLate, tagOrder, instanceTagKey);
                lastScanTime = currentTime;
                sequenceArmed = false;
            }
        } else { // unordered scan or timing not enforced
            patrolInstanceTagId = patrolController.processTag(patrolInstance, tagId, isTooEarly, isTooLate, tagOrder, instanceTagKey);
            lastScanTime = currentTime;
        }

        // Check if the tag record was created and report in the status window if not
        if (patrolInstanceTagId == 0) {
            String errorMsg = patrolController.errorMessage.isEmpty() ? getString(R.string.TagRecordFailed) : patrolController.errorMessage;
            Util.toastie(this, errorMsg);
            showStatus(errorMsg, "red");
        } else {

            // Set status to In Progress if it is not already
            if (!patrolInstance.getStatus().equals("In Progress")) {
                patrolController.updateStatus(patrolInstance, "In Progress", "");
                patrolController.sendStatus(patrolInstance.getRemoteId(), "In Progress", "", "");
            }

            // go to the checklist after a short delay.
            Handler handler = new Handler();
            // The checklist opens 200 ms later, after updateDisplay below has run, so a completing
            // tag ends the patrol before its checklist starts.
            handler.postDelayed(() -> startChecklist(tagId, patrolInstanceTagId), 200);
        }

        // Update the display
        updateDisplay();
    }

    /**
     * Ends the patrol instance with the given status and returns to the main activity
     */
    public void endPatrol(String updatingStatus, String message) {

        Util.toastie(this, message);

        sequenceArmed = false;

        Date endTime = new Date();
        // Set status as incomplete and update the display as necessary
        if (updatingStatus.equals("Incomplete") || updatingStatus.equals("Missed")) {  // Do not set end time in the database
            Util.patrolLogToFile("DoPatrolActivity - endPatrol - ", "patrol instance id: " + patrolInstance.getId() + " updatingStatus: " + updatingStatus + " does not have end time");
            patrolController.updateStatus(patrolInstance, updatingStatus, "");
        } else {
            Util.patrolLogToFile("DoPatrolActivity - endPatrol - ", "patrol instance id: " + patrolInstance.getId() + " updatingStatus: " + updatingStatus + " End time: " + Util.dateTimeFormatter.format(endTime));
            patrolController.updateStatus(patrolInstance, updatingStatus, Util.dateTimeFormatter.format(endTime));
        }

        // go back to the main activity
        Intent intent = new Intent(DoPatrolActivity.this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    public void openSosScreen() {
        Intent selfInt = new Intent(this, SOSActivity.class);
        selfInt.putExtra("source", "Tag");
        selfInt.putExtra("closeASAP", true);
        startActivity(selfInt);
    }

    /**
     * Reset the status display to a meaningful message
     */
    private void resetStatus() {
        statusText.setText(R.string.ScanNextTag);
        Config.THEME.setTextColour(this, statusText, Config.THEME.getPrimary());
    }

    /**
     * Update the status text and color for 5s before resetting
     * @param status the text to show
     * @param color "red", "blue" or "green"
     */
    public void showStatus(String status, String color) {
        statusText.setText(status);
        // Apply the colour for the status
        if (color.equals("red")) {
            Config.THEME.setTextColour(this, statusText, Config.THEME.getError());
        }
        if (color.equals("blue")) {
            Config.THEME.setTextColour(this, statusText, Config.THEME.getInfo());
        }
        if (color.equals("green")) {
            Config.THEME.setTextColour(this, statusText, Config.THEME.getSuccess());
        }

        Handler handler = new Handler();
        // Each call queues its own reset, so an earlier message's reset can clear a newer message
        // before its 5 seconds are up.
        handler.postDelayed(this::resetStatus, 5000);
    }

    /**
     * Start the countdown to the patrol end time
     */
    public void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // Counts down from now to the end time in one-second ticks; an end time already passed
        // gives a non-positive duration and the timer finishes at once.
        countdownTimer = new CountDownTimer(endTimeMillis - System.currentTimeMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Calculate minutes and seconds
                long secondsRemaining = millisUntilFinished / 1000;
                long minutes = secondsRemaining / 60;
                // Seconds are padded to two digits, so 125 seconds left shows as 2 and 05.
                String seconds = "" + secondsRemaining % 60;

                // Prefix zero to seconds if single digit
                if (seconds.length() == 1) {
                    seconds = "0" + seconds;
                }

                updateDisplay();

                // Update the countdown text view
                timerText.setText(getApplicationContext().getString(R.string.PatrolCountDown, minutes, seconds));
            }

            @Override
            public void onFinish() {
                // Timing out with no tags scanned marks the patrol Missed, otherwise Incomplete.
                String patrolStatus = (taggedCount == 0) ? "Missed" : "Incomplete";
                endPatrol(patrolStatus, patrolLabel + " " + getString(R.string.PatrolTimedOut));
            }
        }.start();
    }
}
