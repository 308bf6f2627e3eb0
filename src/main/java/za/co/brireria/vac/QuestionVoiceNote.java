/*
 * Records a voice note for one checklist question through button listeners that share this
 * activity's recorder, recordingPath and hasRecording fields. Only record and submit start
 * enabled, and the stop, play and delete buttons are handed to the listeners that use them. Back
 * either blocks leaving a required question or discards any recording and saves "Not Answered".
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class QuestionVoiceNote extends Activity {

    /**
     * Shared with the record, stop and delete listeners, which all receive this activity.
     */
    MediaRecorder recorder;
    String recordingPath = null;
    String containerType;
    String containerId;
    String questionId;
    String localId;
    Boolean required = false;
    /**
     * When true, recordingPath names a file that Back removes.
     */
    Boolean hasRecording = false;
    private String questionText;
    private String questionOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_voice_note);
        Intent extras = getIntent();
        questionText = extras.getStringExtra("question_text");
        questionId = extras.getStringExtra("question_id");
        questionOptions = extras.getStringExtra("question_options");
        containerType = extras.getStringExtra("container_type");
        containerId = extras.getStringExtra("container_id");
        localId = extras.getStringExtra("local_id");
        required = extras.getBooleanExtra("required", false);


        // The labels of all four control buttons use the icon font loaded from the app's assets.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        TextView textText = (TextView) findViewById(R.id.question_text);
        Button submitButton = (Button) findViewById(R.id.submit);
        final Button stopButton = (Button) findViewById(R.id.stop);
        final Button recordButton = (Button) findViewById(R.id.record);
        final Button playButton = (Button) findViewById(R.id.play);
        final Button deleteButton = (Button) findViewById(R.id.delete);

        recordButton.setTypeface(iconFont);
        stopButton.setTypeface(iconFont);
        playButton.setTypeface(iconFont);
        deleteButton.setTypeface(iconFont);

        textText.setText(questionText);
        // At start only record and submit are usable; stop, play and delete stay disabled.
        stopButton.setEnabled(false);
        playButton.setEnabled(false);
        deleteButton.setEnabled(false);

        recordButton.setOnClickListener(new RecordListener(this,recordButton, stopButton));
        stopButton.setOnClickListener(new StopRecordingListener(this, stopButton, playButton, deleteButton, submitButton));
        playButton.setOnClickListener(new PlayRecordingListener(this, playButton));
        deleteButton.setOnClickListener(new DeleteRecordingListener(this,playButton, stopButton, recordButton, submitButton));
        submitButton.setOnClickListener(new VoiceNoteSubmitListener(this));

    }

    @Override
    public void onBackPressed() {
        // A required question cannot be left with Back: the toast is shown, and no file is
        // removed.
        if (required) {
            Toast toast = Toast.makeText(this, "This is required!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            if (hasRecording) {
                // An optional question left with Back discards the recording file first, so only
                // "Not Answered" is kept.
                BiometricHelper.removeFile(recordingPath);
            }

            // Store response
            String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            // Stored with type "text", and RESULT_OK is returned with "Not Answered" as the
            // response extra.
            ChecklistDatabase cldb = new ChecklistDatabase(this);
            cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

}
