/*
 * Runs a strict clock-in or clock-out at a kiosk. NFC tags are delivered to the running activity
 * while it is in the foreground: a clock tag comes first unless one is preset, then a user tag (or
 * an id from staff login). Depending on Config flags, the user is verified by fingerprint or photo
 * match in child activities, and photos may be captured. The record is then posted as a multipart
 * request to the server. The fields clock_id, user_id, the three verification flags and photos_c
 * are shared by the NFC handler, onActivityResult and the submit path, and resetClocking clears
 * the per-user part after each server reply.
 */
package za.co.brireria.vac.module.clocking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.device.PhotoMatchActivity;
import za.co.brireria.vac.model.NfcModel;
import za.co.brireria.vac.module.access.DirectionActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.StaffLoginActivity;

/**
 * Every tag discovery re-enters this same instance through onNewIntent, because the foreground
 * dispatch in onResume targets this class with SINGLE_TOP.
 */
public class StrictClockActivity extends Activity {

    /**
     * Request codes 1 to 4 are distinct, and onActivityResult uses them alone to tell which child
     * activity answered.
     */
    private final Integer TAKE_PHOTO = 1;
    private final Integer MATCH_FINGERPRINT_BEFORE_CREATE = 2;
    private static final int PHOTO_MATCH_VERIFY = 3;
    private final Integer GET_NFC_ID_FROM_STAFF_LOGIN = 4;
    /**
     * Sent as photo_verified; it becomes true when a photo is captured under the verify licence,
     * and false again when the mismatch button is pressed.
     */
    private Boolean photoVerified = false;
    private Boolean biometricVerified = false;
    private Boolean photoMismatch = false;
    /**
     * Captured photo files, uploaded as photo[] and deleted by the exit button and onDestroy.
     */
    private final List<File> photos_c = new ArrayList<>();
    /**
     * Starts at -1 so the first increment gives 0; a cancelled capture decrements it, so it always
     * equals the list size when a file is added (first capture: -1 becomes 0, add(0, file)).
     */
    private Integer photo_index = -1;
    /**
     * In sticky mode, the user ids that already clocked in this session; handleUserId refuses a
     * repeat tap.
     */
    private final List<String> userTags = new ArrayList<>();
    /**
     * The clock tag that clock_id falls back to after a failed verification; it comes from the
     * clock_id extra or, in strict mode, the preset tag.
     */
    private String DEFAULT_CLOCK_TAG_ID = null;
    private String userNFCPhoto;
    private TextView debug;
    private TextView instructions;
    private TextView txtGetStaffId;
    NfcController nfcController = new NfcController(this);
    NfcModel nfcModel = null;

    private String direction;
    private String clock_id;
    private String user_id;

    private Button submit;
    private Button exit;
    private ImageView logo;
    private ImageView srvPhoto;
    private ImageView localPhoto;
    private Button mismatch;
    private Button take_photo;
    private NfcAdapter mNfcAdapter;
    private CountDownTimer clickExit;

    /**
     * While a required photo is still pending, back only shows a toast. Once clock, user and
     * direction are set, back acts as submit. Otherwise it closes the screen.
     */
    @Override
    public void onBackPressed() {
        // if photos mandatory, prevent exiting unless photos have been taken
        if (Config.CLOCKING_PHOTOS_REQUIRED && this.take_photo.getVisibility() == View.VISIBLE)
            Util.toastie(this, this.getString(R.string.photo_required));
            // ready to submit?
        else if (this.canSubmit()){
            // submit disables itself when clicked, so a second back press while sending does not
            // resubmit.
            if (this.submit.isEnabled()) {
                // click on submit
                this.submit.performClick();
                // hide the take photo button
                this.take_photo.setVisibility(View.GONE);
            }
        } else
            this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Config.WIDE_SCREEN) {
            Log.d(Config.TAG, "Clocking strict wide screen mode");
            setContentView(R.layout.activity_clocking_wide);
        } else {
            Log.d(Config.TAG, "Clocking strict normal screen mode");
            setContentView(R.layout.activity_clocking);
        }

        this.debug = this.findViewById(R.id.txtDebug);
        this.instructions = this.findViewById(R.id.instructions);
        this.txtGetStaffId = this.findViewById(R.id.txtGetStaffId);
        this.submit = this.findViewById(R.id.submit);
        this.exit = this.findViewById(R.id.exit);
        this.take_photo = this.findViewById(R.id.take_photo);
        this.mismatch = this.findViewById(R.id.btnMismatch);
        this.logo = this.findViewById(R.id.logo);
        this.srvPhoto = this.findViewById(R.id.imgSrvPhoto);
        this.localPhoto = this.findViewById(R.id.imgPhoto);

        // Fetched before checkRequirements, which tests it for null and enabled state.
        this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // finish() inside checkRequirements does not stop this method, so the views below are
        // still set up before the activity closes.
        this.checkRequirements();

        Config.THEME.setLogo(this, this.logo);

        Config.THEME.setButtonStates(this, new View[]{
                this.submit, this.exit, this.take_photo, this.mismatch
        }, true);

        Config.THEME.setTextColours(this, new View[]{
                this.debug, this.instructions
        });

        Config.THEME.setTextColours(this, new View[]{
                this.txtGetStaffId
        }, Config.THEME.getInfo());

        Intent passed_intent = this.getIntent();

        this.direction = passed_intent.getStringExtra("direction");

        if (passed_intent.hasExtra("clock_id"))
            this.DEFAULT_CLOCK_TAG_ID = passed_intent.getStringExtra("clock_id");

        // Only "in" or "out" is accepted. Anything else, including a missing extra, sends the user
        // to DirectionActivity with handle "Clock", and this instance closes.
        if (this.direction == null || (!this.direction.equals("in") && !this.direction.equals("out"))) {

            // no valid direction given, let the user pick one
            Intent directionIntent = new Intent(this, DirectionActivity.class);
            directionIntent.putExtra("handle", "Clock");
            this.startActivity(directionIntent);
            this.finish();

        } else if (this.direction.equals("in"))
            this.instructions.setText(R.string.clock_in);
        else
            this.instructions.setText(R.string.clock_out);

        // In strict mode we do not want to be able to change the clocktag from here
        if (Config.CLOCKING_REMOVE_CLOCK_TAG && !"".equals(Config.PRESET_CLOCK_TAG))
            this.DEFAULT_CLOCK_TAG_ID = Config.PRESET_CLOCK_TAG;

        // clock_id stays null when neither the extra nor a preset supplies one; processIntent then
        // insists on a clock tag before any user tag.
        this.clock_id = this.DEFAULT_CLOCK_TAG_ID;

        // With a preset clock tag in strict workflow, the prompt goes straight to the user card
        // and offers staff login as another way to identify.
        if (Config.CLOCKING_STRICT_WORKFLOW && !"".equals(Config.PRESET_CLOCK_TAG)) {
            instructions.setText(this.getString(R.string.tap_user_card, this.direction));
            txtGetStaffId.setVisibility(View.VISIBLE);
        }

        // The button is disabled until the camera returns, so the index is raised only once per
        // capture.
        this.take_photo.setOnClickListener(v -> {
            Config.THEME.setButtonState(StrictClockActivity.this, StrictClockActivity.this.take_photo, false);
            photo_index++;
            Log.d(Config.TAG, "PHOTO INDEX" + photo_index);
            Intent takePhoto = new Intent(StrictClockActivity.this, CameraWrapperActivity.class);
            StrictClockActivity.this.startActivityForResult(takePhoto, TAKE_PHOTO);
        });

        this.exit.setOnClickListener(v -> {

            // clean up photos
            Util.deleteFileList(StrictClockActivity.this.photos_c);

            // done
            StrictClockActivity.this.finish();
        });

        // A user-reported mismatch does not abort the clocking; it is sent with the record as
        // photo_mismatch=true and photo_verified=false.
        this.mismatch.setOnClickListener(v -> {

            // hide mismatch button
            StrictClockActivity.this.mismatch.setVisibility(View.GONE);

            // mark as mismatch
            StrictClockActivity.this.photoMismatch = true;

            // reset verified status
            StrictClockActivity.this.photoVerified = false;

            // submit
            StrictClockActivity.this.submit.performClick();
        });

        // Idle timer of 300000 ms (five minutes) that ignores ticks. resetClocking starts it only
        // in sticky mode, and when it ends it presses exit, which deletes photos and closes the
        // screen.
        this.clickExit = new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                StrictClockActivity.this.exit.performClick();
            }
        };

        // The button is disabled and relabelled before the async upload starts; displayResult
        // later hides it.
        this.submit.setOnClickListener(v -> {

            // remove clickability
            Config.THEME.setButtonState(StrictClockActivity.this, StrictClockActivity.this.submit, false);

            // hide mismatch
            StrictClockActivity.this.mismatch.setVisibility(View.GONE);

            // show sending state
            StrictClockActivity.this.submit.setText(R.string.sending);

            // create clocking (async)
            StrictClockActivity.this.createOnServer();
        });

        // Staff login returns the user's NFC id through the GET_NFC_ID_FROM_STAFF_LOGIN result
        // instead of a card tap.
        this.txtGetStaffId.setOnClickListener(v -> {
            Intent staff = new Intent(this, StaffLoginActivity.class);
            staff.putExtra("returnValue", "NFCId");
            this.startActivityForResult(staff, this.GET_NFC_ID_FROM_STAFF_LOGIN);
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The intent points back at this activity with SINGLE_TOP and CLEAR_TOP, so discovered
        // tags reach onNewIntent. FLAG_MUTABLE lets the system add the tag extras. The null
        // filters and tech lists below mean every tag is dispatched here.
        PendingIntent pending_intent = PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // The adapter is null on devices without NFC, so dispatch is only enabled when one exists.
        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this)
                    .enableForegroundDispatch(this, pending_intent, null, null);

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Foreground dispatch must be turned off before the activity leaves the foreground; this
        // mirrors onResume.
        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);

    }

    @Override
    protected void onDestroy() {

        // clean up photos
        Util.deleteFileList(this.photos_c);

        // Pairs with Util.enableUsbFP in checkRequirements.
        if (Config.HAS_FINGERPRINT_READER)
            Util.disableUsbFP();

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Stored so that the getIntent calls below read the tag intent rather than the launch
        // intent.
        this.setIntent(intent);

        // The MIME type is read before the flags are changed; it tells processIntent whether the
        // tag holds a clock id or a user id.
        String mime_type = intent.getType();

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Only NDEF-discovered intents are handled; any other intent is stored but otherwise
        // ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(this.getIntent().getAction()))
            this.processIntent(this.getIntent(), mime_type);

    }

    /**
     * Can we submit clocking?
     *
     * @return  true/false
     */
    private boolean canSubmit() {
        // direction is set in onCreate, clock_id by preset or clock tag, and user_id by user tag
        // or staff login.
        return this.clock_id != null && this.user_id != null && this.direction != null;
    }

    /**
     * The first record of the first NDEF message is turned into text by casting each byte to a
     * char, so ASCII payloads pass through unchanged (bytes 0x31 0x32 give "12"). The MIME type
     * then moves a small state machine: clock tag first, then user tag.
     */
    void processIntent(Intent intent, String mime_type) {
        Parcelable[] raw_messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        // A dispatched intent without NDEF messages throws here instead of being ignored.
        if (raw_messages == null)
            throw new AssertionError();

        NdefMessage [] ndef_messages = new NdefMessage[raw_messages.length];

        for (int i = 0; i < raw_messages.length; i++)
            ndef_messages[i] = (NdefMessage) raw_messages[i];

        byte[] payload = ndef_messages[0].getRecords()[0].getPayload();

        if (payload != null) {
            StringBuilder tag = new StringBuilder();

            for (byte b : payload) tag.append((char) b);

            String nfc_id = tag.toString();

            if (this.direction.equals("unknown")) {
                this.debug.setTextColor(Config.THEME.getError());
                this.debug.setText(R.string.follow_instructions);
                Util.toastie(this, this.getString(R.string.select_direction));
            } else if (this.clock_id == null && "application/vnd.instacom.user_id".equals(mime_type)) {
                this.debug.setTextColor(Config.THEME.getError());
                this.debug.setText(R.string.follow_instructions);
                Util.toastie(this, this.getString(R.string.clock_tag_first));
            }
            // clock first
            else if (this.clock_id == null && "application/vnd.instacom.clock_id".equals(mime_type)) {
                // The clock tag is accepted only while clock_id is null; a second clock tag falls
                // through to the final branch.
                this.clock_id = nfc_id;
                instructions.setText(this.getString(R.string.tap_user_card, this.direction));
                txtGetStaffId.setVisibility(View.VISIBLE);
            }
            // then user
            else if (this.user_id == null && "application/vnd.instacom.user_id".equals(mime_type)) {
                this.user_id = nfc_id;
                this.handleUserId();
            }
            else {
                this.debug.setTextColor(Config.THEME.getError());
                this.debug.setText(R.string.follow_instructions);
            }
        }

    }

    /**
     * Try and get the NFC model from the local database and action the next step
     *
     * @param userId NFC id or user ID
     * @param nextAction String fingerprint/photo
     */
    private void getLocalNFCDetails(String userId, String nextAction) {

        // userId must parse as an int, or NumberFormatException is thrown. A model with an id
        // above 0 counts as found, and only then does nextAction run. Otherwise a progress dialog
        // shows, the calling thread sleeps three seconds and the lookup is retried once.
        this.nfcModel = nfcController.readOne(Integer.parseInt(userId));

        if (this.nfcModel.getId() > 0) {
            Log.i(Config.TAG, "getLocalNFCDetails NFC Model fetched: " + this.nfcModel.toString());
            this.nextAction(nextAction);
        } else {
            AlertDialog p_dialog = Dialog.progressDialog(this,
                    this.getString(R.string.fetching_tags));

            p_dialog.show();

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(Config.TAG,"Sleep interrupted: " + e.getMessage());
            }

            this.nfcModel = nfcController.readOne(Integer.parseInt(userId));

            p_dialog.dismiss();

            if (this.nfcModel.getId() > 0) {
                Log.i(Config.TAG, "GOT LocalNFCDetails NFC Model fetched: " + this.nfcModel);
                this.nextAction(nextAction);
            } else {
                Log.e(Config.TAG, "getLocalNFCDetails NFC Model still not found after wait for tag id: " + userId);
                Util.toastie(this, this.getString(R.string.scan_user_nfc_id));
            }
        }
    }

    /**
     * "checkFingerprint" starts fingerprint matching by ID number when a reader is fitted, or
     * photo matching against the user's server photo otherwise. "checkPhoto" only caches the
     * normalized photo URL for display beside the capture. Any other value, such as the empty
     * string from handleUserId, does nothing.
     */
    public void nextAction(String wish)
    {
        if (wish.equals("checkFingerprint"))
        {
            // has fingerprint reader
            if (Config.HAS_FINGERPRINT_READER) {
                Intent verify_id = new Intent(this, FingerprintWrapperActivity.class);
                verify_id.putExtra("id_number", this.nfcModel.getIdNumber());
                this.startActivityForResult(verify_id, MATCH_FINGERPRINT_BEFORE_CREATE);
            } else {
                this.userNFCPhoto = normalizePhotoUrl(this.nfcModel.getUserPhoto());

                Log.d(Config.TAG, "User photo: " + this.userNFCPhoto);
                // normalizePhotoUrl returns "" for a missing photo, so the isEmpty test is the
                // case that fires. The reset leaves clock_id at its default so that only the user
                // card needs tapping again.
                if (this.userNFCPhoto == null || this.userNFCPhoto.isEmpty()) {
                    this.user_id = null;
                    this.clock_id = DEFAULT_CLOCK_TAG_ID;
                    instructions.setText(R.string.verification_failed_start_over);
                } else {
                    Intent photo_match = new Intent(this, PhotoMatchActivity.class);
                    Log.d(Config.TAG, "Photo match: " + this.userNFCPhoto);
                    photo_match.putExtra("photoUrl", this.userNFCPhoto);
                    startActivityForResult(photo_match, PHOTO_MATCH_VERIFY);
                }
            }
        }

        if (wish.equals("checkPhoto"))
        {
            this.userNFCPhoto = normalizePhotoUrl(this.nfcModel.getUserPhoto());
            Log.e(Config.TAG, "User photo: " + this.userNFCPhoto);
        }
    }


    /**
     * Handle the user ID, verifying biometrics first where required
     */
    private void handleUserId()
    {
        // is biometric verification required?
        if (Config.CLOCKING_PRO_LICENSE && Config.CLOCKING_USE_BIOMETRICS) {
            // Biometric checking needs both the pro licence and the biometrics flag; the flow
            // continues in onActivityResult once the fingerprint or photo match returns.
            this.getLocalNFCDetails(this.user_id, "checkFingerprint");
        }
        else {
            this.nfcModel = this.nfcController.readOne(Integer.parseInt(user_id));
            if(nfcModel.getId() > 0) {
                Log.i(Config.TAG, "processIntent NFC Model fetched: " + this.nfcModel);

                // In sticky mode, a user already clocked this session is refused and user_id is
                // cleared so another user can tap.
                if (Config.CLOCKING_STICKY && this.userTags.contains(this.user_id)) {
                    this.user_id = null;
                    this.instructions.setTextColor(Config.THEME.getError());
                    this.instructions.setText(R.string.already_tagged);
                } else {
                    this.checkOptionalItems();
                }
            }
            else {
                // The user was not found locally. The wait-and-retry runs with an empty action,
                // which continues nothing even if the record appears, and user_id is cleared so
                // the card must be tapped again.
                this.getLocalNFCDetails(this.user_id, "");
                this.user_id = null;
                this.debug.setTextColor(Config.THEME.getError());
                this.debug.setText(R.string.please_try_again);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Photo capture result. Only an OK result carrying a file path changes the screen; a
        // cancel undoes the index increment and re-enables the button.
        if (requestCode == this.TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(Config.TAG, "PHOTO INDEX" + photo_index);
                if(intent.hasExtra("filePath")) {
                    this.take_photo.setVisibility(View.GONE);
                    this.submit.setVisibility(View.VISIBLE);
                    this.instructions.setText("");

                    File capture = new File(Objects.requireNonNull(intent.getStringExtra("filePath")));

                    // Because photo_index equals the list size here, this inserts at the end.
                    this.photos_c.add(photo_index,capture);

                    // Picasso scales the image to fit inside 2048 by 2048 and decodes it as
                    // RGB_565, which uses half the memory of ARGB_8888.
                    Picasso.get()
                            .load(this.photos_c.get(photo_index))
                            .resize(2048, 2048)
                            .centerInside()
                            .config(Bitmap.Config.RGB_565)
                            .into(this.localPhoto);

                    // Verify this photo
                    if ((Config.CLOCKING_PLUS_LICENSE || Config.CLOCKING_PRO_LICENSE) && Config.CLOCKING_PHOTO_VERIFY) {
                        Log.d(Config.TAG, "User photo: " + this.userNFCPhoto);
                        this.photoVerified = true;

                        this.mismatch.setVisibility(View.VISIBLE);

                        Log.d(Config.TAG, "User photo: " + this.userNFCPhoto);
                        if (this.userNFCPhoto != null && !this.userNFCPhoto.isEmpty()) {

                            this.srvPhoto.setVisibility(View.VISIBLE);

                            Picasso.get()
                                    .load(this.userNFCPhoto)
                                    .resize(2048, 2048)
                                    .centerInside()
                                    .config(Bitmap.Config.RGB_565)
                                    .into(this.srvPhoto);
                        }
                    }
                }
            }
            // if take photo is cancelled
            else {
                // reset photo index
                this.photo_index--;
                // re-enable take photo from users
                Config.THEME.setButtonState(this, this.take_photo, true);
            }
        }

        if (requestCode == this.MATCH_FINGERPRINT_BEFORE_CREATE) {
            Log.d(Config.TAG, " MATCH_FINGERPRINT_BEFORE_CREATE: check for required");
            // A cancelled fingerprint activity can return a null intent, so the verified extra
            // counts only when the intent exists, the extra is true and the result is OK.
            boolean val = intent != null && intent.getBooleanExtra("verified", false);
            if (resultCode == Activity.RESULT_OK && val) {
                this.biometricVerified = true;
                this.checkOptionalItems();
            } else {
                this.user_id = null;
                this.clock_id = DEFAULT_CLOCK_TAG_ID;
                instructions.setText(R.string.verification_failed_start_over);
            }

        } else if (requestCode == PHOTO_MATCH_VERIFY) {
            if (resultCode == Activity.RESULT_OK) {
                boolean is_match = intent.getBooleanExtra("photo_matched", false);

                if (is_match) {
                    this.biometricVerified = true;
                    this.checkOptionalItems();
                } else {
                    this.user_id = null;
                    this.clock_id = DEFAULT_CLOCK_TAG_ID;
                    instructions.setText(R.string.verification_failed_start_over);
                }

            } else {
                this.user_id = null;
                this.clock_id = DEFAULT_CLOCK_TAG_ID;
                instructions.setText(R.string.verification_failed_start_over);
            }
        } else if (requestCode == this.GET_NFC_ID_FROM_STAFF_LOGIN &&
                resultCode == Activity.RESULT_OK) {

            this.txtGetStaffId.setVisibility(View.GONE);

            // Starts as "" so a result without the extra is treated as a failed login;
            // getStringExtra can still yield null, which is why null is checked too.
            String nfc_id = "";
            if (intent.hasExtra("nfc_device_id"))
                nfc_id = intent.getStringExtra("nfc_device_id");

            this.user_id = nfc_id;

            if (this.user_id == null || this.user_id.isEmpty()) {
                this.debug.setTextColor(Config.THEME.getError());
                this.debug.setText(R.string.login_failed);
            } else {
                this.handleUserId();
            }
        }
        else if (requestCode == this.GET_NFC_ID_FROM_STAFF_LOGIN && resultCode == Activity.RESULT_CANCELED) {
            this.debug.setTextColor(Config.THEME.getError());

            if (intent != null && intent.hasExtra("error_message"))
                this.debug.setText(intent.getStringExtra("error_message"));
            else
                this.debug.setText(R.string.login_failed);

        }
    }

    /**
     * Decides whether a photo step is needed before submitting; with none, it submits at once. A
     * per-direction photo is skipped in sticky mode. Example: direction "out", CLOCKING_PHOTO_OUT
     * true and sticky off shows take_photo and prompts for a photo.
     */
    public void checkOptionalItems() {
        boolean skip_photo = true;

        // Step 3: Take photos
        if (this.direction.equals("in")) {
            if (Config.CLOCKING_PHOTO_IN) {
                if (!Config.CLOCKING_STICKY) {
                    this.take_photo.setVisibility(View.VISIBLE);
                    skip_photo = false;
                }
            }
        } else if (Config.CLOCKING_PHOTO_OUT) {
            if (!Config.CLOCKING_STICKY) {
                this.take_photo.setVisibility(View.VISIBLE);
                skip_photo = false;
            }
        }


        // Step 4: If photo taken, verify it?
        if (Config.CLOCKING_PRO_LICENSE && Config.CLOCKING_PHOTO_VERIFY) {
            if (!Config.CLOCKING_STICKY) {

                // Loads the user's record and caches the server photo URL, which the TAKE_PHOTO
                // result shows next to the capture.
                this.getLocalNFCDetails(this.user_id, "checkPhoto");

                // The photo step is forced here even when the direction has photos switched off;
                // photoVerified stays false until a photo is captured.
                this.photoVerified = false;
                this.take_photo.setVisibility(View.VISIBLE);
                skip_photo = false;

                this.getLocalNFCDetails(this.user_id, "checkPhoto");
            }
        }

        // skip_photo stays true only when neither step above applied; performClick then goes
        // straight to createOnServer.
        if (skip_photo)
            this.submit.performClick();
        else
            instructions.setText(R.string.please_take_photo);
    }

    /**
     * This function creates the clocking record on the server.
     */
    private void createOnServer() {

        // The timestamp is read from the device clock once, so the success message shows the same
        // value that was sent.
        this.debug.setText(R.string.sending);

        // Create basic POST body details
        final String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                new Date()).toString();

        // Create URL
        String url = Config.BASE_URL + "api/v3/clocking-strict";

        // The verification flags go as the strings "true" or "false", and every captured photo
        // goes under photo[] as image/jpeg. The device JWT is sent as a Bearer token.
        AndroidNetworking.upload(url)
                .addMultipartParameter("timestamp", timestamp)
                .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
                .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
                .addMultipartParameter("imei", Config.IMEI)
                .addMultipartParameter("clock_tag_id", this.clock_id)
                .addMultipartParameter("user_tag_id", this.user_id)
                .addMultipartParameter("biometric_verified", this.biometricVerified.toString())
                .addMultipartParameter("photo_verified", this.photoVerified.toString())
                .addMultipartParameter("photo_mismatch", this.photoMismatch.toString())
                .addMultipartParameter("direction", this.direction)
                .addMultipartFileList("photo[]", this.photos_c, "image/jpeg")
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        String user_name = "";
                        // The name stays blank when no user model was loaded.
                        if (StrictClockActivity.this.nfcModel != null)
                            user_name = StrictClockActivity.this.nfcModel.getName();
                        String combined_text;

                        if (StrictClockActivity.this.direction.equals("in"))
                            combined_text = StrictClockActivity.this.getString(R.string.clock_in_done, timestamp, user_name);
                        else
                            combined_text = StrictClockActivity.this.getString(R.string.clock_out_done, timestamp, user_name);

                        StrictClockActivity.this.displayResult(
                                combined_text,
                                "success");
                    }

                    @Override
                    public void onError(ANError error) {
                        // handle error
                        String error_msg = "Unknown error occurred";

                        // The error body is read as JSON with an error_msg field; a missing body,
                        // invalid JSON or a missing field leaves the generic message.
                        String error_body = error.getErrorBody();

                        if (error_body != null) {
                            try {
                                JSONObject jError = new JSONObject(error_body);
                                error_msg = jError.getString("error_msg");
                            } catch (JSONException ignored) {
                                // Silently dismiss
                            }
                        }

                        StrictClockActivity.this.displayResult(error_msg, "error");

                    }
                });

    }

    /**
     * Shows the server outcome in the instructions, in the info colour or the error colour for
     * "error", then resets the per-user state and leaves only logo and exit visible.
     */
    private void displayResult(String res, String type) {

        // set output text colour
        instructions.setTextColor(Config.THEME.getInfo());

        if (type.equals("error"))
            instructions.setTextColor(Config.THEME.getError());

        this.debug.setText("");
        instructions.setText(res);

        this.resetClocking();

        this.logo.setVisibility(View.VISIBLE);
        this.localPhoto.setVisibility(View.GONE);
        this.srvPhoto.setVisibility(View.GONE);
        this.submit.setVisibility(View.GONE);
        this.exit.setVisibility(View.VISIBLE);
    }

    /**
     * Sticky mode records the user in userTags, so a repeat tap is refused, and restarts the
     * five-minute timer, so each clocking postpones auto-exit. Otherwise exit is pressed after
     * 5000 ms. clock_id is kept, so the next user only taps a card.
     */
    private void resetClocking() {

        if (Config.CLOCKING_STICKY) {
            this.userTags.add(this.user_id);
            instructions.append("\n\nTag next user!");
            this.clickExit.cancel();
            this.clickExit.start();
        } else {
            new Handler().postDelayed(() -> StrictClockActivity.this.exit.performClick(), 5000);
        }

        this.photoMismatch = false;
        this.photoVerified = false;
        this.biometricVerified = false;

        this.user_id = null;
    }

    /**
     * Enables the fingerprint reader first, then checks the licence and NFC support; a missing
     * adapter closes the screen and skips the enabled check.
     */
    private void checkRequirements() {

        if (Config.HAS_FINGERPRINT_READER)
            Util.enableUsbFP();

        if (!Config.CLOCKING_LICENSE) {
            Util.toastie(this, this.getString(R.string.this_device_is_not_currently_licensed_for_clocking));
            this.finish();
        }

        if (this.mNfcAdapter == null) {
            Util.toastie(this, this.getString(R.string.this_device_doesn_t_support_nfc));
            this.finish();

            return;
        }

        // A present but disabled adapter does not close the screen; it opens the system NFC
        // settings so the user can turn it on.
        if (!mNfcAdapter.isEnabled()) {
            this.debug.setText(R.string.nfc_disabled);

            Util.toastie(this, this.getString(R.string.nfc_is_currently_disabled_please_enable_before_using_this_feature));

            this.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));

        } else
            this.debug.setText("");

    }

    /**
     * A helper function to correct a photo photoUrl.
     * Some photoUrls are relative to the server and some are absolute.
     *
     * @param photoUrl
     *          The photoUrl which needs to be sanitized/normalized
     *
     * @return string
     *          The updated photoUrl absolute path with link to the webserver.
     */
    private static String normalizePhotoUrl(final String photoUrl)
    {
        // Missing values become "" and absolute http or https URLs are returned unchanged. Other
        // values lose their leading slashes and are placed under static/images on BASE_URL, so
        // "/users/a.jpg" becomes BASE_URL + "static/images/users/a.jpg".
        if (photoUrl == null || photoUrl.isEmpty()) {
            return "";
        }

        if (photoUrl.startsWith("http://") || photoUrl.startsWith("https://")) {
            return photoUrl;
        }

        return Config.BASE_URL + "static/images/" + photoUrl.replaceAll("^/+", "");
    }
}
