/*
 * Verification screen for an ID number passed in the launching intent: it makes sure a biometric
 * record for that ID is in the local database, then captures one fingerprint. onCreate truncates
 * the local store, powers and creates the reader, and ends at once with verified=false if no ID
 * was supplied. Otherwise checkBiometricData enables the verify button when exactly one local row
 * exists, or fetches the record using the device token. startVerification captures on
 * currentDevice, which attach and detach events set and clear, and onDestroy calls b() on the
 * reader and truncates and closes the store.
 */
package za.co.brireria.vac.device.biorugged;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.common.pos.api.util.posutil.PosUtil;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;

public class MSM8909VerifyActivity extends Activity {

    ImageView userPhoto, fingerprintImage;


    private UsbManager usbManager = null;
    private PendingIntent permissionIntent = null;
    b.l.f fingerprintReader = null;

    Button verifyButton, acceptButton, exitButton;
    EditText idField;
    TextView resultText;
    BiometricDatabase biometricStore;

    String idNumber;

    public b.l.h currentDevice = null;

    private b.l.h.a_2 sessionConfig =
            new b.l.h.a_2();

    String templateType = "iso_19794_2";

    private MSM8909VerifyActivity self;

    final void startVerification() {

        // Both images are cleared before the device check, so a tap with no device attached still
        // blanks them but starts no capture.
        fingerprintImage.setImageResource(R.drawable.clear);
        userPhoto.setImageResource(R.drawable.clear);


        // A fresh config is built for each attempt, and the ISO template-type setting is applied
        // only when templateType holds that string.
        if (currentDevice != null) {

            b.l.h.a_2 config = new b.l.h.a_2();
            config.c.a = true;

            Log.d(Config.TAG, "Verification using template type: " + this.templateType);

            if (templateType.equals("iso_19794_2")) {
                currentDevice.a(new b.l.h.g(b.l.h.h_2.TEMPLATE_TYPE, b.l.h.n.ISO19794_2.a()));
            }

            currentDevice.a(config, new VerifyCaptureCallback(this), true);

        }

    }


    private void fetchBiometricUser() {

        // Uses DEVICE_JWT rather than the user token, and the response goes to a listener that
        // holds this activity.
        AndroidNetworking.get(Config.BASE_URL + "api/v2/biometric-user/?id-number=" + this.idNumber)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new VerifyUserResponseListener(this));
    }

    public void checkBiometricData() {

        resultText.setText(R.string.checking_id_number);

        Cursor cursor = this.biometricStore.getById(this.idNumber);


        // Exactly one row counts as ready. No rows, several rows or a null cursor all keep verify
        // disabled and start a fetch.
        if (cursor != null && cursor.getCount() == 1) {
            verifyButton.setEnabled(true);
            resultText.setText(R.string.ready_to_verify);

        } else {
            verifyButton.setEnabled(false);
            resultText.setText(R.string.fetching_bio_metric_data);
            fetchBiometricUser();
        }
    }


    @Override
    protected void onDestroy() {

        if (fingerprintReader != null) {
            fingerprintReader.b();
            fingerprintReader = null;
        }

        biometricStore.truncate();
        biometricStore.close();


        super.onDestroy();
    }

    private final BroadcastReceiver usbReceiver = new VerifyUsbReceiver(this);

    /*
     *  Handles fingerprint device attach and detach events
     */
    void onDeviceEvent(b.l.i.a_2 event, Object msg) {
        // Attach work runs on a new thread only when no device is current; a detach clears
        // currentDevice only when msg matches it.
        if ((event == b.l.i.a_2.DEVICE_ATTACHED) && (currentDevice == null)) {
            (new Thread(new VerifyDeviceAttachedTask(this))).start();
        } else if ((currentDevice != null) && (event == b.l.i.a_2.DEVICE_DETACHED) && currentDevice.isEqual(msg)) {
            Log.d(Config.TAG, "mCurrentDevice removed : " + currentDevice);
            currentDevice = null;
        }
    }


    void initReader() {
        // Calls b() on any earlier reader, powers the sensor unless the model string matches the
        // excluded one, and builds a new manager with this activity.
        if (fingerprintReader != null) {
            fingerprintReader.b();
        }

        //Turn fingerprint power on, except on Biowolf LE

        if (!android.os.Build.MODEL.contains("Biowolf LE"))
            PosUtil.setFingerPrintPower(1);

        fingerprintReader = new VerifyDeviceManager(MSM8909VerifyActivity.this, self);
    }


    public void exitButton(View v) {

        Intent returnIntent = new Intent();

        // Failure is reported under RESULT_OK, so a caller has to read the verified extra rather
        // than the result code.
        returnIntent.putExtra("verified", false);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();

        returnIntent.putExtra("verified", false);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);

        // Must be set before initReader, which passes self to the device manager.
        self = this;

        sessionConfig.e = b.l.h.e_2.SHIGH;

        if (fingerprintReader != null) {
            fingerprintReader.b();
        }

        initReader();


        this.userPhoto = (ImageView) findViewById(R.id.user_photo);
        this.fingerprintImage = (ImageView) findViewById(R.id.fingerprint);
        verifyButton = (Button) findViewById(R.id.verify);
        acceptButton = (Button) findViewById(R.id.accept);
        exitButton = (Button) findViewById(R.id.exit);
        idField = (EditText) findViewById(R.id.id_number);
        resultText = (TextView) findViewById(R.id.result);

        Intent intent = getIntent();
        this.idNumber = intent.getStringExtra("id_number");
        this.biometricStore = new BiometricDatabase(this);
        // The store is truncated before the first lookup in checkBiometricData.
        this.biometricStore.truncate();


        // A null or empty ID ends the screen with verified=false; the return skips the listener
        // setup below.
        if (idNumber == null || idNumber.equals("")) {

            Intent returnIntent = new Intent();

            returnIntent.putExtra("verified", false);

            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return;

        } else {
            this.idField.setText(this.idNumber);
        }

        this.checkBiometricData();


        verifyButton.setOnClickListener(new VerifyClickListener(this));


        acceptButton.setOnClickListener(new AcceptClickListener(this));


        // The watcher is added after the ID text is set, so filling in the initial ID does not
        // trigger it.
        idField.addTextChangedListener(new IdNumberWatcher(this));

    }

    @Override
    protected void onPostResume() {


        super.onPostResume();

    }


}
