/*
 * Collects an incident report: a category chosen from stored data, free text, an optional voice
 * note and photos stamped with the time they are saved. onCreate loads the categories, adjusts the
 * layout by device model and settings, and prepares a MediaRecorder that writes to a timestamped
 * .3gp file. It then hands this activity to separate listener classes for record, stop, play,
 * photo, category, exit and submit. capturedFiles, processedFiles and photoIndex are shared with
 * those listeners. onActivityResult reads capturedFiles[photoIndex] and writes
 * processedFiles[photoIndex], so both files must already be in the lists when a capture returns.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentReportActivity extends Activity {

    /**
     * Parsed from the incident_category value in IncidentDatabase by loadCategories.
     */
    JSONArray categoriesJson;
    private ArrayList<String> categories;

    MediaRecorder recorder;

    TextView debugView;

    /**
     * Matched against the request code in onActivityResult; it starts at 0 and is never changed in
     * this class.
     */
    Integer photoRequestCode = 0;
    /**
     * capturedFiles and processedFiles are parallel lists indexed by photoIndex: the raw camera
     * file and the stamped, reduced JPEG written from it.
     */
    List<File> capturedFiles = new ArrayList<>();
    List<File> processedFiles = new ArrayList<>();
    /**
     * -1 means no photo yet; otherwise it is the slot of the latest capture, and a cancelled
     * capture steps it back one.
     */
    Integer photoIndex = -1;
    String recordingPath = null;
    Boolean isRecording = false;
    String apiHost = AppConfig.apiHost;

    String comment = "";
    String freeText = "";

    Spinner categorySpinner;

    /**
     * An empty array shows the no-data alert, and a value that does not parse is only logged,
     * which leaves the spinner empty. An entry without a category field is skipped and the rest
     * still load.
     */
    private void loadCategories() {

        IncidentDatabase incidentDatabase = new IncidentDatabase(this);
        String data = incidentDatabase.getValue("incident_category");

        Log.d(AppConfig.TAG, "DATABASE Categories" + data);

        try {
            categoriesJson = new JSONArray(data);

            if (categoriesJson.length() == 0)
                AlertHelper.showNoDataAlert(this);
            else {

                for (int i = 0; i < categoriesJson.length(); i++) {
                    JSONObject category;
                    try {
                        category = categoriesJson.getJSONObject(i);
                        categories.add(category.getString("category"));

                        // The adapter is rebuilt after each name, so the spinner holds every name
                        // added so far.
                        categorySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == photoRequestCode) {
            if (resultCode == RESULT_OK) {

                Button photoButton = (Button) findViewById(R.id.photo_button);

                // Counts shown start from one: with maxPhotoIndex 4, photoIndex 0 shows 1 of 5,
                // and once photoIndex reaches 4 the button is disabled.
                if (photoIndex < AppConfig.maxPhotoIndex) {
                    photoButton.setText(getApplicationContext().getString(R.string.photos_captured, photoIndex + 1, AppConfig.maxPhotoIndex + 1));
                } else {
                    photoButton.setText(R.string.maximum_reached);
                    photoButton.setEnabled(false);
                }

                try {

                    FileOutputStream fOut = new FileOutputStream(processedFiles.get(photoIndex));

                    Bitmap b = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath());
                    // Copying gives a mutable bitmap to draw on. If decoding failed, b is null and
                    // bNew stays null so the fallback below runs.
                    Bitmap bNew = b != null ? b.copy(Bitmap.Config.ARGB_8888, true) : null;

                    // A fixed English locale keeps the stamp text the same on every device.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Calendar cal = Calendar.getInstance();
                    String date = dateFormat.format(cal.getTime());


                    if (bNew != null) {

                        Canvas c = new Canvas(bNew);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);

                        c.drawBitmap(b, 0, 0, null);

                        // The width of "yY" at size 100 is used as the vertical offset, so the
                        // date sits roughly one text height plus 20 px below the top-left corner.
                        float height = paint.measureText("yY");
                        c.drawText(date, 20, height + 20, paint);


                        // The output is a percentage of the original size, smaller for larger
                        // photos: 10% above 8000 px on either side, 15% above 5000, 20% above
                        // 2000, otherwise 25%. A 4000x3000 photo uses 20% and is saved as 800x600.
                        int scale = 25;

                        if (b.getHeight() > 8000 || b.getWidth() > 8000) {
                            scale = 10;
                        } else if (b.getHeight() > 5000 || b.getWidth() > 5000) {
                            scale = 15;
                        } else if (b.getHeight() > 2000 || b.getWidth() > 2000) {
                            scale = 20;
                        }

                        Bitmap out = Bitmap.createScaledBitmap(bNew, (b.getWidth() * scale) / 100, (b.getHeight() * scale) / 100, false);
                        out.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, fOut);
                        fOut.flush();

                    } else {

                        // Try with a sample size of 2
                        Log.d(AppConfig.TAG, "Trying inSample 2");
                        // A full decode returned null, so the file is decoded at half size; if
                        // that also fails, a quarter-size decode is used. The size table above
                        // does not apply on this path.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        b = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath(), options);

                        if (b == null){
                            Log.d(AppConfig.TAG, "Trying inSample 4");
                            // Try again
                            BitmapFactory.Options options2 = new BitmapFactory.Options();
                            options2.inSampleSize = 4;
                            b = BitmapFactory.decodeFile(capturedFiles.get(photoIndex).getAbsolutePath(), options2);

                            bNew = b.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            // The half-size decode is shrunk again to 70%; for example, 3000x2000
                            // becomes 2100x1400.
                            b = Bitmap.createScaledBitmap(b, (b.getWidth() * 70) / 100, (b.getHeight() * 70) / 100, false);
                            bNew = b.copy(Bitmap.Config.ARGB_8888, true);
                        }

                        Canvas c = new Canvas(bNew);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);

                        c.drawBitmap(b, 0, 0, null);

                        float height = paint.measureText("yY");
                        c.drawText(date, 20, height + 20, paint);

                        bNew.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, fOut);
                        fOut.flush();

                    }

                    fOut.close();

                    // On devices flagged pollutesDcim, the gallery copy at
                    // BiometricHelper.getLastImagePath is deleted. The media-scan broadcast then
                    // updates the media index for that path.
                    if (AppConfig.pollutesDcim) {

                        Log.d(AppConfig.TAG, "This device is polluting DCIM");

                        // Delete the file
                        String path = BiometricHelper.getLastImagePath();
                        File file = new File(path);
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.d(AppConfig.TAG, file.getAbsolutePath() + " DELETED");
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        }
                    }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            } else {

                // A cancelled capture frees its slot, so the next capture reuses the same index,
                // and the button label is left as it was.
                photoIndex--;

                Log.e(AppConfig.TAG, "Photo index: " + photoIndex);

                if (AppConfig.pollutesDcim) {

                    Log.d(AppConfig.TAG, "This device is polluting DCIM");

                    // Delete the file
                    String path = BiometricHelper.getLastImagePath();
                    File file = new File(path);
                    boolean deleted = file.delete();
                    if (deleted) {
                        Log.d(AppConfig.TAG, file.getAbsolutePath() + " DELETED");
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our XML layout
        setContentView(R.layout.activity_incident_report);

        // UI elements
        categories = new ArrayList<>();

        debugView = (TextView) findViewById(R.id.debug);

        TextView voiceNote = (TextView) findViewById(R.id.voice_note_label);
        EditText textField = (EditText) findViewById(R.id.free_text);
        Button play = (Button) findViewById(R.id.play);
        Button stop = (Button) findViewById(R.id.stop);
        Button record = (Button) findViewById(R.id.record);
        Button photo = (Button) findViewById(R.id.photo_button);
        Button submit = (Button) findViewById(R.id.submit);
        Button exit = (Button) findViewById(R.id.exit);
        Button closeKeyboard = (Button) findViewById(R.id.close_keyboard);
        categorySpinner = (Spinner) findViewById(R.id.category);

        loadCategories();

        // On the RG310 the text field shrinks to two lines, the debug text and voice-note label
        // are removed, and a close-keyboard button is shown.
        if (AppConfig.deviceModel.equals("RG310")) {
            EditText t = (EditText) findViewById(R.id.free_text);
            t.setLines(2);

            debugView.setVisibility(View.GONE);
            voiceNote.setVisibility(View.GONE);
            closeKeyboard.setVisibility(View.VISIBLE);
        }

        closeKeyboard.setOnClickListener(new CloseKeyboardListener(this));

        // INVISIBLE keeps the space of the voice-note controls in the layout while hiding them.
        if (!AppConfig.voiceNotesEnabled){
            voiceNote.setVisibility(View.INVISIBLE);
            record.setVisibility(View.INVISIBLE);
            stop.setVisibility(View.INVISIBLE);
            play.setVisibility(View.INVISIBLE);
        }

        // Stop and play start disabled; the record listener receives the record and stop buttons,
        // and the stop listener receives stop and play.
        stop.setEnabled(false);
        play.setEnabled(false);

        // The file goes in the external storage root and is named with the current millisecond
        // time. Source, output format, encoder and output file are set in the order MediaRecorder
        // requires before any listener uses the recorder.
        recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "recording" + System.currentTimeMillis() + ".3gp";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingPath);

        // REGISTER LISTENERS
        record.setOnClickListener(new RecordClickListener(IncidentReportActivity.this, record, stop));
        stop.setOnClickListener(new StopClickListener(this, stop, play));
        play.setOnClickListener(new PlayClickListener(this, play));
        photo.setOnClickListener(new PhotoClickListener(this));
        categorySpinner.setOnItemSelectedListener(new CategorySelectedListener(this));
        exit.setOnClickListener(new IncidentExitClickListener(this));
        // The submit listener gets the free-text field to read from.
        submit.setOnClickListener(new SubmitClickListener2(this, textField));

    }
}
