package za.co.brireria.vac;

import android.app.Activity;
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

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;
import za.co.brireria.vac.device.biorugged.MSM8909VerifyActivity;

public class CheckOutPersonActivity extends Activity {

    private Button scanIdButton;
    private Button barcodeButton;
    private Button takePhotoButton;
    Button submitButton;
    Integer barcodeRequestCode = 1;
    Integer licenseRequestCode = 2;
    Integer photoRequestCode = 3;
    String barcodes = "";
    String idNumber = "";
    Integer nonce;
    String authToken;
    private Integer barcodeCount = 0;
    List<File> photoFiles = new ArrayList<>();
    List<File> processedPhotoFiles = new ArrayList<>();
    Integer photoIndex = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == barcodeRequestCode && resultCode == RESULT_OK) {
            byte[] licenseBytes = data.getByteArrayExtra("barcodeBytes");
            if (licenseBytes != null && licenseBytes.length == 720) {
                Toast toast = Toast.makeText(this, "Please don't scan driver's license", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 20, 400);
                toast.show();
                return;
            }

            String code = data.getStringExtra("barcode");
            Integer count = data.getIntExtra("barcode_count", 1);
            barcodes = (!barcodes.equals("") ? barcodes + "\n" + code : code);

            barcodeCount += count;
            barcodeButton.setText(getApplicationContext().getString(R.string.barcodes_captured, barcodeCount));

            submitButton.setEnabled(true);

        } else if (requestCode == licenseRequestCode) {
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

                    idNumber = barcodeInfo[4];
                    scanIdButton.setText(idNumber);

                } else if (barcode.startsWith("%TDL")) {
                    String[] info = barcode.split("%");

                    idNumber = info[7];
                    scanIdButton.setText(idNumber);
                } else {
                    scanIdButton.setText(R.string.invalid_id);
                }

                // Verify ID number
                if (!idNumber.equals("")) {
                    // todo: Should we put this into it's own thread?
                    if (AppConfig.verifyIdWithBiometrics) {
                        submitButton.setEnabled(false);
                        Intent verifyId = new Intent(this, MSM8909VerifyActivity.class);
                        verifyId.putExtra("id_number", idNumber);
                        startActivityForResult(verifyId, 4); // number 4 refers to biometric scan request code
                    }
                }

            } else {
                submitButton.setEnabled(false);
                scanIdButton.setText(R.string.scan_error);
                scanIdButton.setTextColor(Color.RED);
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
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
            takePhotoButton.setText(R.string.maximum_reached);
            takePhotoButton.setEnabled(false);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(processedPhotoFiles.get(photoIndex));
                Bitmap originalPhoto = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath());
                Bitmap updatedPhoto = originalPhoto.copy(Bitmap.Config.ARGB_8888, true);

                String photoEloggerTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());

                if (updatedPhoto != null) {
                    // Image is okay to manipulate in memory
                    Canvas canvas = new Canvas(updatedPhoto);
                    Paint paint = new Paint();
                    paint.setTextSize(100);
                    paint.setColor(Color.YELLOW);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawBitmap(originalPhoto, 0f, 0f, null);
                    canvas.drawText(photoEloggerTimeStamp, 20f, 20f + paint.measureText("yY"), paint);

                    int scaleFactor = 25;
                    if (originalPhoto.getHeight() > 8000 || originalPhoto.getWidth() > 8000) {
                        scaleFactor = 10;
                    } else if (originalPhoto.getHeight() > 5000 || originalPhoto.getWidth() > 5000) {
                        scaleFactor = 15;
                    } else if (originalPhoto.getHeight() > 2000 || originalPhoto.getWidth() > 2000) {
                        scaleFactor = 20;
                    }

                    Bitmap scaledPhoto = Bitmap.createScaledBitmap(updatedPhoto, originalPhoto.getWidth() * scaleFactor / 100, originalPhoto.getHeight() * scaleFactor / 100, false);
                    scaledPhoto.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, fileOutputStream);
                    fileOutputStream.flush();
                } else {
                    // Try decoding at half size, then shrink to 70%
                    Log.d(AppConfig.TAG, "Trying inSample 2");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    originalPhoto = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                    Bitmap scaledPhoto = null;

                    // If we still have issues try with a 1/16 sample
                    if (originalPhoto == null) {
                        Log.d(AppConfig.TAG, "Trying inSample 4");
                        options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        originalPhoto = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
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
                    canvas.drawBitmap(scaledPhoto != null ? scaledPhoto : originalPhoto, 0f, 0f, null);
                    canvas.drawText(photoEloggerTimeStamp, 20f, 20f + paint.measureText("yY"), paint);
                    updatedPhoto.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, fileOutputStream);
                    fileOutputStream.flush();
                }
                fileOutputStream.close();

                /*
                The code below stops devices from polluting the DCIM directory with the
                images taken in the app.
                 */
                if (AppConfig.pollutesDcim) {
                    Log.d(AppConfig.TAG, "This device is polluting DCIM");

                    /* Get the photo location, delete the file from it and force a media scan to remove
                     * its reference in the media database
                     */
                    String photoLocation = BiometricHelper.getPhotoLocation();
                    File photo = new File(photoLocation);

                    if (photo.delete()) {
                        Log.d(AppConfig.TAG, photo.getAbsolutePath() + " DELETED");
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == photoRequestCode) {
            // Decrement photo index
            photoIndex -= 1;
            Log.e(AppConfig.TAG, "Photo index: " + photoIndex);

            /*
            The code below stops P809V50 devices from polluting the DCIM directory with the
            images taken in the app.
             */
            if (AppConfig.deviceModel.equals("P809V50")) {
                Log.d(AppConfig.TAG, "This is a P809V50 (KORESERV) device and it's polluting DCIM");
                /* Get the photo location, delete the file from it and force a media scan to remove
                 * its reference in the media database
                 */
                String photoLocation = BiometricHelper.getPhotoLocation();
                File photo = new File(photoLocation);

                if (photo.delete()) {
                    Log.d(AppConfig.TAG, photo.getAbsolutePath() + " DELETED");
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
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        String _month = String.format(Locale.ENGLISH, "%02d", month + 1);
        String _day = String.format(Locale.ENGLISH, "%02d", day);
        String date = String.valueOf(cal.get(Calendar.YEAR)) + "-" + _month + "-" + _day;
        this.nonce = new SecureRandom().nextInt(1000) + 1;
        this.authToken = BiometricHelper.hash("APP_SECRET_SALT " + this.nonce + " " + date);

        if (!AppConfig.barcodeScanningEnabled) {
            barcodeButton.setVisibility(View.GONE);
        }

        if (!AppConfig.photosEnabled) {
            takePhotoButton.setVisibility(View.GONE);
        }

        if (!AppConfig.idScanningEnabled) {
            scanIdButton.setVisibility(View.GONE);
        } else {
            BiometricHelper.setUpIdScanner(this);
        }

        exitButton.setOnClickListener(new CheckOutExitClickListener(this));

        barcodeButton.setOnClickListener(new CheckOutBarcodeClickListener(this));

        scanIdButton.setOnClickListener(new CheckOutScanIdClickListener(this));

        takePhotoButton.setOnClickListener(new CheckOutTakePhotoClickListener(this));

        // Disabled until an ID number or barcodes are captured
        submitButton.setEnabled(false);

        submitButton.setOnClickListener(new CheckOutSubmitClickListener(this));
    }
}
