/*
 * Runs a step-by-step gate flow for one vehicle. The user picks a reason (visitor, site or vault)
 * and then one of two choices, which sets the action string. The registration and vehicle details
 * then come from a manual entry dialog or a PDF417 scan. The collected fields are posted to the
 * matching server endpoint, and the response either opens a crew-check screen or a result screen.
 * The action and vehicle fields are shared instance state: the choice handlers write action, the
 * entry and scan paths write the vehicle fields, and dispatchAction reads them all once both are
 * set.
 */
package za.co.brireria.vac.module.cit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.views.ResultActivity;

/**
 * The activity ends itself with finish() whenever a flow completes, fails or is cancelled, so each
 * visit handles a single vehicle.
 */
public class CITReasonActivity extends Activity {

    /**
     * The three reason buttons; every reason dialog hides all three so a second reason cannot be
     * started while a dialog is open.
     */
    private Button visitorButton, siteButton, vaultButton;
    /**
     * action is set by the choose* handlers and read by dispatchAction. The vehicle fields are
     * filled either with "MANUAL" placeholders plus typed text, or from fields of a scanned
     * barcode, before any request is sent.
     */
    private String action, barcode, registration, make, model, colour, vin, expiry;
    /**
     * Starts hidden or empty and is shown with a "requesting data" text by every network method
     * while its request is in flight.
     */
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide c_visitor, c_site, c_vault and status_text, because onCreate
        // looks all of them up without null checks.
        setContentView(R.layout.activity_citreason);

        // Init Views
        visitorButton = findViewById(R.id.c_visitor);
        siteButton = findViewById(R.id.c_site);
        vaultButton = findViewById(R.id.c_vault);
        statusText = findViewById(R.id.status_text);

        // Set listeners
        visitorButton.setOnClickListener(view -> showVisitorDialog(view));
        siteButton.setOnClickListener(view -> showSiteDialog(view));
        vaultButton.setOnClickListener(view -> showVaultDialog(view));
    }

    /**
     * Both dialog buttons use the shared scan_choice_layout. Here the first leads to visitor
     * check-in and the second to site check-out.
     */
    private void showVisitorDialog(View view) {
        // Hide reason buttons
        visitorButton.setVisibility(View.INVISIBLE);
        siteButton.setVisibility(View.INVISIBLE);
        vaultButton.setVisibility(View.INVISIBLE);

        // Init custom layout view
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating against a throwaway LinearLayout with attachToRoot false gives the layout root
        // its layout params without adding it to any parent, so it can be handed to the dialog.
        View dialogLayout = inflater.inflate(R.layout.scan_choice_layout, new LinearLayout(this), false);

        // Init dialog
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        // Init choice buttons
        Button checkInButton = dialogLayout.findViewById(R.id.need_check_in);
        Button checkOutButton = dialogLayout.findViewById(R.id.already_check_in);
        checkInButton.setText(R.string.no_id);
        // The second button's label is the have_id string with Config.VAC_CUSTOM_LABEL_HEADER
        // filled into its format argument.
        checkOutButton.setText(getApplicationContext().getString(R.string.have_id, Config.VAC_CUSTOM_LABEL_HEADER));

        // Set listeners
        checkInButton.setOnClickListener(view2 -> chooseVisitorCheckIn(dialog, view2));
        // In the visitor dialog the second button sets action to "site_check_out", not to a
        // visitor action.
        checkOutButton.setOnClickListener(view2 -> chooseSiteCheckOut(dialog, view2));
        // Cancelling with back or an outside tap ends the activity, because the reason buttons are
        // already hidden and there is no way to get them back.
        dialog.setOnCancelListener(dialog1 -> onVisitorDialogCancelled(dialog1));

        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * Uses the same layout and labels as the visitor dialog but with the actions crossed over: the
     * first button gives "visitor_check_out" and the second gives "site_check_in".
     */
    private void showSiteDialog(View view) {
        // Hide reason buttons
        visitorButton.setVisibility(View.INVISIBLE);
        siteButton.setVisibility(View.INVISIBLE);
        vaultButton.setVisibility(View.INVISIBLE);

        // Init custom layout view
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.scan_choice_layout, new LinearLayout(this), false);

        // Init dialog
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        // Init choice buttons
        Button checkInButton = dialogLayout.findViewById(R.id.need_check_in);
        Button checkOutButton = dialogLayout.findViewById(R.id.already_check_in);
        checkInButton.setText(R.string.no_id);
        checkOutButton.setText(getApplicationContext().getString(R.string.have_id, Config.VAC_CUSTOM_LABEL_HEADER));

        // Set listeners
        checkInButton.setOnClickListener(view2 -> chooseVisitorCheckOut(dialog, view2));
        checkOutButton.setOnClickListener(view2 -> chooseSiteCheckIn(dialog, view2));
        dialog.setOnCancelListener(dialog1 -> onSiteDialogCancelled(dialog1));

        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * The buttons keep whatever text scan_choice_layout defines, because only this dialog does not
     * relabel them. The first button maps to "vault_check_in" and the second to "vault_check_out".
     */
    private void showVaultDialog(View view) {
        // Hide reason buttons
        visitorButton.setVisibility(View.INVISIBLE);
        siteButton.setVisibility(View.INVISIBLE);
        vaultButton.setVisibility(View.INVISIBLE);

        // Init custom layout view
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.scan_choice_layout, new LinearLayout(this), false);

        // Init dialog
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        // Init choice buttons
        Button vaultCheckIn = dialogLayout.findViewById(R.id.need_check_in);
        Button vaultCheckOut = dialogLayout.findViewById(R.id.already_check_in);

        vaultCheckIn.setOnClickListener(view2 -> chooseVaultCheckIn(dialog, view2));
        vaultCheckOut.setOnClickListener(view2 -> chooseVaultCheckOut(dialog, view2));

        dialog.setOnCancelListener(dialog1 -> onVaultDialogCancelled(dialog1));

        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * Each of the six choose* handlers dismisses the reason dialog, stores one fixed action string
     * and moves on to collecting the registration. The view argument is not used.
     */
    private void chooseVisitorCheckIn(AlertDialog dialog, View view) {
        dialog.dismiss();
        action = "visitor_check_in";
        // Only the action is set here; dispatchAction runs later, once a registration has been
        // typed or scanned.
        showScanChoiceDialog();
    }

    private void chooseSiteCheckIn(AlertDialog dialog, View view) {
        dialog.dismiss();
        action = "site_check_in";
        showScanChoiceDialog();
    }

    private void chooseVisitorCheckOut(AlertDialog dialog, View view) {
        dialog.dismiss();
        action = "visitor_check_out";
        showScanChoiceDialog();
    }

    private void chooseSiteCheckOut(AlertDialog dialog, View view) {
        dialog.dismiss();
        action = "site_check_out";
        showScanChoiceDialog();
    }

    private void chooseVaultCheckIn(AlertDialog dialog, View view) {
        dialog.dismiss();
        action = "vault_check_in";
        showScanChoiceDialog();
    }

    private void chooseVaultCheckOut(AlertDialog dialog, View view) {
        dialog.dismiss();
        action = "vault_check_out";
        showScanChoiceDialog();
    }

    /**
     * When Config.VAC_MANUAL_VEHICLE_INPUT is on, the user chooses between typing a plate and
     * scanning. When it is off, the scanner opens straight away.
     */
    private void showScanChoiceDialog() {
        if (Config.VAC_MANUAL_VEHICLE_INPUT) {
            // Init custom layout view
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogLayout = inflater.inflate(R.layout.deviation_track_dialog_layout, new LinearLayout(this), false);

            // Init dialog
            AlertDialog dialog = new AlertDialog.Builder(this).create();

            // The buttons are found by the ids magnetic_entry and barcode_reader in
            // deviation_track_dialog_layout; here they stand for manual entry and barcode scan.
            Button manualButton = dialogLayout.findViewById(R.id.magnetic_entry);
            Button scanButton = dialogLayout.findViewById(R.id.barcode_reader);

            manualButton.setOnClickListener(view -> retryManualEntry(dialog, view));
            scanButton.setOnClickListener(view -> retryScan(dialog, view));
            // Cancelling this choice ends the activity, the same as cancelling a reason dialog.
            dialog.setOnCancelListener(dialog1 -> onScanChoiceCancelled(dialog1));

            dialog.setView(dialogLayout);
            dialog.show();
        } else {
            startBarcodeScan();
        }
    }

    private void retryManualEntry(AlertDialog dialog, View view) {
        dialog.dismiss();
        showManualEntryDialog();
    }

    private void retryScan(AlertDialog dialog, View view) {
        dialog.dismiss();
        startBarcodeScan();
    }

    /**
     * Builds a fresh one-line EditText each time it is called, so a reopened dialog always starts
     * empty.
     */
    private void showManualEntryDialog() {
        // Init dialog and edit text views
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        EditText plateInput = new EditText(this);

        alert.setTitle(getString(R.string.n_p_m_g));
        plateInput.setGravity(Gravity.TOP);
        plateInput.setLines(1);

        // Set layout and buttons
        alert.setView(plateInput);
        // Only the positive button is set. Back or an outside tap closes the dialog without
        // calling onManualEntryConfirmed, and the dismiss listener then decides whether to reopen
        // it.
        alert.setPositiveButton(R.string.ok, (dialogInterface, i) -> onManualEntryConfirmed(plateInput, dialogInterface, i));

        // Show the dialog again while no registration was entered
        alert.setOnDismissListener(dialogInterface -> onManualEntryDismissed(dialogInterface));
        alert.show();
    }

    private void onScanChoiceCancelled(DialogInterface dialog) {
        finish();
    }

    private void onVisitorDialogCancelled(DialogInterface dialog1) {
        finish();
    }

    private void onSiteDialogCancelled(DialogInterface dialog1) {
        finish();
    }

    private void onVaultDialogCancelled(DialogInterface dialog1) {
        finish();
    }

    /**
     * Every field except registration is set to the "MANUAL" placeholder, so the request methods
     * always get non-null values to post.
     */
    private void onManualEntryConfirmed(EditText plateInput, DialogInterface dialogInterface, int i) {
        barcode = "MANUAL";
        registration = plateInput.getText().toString();
        make = "MANUAL";
        model = "MANUAL";
        colour = "MANUAL";
        vin = "MANUAL";
        expiry = "MANUAL";

        // A registration shorter than 3 characters is asked for again by the dismiss listener. For
        // example "AB" is asked for again, while "ABC" is sent.
        if (registration.length() < 3) {
            // Clearing the field to "" is the signal onManualEntryDismissed uses to reopen the
            // dialog; the positive button closes the dialog either way.
            registration = "";
        } else {
            dispatchAction();
        }
    }

    /**
     * Runs after every close of the manual dialog. A registration of "" or null reopens it. For
     * example, backing out before ever confirming leaves registration null, so the dialog comes
     * back, while a sent "ABC" does not reopen it.
     */
    private void onManualEntryDismissed(DialogInterface dialog) {
        // The equals call is made on the literal, so a null registration does not throw here and
        // reaches the null test instead.
        if ("".equals(registration) || registration == null) {
            showManualEntryDialog();
        }
    }

    /**
     * Every scan attempt, including retries after an unreadable barcode, goes through here with
     * request code 1, which onActivityResult checks for.
     */
    private void startBarcodeScan() {
        Util.toastie(this, getString(R.string.scan_pdf));
        Intent scanIntent = new Intent(this, ScanWrapperActivity.class);
        // The "pdf417_only" extra is read by ScanWrapperActivity; this activity only sets it to
        // true.
        scanIntent.putExtra("pdf417_only", true);
        startActivityForResult(scanIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that is not request 1 with RESULT_OK, such as the user backing out of the
        // scanner, shows a toast and ends the activity instead of offering a rescan.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            barcode = data.getStringExtra("barcode");
            parseScannedBarcode();
        } else {
            Util.toastie(this, getString(R.string.b_cdb));
            finish();
        }
    }

    /**
     * Only barcodes starting with "%" are accepted. Anything else, or a "%" barcode with too few
     * fields, shows a toast and opens the scanner again, so this loops until a readable code is
     * scanned or the scanner is cancelled.
     */
    private void parseScannedBarcode() {
        if (barcode.startsWith("%")) {
            try {
                // Because the text starts with "%", split gives an empty element at index 0, so
                // the indexes below count from just after the first separator. A barcode with
                // fewer than 15 parts throws ArrayIndexOutOfBoundsException on index 14 or
                // earlier, and the catch below handles it.
                String[] driversLicense = barcode.split("%");
                registration = driversLicense[6];
                make = driversLicense[9];
                model = driversLicense[10];
                colour = driversLicense[11];
                vin = driversLicense[12];
                expiry = driversLicense[14];
                // This is reached only after all six fields were read, so a partly parsed barcode
                // never triggers a request.
                dispatchAction();
            } catch (Exception e) {
                Util.toastie(this, getString(R.string.b_cR));
                startBarcodeScan();
            }
        } else {
            Util.toastie(this, getString(R.string.b_cR));
            startBarcodeScan();
        }
    }

    /**
     * Routes the stored action to one request method. A null action or any string not listed does
     * nothing, and the activity then stays open with the reason buttons hidden.
     */
    private void dispatchAction() {
        if (action != null) {
            switch (action) {
                case "visitor_check_in":
                    checkInVisitor();
                    break;
                case "visitor_check_out":
                    checkOutVisitor();
                    break;
                case "site_check_in":
                    checkInSiteRegistered();
                    break;
                case "site_check_out":
                    checkOutSite();
                    break;
                case "vault_check_in":
                    checkInLoadingBay();
                    break;
                case "vault_check_out":
                    checkOutLoadingBay();
                    break;
            }
        }
    }

    /**
     * Posts to vac/is-registered with scan_type "registered_with_crew" and the full vehicle
     * details. Only an access_granted of "2" moves on, to CheckRegisteredCrewActivity.
     */
    public void checkInSiteRegistered() {
        statusText.setText(R.string.requesting_data);
        statusText.setVisibility(View.VISIBLE);

        // "kk" is the 1–24 hour field of Android DateFormat, so the created_date string has the
        // form "yyyy-MM-dd kk:mm:ss" in device local time.
        String created_date = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                new Date()).toString();
        // Config.GPS_LONG and Config.GPS_LAT are turned into strings with toString(), so they have
        // to be set before any request is built.
        AndroidNetworking.post(Config.BASE_URL + "vac/is-registered")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("scan_type", "registered_with_crew")
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("reg", registration)
                .addBodyParameter("make", make)
                .addBodyParameter("model", model)
                .addBodyParameter("colour", colour)
                .addBodyParameter("vin", vin)
                .addBodyParameter("expiry", expiry)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .addBodyParameter("created_date", created_date)
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String access = response.getString("access_granted");
                            String log_id = response.getString("log_id");

                            // access_granted is compared as a string, so a reply of "2" passes but
                            // any other value does not. Any other value leaves this activity open
                            // with only the status text showing.
                            if (access.equals("2")) {
                                Intent intent = new Intent(CITReasonActivity.this, CheckRegisteredCrewActivity.class);
                                intent.putExtra("log_id", log_id);
                                intent.putExtra("registration", registration);
                                // The direction passed on for a site check-in is "site_out"; the
                                // receiving activity reads this value.
                                intent.putExtra("direction", "site_out");
                                startActivity(intent);

                                finish();
                            }

                        } catch (JSONException e) {
                            // A reply missing access_granted or log_id is only logged, and the
                            // activity stays on its status text.
                            Log.e(Config.TAG, "Error processing site check in" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Could not do our vehicle out (check in)!");

                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Vehicle not registered!");
                        startActivity(intent);

                        finish();
                    }
                });
    }

    /**
     * Posts to vac/pre-checkout with only the registration and device data. Any reply holding both
     * id and occupants opens CheckCrewActivity with direction "site_in".
     */
    public void checkOutSite() {
        statusText.setText(R.string.requesting_data);
        statusText.setVisibility(View.VISIBLE);

        AndroidNetworking.post(Config.BASE_URL + "vac/pre-checkout")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("scan_type", "registered_with_crew")
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("reg", registration)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On this endpoint the log id comes back under the key "id", not
                            // "log_id" as on the check-in endpoints.
                            String log_id = response.getString("id");
                            String occupants = response.getString("occupants");

                            Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                            intent.putExtra("log_id", log_id);
                            intent.putExtra("occupants", occupants);
                            intent.putExtra("registration", registration);
                            intent.putExtra("direction", "site_in");
                            startActivity(intent);

                            finish();

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error processing site check out" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // The message is built in two steps: a text picked by status code, which a
                        // non-empty "error" string in the response body then replaces. For
                        // example, a 404 whose body is {"error":"No open visit"} shows "No open
                        // visit", while a 404 with no body shows "Vehicle has not exited yet!".
                        String errorText = "Unknown error";
                        // With this networking library a code of 0 means no HTTP response was
                        // received, and codes not listed here also keep "Unknown error".
                        if (error.getErrorCode() != 0) {
                            switch (error.getErrorCode()) {
                                case 404:
                                    errorText = "Vehicle has not exited yet!";
                                    break;
                                case 401:
                                    errorText = "Please login again";
                                    break;
                                case 400:
                                    errorText = "Check your inputs";
                                    break;
                                case 500:
                                    errorText = "Unknown error 500";
                                    break;
                            }
                        }

                        try {
                            // A missing body is parsed as "{}", so getString("error") throws, the
                            // catch logs it, and the status-code text is kept.
                            JSONObject jsonObj = new JSONObject(error.getErrorBody() != null ? error.getErrorBody() : "{}");
                            String jsonError = jsonObj.getString("error");
                            if (!jsonError.isEmpty()) {
                                errorText = jsonError;
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing error message" + e.getMessage());
                        }

                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", errorText);
                        startActivity(intent);

                        finish();
                    }
                });
    }

    /**
     * Posts to vac/is-registered-authorized with scan_type "registered_authorized" and the full
     * vehicle details. There are three outcomes: a notice followed by the crew screen, the crew
     * screen at once, or a "not authorized" result.
     */
    public void checkInVisitor() {
        statusText.setText(R.string.requesting_data);
        statusText.setVisibility(View.VISIBLE);

        String createdDate = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                new Date()).toString();
        AndroidNetworking.post(Config.BASE_URL + "vac/is-registered-authorized")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("scan_type", "registered_authorized")
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("reg", registration)
                .addBodyParameter("make", make)
                .addBodyParameter("model", model)
                .addBodyParameter("colour", colour)
                .addBodyParameter("vin", vin)
                .addBodyParameter("expiry", expiry)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .addBodyParameter("created_date", createdDate)
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String access = response.getString("access_granted");
                            String log_id = response.getString("log_id");
                            String occupants = response.getString("occupants");
                            // previously_checked_out defaults to false when it is missing; a value
                            // that is not boolean also makes getBoolean throw, which leaves it
                            // false.
                            boolean prev_exit = false;

                            try {
                                prev_exit = response.getBoolean("previously_checked_out");
                            } catch (JSONException e) {
                                // Flag is optional
                            }

                            // The notice is shown only when access is "2" and the flag is true.
                            // For example, access "2" with the flag false goes to the next branch
                            // and opens the crew screen with no notice.
                            if (prev_exit && access.equals("2")) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(CITReasonActivity.this);

                                alert.setMessage(R.string.has_certificate);
                                alert.setPositiveButton("OK", null);

                                // Pressing OK dismisses the dialog, so this listener goes on for
                                // both.
                                alert.setOnDismissListener(dialogInterface -> {
                                    Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                                    intent.putExtra("log_id", log_id);
                                    intent.putExtra("occupants", occupants);
                                    intent.putExtra("registration", registration);
                                    intent.putExtra("direction", "check in");
                                    startActivity(intent);
                                    finish();
                                });

                                alert.show();
                            } else if (access.equals("2")) {
                                Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                                intent.putExtra("log_id", log_id);
                                intent.putExtra("occupants", occupants);
                                intent.putExtra("registration", registration);
                                intent.putExtra("direction", "check in");
                                startActivity(intent);

                                finish();
                            } else {
                                // Any access value other than "2" ends on this error result. A
                                // missing access_granted, log_id or occupants skips all three
                                // branches and is only logged.
                                Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                                intent.putExtra("state", "error");
                                intent.putExtra("message", "Vehicle not authorized");
                                startActivity(intent);

                                finish();                          }

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error processing visitor check in" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Unlike the site check-out handler, the response body is never read for
                        // the message here; it is only logged. A code of 0 or one not listed, such
                        // as 409, keeps this default.
                        String errorText = "Vehicle not registered!";
                        if (error.getErrorCode() != 0) {
                            switch (error.getErrorCode()) {
                                case 404:
                                    errorText = "Vehicle has not exited yet!";
                                    break;
                                case 401:
                                    errorText = "Vehicle is not Authorized";
                                    break;
                                case 403:
                                    errorText = "Vehicle is BANNED!!!";
                                    break;
                                case 400:
                                    errorText = "Check your inputs";
                                    break;
                                case 500:
                                    errorText = "Unknown error 500";
                                    break;
                            }
                        }
                        Log.e(Config.TAG, "Could not do our vehicle out (check in)!" + error.getErrorBody());
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", errorText);
                        startActivity(intent);

                        finish();
                    }
                });
    }

    /**
     * Uses the same vac/pre-checkout endpoint as checkOutSite but with scan_type
     * "registered_authorized" and direction "checkout".
     */
    public void checkOutVisitor() {
        statusText.setText(R.string.requesting_data);
        statusText.setVisibility(View.VISIBLE);

        AndroidNetworking.post(Config.BASE_URL + "vac/pre-checkout")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("scan_type", "registered_authorized")
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("reg", registration)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String log_id = response.getString("id");
                            String occupants = response.getString("occupants");

                            Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                            intent.putExtra("log_id", log_id);
                            intent.putExtra("occupants", occupants);
                            intent.putExtra("registration", registration);
                            intent.putExtra("direction", "checkout");
                            startActivity(intent);

                            finish();

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error processing visitor check out" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Could not do authorized vehicle checkout");

                        // The default text is shown unless the body carries a non-empty "error"
                        // string; the status code is not looked at.
                        String errorText = "Vehicle not checked in!";

                        try {
                            JSONObject jsonObj = new JSONObject(error.getErrorBody() != null ? error.getErrorBody() : "{}");
                            String jsonError = jsonObj.getString("error");
                            if (!jsonError.isEmpty()) {
                                errorText = jsonError;
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing error message" + e.getMessage());
                        }

                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", errorText);
                        startActivity(intent);

                        finish();
                    }
                });
    }

    /**
     * Posts to vac/is-registered with scan_type "vault_in". Unlike the other check-ins, it always
     * ends the activity once any reply arrives.
     */
    private void checkInLoadingBay() {
        statusText.setText(R.string.requesting_data);
        statusText.setVisibility(View.VISIBLE);

        String created_date = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                new Date()).toString();
        AndroidNetworking.post(Config.BASE_URL + "vac/is-registered")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("scan_type", "vault_in")
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("reg", registration)
                .addBodyParameter("make", make)
                .addBodyParameter("model", model)
                .addBodyParameter("colour", colour)
                .addBodyParameter("vin", vin)
                .addBodyParameter("expiry", expiry)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .addBodyParameter("created_date", created_date)
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each field starts as "-1" so it stays defined if parsing stops early.
                        // The getString calls run in order, so the first missing key leaves that
                        // key and every later one at "-1".
                        String access = "-1", log_id = "-1", occupants = "-1", internal = "-1";
                        try {
                            access = response.getString("access_granted");
                            log_id = response.getString("log_id");
                            occupants = response.getString("occupants");
                            internal = response.getString("internal");

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error processing vault check in" + e.getMessage());
                        }

                        // Access "2" with internal "no" goes to the crew check. Access "2" with
                        // any other internal value, including "-1" when the key was missing, is
                        // shown as a successful loading bay check-in.
                        if (access.equals("2") && internal.equals("no")) {

                                Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                                intent.putExtra("log_id", log_id);
                                intent.putExtra("occupants", occupants);
                                intent.putExtra("registration", registration);
                                intent.putExtra("direction", "vault_in");
                                startActivity(intent);

                        } else if (access.equals("2")) {
                            Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                            intent.putExtra("state", "success");
                            intent.putExtra("message", "Loading bay checked in");
                            startActivity(intent);
                        }
                        // finish runs on every reply, so an access value other than "2" ends the
                        // activity with no screen or message shown.
                        finish();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Could not do loading bay check-in");

                        // Failures on this path use the shared message builder, which prefers the
                        // body's error text and falls back to a text for the status code.
                        showErrorResult(error);
                    }
                });
    }

    /**
     * Posts to vac/type-checkout with scan_type "vault_in" and no vehicle details beyond the
     * registration.
     */
    private void checkOutLoadingBay() {
        statusText.setText(R.string.requesting_data);
        statusText.setVisibility(View.VISIBLE);

        String created_date = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                new Date()).toString();
        AndroidNetworking.post(Config.BASE_URL + "vac/type-checkout")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("scan_type", "vault_in")
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("reg", registration)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .addBodyParameter("created_date", created_date)
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply body is never parsed, so any successful response, whatever it
                        // holds, is shown as a successful checkout.
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "success");
                        intent.putExtra("message", "Loading Bay Checkout successful");
                        startActivity(intent);

                        finish();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Could not do loading bay check out");

                        // Every failure shows the same fixed message, whatever the status code or
                        // body.
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Vehicle not checked in");
                        startActivity(intent);

                        finish();
                    }
                });
    }

    /**
     * Turns a request failure into an error result screen and ends the activity. It is used only
     * by the loading bay check-in.
     */
    private void showErrorResult(ANError error) {
        String errorResult = "";
        try {
            JSONObject jsonObj = new JSONObject(error.getErrorBody() != null ? error.getErrorBody() : "{}");
            // A body with no "error" key throws and keeps errorResult empty. A body whose "error"
            // is an empty string also leaves it empty, so both cases fall through to the
            // status-code texts.
            String jsonError = jsonObj.getString("error");
            errorResult = jsonError;
        } catch (JSONException e) {
            // Fall back to a message for the status code
        }

        // The status code is consulted only when the body gave no text. For example, a 422 with no
        // body shows "Person not registered on this site!", while a 422 with {"error":"Expired"}
        // shows "Expired".
        if (errorResult.isEmpty()) {
            switch (error.getErrorCode()) {
                case 400:
                    errorResult = "Bad Request!\n";
                    break;
                case 401:
                    errorResult = "Not Authorized!\n";
                    break;
                case 403:
                    errorResult = "Forbidden";
                    break;
                case 422:
                    errorResult = "Person not registered on this site!";
                    break;
                // Code 0 (no HTTP response received) and any code not listed end up here.
                default:
                    errorResult = "ERROR: Unknown\nPlease contact support";
                    break;
            }
        }

        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
        intent.putExtra("state", "error");
        intent.putExtra("message", errorResult);
        startActivity(intent);

        finish();
    }
}
