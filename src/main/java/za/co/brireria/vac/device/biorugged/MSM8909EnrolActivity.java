/*
 * Enrolment screen that collects an ID number, a name, four fingerprint templates and a photo,
 * then uploads them in one multipart request. onCreate powers and creates the reader through
 * initReader and wires the buttons. Device attach and detach events set or clear currentDevice,
 * and captureTemplate runs a capture on that device with a callback that is given the finger slot.
 * Scan and photo results arrive through onActivityResult and fill idNumberField or photoFile.
 * submitEnrolment checks these values and sends them with the user token, and onDestroy calls b()
 * on the reader and deletes the photo file.
 */
package za.co.brireria.vac.device.biorugged;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.common.pos.api.util.posutil.PosUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.module.biometrics.LoginActivity;

public class MSM8909EnrolActivity extends Activity {


    private EditText idNumberField;
    private Button btnTakePhoto;
    Button btnLeftThumb, btnLeftIndex, btnRightThumb, btnRightIndex, btnEnrol;
    File photoFile;
    TextView feedbackText;
    /**
     * Request codes matched in onActivityResult: 1 identifies a photo result and 2 a barcode
     * result.
     */
    Integer photoRequestCode = 1;
    Integer barcodeRequestCode = 2;
    Integer noneCode = 0;
    /**
     * With fingerCount 4, fingers are addressed as slots 1 to 4; templatesComplete checks those
     * slots and submitEnrolment reads them by the same indices.
     */
    Integer fingerCount = 4;
    Boolean captureEnabled = true;


    /**
     * The constructor argument is only an initial capacity, so both lists start empty;
     * templatesComplete stays false until at least five entries (slot 0 plus fingers 1 to 4) have
     * been added.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<>(fingerCount + 1);
    ArrayList<b.l.h.m> templates = new ArrayList<>(fingerCount + 1);

    /**
     * Compared in captureTemplate to choose the ISO 19794-2 template setting, and sent as
     * template_type on upload.
     */
    private String templateType = "iso_19794_2";


    private UsbManager usbManager = null;
    private PendingIntent permissionIntent = null;
    b.l.f fingerprintReader = null;
    public b.l.h currentDevice = null;

    private b.l.h.a_2 sessionConfig =
            new b.l.h.a_2();

    /**
     * Assigned in onCreate and passed to the device manager, so initReader must run after that
     * assignment or the manager receives null.
     */
    private MSM8909EnrolActivity self;

    private void parseCardData(byte[] data) {
        ExIdLicense license = ExIdLicense.getInstance();

        // The card is decoded only when the license reports authenticated; an unauthenticated
        // license or a null decode result falls through and clears the ID field instead of keeping
        // an earlier value.
        if (license.isAuthenticated()) {

            SADLCardInfo info = license.decodeCard(data);

            if (info != null) {
                idNumberField.setText(info.getIdNumber());
                Log.d(Config.TAG, info.getIdNumber());
                return;
            }

        }

        idNumberField.setText("");

    }


    /**
     * Checks run in order (ID length, then name length, then fingerprints, then photo), and only the first failure is
     * shown. Any failure re-enables the enrol button; a successful send leaves it disabled until
     * the response listener acts.
     */
    void submitEnrolment() {

        EditText nameField = (EditText) findViewById(R.id.name);
        feedbackText.setText("");
        feedbackText.setTextColor(Color.RED);

        // Only the character count is tested, so any 13 characters pass, while 12 or 14 fail here
        // and no later check runs.
        if (this.idNumberField.length() != 13) {
            feedbackText.setText(R.string.id_required);

        } else if (nameField.length() < 5) {
            feedbackText.setText(R.string.name_required);

        } else if (!templatesComplete()) {
            feedbackText.setText(R.string.all_fingers_required);

        } else if (photoFile != null) {
            // Template bytes go as lowercase hex in the order left thumb, left index, right thumb,
            // right index, which matches slots 1 to 4.
            feedbackText.setTextColor(Color.BLUE);
            feedbackText.setText(R.string.sending);

            // Every template slot from 1 to 4 must be filled before this point, or get() throws;
            // the validation above checks that they are.
            // The bearer token is read at send time, so a token changed after login is picked up
            // without restarting the screen.
            AndroidNetworking.upload(Config.BASE_URL + "api/v2/biometric-user/")
                    .addMultipartParameter("name", nameField.getText().toString())
                    .addMultipartParameter("id_number", this.idNumberField.getText().toString())
                    .addMultipartParameter("left_thumb", Util.Bytes2HexStringLower(this.templates.get(1).a, this.templates.get(1).a.length))
                    .addMultipartParameter("left_index", Util.Bytes2HexStringLower(this.templates.get(2).a, this.templates.get(2).a.length))
                    .addMultipartParameter("right_thumb", Util.Bytes2HexStringLower(this.templates.get(3).a, this.templates.get(3).a.length))
                    .addMultipartParameter("right_index", Util.Bytes2HexStringLower(this.templates.get(4).a, this.templates.get(4).a.length))
                    .addMultipartFile("user_photo", this.photoFile, "image/jpeg")
                    .addMultipartParameter("imei", Config.IMEI)
                    .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
                    .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
                    .addMultipartParameter("template_type", this.templateType)
                    .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
                    .setTag("BiometricEnrol")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new EnrolResponseListener(this));
            return;

        } else {
            feedbackText.setText(R.string.photo_required);
        }

        btnEnrol.setEnabled(true);

    }

    /**
     * Slot 0 is never checked but must exist. With four entries (indices 0 to 3), size 4 <= 4
     * returns false before the loop; with five entries, slots 1 to 4 must each be non-null.
     */
    private boolean templatesComplete() {
        if (templates.size() <= fingerCount) {
            return false;
        }
        for (int i = 1; i <= fingerCount; i++) {
            if (templates.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostResume() {


        super.onPostResume();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 786 is handled. A grant is only logged, and a denial or an empty
        // result array does nothing.
        if (requestCode == 786) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d(Config.TAG, "Permission granted " + Arrays.toString(permissions));


            }
        }

    }


    private final BroadcastReceiver usbReceiver = new EnrolUsbReceiver(this);

    /*
     *  Handles fingerprint device attach and detach events
     */
    void onDeviceEvent(b.l.i.a_2 event, Object msg) {
        // An attach is acted on only when no device is current, and its work runs on a new thread.
        // A detach clears currentDevice only if isEqual matches msg, so removing some other device
        // leaves it set.
        if ((event == b.l.i.a_2.DEVICE_ATTACHED) && (currentDevice == null)) {
            (new Thread(new EnrolDeviceAttachedTask(this))).start();
        } else if ((currentDevice != null) && (event == b.l.i.a_2.DEVICE_DETACHED) && currentDevice.isEqual(msg)) {
            Log.d(Config.TAG, "mCurrentDevice removed : " + currentDevice);
            currentDevice = null;
        }
    }


    void captureTemplate(final Integer finger) {


        // Does nothing when no device is attached. Each call builds a fresh config instead of
        // reusing sessionConfig, applies the template-type setting only for the ISO string, and
        // passes finger with this activity to the callback.
        if (currentDevice != null) {


            b.l.h.a_2 config = new b.l.h.a_2();
            config.c.a = true;

            if (templateType.equals("iso_19794_2")) {
                currentDevice.a(new b.l.h.g(b.l.h.h_2.TEMPLATE_TYPE, b.l.h.n.ISO19794_2.a()));
            }

            currentDevice.a(config, new EnrolCaptureCallback(this, finger), true);

        }
    }


    void initReader() {
        // Calls b() on any earlier reader before replacing it. Power is set to 1 unless
        // Build.MODEL contains the excluded model string.
        if (fingerprintReader != null) {
            fingerprintReader.b();
        }

        //Turn fingerprint power on, except on Biowolf LE

        if (!Build.MODEL.contains("Biowolf LE"))
            PosUtil.setFingerPrintPower(1);

        fingerprintReader = new EnrolDeviceManager(MSM8909EnrolActivity.this, self);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes and non-OK results are ignored. A photo result stores the path
        // extra as photoFile and disables the button, so the photo can't be retaken from it.
        if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK) {
            this.photoFile = new File(data.getStringExtra("filePath"));
            this.btnTakePhoto.setText(R.string.ok);
            this.btnTakePhoto.setEnabled(false);

        } else if (requestCode == barcodeRequestCode && resultCode == Activity.RESULT_OK) {

            String barcode = data.getStringExtra("barcode");
            byte[] bytes = data.getByteArrayExtra("barcodeBytes");

            // Parse card data

            if (bytes != null && bytes.length == 720) {
                this.parseCardData(bytes);

            } else if (barcode.length() == 13) {
                this.idNumberField.setText(barcode);

            } else if (barcode.contains("|")) {
                // ID number is the fifth '|' separated field
                String[] parts = barcode.split("\\|");
                this.idNumberField.setText(parts.length > 4 ? parts[4] : "");

            } else if (barcode.startsWith("%TDL")) {
                // The leading '%' makes parts[0] empty: "%TDL%a%b%c%d%e%f" splits into "", "TDL",
                // "a" … "f", so index 7 is "f".
                String[] parts = barcode.split("%");
                this.idNumberField.setText(parts[7]);

            } else {
                this.idNumberField.setText("");
            }

        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enrol);

        // An empty user token opens login and finishes this screen; finish() does not return from
        // onCreate, so the setup below still runs.
        if (Config.USER_JWT.equals("")) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);

            finish();
        }


        self = this;


        sessionConfig.e = b.l.h.e_2.SHIGH;

        if (fingerprintReader != null) {
            fingerprintReader.b();
        }



        Util.checkPermissions(this);
        initReader();


        this.btnTakePhoto = (Button) findViewById(R.id.takePhoto);
        this.btnLeftThumb = (Button) findViewById(R.id.btnLeftThumb);
        this.btnLeftIndex = (Button) findViewById(R.id.btnLeftIndex);
        this.btnRightThumb = (Button) findViewById(R.id.btnRightThumb);
        this.btnRightIndex = (Button) findViewById(R.id.btnRightIndex);
        Button btnScanID = (Button) findViewById(R.id.scanID);
        btnEnrol = (Button) findViewById(R.id.btnEnrol);
        this.idNumberField = (EditText) findViewById(R.id.id_number);
        this.feedbackText = (TextView) findViewById(R.id.txtFeedback);


        this.btnTakePhoto.setOnClickListener(new TakePhotoClickListener(this));

        this.btnLeftThumb.setOnClickListener(new LeftThumbClickListener(this));

        this.btnLeftIndex.setOnClickListener(new LeftIndexClickListener(this));

        this.btnRightThumb.setOnClickListener(new RightThumbClickListener(this));

        this.btnRightIndex.setOnClickListener(new RightIndexClickListener(this));

        btnScanID.setOnClickListener(new EnrolScanIdClickListener(this));

        btnEnrol.setOnClickListener(new EnrolSubmitClickListener(this));

        btnScanID.setOnClickListener(new EnrolScanBarcodeClickListener(this));

    }


    @Override
    protected void onDestroy() {

        // Calls b() on the reader and drops the reference before deleting photoFile, which is
        // still null if no photo was taken.
        if (fingerprintReader != null) {
            fingerprintReader.b();
            fingerprintReader = null;
        }

        Util.deleteFile(this.photoFile);

        super.onDestroy();
    }


}
