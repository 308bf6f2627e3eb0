/*
 * Collects everything an enrolment needs on one screen and posts it. Each of four finger buttons
 * reads a template from the fingerprint module into its slot of templates, while the photo and the
 * scanned ID arrive through onActivityResult. Every change calls enableEnrolButton, which enables
 * enrol only when all four templates, a photo and an ID longer than two characters are present.
 * doEnrol sends them as one multipart upload and, on success, deletes the photo and closes the
 * screen. The module is opened on a background thread in onCreate and closed in onDestroy.
 */
package za.co.brireria.vac.device.blovedream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.za.finger.ZAZAPI;

import org.json.JSONObject;

import java.io.File;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.DecodeIdentificationDocument;
import za.co.brireria.vac.views.CameraWrapperActivity;

/**
 * The enrolment app's screen on the U9000: four fingers read on the serial fingerprint module, a
 * photo and an ID (scanned for "DocumentType" ID, typed for a passport), posted as one multipart
 * request, as EnrolFingerprints does on the fingerprint terminal.
 */
public class U9000EnrolActivity extends Activity {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the camera's
     * reply from the scanner's.
     */
    private static final int TAKE_PHOTO = 1, SCAN_ID_DOCUMENT = 2;
    /**
     * Multipart field names in the same order as templates and the finger buttons, so index 0 is
     * the left thumb and index 3 the right index.
     */
    private static final String[] FINGERS = {"left_thumb", "left_index", "right_thumb", "right_index"};

    private final ZAZAPI reader = new ZAZAPI();
    /**
     * One hex template per finger, null until that finger is captured; a recapture overwrites its
     * slot.
     */
    private final String[] templates = new String[4];
    private File photoFile;
    private EditText idNumber, name;
    private Button takePhoto, enrol;
    private TextView feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrol);

        // Called with "1" before the module is opened, paired with a("0") after it is closed in
        // onDestroy.
        ZAZAPI.a("1");
        // The serial port is opened off the UI thread. Its result code only reaches the log
        // through checkResult, so a failed open shows up later, as a non-zero code from a capture.
        new Thread(() -> checkResult(reader.OpenDevice("/dev/ttyS3".getBytes(), 115200))).start();

        idNumber = findViewById(R.id.id_number);
        name = findViewById(R.id.name);
        takePhoto = findViewById(R.id.takePhoto);
        enrol = findViewById(R.id.btnEnrol);
        feedback = findViewById(R.id.txtFeedback);
        Button scanID = findViewById(R.id.scanID);

        // A passport number is typed in, so the scan button is hidden. For any other or missing
        // document type the field is read-only and is filled only by a scan.
        if ("Passport".equals(getIntent().getStringExtra("DocumentType"))) {
            idNumber.setHint(R.string.passport_number);
            scanID.setVisibility(View.GONE);
        } else {
            idNumber.setEnabled(false);
            idNumber.setHint(R.string.id_number);
        }

        int[] buttons = {R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex};
        for (int i = 0; i < buttons.length; i++) {
            // A final copy of the loop index for the lambda, because i itself changes.
            final int finger = i;
            findViewById(buttons[i]).setOnClickListener(v -> capture(finger, (Button) v));
        }
        scanID.setOnClickListener(v ->
                startActivityForResult(new Intent(this, ScanWrapperActivity.class), SCAN_ID_DOCUMENT));
        takePhoto.setOnClickListener(v ->
                startActivityForResult(new Intent(this, CameraWrapperActivity.class), TAKE_PHOTO));
        // With an empty USER_JWT (no logged-in user) the click does nothing.
        enrol.setOnClickListener(v -> {
            if (!Config.USER_JWT.equals("")) doEnrol();
        });
        // Re-checks the form after every edit, which matters for typed passport numbers.
        idNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableEnrolButton();
            }
        });
        enableEnrolButton();
    }

    /** Reads one finger into the module's char buffer 1 and keeps its template as hex. */
    private void capture(int finger, Button button) {
        // Set to red up front so any failure message below shows red; success clears the text.
        feedback.setTextColor(Color.RED);
        // The three module calls run in order, and each runs only if the one before returned 0. If
        // GetImage fails, for example, GenChar and UpChar are skipped and GetImage's code is the
        // one reported.
        int ret = reader.GetImage();
        if (ret == 0) ret = reader.GenChar(1);
        // Buffer for the template. UpChar reports in length how many bytes of it are used, and
        // only that many are hex-encoded.
        byte[] template = new byte[512];
        int[] length = new int[1];
        if (ret == 0) ret = reader.UpChar(1, template, length);
        if (ret != 0) {
            feedback.setText(getString(R.string.capture_image_failed) + ": " + checkResult(ret));
            return;
        }
        templates[finger] = Util.Bytes2HexString(template, length[0]);
        button.setText(R.string.ok);
        feedback.setText("");
        enableEnrolButton();
    }

    /**
     * Asks the module for the text of a result code in a 1024-byte buffer. The text is cut at the
     * first zero byte, or at the end of the buffer if there is none, then logged and returned.
     */
    private String checkResult(int ret) {
        byte[] text = new byte[1024];
        reader.EorrorCode(0, ret, text);
        int n = 0;
        while (n < text.length && text[n] != 0) n++;
        String message = new String(text, 0, n);
        Log.d(Config.TAG, "U9000 fingerprint reader: " + message);
        return message;
    }

    private void enableEnrolButton() {
        // The ID needs more than two characters: "AB" keeps enrol disabled, "ABC" is enough.
        boolean ready = photoFile != null && idNumber.getText().toString().length() > 2;
        // Each null template sets ready to false, and &= keeps it false from then on.
        for (String template : templates) ready &= template != null;
        enrol.setEnabled(ready);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled camera, or a reply without "filePath", leaves photoFile unchanged. Once a
        // photo is kept, its button is disabled, so the photo cannot be retaken on this screen.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && intent.hasExtra("filePath")) {
            photoFile = new File(intent.getStringExtra("filePath"));
            takePhoto.setText(R.string.ok);
            takePhoto.setEnabled(false);
        } else if (requestCode == SCAN_ID_DOCUMENT && resultCode == RESULT_OK) {
            // The scanner returns both the decoded text and the raw bytes, and both go to the
            // decoder.
            DecodeIdentificationDocument id = new DecodeIdentificationDocument(
                    intent.getStringExtra("barcode"), intent.getByteArrayExtra("barcodeBytes"));
            String number = id.getIdNumber();
            // A null number, one of two characters or fewer, or an "Invalid" type clears the
            // field, which keeps enrol disabled.
            idNumber.setText(number == null || number.length() <= 2 || id.getIdType().equals("Invalid") ? "" : number);
        }
        // Runs for every result, cancelled ones included.
        enableEnrolButton();
    }

    private void doEnrol() {
        // The name is checked only here and not in enableEnrolButton, so enrol can be enabled with
        // an empty name and then refuses with a message.
        if (name.length() == 0) {
            feedback.setText(R.string.name_required);
            return;
        }
        // Disabled while the upload is in flight so a second click cannot send it twice; onError
        // enables it again.
        enrol.setEnabled(false);
        feedback.setTextColor(Color.BLUE);
        feedback.setText(R.string.sending);
        // The ID is upper-cased before sending, and the templates are labelled "iso_19794_2"
        // through template_type.
        AndroidNetworking.upload(Config.BASE_URL + "api/v2/biometric-user/")
                .addMultipartParameter("name", name.getText().toString())
                .addMultipartParameter("id_number", idNumber.getText().toString().toUpperCase())
                .addMultipartParameter(FINGERS[0], templates[0])
                .addMultipartParameter(FINGERS[1], templates[1])
                .addMultipartParameter(FINGERS[2], templates[2])
                .addMultipartParameter(FINGERS[3], templates[3])
                .addMultipartFile("user_photo", photoFile, "image/jpeg")
                .addMultipartParameter("imei", Config.IMEI)
                .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
                .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
                .addMultipartParameter("template_type", "iso_19794_2")
                .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
                .setTag("BiometricEnrol")
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, "Biometric Enroll successful id: " + response.optString("id"));
                        Toast.makeText(U9000EnrolActivity.this, "Enrollment completed", Toast.LENGTH_LONG).show();
                        // The photo file is deleted only on success; after an error it stays, so a
                        // retry can send it again.
                        Util.deleteFile(photoFile);
                        finish();
                    }

                    @Override
                    public void onError(ANError error) {
                        feedback.setTextColor(Color.RED);
                        feedback.setText("");
                        // A 401 or 403 clears the token and leaves the screen, so the user has to
                        // log in again.
                        if (error.getErrorCode() == 401 || error.getErrorCode() == 403) {
                            Config.USER_JWT = "";
                            finish();
                        } else if (error.getErrorCode() == 409) {
                            feedback.setText(R.string.user_exists);
                        } else {
                            feedback.setText(String.valueOf(error.getErrorDetail()));
                        }
                        enrol.setEnabled(true);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The module is closed before super.onDestroy, and a("0") follows the close.
        reader.CloseDevice();
        ZAZAPI.a("0");
        super.onDestroy();
    }
}
