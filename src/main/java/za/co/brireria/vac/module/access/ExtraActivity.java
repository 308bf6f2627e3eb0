/*
 * Collects the extra check-in details for a vehicle access log and sends them to the server. The
 * details are optional photos, free barcodes, passenger ID scans, and the driver's ID or licence,
 * which is either scanned and decoded or typed in. Each capture runs in a child activity started
 * with startActivityForResult, and onActivityResult folds its result into this activity's fields
 * and file lists. Once an ID number is known, checkBiometrics can keep submit disabled until a
 * fingerprint or photo-match activity reports back. doUpdate posts everything as one multipart
 * request, deletes the temporary files on success and hands log_id, the checklist slug override
 * and the print object to the next configured step or to an end screen.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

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
import za.co.brireria.vac.module.questions.QuestionBarcode;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.ResultActivity;

public class ExtraActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so every
     * code must be distinct; the scanner codes are also sent as the "scan_type" extra so the
     * scanner knows which mode it was opened in.
     */
    private static final int SCAN_BARCODE = 1;
    private static final int SCAN_LICENSE_CARD = 2;
    private static final int TAKE_PHOTO = 3;
    private static final int SCAN_PASSENGER = 4;
    /**
     * Boxed Integers; comparing them with the int requestCode unboxes them, so the comparison is
     * by value.
     */
    private final Integer MATCH_ID_BIO = 5;
    private final Integer PHOTO_MATCH_VERIFY = 6;
    private Button btnExit;
    /**
     * Insertion position in photos_c for the next capture. It starts at -1 so the first click
     * makes it 0, is incremented before the camera opens and is decremented when the camera
     * returns without RESULT_OK.
     */
    private Integer photo_index = -1;
    private TextView debug;
    private String log_id;
    private Button license_card_button, scan_barcode, photo_button;
    private ImageView driver_photo;
    /**
     * Running total across scan sessions, adding the count reported by each multi-scan.
     */
    private Integer barcode_count = 0;

    // Result file lists.
    private final List<File> photos_c = new ArrayList<>();
    private final List<File> photos_dl = new ArrayList<>();
    /**
     * JPEG written from the decoded ID's photo bitmap, uploaded as "driver_photo"; it stays null
     * when no bitmap was decoded.
     */
    private File photoDL;

    // Stores user information.
    private String license_name = "", license_id_number = "", id_type = "", barcode = "";
    private String license_gender = "", license_expiry = "", license_number = "";
    /**
     * Sent as "0" unless doUpdate replaces it with the text field's content under the passenger or
     * registered-passenger settings.
     */
    private String passengers = "0";
    /**
     * Newline-separated numbered entries built from passenger scans, e.g. "[1] first\n[2]
     * second\n", sent as "occupants".
     */
    private String passenger_list = "";

    private EditText edtPassengers;
    private ImageView status;
    private Button submit_button;
    /**
     * Forwarded to the next activity and used in place of Config.VAC_CHECKLIST_SLUG unless it is
     * empty or the literal text "null".
     */
    private String overrideChecklistSlug = "";
    /**
     * Numbers the passenger entries; only answered scans increment it.
     */
    private int scannedPassengers = 0;
    /**
     * JSON carried between the check-in steps: parsed from the incoming "print_object" extra,
     * given "visitor_name" after upload and passed on as a string.
     */
    private JSONObject printObject = new JSONObject();

    @Override
    public void onBackPressed() {
        // Routes the back key through the exit button so that the same confirm, delete and cancel
        // path runs.
        btnExit.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extra);

        debug = (TextView) findViewById(R.id.txtDebug);
        status = (ImageView) findViewById(R.id.status);
        driver_photo = (ImageView) findViewById(R.id.driver_photo);
        license_card_button = (Button) findViewById(R.id.scanLicenseCard);
        edtPassengers = (EditText) findViewById(R.id.num_passengers);
        scan_barcode = (Button) findViewById(R.id.scan_barcode);
        ImageButton scan_passengers = (ImageButton) findViewById(R.id.scan_passengers);
        photo_button = (Button) findViewById(R.id.photo_button);

        btnExit = (Button) findViewById(R.id.exit);
        submit_button = (Button) findViewById(R.id.submit);

        // Enables every control at start; later steps disable and re-enable individual buttons as
        // captures are in progress.
        Config.THEME.setButtonStates(this, new View[]{
                license_card_button,
                scan_barcode,
                photo_button,
                scan_passengers,
                submit_button,
                btnExit
        }, true);

        Intent myIntent = getIntent(); // gets the previously created intent
        // Identifies the access record; it is sent with the update, used to cancel the check-in
        // and parsed as a long for the checklist.
        log_id = myIntent.getStringExtra("log_id");

        if (myIntent.hasExtra("override_checklist_slug")) {
            overrideChecklistSlug = myIntent.getStringExtra("override_checklist_slug");
        }

        if (myIntent.hasExtra("print_object")) {
            final String printObjectString = myIntent.getStringExtra("print_object");
            Log.i(Config.TAG, "Print object string: " + printObjectString);

            // A parse failure is only logged, which leaves printObject as the empty object created
            // at the field.
            if (printObjectString != null && !printObjectString.isEmpty()) {
                try {
                    this.printObject = new JSONObject(printObjectString);
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Error parsing print object: " + e.getMessage());
                }
            }
        }

        // Each capture control is hidden when its module is off in Config.
        if (!Config.PHOTO_MODULE) {
            photo_button.setVisibility(View.GONE);
        }

        if (!Config.VAC_SCAN_PASSENGERS_IN) {
            scan_passengers.setVisibility(View.GONE);
        }

        if (!Config.VAC_BARCODE_MODULE) {
            scan_barcode.setVisibility(View.GONE);
        }

        if (!Config.PASSENGER_IN_MODULE) {
            // With the passenger module off, the field, its label and the passenger scan button
            // are all hidden, even if VAC_SCAN_PASSENGERS_IN is on.
            edtPassengers.setVisibility(View.GONE);

            // Hide label too.
            TextView passengersLabel = (TextView)findViewById(R.id.num_passengers_label);
            passengersLabel.setVisibility(View.GONE);

            // Hide passenger scan.
            scan_passengers.setVisibility(View.GONE);
        }

        if (!Config.VAC_MANUAL_ID_INPUT && !Config.SADL_MODULE && !Config.VAC_REQUIRE_DRIVERS_LICENSE && !Config.VAC_REQUIRES_REG_DRIVER) {
            // The licence button stays visible if any one of these four settings is on.
            license_card_button.setVisibility(View.GONE);
        }

        // Take photo.
        photo_button.setOnClickListener(v -> {
            // Photo and submit are disabled while the camera is open; the TAKE_PHOTO branch of
            // onActivityResult re-enables both.
            Config.THEME.setButtonStates(this, new View[]{photo_button, submit_button}, false);

            photo_index++;
            Intent takePhoto = new Intent(this, CameraWrapperActivity.class);
            startActivityForResult(takePhoto, TAKE_PHOTO);
        });

        // Scan barcodes.
        scan_barcode.setOnClickListener(v -> {
            Log.d(Config.TAG, "Scan BARCODE clicked!");

            // Clears focus from the passenger count field before leaving the screen.
            updateFocus();

            Intent scanBarcode = new Intent(this, ScanWrapperActivity.class);
            // multi_scan lets the scanner return several codes at once, with their number in the
            // "barcode_count" extra.
            scanBarcode.putExtra("multi_scan", true);
            scanBarcode.putExtra("scan_type", SCAN_BARCODE);
            startActivityForResult(scanBarcode, SCAN_BARCODE);
        });

        // Scan passenger barcode.
        scan_passengers.setOnClickListener(v -> {
            Log.d(Config.TAG, "Scan Passengers clicked!");

            updateFocus();

            // Reuses the question barcode screen with placeholder "na" ids and required set to
            // false; the answer returns in "response" and an optional "fileList".
            Intent scanPassenger = new Intent(this, QuestionBarcode.class);
            scanPassenger.putExtra("question_id", "na");
            scanPassenger.putExtra("questionText", getString(R.string.please_the_passenger_s_id));
            scanPassenger.putExtra("question_options", "ID_DOCUMENT");
            scanPassenger.putExtra("container_type", "na");
            scanPassenger.putExtra("container_id", "na");
            scanPassenger.putExtra("required", false);
            startActivityForResult(scanPassenger, SCAN_PASSENGER);
        });

        // Scan license barcode.
        license_card_button.setOnClickListener(v -> {
            Log.d(Config.TAG, "Scan ID clicked!");

            updateFocus();

            // With manual input enabled, a dialog chooses between typed entry and a scan that
            // carries the "sadl" flag. Otherwise one specific Config.DEVICE value always uses
            // typed entry, and every other device scans with "pdf417_only".
            if (Config.VAC_MANUAL_ID_INPUT) {
                Dialog.scanOrManualDialog(this, response -> {
                    if (response.equals("manual")) {
                        getIDNumber();
                    } else {
                        Intent scanBarcode = new Intent(this, ScanWrapperActivity.class);
                        scanBarcode.putExtra("sadl", true);
                        scanBarcode.putExtra("scan_type", SCAN_LICENSE_CARD);
                        startActivityForResult(scanBarcode, SCAN_LICENSE_CARD);
                    }
                });
            } else {
                // No manual entry.  Just scan license.
                if (Config.DEVICE.equals("RG360")){
                    getIDNumber();
                } else {
                    Intent scanBarcode = new Intent(this, ScanWrapperActivity.class);
                    scanBarcode.putExtra("pdf417_only", true);
                    scanBarcode.putExtra("scan_type", SCAN_LICENSE_CARD);
                    startActivityForResult(scanBarcode, SCAN_LICENSE_CARD);
                }
            }
        });

        // exit if clicked.
        btnExit.setOnClickListener(v -> {
            Dialog.confirmDialog(this,
                    getString(R.string.cancel_transaction),
                    getString(R.string.really_want_to_exit),
                    confirmed -> {
                        // Only a confirmed exit deletes the temporary files and cancels the
                        // "vac_in" entry for this log before finishing; declining leaves the
                        // screen as it was.
                        if (confirmed) {
                            // Delete any files.
                            Util.deleteFileList(photos_c);
                            Util.deleteFileList(photos_dl);
                            Util.deleteFile(photoDL);

                            // Cancel the check-in.
                            Util.accessCancel("vac", log_id, "vac_in");
                            finish();
                        }
                    }
            );
        });

        // Submit_button if clicked.
        submit_button.setOnClickListener(v -> doUpdate());
    }

    private void updateFocus() {
        // Moves focus from the passenger field to the content root.
        edtPassengers.clearFocus();
        View view1 = this.findViewById(android.R.id.content);
        view1.requestFocus();
    }

    private void getIDNumber() {
        // A manual entry sets only the ID number and type. The name, gender, expiry and licence
        // number keep their current values, which are empty unless a scan filled them. An empty
        // number leaves the button text alone and skips biometrics.
        Dialog.getIdNumber(this, idData -> {
            license_id_number = idData.idNumber;
            id_type = idData.idType;

            if (!license_id_number.isEmpty()) {
                license_card_button.setText(license_id_number);
                checkBiometrics();
            }
        });
    }

    /****
     * This submits the user data to the server.  This submission contains taken photos and scanned
     * licenses.
     */
    void doUpdate() {
        //check if license capture has been done if set required
        if (Config.VAC_REQUIRE_DRIVERS_LICENSE
                && (license_id_number.isEmpty()
                || id_type.isEmpty())) {
            // When a licence is required, both the ID number and its type must be set. Manual
            // entry sets both from the dialog, and a scan sets both from the decoded document.
            Dialog.infoDialog(this,
                    getString(R.string.license_required),
                    getString(R.string.please_scan_a_valid_license_before_proceeding));
            return;
        }

        // The progress dialog and the disabled, relabelled submit button block a second send. Only
        // the generic error branch of onError turns the button back on as retry.
        final AlertDialog dialog = Dialog.progressDialog(this, getString(R.string.uploading));
        dialog.show();

        Config.THEME.setButtonState(this, submit_button, false);
        submit_button.setText(R.string.sending);

        // Date key.
        String date_str;
        {
            // The date is taken in the Johannesburg time zone. Calendar.MONTH is zero-based, so
            // month index 2 is written as "03", and day 5 is padded to "05".
            TimeZone tz = TimeZone.getTimeZone("Africa/Johannesburg");
            Calendar calendar = Calendar.getInstance(tz);
            int mYear = calendar.get(Calendar.YEAR);
            int mMonth = calendar.get(Calendar.MONTH);
            int mDay = calendar.get(Calendar.DAY_OF_MONTH);
            date_str = mYear + "-" + String.format(Locale.ENGLISH, "%02d", mMonth + 1) + "-" + String.format(Locale.ENGLISH, "%02d", mDay);
        }

        // roll is between 1 and 1000. It is sent as "number", and the MD5 of the fixed prefix,
        // roll and date text is sent as "passed_key".
        int roll = new Random().nextInt(1000) + 1;

        String secret_key = "SECRET_SALT_PLACEHOLDER " + roll + " " + date_str;
        String key = Util.md5(secret_key);

        // Setup the Driver's Photo.
        ArrayList<File> drivers_license_photo = new ArrayList<>();
        // The driver_photo part is an empty list when no ID photo was decoded, otherwise a single
        // file.
        if (photoDL != null) {
            drivers_license_photo.add(photoDL); // DL
        }

        //if user input, voice note or question modules...then access_granted = 0
        String access_granted = "0";
        // access_granted is "1" only when the user input, voice note and question modules are all
        // off, since any of them means further steps follow.
        if (!Config.USER_INPUT_MODULE && !Config.VOICE_NOTE_MODULE && !Config.VAC_QUESTION_MODULE) {
            access_granted = "1";
        }

        //Override passengers if allowed and if required
        if (Config.PASSENGER_IN_MODULE || (Config.VAC_REGISTERED_REQUIRES_PASSENGERS && Config.VAC_REQUIRES_REGISTRATION)) {
            // Raw text of the field, sent as is, with no number parsing.
            passengers = edtPassengers.getText().toString();
        }

        AndroidNetworking.upload(Config.BASE_URL + "vac/update_extras")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addMultipartParameter("log_id", log_id)
                .addMultipartParameter("imei", Config.IMEI)
                .addMultipartParameter("number", Integer.toString(roll))
                .addMultipartParameter("passed_key", key)
                .addMultipartParameter("source", "androidapp")

                .addMultipartParameter("license_name", license_name)
                .addMultipartParameter("license_id_number", license_id_number)
                .addMultipartParameter("license_id_type", id_type)
                .addMultipartParameter("license_gender", license_gender)
                .addMultipartParameter("license_expiry", license_expiry)
                .addMultipartParameter("license_number", license_number)
                .addMultipartParameter("barcode", barcode)
                .addMultipartParameter("passengers", passengers)
                .addMultipartParameter("occupants", passenger_list)
                .addMultipartParameter("access_granted", access_granted)
                .addMultipartParameter("require_registered_driver", String.valueOf(Config.VAC_REQUIRES_REG_DRIVER))
                .addMultipartParameter("language_code", Config.LANGUAGE_CODE)

                .addMultipartFileList("photo[]", photos_c, "image/jpeg")
                .addMultipartFileList("passenger_dl[]", photos_dl, "image/jpeg")
                .addMultipartFileList("driver_photo", drivers_license_photo, "image/jpeg")

                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The temporary files are deleted before the next step is chosen, so no
                        // later screen relies on them.
                        dialog.dismiss();

                        // Delete any files.
                        Util.deleteFileList(photos_c);
                        Util.deleteFileList(photos_dl); //delete passenger license.
                        Util.deleteFile(photoDL);

                        try {
                            // visitor_name is added for later screens and for the end screen's
                            // print data.
                            printObject.put("visitor_name", license_name);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error adding visitor name to print object: " + e.getMessage());
                        }

                        //expired ID.
                        try {
                            // An expired-ID code ends the flow with an error. A response without
                            // access_granted is logged and the flow continues.
                            int accessGranted = response.getInt("access_granted");
                            if (accessGranted == (AccessGranted.NO_ID_EXPIRED_INT)) {
                                Util.accessEndActivity(ExtraActivity.this,
                                        "vac",
                                        "error",
                                        getString(R.string.id_document_expired),
                                        null);
                                return;
                            }
                        } catch (JSONException e1) {
                            Log.e(Config.TAG, "Error parsing access_granted: " + e1.getMessage());
                        }

                        // Check if user input module enabled.
                        if (Config.USER_INPUT_MODULE || Config.VOICE_NOTE_MODULE) {
                            // The first matching branch decides the next step: user input or voice
                            // note, then trailer scan, then question module, then an end screen.
                            Intent user_input = new Intent(ExtraActivity.this, UserInputActivity.class);
                            user_input.putExtra("log_id", log_id);
                            user_input.putExtra("override_checklist_slug", overrideChecklistSlug);
                            user_input.putExtra("print_object", printObject.toString());
                            startActivity(user_input);
                            finish();
                        } else  if (Config.VAC_TRAILER_IN_MODULE || Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN) {
                            Intent input = new Intent(ExtraActivity.this, CheckInTrailerActivity.class);
                            input.putExtra("log_id", log_id);
                            input.putExtra("override_checklist_slug", overrideChecklistSlug);
                            input.putExtra("print_object", printObject.toString());
                            startActivity(input);
                            finish();
                        } else if (Config.VAC_QUESTION_MODULE) {
                            boolean do_checklist = true;

                            // Randomly skip the checklist when configured.
                            int check = new Random().nextInt(1000) + 1;
                            Log.d(Config.TAG, "Random number: " + check + " and " + Config.VAC_RANDOM_CHECKLIST.toString());
                            if (Config.VAC_RANDOM_CHECKLIST && check < 500) {
                                do_checklist = false;
                            }
                            // The override wins unless it is "" or "null"; for example, an
                            // override of "null" falls back to Config.VAC_CHECKLIST_SLUG.
                            String slug = (!("".equals(overrideChecklistSlug)) && (!"null".equals(overrideChecklistSlug))) ? overrideChecklistSlug : Config.VAC_CHECKLIST_SLUG;

                            if ((do_checklist) && (slug != null) && (!slug.isEmpty())) {
                                Intent questions = new Intent(ExtraActivity.this, SinglePageChecklistActivity.class);
                                questions.putExtra("container", "VACin");
                                // log_id must be numeric text here, since it is parsed as a long.
                                questions.putExtra("instanceId", Long.parseLong(log_id));
                                questions.putExtra("slug", slug);
                                questions.putExtra("attached", true);
                                questions.putExtra("resumed", false);
                                questions.putExtra("print_object", printObject.toString());

                                startActivity(questions);
                                // Records which slug was used for the "in" checklist of this log.
                                Util.accessUpdateChecklistSlug("vac", log_id, "in", slug);
                                finish();
                            } else if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                                showInCompleteChecklist();
                            } else {
                                exitSuccessfully(getString(R.string.vehicle_checked_in_successfully));
                            }
                        } else if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                            showInCompleteChecklist();
                        } else {
                            exitSuccessfully(getString(R.string.vehicle_checked_in_successfully));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // The message defaults to the banned text and is replaced by the "error"
                        // field of a JSON error body. A null or non-JSON body keeps the default.
                        dialog.dismiss();

                        // Debugging..
                        Log.e(Config.TAG, "ERROR CODE: " + error.getErrorCode() + " " + error.getErrorBody());
                        String errorMsg = getString(R.string.person_banned);

                        try {
                            JSONObject errorObject = new JSONObject(error.getErrorBody());
                            errorMsg = errorObject.getString("error");
                        } catch (JSONException | NullPointerException je) {
                            String stackTrace = Log.getStackTraceString(je);
                            Log.e(Config.TAG, "Error parsing error response: " + stackTrace);
                        }

                        // A 401 whose message contains "ALLOW ACCESS - YES" ends with a warning
                        // that keeps the print data; any other 401 shows an error result. A 403
                        // shows a warning result, and other failures stay on this screen offering
                        // retry.
                        if (error.getErrorCode() == 401) {
                            if (errorMsg.contains("ALLOW ACCESS - YES")) {
                                Util.accessEndActivity(ExtraActivity.this, "vac", "warn", getString(R.string.person_banned) + errorMsg, printObject);
                            } else {
                                Intent resultActivity = new Intent(ExtraActivity.this, ResultActivity.class);
                                resultActivity.putExtra("state", "error");
                                resultActivity.putExtra("message", errorMsg);
                                startActivity(resultActivity);
                                finish();
                            }
                        } else if (error.getErrorCode() == 403) {
                            Intent resultActivity = new Intent(ExtraActivity.this, ResultActivity.class);
                            resultActivity.putExtra("state", "warn");
                            resultActivity.putExtra("message", errorMsg);
                            startActivity(resultActivity);
                            finish();
                        } else {
                            debug.setTextColor(Config.THEME.getError());
                            status.setImageResource(R.drawable.error);
                            submit_button.setText(R.string.retry);
                            Config.THEME.setButtonState(ExtraActivity.this, submit_button, true);
                        }
                    }
                });
    }

    private void showInCompleteChecklist() {
        // printObject is cleared first, so the end screen receives no print data for an incomplete
        // check-in.
        printObject = null;
        Util.accessEndActivity(this,
                "vac",
                "warn",
                getString(R.string.check_in_incomplete)
                        + "\n\n"
                        + getString(R.string.required_checklist_config_message),
                printObject);
    }

    public void exitSuccessfully(String message) {
        // Ends the flow with a success state and passes the current print object on.
        Util.accessEndActivity(this, "vac", "success", message, printObject);
    }

    /*****************************************************
     * When an activity returns.
     *****************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Dispatches on the request code; each branch updates fields and button states from the
        // child activity's result.
        String file, path;

        /********************************************
         * The Photo capture.
         ********************************************/
        if (requestCode == TAKE_PHOTO) {
            // The photo button is re-enabled first and then disabled again below if the limit is
            // reached.
            Config.THEME.setButtonState(this, photo_button, true);

            if (resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra("filePath")) {
                    // The limit allows MAXIMUM_PHOTOS + 1 photos. With a limit of 2, indexes 0 and
                    // 1 show 1 and 2 of 3, and index 2 shows the maximum and disables the button.
                    if (photo_index < Config.MAXIMUM_PHOTOS) {
                        photo_button.setText(getApplicationContext().getString(R.string.photos_captured, photo_index + 1, Config.MAXIMUM_PHOTOS + 1));
                    } else {
                        photo_button.setText(R.string.maximum_reached);
                        Config.THEME.setButtonState(this, photo_button, false);
                    }

                    File capture = new File(Objects.requireNonNull(intent.getStringExtra("filePath")));
                    // The photo is stored at the slot reserved when the camera was launched.
                    photos_c.add(photo_index, capture);
                }
            } else {
                // A cancelled capture gives back the slot reserved before launch.
                photo_index--;
            }

            // Submit comes back on whatever the camera returned.
            Config.THEME.setButtonState(this, submit_button, true);

            /********************************************
             * The Barcode capture.
             ********************************************/
        } else if (requestCode == SCAN_BARCODE) {
            if (resultCode == Activity.RESULT_OK) {
                String new_bar_code = intent.getStringExtra("barcode");
                // The count defaults to 1 when the scanner sends none. Codes are joined by
                // newlines, so "a" then "b" gives "a\nb".
                Integer count = intent.getIntExtra("barcode_count", 1);

                if (barcode.isEmpty()) {
                    barcode = new_bar_code;
                } else {
                    barcode += "\n" + new_bar_code;
                }

                // Update the number.
                barcode_count += count;
                scan_barcode.setText(getApplicationContext().getString(R.string.barcodes_captured, barcode_count));
            }

            /********************************************
             * The ID License Scan.
             ********************************************/
        } else if (requestCode == SCAN_LICENSE_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                String bc = intent.getStringExtra("barcode");
                byte[] bcBytes = intent.getByteArrayExtra("barcodeBytes");

                // Decoding gets both the text and the raw bytes of the scan. The result is
                // accepted only with a non-null ID number and a non-empty name.
                DecodeIdentificationDocument.decodeAsync(this, bc, bcBytes, id -> {
                    if ((id != null) && (id.getIdNumber() != null) && id.getName() != null && !id.getName().isEmpty()) {
                        Log.d(Config.TAG, "ID: " + id);

                        // Fill in the driver's details.
                        if (id.getIdNumber() != null && id.getName() != null) {
                            // Once a document decodes, the scan button is hidden and the driver's
                            // details are shown in the debug text instead.
                            license_card_button.setVisibility(View.GONE);

                            id_type = id.getIdType();
                            license_id_number = id.getIdNumber();
                            license_name = id.getName();
                            license_expiry = id.getDriversLicenseExpiry();
                            license_gender = id.getGender();
                            license_number = id.getDocumentNumber();

                            String driver_info = getString(R.string.driver_info_string,
                                    license_name,
                                    license_gender,
                                    license_id_number,
                                    license_expiry);

                            debug.setText(driver_info);
                            // A decoded photo is shown on screen and also written as a
                            // full-quality JPEG so it can be uploaded as driver_photo.
                            Bitmap bmp = id.getPhoto();
                            if (bmp != null) {
                                driver_photo.setImageBitmap(bmp);
                                driver_photo.setVisibility(View.VISIBLE);

                                // Save the image to disk.
                                try {
                                    photoDL = Util.createTempImageFile(this);
                                    TimeUnit.SECONDS.sleep(1);
                                    FileOutputStream out = new FileOutputStream(photoDL);
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                    out.close();
                                } catch (IOException | InterruptedException e) {
                                    Log.e(Config.TAG, "Error saving photo: " + e.getMessage());
                                }
                            }
                        } else {
                            license_id_number = id.getIdNumber();
                            license_card_button.setText(license_id_number);
                        }

                        // The ID number is scanned.
                        Config.THEME.setButtonState(this, submit_button, true);
                        checkBiometrics();
                    } else {
                        // A failed decode blocks submit and marks the scan button with an error
                        // until a later scan succeeds.
                        Config.THEME.setButtonState(this, submit_button, false);
                        license_card_button.setText(R.string.scan_error);
                        license_card_button.setTextColor(Config.THEME.getError());
                    }
                });
            }

            /********************************************
             * The Passenger Scan.
             ********************************************/
        } else if (requestCode == SCAN_PASSENGER) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra("response")) {
                    String response = intent.getStringExtra("response");
                    if (response == null) {
                        throw new AssertionError();
                    }

                    // "Not Answered" is not counted; every other answer becomes the next numbered
                    // entry.
                    if (!response.equals("Not Answered")) {
                        scannedPassengers++;

                        passenger_list += "[" + scannedPassengers + "] " + response + "\n";
                    }

                    if (intent.hasExtra("fileList")) {
                        file = intent.getStringExtra("fileList");
                        if (file == null) {
                            throw new AssertionError();
                        }

                        // The file entry is "type:path"; for example, "jpg:/dir/p.jpg" yields
                        // "/dir/p.jpg".
                        String[] fileDetails = file.split(":"); // file type:file path
                        path = fileDetails[1];
                        File capture = new File(path);

                        photos_dl.add(capture);
                    }
                }
            }
        }
        else if (requestCode == PHOTO_MATCH_VERIFY && resultCode == Activity.RESULT_OK){
            // This is handled only on RESULT_OK. A match enables submit and photo; a mismatch
            // disables them, shows the scan button again with an error, hides and deletes the ID
            // photo and clears the shown details.
            boolean photo_matched = intent.getBooleanExtra("photo_matched", false);
            if (photo_matched){
                license_card_button.setText(license_id_number);
                Config.THEME.setButtonStates(this, new View[]{
                        submit_button,
                        photo_button
                }, true);
            }
            else{
                Config.THEME.setButtonStates(this, new View[]{
                        submit_button,
                        photo_button
                }, false);
                license_card_button.setVisibility(View.VISIBLE);
                license_card_button.setText(R.string.scan_error);
                license_card_button.setTextColor(Config.THEME.getError());

                // Clean up.
                driver_photo.setVisibility(View.GONE);
                Util.deleteFile(photoDL);
                debug.setText("");
            }
        }
        else if (requestCode == MATCH_ID_BIO) {
            // Any result other than RESULT_OK, a missing intent or a false "verified" extra counts
            // as failed verification.
            boolean verified = resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("verified", false);
            if (verified){
                license_card_button.setText(license_id_number);
                Config.THEME.setButtonStates(this, new View[]{
                        submit_button,
                        photo_button
                }, true);

            }
            else {
                Config.THEME.setButtonStates(this, new View[]{
                        submit_button,
                        photo_button
                }, false);
                license_card_button.setText(R.string.scan_error);
                license_card_button.setTextColor(Config.THEME.getError());
            }
        }
    }

    /**
     * With biometrics on, a fingerprint check runs if a reader is present, and a photo match runs
     * otherwise. Submit is then re-enabled by the verification outcome, not here; with biometrics
     * off it is enabled straight away.
     */
    public void checkBiometrics(){
        // Check biometrics.
        if (Config.VAC_USE_BIOMETRICS) {
            if (Config.HAS_FINGERPRINT_READER) {
                useFingerprint();
            } else {
                useFacialRecognition();
            }
        }
        else {
            Config.THEME.setButtonState(this, submit_button, true);
        }
    }

    private void useFacialRecognition() {
        // Submit waits for the photo lookup
        Config.THEME.setButtonState(this, submit_button, false);
        // Looks up the biometric user by the upper-cased, URL-encoded ID number. A non-empty
        // thumbnail opens the photo match. An empty thumbnail, a parse failure or a request error
        // re-enables submit without any match.
        AndroidNetworking.get(Config.BASE_URL + "api/v2/biometric-user/?id-number=" + Uri.encode(license_id_number.toUpperCase()) + "&language_code=" + Config.LANGUAGE_CODE)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");

                            String photo_url = data.getString("thumbnail");
                            if (!photo_url.isEmpty()) {
                                Intent photo_match = new Intent(ExtraActivity.this, PhotoMatchActivity.class);
                                photo_match.putExtra("photoUrl", photo_url);
                                Config.THEME.setButtonState(ExtraActivity.this, submit_button, false);
                                startActivityForResult(photo_match, PHOTO_MATCH_VERIFY);
                            } else {
                                Config.THEME.setButtonState(ExtraActivity.this, submit_button, true);
                            }
                        } catch (JSONException e) {
                            String stackTrace = Log.getStackTraceString(e);
                            Log.e(Config.TAG, "Error parsing biometric user response: " + stackTrace);
                            Config.THEME.setButtonState(ExtraActivity.this, submit_button, true);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Handle error
                        Log.e(Config.TAG, "USER DOESN'T HAVE PHOTO");

                        Config.THEME.setButtonState(ExtraActivity.this, submit_button, true);
                    }
                });
    }

    private void useFingerprint() {
        // The fingerprint screen checks against this ID number and replies under MATCH_ID_BIO with
        // a "verified" extra.
        Intent verify_id = new Intent(this, FingerprintWrapperActivity.class);
        verify_id.putExtra("id_number", license_id_number);
        startActivityForResult(verify_id, MATCH_ID_BIO);
    }
}
