/*
 * Screen that takes a scanned or typed ID, fetches that person's biometric record, captures a
 * fingerprint and sends it to the server. onActivityResult turns a barcode or card into an ID and
 * calls fetchUserByIdNumber, whose listener holds this activity. checkUserData shows the verify
 * button when exactly one local row exists for idNumber. captureFingerprint captures on
 * currentDevice, which onDeviceEvent sets and clears, and gives the ID to its callback.
 * submitVerification sends a PUT with task verify_fingerprint; onCreate needs a user token, and
 * onDestroy truncates and closes the local store.
 */
package za.co.brireria.vac.device.biorugged;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;
import za.co.brireria.vac.module.biometrics.LoginActivity;

public class MSM8909VerifyEnrolActivity extends Activity {


    ImageView userPhoto;
    ImageView fingerprintImage;
    Button verifyButton;
    EditText idField;
    TextView resultText;
    BiometricDatabase biometricStore;
    Integer scanRequestCode = 2;
    String idNumber;

    private UsbManager usbManager = null;
    private PendingIntent permissionIntent = null;
    b.l.f fingerprintReader = null;
    public b.l.h currentDevice = null;

    private b.l.h.a_2 sessionConfig =
            new b.l.h.a_2();

    String templateType = "iso_19794_2";
    private MSM8909VerifyEnrolActivity self;


    @Override
    protected void onDestroy() {

        // Calls b() on the reader, then truncates the local store before closing it, so rows
        // fetched while this screen was open are removed when it ends.
        if (fingerprintReader != null) {
            fingerprintReader.b();
            fingerprintReader = null;
        }

        biometricStore.truncate();
        biometricStore.close();

        super.onDestroy();
    }


    /**
     * The idNumber parameter, not the field of the same name, is what the capture callback
     * receives.
     */
    void captureFingerprint(String idNumber) {

        fingerprintImage.setImageResource(R.drawable.clear);
        userPhoto.setImageResource(R.drawable.clear);

        // Without a current device nothing is captured, though both images have already been
        // cleared.
        if (currentDevice != null) {

            b.l.h.a_2 config = new b.l.h.a_2();
            config.c.a = true;

            if (templateType.equals("iso_19794_2")) {
                currentDevice.a(new b.l.h.g(b.l.h.h_2.TEMPLATE_TYPE, b.l.h.n.ISO19794_2.a()));
            }

            currentDevice.a(config, new VerifyEnrolCaptureCallback(this, idNumber), true);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each recognised format sets idField and reuses barcode for the extracted ID, so the
        // single fetch at the end sends it. The card path returns early because parseCardData
        // fetches on its own, and short or unrecognised input clears the field and returns without
        // fetching.
        if (requestCode == scanRequestCode && resultCode == Activity.RESULT_OK) {
            String barcode = data.getStringExtra("barcode");
            byte[] bytes = data.getByteArrayExtra("barcodeBytes");

            // Parse card data

            if (bytes != null && bytes.length == 720) {
                this.parseCardData(bytes);
                return;

            } else if (barcode.length() == 13) {
                this.idField.setText(barcode);

            } else if (barcode.contains("|")) {
                // ID number is the fifth '|' separated field
                String[] parts = barcode.split("\\|");
                if (parts.length < 5) {
                    this.idField.setText("");
                    return;
                }
                barcode = parts[4];
                this.idField.setText(parts[4]);

            } else if (barcode.startsWith("%TDL")) {
                // A leading '%' leaves parts[0] empty, so "%TDL%a%b%c%d%e%f" yields "f" at index
                // 7.
                String[] parts = barcode.split("%");
                barcode = parts[7];
                this.idField.setText(parts[7]);

            } else {
                this.idField.setText("");
                return;
            }

            this.fetchUserByIdNumber(barcode);

        }


    }


    private void parseCardData(byte[] data) {
        ExIdLicense license = ExIdLicense.getInstance();

        // Unlike a plain decode, a successful decode here also starts the fetch; an
        // unauthenticated license or a null result only clears the field.
        if (license.isAuthenticated()) {

            SADLCardInfo info = license.decodeCard(data);

            if (info != null) {
                this.idField.setText(info.getIdNumber());
                this.fetchUserByIdNumber(info.getIdNumber());
                return;
            }

        }

        this.idField.setText("");

    }


    /**
     * The ID comes in as a parameter, so a scan is fetched without the idNumber field being
     * updated.
     */
    final void fetchUserByIdNumber(String idNumber) {

        AndroidNetworking.get(Config.BASE_URL + "api/v2/biometric-user/?id-number=" + idNumber)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new VerifyEnrolUserResponseListener(this));
    }

    public void checkUserData() {

        resultText.setText(R.string.checking_id_number);

        Cursor cursor = this.biometricStore.getById(idNumber);


        // On a single matching row the button is shown as well as enabled and the text turns blue.
        // Otherwise the fetch uses the idNumber field, not idField's text.
        if (cursor != null && cursor.getCount() == 1) {
            resultText.setTextColor(Color.BLUE);
            verifyButton.setEnabled(true);
            verifyButton.setVisibility(View.VISIBLE);
            resultText.setText(R.string.ready_to_verify);

        } else {
            verifyButton.setEnabled(false);
            resultText.setText(R.string.fetching_bio_metric_data);
            this.fetchUserByIdNumber(this.idNumber);
        }
    }


    private final BroadcastReceiver usbReceiver = new VerifyEnrolUsbReceiver(this);

    /*
     *  Handles fingerprint device attach and detach events
     */
    void onDeviceEvent(b.l.i.a_2 event, Object msg) {
        if ((event == b.l.i.a_2.DEVICE_ATTACHED) && (currentDevice == null)) {
            (new Thread(new VerifyEnrolDeviceAttachedTask(this))).start();
        } else if ((currentDevice != null) && (event == b.l.i.a_2.DEVICE_DETACHED) && currentDevice.isEqual(msg)) {
            Log.d(Config.TAG, "mCurrentDevice removed : " + currentDevice);
            currentDevice = null;
        }
    }




    public void submitVerification(String bioType, String bioScanData, String idNumber) {
        // The ID goes in the query and the template in form fields template_type and finger. This
        // request uses the user token, while fetches use the device token.
        AndroidNetworking.put(Config.BASE_URL + "api/v2/biometric-user?id_number=" + idNumber)
                .addBodyParameter("task", "verify_fingerprint")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("template_type", bioType)
                .addBodyParameter("finger", bioScanData)
                .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new FingerprintVerificationListener(this));
    }


    void initReader() {
        // Calls b() on any earlier reader, powers the sensor unless the model string matches the
        // excluded one, and passes self, which must already be set.
        if (fingerprintReader != null) {
            fingerprintReader.b();
        }

        //Turn fingerprint power on, except on Biowolf LE

        if (!android.os.Build.MODEL.contains("Biowolf LE"))
            PosUtil.setFingerPrintPower(1);

        fingerprintReader = new VerifyEnrolDeviceManager(MSM8909VerifyEnrolActivity.this, self);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_enrol);

        self = this;

        sessionConfig.e = b.l.h.e_2.SHIGH;

        if (fingerprintReader != null) {
            fingerprintReader.b();
        }


        // The reader is created before the login check, so it is powered even when the screen then
        // finishes for login.
        initReader();


        Util.checkPermissions(this);


        // finish() does not return from onCreate, so view and listener setup still runs after
        // login is started.
        if (Config.USER_JWT.equals("")) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);

            finish();
        }


        this.userPhoto = (ImageView) findViewById(R.id.user_photo);
        this.fingerprintImage = (ImageView) findViewById(R.id.fingerprint);
        this.idField = (EditText) findViewById(R.id.id_number);
        verifyButton = (Button) findViewById(R.id.verify);

        resultText = (TextView) findViewById(R.id.result);


        biometricStore = new BiometricDatabase(this);

        // In debug builds a separate database object truncates the store; biometricStore stays
        // open for lookups.
        if (Config.DEBUG) {
            new BiometricDatabase(this).truncate();
        }


        verifyButton.setOnClickListener(new VerifyEnrolClickListener(this));

        Button scanButton = (Button) findViewById(R.id.scanID);


        scanButton.setOnClickListener(new VerifyEnrolScanIdClickListener(this));


        idField.addTextChangedListener(new VerifyEnrolIdNumberWatcher(this));


    }


}
