/*
 * Lets the user capture photos for one question, shrink each into a JPEG, and upload them all in
 * one request. Each tap on the photo button advances photoIndex and adds a pair of files at that
 * index: a capture file handed to the camera app and an upload file. onActivityResult, matched by
 * request code 1, decodes the capture file, scales it down and writes the JPEG into the paired
 * upload file, or releases the slot when the capture was cancelled. submitPhotos sends the upload
 * files with device and location values read from AppConfig, which updateLocation refreshes, and
 * returns "ATTACHMENT" to the caller on success.
 */
package za.co.brireria.vac;

import a.a.a.a.e_2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.a.o;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoQuestion extends Activity {
    private TextView debugView;
    private Button submitButton;
    private Button takePhotoButton;
    private String questionId;
    private String containerType;
    private String containerId;
    /**
     * Full-size images written by the camera app; entry i pairs with uploadFiles entry i, and both
     * lists are indexed by photoIndex.
     */
    private List<File> capturedFiles = new ArrayList<File>();
    /**
     * Reduced JPEGs built from the capture files in onActivityResult; these, not the capture
     * files, are attached in submitPhotos.
     */
    private List<File> uploadFiles = new ArrayList<File>();
    private Boolean isRequired;

    /**
     * Index of the latest photo slot; -1 means no slot yet, so the first tap moves it to 0, and
     * onActivityResult works on whatever slot it holds when the camera returns.
     */
    private Integer photoIndex = -1;

    /**
     * Disables the submit button first so another tap cannot start a second upload while this one
     * runs; only the override taking a Throwable enables it again, with retry text, while the
     * other path finishes the activity.
     */
    public void submitPhotos() {
        submitButton.setEnabled(false);
        submitButton.setText(R.string.sending);

        com.c.a.a.a_2 client = new com.c.a.a.a_2();
        client.a(5, 7500);
        o params = new o();
        params.a("imei", AppConfig.imei);
        params.a("batt_lvl", AppConfig.batteryLevel);
        params.a("gps_lat", AppConfig.gpsLatitude);
        params.a("gps_long", AppConfig.gpsLongitude);
        params.a("version", AppConfig.appVersion);
        params.a("container_type", containerType);
        params.a("container_id", containerId);
        params.a("question_id", questionId);
        params.a("response", "ATTACHMENT");

        // A photo whose file cannot be opened is logged and skipped, and the rest keep their own
        // index, so if photo[1] fails, photo[0] and photo[2] are still sent.
        for (int i = 0; i < uploadFiles.size(); i++) {
            try {
                Log.e(AppConfig.logTag, "Putting photo: " + i);
                params.a("photo[" + i + "]", uploadFiles.get(i));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        client.a(15000);
        client.a(AppConfig.serverUrl + "api/answer.json", params, new com.c.a.a.c() {
            // Assigned only in c(); the other overrides dismiss or update it, so they depend on
            // c() having run before them.
            private ProgressDialog progressDialog;

            @Override
            public void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Log.e(AppConfig.logTag, "ERROR CODE: " + statusCode + " " + (responseBody != null ? new String(responseBody) : ""));
                debugView.setTextColor(Color.RED);
                debugView.setText(GpsStarter.errorMessage(statusCode, responseBody));
                submitButton.setText(R.string.retry);
                submitButton.setEnabled(true);
            }

            @Override
            public void a(int statusCode, e_2[] headers, byte[] responseBody) {
                // Hands both file lists to GpsStarter.archiveFiles, then returns "ATTACHMENT" as
                // the response extra with RESULT_OK and closes the screen.
                progressDialog.dismiss();
                GpsStarter.archiveFiles(capturedFiles, uploadFiles);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("response", "ATTACHMENT");
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void a(long bytesWritten, long totalSize) {
                // Multiplying before dividing keeps integer precision: 250000 of 1000000 bytes
                // gives 25000000 / 1000000 = 25, whereas dividing first would give 0 * 100 = 0.
                long percent = (100 * bytesWritten) / totalSize;
                progressDialog.setProgress((int) percent);
            }

            @Override
            public void c() {
                progressDialog = new ProgressDialog(PhotoQuestion.this);
                progressDialog.setMessage("Uploading Photos...");
                progressDialog.show();
            }
        });
    }

    /**
     * Stores each fix in the shared AppConfig coordinates that submitPhotos reads; if the callback
     * has not run by submit time, the coordinates AppConfig already held are sent.
     */
    public void updateLocation(Context context) {
        LocationHelper.requestLocation(context, new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(LocationHelper.LocationFix fix) {
                AppConfig.gpsLatitude = (double) fix.latitude;
                AppConfig.gpsLongitude = (double) fix.longitude;

                Log.d(AppConfig.logTag, "GPS Lat:" + AppConfig.gpsLatitude + " long: " + AppConfig.gpsLongitude);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the one the photo button passes to startActivityForResult.
        if (requestCode == 1){
            if (resultCode == RESULT_OK) {
                // photoCount is the 1-based count shown to the user, and the total is maxPhotos +
                // 1 because slots run from 0 to maxPhotos. With maxPhotos 4, photoIndex 2 shows 3
                // of 5, while photoIndex 4 fails the test and disables the button, so no sixth
                // capture can start.
                Integer photoCount = photoIndex + 1;
                if (photoIndex < AppConfig.maxPhotos) {
                    takePhotoButton.setText(this.getApplicationContext().getString(R.string.photos_captured, photoCount, AppConfig.maxPhotos + 1));
                } else {
                    takePhotoButton.setText(R.string.maximum_reached);
                    takePhotoButton.setEnabled(false);
                }

                submitButton.setVisibility(View.VISIBLE);

                try {
                    // Capture and upload files share photoIndex, so the JPEG written here is the
                    // one later attached as photo[photoIndex].
                    OutputStream fOut = new FileOutputStream(uploadFiles.get(photoIndex));
                    Bitmap orig = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath());

                    if (orig != null) {
                        Bitmap pic;
                        int percentage;

                        // use the width and height to decide how much to reduce by

                        if (orig.getHeight() > 8000 || orig.getWidth() > 8000) {
                            percentage = 10;
                        } else if (orig.getHeight() > 5000 && orig.getHeight() > 5000) {
                            percentage = 15;
                        } else if (orig.getHeight() > 2000 && orig.getHeight() > 2000) {
                            percentage = 20;
                        } else {
                            percentage = 25;
                        }

                        // Both sides scale by the same percentage, so the aspect ratio is kept; a
                        // 4000x3000 capture falls to the 20 branch and becomes 800x600, while a
                        // 9000x6000 one takes the 10 branch and becomes 900x600.
                        pic = Bitmap.createScaledBitmap(orig, (orig.getWidth() * percentage) / 100, (percentage * orig.getHeight()) / 100, false);
                        pic.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, fOut);
                        fOut.flush();
                        fOut.close();
                    } else {
                        // Decoding failed; retry with a sample size of 2, then 4

                        Log.d(AppConfig.logTag, "Trying inSample 2");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        orig = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath(), options);

                        if (orig == null) {
                            Log.d(AppConfig.logTag, "Trying inSample 4");
                            options = new BitmapFactory.Options();
                            options.inSampleSize = 4;
                            orig = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath(), options);
                        } else {
                            // A sample size of 2 already halves each side, and this scales the
                            // result to 70%, so a capture decoded at 2000x1500 ends at 1400x1050;
                            // a bitmap from the sample-4 retry is compressed without this extra
                            // scaling.
                            orig = Bitmap.createScaledBitmap(orig, (orig.getWidth() * 70) / 100, (70 * orig.getHeight()) / 100, false);
                        }

                        // This also runs after the sample-4 retry, whose result may still be null.
                        if (orig != null) {
                            orig.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, fOut);
                        }
                        fOut.flush();
                        fOut.close();
                    }

                    // On devices flagged in AppConfig, the file at GpsStarter.pollutedDcimPath is
                    // deleted and, only if the delete succeeds, the media scanner is asked to
                    // rescan that path so the media index drops it.
                    if (AppConfig.pollutesDcim == true) {
                        Log.d(AppConfig.logTag, "This device is polluting DCIM");
                        String filePath = GpsStarter.pollutedDcimPath();

                        File file = new File(filePath);
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.d(AppConfig.logTag, file.getAbsolutePath() + " DELETED");
                            Intent sendIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                            sendBroadcast(sendIntent);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else {
                // A cancelled capture releases the slot and its list entries, so the next tap reuses
                // the same index and adds fresh entries at that position.
                capturedFiles.remove((int) photoIndex);
                // The (int) casts select remove(int index); passing the Integer would call
                // remove(Object), which would remove nothing from a list of File objects.
                uploadFiles.remove((int) photoIndex);
                photoIndex -= 1;
                Log.e(AppConfig.logTag, "Photo index: " + photoIndex);

                // Runs the same DCIM cleanup on a cancelled capture, but for one device model
                // matched by its model string rather than by the AppConfig flag.
                if (AppConfig.deviceModel.equals("P809V50")) {
                    Log.d(AppConfig.logTag, "This is a P809V50 (KORESERV) device and it's polluting DCIM");
                    String filePath = GpsStarter.pollutedDcimPath();

                    File file = new File(filePath);
                    boolean deleted = file.delete();
                    if (deleted) {
                        Log.d(AppConfig.logTag, file.getAbsolutePath() + " DELETED");
                        Intent sendIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                        sendBroadcast(sendIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A required question blocks the back button and shows a toast; the activity itself calls
        // finish only after a successful upload.
        if (isRequired) {
            Toast toast = Toast.makeText(this,
                    "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_question);

        Intent thisIntent = getIntent();
        String questionText = thisIntent.getStringExtra("question_text");
        questionId = thisIntent.getStringExtra("question_id");
        containerType = thisIntent.getStringExtra("container_type");
        containerId = thisIntent.getStringExtra("container_id");
        // Defaults to false, so a caller that omits the extra gets an optional question.
        isRequired = thisIntent.getBooleanExtra("required", false);

        debugView = (TextView) findViewById(R.id.debug);
        TextView questionTextView = (TextView) findViewById(R.id.question_text);
        submitButton = (Button) findViewById(R.id.submit);
        takePhotoButton = (Button) findViewById(R.id.take_photo);

        questionTextView.setText(questionText);

        // Requested at creation so a fix has time to arrive before the user submits.
        updateLocation(this);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                submitPhotos();
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is advanced before the camera check and before any file exists; the
                // IOException branch below rolls it back.
                photoIndex += 1;

                final Intent takePictureIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);

                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        // Both files are inserted at photoIndex so the pair stays aligned; the
                        // capture file is created first.
                        capturedFiles.add(photoIndex, GpsStarter.createPhotoFile(photoIndex));
                        uploadFiles.add(photoIndex, GpsStarter.createPhotoFile(photoIndex + 100)); // added 100 to differentiate filename
                    } catch (IOException e) {
                        Log.e("Create Image", "bla bla", e);
                        // The size check tells a failure in the first call, which added nothing,
                        // from one in the second, which left a capture entry at photoIndex that
                        // must go before the index is rolled back.
                        if (capturedFiles.size() > photoIndex) {
                            capturedFiles.remove((int) photoIndex);
                        }
                        photoIndex -= 1;
                        return;
                    }

                    // If file creation threw, the slot was released above, so an entry exists at
                    // this index here.
                    if (capturedFiles.get(photoIndex) != null) {
                        // EXTRA_OUTPUT makes the camera app write the full-size image into the
                        // capture file, which onActivityResult then reads back at the same index.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(capturedFiles.get(photoIndex)));
                        startActivityForResult(takePictureIntent, 1);
                    }
                }

            }
        });
    }

}
