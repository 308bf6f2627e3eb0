/*
 * Verifies a person's fingerprint against the templates stored for an ID number that is typed in
 * or read from a scanned document. Typing is debounced, and then the local BiometricDatabase is
 * checked. When it does not hold exactly one row for the ID, the person's data is fetched from the
 * server with the device token and stored through addRow. Pressing verify, once a user token
 * exists, runs a FingerprintScannerTask on the inherited executor. The task captures an image,
 * extracts an ISO feature and compares it with the left thumb, left index, right thumb and right
 * index templates in that order, stopping at the first match. A match shows the name and photo and
 * reports the finger to the server with the user token; open() creates the executor and close()
 * shuts it down, which ends a capture loop in progress.
 */
package za.co.brireria.vac.device.pelnofen;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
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
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.DecodeIdentificationDocument;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;
import za.co.brireria.vac.module.biometrics.LoginActivity;

public class VerifyEnrol extends AbstractBaseActivity {
    /**
     * Codes for messages posted to the inherited handler; handleMessage switches on them and hands
     * any other code to the superclass.
     */
    private static final int MSG_UPDATE_FIRMWARE_VERSION = 100;
    private static final int MSG_UPDATE_SERIAL_NUMBER = 101;
    private static final int MSG_UPDATE_FINGERPRINT = 102;
    private static final int MSG_UPDATE_TIME_INFORMATION = 103;
    private static final int MSG_ENABLE_BUTTONS = 104;
    /**
     * Database path handed to Bione.initialize when the device is opened.
     */
    private static final String FP_DB_PATH = "/sdcard/fp.db";
    private FingerprintScanner mFingerprintScanner;
    private ImageView mFingerprintImage, user_photo;
    /**
     * Pending debounce timer, or null when no lookup is waiting.
     */
    CountDownTimer timer;
    
    private EditText id_number;
    private TextView result;
    /**
     * ID used by every lookup, fetch and server call. It is set by the verify click and by the
     * debounce finish, and it is also read from the scanner task's worker thread.
     */
    private String id_number_s;
    private Button verify;
    /**
     * Request code that lets onActivityResult recognise the result of the barcode scan.
     */
    private final Integer SCAN_ID_DOCUMENT = 2;

    private BiometricDatabase biometricDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_enrol);

        mFingerprintScanner = FingerprintScanner.getInstance(this);
        // Posts "Not done" for all four timings, since every value below zero is shown that way.
        updateTimeInformation(-1, -1, -1, -1);

        user_photo = findViewById(R.id.user_photo);
        mFingerprintImage = (ImageView) findViewById(R.id.fingerprint);

        id_number = findViewById(R.id.id_number);
        verify = findViewById(R.id.verify);
        result = findViewById(R.id.result);
        biometricDB = new BiometricDatabase(this);
        // In debug builds the local cache is emptied on every start, so each ID's templates are
        // fetched again.
        if (Config.DEBUG) {
            biometricDB.truncate();
        }

        verify.setOnClickListener(v -> {
            // Without a user token the later server verification call cannot be authorised, so the
            // user is sent to log in and this screen closes.
            if (Config.USER_JWT.equals("")) {
                Intent intent = new Intent(VerifyEnrol.this, LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            id_number_s = id_number.getText().toString();
            // Exactly one row counts as enrolled locally; zero or several rows lead to a fetch
            // instead.
            Cursor person = biometricDB.getById(id_number_s);
            if (person != null && person.getCount() == 1) {
                result.setText(R.string.place_finger_on_scanner);
                doVerify();
                // doVerify enables the button, and this line disables it again right away, so it
                // stays disabled while scanning until the task's result handlers re-enable it.
                verify.setEnabled(false);
            } else {
                verify.setEnabled(false);
                result.setText(R.string.fetching_bio_metric_data);
                // Both fetch callbacks re-enable the button, so the user presses verify again once
                // the templates have been stored.
                fetchBiometrics();
            }
        });

        Button scanID = findViewById(R.id.scanID);
        scanID.setOnClickListener(v ->{
            // Stays disabled until onActivityResult sees this request code, so only one scan
            // screen is open at a time.
            scanID.setEnabled(false);
            Log.d(Config.TAG, "Scan ID clicked!");
            Intent scanBarcode = new Intent(VerifyEnrol.this, ScanWrapperActivity.class);
            startActivityForResult(scanBarcode, SCAN_ID_DOCUMENT);
        });

        id_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each edit shows the verify button and restarts the debounce, so the lookup runs
                // only once typing pauses.
                verify.setVisibility(View.VISIBLE);
                debounceLookup(s);
            }
        });
    }

    /**
     * Cancels any pending timer and starts a new 800 ms one, so only the last edit in a burst
     * triggers a lookup. With edits at 0, 300 and 500 ms, the lookup runs at about 1300 ms; the
     * 100 ms ticks do nothing.
     */
    private void debounceLookup(CharSequence string) {
        if(timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(800,100) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Fewer than two characters disables verify without any lookup. Clearing the field
                // after a bad scan ends up here.
                if (string.length() < 2) {
                    verify.setEnabled(false);
                }else {
                    // Reads the field again at finish time instead of using the text captured when
                    // the timer was created.
                    id_number_s = id_number.getText().toString();
                    checkIDNumber();
                    // Enabled even while checkIDNumber's fetch may still be in flight.
                    verify.setEnabled(true);
                }
                // Cleared so the next edit does not cancel a timer that has already finished.
                timer = null;
            }
        };
        timer.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == SCAN_ID_DOCUMENT) {
            // Re-enabled for every result code, including a cancelled scan.
            Button scanId = (Button) findViewById(R.id.scanID);
            scanId.setEnabled(true);
            if (resultCode == RESULT_OK) {
                // Handle successful scan
                String bc = intent.getStringExtra("barcode");
                byte[] bcBytes = intent.getByteArrayExtra("barcodeBytes");
                // Both the text and the raw bytes are needed to decode the document, so either one
                // missing aborts with a toast.
                if(bc == null || bcBytes == null) {
                    Log.e(Config.TAG, "Barcode or barcodeBytes is null");
                    Util.toastie(this, "Barcode error, please try again");
                    return;
                }

                DecodeIdentificationDocument id = new DecodeIdentificationDocument(bc, bcBytes);
                // Log the ID
                Log.d(Config.TAG, "ID: " + id);
                // Local variable that shadows the field. The field is updated later, because
                // setText fires the TextWatcher and the debounce then copies the field into
                // id_number_s.
                String id_number_s = id.getIdNumber();
                // Check if the id_number_s is valid
                if(id_number_s != null && id_number_s.length() > 2 && !id.getIdType().equals("Invalid")) {
                    id_number.setText(id_number_s);
                } else {
                    // An empty field makes the debounce see a length below 2, which disables
                    // verify.
                    id_number.setText("");
                }
            }
        }
        // Runs for every request code, after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Finishes with RESULT_OK while reporting verified as false, together with the last ID that
     * was looked up.
     */
    public void exitButton(View view) {
        Intent data = new Intent();
        data.putExtra("verified", false);
        data.putExtra("id_number", id_number_s);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Called on the main thread when the debounce finishes. A cached row shows "ready"; otherwise
     * it starts fetchBiometrics, whose callbacks update the button.
     */
    public void checkIDNumber() {
        result.setText(R.string.checking_id_number);
        Cursor person = biometricDB.getById(id_number_s);
        if(person != null && person.getCount() == 1) {
            verify.setEnabled(true);
            result.setText(R.string.ready_to_verify);
        }else {
            result.setText(R.string.fetching_bio_metric_data);
            fetchBiometrics();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Only the fingerprint message changes a view; the firmware, serial, timing and button
        // messages are just logged.
        switch (msg.what) {
            case MSG_UPDATE_FIRMWARE_VERSION:
                Log.d(Config.TAG, "Firmware version: " + (String) msg.obj);
                break;

            case MSG_UPDATE_SERIAL_NUMBER:
                Log.d(Config.TAG, "Serial number: " + (String) msg.obj);
                break;

            case MSG_UPDATE_FINGERPRINT:
                mFingerprintImage.setImageBitmap((Bitmap) msg.obj);
                break;

            case MSG_UPDATE_TIME_INFORMATION:
                String[] texts = (String[]) msg.obj;
                Log.d(Config.TAG,"captureTime = " + texts[0] + "ms, extractTime = " + texts[1]
                        + "ms, generalizeTime = " + texts[2] + "ms, verifyTime = " + texts[3] + "ms");
                break;

            case MSG_ENABLE_BUTTONS:
                Boolean enable = (Boolean) msg.obj;
                Log.d(Config.TAG, "enableButtons(" + enable + ")");
                break;

            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Clears the previous fingerprint and photo, then hands the capture to the background
     * executor. From then on, UI changes come back through runOnUiThread or the handler.
     */
    private void doVerify() {
        Log.i(Config.TAG, "doVerify");
        mFingerprintImage.setImageResource(R.drawable.clear);
        user_photo.setImageResource(R.drawable.clear);
        result.setText("Scanning fingerprint...\nPlease wait...");
        verify.setEnabled(true);
        getExecutor().execute(new FingerprintScannerTask());
    }

    /**
     * Synchronized with close(). The status goes 0 to 3 to 1 on success, or back to 0 on failure,
     * and the early return makes a second call while opening or opened do nothing.
     */
    @Override
    protected synchronized void open() {
        // 0 = closed, 3 = opening, 1 = opened
        if (mStatus.get() != 0) {
            return;
        }

        mStatus.set(3);
        showProgressDialog(getString(R.string.loading), "Opening device");
        // A new executor is created on each open because close() shuts the previous one down.
        createNewExecutor();

        // Power is applied before open(), and it is switched off again if open() returns an error.
        mFingerprintScanner.powerOn();
        int error = mFingerprintScanner.open();
        if (error == 0) {
            mStatus.set(1);
            showInformation("Open success", null);

            Result res;
            res = mFingerprintScanner.getFirmwareVersion();
            Log.d(Config.TAG, (String) res.data);

            res = mFingerprintScanner.getSerial();
            Log.d(Config.TAG, (String) res.data);

            int mLfdLevel = 0;
            mFingerprintScanner.setLfdLevel(mLfdLevel);
            enableButtons(true);

            Log.i(Config.TAG, "Fingerprint algorithm version: " + Bione.getVersion());
            // A failure to initialise the algorithm is only reported; the status stays at 1, so
            // the device counts as opened.
            error = Bione.initialize(this, FP_DB_PATH);
            if (error != 0) {
                showError("Failed to initialize algorithm", PelnofenUtil.getErrorString(this, error));
            }
        } else {
            mFingerprintScanner.powerOff();
            mStatus.set(0);

            showError("Device open failed", PelnofenUtil.getErrorString(this, error));
        }
        dismissProgressDialog();
    }

    /**
     * Returns at once when the device is already closed, so repeated calls are harmless.
     */
    @Override
    protected synchronized void close() {
        // 0 = closed, 2 = closing
        if (mStatus.get() == 0) {
            return;
        }

        mStatus.set(2);
        showProgressDialog(getString(R.string.loading), "Closing device");
        enableButtons(false);
        // Waits for the executor to stop, so a running task sees isShutdown, leaves its capture
        // loop and calls finish() before the algorithm and scanner are closed below.
        shutdownExecutorAndAwaitTermination();

        Bione.exit();
        int error = mFingerprintScanner.close();
        if (error == 0) {
            showInformation("Close success", null);
        } else {
            showError("Close failed", PelnofenUtil.getErrorString(this, error));
        }

        // Powered off and marked closed even when close() reported an error.
        mFingerprintScanner.powerOff();
        mStatus.set(0);
        dismissProgressDialog();
    }

    /**
     * Converts the capture to a bitmap and falls back to a bundled drawable when there is no image
     * or the conversion fails. It posts the result to the handler, which sets the ImageView.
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

        getHandler().sendMessage(getHandler().obtainMessage(MSG_UPDATE_FINGERPRINT, bitmap));
    }

    /**
     * Formats each timing the same way: below 0 becomes "Not done", 0 becomes "< 1ms", and
     * anything else becomes its value plus "ms". For example, 0 gives "< 1ms" and 37 gives "37ms".
     * The scanner task never assigns generalizeTime, so that one stays at -1.
     */
    private void updateTimeInformation(long captureTime, long extractTime, long generalizeTime, long verifyTime) {
        String[] texts = new String[4];
        if (captureTime < 0) {
            texts[0] = "Not done";
        } else if (captureTime < 1) {
            texts[0] = "< 1ms";
        } else {
            texts[0] = captureTime + "ms";
        }

        if (extractTime < 0) {
            texts[1] = "Not done";
        } else if (extractTime < 1) {
            texts[1] = "< 1ms";
        } else {
            texts[1] = extractTime + "ms";
        }

        if (generalizeTime < 0) {
            texts[2] = "Not done";
        } else if (generalizeTime < 1) {
            texts[2] = "< 1ms";
        } else {
            texts[2] = generalizeTime + "ms";
        }

        if (verifyTime < 0) {
            texts[3] = "Not done";
        } else if (verifyTime < 1) {
            texts[3] = "< 1ms";
        } else {
            texts[3] = verifyTime + "ms";
        }

        getHandler().sendMessage(getHandler().obtainMessage(MSG_UPDATE_TIME_INFORMATION, texts));
    }

    /**
     * Only posts a message, which handleMessage logs.
     */
    private void enableButtons(boolean enable) {
        getHandler().sendMessage(getHandler().obtainMessage(MSG_ENABLE_BUTTONS, enable));
    }

    /**
     * Runs on the executor thread. It captures an image, extracts a feature, loads the person's
     * templates and compares them finger by finger, reporting each outcome through runOnUiThread,
     * showError or matched.
     */
    private class FingerprintScannerTask implements Runnable {
        @Override
        public void run() {
            // A value of -1 marks a step that was not reached, which updateTimeInformation shows
            // as "Not done".
            long captureTime = -1, extractTime = -1, generalizeTime = -1, verifyTime = -1;

            enableButtons(false);
            showDialogRemovedIconAndTitle(getText(R.string.place_finger_on_scanner));

            long startTime;
            Result res = null;
            FingerprintImage fi;

            // Paired with finish() after the loop, whichever way the loop ends.
            mFingerprintScanner.prepare();

            // Keep capturing while no finger is present (-2005) until the executor shuts down
            while (true) {
                startTime = System.currentTimeMillis();
                res = mFingerprintScanner.capture();
                // Only the last capture attempt is timed, not the total time spent waiting for a
                // finger.
                captureTime = System.currentTimeMillis() - startTime;

                fi = (FingerprintImage) res.data;
                if (fi != null) {
                    Log.i(Config.TAG, "Fingerprint image quality is " + Bione.getFingerprintQuality(fi));
                }

                if (res.error != -2005) {
                    break;
                }

                // Checked after every no-finger result, so close() shutting the executor down ends
                // the wait.
                if (getExecutor().isShutdown()) {
                    break;
                }
            }

            mFingerprintScanner.finish();

            // A shutdown takes priority over any capture result, even a successful one.
            if (getExecutor().isShutdown()) {
                runOnUiThread(() -> {
                    result.setTextColor(Color.RED);
                    result.setText(R.string.try_again);
                    verify.setEnabled(true);
                });


            } else {

                // The image is shown whenever one exists, even when the capture also returned an
                // error.
                if (fi != null) {
                    updateFingerprintImage(fi);
                }

                // -2009: fake finger detected
                if (res.error == -2009) {
                    showError(getString(R.string.fake_finger_detected), null);
                    runOnUiThread(() -> {
                        result.setTextColor(Color.RED);
                        result.setText(R.string.fake_finger_detected);
                        verify.setEnabled(true);
                    });
                } else if (res.error != 0) {
                    showError(getString(R.string.capture_image_failed), PelnofenUtil.getErrorString(VerifyEnrol.this, res.error));
                    runOnUiThread(() -> {
                        result.setTextColor(Color.RED);
                        result.setText(R.string.error_reading_fingerprint);
                        verify.setEnabled(true);
                    });
                } else {
                    if (fi == null) {
                        showError(getString(R.string.capture_image_failed), "Fingerprint image is null");
                        runOnUiThread(() -> {
                            result.setTextColor(Color.RED);
                            result.setText(R.string.try_again);
                            verify.setEnabled(true);

                        });

                    } else {
                        // Dismissed at the end of run on every path.
                        showProgressDialog(getString(R.string.loading), getString(R.string.verify));
                        // For using fingerprint template
                        startTime = System.currentTimeMillis();
                        res = Bione.extractIsoFeature(fi);
                        extractTime = System.currentTimeMillis() - startTime;

                        if (res.error != 0) {
                            showError(getString(R.string.next_tags), PelnofenUtil.getErrorString(VerifyEnrol.this, res.error));
                            runOnUiThread(() -> {
                                result.setTextColor(Color.RED);
                                result.setText(R.string.try_again);
                                verify.setEnabled(true);
                            });
                        } else {
                            // The extracted probe feature is compared with each stored template
                            // below.
                            byte[] fpFeat = (byte[]) res.data;
                            Log.e("FpMatch", "fpFeat.length = " + fpFeat.length);
                            // The row is read again on this worker thread, using the current
                            // id_number_s.
                            Cursor person = biometricDB.getById(id_number_s);
                            if (person != null && person.getCount() == 1) {

                                person.moveToFirst();
                                // Column indexes follow the order used by addRow: 1 name, 6 left
                                // thumb, 7 left index, 8 right thumb, 9 right index ISO templates,
                                // 10 is the photo URL.
                                String name = person.getString(1);
                                // Stored templates are hex strings and are decoded to bytes for
                                // the matcher.
                                byte[] left_thumb_iso = Util.hexStringToByteArray(person.getString(6));
                                byte[] left_index_iso = Util.hexStringToByteArray(person.getString(7));

                                byte[] right_thumb_iso = Util.hexStringToByteArray(person.getString(8));
                                byte[] right_index_iso = Util.hexStringToByteArray(person.getString(9));

                                String photo_url = person.getString(10);

                                //Left thumb
                                startTime = System.currentTimeMillis();
                                // The stored template is passed first and the probe second;
                                // res.data holds the boolean match result when error is 0.
                                res = Bione.verifyIsoFeature(left_thumb_iso, fpFeat);
                                // startTime is not reset before later comparisons, so verifyTime
                                // adds up across fingers. If the thumb takes 40 ms and the index
                                // 35 ms, the second value is about 75.
                                verifyTime = System.currentTimeMillis() - startTime;
                                // An error is only reported. The block below then treats it as a
                                // non-match, because the match test needs error 0, and goes on to
                                // the next finger.
                                if (res.error != 0) {
                                    showError(getString(R.string.error_reading), PelnofenUtil.getErrorString(VerifyEnrol.this, res.error));

                                }
                                {
                                    Log.d(Config.TAG, "MATCH LEFT THUMB  = " + res.data);
                                    // Short-circuit evaluation means res.data is cast only when
                                    // error is 0.
                                    if (res.error == 0 && (boolean) res.data) {
                                        Log.d("FpMatch", "INNER MATCH LEFT THUMB  = " + res.data);
                                        matched(name, "left_thumb", photo_url);
                                    } else {
                                        Log.e("FpMatch", "NO MATCH LEFT THUMB = " + res.data);
                                        //Left index
                                        res = Bione.verifyIsoFeature(left_index_iso, fpFeat);
                                        verifyTime = System.currentTimeMillis() - startTime;
                                        if (res.error != 0) {
                                            showError(getString(R.string.error_reading), PelnofenUtil.getErrorString(VerifyEnrol.this, res.error));

                                        }
                                        {
                                            if (res.error == 0 && (boolean) res.data) {
                                                Log.d("FpMatch", "MATCH LEFT INDEX  = " + res.data);
                                                matched(name, "left_index", photo_url);

                                            } else {
                                                Log.e("FpMatch", "NO MATCH LEFT INDEX = " + res.data);
                                                //Right thumb
                                                res = Bione.verifyIsoFeature(right_thumb_iso, fpFeat);
                                                verifyTime = System.currentTimeMillis() - startTime;
                                                if (res.error != 0) {
                                                    showError(getString(R.string.error_reading), PelnofenUtil.getErrorString(VerifyEnrol.this, res.error));

                                                }
                                                {
                                                    if (res.error == 0 && (boolean) res.data) {
                                                        Log.d("FpMatch", "MATCH RIGHT THUMB  = " + res.data);
                                                        matched(name, "right_thumb", photo_url);

                                                    } else {
                                                        Log.e("FpMatch", "NO MATCH RIGHT THUMB = " + res.data);
                                                        //Right index
                                                        res = Bione.verifyIsoFeature(right_index_iso, fpFeat);
                                                        verifyTime = System.currentTimeMillis() - startTime;
                                                        if (res.error != 0) {
                                                            showError(getString(R.string.error_reading), PelnofenUtil.getErrorString(VerifyEnrol.this, res.error));

                                                        }
                                                        {
                                                            if (res.error == 0 && (boolean) res.data) {
                                                                Log.d("FpMatch", "MATCH RIGHT INDEX  = " + res.data);
                                                                matched(name, "right_index", photo_url);

                                                            } else {
                                                                Log.e("FpMatch", "NO MATCH RIGHT INDEX = " + res.data);
                                                                // Reached only after all four fingers fail to match
                                                                // or fail to compare.
                                                                runOnUiThread(() -> {
                                                                    verify.setEnabled(true);
                                                                    result.setTextColor(Color.RED);
                                                                    result.setText(R.string.no_match);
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
            }

            // Timings and the button message are posted on every path, including shutdown.
            updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
            enableButtons(true);
            dismissProgressDialog();
        }
    }

    /**
     * On the UI thread, shows the name and the finger key in blue, loads the photo when the URL is
     * non-empty and reports the match to the server. On this path only the server callbacks
     * re-enable verify.
     */
    public void matched(String name, String finger, String photoUrl) {
        runOnUiThread(() -> {
            String n = name + " OK!\n" + finger;
            result.setTextColor(Color.BLUE);
            result.setText(n);

            if (!photoUrl.equals("")) {
                Picasso.get().load(photoUrl).into(user_photo);
            }
            // "iso_19794_2" names the template type that matched, the same prefix used for the ISO
            // fields in fetchBiometrics.
            verifyFingerprint("iso_19794_2", finger, id_number_s);

        });
    }

    /**
     * Sends a GET for the uppercased, URL-encoded ID using the device token, not the user token.
     * It stores the reply in the local database for later verifications.
     */
    private void fetchBiometrics() {
        AndroidNetworking.get( Config.BASE_URL + "api/v2/biometric-user/?id-number=" + Uri.encode(id_number_s.toUpperCase()))
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Every field is read with getString, so any missing key throws
                            // JSONException and no row is stored.
                            JSONObject data = response.getJSONObject("data");
                            String name = data.getString("name");
                            String left_thumb_s = data.getString("norlezo_left_thumb");
                            String right_thumb_s= data.getString("norlezo_right_thumb");
                            String left_index_s= data.getString("norlezo_left_index");
                            String right_index_s= data.getString("norlezo_right_index");

                            String left_thumb_iso = data.getString("iso_19794_2_left_thumb");
                            String right_thumb_iso = data.getString("iso_19794_2_right_thumb");
                            String left_index_iso = data.getString("iso_19794_2_left_index");
                            String right_index_iso = data.getString("iso_19794_2_right_index");
                            String photo_url = data.getString("thumbnail");
                            // addRow takes the fingers in the order left thumb, left index, right
                            // thumb, right index, which differs from the order they are read from
                            // JSON; the scanner task reads columns 6 to 9 in that same addRow
                            // order.
                            biometricDB.addRow(id_number_s, name, left_thumb_s, left_index_s, right_thumb_s, right_index_s,left_thumb_iso,left_index_iso,right_thumb_iso,right_index_iso, photo_url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after success and after a parse failure alike. The result text is
                        // not changed here, so it still reads "fetching".
                        verify.setEnabled(true);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "ERROR FETCHING BIO DATA");
                        verify.setEnabled(true);

                         // A non-zero code means the server answered with an HTTP status, and 404
                         // is shown as person not found. A zero code means no response was parsed.
                         if (error.getErrorCode() != 0) {
                             Log.d(Config.TAG, "GET BIOMETRICS errorCode : " + error.getErrorCode());
                             Log.d(Config.TAG, "GET BIOMETRICS errorBody : " + error.getErrorBody());
                             Log.d(Config.TAG, "GET BIOMETRICS errorDetail : " + error.getErrorDetail());
                             if (error.getErrorCode() == 404) {
                                 result.setText(R.string.person_not_found);
                             } else {
                                 result.setText(R.string.error_fetching_bio_data);
                             }

                         } else {
                             // error.getErrorDetail() : connectionError, parseError, requestCancelledError
                             Log.d(Config.TAG, "GET BIOMETRICS  errorDetail : " + error.getErrorDetail());
                             result.setText(R.string.unknown_error);

                         }
                    }
                });
    }

    /**
     * Sends a PUT with form parameters and the user token, naming the template type and finger
     * that matched. On success it appends a confirmation to the match text.
     */
    public void verifyFingerprint(String template, String fingerprint, String id_number) {
        AndroidNetworking.put( Config.BASE_URL + "api/v2/biometric-user?id_number="+Uri.encode(id_number))
                .addBodyParameter("task", "verify_fingerprint")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("template_type", template)
                .addBodyParameter("finger", fingerprint)
                .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, response.toString());
                        result.append("\nVerified on server!");
                        verify.setEnabled(true);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Uses the body for HTTP errors and the detail for connection or parse
                        // errors. The message is only logged, and the match text on screen is left
                        // as it is.
                        String error = "";
                        if (anError.getErrorCode() != 0) {
                            error = anError.getErrorBody();
                        } else {
                            error =  anError.getErrorDetail();
                        }
                        Log.e(Config.TAG, "EXPECTED ERROR: " + error);
                        verify.setEnabled(true);
                    }
                });
    }
}
