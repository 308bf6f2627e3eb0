/*
 * Builds a vehicle's list of crew occupants one ID at a time, then submits that list to the server
 * for the log given in the launching intent. An ID comes from a scanned card or barcode (request
 * code 1) or from a typed number. startVerification then sends it through a fingerprint screen, a
 * server photo lookup plus photo match, or straight to the registration check, depending on Config
 * flags. Each registered ID adds "id: name" to occupantsText and reveals the check button. That
 * button posts the collected text to an endpoint chosen by direction and passes the outcome to
 * ResultActivity.
 */
package za.co.brireria.vac.module.cit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.za.fenvinor.zardc.deserialize;
import co.za.fenvinor.zardc.dlcard.DrivingLicenseCard;

import com.androidnetworking.common.Priority;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.device.PhotoMatchActivity;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.views.ResultActivity;

public class CheckRegisteredCrewActivity extends Activity {

    /**
     * logId, registration and direction are read from the launching intent in onCreate and sent
     * with the final submission; direction also picks the endpoint.
     */
    private String logId;
    private String registration;
    private String direction;
    /**
     * Most recent ID to verify; the scanner result, the typed entry or the card decode sets it
     * before startVerification reads it.
     */
    private String idNumber;

    private TextView occupantsText;
    private Button actionButton;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult alongside the literal
     * 1 used for the scanner.
     */
    private final Integer requestFingerprint = 3;
    private final Integer requestPhotoMatch = 4;

    /**
     * Counts successful registration checks; it is used only to decide whether a newline goes
     * before the next occupant entry.
     */
    private Integer crewCount = 0;
    
    private TextView statusText;

    /**
     * Passes the current idNumber to the fingerprint screen, whose answer comes back through
     * onActivityResult under requestFingerprint.
     */
    private void callIdSearch() {
        Intent intent = new Intent(this, FingerprintWrapperActivity.class);
        intent.putExtra("id_number", this.idNumber);
        startActivityForResult(intent, requestFingerprint);
    }

    /**
     * Asks the server whether userId is registered; the reply must hold a "name" field, otherwise
     * the JSONException is logged and nothing is counted or appended.
     */
    private void checkCrewProgrammatically(String userId) {
        statusText.setTextColor(Color.BLUE);
        statusText.setText(getApplicationContext().getString(R.string.checking_id_number, userId));
        AndroidNetworking.post(Config.BASE_URL + "pac/is-registered.json")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("id_number", userId)
                .addBodyParameter("language_code", Config.LANGUAGE_CODE)
                // bearer
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("CheckRegisteredCrewActivity")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject body) {
                        statusText.setText("");
                        try {
                            String name = body.getString("name");

                            // The pre-increment already updates the field, so the count rises by
                            // exactly one per registered ID, e.g. 0 to 1 for the first crew
                            // member.
                            crewCount = ++crewCount;

                            MediaPlayer mp = MediaPlayer.create(CheckRegisteredCrewActivity.this, R.raw.success_sound);
                            mp.setVolume(1.0f, 1.0f);
                            mp.start();

                            // The first entry gets no leading newline and later ones do, giving
                            // one occupant per line, e.g. "A: name" then "\nB: name".
                            if (crewCount > 1) {
                                occupantsText.append("\n" + userId + ": " + name);
                            } else {
                                occupantsText.append(userId + ": " + name);
                            }

                            // The check button only becomes visible once at least one occupant is
                            // confirmed.
                            actionButton.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // A failed lookup leaves the occupant list and crewCount unchanged.
                        statusText.setTextColor(Color.RED);
                        statusText.setText(R.string.crew_check_failed);

                        MediaPlayer mp = MediaPlayer.create(CheckRegisteredCrewActivity.this, R.raw.error_sound);
                        mp.setVolume(1.0f, 1.0f);
                        mp.start();
                    }
                });
    }

    // Requesting scan to populate a string from decoding the card
    private void onClickScanButton(View v) {
        // The "sadl" flag goes to the scanner, and its result comes back under request code 1.
        Intent intent = new Intent(this, ScanWrapperActivity.class);
        intent.putExtra("sadl",true);
        startActivityForResult(intent, 1);
    }

    /**
     * The typed text replaces idNumber with no check beyond the numeric input type of the field.
     */
    private void onEnterIdNumber(EditText view, DialogInterface dialog, int which) {
        idNumber = view.getText().toString();
        startVerification();
    }

    private void onClickAddUser(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_id_number);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> onEnterIdNumber(input, dialog, which));

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Runs as the confirm dialog's callback; only a yes answer reports the cancelled access for
     * logId and direction and closes the screen.
     */
    private void exitSession(boolean answer){
        if(answer){
            Util.accessCancel("vac", logId, direction);
            finish();
        }
    }

    private void onClickDone(View v) {
        Dialog.confirmDialog(CheckRegisteredCrewActivity.this, getString(R.string.confirm_exit_title), getString(R.string.confirm_exit_message), this::exitSession);
    }

    private void onClickCheck(View view) {
        checkCrew();
    }

    /**
     * Decodes raw card bytes; on success the document number becomes idNumber and verification
     * starts, otherwise only a status message is shown.
     */
    private void processBarcode(byte[] buffer) {
        DrivingLicenseCard data = deserialize.Decode(buffer);
        if (data != null) {
            idNumber = data.IdentityDocument.Number;
            startVerification();
        } else {
            statusText.setText(R.string.card_decode_failed);
        }
    }

    /**
     * "site_out" posts to the verify endpoint and any other direction posts to the update
     * endpoint. In both cases the whole occupant text, newlines included, is sent as one
     * "occupants" parameter.
     */
    private void checkCrew() {
        String url;
        String message;
        if (direction.equals("site_out")) {
            url = "vac/verify-crew";
            message = "Check out complete!";
        } else {
            url = "vac/update-crew";
            message = "Check in complete!";
        }

        AndroidNetworking.post(Config.BASE_URL + url)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("log_id", logId)
                .addBodyParameter("registration", registration)
                .addBodyParameter("occupants", occupantsText.getText().toString())
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("CheckRegisteredCrewActivity")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Either outcome ends this screen and opens ResultActivity with a state
                        // and a message.
                        Intent intent = new Intent(CheckRegisteredCrewActivity.this, ResultActivity.class);
                        intent.putExtra("state", "success");
                        intent.putExtra("message", message);
                        startActivity(intent);
                        finish();
                    }
                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Could not check out a site vehicle");
                        Intent intent = new Intent(CheckRegisteredCrewActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Check out error!");
                        startActivity(intent);
                        finish();
                    }
                });
    }


    private void fetchPhotoAndMatch() {
        // The ID is upper-cased before it is appended to the query string.
        String upperCaseIdNumber = idNumber.toUpperCase();

        AndroidNetworking.get(Config.BASE_URL + "api/v2/biometric-user/?id-number=" + upperCaseIdNumber)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    // A failed photo lookup falls back to the plain registration check instead of
                    // blocking the occupant.
                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "USER DOESN'T HAVE PHOTO");
                        checkCrewProgrammatically(idNumber);
                    }

                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            JSONObject data = json.getJSONObject("data");
                            String photo = data.getString("thumbnail");

                            // An empty thumbnail also falls back to the registration check; a
                            // missing "data" or "thumbnail" key only logs and stops there.
                            if (!photo.equals("")) {
                                // Photo exists, start the compare activity
                                Intent intent = new Intent(CheckRegisteredCrewActivity.this, PhotoMatchActivity.class);
                                intent.putExtra("photoUrl", photo);
                                startActivityForResult(intent, requestPhotoMatch);
                            } else {
                                checkCrewProgrammatically(idNumber);
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A scanner result of exactly 720 raw bytes goes to the card decoder; anything else is
        // treated as a text barcode and reduced to an ID before verification.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String barcode = intent.getStringExtra("barcode");
            byte[] barcodeBytes = intent.getByteArrayExtra("barcodeBytes");

            if (barcodeBytes != null && barcodeBytes.length == 720) {
                processBarcode(barcodeBytes);
                return;
            } else {
                // Pipe-separated identity barcode: the ID number is the fifth field
                if (barcode != null && barcode.contains("|")) {
                    String[] chunks = barcode.split("\\|");
                    // Fewer than five pipe-separated fields give an empty ID.
                    String id = chunks.length > 4 ? chunks[4] : "";
                    barcode = id;
                }
                // Driver's license
                if (barcode != null && barcode.startsWith("%TDL")) {
                    // The element at index 7 after splitting on "%" is taken as the ID.
                    String codes[] = barcode.split("%");
                    String id = codes[7];
                    barcode = id;
                }

                // When neither pattern matches, the barcode text is used as the ID unchanged.
                idNumber = barcode;
                startVerification();
            }
        } else if (requestCode == requestFingerprint) {
            // A cancelled fingerprint screen returns no intent and counts as not verified.
            boolean verified = intent != null && intent.getBooleanExtra("verified", false);
            // On success the ID returned by the fingerprint screen is checked, not idNumber.
            String biometricId = intent != null ? intent.getStringExtra("id_number") : null;

            if (verified) {
                // Success Go to crew
                checkCrewProgrammatically(biometricId);
            }
         } else if (requestCode == requestPhotoMatch) {
            // Only an OK result with photo_matched true goes on to the registration check, which
            // then uses idNumber.
            if (resultCode == RESULT_OK) {
                boolean photoMatch = intent.getBooleanExtra("photo_matched", false);

                if (photoMatch) {
                    checkCrewProgrammatically(idNumber);
                }
            }
        }
    }

    /**
     * Back acts like the done button, so leaving goes through the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        View btnDone = findViewById(R.id.done_button);
        btnDone.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_registered_crew);

        // The USB fingerprint reader is enabled here and disabled in onDestroy under the same
        // flag, so the two calls bracket this screen's lifetime.
        if (Config.HAS_FINGERPRINT_READER) {
            Util.enableUsbFP();
        }

        statusText = findViewById(R.id.status_text);
        occupantsText = findViewById(R.id.occupants_text);
        actionButton = findViewById(R.id.check_button);

        Intent intent = getIntent();
        logId = intent.getStringExtra("log_id");
        registration = intent.getStringExtra("registration");
        direction = intent.getStringExtra("direction");

        Button btnScan = findViewById(R.id.scan_button);
        btnScan.setOnClickListener(v -> onClickScanButton(v));

        Button btnAddUser = findViewById(R.id.add_user_button);
        btnAddUser.setOnClickListener(v -> onClickAddUser(v));

        Button btnDone = findViewById(R.id.done_button);
        btnDone.setOnClickListener(v -> onClickDone(v));

        actionButton.setOnClickListener(this::onClickCheck);
    }

    @Override
    protected void onDestroy() {
        if (Config.HAS_FINGERPRINT_READER) {
            Util.disableUsbFP();
        }
        super.onDestroy();
    }


    /**
     * Reads idNumber. When biometrics are required, a fingerprint reader takes precedence over
     * photo matching; otherwise registration is checked directly. Every path reaches
     * checkCrewProgrammatically on success.
     */
    public void startVerification() {
        if (Config.PAC_REQUIRES_BIOMETRIC) {
            if(Config.HAS_FINGERPRINT_READER) {
                callIdSearch();
            } else {
                fetchPhotoAndMatch();
            }
        } else {
            checkCrewProgrammatically(idNumber);
        }
    }
}
