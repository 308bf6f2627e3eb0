/*
 * Runs the trailer step of a gate check-out. Distinct trailer ids are scanned and joined as on
 * entry, then sent as form body parameters to the trailer checkout endpoint. Besides the log id
 * and checklist override, the intent supplies a registered-vehicle int and passenger in/out
 * strings. On success, differing passenger strings play an alert beep and downgrade the result to
 * "information". A 404 error may still start the exit checklist or end with information, while
 * other errors go to ResultActivity. Both callbacks resolve the checklist slug inline: the
 * override unless it is empty or "null", otherwise VAC_CO_CHECKLIST_SLUG, set to null for
 * registered vehicles when registered checklists are off.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.common.Priority;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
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
 * Logging trailer check-out
 **/
public class CheckOutTrailerActivity extends Activity {

    // ── Constants ────────────────────────────────────────────────────────────
    private static final int SCAN_REQUEST_CODE = 3;

    /**
     * The IDs of these widgets come from vac_activity_check_out. The first-scan button uses a
     * gate_out id, while the others use gate_in ids.
     */
    private TextView   statusText;
    private Button     firstScanButton;
    private Button     secondScanButton;
    private Button     submitButton;
    private Button     closeButton;

    /**
     * Parsed with Long.parseLong whenever a checklist is launched, so it must then be numeric.
     */
    private       String logId                = "";
    /**
     * Holds the distinct trailer ids. It is kept sorted by updateScannedState and joined into
     * trailerRegistration.
     */
    private final List<String> scannedTrailers  = new ArrayList<>();
    /**
     * Never reassigned in this class, so every end-activity call here receives this same instance,
     * which starts as an empty JSON object.
     */
    private final JSONObject printObject      = new JSONObject();
    private       String trailerRegistration  = "";
    private       String overrideChecklistSlug = "";
    /**
     * Compared with passengerIn as plain strings after a successful response. Both default to "",
     * which counts as a match.
     */
    private       String passengerOut         = "";
    private       String passengerIn          = "";
    /**
     * Set from the "registered_vehicle" extra, defaulting to 0. Only the value 1 suppresses the
     * checklist when registered checklists are disabled.
     */
    private       int    registeredVehicle    = 0;

    private void onBarcodeScanned(String scannedValue) {
        Pdf417Barcode barcode = new Pdf417Barcode(scannedValue);
        if (barcode.isValid()) {
            final String trailerId = barcode.getTrailerId();
            String message         = barcode.getDescription();

            // A duplicate id only shows a toast. The list and the status text stay unchanged.
            if (scannedTrailers.contains(trailerId)) {
                Util.toastie(this, getString(R.string.id_already_scanned));
                return;
            }
            scannedTrailers.add(trailerId);
            if (barcode.isFlagged()) {
                // Unlike check-in, a fixed red is used here instead of the theme's error colour.
                statusText.setTextColor(Color.RED);
                message += getString(R.string.blacklisted);
            }
            statusText.setText(getApplicationContext().getString(R.string.trailer_scan_details, trailerId, message));
            updateScannedState();
        } else {
            // After an invalid scan the retry and close buttons are shown. Nothing is added, so
            // the submit rule still sees an empty registration.
            secondScanButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            firstScanButton.setVisibility(View.GONE);
            ImageView imageView = findViewById(R.id.vac_gate_in_first_scan_img_out);
            imageView.setImageResource(R.drawable.camera);
            statusText.setTextColor(Color.RED);
            statusText.setText(R.string.invalid_barcode);
        }
    }

    private void startBarcodeScan(View v) {
        Log.d(Config.TAG,"clicking on first scan");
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

    private void onCloseConfirmed(boolean confirmed) {
        if (confirmed) {
            // A confirmed close cancels the log under the "checkout" stage, then leaves the
            // screen.
            Util.accessCancel("vac", logId, "checkout" );
            finish();
        }
    }

    private void onCloseClicked(View v) {
        Dialog.confirmDialog(this, getString(R.string.close), getString(R.string.trailer_reg_close_confirm),
                this::onCloseConfirmed);
    }

    private void onSubmitClicked(View v) {
        // Uses the exit-scan flag, so entry and exit can require trailer scans independently.
        if (Config.VAC_REGISTERED_REQUIRES_TRAILER_EXIT_SCAN && "".equals(trailerRegistration)) {
            Util.toastie(this, getString(R.string.vac_min_one_trailer_registration));
        } else {
            submitTrailerCheckOut();
        }
    }

    void updateScannedState() {
        // Sorting makes the registration string the same whatever the scan order.
        Collections.sort(scannedTrailers);
        trailerRegistration = String.join(", ", scannedTrailers);
        statusText.append("\n" + trailerRegistration);
        submitButton.setVisibility(View.VISIBLE);
        secondScanButton.setVisibility(View.VISIBLE);
        secondScanButton.setText(R.string.scan_another);
        closeButton.setVisibility(View.VISIBLE);
        firstScanButton.setVisibility(View.GONE);
    }

    void submitTrailerCheckOut() {
        // The progress dialog plus a disabled submit button stop duplicate submissions. onError
        // re-enables the button and restores its label.
        AlertDialog progressDialog = Dialog.progressDialog(this, getString(R.string.loading));
        progressDialog.show();
        Config.THEME.setButtonState(this, submitButton, false);
        submitButton.setText(R.string.out_red);

        String todaysDate;
        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The zero-based month gets +1, and both the month and the day are padded to two digits.
        todaysDate = calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH,"%02d", month + 1) +
                "-" + String.format( Locale.ENGLISH,"%02d", day );
        // A value from 1 to 1000 that is sent as "number" and also combined with the date into the
        // hashed passed_key.
        int number = new SecureRandom().nextInt(1000) + 1;
        String text = "PASSED_KEY_SALT " + number + " " + todaysDate;
        String passedKey = Util.md5(text);

        // A POST request whose fields are form body parameters, authorised with the device bearer
        // token.
        AndroidNetworking
                .post(Config.BASE_URL + "vac/trailer_checkout")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("log_id", logId)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("number", Integer.toString(number))
                .addBodyParameter("passed_key", passedKey)
                .addBodyParameter("version", Config.APP_VERSION)
                .addBodyParameter("source", "androidapp")
                .addBodyParameter("trailer_registration", trailerRegistration)
                .addBodyParameter("language_code", Config.LANGUAGE_CODE)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onError(ANError error) {
                        progressDialog.dismiss();
                        Config.THEME.setButtonState(CheckOutTrailerActivity.this, submitButton, true);
                        submitButton.setText(R.string.check_out);
                        // The default text is replaced by the response's "error" field only when
                        // the body parses as JSON with that key.
                        String errorMessage = getString(R.string.vehicle_checkout_un_checked_in_error);
                        try {
                            JSONObject errorResponse = new JSONObject(error.getErrorBody());
                            errorMessage = errorResponse.getString("error");
                        } catch (JSONException | NullPointerException e) {
                            Log.e(Config.TAG, "JSON exception" + e.getMessage());
                        }
                        // A 404 is handled softly. If a question module or checklist licence is
                        // active, it may still lead to the exit checklist; otherwise it ends in
                        // the "information" state.
                        if (error.getErrorCode() == 404) {
                            if(Config.VAC_CO_QUESTION_MODULE || Config.CHECKLIST_LICENSE){
                                String checklistSlug = "";
                                // The override wins unless it is "" or "null". For example,
                                // override "x" gives "x", and "null" gives VAC_CO_CHECKLIST_SLUG.
                                if (!("".equals(overrideChecklistSlug) ||  "null".equals(overrideChecklistSlug))) {
                                    checklistSlug = overrideChecklistSlug;
                                } else {
                                    checklistSlug = Config.VAC_CO_CHECKLIST_SLUG;
                                }

                                // A registered vehicle skips the checklist unless registered
                                // checklists are enabled; the null slug then selects the else
                                // branch.
                                if(registeredVehicle == 1 && !Config.VAC_REGISTERED_CHECKLIST ) {
                                    checklistSlug = null;
                                }

                                if (checklistSlug != null && !checklistSlug.isEmpty()) {

                                    // The server's error text is still shown as a toast before the
                                    // checklist opens. Here the slug is recorded before the
                                    // activity starts.
                                    Util.toastie(CheckOutTrailerActivity.this, errorMessage);

                                    Intent checklistIntent = new Intent(CheckOutTrailerActivity.this, SinglePageChecklistActivity.class);
                                    checklistIntent.putExtra("container", "VACout");
                                    checklistIntent.putExtra("instanceId", Long.parseLong(logId));
                                    checklistIntent.putExtra("slug", checklistSlug);
                                    checklistIntent.putExtra("attached", true);
                                    checklistIntent.putExtra("resumed", false);
                                    Util.accessUpdateChecklistSlug("vac", logId, "out", checklistSlug);
                                    startActivity(checklistIntent);
                                    finish();
                                } else {
                                    // With no checklist to run, the error text ends the flow in
                                    // the "information" state, not as a failure.
                                    Util.toastie(CheckOutTrailerActivity.this, errorMessage);
                                    Util.accessEndActivity(CheckOutTrailerActivity.this, "vac", "information", errorMessage, printObject);
                                }

                            } else{

                                Util.toastie(CheckOutTrailerActivity.this, errorMessage);
                                Util.accessEndActivity(CheckOutTrailerActivity.this, "vac", "information", errorMessage, printObject);
                            }

                        } else {
                            // Any non-404 error shows ResultActivity in the "error" state and
                            // closes this screen, discarding the scans.
                            Intent resultActivity = new Intent(CheckOutTrailerActivity.this, ResultActivity.class);
                            resultActivity.putExtra("state", "error");
                            resultActivity.putExtra("message", errorMessage);
                            startActivity(resultActivity);
                            finish();
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        // The server's "message" is preferred, with the generic checkout result
                        // string as the fallback.
                        String message = "";
                        boolean warn = false;
                        try {
                            if (response.has("message")) {
                                message = response.getString("message");
                            } else {
                                message = getApplicationContext().getString(R.string.vac_checkout_result);
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "JSON exception" + e.getMessage());
                        }

                        // The passenger check runs only when both passenger modules are on, or
                        // when registered vehicles require passengers.
                        if((Config.PASSENGER_OUT_MODULE && Config.PASSENGER_IN_MODULE) || (Config.VAC_REGISTERED_REQUIRES_PASSENGERS) ) {
                            // The lists mismatch when the strings differ and passengerIn is not
                            // the literal "null". For example, in "A,B" and out "A" trigger the
                            // beep and a message naming both.
                            if( !CheckOutTrailerActivity.this.passengerIn.equals(passengerOut) && !(CheckOutTrailerActivity.this.passengerIn.equals("null")) ) {
                                MediaPlayer mp = MediaPlayer.create(CheckOutTrailerActivity.this, R.raw.alert_beep);
                                mp.start();
                                warn = true;
                                // On a mismatch, this message replaces the server's message.
                                message = getApplicationContext().getString(R.string.vac_passenger_list_mismatch, CheckOutTrailerActivity.this.passengerIn, passengerOut);
                            }
                        }
                        // With no question module and no checklist licence, the flow ends
                        // directly: "information" on a passenger mismatch, "success" otherwise.
                        if(!Config.VAC_CO_QUESTION_MODULE && !Config.CHECKLIST_LICENSE) {
                            if (warn) {
                                Util.accessEndActivity(CheckOutTrailerActivity.this, "vac", "information", message, printObject);
                            } else {
                                Util.accessEndActivity(CheckOutTrailerActivity.this, "vac", "success", message, printObject);
                            }
                        } else {
                            String checklistSlug = "";
                            if (!("".equals(overrideChecklistSlug) ||  "null".equals(overrideChecklistSlug))) {
                                checklistSlug = overrideChecklistSlug;
                            } else {
                                checklistSlug = Config.VAC_CO_CHECKLIST_SLUG;
                            }

                            if(registeredVehicle == 1 && !Config.VAC_REGISTERED_CHECKLIST) {
                                checklistSlug = null;
                            }

                            // A usable slug opens the checklist for the "out" stage and finishes.
                            // Any warning message is not passed on to the checklist.
                            if (checklistSlug != null && !checklistSlug.isEmpty()) {

                                Intent checklistIntent = new Intent(CheckOutTrailerActivity.this, SinglePageChecklistActivity.class);
                                checklistIntent.putExtra("container", "VACout");
                                checklistIntent.putExtra("instanceId", Long.parseLong(logId));
                                checklistIntent.putExtra("slug", checklistSlug);
                                checklistIntent.putExtra("attached", true);
                                checklistIntent.putExtra("resumed", false);
                                Util.accessUpdateChecklistSlug("vac", logId, "out", checklistSlug);
                                startActivity(checklistIntent);
                                finish();
                            } else {
                                // With no checklist, the passenger check alone decides between the
                                // "information" and "success" states.
                                if (warn) {
                                    Util.accessEndActivity(CheckOutTrailerActivity.this, "vac", "information", message, printObject);
                                } else {
                                    Util.accessEndActivity(CheckOutTrailerActivity.this, "vac", "success", message, printObject);
                                }
                            }
                        }
                    }
                });
    }

    // ── Utility methods ──────────────────────────────────────────────────────────

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for the scan request code are handled; each one delivers the
        // "barcode" string extra.
        if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
            String scannedValue = data.getStringExtra("barcode");
            onBarcodeScanned(scannedValue);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the close confirmation instead of leaving directly.
        closeButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vac_activity_check_out);

        statusText          = findViewById(R.id.vac_gate_in_status_text);
        firstScanButton     = findViewById(R.id.vac_gate_out_first_scan_btn);
        secondScanButton    = findViewById(R.id.vac_gate_in_scan2_btn);
        closeButton         = findViewById(R.id.vac_gate_in_close_btn);
        submitButton        = findViewById(R.id.vac_gate_in_submit_btn);

        Config.THEME.setButtonStates(this, new View[]{firstScanButton, submitButton, secondScanButton, closeButton}, true);

        Intent intent = getIntent();
        logId = intent.getStringExtra("log_id");
        // A missing extra yields 0, which is treated as an unregistered vehicle.
        registeredVehicle = intent.getIntExtra("registered_vehicle", 0);

        if (intent.hasExtra("override_checklist_slug")) {
            overrideChecklistSlug = intent.getStringExtra("override_checklist_slug");
        }
        // The passenger extras are optional. When one is absent, its field keeps "", which matches
        // the other default in the comparison.
        if (intent.hasExtra("passengerIn")) {
            passengerIn = intent.getStringExtra("passengerIn");
        }

        if (intent.hasExtra("passengerOut")) {
            passengerOut = intent.getStringExtra("passengerOut");
        }

        firstScanButton.setOnClickListener(this::startBarcodeScan);
        secondScanButton.setOnClickListener(this::startBarcodeScanSecondary);
        closeButton.setOnClickListener(this::onCloseClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);

    }
}
