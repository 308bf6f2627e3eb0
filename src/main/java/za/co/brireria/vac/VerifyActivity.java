/*
 * Verifies a person's fingerprint against four finger templates stored for an id number passed in
 * the launching intent, and reports the outcome to the caller as an activity result. On creation
 * it reads the cached row for that id from BiometricDatabase; if there is not exactly one row, it
 * downloads the name and four templates from the biometric-user API, stores them, and only then
 * enables the verify button. Device attach events from the manager built in initDeviceManager set
 * currentDevice on a background thread, and scanFingerprint does nothing until that field is
 * non-null. The capture callback compares the captured template with each stored one and shows the
 * image and the verdict. On a match it swaps the verify button for an accept button that returns
 * verified true with the id number, while back press or an empty id returns verified false.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.pos.api.util.posutil.PosUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends Activity {
    /**
     * Passed to the manager constructor in initDeviceManager, so it must be assigned in onCreate
     * before initDeviceManager runs.
     */
    private VerifyActivity context;
    private UsbManager usbManager = null;
    private PendingIntent permissionIntent = null;
    private com.norlezo.a_2 fingerprintManager = null;
    /**
     * Null until the attach thread in onDeviceEvent assigns it, and reset to null on a matching
     * detach; scanFingerprint silently does nothing while it is null.
     */
    public com.norlezo.c_2 currentDevice = null;
    private com.norlezo.c_2.a_2 scanOptions = new com.norlezo.c_2.a_2();
    private ImageView fingerprintView;
    Button verifyButton, acceptButton;
    private TextView resultView;
    private String idNumber;
    /**
     * Created in onCreate and closed in onDestroy; it is read both in onCreate and again on every
     * capture.
     */
    private BiometricDatabase dbHelper;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Sends a GET with the id number as the query value and a bearer token header; success stores
     * the row and enables verification, and failure leaves the verify button disabled and shows
     * the error in red.
     */
    private void fetchBiometricData() {
        com.b.a_2.a(ApiConstants.BASE_URL + "api/v2/biometric-user/?id-number=" + idNumber).
                a(com.b.b.e.MEDIUM).a("Authorization", "Bearer " + ApiConstants.ACCESS_TOKEN).a()
                .a(new com.b.f.g() {
            @Override
            public void a(JSONObject response) {
                Log.e(ApiConstants.TAG, "Biometric data received");
                try {
                    // All five fields must be present as strings: if any is missing, getString
                    // throws, the catch below only prints the trace, nothing is stored and the
                    // verify button stays disabled with "Fetching biometric data!" still shown.
                    JSONObject biometricUser = response.getJSONObject("data");
                    String name = biometricUser.getString("name");
                    String right_thumb = biometricUser.getString("right_thumb");
                    String right_index = biometricUser.getString("right_index");
                    String left_thumb = biometricUser.getString("left_thumb");
                    String left_index = biometricUser.getString("left_index");

                    // Arguments are passed as left thumb, left index, right thumb, right index,
                    // which is the column order scanFingerprint reads back at cursor indices 2 to
                    // 5, even though the JSON fields are read in a different order above.
                    dbHelper.addBiometricUser(idNumber, name, left_thumb, left_index, right_thumb, right_index);
                    // Enabling only after the row is saved means a scan started from this path
                    // always finds a row for the id.
                    verifyButton.setEnabled(true);
                    resultView.setText("Ready to verify!");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(com.b.d.a_2 anError) {
                Log.e(ApiConstants.TAG, "ERROR FETCHING BIO DATA");
                // handle error
                if (anError.c() != 0) {
                    // received error from server
                    Log.d(ApiConstants.TAG, "GET BIOMETRICS errorCode : " + anError.c());
                    Log.d(ApiConstants.TAG, "GET BIOMETRICS errorBody : " + anError.e());
                    Log.d(ApiConstants.TAG, "GET BIOMETRICS errorDetail : " + anError.b());
                    // Text here is the value logged as the error code followed by the value logged
                    // as the detail, e.g. "500 <detail>".
                    resultView.setText(anError.c() + " " + anError.b());
                } else {
                    // no error code: the request did not get a response from the server
                    Log.d(ApiConstants.TAG, "GET BIOMETRICS  errorDetail : " + anError.b());
                    resultView.setText(anError.b());
                }
                // Overrides whatever the branches above set: with code 404 the first branch writes
                // "404 <detail>" and this line replaces it with "Unknown User!".
                if(anError.c() == 404)
                    resultView.setText("Unknown User!");

                resultView.setTextColor(Color.RED);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Result code -1 is RESULT_OK, so the caller must read the "verified" extra rather than
        // the result code to tell a cancelled verification from an accepted one.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("verified", false);
        setResult(-1, resultIntent);
        finish();
    }

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {

        // On a granted permission with a device present, hands the device to fingerprintManager.a;
        // on denial it only logs.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, so concurrent deliveries to this receiver run
                // one at a time.
                synchronized (this) {
                    UsbDevice mDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (mDevice != null) {
                            // If the manager has not been built yet, the granted device is dropped
                            // rather than queued.
                            if (fingerprintManager == null) {
                                return;
                            }
                            fingerprintManager.a(mDevice);
                        }
                    } else {
                        Log.d(ApiConstants.TAG, "permission denied for device" + mDevice);
                    }
                }
            }
        }
    };

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Set state variables and initialize the view of activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        context = this;

        scanOptions.e = com.norlezo.c_2.f.SHIGH;

        if (fingerprintManager != null)
            fingerprintManager.b();

        // Runs after context is assigned above, because the manager is constructed with that
        // field.
        initDeviceManager();

        fingerprintView = (ImageView) findViewById(R.id.fingerprint);

        verifyButton = (Button) findViewById(R.id.verify);
        acceptButton = (Button) findViewById(R.id.accept);
        EditText idInput = (EditText) findViewById(R.id.id_number);
        resultView = (TextView) findViewById(R.id.result);

        Intent intent = getIntent();
        idNumber = intent.getStringExtra("id_number");
        dbHelper = new BiometricDatabase(this);

        // finish() does not return from onCreate, so the lines below still run for an empty id;
        // the caller receives verified false.
        if (idNumber.equals("")) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("verified", false);
            setResult(-1, resultIntent);
            finish();
        } else {
            idInput.setText(idNumber);
        }

        // Exactly one row counts as cached; zero rows or duplicates both trigger a fresh download.
        Cursor c = dbHelper.getBiometricUser(idNumber);
        if (c != null && c.getCount() == 1) {
            verifyButton.setEnabled(true);
        } else {
            verifyButton.setEnabled(false);
            resultView.setText("Fetching biometric data!");
            fetchBiometricData();
        }
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(ApiConstants.TAG, "Scan fingerprint clicked");
                scanFingerprint();
            }
        });

        // The match handler is what makes this button visible and enabled, so accepting reports
        // verified true together with the id number.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(ApiConstants.TAG, "Scan fingerprint accepted");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("verified", true);
                resultIntent.putExtra("id_number", idNumber);
                setResult(-1, resultIntent);
                finish();
            }
        });

    }

    /**
     * Starts a capture on currentDevice with a fresh options object; results arrive through the
     * anonymous callback, which updates views only via runOnUiThread so they change on the UI
     * thread whichever thread delivers the callback.
     */
    private void scanFingerprint() {
        if (currentDevice != null) {
            com.norlezo.c_2.a_2 options = new com.norlezo.c_2.a_2();
            options.c.a = true;
            options.d = true;
            currentDevice.a(options, new com.norlezo.b_2() {
                @Override
                public void a(Object o, int result, String message) {

                }

                // Shows the captured image, matches the captured template against the stored row,
                // and reports no_match, verify_error or "<name> OK!".
                @Override
                public boolean a(final Object context, final Bitmap image, final com.norlezo.c_2.i fp, final com.norlezo.c_2.e capturedFp) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (image != null && fingerprintView != null) {
                                fingerprintView.setImageBitmap(image);
                            }
                        }
                    });

                    if (fp != null) {
                        // The whole captured template array is compared, so its length is passed
                        // alongside it on every comparison below.
                        int plainTemplateSize = fp.a.length;

                        String biometric_user_name = "";
                        boolean matched = false;
                        // The row is re-read on every capture, so a row stored by
                        // fetchBiometricData after the screen opened is still used.
                        Cursor c = dbHelper.getBiometricUser(idNumber);
                        if (c != null && c.getCount() == 1) {
                            c.moveToFirst();
                            /* Column order
                            COL_IDENTITY_NUMBER,
                            COL_NAME,
                            COL_LEFT_THUMB,
                            COL_LEFT_INDEX,
                            COL_RIGHT_THUMB,
                            COL_RIGHT_INDEX */


                            biometric_user_name = c.getString(1);
                            // Stored strings are turned back into byte arrays by Hasher.decode,
                            // and each array is compared using its own length.
                            byte [] left_thumb = Hasher.decode(c.getString(2));
                            byte [] left_index = Hasher.decode(c.getString(3));
                            byte [] right_thumb = Hasher.decode(c.getString(4));
                            byte [] right_index = Hasher.decode(c.getString(5));

                            // The four comparisons are independent ifs, so all four always run;
                            // matched ends true if any returns true, e.g. only the right index
                            // passing still gives "<name> OK!".
                            if (currentDevice.a(fp.a, plainTemplateSize, left_thumb, left_thumb.length)) {
                                matched = true;
                            }
                            if (currentDevice.a(fp.a, plainTemplateSize, left_index, left_index.length)) {
                                matched = true;
                            }
                            if (currentDevice.a(fp.a, plainTemplateSize, right_thumb, right_thumb.length)) {
                                matched = true;
                            }
                            if (currentDevice.a(fp.a, plainTemplateSize, right_index, right_index.length)) {
                                matched = true;
                            }
                        }

                        // Without a row, matched stays false and the name stays empty, so a
                        // missing row shows no_match rather than an error.
                        if (matched) {
                            final String message = biometric_user_name + " OK!";
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resultView.setTextColor(Color.BLUE);
                                    resultView.setText(message);
                                    // Hiding and disabling verify after a match stops further
                                    // scans from changing the verdict before the user accepts.
                                    verifyButton.setEnabled(false);
                                    verifyButton.setVisibility(View.INVISIBLE);

                                    acceptButton.setVisibility(View.VISIBLE);
                                    acceptButton.setEnabled(true);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resultView.setTextColor(Color.RED);
                                    resultView.setText(R.string.no_match);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultView.setTextColor(Color.RED);
                                resultView.setText(R.string.verify_error);
                            }
                        });
                    }

                    // Returned in every branch, whether the capture matched, failed to match or
                    // produced no template.
                    return true;
                }
            }, true);
        }
    }

    /**
     * Calls b() on any earlier manager before replacing it, then builds a new one whose events all
     * go to onDeviceEvent.
     */
    void initDeviceManager() {
        if (fingerprintManager != null)
            fingerprintManager.b();

        // The power call is made only when Build.MODEL lacks the excluded model name.
        if (!Build.MODEL.contains("Biowolf LE"))
            PosUtil.setFingerPrintPower(1);


        fingerprintManager = new com.norlezo.a_2(context) {
            @Override
            public void a(com.norlezo.d.a_2 event, Object arg2) {
                onDeviceEvent(event, arg2);
            }
        };

    }

    /**
     * Attach starts a thread that takes the device at index 0; detach clears currentDevice only
     * when currentDevice.a(arg2) returns true.
     */
    void onDeviceEvent(com.norlezo.d.a_2 event, Object arg2) {
        if (event == com.norlezo.d.a_2.DEVICE_ATTACHED) {
            // A second attach while a device is held is ignored, so the first device stays
            // current.
            if (currentDevice == null)
                new Thread(new Runnable() {
                    public void run() {
                        // wait up to 20 seconds for the device manager
                        int count = 0;
                        // Polls once per second and gives up after 20 checks, about 20 seconds,
                        // leaving currentDevice null if the manager never appears.
                        while (fingerprintManager == null) {
                            if (count >= 20)
                                break;
                            SystemClock.sleep(1000);
                            count++;
                        }
                        if (fingerprintManager != null) {
                            // Written from a background thread; scanFingerprint reads the field on
                            // the UI thread to decide whether to scan.
                            currentDevice = fingerprintManager.a(0);

                            Log.d(ApiConstants.TAG, "mCurrentDevice attached : " + currentDevice);

                            if (currentDevice != null) {
                                Log.e(ApiConstants.TAG, " DeviceName : " + currentDevice.i().a);
                                Log.e(ApiConstants.TAG, "         SN : " + currentDevice.i().b);
                                Log.e(ApiConstants.TAG, "SDK version : " + currentDevice.i().c);
                            }
                        }
                    }

                }).start();

        } else if (currentDevice != null && event == com.norlezo.d.a_2.DEVICE_DETACHED) {
            // Only a detach for which currentDevice.a(arg2) is true clears the field; any other
            // detach leaves the current device in place.
            if (currentDevice.a(arg2)) {
                Log.d(ApiConstants.TAG, "mCurrentDevice removed : " + currentDevice);
                currentDevice = null;
            }
        }
    }

    /**
     * Release the device manager and close the database
     */
    @Override
    protected void onDestroy() {
        // Nulling the manager after b() also makes the usb receiver and the attach thread skip
        // their work if they run later.
        if (fingerprintManager != null) {
            fingerprintManager.b();
            fingerprintManager = null;
        }
        // Closed after the manager is released, and only after super.onDestroy's caller is done
        // with scanning callbacks that query it.
        dbHelper.close();
        super.onDestroy();
    }

}
