/*
 * Runs the check-in screen for a person entering a site: it gathers a reason and a destination
 * from server-supplied lists, plus optional photos, barcodes, a voice note, typed details and an
 * identity number, and posts them as one multipart request to pac/new. An identity number can come
 * from a scan, from manual entry or from a decoded document. Once it is known, checkBiometrics
 * routes to fingerprint or photo matching, whose results come back through onActivityResult and
 * lead to check_registered. check_registered asks the server whether the visitor is already
 * registered and can end the check-in by itself, so the submit button is not the only way out.
 * Both paths either open a checklist screen or finish through exit, which hands printObject to
 * Util.accessEndActivity, and every captured file is deleted in onDestroy.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.device.PhotoMatchActivity;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.DecodeIdentificationDocument;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;

public class CheckInPersonActivity extends Activity {
    /**
     * Request codes for startActivityForResult. SCAN_BARCODE and SCAN_ID are also sent as the
     * "scan_type" extra, so one value both tells ScanWrapperActivity what to scan and selects the
     * branch in onActivityResult.
     */
    private final Integer TAKE_PHOTO = 0;
    private final Integer SCAN_BARCODE = 1;
    private final Integer SCAN_ID = 2;
    private final Integer BIO_METRIC_ID_VERIFY = 3;
    private final Integer PHOTO_MATCH_VERIFY = 4;
    /**
     * Running total of scanned barcodes, shown on the scan button. It starts at 0, the value of
     * TAKE_PHOTO, and grows by the count each scan reports.
     */
    private Integer barcode_count = TAKE_PHOTO;
    private EditText free_text;
    private EditText phone;
    private EditText name;
    private EditText from_company;
    private Button play;
    private Button stop;
    private Button record;
    private Button exit;
    private Button submit;
    private Button take_photo;
    private Button scan_barcode;
    private Button scan_id_doc;
    private MediaRecorder myAudioRecorder;
    /**
     * Path of the voice note. It is set in onCreate, replaced by the record handler's retry path,
     * and read by play, submit and onDestroy.
     */
    private String outputFile = null;
    private ImageView driver_photo;
    private AutoCompleteTextView reason_spin;
    private AutoCompleteTextView destination_spin;
    private TextView debug;
    private TextView message;
    /**
     * JPEG written from the photo decoded out of an identity document. It is uploaded as
     * sadl_photo on submit and as driver_photo in check_registered.
     */
    private File photoDL;
    /**
     * Every scanned barcode value joined by newlines and sent as the single "barcode" field.
     */
    private String barcode = "";
    /**
     * Checklist slug of the chosen reason, read from the reasons array when submit is pressed. It
     * stays as it was if that lookup fails.
     */
    private String overrideChecklistSlug = "";
    /**
     * Identity fields filled by a document scan, manual entry or the fingerprint result.
     * visitor_name comes only from a decoded document; the typed name is sent separately as
     * visitor_name_m.
     */
    private String visitor_id_number = "";
    private String visitor_id_type = "";
    private String visitor_name = "";
    private String license_expiry = "";
    private String license_gender = "";
    private String visitor_reason = "";
    private String visitor_code = ""; // type of the visitor
    private int staffId = 0; // id of the staff member
    /**
     * Decoded reason texts in the same order as reasons. They are used both to reject typed text
     * that is not in the list and to find the chosen reason's index at submit. The list is null
     * until get_reasons succeeds.
     */
    private ArrayList<String> reasonList;
    /**
     * Raw reasons array from the server; its indexes line up with reasonList, so an index found in
     * one is valid in the other.
     */
    private JSONArray reasons;
    /**
     * Player for the voice note. It is set to null after being stopped, so the record and stop
     * handlers can tell that nothing is playing.
     */
    private MediaPlayer m;
    /**
     * Decoded destination names used to reject typed text that is not in the list; null until
     * get_destinations succeeds.
     */
    private ArrayList<String> destinationList;

    /**
     * Captured photo files ordered by photo_index. They are uploaded as photo[] and deleted in
     * onDestroy.
     */
    List<File> photos_c = new ArrayList<>();

    /**
     * Index of the photo being taken. It starts at -1 so the first capture lands at 0, is raised
     * before the camera opens, and is lowered again if the camera is cancelled.
     */
    private Integer photo_index = -1;

    /**
     * True while scan_id_doc is hidden after a successful document scan, so a later photo mismatch
     * knows to show the button again.
     */
    private boolean scanIdHidden = false;

    /**
     * Data for a printed slip, filled from the pac/new response and passed to exit and to the
     * checklist screen. showInCompleteChecklist sets it to null.
     */
    private JSONObject printObject = new JSONObject();

    @Override
    protected void onDestroy() {
        // clean up
        Util.deleteFileList(photos_c);
        Util.deleteVoiceNote(outputFile);
        Util.deleteFile(photoDL);

        // The recorder is non-null only if recording started and was not stopped; releasing it
        // frees the microphone.
        if (myAudioRecorder != null) myAudioRecorder.release();
        // Undoes the enableUsbFP call made in onCreate.
        if (Config.HAS_FINGERPRINT_READER) Util.disableUsbFP();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Routes the back key through the exit button, so leaving always asks for confirmation
        // instead of closing at once.
        exit.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires all views and handlers, reads the optional intent extras and starts both list
        // downloads. The reason and destination fields cannot be filled until those downloads
        // return.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_person);

        // Paired with disableUsbFP in onDestroy.
        if (Config.HAS_FINGERPRINT_READER)Util.enableUsbFP();

        debug = (TextView) findViewById(R.id.txtDebug);
        free_text = (EditText) findViewById(R.id.free_text);
        phone = (EditText) findViewById(R.id.visitor_phone);
        name = (EditText) findViewById(R.id.visitor_name);
        TextView name_label = (TextView) findViewById(R.id.txtInstructionText);
        TextView phone_label = (TextView) findViewById(R.id.phone_label);
        TextView text_label = (TextView) findViewById(R.id.free_label);
        take_photo = (Button) findViewById(R.id.photo_button);
        scan_barcode = (Button) findViewById(R.id.barcode_button);
        scan_id_doc = (Button) findViewById(R.id.scan_id_license);
        driver_photo = (ImageView) findViewById(R.id.driver_photo);
        play = (Button) findViewById(R.id.play);
        stop = (Button) findViewById(R.id.stop);
        record = (Button) findViewById(R.id.record);
        exit = (Button) findViewById(R.id.exit);
        submit = (Button) findViewById(R.id.submit);
        reason_spin = (AutoCompleteTextView) findViewById(R.id.reason);
        destination_spin = (AutoCompleteTextView) findViewById(R.id.destination);
        message = (TextView) findViewById(R.id.message);
        from_company = (EditText) findViewById(R.id.company);
        TextView company_label = (TextView) findViewById(R.id.company_label);

        // Buttons and text take the configured theme's states and colours; typed input uses the
        // primary colour, which sets it apart from the labels.
        Config.THEME.setButtonStates(this, new View[]{take_photo, scan_barcode, scan_id_doc, exit, submit, record, stop, play}, true);
        Config.THEME.setTextColours(this, new View[]{text_label, phone_label, name_label, company_label, message}, Config.THEME.getDefault());
        Config.THEME.setTextColours(this, new View[]{free_text, phone, name, from_company, reason_spin, destination_spin}, Config.THEME.getPrimary());

        // Sets a value in the shared Config, so anything that reads Config.CUSTOM_LABEL_HEADER
        // later sees "pac".
        Config.CUSTOM_LABEL_HEADER = "pac";



        Intent intent = getIntent();

        // The extras are optional. Without them staffId stays 0 and the visitor strings stay "",
        // and both server requests still send those values.
        if (intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0);
        }

        if (intent.hasExtra("visitor_code")) {
            visitor_code = intent.getStringExtra("visitor_code");
        }

        if (intent.hasExtra("visitor_reason")) {
            visitor_reason = intent.getStringExtra("visitor_reason");
        }



        // Reasons and destinations are fetched from the API
        get_reasons();
        // Both requests run at the same time, each with its own progress dialog. If either fails,
        // the activity finishes.
        get_destinations();


        // Interim listener that get_reasons replaces once the reasons load. Losing focus with text
        // that is not exactly one of the decoded reasons blanks the field, so only list values can
        // reach submit.
        reason_spin.setOnFocusChangeListener((v, hasFocus) -> {
            // When focus is lost check that the text field
            // has valid values.
            if (hasFocus) {
                // Display the list of items
                reason_spin.showDropDown();
            } else if (!reasonList.contains(Html.decode(reason_spin.getText().toString()))) {
                // Example: typing "Deliv" and tapping elsewhere clears the field unless "Deliv" is
                // itself a reason.
                reason_spin.setText("");
            }
        });

        // Hides the keyboard after a pick from the list, since the value is then complete.
        reason_spin.setOnItemClickListener((parent, view, position, id) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(reason_spin.getWindowToken(), 0);
        });

        // Same rule for destinations; get_destinations replaces this listener later.
        destination_spin.setOnFocusChangeListener((v, hasFocus) -> {
            // When focus is lost check that the text field
            // has valid values.
            if (hasFocus) {
                // Display the list of items
                destination_spin.showDropDown();
            } else if (!destinationList.contains(Html.decode(destination_spin.getText().toString()))) {
                destination_spin.setText("");
            }
        });

        destination_spin.setOnItemClickListener((parent, view, position, id) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(destination_spin.getWindowToken(), 0);
        });

        // The ID scan button stays only if the ID module is on or the custom module is "CIT". That
        // is also the setup in which submit insists on an ID number.
        if (!Config.PAC_ID_MODULE && !Config.VAC_CUSTOM_MODULE.equals("CIT")) {
            scan_id_doc.setVisibility(View.GONE);
        }

        // With voice notes on, only record starts enabled; stop and play unlock as the record,
        // stop and play cycle moves on.
        if (!Config.PAC_VOICE_MODULE) {
            play.setVisibility(View.GONE);
            stop.setVisibility(View.GONE);
            record.setVisibility(View.GONE);
        } else {
            stop.setEnabled(false);
            play.setEnabled(false);
        }

        // Hides every typed field at once. Submit's name and notes checks are also skipped when
        // this module is off.
        if (!Config.PAC_TEXT_MODULE) {
            text_label.setVisibility(View.GONE);
            free_text.setVisibility(View.GONE);
            name_label.setVisibility(View.GONE);
            phone_label.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
            from_company.setVisibility(View.GONE);
            company_label.setVisibility(View.GONE);
        }

        if (!Config.PAC_BARCODE_MODULE) {
            scan_barcode.setVisibility(View.GONE);
        }


        message.setText("");
        // Unique to each screen through the millisecond timestamp and kept in the app's external
        // music folder; nothing is written until recording starts.
        outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recording" + System.currentTimeMillis() + ".3gp").getAbsolutePath();


        record.setOnClickListener(v -> {
            try {
                message.setText(getString(R.string.recording_started));

                // Stops any playback first so the player and the recorder do not use the file at
                // the same time.
                if (m != null && m.isPlaying()) {
                    m.stop();
                    m.release();
                    m = null;
                }
                // Deletes the previous take so that a new recording replaces it.
                Util.deleteVoiceNote(outputFile);

                // MediaRecorder needs this order: source, then format, then encoder and file, then
                // prepare and start. Calling them out of order throws IllegalStateException.
                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                myAudioRecorder.setOutputFile(outputFile);
                myAudioRecorder.prepare();
                myAudioRecorder.start();
                // Play stays off while recording, because the file is still being written.
                play.setEnabled(false);
                play.setText(R.string.play);
            } catch (IOException e) {
                Log.e(Config.TAG, "Error preparing MediaRecorder: "+e.getMessage());
            } catch (Exception e) {
                Util.deleteVoiceNote(outputFile);
                play.setEnabled(false);
                outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recording" + System.currentTimeMillis() + ".3gp").getAbsolutePath();
                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                myAudioRecorder.setOutputFile(outputFile);
                try {
                    myAudioRecorder.prepare();
                    myAudioRecorder.start();
                } catch (IOException ioe) {
                    Log.e(Config.TAG, "Error preparing MediaRecorder: "+ioe.getMessage());
                }

            }

            // Reached on every path, so once record has been pressed it stays locked until stop is
            // used.
            record.setEnabled(false);
            stop.setEnabled(true);


        });

        // Ends playback or recording, whichever is active, and unlocks record and play.
        stop.setOnClickListener(v -> {
            try {
                message.setText(getString(R.string.record_message_stopped));
                if (m != null && m.isPlaying()) {
                    m.stop();
                    m.release();
                    m = null;
                }
                // Null when nothing was recording, for example when stop ends a replay.
                if (myAudioRecorder != null) {
                    myAudioRecorder.stop();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                }

                record.setEnabled(true);
                stop.setEnabled(false);
                play.setEnabled(true);
                // When the play label reads "Replay", it is reset to the plain play label.
                if (play.getText().equals("Replay")) {
                    play.setEnabled(true);

                    play.setText(R.string.play);
                    record.setEnabled(true);
                }
            } catch (Exception e) {
                Log.e(Config.TAG, "Error preparing MediaRecorder: "+e.getMessage());
                if (play.getText().equals("Replay")) {
                    play.setEnabled(true);

                    play.setText(R.string.play);
                    record.setEnabled(true);
                    stop.setEnabled(false);
                }
            }
        });

        // Each press builds a new MediaPlayer on outputFile. Record is unlocked so a new take can
        // start, and starting one stops this player first.
        play.setOnClickListener(v -> {
            message.setText(getString(R.string.playing_recorded_message));
            m = new MediaPlayer();
            record.setEnabled(true);
            play.setEnabled(false);
            try {
                m.setDataSource(outputFile);
                m.prepare();
            } catch (IOException e) {
                Log.e(Config.TAG, "Error preparing MediaRecorder: "+e.getMessage());
                m.release();
                m = null;
                return;
            }

            m.start();

            // Play unlocks again only when playback reaches the end.
            m.setOnCompletionListener(mp -> play.setEnabled(true));

            // Once the label shows replay, stop is enabled so playback can be cut short.
            play.setText(R.string.replay);
            if (play.getText().equals("Replay")) {
                stop.setEnabled(true);

            }

        });


        scan_barcode.setOnClickListener(v -> {
            // updateFocus runs first, so the dropdown focus listeners check their text before the
            // scanner covers the screen.
            updateFocus();
            Log.d(Config.TAG, "Scan BARCODE clicked!");
            Intent scanBarcode = new Intent(this, ScanWrapperActivity.class);
            // multi_scan lets the scanner return several codes at once; how many comes back as
            // barcode_count.
            scanBarcode.putExtra("multi_scan", true);
            scanBarcode.putExtra("scan_type", SCAN_BARCODE);
            startActivityForResult(scanBarcode, SCAN_BARCODE);


        });

        scan_id_doc.setOnClickListener(v -> {
            Log.d(Config.TAG, "Scan ID clicked!");
            updateFocus();

            // When manual input is allowed, a dialog offers a choice between scanning and typing.
            // Otherwise an RG360 device always uses manual entry and every other device goes
            // straight to the scanner.
            if (Config.PAC_MANUAL_ID_INPUT) {
                Dialog.scanOrManualDialog(CheckInPersonActivity.this, response -> {
                    if (response.equals("manual")) {
                        getIDNumber();
                    } else {
                        Intent scanBarcode1 = new Intent(this, ScanWrapperActivity.class);
                        scanBarcode1.putExtra("scan_type", SCAN_ID);
                        startActivityForResult(scanBarcode1, SCAN_ID);
                    }
                });
            } else {
                if (Config.DEVICE.equals("RG360")) {
                    getIDNumber();
                } else {
                    Intent scanBarcode = new Intent(this, ScanWrapperActivity.class);
                    scanBarcode.putExtra("scan_type", SCAN_ID);
                    startActivityForResult(scanBarcode, SCAN_ID);
                }
            }


        });
        take_photo.setOnClickListener(v -> {
            updateFocus();
            // The button stays disabled until the camera returns, so a double tap cannot raise
            // photo_index twice.
            take_photo.setEnabled(false);
            photo_index += 1;
            Intent takePhoto = new Intent(this, CameraWrapperActivity.class);
            startActivityForResult(takePhoto, TAKE_PHOTO);
        });

        // The confirmation answer arrives asynchronously; finish runs only when the user confirms.
        exit.setOnClickListener(v -> Dialog.confirmDialog(CheckInPersonActivity.this, getString(R.string.cancel_transaction), getString(R.string.really_want_to_exit), confirmed -> {
            if (confirmed) finish();
        }));

        // Validates the form, uploads the whole check-in, then picks the follow-up from the
        // response: a checklist, an incomplete-checklist warning or success.
        submit.setOnClickListener(v -> {

            // The index is -1 if the text is not a listed reason. getJSONObject(-1) then throws
            // JSONException and overrideChecklistSlug keeps its previous value.
            int pos = reasonList.indexOf(Html.decode(reason_spin.getText().toString()));
            try {
                overrideChecklistSlug = reasons.getJSONObject(pos).getString("entry_checklist_slug");
            } catch (JSONException e) {
                Log.e(Config.TAG, "Error getting checklist slug: " + e.getMessage());
            }

            // Turning focusable off and touch focus back on drops focus from both dropdowns while
            // keeping them tappable.
            reason_spin.setFocusable(false);
            destination_spin.setFocusable(false);
            reason_spin.setFocusableInTouchMode(true);
            destination_spin.setFocusableInTouchMode(true);
            if (reason_spin == null || reason_spin.getText().toString().isEmpty()) {
                toastie(getString(R.string.please_select_a_reason_for_entry));
                return;
            }
            if (destination_spin == null || destination_spin.getText().toString().isEmpty()) {
                toastie(getString(R.string.please_select_a_destination));
                return;
            }

            Log.d(Config.TAG, "QUESTIONS"+Config.PAC_QUESTION_MODULE+" LICENSE"+Config.QUESTIONS_LICENSE);

            // The checks run in this order. With the text module and mandatory notes on, name and
            // notes each need at least 5 characters. "CIT" always needs an ID. Otherwise ID-only
            // needs an ID, text-only needs a name, and both modules together need an ID. Example:
            // text on, ID off, notes optional: the name "Al" passes and "A" is rejected.
            String visitorNameManual = name.getText().toString();
            if (Config.PAC_TEXT_MODULE && Config.PAC_TEXT_NOTE_MANDATORY && visitorNameManual.length() < 5) {
                toastie(getString(R.string.name_is_a_required_field));
                return;
            }
            if (Config.PAC_TEXT_MODULE) {
                String notes = free_text.getText().toString();
                if (Config.PAC_TEXT_NOTE_MANDATORY && notes.length() < 5) {
                    toastie(getString(R.string.notes_is_a_required_field));
                    return;
                }

            }
            // An ID counts as present only with at least 2 characters, so a one-character ID is
            // treated like none.
            if (Config.VAC_CUSTOM_MODULE.equals("CIT") && (visitor_id_number.isEmpty() || visitor_id_number.length() < 2)) {
                    toastie(getString(R.string.id_required));
                    return;
            }
            if (Config.PAC_ID_MODULE && !Config.PAC_TEXT_MODULE && (visitor_id_number.isEmpty() || visitor_id_number.length() < 2)) {
                toastie(getString(R.string.id_required));
                return;
            }
            if (Config.PAC_TEXT_MODULE && !Config.PAC_ID_MODULE && (visitorNameManual.isEmpty() || visitorNameManual.length() < 2)) {
                toastie(getString(R.string.name_is_a_required_field));
                return;
            }
            if (Config.PAC_TEXT_MODULE && Config.PAC_ID_MODULE && (visitor_id_number.isEmpty() || visitor_id_number.length() < 2)) {
                toastie(getString(R.string.id_required));
                return;
            }

            // The button is locked and relabelled while the request runs; only onError puts it
            // back.
            final AlertDialog pDialog = Dialog.progressDialog(this, getString(R.string.checking_in));
            pDialog.show();
            submit.setText(R.string.sending);
            Config.THEME.setButtonState(this, submit, false);

            // The date in the key uses the fixed Johannesburg zone, whatever the device zone sent
            // as "timezone". Calendar.MONTH is zero-based, so month index 2 becomes "03", and day
            // 5 becomes "05".
            TimeZone tz = TimeZone.getTimeZone("Africa/Johannesburg");
            Calendar calendar = Calendar.getInstance(tz);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String date_str = calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", month + 1) + "-" + String.format(Locale.ENGLISH, "%02d", day);
            // roll is between 1 and 1000. It goes into the hashed string together with a fixed
            // salt and the date, and is also sent as "number" next to the MD5 result.
            int roll = new Random().nextInt(1000) + 1;
            String secret_key = "PAC_SECRET_SALT_PLACEHOLDER " + roll + " " + date_str;
            String passed_key = Util.md5(secret_key);
            String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ArrayList<File> photos = new ArrayList<>();
            ArrayList<File> driver_photos = new ArrayList<>();
            ArrayList<File> voice_notes = new ArrayList<>();
            // Copies the captured photos into the upload list in capture order.
            for (int i = 0; i < photos_c.size(); i++) {
                Log.d(Config.TAG,"Putting photo: "+i);
                photos.add(photos_c.get(i));
            }

            // Attached only when a document scan produced a photo that was written to disk.
            if (photoDL != null && photoDL.exists()) {
                driver_photos.add(photoDL);
            }

            // Attached only if a recording exists; the path is set in onCreate whether or not
            // anything was recorded.
            File file = new File(outputFile);
            if (file.exists()) {
                voice_notes.add(file);
            }

            boolean requiresReg = Config.PAC_REQUIRES_REGISTRATION;
            // Estate or campus visitors whose code is set and is not "Tenant" are sent with
            // requires_reg "0", whatever the config says. The same rule makes check_registered
            // skip.
            if ((Config.PAC_ESTATE_VISITOR_CODES || Config.PAC_CAMPUS_VISITOR_CODES) && !visitor_code.isEmpty() && !visitor_code.equals("Tenant")) {
                requiresReg = false;
            }

            // access_granted is always sent as "1"; the server's reply carries its own
            // access_granted, which is checked below.
            AndroidNetworking.upload(Config.BASE_URL + "pac/new")
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .addMultipartParameter("imei", Config.IMEI)
                    .addMultipartParameter("mobile", Config.MSISDN)
                    .addMultipartParameter("gps_long", Config.GPS_LONG + "")
                    .addMultipartParameter("gps_lat", Config.GPS_LAT + "")
                    .addMultipartParameter("sim_serial", Config.SIM_ID)
                    .addMultipartParameter("passed_key", passed_key)
                    .addMultipartParameter("source", "androidapp")
                    .addMultipartParameter("access_granted", "1")
                    .addMultipartParameter("number", roll + "")
                    .addMultipartParameter("notes", free_text.getText().toString())
                    .addMultipartParameter("reason", reason_spin.getText().toString())
                    .addMultipartParameter("destination", destination_spin.getText().toString())
                    .addMultipartParameter("visitor_name", visitor_name)
                    .addMultipartParameter("visitor_name_m", visitorNameManual)
                    .addMultipartParameter("visitor_phone", phone.getText().toString())
                    .addMultipartParameter("company", from_company.getText().toString())
                    .addMultipartParameter("visitor_id_type", visitor_id_type)
                    .addMultipartParameter("visitor_id_num", visitor_id_number)
                    .addMultipartParameter("license_expiry", license_expiry)
                    .addMultipartParameter("license_gender", license_gender)
                    .addMultipartParameter("barcode", barcode)
                    .addMultipartParameter("version", Config.APP_VERSION)
                    .addMultipartParameter("batt_lvl", Config.BATT_LVL.toString())
                    .addMultipartParameter("requires_reg", !requiresReg ? "0" : "1")
                    .addMultipartParameter("timestamp", timestamp)
                    .addMultipartParameter("timezone", TimeZone.getDefault().getID())
                    .addMultipartParameter("staff_id", String.valueOf(staffId))
                    .addMultipartParameter("visitor_code", visitor_code)
                    .addMultipartParameter("visitor_reason", visitor_reason)
                    .addMultipartParameter("language_code", Config.LANGUAGE_CODE)

                    .addMultipartFileList("voice_note", voice_notes)
                    .addMultipartFileList("sadl_photo", driver_photos)
                    .addMultipartFileList("photo[]", photos)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject object) {
                            pDialog.dismiss();
                            Log.d(Config.TAG, "object: " + object.toString());
                            String logId = "";
                            // log_id is required. Without it the check-in ends as an error even
                            // though the server answered.
                            try {
                                logId = object.getString("log_id");
                            } catch (JSONException e) {
                                Log.e(Config.TAG, "Error parsing log_id: " + e.getMessage());
                                logId = "";
                                exit("error", getString(R.string.could_not_parse_server_response));
                                return;
                            }
                            try {
                                // Only the expired-ID code is acted on here. A missing
                                // access_granted is just logged and processing continues.
                                int accessGranted = object.getInt("access_granted");
                                if (accessGranted == AccessGranted.NO_ID_EXPIRED_INT) {
                                    exit("error", getString(R.string.id_document_expired));
                                    return;
                                }
                            } catch (JSONException e) {
                                Log.e(Config.TAG, "Error parsing access_granted: " + e.getMessage());
                            }
                            try {
                                // Prefers the name decoded from the document over the typed one.
                                // Phone and company are added only when filled.
                                if (visitor_name.isEmpty()) {
                                    printObject.put("visitor_name", name.getText().toString());
                                } else {
                                    printObject.put("visitor_name", visitor_name);
                                }

                                if (!phone.getText().toString().isEmpty()) {
                                    printObject.put("visitor_phone", phone.getText().toString());
                                }
                                if (!from_company.getText().toString().isEmpty()) {
                                    printObject.put("company", from_company.getText().toString());
                                }
                                printObject.put("reason", reason_spin.getText().toString());
                                printObject.put("destination", destination_spin.getText().toString());

                            } catch (JSONException e) {
                                Log.e(Config.TAG, "Error creating JSON object for printing: " + e.getMessage());
                            }

                            // Slug choice: a reason with no slug ("" or "null") uses the default
                            // slug. A reason's own slug is used only with the question module on;
                            // otherwise slug stays "" and no checklist runs. Example: reason slug
                            // "x" with the question module off gives "", so the checklist is
                            // skipped.
                            if (Config.CHECKLIST_LICENSE) {
                                String slug = "";
                                boolean do_checklist = true;
                                if ("".equals(overrideChecklistSlug) || "null".equals(overrideChecklistSlug)) {
                                    slug = Config.PAC_CHECKLIST_SLUG;
                                } else {
                                    if (Config.PAC_QUESTION_MODULE) {
                                        slug = overrideChecklistSlug;
                                    }
                                }
                                // A log_id of "0" drops the checklist unless
                                // PAC_REGISTERED_CHECKLIST is set.
                                if (logId.equals("0") && !Config.PAC_REGISTERED_CHECKLIST) {
                                    slug = null;
                                }

                                // check is between 1 and 1000, so check < 500 holds for 499 of the
                                // values. With random checklists on, about half of check-ins skip
                                // the checklist.
                                int check = new Random().nextInt(1000) + 1;
                                Log.d(Config.TAG, "Random number: " + check + " and " + Config.PAC_RANDOM_CHECKLIST.toString());
                                if (Config.PAC_RANDOM_CHECKLIST && check < 500) {
                                    do_checklist = false;
                                }


                                if (do_checklist && slug != null && !slug.isEmpty()) {
                                    Intent questions = new Intent(CheckInPersonActivity.this, SinglePageChecklistActivity.class);
                                    questions.putExtra("container", "PACin");
                                    // logId must be numeric for Long.parseLong; instanceId ties
                                    // the checklist to this log entry.
                                    questions.putExtra("instanceId", Long.parseLong(logId));
                                    questions.putExtra("slug", slug);
                                    questions.putExtra("attached", true);
                                    questions.putExtra("resumed", false);
                                    questions.putExtra("print_object", printObject.toString());
                                    startActivity(questions);
                                    // also update the checklist slug of this entry
                                    Util.accessUpdateChecklistSlug("pac", logId, "in", slug);
                                    finish();
                                } else {
                                    // No checklist ran. If one is required, the check-in ends as a
                                    // warning instead of a success.
                                    if (Config.PAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                                        showInCompleteChecklist();
                                    } else {
                                        exit("success", getString(R.string.checked_in_successfully));
                                    }
                                }

                            } else {
                                if (Config.PAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                                    showInCompleteChecklist();
                                } else {
                                    exit("success", getString(R.string.checked_in_successfully));
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // Puts the submit button back before anything else, then always ends
                            // through exit with the server's "error" text when it can be read.
                            pDialog.dismiss();
                            String errorMsg = "Could not determine error message!";
                            // Sets the debug text to the theme's error colour.
                            debug.setTextColor(Config.THEME.getError());
                            Config.THEME.setButtonState(CheckInPersonActivity.this, submit, true);
                            submit.setText(R.string.submit);
                            try {
                                Log.e(Config.TAG, "error.getErrorBody() " + anError.getErrorBody());
                                JSONObject error = new JSONObject(anError.getErrorBody());
                                errorMsg = error.getString("error");
                                // A 401 is shown with the person_banned prefix. Escaped "\n"
                                // sequences in the server text become real line breaks, and "ALLOW
                                // ACCESS - YES" in the text turns the error into a warning.
                                if (anError.getErrorCode() == 401) {
                                    if (errorMsg.contains("\\n")) {
                                        errorMsg = errorMsg.replace("\\n","\n");
                                    }
                                    if (errorMsg.contains("ALLOW ACCESS - YES")) {
                                        exit("warn", getString(R.string.person_banned)+errorMsg);
                                    } else {
                                        exit("error", getString(R.string.person_banned)+errorMsg);
                                    }
                                } else {
                                    exit("error", errorMsg);
                                }

                            } catch (NullPointerException | JSONException e) {
                                // A null or non-JSON body, or one with no "error" key, ends here
                                // with the default message.
                                Log.e(Config.TAG, "Error parsing error response ", e);
                                exit("error", errorMsg);
                            }
                        }
                    });

        });

    }

    /**
     * Clears focus from every input and moves it to the root layout. This fires the dropdown focus
     * listeners, which blank any text not in the list, and hides the keyboard before another
     * screen takes over or a result is handled.
     */
    private void updateFocus() {
        debug.clearFocus();
        reason_spin.clearFocus();
        destination_spin.clearFocus();
        name.clearFocus();
        free_text.clearFocus();
        phone.clearFocus();
        from_company.clearFocus();
        View root = findViewById(R.id.checkInLayout);
        root.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }

        Log.d(Config.TAG,"Focus has been updated as follows" + free_text.isFocused() +" "+ name.isFocused() +" "+ reason_spin.isFocused() +" "+ destination_spin.isFocused() +" "+ root.isFocused());

    }

    /**
     * The single exit point for outcomes. This screen passes "success", "warn" or "error" as
     * state, with printObject as the print data.
     */
    public void exit(String state, String message) {
        Util.accessEndActivity(this, "pac", state, message, printObject);
    }

    private void getIDNumber() {
        // Manual ID entry. An empty number changes nothing; any other unlocks submit, shows the
        // number on the scan button and starts the biometric checks.
        Dialog.getIdNumber(CheckInPersonActivity.this, idData -> {

            visitor_id_number = idData.idNumber;
            visitor_id_type = idData.idType;

            if (!visitor_id_number.isEmpty()) {
                Config.THEME.setButtonState(this, submit, true);
                scan_id_doc.setText(visitor_id_number);
                checkBiometrics();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Dispatches on requestCode. The barcode and ID-scan branches ignore results that are not
        // RESULT_OK, while the photo and biometric branches handle failure themselves.
        Log.d(Config.TAG,"Result Code: "+resultCode+" RequestCode: "+requestCode);
        // Refocuses first, so any half-typed dropdown text is checked on return.
        updateFocus();
        if (requestCode == TAKE_PHOTO) {
            take_photo.setEnabled(true);
            if (resultCode == RESULT_OK) {
                if (intent.hasExtra("filePath")) {
                    // Example with MAXIMUM_PHOTOS 2: indexes 0 and 1 show "1 of 3" and "2 of 3".
                    // Index 2 shows maximum reached and leaves the button off, so at most
                    // MAXIMUM_PHOTOS + 1 photos are taken.
                    if (photo_index < Config.MAXIMUM_PHOTOS) {
                        take_photo.setText(getApplicationContext().getString(R.string.photos_captured, photo_index + 1, Config.MAXIMUM_PHOTOS + 1));
                    } else {
                        take_photo.setText(R.string.maximum_reached);
                        take_photo.setEnabled(false);
                    }

                    File capture = new File(Objects.requireNonNull(intent.getStringExtra("filePath")));
                    // Inserts at photo_index. While every earlier capture was stored and every
                    // cancel undone, that index equals the list size, so photos stay in capture
                    // order.
                    photos_c.add(photo_index, capture);
                }
            } else {
                // A cancelled camera undoes the increment made by the click, so the next photo
                // reuses this index.
                photo_index -= 1;
            }
        } else if (requestCode == SCAN_BARCODE && resultCode == RESULT_OK) {
            byte[] barcodeBytes = intent.getByteArrayExtra("barcodeBytes");
            // a 720 byte barcode is a driver's license
            if (barcodeBytes != null && barcodeBytes.length == 720) {
                toastie(getString(R.string.please_don_t_scan_driver_s_license));
                return;
            }
            // Appends with newline separators: scans "A" then "B" give "A\nB".
            String new_bar_code = intent.getStringExtra("barcode");
            // Defaults to 1 when the scanner sends no count; a multi-scan adds its full count.
            Integer count = intent.getIntExtra("barcode_count", 1);

            if (barcode.isEmpty()) {
                barcode = new_bar_code;
            } else {
                barcode = barcode + "\n" + new_bar_code;
            }

            barcode_count = barcode_count + count;
            scan_barcode.setText(getApplicationContext().getString(R.string.barcodes_captured, barcode_count));

        } else if (requestCode == SCAN_ID && resultCode == RESULT_OK) {
            try {
                String barcode = intent.getStringExtra("barcode");
                byte[] byteArray = intent.getByteArrayExtra("barcodeBytes");

                // Decoding is asynchronous; everything below runs in its callback.
                DecodeIdentificationDocument.decodeAsync(CheckInPersonActivity.this, barcode, byteArray, idInfo -> {
                    // A result is accepted only with both an ID number and a name. Anything else
                    // marks the scan as failed and locks submit.
                    if ((idInfo != null && idInfo.getIdNumber() != null && idInfo.getName() != null)) {
                        Log.d(Config.TAG, "ID: " + idInfo);

                        visitor_id_type = idInfo.getIdType();

                        // Any document type other than "Barcode" fills all the identity fields,
                        // shows them in debug, hides the scan button and stores the photo. A plain
                        // "Barcode" result keeps only the number.
                        if (idInfo.getIdNumber() != null && !"Barcode".equals(visitor_id_type)) {
                            scanIdHidden = true;
                            scan_id_doc.setVisibility(View.INVISIBLE);
                            submit.setEnabled(true);
                            visitor_id_number = idInfo.getIdNumber();
                            visitor_name = idInfo.getName();
                            license_expiry = idInfo.getDriversLicenseExpiry();
                            license_gender = idInfo.getGender();
                            String driver_info = String.format("Name:%s\r\nGender:%s\r\nID: %s\n\rExpiry: %s\n", visitor_name, license_gender, visitor_id_number, license_expiry);

                            debug.setText(driver_info);

                            Bitmap bmp = idInfo.getPhoto();
                            if (bmp != null) {
                                driver_photo.setImageBitmap(bmp);
                                driver_photo.setVisibility(View.VISIBLE);

                                ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewMain);
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                // Writes the bitmap as a full-quality JPEG to a temp file, so it
                                // can go with both server requests; a failure is only logged.
                                try {
                                    photoDL = Util.createTempImageFile(this);
                                    TimeUnit.SECONDS.sleep(1);
                                    FileOutputStream out = new FileOutputStream(photoDL);
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                    out.close();
                                } catch (IOException | InterruptedException e) {
                                    Log.e(Config.TAG, "Error saving driver photo: " + e.getMessage());
                                }
                            }
                            submit.setEnabled(true);


                            // The identity is now known, so verification and the registration
                            // check start without waiting for submit.
                            checkBiometrics();
                            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewMain);
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        } else if (idInfo.getIdNumber() != null && "Barcode".equals(visitor_id_type)) {
                            visitor_id_number = idInfo.getIdNumber();
                            scan_id_doc.setText(visitor_id_number);
                            submit.setEnabled(true);
                            checkBiometrics();
                        }
                    } else {
                        // The button loses its enabled state and shows the scan error in the error
                        // colour, so the failure is visible before another attempt.
                        submit.setEnabled(false);
                        scan_id_doc.setText(R.string.scan_error);
                        scan_id_doc.setTextColor(Config.THEME.getError());
                    }
                });
            } catch (Exception e) {
                Log.e(Config.TAG, "Error decoding ID", e);
                // If decoding throws before the callback, the scanner is reopened for another
                // attempt.
                Intent scanBarcode = new Intent(this, ScanWrapperActivity.class);
                scanBarcode.putExtra("scan_type", SCAN_ID);
                startActivityForResult(scanBarcode, SCAN_ID);
            }

        } else if (requestCode == BIO_METRIC_ID_VERIFY) {
            // On success, the fingerprint result supplies the ID number the reader returns, the
            // type is set to the ID-number label, and check_registered follows. On failure, submit
            // is locked.
            boolean verified = resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("verified", false);
            if (verified) {
                visitor_id_number = intent.getStringExtra("id_number");
                visitor_id_type = getString(R.string.id_num);
                check_registered();
            } else {
                Config.THEME.setButtonState(this, submit, false);
                scan_id_doc.setText(R.string.scan_error);
                scan_id_doc.setTextColor(Config.THEME.getError());
            }
        } else if (requestCode == PHOTO_MATCH_VERIFY) {
            // A failed photo match undoes the document scan: the scan button is shown again and
            // the photo hidden, so another scan or manual entry can be made. Submit stays locked
            // until then.
            boolean photo_matched = resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("photo_matched", false);
            if (photo_matched) {
                check_registered();
            } else {
                if (scanIdHidden) {
                    debug.setText(R.string.photo_mismatch);
                    scan_id_doc.setVisibility(View.VISIBLE);
                    driver_photo.setVisibility(View.GONE);
                    scanIdHidden = false;
                }
                submit.setEnabled(false);
                scan_id_doc.setText(R.string.scan_error);
                scan_id_doc.setTextColor(Config.THEME.getError());
            }

        }
    }

    /**
     * Asks the server whether the identified visitor is already registered. A response with log_id
     * ends the check-in here, possibly through a checklist, without the submit button being
     * pressed.
     */
    void check_registered() {

        // If PAC estate or campus, and visitor_code is not Tenant then skip the registered check
        if ((Config.PAC_ESTATE_VISITOR_CODES || Config.PAC_CAMPUS_VISITOR_CODES) && !visitor_code.isEmpty() && !visitor_code.equals("Tenant")) {
            return;
        }
        final AlertDialog pDialog = Dialog.progressDialog(this, getString(R.string.checking_registration));

        pDialog.show();
        String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        String url;

        url = Config.BASE_URL + "pac/check-registered.json";



        ArrayList<File> drivers_license_photo = new ArrayList<>();
        // The document photo is sent only when a scan produced one.
        if (photoDL != null) {
            drivers_license_photo.add(photoDL);
        }
        AndroidNetworking.upload(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addMultipartParameter("timezone", TimeZone.getDefault().getID())
                .addMultipartParameter("timestamp", timestamp)
                .addMultipartParameter("visitor_id_number", visitor_id_number)
                .addMultipartParameter("visitor_id_type", visitor_id_type)
                .addMultipartParameter("license_expiry", license_expiry)
                .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
                .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
                .addMultipartParameter("mobile_number", Config.MSISDN)
                .addMultipartParameter("sim_card_id", Config.SIM_ID)
                .addMultipartParameter("version", Config.APP_VERSION)
                .addMultipartParameter("imei", Config.IMEI)
                .addMultipartParameter("staff_id", String.valueOf(staffId))
                .addMultipartParameter("visitor_code", visitor_code)
                .addMultipartParameter("visitor_reason", visitor_reason)
                .addMultipartParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .addMultipartParameter("language_code", Config.LANGUAGE_CODE)
                .addMultipartFileList("driver_photo", drivers_license_photo, "image/jpeg")

                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        Log.d(Config.TAG, "response: " + response.toString());
                        String logId;
                        // This local overrideChecklistSlug shadows the field. Here the slug comes
                        // from the server's entry_checklist_override, not from the chosen reason.
                        String overrideChecklistSlug;

                        // Both keys are required; if either is missing the check-in ends as an
                        // error.
                        try {
                            logId = response.getString("log_id");
                            overrideChecklistSlug = response.getString("entry_checklist_override");
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing log_id: " + e.getMessage());
                            logId = "";
                            overrideChecklistSlug = "";
                            exit("error", getString(R.string.could_not_parse_server_response));
                            return;
                        }
                        try {
                            int accessGranted = response.getInt("access_granted");
                            if (accessGranted == AccessGranted.NO_ID_EXPIRED_INT) {
                                exit("error", getString(R.string.id_document_expired));
                                return;
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing access_granted: " + e.getMessage());
                        }

                        // Either checklist license enables checklists here, unlike submit, which
                        // checks CHECKLIST_LICENSE alone.
                        if (Config.CHECKLIST_PRO_LICENSE || Config.CHECKLIST_LICENSE) {
                            boolean do_checklist = true;

                            int check = new Random().nextInt(1000) + 1;
                            Log.d(Config.TAG, "Random number: " + check + " and " + Config.PAC_RANDOM_CHECKLIST.toString());
                            if (Config.PAC_RANDOM_CHECKLIST && check < 500) {
                                do_checklist = false;
                            }


                            // The default slug is replaced by a non-empty, non-"null" override
                            // only with the question module on, then dropped entirely unless
                            // PAC_REGISTERED_CHECKLIST is set. Unlike in submit, log_id is not
                            // consulted.
                            String slug = Config.PAC_CHECKLIST_SLUG;
                            if (!(overrideChecklistSlug.isEmpty()) && !"null".equals(overrideChecklistSlug) &&
                                Config.PAC_QUESTION_MODULE) {
                                slug = overrideChecklistSlug;
                            }
                            if (!Config.PAC_REGISTERED_CHECKLIST) {
                                slug = null;
                            }
                            Log.d(Config.TAG, "Config.PAC_CHECKLIST_SLUG: " + slug);
                            if (do_checklist && slug != null && !slug.isEmpty()) {
                                // No print_object is passed to the checklist on this path.
                                toastie(getString(R.string.visitor_is_registered));
                                Intent questions = new Intent(CheckInPersonActivity.this, SinglePageChecklistActivity.class);
                                questions.putExtra("container", "PACin");
                                questions.putExtra("instanceId", Long.parseLong(logId));
                                questions.putExtra("slug", slug);
                                questions.putExtra("attached", true);
                                questions.putExtra("resumed", false);
                                startActivity(questions);
                                Util.accessUpdateChecklistSlug("pac", logId, "in", slug);
                                finish();
                            } else {
                                if (Config.PAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                                    showInCompleteChecklist();
                                } else {
                                    exit("success", getString(R.string.checked_in_successfully));
                                }
                            }

                        } else {

                            // Without checklist licenses, a success message gains "\nContact: name
                            // (phone)" when the contact name and phone are both non-empty and not
                            // "null".
                            if (Config.PAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                                showInCompleteChecklist();
                            } else {
                                String message = getString(R.string.access_granted);
                                try {
                                    String contact_name = response.getString("contact_name");
                                    String contact_phone = response.getString("contact_phone");
                                    if (!contact_name.equals("null") && !contact_name.isEmpty() && !contact_phone.isEmpty() && !contact_phone.equals("null")) {
                                        message += "\nContact: " + contact_name + " (" + contact_phone + ")";
                                    }
                                } catch (JSONException e) {
                                    Log.e(Config.TAG, "Error parsing JSON ", e);
                                }
                                exit("success", message);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Only closes the dialog; the form stays open for a normal submit.
                        pDialog.dismiss();
                    }
                });
    }

    private void showInCompleteChecklist() {
        // Clears printObject first so nothing is handed over for printing, then ends with a
        // warning that the required checklist did not run.
        printObject = null;
        exit("warn", getString(R.string.check_in_incomplete)
                +"\n\n"+getString(R.string.required_checklist_config_message));
    }

    /**
     * Loads the reason list. On success it fills reasons, reasonList and the dropdown adapter; on
     * failure it shows a toast and closes the screen.
     */
    public void get_reasons() {

        final AlertDialog pDialog = Dialog.progressDialog(this, getString(R.string.getting_reasons_for_entry));
        pDialog.show();
        AndroidNetworking.get(Config.BASE_URL + "pac/reasons.json?imei=" + Config.IMEI + "&language_code=" + Config.LANGUAGE_CODE)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("GetReasons")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            reasons = response.getJSONArray("reasons");
                            reasonList = new ArrayList<>();
                            String[] reason_array = new String[reasons.length()];
                            for (int i = 0; i < reasons.length(); i++) {
                                // Decoded, so the list matches what the user sees and what the
                                // focus check and submit compare against.
                                reason_array[i] = Html.decode(reasons.getJSONObject(i).getString("reason"));
                                reasonList.add(Html.decode(reasons.getJSONObject(i).getString("reason")));
                            }

                            AutoCompleteTextView editTextPlaceDropDown =
                                    (AutoCompleteTextView)findViewById(R.id.reason);

                            // The adapter is subclassed only to recolour each row's text with the
                            // theme's secondary colour.
                            ArrayAdapter<String> reason_adapter =
                                    new ArrayAdapter<String>(CheckInPersonActivity.this,
                                            android.R.layout.select_dialog_item, android.R.id.text1, reason_array) {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            View view = super.getView(position, convertView, parent);

                                            TextView tv = view.findViewById(android.R.id.text1);
                                            if (tv != null) {
                                                Config.THEME.setTextColour(getContext(), tv, Config.THEME.getSecondary());
                                            }
                                            return view;
                                        }
                                    };

                            // A threshold of 1 shows suggestions after one typed character.
                            editTextPlaceDropDown.setThreshold(1);
                            editTextPlaceDropDown.setAdapter(reason_adapter);

                            // Replaces the listener set in onCreate. This version also hides the
                            // keyboard on focus, so the user picks from the list.
                            editTextPlaceDropDown.setOnFocusChangeListener((v, hasFocus) -> {
                                // When focus is lost check that the text field
                                // has valid values.
                                if (hasFocus) {
                                    // Display the list of items
                                    editTextPlaceDropDown.showDropDown();
                                    closeKeyboard(editTextPlaceDropDown);
                                }  else if (!reasonList.contains(Html.decode(editTextPlaceDropDown.getText().toString()))) {
                                    editTextPlaceDropDown.setText("");
                                }
                            });

                            // Tapping a field that already has focus causes no focus change, so
                            // clicks open the list as well.
                            editTextPlaceDropDown.setOnClickListener(view -> editTextPlaceDropDown.showDropDown());

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing JSON response: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        pDialog.dismiss();
                        Util.toastie(CheckInPersonActivity.this, getString(R.string.no_configuration_access_p));
                        finish();
                    }
                });
    }

    /**
     * Same pattern as get_reasons, but only the decoded names are kept; the raw array is not
     * stored, because nothing per destination is read later.
     */
    public void get_destinations() {
        final AlertDialog pDialog = Dialog.progressDialog(this, getString(R.string.getting_destinations_for_entry));
        pDialog.show();
        AndroidNetworking.get(Config.BASE_URL + "pac/destinations.json?imei=" + Config.IMEI + "&language_code=" + Config.LANGUAGE_CODE)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("GetDestination")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            JSONArray destinations = response.getJSONArray("destinations");
                            String[] array = new String[destinations.length()];
                            destinationList = new ArrayList<>();
                            for (int i = 0; i < destinations.length(); i++) {
                                array[i] = Html.decode(destinations.getJSONObject(i).getString("destination"));
                                destinationList.add(Html.decode(destinations.getJSONObject(i).getString("destination")));
                            }

                            AutoCompleteTextView editTextPlaceDropDown =
                                    (AutoCompleteTextView)findViewById(R.id.destination);

                            ArrayAdapter<String> reason_adapter =
                                    new ArrayAdapter<String>(CheckInPersonActivity.this,
                                            android.R.layout.select_dialog_item, android.R.id.text1, array) {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            View view = super.getView(position, convertView, parent);

                                            TextView tv = view.findViewById(android.R.id.text1);
                                            if (tv != null) {
                                                Config.THEME.setTextColour(getContext(), tv, Config.THEME.getSecondary());
                                            }
                                            return view;
                                        }
                                    };

                            editTextPlaceDropDown.setThreshold(1);
                            editTextPlaceDropDown.setAdapter(reason_adapter);

                            editTextPlaceDropDown.setOnFocusChangeListener((v, hasFocus) -> {
                                // When focus is lost check that the text field
                                // has valid values.
                                if (hasFocus) {
                                    // Display the list of items
                                    editTextPlaceDropDown.showDropDown();
                                    closeKeyboard(editTextPlaceDropDown);
                                } else if (!destinationList.contains(Html.decode(editTextPlaceDropDown.getText().toString()))) {
                                    editTextPlaceDropDown.setText("");
                                }
                            });

                            editTextPlaceDropDown.setOnClickListener(view -> editTextPlaceDropDown.showDropDown());

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing JSON response: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Util.toastie(CheckInPersonActivity.this, getString(R.string.no_configuration_access_p));
                        finish();
                    }
                });
    }

    public void closeKeyboard(View v) {
        Log.d(Config.TAG, "CLOSE KB clicked");
        // The window token of v decides which window loses the keyboard.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * verify the visitor biometrically when enabled,
     * otherwise check the registration directly
     */
    public void checkBiometrics() {
        // Biometrics run when enabled or with the "CIT" custom module, and a fingerprint reader
        // takes priority over face matching.
        if (Config.PAC_USE_BIOMETRICS || "CIT".equals(Config.CUSTOM_MODULE)) {
            if (Config.HAS_FINGERPRINT_READER) {
                useFingerprint();
            } else {
                useFacialRecognition();
            }
        } else {
            check_registered();
        }
    }
    /**
     * fetch the biometric user, if the user has a photo, match it against the visitor
     */
    private void useFacialRecognition() {
        // The ID number is upper-cased for the lookup. A thumbnail with PAC_USE_BIOMETRICS on
        // leads to a photo match. No thumbnail, biometrics off (as in the "CIT" case) or a request
        // error leads straight to check_registered.
        AndroidNetworking.get(Config.BASE_URL + "api/v2/biometric-user/?id-number=" + visitor_id_number.toUpperCase() + "&language_code="+Config.LANGUAGE_CODE)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String photo_url;
                        try {
                            photo_url = response.getJSONObject("data").getString("thumbnail");

                            if (Config.PAC_USE_BIOMETRICS && !photo_url.isEmpty()) {
                                Intent photo_match = new Intent(CheckInPersonActivity.this, PhotoMatchActivity.class);
                                photo_match.putExtra("photoUrl", photo_url);
                                startActivityForResult(photo_match, PHOTO_MATCH_VERIFY);
                            } else {
                                check_registered();
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing JSON response: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG,"USER DOESN'T HAVE PHOTO");
                        check_registered();
                    }
                });
    }

    /**
     * use attached fingerprint reader
     */
    private void useFingerprint() {
        // The reader screen receives the expected ID number, and its result comes back under
        // BIO_METRIC_ID_VERIFY.
        Intent verify_id = new Intent(this, FingerprintWrapperActivity.class);
        verify_id.putExtra("id_number", visitor_id_number);
        startActivityForResult(verify_id, BIO_METRIC_ID_VERIFY);
    }

    /**
     * Shorthand for Util.toastie bound to this activity.
     */
    private void toastie(String message) {
        Util.toastie(this, message);
    }

}
