/*
 * Runs the trailer step of a gate check-in for an existing access log. The operator scans PDF417
 * barcodes through ScanWrapperActivity. Each distinct trailer id goes into a sorted, comma-joined
 * registration string, which submit sends with the log id to the trailer check-in endpoint.
 * onCreate reads the log id, an optional checklist override, the registered-vehicle flag and a
 * print object from the launching intent, and onActivityResult passes each scan to
 * onBarcodeScanned. After a successful response, Config flags choose between ending with success,
 * ending with a warning, or handing off to a single-page checklist keyed by the log id.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.androidnetworking.common.Priority;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.R;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.Pdf417Barcode;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.views.ResultActivity;

/**
 * Logging trailer check-in
 **/
public class CheckInTrailerActivity extends Activity {

    /**
     * Both scan buttons use this one request code, so onActivityResult handles a result from
     * either button the same way.
     */
    private static final int SCAN_REQUEST_CODE = 3;

    private TextView   statusText;
    private Button     firstScanButton;
    private Button     secondScanButton;
    private Button     submitButton;
    private Button     closeButton;

    /**
     * Holds the distinct trailer ids scanned so far. onBarcodeScanned rejects duplicates, and
     * updateScannedState sorts the list in place.
     */
    private final List<String> scannedTrailers = new ArrayList<>();
    /**
     * Comes from the "log_id" extra. When a checklist is launched it is parsed with
     * Long.parseLong, so at that point it must hold a numeric string.
     */
    private String logId                    = "";
    /**
     * Stays empty until the first valid scan. onSubmitClicked relies on that emptiness to enforce
     * the minimum-scan rule.
     */
    private String trailerRegistration      = "";
    /**
     * resolveChecklistSlug compares this against the exact string "yes".
     */
    private String vehicleRegistered        = "";
    /**
     * Both the empty string and the literal text "null" mean that no override is given.
     */
    private String overrideChecklistSlug    = "";
    /**
     * Forwarded to the end-activity calls and serialised into the checklist intent. It is replaced
     * by the intent's JSON only when that JSON parses.
     */
    private JSONObject printObject          = new JSONObject();

    // ── Callbacks ───────────────────────────────────────────────────────────

    private void onBarcodeScanned(String scannedValue) {
        Pdf417Barcode barcode = new Pdf417Barcode(scannedValue);

        if (barcode.isValid()) {
            final String trailerId      = barcode.getTrailerId();
            String       message        = barcode.getDescription();

            // A repeated id shows a toast and returns early, so the status text, the list and the
            // buttons stay as they were.
            if (scannedTrailers.contains(trailerId)) {
                Util.toastie(this, getString(R.string.id_already_scanned));
                return;
            }
            scannedTrailers.add(trailerId);
            // A flagged trailer is still recorded. The status turns the theme's error colour and
            // the blacklist text is appended to its description.
            if (barcode.isFlagged()) {
                statusText.setTextColor(Config.THEME.getError());
                message += getString(R.string.blacklisted);
            }
            // setText replaces the previous status, and updateScannedState then appends the full
            // sorted list below it.
            statusText.setText(getApplicationContext().getString(R.string.trailer_scan_details, trailerId, message));
            updateScannedState();
        } else {
            // An invalid barcode records nothing, but it shows the retry scan and close buttons;
            // the submit button's visibility is left unchanged.
            secondScanButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            firstScanButton.setVisibility(View.GONE);
            ImageView imageView = findViewById(R.id.vac_gate_in_first_scan_img_out);
            imageView.setImageResource(R.drawable.camera);
            statusText.setTextColor(Config.THEME.getError());
            statusText.setText(R.string.invalid_barcode);
        }
    }

    private void startBarcodeScan(View v) {
        Log.d(Config.TAG, "clicking on first scan");
        Intent intent = new Intent(this, ScanWrapperActivity.class);
        intent.putExtra("pdf417_only", true);
        intent.putExtra("scan_type", 3);
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    private void startBarcodeScanSecondary(View v) {
        Intent intent = new Intent(this, ScanWrapperActivity.class);
        intent.putExtra("pdf417_only", true);
        intent.putExtra("scan_type", 3);
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    /**
     * A confirmed close cancels the log under the "vac_in" stage and finishes. A declined dialog
     * leaves the screen and its scans untouched.
     */
    private void onCloseConfirmed(boolean confirmed) {
        if (confirmed) {
            Util.accessCancel("vac", logId, "vac_in" );
            finish();
        }
    }

    /**
     * The back key also reaches this handler, because onBackPressed clicks closeButton.
     */
    private void onCloseClicked(View v) {
        Dialog.confirmDialog(this, getString(R.string.close), getString(R.string.trailer_reg_close_confirm),
                this::onCloseConfirmed);
    }

    private void onSubmitClicked(View v) {
        // When the config requires an entry scan, submission is blocked until at least one valid
        // scan exists. Otherwise an empty registration string is submitted.
        if (Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN && "".equals(trailerRegistration)) {
            Util.toastie(this, getString(R.string.vac_min_one_trailer_registration));
        } else {
            submitTrailerCheckIn();
        }
    }

    // ── Core methods ────────────────────────────────────────────────────────

    /** Returns the slug of the checklist to run, or null if no checklist required. */
    @Nullable
    private String resolveChecklistSlug() {
        String slug = Config.VAC_CHECKLIST_SLUG;
        // The override wins unless it is empty or "null". For example, "abc" returns "abc", while
        // "null" keeps the configured slug.
        if(!("".equals(overrideChecklistSlug) ||  "null".equals(overrideChecklistSlug))) {
            slug = overrideChecklistSlug;
        }
        // Registered vehicle + override not allowed → skip checklist
        if (vehicleRegistered.equals("yes") && !Config.VAC_REGISTERED_CHECKLIST) {
            return null;
        }
        return slug;
    }

    private void showWarningDialog() {
        printObject = null;
        // Two string resources are joined with a blank line between them, and the result goes to
        // the end activity in the "warn" state.
        String message = getString(R.string.vac_trailer_check_in_success_error)
                + "\n\n" + getString(R.string.vac_trailer_check_in_error_tp);
        Util.accessEndActivity(this, "vac", "warn", message, printObject);
    }

    void updateScannedState() {
        // Sorting makes the joined string independent of scan order: scanning B and then A yields
        // "A, B".
        Collections.sort(scannedTrailers);
        trailerRegistration = String.join(", ", scannedTrailers);
        // Appends to the text that onBarcodeScanned has just set, rather than replacing it.
        statusText.append("\n" + trailerRegistration);
        // After the first valid scan, the first-scan button is hidden and the second one is
        // relabelled to scan another trailer.
        submitButton.setVisibility(View.VISIBLE);
        secondScanButton.setVisibility(View.VISIBLE);
        secondScanButton.setText(R.string.scan_another);
        closeButton.setVisibility(View.VISIBLE);
        firstScanButton.setVisibility(View.GONE);
    }

    void submitTrailerCheckIn(){
        // The progress dialog and the disabled submit button block repeat taps until a callback
        // runs. Only onError re-enables the button.
        AlertDialog progressDialog = Dialog.progressDialog(this, getString(R.string.loading));
        progressDialog.show();
        Config.THEME.setButtonState(this, submitButton, false);
        submitButton.setText(R.string.out_red);

        String todaysDate;
        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        // Calendar.MONTH is zero-based, hence the +1, and %02d pads to two digits: month index 2
        // and day 7 give "-03-07". The date is taken in a fixed time zone, not the device's.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        todaysDate = calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH,"%02d", month + 1) +
                "-" + String.format( Locale.ENGLISH,"%02d", day );
        // nextInt(1000)+1 gives a value from 1 to 1000 inclusive. The same value is hashed with
        // the date into passed_key and also sent as "number".
        int number = new SecureRandom().nextInt(1000) + 1;
        String text = "PASSED_KEY_SALT " + number + " " + todaysDate;
        String passedKey = Util.md5(text);

        // A GET request whose fields are all query parameters, authorised with the device JWT as a
        // bearer token.
        AndroidNetworking
                .get(Config.BASE_URL + "vac/trailer_check_in")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addQueryParameter("log_id", logId)
                .addQueryParameter("imei", Config.IMEI)
                .addQueryParameter("passed_key", passedKey)
                .addQueryParameter("source", "androidapp")
                .addQueryParameter("number", "" + number)
                .addQueryParameter("version", Config.APP_VERSION)
                .addQueryParameter("trailer_registration", trailerRegistration)
                .addQueryParameter("language_code", Config.LANGUAGE_CODE)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        progressDialog.dismiss();
                        Config.THEME.setButtonState(CheckInTrailerActivity.this, submitButton, true);
                        // This fallback text is kept when the error body cannot be parsed or has
                        // no "error" field; both exception types are caught and logged.
                        String errorMessage = "Could not determine error message!";
                        try {
                            JSONObject errorResponse = new JSONObject(error.getErrorBody());
                            errorMessage = errorResponse.getString("error");
                        } catch (JSONException | NullPointerException e) {
                            Log.e(Config.TAG, "Error parsing error response: " + e.getMessage());
                        }
                        // Every error opens ResultActivity in the "error" state and finishes this
                        // screen, so the scanned trailers are discarded.
                        Intent resultActivity = new Intent(CheckInTrailerActivity.this, ResultActivity.class);
                        resultActivity.putExtra("state", "error");
                        resultActivity.putExtra("message", errorMessage);
                        startActivity(resultActivity);
                        finish();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        // Without the question module or a checklist licence, no checklist can
                        // run. The result is success, or a warning when a successful checklist is
                        // required.
                        if(!Config.VAC_QUESTION_MODULE && !Config.CHECKLIST_LICENSE && !Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST ) {
                            showSuccess(getString(R.string.vac_vehicle_check_in_success));
                        } else if(!Config.VAC_QUESTION_MODULE && !Config.CHECKLIST_LICENSE && Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST ){
                            showWarning();
                        } else {
                            // Randomly skip 50% checklists
                            int randomNumber = new Random().nextInt(1000) + 1;
                            Log.d(Config.TAG, "randomChecklistEnabled: " + Config.VAC_RANDOM_CHECKLIST.toString());
                            boolean doChecklist = !Config.VAC_RANDOM_CHECKLIST || randomNumber >= 500;
                            // A null slug (registered vehicle with registered checklists disabled)
                            // or an empty slug falls through to the else branch below.
                            String checklistSlug = resolveChecklistSlug();
                            if (doChecklist &&  null != checklistSlug && !checklistSlug.isEmpty()) {
                                Intent checklistIntent = new Intent(CheckInTrailerActivity.this, SinglePageChecklistActivity.class);
                                checklistIntent.putExtra("container", "VACin");
                                // The log id becomes the checklist's long instance id, and the
                                // print object travels as a JSON string.
                                checklistIntent.putExtra("instanceId", Long.parseLong(logId));
                                checklistIntent.putExtra("slug", checklistSlug);
                                checklistIntent.putExtra("attached", true);
                                checklistIntent.putExtra("resumed", false);
                                checklistIntent.putExtra("print_object", printObject.toString() );
                                startActivity(checklistIntent);
                                // Records the chosen slug against the log for the "in" stage, then
                                // finishes, so back does not return to this screen.
                                Util.accessUpdateChecklistSlug("vac", logId, "in", checklistSlug);
                                finish();
                            } else {
                                // When the checklist is skipped, the result is success unless the
                                // config demands a successful checklist, in which case it is a
                                // warning.
                                if(!Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST){
                                    showSuccess(getString(R.string.vac_vehicle_check_in_success));
                                } else {
                                    showWarning();
                                }
                            }
                        }
                    }

                    private void showWarning(){
                        showWarningDialog();
                    }
                });
    }

    public void showSuccess(String message) {
        Util.accessEndActivity(this, "vac", "success", message, printObject);
    }

    // ── Utility Methods ──────────────────────────────────────────────────────────

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and other request codes are ignored. The scanned text is read from the
        // "barcode" extra.
        if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
            String scannedValue = data.getStringExtra("barcode");
            onBarcodeScanned(scannedValue);
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through the same close confirmation as the close button.
        closeButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vac_activity_check_in);

        // ── Init widgets ────────────────────────────────────────────────────
        statusText          = findViewById(R.id.vac_gate_in_status_text);
        firstScanButton     = findViewById(R.id.vac_gate_in_first_scan_btn);
        submitButton        = findViewById(R.id.vac_gate_in_submit_btn);
        secondScanButton    = findViewById(R.id.vac_gate_in_scan2_btn);
        closeButton         = findViewById(R.id.vac_gate_in_close_btn);

        // All four buttons start in the enabled state; their visibility comes from the layout
        // until a scan changes it.
        Config.THEME.setButtonStates(this, new View[]{firstScanButton, submitButton, secondScanButton, closeButton}, true);

        Intent intent   = getIntent();
        logId           = intent.getStringExtra("log_id");

        // Each of these extras is optional. When one is absent, its field keeps its empty-string
        // default.
        if (intent.hasExtra("override_checklist_slug")) {
            overrideChecklistSlug = intent.getStringExtra("override_checklist_slug");
        }
        if (intent.hasExtra("vehicle_registered")) {
            vehicleRegistered = intent.getStringExtra("vehicle_registered");
        }
        if (intent.hasExtra("print_object")) {
            String printObjectString = intent.getStringExtra("print_object");
            try {
                // If parsing fails, the empty JSONObject set at declaration is kept.
                printObject = new JSONObject(printObjectString);
            } catch (JSONException e) {
                Log.e(Config.TAG, "Error parsing print object: " + e.getMessage());
            }
        }

        // ── Register listeners ───────────────────────────────────────────────
        firstScanButton.setOnClickListener(this::startBarcodeScan);
        secondScanButton.setOnClickListener(this::startBarcodeScanSecondary);
        closeButton.setOnClickListener(this::onCloseClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

}
