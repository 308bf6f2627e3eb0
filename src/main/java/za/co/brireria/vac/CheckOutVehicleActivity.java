/*
 * Runs a vehicle check-out screen where the user may pick a passenger count, take one photo and
 * scan a driver's license, then scans the vehicle's PDF417 barcode, which sends everything to the
 * server's vac/checkout endpoint. Button handlers start the scanner or camera with request codes
 * 1, 2 and 3, and onActivityResult routes each result: code 3 stamps and shrinks the photo, code 2
 * fills the driver fields, and code 1 stores the vehicle barcode and calls sendCheckOut. The
 * upload reads fields that earlier steps filled in (photo lists, driver data, sadlPhotoFile), so
 * the vehicle scan has to come last. The server reply decides whether the screen closes itself
 * after four seconds or waits, and the exit button removes temporary photos and may open follow-up
 * questions.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;

public class CheckOutVehicleActivity extends Activity {

    /**
     * Full-size camera output files, one per photo index; the camera writes into these directly
     * through EXTRA_OUTPUT.
     */
    private List<File> photoFiles = new ArrayList<>();
    /**
     * Date-stamped, downscaled copies at the same indices as photoFiles; only index 0 is ever
     * uploaded.
     */
    private List<File> checkoutPhotoFiles = new ArrayList<>();
    /**
     * Index of the latest photo slot; -1 means no photo, and sendCheckOut attaches a photo only
     * when this is exactly 0.
     */
    private Integer photoIndex = -1;
    TextView statusText;
    Spinner passengersSpinner;
    TextView passengersLabel;
    /**
     * Last vehicle barcode text from request code 1; sendCheckOut parses it into fields separated
     * by percent signs.
     */
    private String barcode;
    private Button takePhotoButton;
    private Button exitButton;
    private Button checkOutButton;
    /**
     * Raw bytes of the latest license scan; a length of 720 sends them to readLicenseCard.
     */
    private byte[] barcodeBytes;
    private Button scanLicenseButton;
    /**
     * Filled by either license path and sent with the upload; it stays null if no license was
     * scanned, while name and gender default to empty text.
     */
    private String idNumber;
    private String driverName = "";
    private String driverGender = "";
    private MediaPlayer mediaPlayer;
    ImageView feedbackImage;
    ImageView driverPhoto;
    /**
     * The server's id_c from a successful check-out, passed on to the questions screen.
     */
    private String instanceId;
    /**
     * Set from the success response; the exit handler reads it to decide whether to open
     * AttachedQuestionsActivity.
     */
    private Boolean attachedQuestionsPending = false;
    /**
     * Set only after a license card is read; uploaded as sadl_photo when the file exists.
     */
    private File sadlPhotoFile;

    /**
     * Needs at least seven percent-separated parts. For example, "%a%b%c%d%e%REG" splits into ["",
     * "a", "b", "c", "d", "e", "REG"], so index 6 is the registration; shorter or unprefixed text
     * shows invalid_disk instead.
     */
    private void sendCheckOut() {
        if (barcode.startsWith("%") && barcode.split("%").length > 6) {
            statusText.setText(R.string.sending);
            // Hidden so a second vehicle scan can't start another upload while this one is in
            // flight.
            checkOutButton.setVisibility(View.GONE);
            String splitString[] = barcode.split("%");
            final String reg = splitString[6];

            // The day is taken in this fixed zone, not the device zone, so the hashed key uses
            // that zone's calendar day.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg")); // Africa/Johannesburg
            int month;
            int day = calendar.get(Calendar.DATE);
            month = calendar.get(Calendar.MONTH);
            month = month + 1; // Calendar.MONTH is zero-based
            // Zero-pads month and day, so a Calendar.MONTH of 2 becomes "03" and yields a
            // yyyy-MM-dd string.
            String today = calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", month) + "-" + String.format(Locale.ENGLISH, "%02d", day);

            Random rand = new Random();
            // Random value from 1 to 1000; it goes into the hashed text and is also sent as
            // "number".
            int passedNumber = rand.nextInt(1000) + 1;
            int timeout = 7500;
            String secret = "SECRET_SALT androidapp " + Integer.toString(passedNumber) + " " + today;
            String passedKey = Hasher.hash(secret);
            AsyncHttpClient client = new AsyncHttpClient();
            // Up to five retries, each with a 7.5 second timeout.
            client.setMaxRetriesAndTimeout(5, timeout);
            RequestParams params = new RequestParams();
            params.put("imei", ApiConstants.imei);
            params.put("gps_long", ApiConstants.gpsLong);
            params.put("gps_lat", ApiConstants.gpsLat);
            params.put("batt_lvl", ApiConstants.batteryLevel);

            params.put("reg", reg);
            params.put("passed_key", passedKey);
            params.put("source","androidapp");
            params.put("number", passedNumber);
            // Sends the spinner's current item as text; read only when the passenger feature is
            // on, because the spinner is hidden otherwise.
            if (ApiConstants.passengersEnabled) params.put("passengers", passengersSpinner.getSelectedItem().toString());
            if (ApiConstants.sadlEnabled || ApiConstants.idScanEnabled) {
                params.put("id_number", idNumber);
                params.put("name_dl", driverName);
                params.put("gender_dl", driverGender);
            }

            // The license photo is attached only if readLicenseCard managed to write it; a missing
            // file is skipped without error.
            if (sadlPhotoFile != null && sadlPhotoFile.exists()) {
                try {
                    params.put("sadl_photo", sadlPhotoFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Only one photo is possible, because a successful capture disables the photo button,
            // so slot 0 is the only candidate.
            if (photoIndex == 0) {
                try {
                    params.put("checkout_photo", checkoutPhotoFiles.get(0));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            client.post(ApiConstants.baseUrl + "vac/checkout", params, new AsyncHttpResponseHandler() {

                @Override
                public void onRetry(int retry) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    final String response = new String(responseBody);
                    // Any body not starting with "{" is treated as invalid; the screen stays open
                    // with the exit button shown.
                    if (!response.startsWith("{")) {
                        statusText.setTextColor(Color.RED);
                        statusText.setText(R.string.invalid_response);
                        Log.e(ApiConstants.logTag, response);
                        exitButton.setVisibility(View.VISIBLE);
                        feedbackImage.setImageResource(R.drawable.error);
                    } else {
                        String time = DateFormat.getDateTimeInstance().format(new Date());
                        Log.d(ApiConstants.logTag, response);
                        String timeNote = getApplicationContext().getString(R.string.check_out_done,time);
                        statusText.setText(timeNote);
                        String expectedPassengers;

                        // Stays true unless a passenger mismatch or pending questions need the
                        // user, in which case the four-second auto-exit is skipped.
                        Boolean allowWindowClose = true;
                        try {
                            JSONObject jsonObjects = new JSONObject(response);
                            // Both keys are required; if either is missing, getString throws, the
                            // catch leaves the flags untouched, and the screen auto-closes with no
                            // questions.
                            expectedPassengers = jsonObjects.getString("passengers");
                            instanceId = jsonObjects.getString("id_c");
                            if (ApiConstants.passengersEnabled && ApiConstants.passengerCheckEnabled) {
                                // On a mismatch the error sound plays and the screen stays open
                                // with both counts shown; pending questions still open when the
                                // user presses exit.
                                if (!passengersSpinner.getSelectedItem().equals(expectedPassengers)) {
                                    mediaPlayer = MediaPlayer.create(CheckOutVehicleActivity.this, R.raw.error);
                                    mediaPlayer.start();
                                    allowWindowClose = false;
                                    statusText.setText(getApplicationContext().getString(R.string.passenger_mismatch, expectedPassengers, passengersSpinner.getSelectedItem().toString()));
                                    feedbackImage.setImageResource(R.drawable.warning);
                                }
                                if (ApiConstants.attachedQuestionsEnabled && ApiConstants.questionsOnCheckOut) {
                                    attachedQuestionsPending = true;
                                }
                            } else {
                                if (ApiConstants.attachedQuestionsEnabled && ApiConstants.questionsOnCheckOut) {
                                    attachedQuestionsPending = true;
                                    allowWindowClose = false;
                                    // Without a passenger check, pending questions open at once
                                    // through the exit handler instead of waiting four seconds.
                                    exitButton.performClick();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (allowWindowClose) {
                            feedbackImage.setImageResource(R.drawable.good);
                            // Created on the UI thread, so the delayed exit click runs there four
                            // seconds later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    exitButton.performClick();
                                }
                            }, 4000);
                        }
                        // The check-out is done at this point, so every input control is hidden
                        // and only exit and the feedback image remain.
                        passengersLabel.setVisibility(View.GONE);
                        passengersSpinner.setVisibility(View.GONE);
                        takePhotoButton.setVisibility(View.GONE);
                        checkOutButton.setVisibility(View.GONE);
                        exitButton.setVisibility(View.VISIBLE);
                        feedbackImage.setVisibility(View.VISIBLE);
                        driverPhoto.setVisibility(View.GONE);
                        scanLicenseButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // No body is delivered when the connection itself fails
                    String response = errorResponse == null ? "" : new String(errorResponse);
                    // Stays null when the body is empty or not JSON, so the fixed fallback
                    // messages below are used.
                    String errorMessage = null;
                    try {
                        JSONObject jsonObjects = new JSONObject(response);
                        errorMessage = jsonObjects.getString("error");
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }
                    statusText.setTextColor(Color.RED);
                    if (statusCode == 400) {
                        if (errorMessage == null)
                            errorMessage = "Unable to update VAC log entry\nIs you device registered?";
                        statusText.setText(errorMessage);
                    } else if (statusCode == 401) {
                        if (errorMessage == null)
                            errorMessage = "Not Authorized!";
                        statusText.setText(errorMessage);
                    } else {
                        statusText.setText(R.string.connection_timeout);
                    }
                    passengersLabel.setVisibility(View.GONE);
                    passengersSpinner.setVisibility(View.GONE);
                    takePhotoButton.setVisibility(View.GONE);
                    checkOutButton.setVisibility(View.GONE);
                    exitButton.setVisibility(View.VISIBLE);
                    feedbackImage.setVisibility(View.VISIBLE);
                    feedbackImage.setImageResource(R.drawable.error);
                    driverPhoto.setVisibility(View.GONE);
                    scanLicenseButton.setVisibility(View.GONE);
                }

                @Override
                public void onStart() {
                    String processingMessage = getApplicationContext().getString(R.string.processing_vehicle, reg);
                    statusText.setText(processingMessage);
                }
            });
        } else {
            statusText.setTextColor(Color.RED);
            statusText.setText(R.string.invalid_disk);
            exitButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs only for 720-byte scans. If the first reader check fails, the button shows
     * not_licensed; if no card info comes back from barcodeBytes, it shows invalid_license;
     * otherwise the info is shown and kept for the upload.
     */
    private void readLicenseCard() {
        if (ExIdLicense.b().c()) {

            SADLCardInfo sadlCardInfo = ExIdLicense.b().a(barcodeBytes);

            SimpleDateFormat pdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            if (sadlCardInfo != null) {
                // The six card values are formatted as labelled lines, with the expiry as
                // yyyy-MM-dd.
                String dd = String.format("Name:%s %s\r\nLic#:%s\r\nGender:%s\r\nExpiry:%s\r\nID: %s", sadlCardInfo.b(), sadlCardInfo.a(), sadlCardInfo.c(), sadlCardInfo.e(), pdf.format(sadlCardInfo.f()), sadlCardInfo.d());
                statusText.setText(dd);
                // These three fields are the values sendCheckOut posts as id_number, name_dl and
                // gender_dl.
                idNumber = sadlCardInfo.d();
                driverName = sadlCardInfo.b() + " " + sadlCardInfo.a();
                driverGender = sadlCardInfo.e();
                scanLicenseButton.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(sadlCardInfo.g(), 0, sadlCardInfo.g().length);
                driverPhoto.setImageBitmap(bitmap);
                driverPhoto.setVisibility(View.VISIBLE);
                // Save photo
                try {
                    // Uses index 99, which is apart from the 0 and 100 that the photo button
                    // passes, and saves at full JPEG quality; any failure is only printed, so the
                    // upload may lack sadl_photo.
                    sadlPhotoFile = Hasher.createPhotoFile(99);
                    FileOutputStream out = new FileOutputStream(sadlPhotoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }
            else {
                scanLicenseButton.setText(R.string.invalid_license);
            }
        }
        else {
            scanLicenseButton.setText(R.string.not_licensed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 comes from the photo button, code 1 from the check-out (vehicle) button
        // and code 2 from the license button.
        if (requestCode == 3) { // Photo taken
            if (resultCode == RESULT_OK) {
                // One successful photo disables the button for the rest of this screen.
                takePhotoButton.setText(R.string.maximum_reached);
                takePhotoButton.setEnabled(false);
                try {
                    // The stamped result is written to the paired checkout file, leaving the
                    // camera's full-size file unchanged.
                    OutputStream outputStream = new FileOutputStream(checkoutPhotoFiles.get(photoIndex));
                    int scalePercent = 20;
                    Bitmap bmpOriginal = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath());
                    // A mutable copy is needed because Canvas can only draw onto a mutable bitmap;
                    // a null here means decoding failed, and the else branch then retries with
                    // subsampling.
                    Bitmap bmp = bmpOriginal == null ? null : bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
                    String dateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                    if (bmp != null) {
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawBitmap(bmpOriginal, 0, 0, null);
                        // The baseline sits 20 px plus the drawn width of "yY" down from the top,
                        // which keeps the size-100 yellow timestamp inside the image.
                        canvas.drawText(dateTimeString, 20, 20 + paint.measureText("yY"), paint);

                        // If either side is over 8000 px the result is 10%; otherwise a height
                        // over 5000 gives 15%, a height of 2000 or less gives 25%, and anything
                        // else keeps 20%. For example, a 4000 x 3000 photo stays at 20% and is
                        // saved as 800 x 600.
                        if ((bmpOriginal.getHeight() > 8000 || bmpOriginal.getWidth() > 8000)) {
                            scalePercent = 10;
                        } else {
                            if ((bmpOriginal.getHeight() > 5000 && bmpOriginal.getHeight() > 5000)) {
                                scalePercent = 15;
                            } else {
                                if ((bmpOriginal.getHeight() <= 2000 && bmpOriginal.getHeight() <= 2000)) {
                                    scalePercent = 25;
                                }
                            }
                        }
                        Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, (bmpOriginal.getWidth() * scalePercent / 100), (bmpOriginal.getHeight() * scalePercent / 100), false);
                        bmpScaled.compress(Bitmap.CompressFormat.JPEG, ApiConstants.jpegQuality, outputStream);
                        outputStream.flush();
                    } else {
                        Log.d(ApiConstants.logTag, "Trying inSample 2");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at half resolution; if that also fails, quarter resolution is
                        // tried next.
                        options.inSampleSize = 2;

                        bmpOriginal = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);

                        if (bmpOriginal == null) {
                            Log.d(ApiConstants.logTag, "Trying inSample 4");
                            options = new BitmapFactory.Options();
                            options.inSampleSize = 4;
                            bmpOriginal = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                            bmp = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            // A half-resolution decode is cut further to 70%, so a 4000 x 3000
                            // source ends up at 1400 x 1050 before stamping.
                            bmpOriginal = Bitmap.createScaledBitmap(bmpOriginal, (bmpOriginal.getWidth() * 70 / 100), (bmpOriginal.getHeight() * 70 / 100), false);
                            bmp = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawBitmap(bmpOriginal, 0, 0, null);
                        canvas.drawText(dateTimeString, 20, 20 + paint.measureText("yY"), paint);
                        bmp.compress(Bitmap.CompressFormat.JPEG, ApiConstants.jpegQuality, outputStream);
                        outputStream.flush();
                    }
                    outputStream.close();
                    // Some cameras also keep a copy in DCIM; the newest one there is deleted, and
                    // the media scanner is told so the gallery no longer lists it.
                    if (ApiConstants.deleteDcimCopies) {
                        Log.d(ApiConstants.logTag, "This device is polluting DCIM");
                        String filePath = Hasher.latestDcimPhotoPath();
                        File dcimFile = new File(filePath);
                        boolean deleted = dcimFile.delete();
                        if (deleted) {
                            Log.d(ApiConstants.logTag, dcimFile.getAbsolutePath() + " DELETED");
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dcimFile)));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled or failed capture gives its slot back, so the next attempt uses the
                // same index again.
                photoIndex = photoIndex - 1;
                Log.e(ApiConstants.logTag, "Photo index: " + photoIndex);
                // On one specific device model, a cancelled capture still leaves a DCIM file, so
                // the newest one is removed the same way.
                if (ApiConstants.deviceModel.equals("P809V50")) {
                    Log.d(ApiConstants.logTag, "This is a P809V50 (KORESERV) device and it's polluting DCIM");
                    String filePath = Hasher.latestDcimPhotoPath();
                    File dcimFile = new File(filePath);
                    boolean deleted = dcimFile.delete();
                    if (deleted) {
                        Log.d(ApiConstants.logTag, dcimFile.getAbsolutePath() + " DELETED");
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dcimFile)));
                    }
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                byte[] barcodeStaticBarcode = data.getByteArrayExtra("barcodeBytes");
                if (barcodeStaticBarcode.length == 720) { // DL
                    Toast toast = Toast.makeText(this,"Please don't scan driver's license here",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP,20,400);
                    toast.show();
                } else {
                    // Only non-license scans reach sendCheckOut; a 720-byte scan is refused with a
                    // toast and nothing is sent.
                    barcode = data.getStringExtra("barcode");
                    sendCheckOut();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                barcodeBytes = data.getByteArrayExtra("barcodeBytes");
                String barcodeString = data.getStringExtra("barcode");
                if (barcodeBytes.length == 720) { // DL
                    readLicenseCard();
                } else {
                    // For "%TDL" text, index 0 is the empty text before the first percent sign and
                    // index 1 is TDL, so indices 7 and 8 are the sixth and seventh fields after
                    // that prefix.
                    if (barcodeString.startsWith("%TDL")) {
                        String splitString[] = barcodeString.split("%");
                        idNumber = splitString[7];
                        driverName = splitString[8];
                        String dd = String.format("Name:%s, %s",driverName, idNumber);
                        statusText.setText(dd);
                        scanLicenseButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        takePhotoButton = (Button) findViewById(R.id.take_photo);
        exitButton = (Button) findViewById(R.id.exit);
        checkOutButton = (Button) findViewById(R.id.check_out);
        statusText = (TextView) findViewById(R.id.debug);
        scanLicenseButton = (Button) findViewById(R.id.scan_license);
        passengersLabel = (TextView) findViewById(R.id.num_passengers_label);
        passengersSpinner = (Spinner) findViewById(R.id.num_passengers);
        feedbackImage = (ImageView) findViewById(R.id.feedback);
        driverPhoto = (ImageView) findViewById(R.id.driver_photo);
        // The license reader is set up only when one of the two license-scanning options is on.
        if (!ApiConstants.sadlEnabled && !ApiConstants.idScanEnabled) {
            scanLicenseButton.setVisibility(View.GONE);
        } else {
            Hasher.initLicenseReader(this);
        }
        scanLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(ApiConstants.logTag, "Scan SADL clicked!");

                Intent intent = new Intent(CheckOutVehicleActivity.this, ScanWrapperActivity.class);
                // Both scan buttons ask the scanner for PDF417 only; the request code alone tells
                // a license scan (2) apart from a vehicle scan (1).
                intent.putExtra("pdf417_only", true);
                startActivityForResult(intent, 2);
            }
        });
        checkOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(ApiConstants.logTag, "Scan ID clicked!");
                Intent intent = new Intent(CheckOutVehicleActivity.this, ScanWrapperActivity.class);
                intent.putExtra("pdf417_only", true);
                startActivityForResult(intent, 1);
            }
        });
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The index moves forward before the files are made; if file creation throws, it
                // is moved back and the lists are left as they were.
                photoIndex = photoIndex + 1;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        photoFiles.add(photoIndex, Hasher.createPhotoFile(photoIndex));
                        checkoutPhotoFiles.add(photoIndex, Hasher.createPhotoFile(photoIndex + 100));
                    } catch (IOException ex) {
                        Log.e(ApiConstants.logTag, "Can't create file ", ex);
                        photoIndex = photoIndex - 1;
                        return;
                    }
                    // Continue only if the File was successfully created
                    if (photoFiles.get(photoIndex) != null) {
                        // The camera writes the full-size image into this file, which
                        // onActivityResult then reads for request code 3.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFiles.get(photoIndex)));
                        startActivityForResult(takePictureIntent, 3);
                    }
                }
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Temporary photo files are removed on every exit path, including after a failed
                // upload.
                Hasher.deleteTempPhotos(photoFiles, checkoutPhotoFiles);

                finish();
                // The questions screen opens only if the server reply set the pending flag and the
                // question settings are still on; it receives the server's id_c as instance_id.
                if (attachedQuestionsPending) {
                    if (ApiConstants.attachedQuestionsEnabled && ApiConstants.questionsOnCheckOut) {
                        Intent intent = new Intent(CheckOutVehicleActivity.this, AttachedQuestionsActivity.class);
                        intent.putExtra("container", "VACout");
                        intent.putExtra("instance_id", instanceId);
                        intent.putExtra("slug", ApiConstants.attachedQuestionsSlug);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        // With no photo, passenger or license option on, there is nothing to enter first, so the
        // vehicle scan starts at once and every input control is hidden.
        if (!ApiConstants.photoEnabled && !ApiConstants.passengersEnabled && !ApiConstants.sadlEnabled && !ApiConstants.idScanEnabled) {
            checkOutButton.performClick();
            checkOutButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
            passengersLabel.setVisibility(View.GONE);
            passengersSpinner.setVisibility(View.GONE);
            takePhotoButton.setVisibility(View.GONE);
        } else {
            if (!ApiConstants.passengersEnabled) {
                passengersLabel.setVisibility(View.GONE);
                passengersSpinner.setVisibility(View.GONE);
            }
            if (!ApiConstants.photoEnabled) takePhotoButton.setVisibility(View.GONE);
            if (!ApiConstants.sadlEnabled && !ApiConstants.idScanEnabled) scanLicenseButton.setVisibility(View.GONE);
        }
    }
}
