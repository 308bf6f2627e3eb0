/*
 * Collects up to a set number of photos for one checklist question and stores their file paths as
 * the answer. Each camera result arrives in onActivityResult with request code 1. There the raw
 * capture at photoIndex is decoded, stamped in yellow with the current time, shrunk and written as
 * JPEG to the entry at the same index in photoFiles. submitPhotos saves the photoFiles paths as
 * one comma-separated response and closes the screen. onBackPressed either blocks leaving a
 * required question or saves "Not Answered", and onDestroy deletes the raw captures.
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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class QuestionPhoto extends Activity {

    private TextView debugView;
    private Button takePhotoButton;
    private Button submitButton;

    /**
     * Raw captures and stamped outputs are parallel lists: the entry at photoIndex in one is
     * decoded and written to the entry at the same index in the other, so both must hold that
     * index before a result arrives.
     */
    List<File> capturedPhotoFiles = new ArrayList<>();
    List<File> photoFiles = new ArrayList<>();
    /**
     * Index of the photo being handled; it is -1 before any capture and steps back by one when a
     * capture is cancelled.
     */
    Integer photoIndex = -1;
    /**
     * Highest allowed photoIndex, so the photo limit is this value plus one.
     */
    private Integer maxPhotoIndex;
    private String containerType;
    private String containerId;
    private String questionId;
    private String localId;
    private Boolean required;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_question);
        Intent extras = getIntent();
        String questionText = extras.getStringExtra("question_text");
        String questionOptions;
        questionId = extras.getStringExtra("question_id");
        questionOptions = extras.getStringExtra("question_options");
        containerType = extras.getStringExtra("container_type");
        containerId = extras.getStringExtra("container_id");
        localId = extras.getStringExtra("local_id");
        required = extras.getBooleanExtra("required", false);

        debugView = (TextView) findViewById(R.id.debug);
        TextView textText = (TextView) findViewById(R.id.question_text);
        submitButton = (Button) findViewById(R.id.submit);
        takePhotoButton = (Button) findViewById(R.id.take_photo);

        textText.setText(questionText);
        // Only the exact strings "1" to "10" set the limit; e.g. "3" gives maxPhotoIndex 2,
        // meaning three photos, and anything else, such as "0" or "12", falls back to the default.
        if (questionOptions.equals("1") ||
                questionOptions.equals("2") ||
                questionOptions.equals("3") ||
                questionOptions.equals("4") ||
                questionOptions.equals("5") ||
                questionOptions.equals("6") ||
                questionOptions.equals("7") ||
                questionOptions.equals("8") ||
                questionOptions.equals("9") ||
                questionOptions.equals("10")) {
            maxPhotoIndex = Integer.parseInt(questionOptions) - 1;
        } else {
            maxPhotoIndex = AppConfig.DEFAULT_MAX_PHOTO_INDEX; // default
        }

        submitButton.setOnClickListener(new PhotoSubmitListener(this));
        takePhotoButton.setOnClickListener(new TakePhotoListener2(this));
    }

    /**
     * Joins the output paths in list order with commas and no spaces, e.g. two photos give
     * "/path/a.jpg,/path/b.jpg", and an empty list saves an empty string. The response is stored
     * with type "image:photo", and the caller receives "photos" as the response extra.
     */
    public void submitPhotos() {
        debugView.setText("");
        StringBuilder csvList = new StringBuilder();
        for(int i=0; i < photoFiles.size(); i++) {
            if(i!=0) csvList.append(",");
            csvList.append(photoFiles.get(i).getAbsolutePath());
        }
        String photoCsv = csvList.toString();
        Log.d(AppConfig.LOG_TAG, "PHOTOS: " + photoCsv);
        String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        ChecklistDatabase cldb = new ChecklistDatabase(this);
        cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "image:photo", questionId, photoCsv, "", "");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("response", "photos");
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                // One-based count shown on the button label.
                Integer humanIndex = photoIndex + 1;

                // While below the limit the label shows progress, e.g. photoIndex 0 with
                // maxPhotoIndex 2 reads as 1 of 3; once photoIndex reaches the limit the button is
                // disabled so no further capture can start.
                if (photoIndex < maxPhotoIndex) {
                    takePhotoButton.setText(getApplicationContext().getString(R.string.photos_captured, humanIndex, (maxPhotoIndex + 1)));
                } else {
                    takePhotoButton.setText(R.string.maximum_reached);
                    takePhotoButton.setEnabled(false);
                }

                // Submit appears only after a capture has come back with RESULT_OK.
                submitButton.setVisibility(View.VISIBLE);

                try {
                    // Opening the stream creates or empties the target file before any decoding,
                    // so the file exists even if decoding then fails.
                    FileOutputStream fos = new FileOutputStream(photoFiles.get(photoIndex));
                    Bitmap plain = BitmapFactory.decodeFile(capturedPhotoFiles.get(photoIndex).getAbsolutePath());
                    // decodeFile returns null when it cannot decode, such as when memory runs out.
                    // In that case nbmp2 is left null and the fallback decode below is used.
                    Bitmap nbmp2 = plain != null ? plain.copy(Bitmap.Config.ARGB_8888, true) : null;
                    // Uses a fixed English locale and a 24-hour clock, so the stamp looks the same
                    // on every device.
                    String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            Locale.ENGLISH).format(Calendar.getInstance().getTime());

                    if (nbmp2 != null) {

                        Canvas canvas = new Canvas(nbmp2);
                        Paint paint = new Paint();
                        // The text size is a fixed 100 pixels whatever the bitmap size, and the
                        // baseline sits 20 pixels plus the width of "yY" below the top edge.
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);

                        canvas.drawBitmap(plain, 0, 0, null);
                        canvas.drawText(stamp , 20, 20 + paint.measureText("yY"), paint);

                        // Good photo compression
                        int percent = 25;
                        // Larger images are scaled down harder: over 8000 on either side keeps 10
                        // percent, over 5000 keeps 15, over 2000 keeps 20, and the rest keep 25.
                        // For example, 4000 by 3000 becomes 800 by 600, and 1600 by 1200 becomes
                        // 400 by 300.
                        if (plain.getHeight() > 8000 || plain.getWidth() > 8000) {
                            percent = 10;
                        } else if (plain.getHeight() > 5000 || plain.getWidth() > 5000) {
                            percent = 15;
                        } else if (plain.getHeight() > 2000 || plain.getWidth() > 2000) {
                            percent = 20;
                        }

                        // The sizes use integer division, so fractions are dropped, e.g. 25
                        // percent of 1001 gives 250. Only this scaled copy is written to the
                        // output file, not the full-size stamped bitmap.
                        Bitmap.createScaledBitmap(nbmp2, ((plain.getWidth() * percent) / 100), ((plain.getHeight() * percent) / 100), false).compress(Bitmap.CompressFormat.JPEG, AppConfig.JPEG_QUALITY, fos);

                        fos.flush();
                    } else {
                        // Fallback for when the full-size decode fails: decode at half size in
                        // each dimension, and if that also fails, at a quarter.
                        Log.d(AppConfig.LOG_TAG, "Trying inSample 2");
                        BitmapFactory.Options bo = new BitmapFactory.Options();
                        // inSampleSize 2 halves the width and the height, so a 4000 by 3000 image
                        // decodes as 2000 by 1500.
                        bo.inSampleSize = 2;
                        plain = BitmapFactory.decodeFile(capturedPhotoFiles.get(photoIndex).getAbsolutePath(), bo);
                        if (plain == null) {
                            Log.d(AppConfig.LOG_TAG, "Trying inSample 4");
                            bo.inSampleSize = 4;
                            plain = BitmapFactory.decodeFile(capturedPhotoFiles.get(photoIndex).getAbsolutePath(), bo);
                        } else {
                            // A half-size decode is cut further to 70 percent, e.g. 2000 by 1500
                            // becomes 1400 by 1050; a quarter-size decode is used as it is.
                            int percent = 70;
                            plain = Bitmap.createScaledBitmap(plain, ((plain.getWidth() * percent) / 100), ((plain.getHeight() * percent) / 100), false);
                        }

                        nbmp2 = plain.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(nbmp2);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);

                        canvas.drawBitmap(plain, 0, 0, null);
                        canvas.drawText(stamp , 20, 20 + paint.measureText("yY"), paint);
                        // On this path the whole stamped bitmap is written, with no separate
                        // scaling step.
                        nbmp2.compress(Bitmap.CompressFormat.JPEG, AppConfig.JPEG_QUALITY, fos);
                        fos.flush();
                    }


                    fos.close();
                    // On devices flagged in AppConfig, the newest DCIM image reported by
                    // BiometricHelper is deleted, and a media scan broadcast is then sent for its
                    // path so the media index can drop it.
                    if (AppConfig.pollutesDcim) {
                        Log.d(AppConfig.LOG_TAG, "This device is polluting DCIM");
                        String path2 = BiometricHelper.lastDcimImagePath();
                        File newfile = new File(path2);
                        if (newfile.delete()) {
                            Log.d(AppConfig.LOG_TAG, newfile.getAbsolutePath() + " DELETED");
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newfile)));
                        }
                    }
                } catch (IOException e) {
                    // Write failures are only logged; the button label and submit visibility have
                    // already been updated by then.
                    e.printStackTrace();
                }

            } else {
                // A cancelled or failed capture steps the index back by one; neither file list is
                // changed here.
                photoIndex--;
                Log.e(AppConfig.LOG_TAG, "Photo index: " + photoIndex);
                // The same DCIM cleanup runs after a cancelled capture as after a successful one.
                if (AppConfig.pollutesDcim) {
                    Log.d(AppConfig.LOG_TAG, "This device is polluting DCIM");
                    String path2 = BiometricHelper.lastDcimImagePath();
                    File newfile = new File(path2);
                    if (newfile.delete()) {
                        Log.d(AppConfig.LOG_TAG, newfile.getAbsolutePath() + " DELETED");
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newfile)));
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A required question cannot be left with Back: the toast shows near the top, nothing is
        // stored and the activity stays open.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Store response
            String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            // Leaving an optional question stores the text "Not Answered" with type "text" and
            // still returns RESULT_OK, so the caller gets the same result code as for a real
            // answer.
            ChecklistDatabase cldb = new ChecklistDatabase(this);
            cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the raw captures are deleted; the files in photoFiles stay, since their paths are
        // what submitPhotos stores.
        BiometricHelper.deleteFiles(capturedPhotoFiles);
        super.onDestroy();
    }
}
