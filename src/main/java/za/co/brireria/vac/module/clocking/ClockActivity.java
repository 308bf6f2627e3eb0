/*
 * Runs an NFC clocking screen where a clock tag (or a preset one) and then a user tag are tapped,
 * and records a clock-in or clock-out for that user on the server. It falls back to a local
 * database record when the server call fails and the device is offline or the tag is known
 * locally. Tag intents reach processIntent from onCreate or onNewIntent, and processIntent routes
 * each tap by its MIME type and the shared clock_id and user_id state. Record creation, user
 * attachment, optional fingerprint or photo verification and an optional photo then run as chained
 * async callbacks. Camera, fingerprint, photo-match and staff-login sub-activities report back
 * through onActivityResult, keyed by the request-code constants. Fields such as remote_log_id,
 * local_log_id, first_record, userTags and the verified flags carry state between these steps, and
 * updateShowMessage resets the per-user parts for the next user.
 */
package za.co.brireria.vac.module.clocking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.ClockingController;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.device.PhotoMatchActivity;
import za.co.brireria.vac.model.ApiResponse;
import za.co.brireria.vac.model.Clocking;
import za.co.brireria.vac.model.NfcModel;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.StaffLoginActivity;

/**
 * Extends the framework Activity directly and keeps all workflow state in instance fields;
 * onCreate never reads savedInstanceState, so none of that state is rebuilt from the Bundle.
 */
public class ClockActivity extends Activity {

    /**
     * Window in milliseconds for the double back press that exits clocking.
     */
    private static final int BACK_PRESS_TIMEOUT = 3000;
    /**
     * Built with this activity at field initialisation and used only through readOne, whose result
     * counts as a known tag when its id is above zero.
     */
    NfcController nfcController = new NfcController(this);
    /**
     * Holds the most recent local tag lookup; each readOne call overwrites it.
     */
    NfcModel nfcModel = null;
    private TextView debug, instructions, txtGetStaffId;
    private ImageView logo, srvPhoto, localPhoto;
    private Button submit, exit, btnTakePhoto, mismatch;
    private String direction, clock_id, user_id;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult, where each
     * unboxes to compare with the int requestCode; the values must stay distinct.
     */
    private final Integer TAKE_PHOTO = 1,
            MATCH_ID_FINGERPRINT = 3,
            GET_NFC_ID_FROM_STAFF_LOGIN = 4,
            MATCH_FINGERPRINT_BEFORE_CREATE = 5,
            PHOTO_MATCH_VERIFY_BEFORE_CREATE = 7,
            PHOTO_MATCH_VERIFY = 9;
    /**
     * The server log id comes from the "logId" field of the create response, and the local id is
     * the row id from the local database; an empty string means no record of that kind exists yet,
     * and several branches choose between create and update by testing it.
     */
    private String remote_log_id = "", local_log_id = "";
    /**
     * Set when the operator presses the mismatch button, then sent along with the attached photos.
     */
    private Boolean photoMismatch = false;
    /**
     * Set by requiresPhoto once a user is attached, and read by onBackPressed to show the done
     * message instead of the exit prompt; updateShowMessage clears it again.
     */
    private Boolean isClockingSuccessful = false;
    /**
     * Photos captured in this session, stored at the slot given by photo_index.
     */
    private final List<File> photos_c = new ArrayList<>();
    /**
     * Server photo URL taken from "tagUserPhoto" in the update response; stays empty when none
     * came back, which turns off photo matching and side-by-side display.
     */
    private String userNFCPhoto = "";
    /**
     * Starts at -1 so the first take-photo press moves it to 0, the first list slot; a cancelled
     * capture moves it back.
     */
    private Integer photo_index = -1;
    /**
     * True until a user has been attached to a record; handleUserId uses it to tell the first user
     * from later sticky-mode users.
     */
    private Boolean first_record = true;
    /**
     * Formatted when the screen is created and again when the server confirms a record; shown in
     * the done messages.
     */
    private String creation_time = DateFormat.getDateTimeInstance().format(new Date());
    /**
     * Turned on in updateClockRecord for licensed non-sticky photo verification; it lengthens the
     * success delay and shows the server photo beside the capture.
     */
    private Boolean showPhotos = false;
    private Boolean fingerPrintVerified = false;
    private Boolean photoVerified = false;
    /**
     * Five-minute inactivity timer that presses exit when it finishes; only handleNonStickyFields
     * starts it.
     */
    private CountDownTimer clickExit;
    /**
     * Launching intent kept so the direction dialog can process the tag after a direction is
     * picked.
     */
    private Intent firstIntent = null;
    /**
     * combined_text is built as "name, notes" and fills the done message.
     */
    String tag_name = "", tag_id_num, tag_notes = "",
            combined_text;
    /**
     * User ids tagged on this screen; sticky mode uses it to reject a user who taps twice.
     */
    private final List<String> userTags = new ArrayList<>();
    /**
     * Preset clock tag id, or null; clock_id is reset to this after failures so the next tap
     * starts over.
     */
    private String DEFAULT_CLOCK_TAG_ID = null;
    private long backPressedTime = 0;


    @Override
    public void onBackPressed() {
        // Back is blocked while photos are required and the take-photo button is still showing.
        if (Config.CLOCKING_PHOTOS_REQUIRED && btnTakePhoto.getVisibility() == View.VISIBLE) {
            Util.toastie(this, getString(R.string.photo_required));
        } else if (isClockingSuccessful) {
            // After a successful clocking, back skips the photo step and shows the done message,
            // which then schedules exit or prepares for the next user.
            displayPhotoOption(View.GONE);
            updateShowMessage();
        } else {
            // A second back press within the timeout exits clocking
            if (backPressedTime + BACK_PRESS_TIMEOUT > System.currentTimeMillis()) {
                Log.d(Config.TAG, "Back button pressed twice - exiting clocking");
                // Runs the exit button's listener, so photo cleanup matches a tap. Example:
                // presses at 10000 ms and 12000 ms give 10000 + 3000 > 12000, so clocking exits; a
                // second press at 14000 ms only shows the toast again.
                exit.performClick();
            } else {
                Util.toastie(this, "Press back again to exit clocking");
            }
        }

        // Updated after every branch, including blocked ones, so the window is always measured
        // from the last press.
        backPressedTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




// Both layouts must define every view id looked up below.
if (Config.WIDE_SCREEN) {
    Log.d(Config.TAG, "Clocking wide screen mode");
    setContentView(R.layout.activity_clocking_wide);
} else {
    Log.d(Config.TAG, "Clocking normal screen mode");
    setContentView(R.layout.activity_clocking);
}


        Intent passed_intent = getIntent();
        // With no "direction" extra the field stays null and becomes "unknown" further down, which
        // opens the direction dialog.
        if (passed_intent.hasExtra("direction")) {
            direction = passed_intent.getStringExtra("direction");
        }

        debug = findViewById(R.id.txtDebug);
        instructions = findViewById(R.id.instructions);
        txtGetStaffId = findViewById(R.id.txtGetStaffId);
        submit = findViewById(R.id.submit);
        exit = findViewById(R.id.exit);
        btnTakePhoto = findViewById(R.id.take_photo);
        mismatch = findViewById(R.id.btnMismatch);
        logo = findViewById(R.id.logo);

        srvPhoto = findViewById(R.id.imgSrvPhoto);
        localPhoto = findViewById(R.id.imgPhoto);

        // Null on devices without NFC hardware.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Set button states and text colours from active theme
        Config.THEME.setButtonStates(this, new View[]{submit, exit, btnTakePhoto, mismatch}, true);
        Config.THEME.setTextColours(this, new View[]{debug, instructions});
        Config.THEME.setTextColours(this, new View[]{txtGetStaffId}, Config.THEME.getInfo());

        if (Config.HAS_FINGERPRINT_READER) {
            // Enabling here pairs with disableUsbFP in onDestroy.
            Util.enableUsbFP(); //enable usb fingerprint
        }

        if (!Config.CLOCKING_LICENSE) {
            Util.toastie(this, getString(R.string.this_device_is_not_currently_licensed_for_clocking));
            finish();
        }

        // Returns here because the rest of setup and processIntent need a working adapter.
        if (mNfcAdapter == null) {
            Util.toastie(this, getString(R.string.this_device_doesn_t_support_nfc));
            finish();
            return;
        }

        // NFC that is present but switched off sends the user to the system NFC settings, and the
        // activity stays open.
        if (!mNfcAdapter.isEnabled()) {
            debug.setText(R.string.nfc_disabled);
            Util.toastie(this, getString(R.string.nfc_is_currently_disabled_please_enable_before_using_this_feature));
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else {
            debug.setText("");
        }

        Config.THEME.setLogo(this, logo);

        // Any value other than "in" or "out", including a missing one, is treated as unknown and
        // triggers the dialog below.
        if (direction == null) {
            direction = "unknown";
        } else if (direction.equals("in")) {
            instructions.setText(R.string.clock_in);
        } else if (direction.equals("out")) {
            instructions.setText(R.string.clock_out);
        }

        // Use Preset Clock Tag
        if (Config.CLOCKING_REMOVE_CLOCK_TAG && !"".equals(Config.PRESET_CLOCK_TAG)) {
            // A preset clock tag skips the clock tap, so the first tap handled is a user tag.
            DEFAULT_CLOCK_TAG_ID = Config.PRESET_CLOCK_TAG;
            showTapUserTag();
        }
        // clock_id is null unless a preset tag was set; processIntent tests that null to decide
        // whether a clock tag is still expected.
        clock_id = DEFAULT_CLOCK_TAG_ID;

        // Ask for the direction when it is not known
        if (!direction.equals("in") && !direction.equals("out")) {
            // Only the first intent is kept, so later intents do not replace the tag the dialog
            // will process.
            if (firstIntent == null) {
                firstIntent = getIntent();
            }

            LayoutInflater layoutInflater = LayoutInflater.from(ClockActivity.this);
            // The throwaway LinearLayout only supplies layout parameters; false keeps the view
            // unattached so the dialog can own it.
            View promptView = layoutInflater.inflate(R.layout.activity_direction, new LinearLayout(ClockActivity.this), false);
            AlertDialog alertD = new AlertDialog.Builder(ClockActivity.this).create();

            Button check_in = promptView.findViewById(R.id.check_in);
            Button check_out = promptView.findViewById(R.id.check_out);

            // Both buttons set the direction and then treat the kept launch intent as a clock tag,
            // whatever MIME type it really had.
            check_in.setOnClickListener(v -> {
                direction = "in";
                alertD.dismiss();
                processIntent(firstIntent, "application/vnd.instacom.clock_id");
            });

            check_out.setOnClickListener(v -> {
                direction = "out";
                alertD.dismiss();
                processIntent(firstIntent, "application/vnd.instacom.clock_id");
            });

            alertD.setView(promptView);
            alertD.show();
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            // With a known direction, a tag that launched the activity is processed at once using
            // the intent's own MIME type.
            processIntent(getIntent(), getIntent().getType());
        }

        txtGetStaffId.setOnClickListener(v -> {
            // The "returnValue" extra asks the staff login screen to return an NFC id, which comes
            // back under GET_NFC_ID_FROM_STAFF_LOGIN.
            Intent staff = new Intent(this, StaffLoginActivity.class);
            staff.putExtra("returnValue", "NFCId");
            startActivityForResult(staff, GET_NFC_ID_FROM_STAFF_LOGIN);
        });

        btnTakePhoto.setOnClickListener(v -> {
            // The button is disabled so the camera cannot open twice; a cancelled capture
            // re-enables it. photo_index moves before launch so the result goes into that slot.
            Config.THEME.setButtonState(this, btnTakePhoto, false);
            photo_index++;
            Log.d(Config.TAG, "PHOTO INDEX" + photo_index);
            Intent takePhoto = new Intent(this, CameraWrapperActivity.class);
            startActivityForResult(takePhoto, TAKE_PHOTO);
        });

        //exit clocking screen
        exit.setOnClickListener(v -> {
            // Only delete the captured photos when an Internet connection is available
            if (isNetworkAvailable()) {
                // Offline captures are attached to the local record by file path in
                // onActivityResult, so they are kept until the device is online.
                Util.deleteFileList(photos_c);
            }
            finish();
        });

        mismatch.setOnClickListener(v -> {
            // Marks the mismatch and submits right away, so the flag travels with the photos.
            hideImageViews();
            mismatch.setVisibility(View.INVISIBLE);
            photoMismatch = true;
            submit.performClick();
        });

        // onTick does nothing; only onFinish matters, pressing exit after five minutes without a
        // new user.
        clickExit = new CountDownTimer(za.co.brireria.vac.Number.FIVE_MINUTE_MS, za.co.brireria.vac.Number.ONE_SECOND_MS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                exit.performClick();
            }
        };

        submit.setOnClickListener(v -> {
            // The button is disabled and relabelled before the async send so a second press cannot
            // send twice.
            Config.THEME.setButtonState(this, submit, false);
            mismatch.setVisibility(View.GONE);

            hideImageViews();

            submit.setText(R.string.sending); //update button caption to sending
            if (!remote_log_id.isEmpty()) {
                // Sends every captured photo and the verification, mismatch and display flags
                // against the server log id.
                final Call<ApiResponse> call = ClockingController.sendClockingAttached(remote_log_id, photos_c, fingerPrintVerified, photoMismatch, showPhotos);
                call.enqueue(new Callback<ApiResponse>() {
                    @Override
                    // For HTTP responses that package a valid HTTP response in their body
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // showSuccessMessage also schedules the automatic exit.
                        if (response.isSuccessful()) {
                            isClockingSuccessful = true;
                            Log.d(Config.TAG, "Clocking successful... success flag should be updated.");
                            showSuccessMessage();
                        } else {
                            // On an HTTP error only the exit button stays, and the record-creation
                            // error replaces the instructions.
                            btnTakePhoto.setVisibility(View.GONE);
                            submit.setVisibility(View.GONE);
                            debug.setTextColor(Config.THEME.getError());
                            debug.setText(R.string.record_creation);
                            instructions.setText("");
                            exit.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    // For cases where the HTTP request could not be completed or a HTTP response could not be received
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // UnknownHostException and SocketTimeoutException are IOExceptions too,
                        // so they are tested first. Only no Internet connection shows the success
                        // message; a timeout or other failure shows the error state, since the
                        // photos were not sent.
                        if (t instanceof UnknownHostException) {
                            Log.e("Retrofit", "No Internet Connection");
                            showSuccessMessage();
                        } else if (t instanceof SocketTimeoutException) {
                            Log.e("Retrofit", "Request Timed Out");
                            btnTakePhoto.setVisibility(View.GONE);
                            submit.setVisibility(View.GONE);
                            debug.setTextColor(Config.THEME.getError());
                            debug.setText(R.string.record_creation);
                            instructions.setText("");
                            exit.setVisibility(View.VISIBLE);
                        } else if (t instanceof IOException) {
                            Log.e("Retrofit", "Network Error");
                            btnTakePhoto.setVisibility(View.GONE);
                            submit.setVisibility(View.GONE);
                            debug.setTextColor(Config.THEME.getError());
                            debug.setText(R.string.record_creation);
                            instructions.setText("");
                            exit.setVisibility(View.VISIBLE);
                        } else {
                            Log.e("Retrofit", "Unexpected Error: " + t.getMessage());
                            btnTakePhoto.setVisibility(View.GONE);
                            submit.setVisibility(View.GONE);
                            debug.setTextColor(Config.THEME.getError());
                            debug.setText(R.string.record_creation);
                            instructions.setText("");
                            exit.setVisibility(View.VISIBLE);

                        }
                    }
                });
            } else {
                // With no server record the clocking exists only locally, with its photos already
                // attached there, so success is shown without sending.
                showSuccessMessage();
            }
        });
    }

    /**
     * Hides the action buttons and shows the done text for the current direction; any other
     * direction leaves the instructions unchanged.
     */
    private void showSuccessMessage() {
        btnTakePhoto.setVisibility(View.GONE);
        submit.setVisibility(View.GONE);

        debug.setText("");
        if (direction.equals("in")) {
            instructions.setText(getApplicationContext().getString(R.string.clock_in_done, creation_time, combined_text));
        } else if (direction.equals("out")) {
            instructions.setText(getApplicationContext().getString(R.string.clock_out_done, creation_time, combined_text));
        }

        exit.setVisibility(View.VISIBLE);
        instructions.bringToFront();
        // Auto-exit delay: 4000 ms normally, 10000 ms when photos are shown so both can be
        // compared.
        long delay = 4000L;
        if (showPhotos) {
            delay = 10000L;
        }
        new Handler().postDelayed(() -> exit.performClick(), delay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch routes every tag to this same activity; SINGLE_TOP with CLEAR_TOP
        // delivers it to onNewIntent instead of starting a new instance, and FLAG_MUTABLE lets the
        // system add the tag extras to the PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_MUTABLE);
        // Null filters and tech lists mean every discovered tag is dispatched here while the
        // activity is resumed.
        NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, intent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch must be turned off before the activity leaves the foreground.
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Offline photos stay on disk for later upload, just as on the exit button.
        if (isNetworkAvailable()) {
            Util.deleteFileList(photos_c);
        }
        if (Config.HAS_FINGERPRINT_READER) {
            Util.disableUsbFP(); //disable usb fingerprint
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new tag intent instead of the launch intent.
        setIntent(intent);
        String mimeType = intent.getType();

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Only NDEF tags are processed; other actions are ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            processIntent(getIntent(), mimeType);
        }
    }

    @SuppressWarnings("ConstantConditions")
    void processIntent(Intent intent, String mimeType) {
        // Reads the NDEF messages delivered with the tag; only the first record of the first
        // message is used.
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage[] ndef_messages = new NdefMessage[messages.length];
        for (int i = 0; i < messages.length; i++) {
            ndef_messages[i] = (NdefMessage) messages[i];
        }
        byte[] payload = ndef_messages[0].getRecords()[0].getPayload();
        if (payload == null) return;

        StringBuilder sb = new StringBuilder();
        // Each byte becomes one char with no charset decoding, so a payload of bytes 0x31 0x32
        // gives "12". Multi-byte text would not round-trip.
        for (byte b : payload) {
            sb.append((char) b);
        }
        String result = sb.toString();

        // The branch order matters: unknown direction, then a second clock tag, then a user tag
        // before any clock tag, then the first clock tag, then the first user tag; anything else,
        // such as a second user tag while user_id is set or an unrecognised MIME type, gets the
        // follow-instructions error.
        if (direction.equals("unknown")) {
            debug.setTextColor(Config.THEME.getError());
            debug.setText(R.string.follow_instructions);
            Util.toastie(this, getString(R.string.select_direction));
        } else if (clock_id != null && "application/vnd.instacom.clock_id".equals(mimeType)) {
            instructions.setTextColor(Config.THEME.getError());
            instructions.setText(R.string.clock_already_tagged);
        }
        // clock_id is null && mimeType = application/vnd.instacom.user_id (ie. launching ClockActivity with User Tag)
        else if (clock_id == null && "application/vnd.instacom.user_id".equals(mimeType)) {
            debug.setTextColor(Config.THEME.getError());
            debug.setText(R.string.clock_tag_first);
            Util.toastie(this, getString(R.string.clock_tag_first));
        }
        // clock_id is null && mimeType = application/vnd.instacom.clock_id (will move to user tagging now)
        else if (clock_id == null && "application/vnd.instacom.clock_id".equals(mimeType)) {
            // Strict workflow hands the direction and clock id to StrictClockActivity and closes
            // this screen; otherwise a server record is created with no user yet.
            clock_id = result;
            if (Config.CLOCKING_STRICT_WORKFLOW) {
                Intent strictClock = new Intent(this, StrictClockActivity.class);
                if (direction != null && (direction.equals("in") || direction.equals("out"))) {
                    strictClock.putExtra("direction", direction);
                }
                strictClock.putExtra("clock_id", clock_id);
                startActivity(strictClock);
                finish();
            } else {
                createClockRecord(clock_id, null);
            }
        } else if (user_id == null && "application/vnd.instacom.user_id".equals(mimeType)) {
            // Storing user_id also blocks the next user tag, through the user_id == null test,
            // until it is cleared again.
            user_id = result;
            handleUserId();
        } else {
            debug.setTextColor(Config.THEME.getError());
            debug.setText(R.string.follow_instructions);
        }
    }

    // Handle entry of user
    @SuppressWarnings("ConstantConditions")
    private void handleUserId() {

        // With biometrics, record creation or attachment waits until verification returns in
        // onActivityResult.
        if (Config.CLOCKING_PRO_LICENSE && Config.CLOCKING_USE_BIOMETRICS) { //if biometrics is allowed

            verifyUserBeforeCreate(user_id);

        } else if (first_record) { // If first user to be tagged
            userTags.add(user_id);
            if (Config.CLOCKING_REMOVE_CLOCK_TAG && DEFAULT_CLOCK_TAG_ID != null) {
                createClockRecord(clock_id, user_id);
            } else if (remote_log_id.isEmpty() && local_log_id.isEmpty()) {
                // Clearing user_id lets processIntent accept the next user tag.
                user_id = null;
                debug.setTextColor(Config.THEME.getError());
                debug.setText(R.string.clock_tag_first);
                Util.toastie(this, getString(R.string.clock_tag_first));
            } else {
                updateClockRecord(user_id);
            }
        } else if (Config.CLOCKING_STICKY) {
            if (userTags.contains(user_id)) {
                instructions.setTextColor(Config.THEME.getError());
                instructions.setText(R.string.already_tagged);
            } else {
                createClockRecord(clock_id, user_id);
            }
        }
    }

    private void showTapUserTag() {
        // The prompt text is formatted with the current direction.
        instructions.setText(getString(R.string.tap_user_card, direction));
        debug.setText("");

        // The staff-ID login link appears only when facial recognition is allowed.
        if (Config.ALLOW_FACIAL_RECOGNITION) {
            txtGetStaffId.setVisibility(View.VISIBLE);
        }

    }

    /**
     * @param clock_tag_id CLOCK TAG
     * @param user_tag_id  user tag id
     *                     Create a clock record on local device
     */
    private void createClockRecordLocal(String clock_tag_id, String user_tag_id) {
        String now = android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        //Creates new Clocking Local database record
        try (ClockingController clockingController = new ClockingController(ClockActivity.this)) {
            Clocking clocking = new Clocking();
            // The clock tag payload must be numeric; a NumberFormatException lands in the catch
            // below and is only logged.
            clocking.setClockId(Integer.parseInt(clock_tag_id));
            clocking.setCreatedDate(now);
            clocking.setGpsLat(Config.GPS_LAT);
            clocking.setGpsLong(Config.GPS_LONG);
            clocking.setDirection(direction);
            clocking.setBatteryLevel(Config.BATT_LVL);

            // A row id above zero means the insert worked, and it becomes local_log_id for later
            // updates and photo attachments.
            long row = clockingController.create(clocking);
            if (row > 0) {

                local_log_id = String.valueOf(row);

                showTapUserTag();

                // Attach the user tag when one was given
                if (user_tag_id != null) {
                    // A tag known to the local store is attached. An unknown tag is rejected when
                    // online, but attached anyway with a warning when offline, because it cannot
                    // be checked then.
                    nfcModel = nfcController.readOne(Integer.parseInt(user_tag_id));
                    if (nfcModel.getId() > 0) {
                        userTags.add(user_tag_id);
                        updateClockRecordLocal(user_tag_id);
                    } else {
                        showTapUserTag();
                        if (isNetworkAvailable()) {
                            user_id = null;
                            debug.setText(R.string.unknown_tag);
                            Util.toastie(ClockActivity.this, getString(R.string.unknown_tag));
                        } else {
                            updateClockRecordLocal(user_tag_id);
                            debug.setText(R.string.offline_unknown_tag);
                            Util.toastie(ClockActivity.this, getString(R.string.offline_unknown_tag));
                        }
                    }
                }
            } else {
                //clocking failed...
                debug.setTextColor(Config.THEME.getError());
                debug.setText(R.string.unknown_error);
                // Resetting to the preset, or to null, makes the next tap start over with a clock
                // tag.
                clock_id = DEFAULT_CLOCK_TAG_ID;
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "Error creating local clock record", e);
        }
    }

    private void updateClockRecordLocal(String user_tag_id) {
        try (ClockingController clockingController = new ClockingController(ClockActivity.this)) {
            // Attaches the user to the local row and marks that the first user is done.
            clockingController.updateLocalId(local_log_id, Integer.parseInt(user_tag_id));
            first_record = false;

            // Toggling between the info and default colours makes each newly attached user visibly
            // different from the previous one in sticky mode.
            if (instructions.getCurrentTextColor() == Config.THEME.getInfo()) {
                instructions.setTextColor(Config.THEME.getDefault());
            } else {
                instructions.setTextColor(Config.THEME.getInfo());
            }
            // Details come from the local store; an unknown tag gets the offline-unknown label and
            // "Unknown" as its id number.
            nfcModel = nfcController.readOne(Integer.parseInt(user_tag_id));
            if (nfcModel.getId() > 0) {
                tag_name = nfcModel.getName();
                tag_notes = nfcModel.getNotes();
                tag_id_num = nfcModel.getIdNumber();
            } else {
                tag_name = getString(R.string.offline_unknown_tag);
                tag_id_num = "Unknown";
            }
            combined_text = tag_name + ", " + tag_notes;
            debug.setText("");

            // Marks the clocking successful, then either asks for a photo or shows the done
            // message.
            requiresPhoto();


        } catch (Exception e) {
            Log.e(Config.TAG, "Error updating local clock record", e);
        }
    }

    // Issue call to API to verify the NFC tag (user_id) is valid to clock against a clock tag.
    private void verifyUserBeforeCreate(String nfc_tag_id) {
        // Looks up the tag on the server with the device JWT as a bearer token; the JSON must hold
        // "user_photo" and "id_number", otherwise getString throws and the flow starts over.
        String url = Config.BASE_URL + "api/v2/nfc-device?id=" + nfc_tag_id;
        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, "NFC DEVICE: " + response.toString());

                        try {
                            String photo_url = response.getString("user_photo");
                            String id_number = response.getString("id_number");

                            //verify by fingerprint when a reader is present, otherwise by photo
                            if (Config.HAS_FINGERPRINT_READER) {
                                Intent verify_id = new Intent(ClockActivity.this, FingerprintWrapperActivity.class);
                                verify_id.putExtra("id_number", id_number);
                                startActivityForResult(verify_id, MATCH_FINGERPRINT_BEFORE_CREATE);
                            } else if (!photo_url.isEmpty()) { //if its empty, it will not be possible to verify the user

                                Intent photo_match = new Intent(ClockActivity.this, PhotoMatchActivity.class);
                                photo_match.putExtra("photoUrl", photo_url);
                                startActivityForResult(photo_match, PHOTO_MATCH_VERIFY_BEFORE_CREATE);
                            } else {
                                user_id = null;
                                clock_id = DEFAULT_CLOCK_TAG_ID;
                                instructions.setText(R.string.verification_failed_start_over);
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Could not get NFC details", e);
                            user_id = null;
                            clock_id = DEFAULT_CLOCK_TAG_ID;
                            instructions.setText(R.string.verification_failed_start_over);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Any network or HTTP error clears both tags so the next tap starts over.
                        Util.resolveANError(error, "GET", url);
                        user_id = null;
                        clock_id = DEFAULT_CLOCK_TAG_ID;
                        instructions.setText(R.string.verification_failed_start_over);
                    }
                });
    }

    //handle results from the camera, verification and staff login
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // TAKE_PHOTO stores the capture, shows it, and when offline also attaches its path to the
        // local record.
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                Log.d(Config.TAG, "PHOTO INDEX" + photo_index);
                if (intent.hasExtra("filePath")) {
                    btnTakePhoto.setVisibility(View.GONE);
                    submit.setVisibility(View.VISIBLE);
                    instructions.setText(R.string.photo_captured);
                    File capture = new File(Objects.requireNonNull(intent.getStringExtra("filePath")));
                    // Inserts at photo_index, which the take-photo click moved to the next free
                    // slot.
                    photos_c.add(photo_index, capture);
                    if (!isNetworkAvailable()) {
                        //Offline..attach the photo to the local record
                        try (ClockingController clockingController = new ClockingController(ClockActivity.this)) {
                            // If the user was attached only on the server, a local row is created
                            // first, copying clock, user and server id with the "in-progress"
                            // status, so the photo has a row to attach to.
                            if (local_log_id.isEmpty() && !remote_log_id.isEmpty()) {
                                Clocking clocking = new Clocking();
                                clocking.setClockId(Integer.parseInt(clock_id));
                                clocking.setDirection(direction);
                                local_log_id = String.valueOf(clockingController.create(clocking));
                                clockingController.updateLocalId(local_log_id, Integer.parseInt(user_id));
                                clockingController.updateRemoteId(local_log_id, remote_log_id, "in-progress");
                            }
                            clockingController.updateAttachPhoto(local_log_id, capture.getAbsolutePath());
                        }
                    }
                    // Scaled to fit 2048 by 2048 pixels, and RGB_565 uses two bytes per pixel
                    // instead of four, which keeps large captures within memory.
                    Picasso.get().load(photos_c.get(photo_index))
                            .resize(2048, 2048)
                            .centerInside()
                            .config(Bitmap.Config.RGB_565)
                            .into(localPhoto);
                    //match the photo against user tapped
                    if (showPhotos) {
                        // The logo is hidden to make room for the side-by-side comparison.
                        logo.setVisibility(View.INVISIBLE);
                        Log.d(Config.TAG, "User photo: " + userNFCPhoto);
                        if (!userNFCPhoto.isEmpty()) {
                            btnTakePhoto.setVisibility(View.GONE);

                            Picasso.get().load(userNFCPhoto)
                                    .resize(2048, 2048)
                                    .centerInside()
                                    .config(Bitmap.Config.RGB_565)
                                    .into(srvPhoto);

                            // The mismatch button is offered only when photo verification is
                            // configured.
                            if (Config.CLOCKING_PHOTO_VERIFY) {
                                mismatch.setVisibility(View.VISIBLE);
                                mismatch.bringToFront();
                            }
                        }
                    }
                }
            } else {
                // Undoes the click's increment so the next capture reuses this slot.
                photo_index--;
                Config.THEME.setButtonState(this, btnTakePhoto, true);
            }
        } else if (requestCode == MATCH_ID_FINGERPRINT) {
            // MATCH_ID_FINGERPRINT comes from updateClockRecord after the user is attached; the
            // result only enables or disables submit.
            Log.d(Config.TAG, " MATCH_ID_FINGERPRINT: check for required");
            if(resultCode == RESULT_OK) {
                if (intent.hasExtra("verified")) {
                    fingerPrintVerified = intent.getBooleanExtra("verified", false);
                    Config.THEME.setButtonState(this, submit, true);
                } else {
                    Config.THEME.setButtonState(this, submit, false);
                    debug.setText(R.string.fingerprint_failed);
                }
            }
        } else if (requestCode == MATCH_FINGERPRINT_BEFORE_CREATE) {
            Log.d(Config.TAG, " MATCH_FINGERPRINT_BEFORE_CREATE: check for required");
            // A cancelled result (no intent) clears fingerPrintVerified.
            fingerPrintVerified = intent != null && intent.getBooleanExtra("verified", false);

            // After verification, a preset clock tag creates the record with the user in one go,
            // while a tapped clock tag has its existing server record updated; with no server
            // record yet nothing more happens.
            if (resultCode == RESULT_OK && fingerPrintVerified) {
                if (Config.CLOCKING_REMOVE_CLOCK_TAG) {
                    createClockRecord(clock_id, user_id);
                } else if (!"".equals(remote_log_id)) {
                    updateClockRecord(user_id);
                }
            } else {
                user_id = null;
                clock_id = DEFAULT_CLOCK_TAG_ID;
                instructions.setText(R.string.verification_failed_start_over);
            }
        } else if (requestCode == PHOTO_MATCH_VERIFY_BEFORE_CREATE) {
            // Photo-match verification before creation follows the same rules as the fingerprint
            // branch above.
            if (resultCode == RESULT_OK) {
                photoVerified = intent.getBooleanExtra("photo_matched", false);
                if (photoVerified) {
                    if (Config.CLOCKING_REMOVE_CLOCK_TAG) {
                        createClockRecord(clock_id, user_id);
                    } else if (!"".equals(remote_log_id)) {
                        updateClockRecord(user_id);
                    }
                } else {
                    user_id = null;
                    clock_id = DEFAULT_CLOCK_TAG_ID;
                    instructions.setText(R.string.verification_failed_start_over);
                }
            } else {
                user_id = null;
                clock_id = DEFAULT_CLOCK_TAG_ID;
                instructions.setText(R.string.verification_failed_start_over);
            }
        } else if (requestCode == PHOTO_MATCH_VERIFY) {
            // Photo match after attachment only enables or disables the submit button.
            if (resultCode == RESULT_OK) {
                photoVerified = intent.getBooleanExtra("photo_matched", false);
                if (photoVerified) {
                    Config.THEME.setButtonState(this, submit, true);
                } else {
                    Config.THEME.setButtonState(this, submit, false);
                    debug.setText(R.string.photo_mismatch);
                }
            }
        } else if (requestCode == GET_NFC_ID_FROM_STAFF_LOGIN) {
            if (resultCode == RESULT_OK) {
                // user_id starts empty so a result without the extra ends in the login-failed
                // message.
                user_id = "";
                if (intent.hasExtra("nfc_device_id")) {
                    user_id = intent.getStringExtra("nfc_device_id");
                }
                if (user_id != null && !user_id.isEmpty()) {
                    handleUserId();
                } else {
                    debug.setTextColor(Config.THEME.getError());
                    debug.setText(R.string.login_failed);
                }
            } else if (resultCode == RESULT_CANCELED) {
                debug.setTextColor(Config.THEME.getError());
                // A cancelled login shows the screen's error message when it sent one.
                if (intent != null && intent.hasExtra("error_message")) {
                    debug.setText(intent.getStringExtra("error_message"));
                } else {
                    debug.setText(R.string.login_failed);
                }
            }
        }
    }

    public void createClockRecord(String clock_tag_id, String user_tag_id) {
        // The direction is copied when the call is made, and that value is what is sent with the
        // request.
        final String direction = this.direction;
        ClockingController.createClockRecord(ClockActivity.this, "", "", clock_tag_id,
                user_tag_id, direction, (context, success, jsonObject) -> {
                    Log.d(Config.TAG, "createClockRecord: " + success);
                    if (success) {
                        // creation_time is refreshed only when the server confirms the record.
                        creation_time = DateFormat.getDateTimeInstance().format(new Date());
                        try {
                            showTapUserTag();
                            // A response without "logId" throws and shows the unknown-error
                            // message; with a user given, the user is attached in a second call.
                            remote_log_id = jsonObject.getString("logId");
                            if (user_tag_id != null && !remote_log_id.isEmpty()) {
                                userTags.add(user_tag_id);
                                updateClockRecord(user_tag_id);
                            }
                        } catch (Exception e) {
                            debug.setTextColor(Config.THEME.getError());
                            debug.setText(R.string.unknown_error);
                        }
                    } else {
                        // On failure the clock tag is checked locally: a known tag while online
                        // means the server refused it, so the user must tap a clock tag again;
                        // while offline a local record is made instead; an unknown tag clears
                        // clock_id.
                        nfcModel = nfcController.readOne(Integer.parseInt(clock_tag_id));
                        if (nfcModel.getId() > 0) {

                            if (isNetworkAvailable()) {
                                clock_id = DEFAULT_CLOCK_TAG_ID;
                                debug.setTextColor(Config.THEME.getError());
                                debug.setText(R.string.clock_tag_first);
                                Util.toastie(ClockActivity.this, getString(R.string.clock_tag_first));
                            } else {
                                clock_id = clock_tag_id;
                                createClockRecordLocal(clock_tag_id, user_tag_id);
                            }
                        } else {
                            clock_id = null;
                            debug.setText(R.string.unknown_tag);
                            Util.toastie(ClockActivity.this, getString(R.string.unknown_tag));
                        }
                    }
                }
        );
    }

    public void updateClockRecord(String user_tag_id) {
        // Attaches the user to the server record; on success the response supplies the user's
        // name, notes, id number and photo.
        ClockingController.updateClockRecord(ClockActivity.this, "", remote_log_id, user_tag_id,
                (context, success, jsonObject) -> {
                    if (success) {
                        first_record = false;

                        if (instructions.getCurrentTextColor() == Config.THEME.getInfo()) {
                            instructions.setTextColor(Config.THEME.getDefault());
                        } else {
                            instructions.setTextColor(Config.THEME.getInfo());
                        }
                        try {
                            String tagName = jsonObject.getString("tagName");
                            String tagNotes = jsonObject.getString("tagNotes");
                            tag_id_num = jsonObject.getString("tagIdNumber");
                            userNFCPhoto = jsonObject.getString("tagUserPhoto");
                            combined_text = tagName + ", " + tagNotes;
                        } catch (Exception ex) {
                            // A missing field is only logged, leaving earlier values in place.
                            Log.e(Config.TAG, "Clocking Error updateClockRecord: " + ex.getMessage());
                        }
                        Log.e(Config.TAG, "userNFCPhoto: " + userNFCPhoto);

                        //do biometric matching here
                        if (Config.CLOCKING_PRO_LICENSE && Config.CLOCKING_USE_BIOMETRICS) {
                            // Fingerprint matching starts only when the id number is exactly 13
                            // characters long; otherwise no verification screen opens.
                            if (Config.HAS_FINGERPRINT_READER && !fingerPrintVerified) {
                                if (tag_id_num.length() == 13) {
                                    Intent verify_id = new Intent(ClockActivity.this, FingerprintWrapperActivity.class);
                                    verify_id.putExtra("id_number", tag_id_num);
                                    startActivityForResult(verify_id, MATCH_ID_FINGERPRINT);
                                }
                            } else if (!userNFCPhoto.isEmpty() && !photoVerified) { //if its empty, it will not be possible to verify the user
                                Intent photo_match = new Intent(ClockActivity.this, PhotoMatchActivity.class);
                                photo_match.putExtra("photoUrl", userNFCPhoto);
                                startActivityForResult(photo_match, PHOTO_MATCH_VERIFY);
                            }
                        }

                        // Show matching photos when not sticky and photo verification is licensed
                        if (!Config.CLOCKING_STICKY && (Config.CLOCKING_PLUS_LICENSE || Config.CLOCKING_PRO_LICENSE)) {
                            // showPhotos also lengthens the success delay in showSuccessMessage.
                            if (Config.CLOCKING_PHOTO_VERIFY) {
                                Log.d(Config.TAG, "User photo: " + userNFCPhoto);
                                showPhotos = true;
                            }
                        }

                        debug.setText("");
                        requiresPhoto();

                    } else {
                        // On failure the user tag is checked locally. With no local row yet, a
                        // known tag or an offline device creates a local record; a known tag with
                        // a local row is attached; an unknown tag is rejected when online and
                        // attached with a warning when offline.
                        nfcModel = nfcController.readOne(Integer.parseInt(user_tag_id));
                        if (local_log_id.isEmpty() && (nfcModel.getId() > 0 || !isNetworkAvailable())) {
                            createClockRecordLocal(clock_id, user_tag_id);
                        } else if (nfcModel.getId() > 0) {
                            updateClockRecordLocal(user_tag_id);
                        } else {
                            showTapUserTag();
                            if (isNetworkAvailable()) {
                                user_id = null;
                                debug.setText(R.string.unknown_tag);
                                Util.toastie(ClockActivity.this, getString(R.string.unknown_tag));

                            } else {
                                updateClockRecordLocal(user_tag_id);
                                debug.setText(R.string.offline_unknown_tag);
                                Util.toastie(ClockActivity.this, getString(R.string.offline_unknown_tag));
                            }
                        }
                    }
                }
        );
    }

    private void requiresPhoto() {
        // "in" uses the clock-in photo setting; every other direction uses the clock-out one.
        boolean requiresPhoto = direction.equals("in") ? Config.CLOCKING_PHOTO_IN : Config.CLOCKING_PHOTO_OUT;
        //clocking was successful so lets set it to true
        isClockingSuccessful = true;
        if (requiresPhoto) {
            displayPhotoOption(View.VISIBLE);
        } else { // if we suppose not to take the photo, its still good to show message.
            updateShowMessage();
        }
    }

    private void updateShowMessage() {
        boolean isClockIn = direction.equals("in");
        int messageResId = isClockIn ? R.string.clock_in_done : R.string.clock_out_done;
        instructions.setText(getApplicationContext().getString(messageResId, creation_time, combined_text));

        // Only clock-ins show the user's server photo, loaded into the logo view.
        if (isClockIn && !userNFCPhoto.isEmpty()) {
            Log.d(Config.TAG, "User photo: " + userNFCPhoto);
            Picasso.get().load(userNFCPhoto).into(logo);
            hideImageViews();
        }

        exit.setVisibility(View.VISIBLE);
        // Outside sticky mode the screen exits 5000 ms after the message; in sticky mode it stays
        // open for the next user.
        if (!Config.CLOCKING_STICKY) {
            new Handler().postDelayed(() -> exit.performClick(), 5000L);
        } else { // we have more users to tag - inc. tap user text
            handleNonStickyFields();
        }

        // The per-user flags are reset so the next user is verified again.
        isClockingSuccessful = false;
        fingerPrintVerified = false;
        photoVerified = false;
    }

    private void handleNonStickyFields() {
        // Clearing user_id lets processIntent accept the next user tag; cancelling before starting
        // restarts the five-minute countdown from full.
        user_id = null;
        instructions.append("\n\nTag next user!");
        clickExit.cancel();
        clickExit.start();
    }

    private void displayPhotoOption(int visibility) {
        // The photo prompt text is set even when hiding the button; updateShowMessage then
        // replaces it.
        instructions.setText(R.string.please_take_photo);
        txtGetStaffId.setVisibility(View.GONE);
        btnTakePhoto.setVisibility(visibility);
    }

    /**
     * @return true if active network connection exists.
     */
    public boolean isNetworkAvailable() {
        // Reports only whether the active network is connected, not whether the server can be
        // reached; a missing service or no active network gives false.
        boolean isInternetAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                isInternetAvailable = networkInfo.isConnected();
            }
        }

        return isInternetAvailable;
    }

    private void hideImageViews() {
        // Hides the logo and both photo views before sending or after a mismatch.
        logo.setVisibility(View.GONE);
        localPhoto.setVisibility(View.GONE);
        srvPhoto.setVisibility(View.GONE);
    }


}
