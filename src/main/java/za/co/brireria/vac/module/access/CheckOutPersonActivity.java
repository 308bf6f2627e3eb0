/*
 * Runs the check-out screen for a person leaving a site. Each button starts another screen with
 * startActivityForResult, and onActivityResult folds the results into fields: an ID number, a
 * newline-joined barcode list, and a time-stamped, shrunk exit photo. The submit listener later
 * reads those same fields and sends them, plus a per-screen token and nonce made in onCreate, as
 * one multipart upload. The server's reply then decides whether an exit checklist opens or the
 * flow ends through Util.accessEndActivity.
 */
package za.co.brireria.vac.module.access;

import za.co.brireria.vac.R;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.views.CameraWrapperActivity;

public class CheckOutPersonActivity extends Activity {

    private Button scanIdButton;
    private Button barcodeButton;
    private Button takePhotoButton;
    Button submitButton;
    /**
     * The request codes tell onActivityResult which screen answered; the biometric check uses the
     * literal 4, so none of these may be set to 4.
     */
    Integer barcodeRequestCode = 1;
    Integer licenseRequestCode = 2;
    Integer photoRequestCode = 3;
    /**
     * Grows by one line per scan result, so the server receives every code captured on this
     * screen, separated by "\n".
     */
    String barcodes = "";
    String idNumber = "";
    /**
     * Drawn once in onCreate from 1 to 1000 and sent as "number" so the server can rebuild
     * authToken from it and the date.
     */
    Integer nonce;
    String authToken;
    /**
     * Running total of codes; a result may report several at once through "barcode_count".
     */
    private Integer barcodeCount = 0;
    /**
     * Holds the raw camera files by slot; photoIndex points at the slot in use, and a null entry
     * means that slot has no capture yet.
     */
    List<File> photoFiles = new ArrayList<>();
    /**
     * Same indexing as photoFiles, but each entry is a temp file that receives the stamped, scaled
     * JPEG that is actually uploaded.
     */
    List<File> processedPhotoFiles = new ArrayList<>();
    /**
     * Starts at -1 so the first photo tap moves it to slot 0.
     */
    Integer photoIndex = -1;
    /**
     * Defaults to 0 when the starting intent has no "staff_id".
     */
    int staffId = 0;
    String visitorCode = "";
    String visitorReason = "";
    /**
     * Filled with the ID number only after a successful submit and passed on to the checklist or
     * the end screen.
     */
    private final JSONObject printObject = new JSONObject();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Barcode scans only count when the scanner returns RESULT_OK; a cancelled scan leaves all
        // fields unchanged.
        if (requestCode == barcodeRequestCode && resultCode == RESULT_OK) {
            byte[] licenseBytes = data.getByteArrayExtra("barcodeBytes");
            // A 720-byte payload is handled as a driver's licence in the ID branch below, so here
            // it is rejected with a toast and nothing is added to the barcode list.
            if (licenseBytes != null && licenseBytes.length == 720) {
                Toast toast = Toast.makeText(this, "Please don't scan driver's license", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 20, 400);
                toast.show();
                return;
            }

            String code = data.getStringExtra("barcode");
            Integer count = data.getIntExtra("barcode_count", 1);
            // The first code is stored bare and later codes are appended after a newline, so the
            // list never begins with an empty line.
            barcodes = (!barcodes.equals("") ? barcodes + "\n" + code : code);

            barcodeCount += count;
            barcodeButton.setText(getApplicationContext().getString(R.string.barcodes_captured, barcodeCount));

            // Captured barcodes alone are enough to allow a submit, even with no ID number.
            submitButton.setEnabled(true);

        } else if (requestCode == licenseRequestCode) {
            // Formats are tried in a fixed order: a 13-character string is taken whole as the ID,
            // then a 720-byte licence payload, then pipe-separated fields, then a "%TDL" record.
            if (resultCode == RESULT_OK) {
                submitButton.setEnabled(true);
                String barcode = data.getStringExtra("barcode");
                byte[] licenseBytes = data.getByteArrayExtra("barcodeBytes");

                if (barcode.length() == 13) {
                    idNumber = barcode;
                    scanIdButton.setText(idNumber);
                } else if (licenseBytes != null && licenseBytes.length == 720) {
                    if (ExIdLicense.getInstance().isAuthenticated()) {
                        SADLCardInfo cardInfo = ExIdLicense.getInstance().decodeCard(licenseBytes);
                        if (cardInfo != null) {
                            idNumber = cardInfo.getIdNumber();
                            scanIdButton.setText(idNumber);
                        }
                    }
                } else if (barcode.contains("|")) {

                    String[] barcodeInfo = barcode.split("\\|");

                    // The ID is the fifth pipe-separated field; with fewer than five fields
                    // idNumber becomes empty and the fingerprint step below is skipped.
                    idNumber = barcodeInfo.length > 4 ? barcodeInfo[4] : "";
                    scanIdButton.setText(idNumber);

                } else if (barcode.startsWith("%TDL")) {
                    String[] info = barcode.split("%");

                    // In a "%TDL" record the ID is the eighth "%"-separated part.
                    idNumber = info[7];
                    scanIdButton.setText(idNumber);
                } else {
                    scanIdButton.setText(R.string.invalid_id);
                }

                // Verify ID number
                if (!idNumber.equals("")) {
                    // todo: Should we put this into it's own thread?
                    if (Config.PAC_USE_BIOMETRICS) {
                        // Submit stays disabled until the fingerprint screen returns a verified
                        // match under request code 4.
                        submitButton.setEnabled(false);
                        Intent verifyId = new Intent(this, FingerprintWrapperActivity.class);
                        verifyId.putExtra("id_number", idNumber);
                        startActivityForResult(verifyId, 4); // number 4 refers to biometric scan request code
                    }
                }

            } else {
                // A failed or cancelled ID scan disables submit even if barcodes were captured
                // earlier.
                submitButton.setEnabled(false);
                scanIdButton.setText(R.string.scan_error);
                scanIdButton.setTextColor(Color.RED);
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            // Defaults to false when the extra is missing, so an incomplete reply counts as not
            // verified.
            boolean verified = data.getBooleanExtra("verified", false);
            String verifiedIdNumber = data.getStringExtra("id_number");

            if (verified) {
                scanIdButton.setText(verifiedIdNumber);
                submitButton.setEnabled(true);
            } else {
                scanIdButton.setText(R.string.scan_error);
                scanIdButton.setTextColor(Color.RED);
            }
        } else if (requestCode == photoRequestCode && resultCode == RESULT_OK) {
            // Puts the camera file in the slot the photo listener reserved before it opened the
            // camera.
            photoFiles.set(photoIndex, new File(data.getStringExtra("filePath")));
            // Only one exit photo is kept: after a capture the button stays disabled for the rest
            // of this screen.
            takePhotoButton.setText(R.string.maximum_reached);
            takePhotoButton.setEnabled(false);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(processedPhotoFiles.get(photoIndex));
                Bitmap originalPhoto = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath());
                // A decode that returns null, for example when memory runs short, sends the code
                // to the reduced-size fallback branch below.
                Bitmap updatedPhoto = originalPhoto != null ? originalPhoto.copy(Bitmap.Config.ARGB_8888, true) : null;

                // The capture time is printed on the image in local time in the form
                // year-month-day hours:minutes:seconds.
                String photoEloggerTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());

                if (updatedPhoto != null) {
                    // Image is okay to manipulate in memory
                    Canvas canvas = new Canvas(updatedPhoto);
                    Paint paint = new Paint();
                    paint.setTextSize(100);
                    paint.setColor(Color.YELLOW);
                    paint.setStyle(Paint.Style.FILL);
                    // Redraws the original over its own copy before the timestamp text is painted
                    // on top.
                    canvas.drawBitmap(originalPhoto, 0f, 0f, null);
                    // The baseline sits 20 pixels from the top plus the width of "yY" at 100-pixel
                    // text, which keeps the whole line inside the image.
                    canvas.drawText(photoEloggerTimeStamp, 20f, 20f + paint.measureText("yY"), paint);

                    // Larger photos get a smaller percentage; a 4000 x 3000 photo is above 2000,
                    // so it uses 20 and is saved at 800 x 600.
                    int scaleFactor = 25;
                    if (originalPhoto.getHeight() > 8000 || originalPhoto.getWidth() > 8000) {
                        scaleFactor = 10;
                    } else if (originalPhoto.getHeight() > 5000 || originalPhoto.getWidth() > 5000) {
                        scaleFactor = 15;
                    } else if (originalPhoto.getHeight() > 2000 || originalPhoto.getWidth() > 2000) {
                        scaleFactor = 20;
                    }

                    // Integer arithmetic rounds down, so a 1001-pixel side at 25 percent becomes
                    // 250.
                    Bitmap scaledPhoto = Bitmap.createScaledBitmap(updatedPhoto, originalPhoto.getWidth() * scaleFactor / 100, originalPhoto.getHeight() * scaleFactor / 100, false);
                    scaledPhoto.compress(Bitmap.CompressFormat.JPEG, Config.PHOTO_QUALITY, fileOutputStream);
                    fileOutputStream.flush();
                } else {
                    // Try decoding at half size, then shrink to 70%
                    Log.d(Config.TAG, "Trying inSample 2");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    // Decodes at half the width and height; if that works, the result is shrunk
                    // again to 70 percent below, about 35 percent of each original side.
                    originalPhoto = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                    Bitmap scaledPhoto = null;

                    // If we still have issues try with a 1/16 sample
                    if (originalPhoto == null) {
                        Log.d(Config.TAG, "Trying inSample 4");
                        options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        originalPhoto = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                        // If even the quarter-size decode fails, the IOException is caught below
                        // and the processed slot stays empty, so submit leaves this photo out.
                        if (originalPhoto == null) throw new IOException("Photo cannot be decoded");
                        updatedPhoto = originalPhoto.copy(Bitmap.Config.ARGB_8888, true);
                    } else {
                        scaledPhoto = Bitmap.createScaledBitmap(originalPhoto, originalPhoto.getWidth() * 70 / 100, originalPhoto.getHeight() * 70 / 100, false);
                        updatedPhoto = scaledPhoto.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    Canvas canvas = new Canvas(updatedPhoto);
                    Paint paint = new Paint();
                    paint.setTextSize(100);
                    paint.setColor(Color.YELLOW);
                    paint.setStyle(Paint.Style.FILL);
                    // When the 70 percent copy exists it is the image drawn; otherwise the
                    // quarter-size decode is drawn unscaled.
                    canvas.drawBitmap(scaledPhoto != null ? scaledPhoto : originalPhoto, 0f, 0f, null);
                    canvas.drawText(photoEloggerTimeStamp, 20f, 20f + paint.measureText("yY"), paint);
                    updatedPhoto.compress(Bitmap.CompressFormat.JPEG, Config.PHOTO_QUALITY, fileOutputStream);
                    fileOutputStream.flush();
                }
                // Closed only on the success path; an exception before this point skips the close.
                fileOutputStream.close();

                /*
                The code below stops devices from polluting the DCIM directory with the
                images taken in the app.
                 */
                if (Config.DEVICE_POLLUTES_DCIM) {
                    Log.d(Config.TAG, "This device is polluting DCIM");

                    /* Get the photo location, delete the file from it and force a media scan to remove
                     * its reference in the media database
                     */
                    String photoLocation = Util.getLastFromDCIM();
                    File photo = new File(photoLocation);

                    // The media scan broadcast is sent only after a delete succeeds, so the
                    // gallery index is refreshed only for a file that was removed.
                    if (photo.delete()) {
                        Log.d(Config.TAG, photo.getAbsolutePath() + " DELETED");
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == photoRequestCode) {
            // Decrement photo index
            photoIndex -= 1;
            // A cancelled capture hands the slot back; the next tap moves to the same index and
            // reuses its temp file instead of adding a new one.
            Log.e(Config.TAG, "Photo index: " + photoIndex);

            /*
            The code below stops P809V50 devices from polluting the DCIM directory with the
            images taken in the app.
             */
            if (Config.DEVICE.equals("P809V50")) {
                Log.d(Config.TAG, "This is a P809V50 (KORESERV) device and it's polluting DCIM");
                /* Get the photo location, delete the file from it and force a media scan to remove
                 * its reference in the media database
                 */
                String photoLocation = Util.getLastFromDCIM();
                File photo = new File(photoLocation);

                if (photo.delete()) {
                    Log.d(Config.TAG, photo.getAbsolutePath() + " DELETED");
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out_person);

        scanIdButton = (Button) findViewById(R.id.scan_id_license);
        barcodeButton = (Button) findViewById(R.id.barcode_button);
        takePhotoButton = (Button) findViewById(R.id.take_photo);
        Button exitButton = (Button) findViewById(R.id.exit);
        submitButton = (Button) findViewById(R.id.submit);

        // Generate the authentication token from a random nonce and today's date
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        // Uses the date in the Africa/Johannesburg zone, so the token changes at that zone's
        // midnight, whatever the device's own zone is.
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, hence the +1: month index 0 gives "01", and days are also
        // padded to two digits.
        String _month = String.format(Locale.ENGLISH, "%02d", month + 1);
        String _day = String.format(Locale.ENGLISH, "%02d", day);
        String date = String.valueOf(cal.get(Calendar.YEAR)) + "-" + _month + "-" + _day;
        this.nonce = new SecureRandom().nextInt(1000) + 1;
        // MD5 of a fixed prefix, the nonce and the date; the token and the nonce travel together
        // on submit.
        this.authToken = Util.md5("APP_SECRET_SALT " + this.nonce + " " + date);

        // Config flags hide whole capture steps, and a hidden button can never enable submit.
        if (!Config.PAC_BARCODE_MODULE) {
            barcodeButton.setVisibility(View.GONE);
        }

        if (!Config.PAC_CHECKOUT_PHOTOS) {
            takePhotoButton.setVisibility(View.GONE);
        }

        if (!Config.PAC_ID_MODULE) {
            scanIdButton.setVisibility(View.GONE);
        } else {
            // BiometricHelper.setUpIdScanner(this): the ID scanner's set-up, which has no counterpart
            // here; the scan screen is started when the ID button is pressed.
        }

        Intent intent = getIntent();
        // Visitor code and reason stay empty strings when the caller does not supply them, so
        // those upload fields are never null.
        staffId = intent.getIntExtra("staff_id", 0);
        if (intent.hasExtra("visitor_code")) {
            visitorCode = intent.getStringExtra("visitor_code");
        }
        if (intent.hasExtra("visitor_reason")) {
            visitorReason = intent.getStringExtra("visitor_reason");
        }

        // Each listener is a static nested class holding the activity and reading or writing its
        // fields directly.
        exitButton.setOnClickListener(new CheckOutExitClickListener(this));

        barcodeButton.setOnClickListener(new CheckOutBarcodeClickListener(this));

        scanIdButton.setOnClickListener(new CheckOutScanIdClickListener(this));

        takePhotoButton.setOnClickListener(new CheckOutTakePhotoClickListener(this));

        // Disabled until an ID number or barcodes are captured
        submitButton.setEnabled(false);

        // The listener disables submit again while the upload runs, which stops a second tap from
        // sending twice.
        submitButton.setOnClickListener(new CheckOutSubmitClickListener(this));
    }

    /** Asks before leaving without a check-out. */
    static class CheckOutExitClickListener implements View.OnClickListener {
        /**
         * Set once in the constructor; the dialog callback uses it to close the screen.
         */
        final CheckOutPersonActivity activity;

        CheckOutExitClickListener(CheckOutPersonActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Closes the screen only when the user confirms; declining leaves all captured data in
            // place.
            Dialog.confirmDialog(activity, activity.getString(R.string.cancel_transaction),
                    activity.getString(R.string.really_want_to_exit), confirmed -> {
                        if (confirmed) {
                            activity.finish();
                        }
                    });
        }
    }

    /** Scans one or more barcodes. */
    static class CheckOutBarcodeClickListener implements View.OnClickListener {
        final CheckOutPersonActivity activity;

        CheckOutBarcodeClickListener(CheckOutPersonActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // "multi_scan" lets one visit to the scanner return several codes, reported back
            // through "barcode_count".
            Intent scan = new Intent(activity, ScanWrapperActivity.class);
            scan.putExtra("multi_scan", true);
            scan.putExtra("scan_type", 1);
            activity.startActivityForResult(scan, activity.barcodeRequestCode);
        }
    }

    /** Scans the visitor's ID document or driving licence. */
    static class CheckOutScanIdClickListener implements View.OnClickListener {
        final CheckOutPersonActivity activity;

        CheckOutScanIdClickListener(CheckOutPersonActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // No multi-scan extra is set here, so one ID or licence is read per visit.
            Intent scan = new Intent(activity, ScanWrapperActivity.class);
            scan.putExtra("scan_type", 2);
            activity.startActivityForResult(scan, activity.licenseRequestCode);
        }
    }

    /** Takes the exit photo; its stamped copy goes into processedPhotoFiles. */
    static class CheckOutTakePhotoClickListener implements View.OnClickListener {
        final CheckOutPersonActivity activity;

        CheckOutTakePhotoClickListener(CheckOutPersonActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            try {
                // The index is moved forward before the camera opens, so onActivityResult stores
                // the result in the slot prepared here.
                activity.photoIndex += 1;
                // A new slot and temp file are created only when the index goes past the end;
                // after a cancel the existing slot is reused.
                if (activity.photoFiles.size() <= activity.photoIndex) {
                    activity.photoFiles.add(null);
                    activity.processedPhotoFiles.add(Util.createTempImageFile(activity));
                }
                activity.startActivityForResult(new Intent(activity, CameraWrapperActivity.class), activity.photoRequestCode);
            } catch (IOException e) {
                // If the temp file cannot be created, the index is put back and the camera is not
                // opened.
                activity.photoIndex -= 1;
                Log.e(Config.TAG, "Could not create the photo file: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the check-out (pac/checkout), then opens the exit checklist ("PACout") when one is set,
     * else ends through Util.accessEndActivity.
     */
    static class CheckOutSubmitClickListener implements View.OnClickListener {
        final CheckOutPersonActivity activity;

        CheckOutSubmitClickListener(CheckOutPersonActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            final CheckOutPersonActivity a = activity;
            // Re-enabled only in onError; on success the screen is finished or replaced.
            a.submitButton.setEnabled(false);
            final AlertDialog progress = Dialog.progressDialog(a, a.getString(R.string.sending));
            progress.show();
            // Empty processed files (a failed photo, or a slot whose capture was cancelled) are
            // left out, so "photo[]" carries only stamped images.
            List<File> photos = new ArrayList<>();
            for (File photo : a.processedPhotoFiles) {
                if (photo.length() > 0) {
                    photos.add(photo);
                }
            }
            // Every field is sent as multipart text, with the nonce and token in "number" and
            // "passed_key"; an ID or barcode list that was never captured goes as an empty string.
            AndroidNetworking.upload(Config.BASE_URL + "pac/checkout")
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .addMultipartParameter("imei", Config.IMEI)
                    .addMultipartParameter("passed_key", a.authToken)
                    .addMultipartParameter("number", String.valueOf(a.nonce))
                    .addMultipartParameter("source", "androidapp")
                    .addMultipartParameter("version", Config.APP_VERSION)
                    .addMultipartParameter("id_number", a.idNumber)
                    .addMultipartParameter("barcodes", a.barcodes)
                    .addMultipartParameter("staff_id", String.valueOf(a.staffId))
                    .addMultipartParameter("visitor_code", a.visitorCode)
                    .addMultipartParameter("visitor_reason", a.visitorReason)
                    .addMultipartParameter("timestamp", Util.timestampFormatter.format(new java.util.Date()))
                    .addMultipartParameter("timezone", TimeZone.getDefault().getID())
                    .addMultipartParameter("gps_lat", String.valueOf(Config.GPS_LAT))
                    .addMultipartParameter("gps_long", String.valueOf(Config.GPS_LONG))
                    .addMultipartParameter("language_code", Config.LANGUAGE_CODE)
                    .addMultipartFileList("photo[]", photos, "image/jpeg")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            // The temp files are deleted once the server has accepted them; on
                            // error they remain on disk.
                            Util.deleteFileList(a.processedPhotoFiles);
                            // Both values default to empty strings when the response lacks them.
                            String logId = response.optString("log_id", "");
                            String slug = response.optString("exit_checklist_override", "");
                            // A missing, empty or literal "null" override falls back to the
                            // configured check-out checklist slug.
                            if (slug.isEmpty() || "null".equals(slug)) {
                                slug = Config.PAC_CO_CHECKLIST_SLUG;
                            }
                            try {
                                a.printObject.put("ID", a.idNumber);
                            } catch (JSONException e) {
                                Log.e(Config.TAG, "Print object: " + e.getMessage());
                            }
                            // The checklist opens only when both config flags are on and both a
                            // slug and a log ID are present; otherwise the flow ends as a plain
                            // success.
                            if (Config.CHECKLIST_LICENSE && Config.PAC_CO_QUESTION_MODULE && slug != null && !slug.isEmpty() && !logId.isEmpty()) {
                                Intent questions = new Intent(a, SinglePageChecklistActivity.class);
                                questions.putExtra("container", "PACout");
                                questions.putExtra("instanceId", Long.parseLong(logId));
                                questions.putExtra("slug", slug);
                                questions.putExtra("attached", true);
                                questions.putExtra("resumed", false);
                                questions.putExtra("print_object", a.printObject.toString());
                                // Records which checklist slug was chosen for this log's "out"
                                // direction before the checklist screen starts.
                                Util.accessUpdateChecklistSlug("pac", logId, "out", slug);
                                a.startActivity(questions);
                                // Finishing here drops this screen so that going back from the
                                // checklist does not return to the check-out form.
                                a.finish();
                            } else {
                                Util.accessEndActivity(a, "pac", "success", a.getString(R.string.checked_out_successfully), a.printObject);
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            progress.dismiss();
                            a.submitButton.setEnabled(true);
                            String message = a.getString(R.string.could_not_determine_error_message);
                            // Prefers the server's "error" text; a body that is null or is not
                            // JSON with that key keeps the default message.
                            try {
                                message = new JSONObject(error.getErrorBody()).getString("error");
                            } catch (JSONException | NullPointerException e) {
                                Log.e(Config.TAG, "Check-out error: " + error.getErrorDetail());
                            }
                            // An error still ends the flow, with no print data.
                            Util.accessEndActivity(a, "pac", "error", message, null);
                        }
                    });
        }
    }
}
