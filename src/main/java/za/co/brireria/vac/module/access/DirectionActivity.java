/*
 * Routes a gate operator's entry or exit choice to the next screen, based on the intent's handle
 * and the Config feature flags. onCreate reads handle, mode, staff_id and visitor_code from the
 * launching intent. Both buttons pass through onEntryClicked or onExitClicked, which open a
 * clocking screen, go straight to check-in or check-out, or first verify the visitor code with one
 * of three server endpoints. A successful verification stores the returned visit reason and shows
 * a confirm-only dialog whose button calls startCheckIn or startCheckOut. A failed one sends the
 * operator back to a code-entry screen carrying the server's error text. Every screen launch here
 * is followed by finish, so this activity is not left behind it.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.error.ANError;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.helper.ScreenSetup;
import za.co.brireria.vac.module.clocking.ClockActivity;
import za.co.brireria.vac.module.clocking.StrictClockActivity;

public class DirectionActivity extends Activity
{
    /**
     * Stays empty until a verify response sets it from the server's visit reason. startCheckIn and
     * startCheckOut forward it, so codes that skip verification pass on "".
     */
    private String visitorReason = "";
    /**
     * Route key taken from the intent extra. "Clock", "Vehicle" and "Person" select the branches
     * below, and only "Clock" is compared case-insensitively.
     */
    private String handle;
    /**
     * Vehicle check-in and check-out go ahead only when this equals "Standard". It is read from
     * the intent with no default.
     */
    private String mode;
    /**
     * Defaults to "" so the equals and matches checks below have a string to test when the intent
     * has no visitor_code extra.
     */
    private String visitorCode = "";
    /**
     * Stays 0 when the intent has no staff_id extra. It is passed unchanged to every check-in,
     * check-out and code screen started from here.
     */
    private int staffId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direction_activity);

        ScreenSetup.prepare();
        ScreenSetup.apply(this);

        Intent intent = getIntent();

        String action = intent.getAction();
        // For an NFC tag launch, "Clock" is written into the intent before the handle is read
        // below. This overwrites any handle the intent already had, so both buttons then open the
        // clocking screens.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
            intent.putExtra("handle", "Clock");

        }

        handle = intent.getStringExtra("handle");
        mode = intent.getStringExtra("mode");
        if(intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0);
        }
        if(intent.hasExtra("visitor_code")) {
            visitorCode = intent.getStringExtra("visitor_code");
        }

        Button entryButton  = (Button)findViewById(R.id.entryButton);
        Config.THEME.setButtonStates(this, new Button[]{entryButton}, true);

        Button exitButton  = (Button)findViewById(R.id.exitButton);
        Config.THEME.setButtonStates(this, new Button[]{exitButton}, true);

        // Without a direction choice for persons, go straight to person check-in.

        if(handle.equals("Person")){
            // When the person direction choice is off, entry is taken at once: the visitor code is
            // verified and handed on as for the Entry button.
            if(!Config.PAC_CHECKOUT_MODULE) {
                exitButton.setVisibility(View.GONE);
                onEntryClicked(entryButton);
            }
        }

        // These listeners are attached after the automatic entry above. When that entry started
        // another screen and finished, they go unused. When it is still waiting on a verification
        // request, the entry button stays clickable meanwhile.
        entryButton.setOnClickListener(v -> onEntryClicked(v));
        exitButton.setOnClickListener(v -> onExitClicked(v));

    }

    /**
     * Branches are tested in order and the first match wins, so with both estate and campus flags
     * on, the estate endpoint is used. For example, a "Vehicle" handle with
     * VAC_ESTATE_VISITOR_CODES on and code "AB12" goes to verifyEstateVisitor("in"), while code
     * "Tenant" skips verification and goes to startCheckIn.
     */
    private void onEntryClicked(View v) {
        if(handle.equalsIgnoreCase("Clock")){
            Intent clockIntent;

            if(Config.CLOCKING_STRICT_WORKFLOW){
                clockIntent = new Intent(this, StrictClockActivity.class);

            } else {
                clockIntent = new Intent(this, ClockActivity.class);
            }

            // The clock screen gets only this direction extra; staff_id and visitor_code are not
            // passed on.
            clockIntent.putExtra("direction", "in");
            startActivity(clockIntent);
            finish();

        }
        else if (Config.VAC_ESTATE_VISITOR_CODES && handle.equals("Vehicle")) {
            // "Tenant" is compared exactly, so a differently cased value is sent to the server
            // check instead.
            if(visitorCode.equals("Tenant")) {
                startCheckIn();
            } else {
                verifyEstateVisitor("in");
            }
        }
        else if (Config.PAC_ESTATE_VISITOR_CODES && handle.equals("Person")) {
            if(visitorCode.equals("Tenant")) {
                startCheckIn();
            } else {
                verifyEstateVisitor("in");
            }
        }

        else if (Config.VAC_CAMPUS_VISITOR_CODES && handle.equals("Vehicle")) {
            if(visitorCode.equals("Tenant")) {
                startCheckIn();
            } else {
                verifyCampusVisitor("in");
            }
        }
        else if (Config.PAC_CAMPUS_VISITOR_CODES && handle.equals("Person")) {
            if(visitorCode.equals("Tenant")) {
                startCheckIn();
            } else {
                verifyCampusVisitor("in");
            }
        }
        else if(Config.VAC_VISITOR_CODES || Config.PAC_VISITOR_CODES){
            // Only all-digit codes are verified: "4821" calls verifyAccessVisitor("in"). "" and
            // "Tenant" fail the pattern, which needs at least one digit, and go straight to
            // startCheckIn.
            if(visitorCode.matches("\\d+")){
                verifyAccessVisitor("in");
            } else {
                startCheckIn();
            }
        }
        else {
            startCheckIn();
        }
    }

    /**
     * Mirrors onEntryClicked branch for branch, with "out" as the direction and startCheckOut as
     * the direct path. The two routing tables must change together to keep entry and exit routed
     * alike.
     */
    private void onExitClicked(View v) {
        if(handle.equalsIgnoreCase("Clock")){

            Intent clockIntent;

            if(Config.CLOCKING_STRICT_WORKFLOW){
                Log.e(Config.TAG, "Strict Workflow");
                clockIntent = new Intent(this, StrictClockActivity.class);

            } else {
                clockIntent = new Intent(this, ClockActivity.class);
            }

            clockIntent.putExtra("direction", "out");
            startActivity(clockIntent);
            finish();

        } else if (Config.VAC_ESTATE_VISITOR_CODES && handle.equals("Vehicle")) {
            if(visitorCode.equals("Tenant")) {
                startCheckOut();
            } else {
                verifyEstateVisitor("out");
            }
        }
        else if (Config.PAC_ESTATE_VISITOR_CODES && handle.equals("Person")) {
            if(visitorCode.equals("Tenant")) {
                startCheckOut();
            } else {
                verifyEstateVisitor("out");
            }
        }

        else if (Config.VAC_CAMPUS_VISITOR_CODES && handle.equals("Vehicle")) {
            if(visitorCode.equals("Tenant")) {
                startCheckOut();
            } else {
                verifyCampusVisitor("out");
            }
        }
        else if (Config.PAC_CAMPUS_VISITOR_CODES && handle.equals("Person")) {
            if(visitorCode.equals("Tenant")) {
                startCheckOut();
            } else {
                verifyCampusVisitor("out");
            }
        }
        else if(Config.VAC_VISITOR_CODES || Config.PAC_VISITOR_CODES){
            if(visitorCode.matches("\\d+")){
                verifyAccessVisitor("out");
            } else {
                startCheckOut();
            }
        }
        else {
        startCheckOut();
        }
    }

    /**
     * Does nothing for a "Vehicle" handle whose mode is not "Standard", or for any handle other
     * than "Vehicle" or "Person". The operator then stays on this screen.
     */
    private void startCheckIn(){
        if(handle.equals("Vehicle") && mode.equals("Standard")){
            Intent checkInVehicleIntent;

            // The disclaimer flag takes priority over the combined screen, which is also skipped
            // when DEVICE is "RG310". For example, with VAC_DISCLAIMER_IN off, ALL_IN_ONE_ENABLED
            // on and DEVICE "RG310", CheckInVehicleActivity opens.
            if(Config.VAC_DISCLAIMER_IN){
                checkInVehicleIntent = new Intent(this, CheckInDisclaimerActivity.class);
            } else if(Config.ALL_IN_ONE_ENABLED && !Config.DEVICE.equals("RG310")) {
                checkInVehicleIntent = new Intent(this, AllInOneActivity.class);
            } else {
                checkInVehicleIntent = new Intent(this, CheckInVehicleActivity.class);
            }

            // visitor_reason is "" unless a verification response filled it before the dialog was
            // confirmed.
            checkInVehicleIntent.putExtra("visitor_code", this.visitorCode);
            checkInVehicleIntent.putExtra("visitor_reason", this.visitorReason);
           checkInVehicleIntent.putExtra("staff_id", this.staffId);
           startActivity(checkInVehicleIntent);
           finish();

      } else if(handle.equals("Person")){
            Intent checkInMoverIntent = new Intent(this, CheckInPersonActivity.class);
            checkInMoverIntent.putExtra("staff_id", staffId);
            checkInMoverIntent.putExtra("visitor_code", visitorCode);
            checkInMoverIntent.putExtra("visitor_reason", visitorReason);
            startActivity(checkInMoverIntent);
            finish();
        }
    }

    /**
     * Unlike startCheckIn, vehicles have a single target here with no disclaimer or combined
     * screen. Nothing happens when neither condition matches.
     */
    private void startCheckOut(){
        if(handle.equals("Vehicle") && mode.equals("Standard")){
            Intent checkOutVehicleIntent = new Intent(this, CheckOutVehicleActivity.class);
            checkOutVehicleIntent.putExtra("staff_id", staffId);
            checkOutVehicleIntent.putExtra("visitor_code", visitorCode);
            checkOutVehicleIntent.putExtra("visitor_reason", visitorReason);
            startActivity(checkOutVehicleIntent);
            finish();

        } else if(handle.equals("Person")){
            Intent checkOutPersonIntent = new Intent(this, CheckOutPersonActivity.class);
            checkOutPersonIntent.putExtra("staff_id", staffId);
            checkOutPersonIntent.putExtra("visitor_code", visitorCode);
            checkOutPersonIntent.putExtra("visitor_reason", visitorReason);
            startActivity(checkOutPersonIntent);
            finish();

        }
    }

    /**
     * dialog and which come from the dialog callback and are not used. A direction other than "in"
     * or "out" does nothing.
     */
    private void onDirectionConfirmed(String direction, DialogInterface dialog, int which) {
        if(direction.equals("in")){
            startCheckIn();
        }
        else if(direction.equals("out")){
            startCheckOut();
        }
    }

    /**
     * setCancelable(false) keeps back presses and outside touches from dismissing the dialog. Its
     * only button is confirm, so it closes only by confirming, which continues the check-in or
     * check-out.
     */
    private void showConfirmDialog(String title, String message, String direction) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, (dialog, which) ->
                        onDirectionConfirmed(direction, dialog, which)
                )

                .setCancelable(false)
                .show();
    }

    /**
     * The estate, campus and generic code screens are chosen in that flag order, the same priority
     * onEntryClicked uses. When none of the flags is on, nothing opens and this screen stays. Each
     * target receives the handle and the refusal text.
     */
    private void redirectToCodeScreen(String errorMessage) {
        if(Config.VAC_ESTATE_VISITOR_CODES || Config.PAC_ESTATE_VISITOR_CODES) {
            Intent redirectToEstateVisitorCodeIntent = new Intent(this, EstateVisitorCodeActivity.class);
            redirectToEstateVisitorCodeIntent.putExtra("staff_id", staffId);
            redirectToEstateVisitorCodeIntent.putExtra("errorMessage", errorMessage);
            redirectToEstateVisitorCodeIntent.putExtra("handle", handle);
            startActivity(redirectToEstateVisitorCodeIntent);
            finish();
        } else if(Config.VAC_CAMPUS_VISITOR_CODES || Config.PAC_CAMPUS_VISITOR_CODES) {
            Intent redirectToCampusCodeVisitorIntent = new Intent(this, CampusVisitorCodeActivity.class);
            redirectToCampusCodeVisitorIntent.putExtra("staff_id", staffId);
            redirectToCampusCodeVisitorIntent.putExtra("errorMessage", errorMessage);
            redirectToCampusCodeVisitorIntent.putExtra("handle", handle);
            startActivity(redirectToCampusCodeVisitorIntent);
            finish();
        }

        else if(Config.VAC_VISITOR_CODES || Config.PAC_VISITOR_CODES) {
            Intent redirectToVisitorCodeIntent;

            // Only the vehicle code screen is given a mode, and it is always "Standard".
            if(handle.equals("Person")){
                redirectToVisitorCodeIntent = new Intent(this, PersonCodeActivity.class);
            } else {
                redirectToVisitorCodeIntent = new Intent(this, VehicleVisitorCodeActivity.class);
                redirectToVisitorCodeIntent.putExtra("mode", "Standard");
            }

            redirectToVisitorCodeIntent.putExtra("staff_id", staffId);
            redirectToVisitorCodeIntent.putExtra("errorMessage", errorMessage);
            redirectToVisitorCodeIntent.putExtra("handle", handle);
            startActivity(redirectToVisitorCodeIntent);
            finish();
        }
    }

    /**
     * Posts the code, the direction and a module of "VAC" for a "Vehicle" handle or "PAC" for
     * anything else, with the device bearer token. The reply arrives later in one of the two
     * callbacks below.
     */
    private void verifyCampusVisitor(String direction) {
        AndroidNetworking.post(Config.BASE_URL + "api/v3/campus-visitor-request")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("code", this.visitorCode)
                .addBodyParameter("module", (handle.equals("Vehicle") ?  "VAC" : "PAC"))
                .addBodyParameter("direction", direction)
                .setTag("VerifyCode")
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Error error: " + error.getErrorBody());
                        try {
                            // A null body is parsed as "{}", which has no "error" key, so
                            // getString throws and the failure is only logged, with no redirect.
                            // The same happens for a body that is not JSON or lacks "error".
                            JSONObject errorJson = new JSONObject(error.getErrorBody() != null ? error.getErrorBody() : "{}");
                            String errorMessage = errorJson.getString("error");

                            redirectToCodeScreen(getString(R.string.verificationErrorPrefix)  + errorMessage);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "JSON error" + e.getMessage());
                        }
                    }
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // All five fields are required. If any is missing, the exception is
                            // logged, no dialog appears and the operator stays on this screen.
                            JSONObject data = response.getJSONObject("data");
                            String visitorName = data.getString("visitor_name");
                            String visitorNumber = data.getString("visitor_contact_number");
                            String visitReason = data.getString("visitor_visit_reason");
                            String memberName = data.getString("member_name");
                            String hostNumber = data.getString("member_contact_number");

                            // Stored before the dialog so that confirming forwards this reason to
                            // the check-in or check-out screen.
                            DirectionActivity.this.visitorReason = visitReason;

                           showConfirmDialog(
                                   getString(R.string.campusVisitorTitle),
                                    getString(R.string.memberVisitorDetails, memberName, hostNumber, visitorName, visitorNumber, visitReason),
                                    direction
                            );

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "JSON error" + e.getMessage());
                        }
                    }
                });

    }

    /**
     * Same request and callback handling as verifyCampusVisitor, but against the estate endpoint
     * and with the estate dialog title.
     */
    private void verifyEstateVisitor(String direction) {
        AndroidNetworking.post(Config.BASE_URL + "api/v3/estate-visitor-request")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("code", this.visitorCode)
                .addBodyParameter("module", (handle.equals("Vehicle") ?  "VAC" : "PAC"))
                .addBodyParameter("direction", direction)
                .setTag("VerifyCode")
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Error error: " + error.getErrorBody());
                        try {
                            // As in the campus call, a null body, a non-JSON body or one without
                            // "error" ends in a log entry only.
                            JSONObject errorJson = new JSONObject(error.getErrorBody() != null ? error.getErrorBody() : "{}");
                            String errorMessage = errorJson.getString("error");

                            redirectToCodeScreen(getString(R.string.verificationErrorPrefix)  + errorMessage);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "JSON error" + e.getMessage());
                        }
                    }
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            String visitorName = data.getString("visitor_name");
                            String visitorNumber = data.getString("visitor_contact_number");
                            String visitReason = data.getString("visitor_visit_reason");
                            String memberName = data.getString("member_name");
                            String hostNumber = data.getString("member_contact_number");

                            DirectionActivity.this.visitorReason = visitReason;

                            showConfirmDialog(
                                    getString(R.string.estateVisitorTitle),
                                    getString(R.string.memberVisitorDetails, memberName, hostNumber, visitorName, visitorNumber, visitReason),
                                    direction
                            );

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Login error" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Reached only through the generic code flags with an all-digit code. Its reply uses different
     * field names (name, surname, host, reason) from the estate and campus endpoints.
     */
    private void verifyAccessVisitor(String direction) {
        AndroidNetworking.post(Config.BASE_URL + "api/v3/access-visitor-request")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("code", this.visitorCode)
                .addBodyParameter("module", (handle.equals("Vehicle") ?  "VAC" : "PAC"))
                .addBodyParameter("direction", direction)
                .setTag("VerifyCode")
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Request Error: " + error.getErrorBody());
                        Log.e(Config.TAG, "Error Code: " + error.getErrorCode());

                        try {
                            JSONObject errorJson = new JSONObject(error.getErrorBody() != null ? error.getErrorBody() : "{}");
                            // optString falls back to a fixed text, so unlike the estate and
                            // campus calls, a JSON body without "error" still redirects. A null
                            // body becomes "{}" and also redirects with that fallback; only a
                            // non-JSON body is just logged.
                            String errorMessage = errorJson.optString("error", "Unknown error occurred");

                            redirectToCodeScreen(getString(R.string.verificationErrorPrefix) + errorMessage);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "JSON Error" + e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing field here also leaves the operator on this screen with
                            // only a log entry.
                            JSONObject data = response.getJSONObject("data");
                            String visitorName = data.getString("name");
                            String visitorSurname = data.getString("surname");
                            String memberName = data.getString("host");
                            String visitReason = data.getString("reason");


                            DirectionActivity.this.visitorReason = visitReason;

                            showConfirmDialog(
                                    getString(R.string.accessVisitorTitle),
                                    getString(R.string.accessVisitorDetails, visitorName, visitorSurname, memberName, visitReason),
                                    direction
                            );

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "JSON Error" + e.getMessage());
                        }
                    }
                });

    }
}
