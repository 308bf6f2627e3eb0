/*
 * Collects a visitor name, phone number, free text and an optional voice note for the entry whose
 * id arrives in the "log_id" extra. onCreate binds the views, focuses the name field and hides
 * field groups according to AppConfig flags. It also configures a MediaRecorder on a fixed file
 * path, then passes this activity to the record, stop, play, exit and submit listeners. The back
 * button is disabled, so the screen can only be left through its own buttons.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class UserInputActivity extends Activity {

    Button playButton;
    Button stopButton;
    Button recordButton;
    Button exitButton;
    Button submitButton;
    ImageView statusImage;
    EditText visitorNameInput;
    EditText visitorPhoneInput;
    EditText freeTextInput;
    TextView instructionLabel;
    TextView phoneLabel;
    TextView freeLabel;
    TextView voiceNoteLabel;
    MediaRecorder recorder;
    String logId;
    String recordingPath = null;

    /**
     * Not calling super keeps the activity open, and the user only sees a toast.
     */
    @Override
    public void onBackPressed() {
        Toast message = Toast.makeText(this, "Please use the in app navigation", Toast.LENGTH_LONG);
        message.setGravity(Gravity.TOP, 20, 400);
        message.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_input);

        Intent intent = getIntent();
        logId = intent.getStringExtra("log_id");

        statusImage = (ImageView)findViewById(R.id.status);
        instructionLabel = (TextView)findViewById(R.id.instruction_text);
        phoneLabel = (TextView)findViewById(R.id.phone_label);
        freeLabel = (TextView)findViewById(R.id.free_label);
        voiceNoteLabel = (TextView)findViewById(R.id.voice_note_label);
        visitorNameInput = (EditText)findViewById(R.id.visitor_name);
        visitorPhoneInput = (EditText)findViewById(R.id.visitor_phone);
        freeTextInput = (EditText)findViewById(R.id.free_text);
        playButton = (Button) findViewById(R.id.play);
        stopButton = (Button) findViewById(R.id.stop);
        recordButton = (Button) findViewById(R.id.record);
        exitButton = (Button) findViewById(R.id.exit);
        submitButton = (Button) findViewById(R.id.submit);

        // A null InputMethodManager just skips the keyboard request; focus is requested on the
        // name field either way.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.showSoftInput(visitorNameInput, InputMethodManager.SHOW_IMPLICIT);
        }
        visitorNameInput.requestFocus();

        // On RG310 the free-text box is shown at two lines.
        if(AppConfig.deviceModel.equals("RG310")){
            freeTextInput.setLines(2);
        }

        if(!AppConfig.visitorFieldsEnabled){
            visitorNameInput.setVisibility(View.GONE);
            visitorPhoneInput.setVisibility(View.GONE);
            freeTextInput.setVisibility(View.GONE);
            instructionLabel.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
            freeLabel.setVisibility(View.GONE);
        }

        // With both flags off, only the status image and the exit and submit buttons remain
        // visible among the bound views.
        if(!AppConfig.voiceNoteEnabled){
            voiceNoteLabel.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }

        // Stop and play start disabled, so record is the first voice-note action available.
        stopButton.setEnabled(false);
        playButton.setEnabled(false);

        // The file name is fixed under the external storage root, so every recording from this
        // screen writes to the same file.
        recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recording.3gp";

        // MediaRecorder needs the audio source set before the output format, and the format before
        // the encoder and output file. The recorder is only configured here; it is neither
        // prepared nor started.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingPath);

        recordButton.setOnClickListener(new RecordClickListener(this));

        stopButton.setOnClickListener(new StopClickListener(this));

        playButton.setOnClickListener(new PlayClickListener(this));

        exitButton.setOnClickListener(new UserInputExitListener(this));

        submitButton.setOnClickListener(new SubmitClickListener(this));
    }
}
