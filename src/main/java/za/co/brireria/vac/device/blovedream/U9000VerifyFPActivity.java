/*
 * Verifies a person's fingerprint against the template a server holds for their ID number. On
 * create it opens the serial fingerprint reader on a background thread and fetches the person's
 * record. A successful fetch saves the record to the local BiometricDatabase, sends the ISO
 * left-index template to the reader on another thread, and shows the verify button. Each tap of
 * that button runs identifyFinger on its own thread, which scans a finger, searches it in the
 * reader and shows the name marked OK or NOT OK. Confirm or exit then returns the verdict, ID
 * number and photo path to the caller in the result intent.
 */
package za.co.brireria.vac.device.blovedream;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.common.Priority;
import com.za.finger.ZAZAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;

public class U9000VerifyFPActivity extends androidx.appcompat.app.AppCompatActivity {

    private ImageView fingerprintImage;
    private ImageView userPhotoView;
    private TextView statusText;
    private EditText idInput;
    private Button verifyButton;
    private Button confirmButton;
    private Button secondaryButton;
    private Context context;

    private ZAZAPI reader;
    /**
     * Serial port of the reader; initReader opens it at 115200 baud.
     */
    private String devicePath;
    /**
     * Holds the text of the last code checked by checkResult, such as "OK".
     */
    private String lastStatus;

    private String idNumber;
    /**
     * Stays "iso_19794_2" unless the fetched record has only a norlezo left-index template.
     */
    private String templateType;
    private BiometricDatabase biometricDb;
    /**
     * Photo path from column 10 of the local record, set during identifyFinger and handed back on
     * confirm.
     */
    private String userPhotoPath;

    HashMap<Integer, String> errorMessages;

    public U9000VerifyFPActivity() {
        errorMessages = new HashMap<>();

        this.idNumber = "";
        this.reader = new ZAZAPI();
        this.devicePath = "/dev/ttyS3";
        this.lastStatus = "";
        this.templateType = "iso_19794_2";
        this.userPhotoPath = "";
    }

    /**
     * Sleeps for the given milliseconds; an interrupt is only logged, so the caller goes on as if
     * the full wait had passed.
     */
    private void sleepMs(int times) {
        try {
            Thread.sleep(times);
        }
        catch (InterruptedException ex) {
            Object[] args = { ex.getMessage() };
            Log.e(Config.TAG, String.format("Sleep Exception: %s", args));
        }
    }

    /**
     * Runs off the UI thread, so every view change goes through runOnUiThread. Whichever way it
     * ends, it enables the verify button again, which onScanClick turned off.
     */
    private void identifyFinger() {
        int FPId = 0;
        String consoleTag = Config.TAG;

        runOnUiThread(() -> {
            userPhotoView.setImageResource(R.drawable.clear);
            fingerprintImage.setImageResource(R.drawable.clear);
            statusText.setText(getString(R.string.place_finger_on_scanner));
        });

        // Poll the reader until one template is generated, giving up after about 500 attempts;
        // this runs on a thread of its own, so the screen stays responsive while it waits
        int ret = 0;
        // Each attempt sleeps 10 ms, so a reader that never yields a good image stops the loop
        // after 501 attempts, a little over 5 seconds.
        int i = 0;
        while (FPId < 1) {
            ret = reader.GetImage();
            Log.e(Config.TAG, "GetImage ret = "+ret );
            // Called only for its log line; the text it returns is not used.
            errorMessage(ret);
            Log.e(Config.TAG, " time:"+(i) );
            if (ret == 0) {
                // The scan is turned into a template in buffer FPId, which is 0 here. Success
                // raises FPId to 1 and ends the loop.
                ret = reader.GenChar(FPId);
                Log.e(Config.TAG, "GENCHAR "+checkResult(ret) );
                if (ret == 0) {
                    FPId++;
                }
            }
            sleepMs(10);
            i++;
            if(i>500){
                Log.e(Config.TAG, " TIME:"+(i) );
                runOnUiThread(() -> verifyButton.setEnabled(true));
                return;
            }
            // If GetImage succeeded but GenChar did not, ret now holds the GenChar code. So only
            // codes 0, 40 and 48 lead to another attempt, and any other code ends the scan at
            // once.
            if (ret ==0 || ret==40 || ret==48){
                continue;
            }else{
                Log.e(Config.TAG, " NOT SURE "+checkResult(ret) );
                runOnUiThread(() -> verifyButton.setEnabled(true));
                return;
            }
        }

        // At this point template must be available
        Cursor user = biometricDb.getById(idNumber);
        // Proceeds only when exactly one local row matches the ID. Otherwise the status keeps its
        // prompt and only the verify button is enabled again.
        if ((null != user) && (user.getCount() == 1)) {
            user.moveToFirst();
            // The name and photo path are read by column position, so they depend on the column
            // order BiometricDatabase uses.
            String name = user.getString(1);
            userPhotoPath = user.getString(10);
            byte[] enrolledTemplateData = Util.hexStringToByteArray(user.getString(6).toLowerCase());
            int[] pnPageID = new int[1];
            int[] pScore = new int[1];
            // Searches the template in buffer 0, the one just made from the scan. The one-element
            // arrays receive the matched page ID and score, which are only logged.
            int Ref = reader.SearchChar(0, pnPageID, pScore);
            errorMessage(Ref);

            if (Ref == 0) {
                Log.e(consoleTag,  errorMessage(Ref) + "  ID:" + pnPageID[0] + " score" + pScore[0]);
                String msg = name + " OK!\n";
                runOnUiThread(() -> {
                    statusText.setText(msg);
                    // The confirm button appears only after a successful search, so onConfirmClick
                    // can only report a match.
                    confirmButton.setVisibility(View.VISIBLE);
                    statusText.setTextColor(Color.BLUE);
                });
            } else  {
                Log.e(consoleTag, "  SEARCH FAILED:" + errorMessage(Ref));
                String msg = name + " NOT OK!\n";
                runOnUiThread(() -> {
                    statusText.setText(msg);
                    statusText.setTextColor(Color.RED);
                });
            }
        }
        runOnUiThread(() -> verifyButton.setEnabled(true));
    }

    private void fetchBiometricData() {
        // The ID number is upper-cased and URL-encoded into the query, and the device JWT is sent
        // as a bearer token.
        AndroidNetworking
                .get(Config.BASE_URL + "api/v2/biometric-user/?id-number=" + Uri.encode(idNumber.toUpperCase()))
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    // Loads the downloaded template into the reader so a scan can be searched against it
                    private void enrollFingerprint(final String isoLeftIndex) {

                        int[] paranum = new int[1];
                        // The DelChar result is only logged, so the template is sent to the reader
                        // even if this call fails.
                        int ret = reader.DelChar(1, 1000, paranum);
                        if (ret == 0) {
                            Log.e(Config.TAG, "DelChar " + checkResult(ret) + "  Deleted:" + paranum[0]);
                        }
                        else {
                            Log.e(Config.TAG, "DelChar " + checkResult(ret));
                        }
                        // The hex string is lower-cased before it is turned into bytes. The result
                        // goes into buffer 0, which Merge then combines with buffer 1.
                        ret = reader.DownChar(0, Util.hexStringToByteArray(isoLeftIndex.toLowerCase()));
                        if (ret == 0) {
                            Log.e(Config.TAG, "DownChar " + checkResult(ret));
                        }
                        else {
                            Log.e(Config.TAG, "DownChar " + checkResult(ret));
                        }
                        sleepMs(10);
                        ret = reader.Merge(0, 1);


                        errorMessage(ret);


                        int[] emptyId = new int[1];
                        reader.GetEmptyID(1, 1000, emptyId);
                        int[] storeResult = new int[1];
                        // Code 24 gets its own log line with the duplicate number; any other
                        // nonzero code is logged as an error, and nothing is retried.
                        ret = reader.StoreChar(1, 0, storeResult);
                        if (ret == 0) {
                            Log.e(Config.TAG, "StoreChar " + checkResult(ret) + "  DuplicateNo:" + storeResult[0]);
                        }else if(ret == 24){
                            Log.e(Config.TAG, "24" + " DuplicateNo:" + storeResult[0]);
                        }
                        else{
                            Log.e(Config.TAG, "StoreChar Err " + checkResult(ret));
                        }
                    }

                    @Override
                    public void onError(ANError apiError) {
                        Log.e(Config.TAG, "ERROR FETCHING BIO DATA");
                        // A 404 shows the person-not-found text, and any other HTTP code is shown
                        // as a number, for example "500". A zero code means there was no HTTP
                        // response, so the error detail is shown instead.
                        if (apiError.getErrorCode() != 0) {
                            apiError.getErrorCode();
                            apiError.getErrorBody();
                            apiError.getErrorDetail();

                            if (apiError.getErrorCode() == 404) {
                                statusText.setText(R.string.person_not_found);
                            }
                            else {
                                statusText.setText(String.valueOf(apiError.getErrorCode()));
                            }
                        }
                        else {
                            apiError.getErrorDetail();
                            statusText.setText(apiError.getErrorDetail());
                        }
                        statusText.setTextColor(Color.RED);
                        // Re-enables the ID field so another number can be tried; the verify
                        // button stays hidden.
                        idInput.setEnabled(true);
                    }

                    @Override
                    public void onResponse(JSONObject jsonResult) {
                        try {
                            // getString throws if any of these ten keys is missing. The catch
                            // below only logs it, so the verify button stays hidden.
                            JSONObject jsonData = jsonResult.getJSONObject("data");
                            String name = jsonData.getString("name");
                            String norlezoLeftThumb = jsonData.getString("norlezo_left_thumb");
                            String norlezoRightThumb = jsonData.getString("norlezo_right_thumb");
                            String norlezoLeftIndex = jsonData.getString("norlezo_left_index");
                            String norlezoRightIndex = jsonData.getString("norlezo_right_index");
                            final String isoLeftThumb = jsonData.getString("iso_19794_2_left_thumb");
                            String isoRightThumb = jsonData.getString("iso_19794_2_right_thumb");
                            final String isoLeftIndex = jsonData.getString("iso_19794_2_left_index");
                            String isoRightIndex = jsonData.getString("iso_19794_2_right_index");
                            String thumbnail = jsonData.getString("thumbnail");

                            // The reader is loaded on a thread of its own and is always given the
                            // ISO left-index template. The row is saved and the button is shown
                            // without waiting for that thread.
                            Thread thread = new Thread(() -> enrollFingerprint(isoLeftIndex));
                            thread.start();

                            // Falls back to "norlezo" only when the ISO left index is empty and
                            // the norlezo one is not; the message below then asks for
                            // re-enrollment.
                            if (isoLeftIndex.equals("") && !norlezoLeftIndex.equals("")) {
                                templateType = "norlezo";
                            }

                            biometricDb.addRow(idNumber, name, norlezoLeftThumb, norlezoLeftIndex, norlezoRightThumb, norlezoRightIndex,
                                    isoLeftThumb, isoLeftIndex, isoRightThumb, isoRightIndex, thumbnail);

                            statusText.setText(R.string.ready_to_verify);
                            if (templateType.equals("norlezo")) {
                                statusText.append("\nPlease re-enroll as soon as possible");
                            }
                            // The only place the verify button is made visible, so verification
                            // cannot start before a record has been fetched.
                            verifyButton.setVisibility(View.VISIBLE);
                            verifyButton.setEnabled(true);
                        }
                        catch (JSONException ex) {
                            Log.e(Config.TAG, "JSON ERROR FETCHING BIO DATA: " + ex.getMessage());
                        }
                    }
                });
    }

    private void onScanClick(View view) {
        String consoleTag = Config.TAG;
        // Turns off the input and the button so a second scan thread cannot start while one is
        // running; identifyFinger turns the button back on.
        idInput.setEnabled(false);
        statusText.setText(R.string.place_finger_on_scanner);
        verifyButton.setEnabled(false);
        new Thread(this::identifyFinger).start();
    }

    private void onConfirmClick(View view) {
        String consoleTag = Config.TAG;
        // The result is read by the caller through the "verified", "id_number" and "user_photo"
        // extras.
        Intent data = new Intent();
        data.putExtra("verified", true);
        data.putExtra("id_number", idNumber);
        data.putExtra("user_photo", userPhotoPath);
        setResult(RESULT_OK, data);
        finish();
    }

    private void initReader() {
        String consoleTag = Config.TAG;

        byte[] port = devicePath.getBytes();
        // TestConection is called only if the port opened with code 0. Both results go through
        // checkResult, which logs them and stores them in lastStatus.
        int ret = reader.OpenDevice(port, 115200);
        Log.e(Config.TAG, "OpenDevice ret = "+ret );
        checkResult(ret);
        if (ret == 0) {
            ret = reader.TestConection();
            Log.e(Config.TAG, "TestConnection ret = "+ret );
            checkResult(ret);
        }
    }

    /** The text of a NUL-terminated byte buffer. */
    private static String bytesToString(byte[] bytes) {
        // Counts bytes up to the first zero. For example, a buffer starting 'O','K',0 gives "OK",
        // and a buffer with no zero uses its full length.
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length);
    }

    /**
     * Turns a reader return code into the reader's text for it and logs it. Unlike checkResult, it
     * leaves lastStatus alone.
     */
    public String errorMessage(int ret) {
        byte[] errorCode = new byte[1024];
        reader.EorrorCode(0, ret, errorCode);
        String codestr = bytesToString(errorCode);
        Log.e(Config.TAG, "ErrorCode codestr = "+codestr );
        return codestr;
    }

    /**
     * Gives the same text as errorMessage, but logs "OK" and other codes under different prefixes
     * and stores the text in lastStatus.
     */
    public String checkResult(int ret) {
        byte[] errorCode = new byte[1024];

        reader.EorrorCode(0, ret, errorCode);
        String codestr = bytesToString(errorCode);
        if (codestr.equals("OK")){
            Log.e(Config.TAG, "U9000 fingerprint reader response = " + codestr);
        }else{
            Log.e(Config.TAG, "U9000 fingerprint reader ERROR = " + codestr);
        }

        lastStatus = codestr;
        return codestr;
    }

    /**
     * Also finishes with RESULT_OK, so callers tell a cancel from a match only by the "verified"
     * extra being false.
     */
    public void exitButton(View view) {
        Intent data = new Intent();
        data.putExtra("verified", false);
        data.putExtra("id_number", idNumber);
        data.putExtra("user_photo", "");
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Sends the template to buffer 1 and returns early if that fails. After a 500 ms wait it
     * stores buffer 1 at position 1, logging the number the reader reports.
     */
    public void storeTemplate(byte[] pTemplate) {
        Log.e(Config.TAG,  "storeFP: " + pTemplate.length + " " + Util.Bytes2HexString(pTemplate, pTemplate.length));
        int ret = 0;
        int ModelID[] = new int[1];
        ModelID[0] = 1;
        int TemplateNo[] = new int[1];
        int serial = 1;
        ret = reader.DownChar(ModelID[0], pTemplate);
        if (ret == 0) {
            Log.e(Config.TAG, "DownChar " + checkResult(ret));
        }
        else {
            Log.e(Config.TAG, "DownChar " + checkResult(ret));
            return;
        }
        sleepMs(500);
        ret = reader.StoreChar(ModelID[0], serial, TemplateNo);
        if (ret == 0) {
            Log.e(Config.TAG, "StoreChar " + checkResult(ret ) + "  response:" + TemplateNo[0]);
        }
        else {
            Log.e(Config.TAG, "StoreChar " + checkResult(ret));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        ZAZAPI.a("1");

        context = this;
        // The reader is opened on a background thread so the serial calls do not block the screen
        // from being built.
        Thread thread = new Thread(() -> initReader());
        thread.start();
        this.fingerprintImage = (ImageView) findViewById(R.id.fingerprint);
        this.userPhotoView = (ImageView) findViewById(R.id.user_photo);

        this.verifyButton = (Button) findViewById(R.id.verify);
        this.confirmButton = (Button) findViewById(R.id.accept);
        this.secondaryButton = (Button) findViewById(R.id.exit);
        this.idInput = (EditText) findViewById(R.id.id_number);
        this.statusText = (TextView) findViewById(R.id.result);
        // idNumber must come from the intent before fetchBiometricData, which puts it into the
        // request URL.
        this.idNumber = getIntent().getStringExtra("id_number");

        this.biometricDb = new BiometricDatabase(context);
        this.biometricDb.getWritableDatabase();
        fetchBiometricData();

        this.idInput.setText(this.idNumber);
        this.verifyButton.setOnClickListener((View view) -> onScanClick(view));
        this.confirmButton.setOnClickListener((View view) -> onConfirmClick(view));
    }

    @Override
    protected void onDestroy() {
        // Closes the port that initReader opened, before the activity is torn down.
        reader.CloseDevice();

        ZAZAPI.a("0");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored on this screen
    }
}
