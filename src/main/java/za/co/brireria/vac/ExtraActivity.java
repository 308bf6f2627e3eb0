/*
 * Gathers optional extras for the record named by the log_id extra: photos, scanned barcodes, a
 * passenger count from a spinner, and a scanned driving licence. Each control is hidden when its
 * AppConfig flag is off. Each button gets a listener that holds this activity, and results return
 * to onActivityResult, where request code 1 means photos, 2 barcodes and 4 licence scans. Photos
 * use two parallel lists indexed by photoIndex: capturedFiles for the camera output, and
 * stampedFiles for the time-stamped, shrunk JPEG written here. A licence scan fills holderName,
 * idNumber and, for the binary format, gender and photoFile.
 */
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;

public class ExtraActivity extends Activity {

    /**
     * Camera output files; the entry at photoIndex is the one the latest photo result reads.
     */
    List<File> capturedFiles = new ArrayList<>();
    /**
     * Destination files for the stamped copies, at the same index as capturedFiles.
     */
    List<File> stampedFiles = new ArrayList<>();
    TextView infoText;
    ImageView statusImage;
    Button exitButton;
    Button submitButton;
    Spinner passengerSpinner;
    private LinearLayout buttonLayout;
    String logId;

    private Button scanBarcodeButton;
    private Button scanLicenseButton;
    private Button photoButton;

    /**
     * -1 means no photo has been taken yet; it is decremented here when a capture is cancelled.
     */
    Integer photoIndex = -1;
    private ImageView driverPhoto;
    String holderName;
    String idNumber;
    String gender;
    /**
     * Raw bytes from a licence scan (request code 4); loadLicenseCard decodes them.
     */
    private byte[] barcodeBytes;

    /* Barcode stuff */
    private Integer barcodeCount = 0;
    /**
     * Each scanned value is appended after a newline, so the text starts with "\n" once anything
     * has been scanned.
     */
    String barcodeText = "";

    /**
     * Clears the result area by hiding the button row, the info text and the driver photo.
     */
    final void hideResultViews() {
        buttonLayout.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
        driverPhoto.setVisibility(View.GONE);
    }

    /**
     * Written by loadLicenseCard with the card photo as a full-quality JPEG.
     */
    File photoFile;

    /**
     * Decodes barcodeBytes into card details. The button shows the not-licensed text when the
     * first check fails, and the invalid-licence text when decoding gives null. On success it
     * fills holderName, idNumber and gender, hides the scan button and shows and saves the card
     * photo.
     */
    private void loadLicenseCard() {
        String cardData;
        boolean b = ExIdLicense.e().a();
        if (b) {
            SADLCardInfo sadlCard = ExIdLicense.e().a(barcodeBytes);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            if (sadlCard != null) {

                // The fields are joined with CRLF into labelled lines, and the expiry date is
                // printed as yyyy-MM-dd.
                cardData = String.format("Name:%s %s\r\nLic#:%s\r\nGender:%s\r\nExpiry:%s\r\nID: %s",
                  sadlCard.d(), sadlCard.e(),
                  sadlCard.f(), sadlCard.b(),
                  format.format(sadlCard.g()), sadlCard.c());

                // Show what was scanned
                infoText.setText(cardData);

                holderName = sadlCard.d() + " " + sadlCard.e();
                idNumber = sadlCard.c();
                gender = sadlCard.b();

                scanLicenseButton.setVisibility(View.GONE);

                // The card's byte array is decoded as an image, shown on screen, and then saved
                // below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(sadlCard.a(), 0, sadlCard.a().length);
                driverPhoto.setImageBitmap(bitmap);
                driverPhoto.setVisibility(View.VISIBLE);

                //Save photo
                try {
                    // A write failure only prints a stack trace; the photo is still shown and the
                    // holder fields are already set.
                    photoFile = BiometricHelper.createImageFile(99);
                    FileOutputStream out = new FileOutputStream(photoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                scanLicenseButton.setText(R.string.invalid_license);
            }
        } else {
            scanLicenseButton.setText(R.string.not_licensed);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) { // Photo's
            if (resultCode == RESULT_OK) {
                // take is the count shown to the user: photoIndex 0 shows 1 of maxPhotoIndex+1.
                Integer take = photoIndex + 1;

                // With maxPhotoIndex 4, photos at indexes 0 to 3 update the count, and the fifth,
                // at index 4, disables the button.
                if (photoIndex < AppConfig.maxPhotoIndex) {
                    photoButton.setText(getApplicationContext().getString(R.string.photos_captured, take, AppConfig.maxPhotoIndex+1));
                } else {
                    photoButton.setText(R.string.maximum_reached);
                    photoButton.setEnabled(false);
                }
                Bitmap bitmap, bmp;
                try {
                    // Opening the output stream creates or empties the stamped file before the
                    // source image is decoded.
                    FileOutputStream photoOut = new FileOutputStream(stampedFiles.get(photoIndex));
                    bitmap = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath());
                    // Decoding returns null when the full image cannot be loaded; bmp is then null
                    // too, so the branch below falls back to a reduced-size decode.
                    bmp = bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;

                    // Add DateTime Stamp
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).
                        format(Calendar.getInstance().getTime());

                    if (bmp != null) {
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        // The timestamp is drawn at x 20, with its baseline 20 plus the measured
                        // width of "yY" at text size 100.
                        canvas.drawText(timestamp, 20, 20 + paint.measureText("yY"), paint);

                        // Larger images shrink further: over 8000 pixels on a side gives 10%, over
                        // 5000 gives 15%, over 2000 gives 20%, and anything else 25%. A 4000x3000
                        // photo falls in the 20% band and becomes 800x600.
                        int resizeFactor = 25; // up to 2000, 25% resized
                        if (bitmap.getHeight() > 8000 || bitmap.getWidth() > 8000) {
                            resizeFactor = 10;
                        } else if (bitmap.getHeight() > 5000 || bitmap.getWidth() > 5000) {
                            resizeFactor = 15;
                        } else if (bitmap.getHeight() > 2000 || bitmap.getWidth() > 2000) {
                            resizeFactor = 20;
                        }
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, bitmap.getWidth() * resizeFactor / 100,
                            bitmap.getHeight() * resizeFactor / 100, false);

                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, photoOut);
                        photoOut.flush();
                    } else {
                        // Fallback path: decode at half size and then scale to 70%, so each side
                        // ends at 35% of the original; if the half-size decode also fails, decode
                        // at quarter size without further scaling. A 6000x4000 photo gives
                        // 3000x2000, then 2100x1400.
                        Log.d(AppConfig.TAG, "Trying inSample 2");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        Bitmap temp = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath(), options);
                        if (temp == null) {
                            Log.d(AppConfig.TAG, "Trying inSample 4");
                            BitmapFactory.Options options2 = new BitmapFactory.Options();
                            options2.inSampleSize = 4;
                            temp = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath(), options2);
                            bmp = temp.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            temp = Bitmap.createScaledBitmap(temp, temp.getWidth() * 70 / 100, temp.getHeight() * 70 / 100, false);
                            bmp = temp.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawBitmap(temp, 0, 0, null);
                        canvas.drawText(timestamp, 20, 20 + paint.measureText("yY"), paint);
                        bmp.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, photoOut);
                        photoOut.flush();
                    }
                    photoOut.close();

                    // delete it from DCIM as well
                    if (AppConfig.pollutesDcim) {
                        Log.d(AppConfig.TAG, "This device is polluting DCIM");
                        String pathg = BiometricHelper.getLastDcimImagePath();
                        File fileg = new File(pathg);
                        if (fileg.delete()) {
                            Log.d(AppConfig.TAG, fileg.getAbsolutePath() + " DELETED");
                            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileg)));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else { // Reduce counter
                // Stepping the index back lets the next capture reuse the slot of the cancelled
                // one; the DCIM copy is removed here as well.
                photoIndex--;
                Log.e(AppConfig.TAG, "Photo index: " + photoIndex);

                if (AppConfig.pollutesDcim) {
                    Log.d(AppConfig.TAG, "This device is polluting DCIM");
                    String path2 = BiometricHelper.getLastDcimImagePath();
                    File file2 = new File(path2);
                    if (file2.delete()) {
                        Log.d(AppConfig.TAG, file2.getAbsolutePath() + " DELETED");
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file2)));
                    }
                }
            }
        } else if (requestCode == 2) {// Barcode scan
            if (resultCode == RESULT_OK) {
                String specialResponse1 = data.getStringExtra("barcode");
                // A scan result without a barcode_count extra counts as one barcode.
                Integer count = data.getIntExtra("barcode_count", 1);
                barcodeText = barcodeText + "\n" + specialResponse1;
                barcodeCount += count;
                scanBarcodeButton.setText(getApplicationContext().getString(R.string.barcodes_captured, barcodeCount));
            }
        } else if (requestCode == 4) {// License scanning
            if (resultCode == RESULT_OK) {
                barcodeBytes = data.getByteArrayExtra("barcodeBytes");
                String specialResponse1 = data.getStringExtra("barcode");

                // A 720-byte payload is decoded as the binary card format. Otherwise, text
                // starting with "%TDL" is split on '%', which gives an empty first element and
                // "TDL" at index 1, so indexes 7 and 8 are the sixth and seventh fields after it.
                if (barcodeBytes.length == 720) {
                    loadLicenseCard();
                } else if (specialResponse1.startsWith("%TDL")) {
                    String[] recordsplit;
                    recordsplit = specialResponse1.split("%");
                    idNumber = recordsplit[7];
                    holderName = recordsplit[8];
                    scanLicenseButton.setVisibility(View.GONE);

                    String info = String.format("Name:%s, %s", holderName, idNumber);
                    infoText.setText(info);
                }
            }
        }
    }

    /**
     * super is never called, so Back only shows a toast and never closes the screen.
     */
    @Override
    public void onBackPressed() {
        Toast toast = Toast.makeText(this, "Please use the in app navigation", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 20, 400);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extra);
        infoText = (TextView) findViewById(R.id.debug);
        statusImage = (ImageView) findViewById(R.id.status);
        driverPhoto = (ImageView) findViewById(R.id.driver_photo);
        scanLicenseButton = (Button) findViewById(R.id.scanLicenseCard);

        passengerSpinner = (Spinner) findViewById(R.id.num_passengers);
        LinearLayout passengerLayout = (LinearLayout) findViewById(R.id.num_passengers_label_layout);

        buttonLayout = (LinearLayout) findViewById(R.id.linearButtons);
        scanBarcodeButton = (Button) findViewById(R.id.scan_barcode);
        photoButton = (Button) findViewById(R.id.photo_button);

        exitButton = (Button) findViewById(R.id.exit);
        submitButton = (Button) findViewById(R.id.submit);

        if (!AppConfig.photosEnabled) {
            photoButton.setVisibility(View.GONE);
        }

        if (!AppConfig.barcodesEnabled) {
            scanBarcodeButton.setVisibility(View.GONE);
        }
        if (!AppConfig.passengersEnabled) {
            passengerLayout.setVisibility(View.GONE);
        }

        // The helper is initialised only when licence scanning or biometrics is enabled; otherwise
        // the licence button is hidden.
        if (AppConfig.licenseScanEnabled || AppConfig.biometricsEnabled) {
            BiometricHelper.initialize(this);
        } else {
            scanLicenseButton.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        logId = intent.getStringExtra("log_id");

        // Each listener is given this activity and is attached whether or not its button was
        // hidden above.
        photoButton.setOnClickListener(new ExtraPhotoListener(this));
        scanBarcodeButton.setOnClickListener(new ExtraBarcodeListener(this));
        scanLicenseButton.setOnClickListener(new ExtraLicenseListener(this));
        exitButton.setOnClickListener(new ExtraExitListener(this));
        submitButton.setOnClickListener(new ExtraSubmitListener(this));

    }

}
