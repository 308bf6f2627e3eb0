/*
 * Verifies that the person whose ID number arrives in the launching intent is the one touching the
 * fingerprint scanner. onCreate clears the local biometric table and downloads that person's
 * templates from the server into it, and the verify button stays disabled until that download is
 * stored. Pressing verify queues a FingerprintScannerTask on the executor, which captures an
 * image, extracts an ISO feature and compares it with the four stored ISO templates in a fixed
 * order. The first match shows the name and photo and reveals the accept button, which returns
 * verified=true; the exit path returns verified=false. open() and close() move a shared status
 * counter through its states so the device and the algorithm are set up and torn down once, and
 * worker-thread results reach the UI through handler messages or runOnUiThread.
 */
package za.co.brireria.vac.device.pelnofen;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.pelnofen.fp.Bione;
import cn.com.pelnofen.fp.FingerprintImage;
import cn.com.pelnofen.fp.FingerprintScanner;
import cn.com.pelnofen.util.Result;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;

/**
 * Both result paths use RESULT_OK, so callers read the outcome from the "verified" boolean extra,
 * with "id_number" echoed back and "user_photo" added only on accept.
 */
public class VerifyFingerprint extends AbstractBaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Database path handed to Bione.initialize in open().
     */
    private static final String FP_DB_PATH = "/sdcard/fp.db";

    /**
     * Message codes posted to the base class handler and dispatched in handleMessage; a code not
     * listed falls through to super.handleMessage.
     */
    private static final int MSG_UPDATE_FIRMWARE_VERSION = 100;
    private static final int MSG_UPDATE_SERIAL_NUMBER = 101;
    private static final int MSG_UPDATE_FINGERPRINT = 102;
    private static final int MSG_UPDATE_TIME_INFORMATION = 103;
    private static final int MSG_ENABLE_BUTTONS = 104;

    /**
     * Obtained once in onCreate and shared by open(), close() and every FingerprintScannerTask.
     */
    private FingerprintScanner mFingerprintScanner;

    private ImageView mFingerprintImage;

    /**
     * Liveness level pushed to the scanner in open(); switchLfd changes it, and a change made
     * while closed takes effect at the next open.
     */
    private int mLfdLevel = 0;

    private Button verify, accept, exit;

    private EditText id_number;

    /**
     * Key for the server request, for the local row lookup and for both result intents.
     */
    private String id_number_s = "";

    private TextView result;

    private ImageView user_photo;

    private BiometricDatabase biometricDB;

    /**
     * Filled by the scanner task from column 10 of the stored row and returned by the accept
     * button.
     */
    String photo_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);

        mFingerprintScanner = FingerprintScanner.getInstance(this);

        user_photo = findViewById(R.id.user_photo);
        mFingerprintImage = findViewById(R.id.fingerprint);
        verify = findViewById(R.id.verify);
        accept = findViewById(R.id.accept);
        exit = findViewById(R.id.exit);
        id_number = findViewById(R.id.id_number);
        result = findViewById(R.id.result);

        Intent data = getIntent();
        // getStringExtra gives null when the extra is absent, which the check below treats like an
        // empty string.
        id_number_s = data.getStringExtra("id_number");

        // finish() only schedules the close, so the rest of onCreate still runs; fetchBiometrics
        // repeats this check and sends no request for a missing ID.
        if(id_number_s == null || id_number_s.equals("")){
            Util.toastie(this, "No ID number passed");
            finish();
        }

        biometricDB = new BiometricDatabase(this);
        // Clearing the table first keeps one row for this ID, which the scanner task requires
        // (getCount() == 1) before it compares anything.
        biometricDB.truncate();

        fetchBiometrics();

        // Passing -1 for every stage logs all four timings as "Not done".
        updateTimeInformation(-1, -1, -1, -1);

        id_number.setText(id_number_s);

        // The ID field and button are disabled before the task starts so the same scan can't be
        // queued twice; doVerify disables the button again because switchLfd reaches the task
        // without this listener.
        verify.setOnClickListener(v -> {
            Log.i(Config.TAG, "Scan fingerprint clicked");

            id_number.setEnabled(false);
            result.setText("Scanning fingerprint...\nPlease wait...");
            verify.setEnabled(false);

            doVerify();
        });

        // This button is only made visible by matched(), so it can only report verified=true after
        // a successful comparison.
        accept.setOnClickListener(v -> {
            Log.i(Config.TAG, "Scan fingerprint accepted");

            Intent res = new Intent();
            res.putExtra("verified", true);
            res.putExtra("id_number", id_number_s);
            res.putExtra("user_photo", photo_url);
            setResult(RESULT_OK, res);
            finish();
        });

        exit.requestFocus();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Only the fingerprint case changes a view; the other codes only log.
        switch (msg.what) {
            case MSG_UPDATE_FIRMWARE_VERSION: {
                Log.d(Config.TAG, "Firmware version: " + (String) msg.obj);
                break;
            }

            case MSG_UPDATE_SERIAL_NUMBER: {
                Log.d(Config.TAG, "Serial number: " + (String) msg.obj);
                break;
            }

            case MSG_UPDATE_FINGERPRINT: {
                mFingerprintImage.setImageBitmap((Bitmap) msg.obj);
                break;
            }

            case MSG_UPDATE_TIME_INFORMATION: {
                // The array comes from updateTimeInformation in the order capture, extract,
                // generalize, verify.
                String[] texts = (String[]) msg.obj;
                Log.d(Config.TAG, "captureTime = " + texts[0] +
                        "ms, extractTime = " + texts[1] +
                        "ms, generalizeTime = " + texts[2] +
                        "ms, verifyTime = " + texts[3] + "ms");
                break;
            }

            case MSG_ENABLE_BUTTONS: {
                // Button state is set directly by the task and matched(), so this message is only
                // logged.
                Boolean enable = (Boolean) msg.obj;
                Log.d(Config.TAG, "enableButtons(" + enable + ")");
                break;
            }

            default: {
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * Reports a declined verification with RESULT_OK and verified=false, and no photo extra.
     */
    public void exitButton(View vw){
        Intent res = new Intent();
        res.putExtra("verified", false);
        res.putExtra("id_number", id_number_s);
        setResult(RESULT_OK, res);
        finish();
    }

    private void doVerify(){

        Log.i(Config.TAG, "doVerify");

        // Both images are cleared so a previous match's photo and print don't remain while the new
        // capture runs.
        mFingerprintImage.setImageResource(R.drawable.clear);
        user_photo.setImageResource(R.drawable.clear);

        result.setText("Scanning fingerprint...\nPlease wait...");

        verify.setEnabled(false);

        // Capture blocks until a finger is placed, so it runs on the executor that open() creates
        // rather than on the UI thread.
        getExecutor().execute(new FingerprintScannerTask());
    }

    @Override
    protected synchronized void open() {
        // status: 0 closed, 1 opened, 2 closing, 3 opening
        if (mStatus.get() != 0) return;

        // Status 3 during opening makes any concurrent open() return at the check above.
        mStatus.set(3);

        showProgressDialog(getString(R.string.loading), "Opening device");

        createNewExecutor();

        // Power is applied before open(); on failure it is removed again and status returns to 0
        // so a later open() can retry.
        mFingerprintScanner.powerOn();

        int error = mFingerprintScanner.open();
        if (error == 0) {
            mStatus.set(1);

            showInformation("Open success", null);

            Result res = mFingerprintScanner.getFirmwareVersion();
            Log.d(Config.TAG, (String) res.data);

            res = mFingerprintScanner.getSerial();
            Log.d(Config.TAG, (String) res.data);

            // Applies the level chosen through switchLfd before the device was open.
            mFingerprintScanner.setLfdLevel(mLfdLevel);

            enableButtons(true);

            Log.i(Config.TAG, "Fingerprint algorithm version: " + Bione.getVersion());
            // The algorithm is initialised only after the device opens; if it fails an error is
            // shown but status stays 1.
            if ((error = Bione.initialize(this, FP_DB_PATH)) != 0) {
                showError("Failed to initialize algorithm", PelnofenUtil.getErrorString(this, error));
            }
        }
        else {
            mFingerprintScanner.powerOff();
            mStatus.set(0);

            showError("Device open failed", PelnofenUtil.getErrorString(this, error));
        }

        dismissProgressDialog();
    }

    @Override
    protected synchronized void close() {
        // Returns only when already closed; any other state proceeds with teardown.
        if (mStatus.get() == 0) return;

        mStatus.set(2);

        showProgressDialog(getString(R.string.loading), "Closing device");

        enableButtons(false);

        // The executor is shut down before Bione.exit so a running task sees isShutdown(), leaves
        // its capture loop and stops before the algorithm is released.
        shutdownExecutorAndAwaitTermination();

        Bione.exit();

        int error = mFingerprintScanner.close();
        if (error == 0) {
            showInformation("Close success", null);
        }
        else {
            showError("Close failed", PelnofenUtil.getErrorString(this, error));
        }

        // Power is removed and status reset even when close() reports an error, so a later open()
        // starts from a closed state.
        mFingerprintScanner.powerOff();
        mStatus.set(0);

        dismissProgressDialog();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is used as the level directly, so position 2 gives level 2.
        switchLfd(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Converts the captured image to BMP bytes and decodes them; when there is no image or
     * decoding yields nothing, a drawable resource is shown instead.
     */
    private void updateFingerprintImage(FingerprintImage fi) {
        Bitmap bitmap = null;
        if (fi != null) {
            byte[] fpBmp = fi.convert2Bmp();
            if (fpBmp != null) {
                bitmap = BitmapFactory.decodeByteArray(fpBmp, 0, fpBmp.length);
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_qrcode_foreground);
        }

        // Posted to the handler because this runs on the executor thread, and handleMessage sets
        // the bitmap.
        getHandler().sendMessage(getHandler().obtainMessage(MSG_UPDATE_FINGERPRINT, bitmap));
    }

    /**
     * Formats each stage time as text: a negative value gives "Not done", 0 gives "< 1ms" and 37
     * gives "37ms".
     */
    private void updateTimeInformation(long captureTime, long extractTime, long generalizeTime,
                                       long verifyTime) {
        String[] texts = new String[4];
        if (captureTime < 0) {
            texts[0] = "Not done";
        } else {
            if (captureTime < 1) {
                texts[0] = "< 1ms";
            } else {
                texts[0] = captureTime + "ms";
            }
        }

        if (extractTime < 0) {
            texts[1] = "Not done";
        } else {
            if (extractTime < 1) {
                texts[1] = "< 1ms";
            } else {
                texts[1] = extractTime + "ms";
            }
        }

        if (generalizeTime < 0) {
            texts[2] = "Not done";
        } else {
            if (generalizeTime < 1) {
                texts[2] = "< 1ms";
            } else {
                texts[2] = generalizeTime + "ms";
            }
        }

        if (verifyTime < 0) {
            texts[3] = "Not done";
        } else {
            if (verifyTime < 1) {
                texts[3] = "< 1ms";
            } else {
                texts[3] = verifyTime + "ms";
            }
        }

        getHandler().sendMessage(getHandler().obtainMessage(MSG_UPDATE_TIME_INFORMATION, texts));
    }

    private void enableButtons(boolean enable) {
        // Only reaches the log in handleMessage; it does not change any button.
        getHandler().sendMessage(getHandler().obtainMessage(MSG_ENABLE_BUTTONS, Boolean.valueOf(enable)));
    }

    /**
     * When the device is open (status 1) a new level also starts a capture task; otherwise the
     * level is only stored for open().
     */
    private void switchLfd(int level) {
        mLfdLevel = level;
        if (1 == mStatus.get()) {
            getExecutor().execute(new FingerprintScannerTask());
        }
    }

    /**
     * Called from the scanner task's thread, so every view change is posted with runOnUiThread.
     */
    public void matched(String name, String finger, String photoUrl) {

        String mess = name + " OK!\n" + finger;

        runOnUiThread(() -> {
            result.setTextColor(Color.BLUE);
            result.setText(mess);
            verify.setEnabled(false);

            // Verify and exit are hidden and accept is shown, so the only way forward from a match
            // is accepting it.
            verify.setVisibility(View.INVISIBLE);
            exit.setVisibility(View.INVISIBLE);
            accept.setVisibility(View.VISIBLE);
            accept.setEnabled(true);

            // An empty URL skips Picasso and leaves the photo view cleared by doVerify.
            if(!photoUrl.equals("")){
                Picasso.get().load(photoUrl).into(user_photo);
            }
        });
    }

    private void fetchBiometrics(){

        if(id_number_s == null || id_number_s.equals("")){
            return;
        }

        // Verify stays disabled until onResponse stores the row, so no scan can run against an
        // empty table.
        verify.setEnabled(false);

        // The ID is upper-cased only in the query, for example "ab12" is sent as "AB12"; the row
        // is stored under id_number_s as received.
        AndroidNetworking.get(Config.BASE_URL+"api/v2/biometric-user/?id-number="+id_number_s.toUpperCase())
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer "+ Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(Config.TAG, "FETCHING BIO response received");

                        try {

                            // Every field read below must be present; a missing one throws
                            // JSONException, nothing is stored and verify stays disabled.
                            JSONObject data = response.getJSONObject("data");

                            String name = data.getString("name");

                            String left_thumb_s = data.getString("norlezo_left_thumb");
                            String right_thumb_s = data.getString("norlezo_right_thumb");
                            String left_index_s = data.getString("norlezo_left_index");
                            String right_index_s = data.getString("norlezo_right_index");

                            String left_thumb_iso = data.getString("iso_19794_2_left_thumb");
                            String right_thumb_iso = data.getString("iso_19794_2_right_thumb");
                            String left_index_iso = data.getString("iso_19794_2_left_index");
                            String right_index_iso = data.getString("iso_19794_2_right_index");

                            String photo_url = data.getString("thumbnail");

                            // Each template set is passed as left thumb, left index, right thumb,
                            // right index, the order in which the task reads the ISO columns 6 to
                            // 9.
                            biometricDB.addRow(id_number_s, name,
                                    left_thumb_s, left_index_s, right_thumb_s, right_index_s,
                                    left_thumb_iso, left_index_iso, right_thumb_iso, right_index_iso,
                                    photo_url);

                            verify.setEnabled(true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "ERROR FETCHING BIO DATA");
                        // A non-zero code is the HTTP status from the server; 0 means the request
                        // failed before a response was received.
                        if (error.getErrorCode() != 0) {
                            // received ANError from server
                            Log.d(Config.TAG, "GET BIOMETRICS errorCode : " + error.getErrorCode());
                            Log.d(Config.TAG, "GET BIOMETRICS errorBody : " + error.getErrorBody());
                            Log.d(Config.TAG, "GET BIOMETRICS errorDetail : " + error.getErrorDetail());

                            // 404 shows the not-found text; any other status shows its number, for
                            // example "500".
                            if (error.getErrorCode() == 404) {
                                result.setText(R.string.person_not_found);

                            } else {
                                result.setText(String.valueOf(error.getErrorCode()));
                            }

                        } else {
                            // error.getErrorDetail() : connectionError, parseError, requestCancelledError
                            Log.d(Config.TAG, "GET BIOMETRICS  errorDetail : " + error.getErrorDetail());
                            result.setText(R.string.unknown_error);
                        }

                        result.setTextColor(Color.RED);
                        // The ID field is re-enabled but verify stays disabled, because no row was
                        // stored.
                        id_number.setEnabled(true);
                    }
                });
    }

    private class FingerprintScannerTask implements Runnable {
        FingerprintScannerTask() {}

        @Override
        public void run() {
            // -1 marks a stage that didn't run, which updateTimeInformation logs as "Not done".
            long captureTime = -1;
            long extractTime = -1;
            long generalizeTime = -1;
            long verifyTime = -1;

            enableButtons(false);
            showDialogRemovedIconAndTitle(getText(R.string.place_finger_on_scanner));
            // The scanner is prepared once before the capture loop and finished once after it.
            mFingerprintScanner.prepare();
            Result res;
            long startTime;
            FingerprintImage fi;
            // keep capturing while no finger touches the sensor (-2005)
            do {
                // The timer restarts on each attempt, so captureTime covers only the last capture.
                startTime = System.currentTimeMillis();
                res = mFingerprintScanner.capture();
                captureTime = System.currentTimeMillis() - startTime;
                fi = (FingerprintImage) res.data;

                if (fi != null) {
                    Log.i(Config.TAG, "Fingerprint image quality is " + Bione.getFingerprintQuality(fi));
                }

            } while (res.error == -2005 && !getExecutor().isShutdown());
            mFingerprintScanner.finish();

            // A shutdown during capture ends with "try again" and does no further work.
            if (getExecutor().isShutdown()) {
                runOnUiThread(() -> {
                    result.setTextColor(Color.RED);
                    result.setText(R.string.try_again);
                    verify.setEnabled(true);
                });
            }else {
                // The captured image is shown even when the capture reported an error.
                if (fi != null) {
                    updateFingerprintImage(fi);
                }

                // The fake-finger code is checked before the general non-zero case so it gets its
                // own message.
                if (res.error == -2009) {
                    showError(getString(R.string.fake_finger_detected), null);
                    runOnUiThread(() -> {
                        result.setTextColor(Color.RED);
                        result.setText(R.string.fake_finger_detected);
                        verify.setEnabled(true);
                    });
                }else if (res.error != 0) {
                    showError(getString(R.string.capture_image_failed), PelnofenUtil.getErrorString(VerifyFingerprint.this, res.error));
                    runOnUiThread(() -> {
                        result.setTextColor(Color.RED);
                        result.setText(R.string.error_reading_fingerprint);
                        verify.setEnabled(true);
                    });
                }else if (fi == null) {
                    showError(getString(R.string.capture_image_failed), "Fingerprint image is null");
                    runOnUiThread(() -> {
                        result.setTextColor(Color.RED);
                        result.setText(R.string.try_again);
                        verify.setEnabled(true);
                    });
                }else {

                    // This dialog is dismissed at the end of run(), whichever comparison branch is
                    // taken.
                    showProgressDialog(getString(R.string.loading), getString(R.string.verify));

                    startTime = System.currentTimeMillis();
                    // The probe is extracted as an ISO feature because the stored templates
                    // compared against it are the iso_19794_2 fields, not the norlezo ones.
                    res = Bione.extractIsoFeature(fi);
                    extractTime = System.currentTimeMillis() - startTime;

                    if (res.error != 0) {
                        showError(getString(R.string.next_tags),
                        PelnofenUtil.getErrorString(VerifyFingerprint.this, res.error));
                        runOnUiThread(() -> {
                            result.setTextColor(Color.RED);
                            result.setText(R.string.try_again);
                            verify.setEnabled(true);
                        });

                    }else {
                        byte[] fpFeat = (byte[]) res.data;

                            Cursor person = biometricDB.getById(id_number_s);
                            photo_url = "";

                            // Column 1 holds the name, columns 6 to 9 the ISO templates as strings
                            // and column 10 the photo URL.
                            if (person != null && person.getCount() == 1) {

                                person.moveToFirst();

                                String name = person.getString(1);
                                // Util.hexStringToByteArray turns each stored string into the
                                // template bytes that Bione compares.
                                byte[] left_thumb_iso = Util.hexStringToByteArray(person.getString(6));
                                byte[] left_index_iso = Util.hexStringToByteArray(person.getString(7));

                                byte[] right_thumb_iso = Util.hexStringToByteArray(person.getString(8));
                                byte[] right_index_iso = Util.hexStringToByteArray(person.getString(9));

                                photo_url = person.getString(10);

                                // startTime0 is set once, so verifyTime is cumulative: a left
                                // thumb miss at 12 ms then a left index match at 25 ms records 25
                                // ms.
                                long startTime0 = System.currentTimeMillis();
                                res = Bione.verifyIsoFeature(left_thumb_iso, fpFeat);
                                verifyTime = System.currentTimeMillis() - startTime0;

                                // A comparison error stops the chain, so later fingers aren't
                                // tried and no no-match text is shown; the button is still
                                // re-enabled at the end of run().
                                if (res.error != 0) {
                                    showError(getString(R.string.error_reading),
                                            PelnofenUtil.getErrorString(VerifyFingerprint.this, res.error));
                                }else {
                                    // Fingers are tried as left thumb, left index, right thumb,
                                    // right index, and the first match wins.
                                    if (((boolean) res.data)) {
                                        Log.d("FpVerify", "MATCH LEFT THUMB  = " + res.data);
                                        matched(name, "LEFT THUMB", photo_url);

                                    } else {

                                        Log.e("FpVerify", "NO MATCH LEFT THUMB = " + res.data);

                                        res = Bione.verifyIsoFeature(left_index_iso, fpFeat);
                                        verifyTime = System.currentTimeMillis() - startTime0;

                                        if (res.error != 0) {
                                            showError(getString(R.string.error_reading),
                                                    PelnofenUtil.getErrorString(VerifyFingerprint.this, res.error));
                                        }else {
                                            if (((boolean) res.data)) {
                                                Log.d("FpVerify", "MATCH LEFT INDEX  = " + res.data);
                                                matched(name, "LEFT INDEX", photo_url);
                                            } else {

                                                Log.e("FpVerify", "NO MATCH LEFT INDEX = " + res.data);

                                                res = Bione.verifyIsoFeature(right_thumb_iso, fpFeat);
                                                verifyTime = System.currentTimeMillis() - startTime0;

                                                if (res.error != 0) {
                                                    showError(getString(R.string.error_reading),
                                                            PelnofenUtil.getErrorString(VerifyFingerprint.this, res.error));
                                                }else{
                                                    if (((boolean) res.data)) {
                                                        Log.d("FpVerify", "MATCH RIGHT THUMB  = " + res.data);
                                                        matched(name, "RIGHT THUMB", photo_url);
                                                    } else {

                                                        Log.e("FpVerify", "NO MATCH RIGHT THUMB = " + res.data);

                                                        res = Bione.verifyIsoFeature(right_index_iso, fpFeat);
                                                        verifyTime = System.currentTimeMillis() - startTime0;

                                                        if (res.error != 0) {
                                                            showError(getString(R.string.error_reading),
                                                                    PelnofenUtil.getErrorString(VerifyFingerprint.this, res.error));
                                                        }
                                                        else {
                                                            if (((boolean) res.data)) {
                                                                Log.d("FpVerify", "MATCH RIGHT INDEX  = " + res.data);
                                                                matched(name, "RIGHT INDEX", photo_url);
                                                            } else {
                                                                Log.e("FpVerify", "NO MATCH RIGHT INDEX = " + res.data);

                                                                // Reached only after all four comparisons complete
                                                                // without error and report no match.
                                                                runOnUiThread(() -> {
                                                                    result.setTextColor(Color.RED);
                                                                    result.setText(R.string.no_match);
                                                                    verify.setEnabled(true);
                                                                });
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                    }
                }
            }

            // generalizeTime is never measured in this task, so it is always logged as "Not done".
            updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
            enableButtons(true);
            // Posted after any runOnUiThread from matched(), so the button is already invisible
            // after a match and stays disabled; after a failure it is visible and becomes enabled.
            runOnUiThread(() -> verify.setEnabled(verify.getVisibility() == View.VISIBLE));
            // Closes the verification dialog opened before extraction; it is also called on paths
            // that never opened it.
            dismissProgressDialog();
        }
    }
}
