/*
 * Captures a drawn signature for one checklist question and stores the path of the saved image as
 * the answer. Submit writes the pad's transparent bitmap as a PNG to a new media file, records
 * that path and returns "signature" to the caller. Back either blocks leaving a required question
 * or records "Not Answered". The clear, submit and signed listeners all receive this activity.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class QuestionSignature extends AppCompatActivity {


    SignaturePad signaturePad;
    Button clearButton;
    Button submitButton;
    private TextView debugView;
    private String questionId;
    private String containerType;
    private String containerId;
    private String localId;
    /**
     * Path of the written PNG, set only in submitSignature.
     */
    private File signatureFile;
    private Boolean required = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_question);
        Intent extras = getIntent();
        String questionText = extras.getStringExtra("question_text");
        questionId = extras.getStringExtra("question_id");
        containerType = extras.getStringExtra("container_type");
        containerId = extras.getStringExtra("container_id");
        localId = extras.getStringExtra("local_id");
        required = extras.getBooleanExtra("required",false);

        TextView textText = (TextView) findViewById(R.id.question_text);
        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        debugView = (TextView) findViewById(R.id.debug);
        clearButton = (Button) findViewById(R.id.clear);
        submitButton = (Button) findViewById(R.id.submit);
        // Submit starts disabled, and nothing in this class enables it.
        submitButton.setEnabled(false);

        textText.setText(questionText);

        clearButton.setOnClickListener(new SignatureClearListener(this));
        submitButton.setOnClickListener(new SignatureSubmitListener(this));
        signaturePad.setOnSignedListener(new SignedListener(this));

    }


    public void submitSignature() {
        Bitmap signatureBitmap = signaturePad.getTransparentSignatureBitmap();
        try {
            signatureFile = BiometricHelper.createMediaFile(Integer.valueOf(999));
            FileOutputStream fos = new FileOutputStream(signatureFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // Any failure while creating or writing the file shows an error toast and returns, so
            // no response is stored and the activity stays open.
            e.printStackTrace();
            Toast.makeText(this, R.string.signature_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        ChecklistDatabase cldb = new ChecklistDatabase(this);
        // A failed save returns above, so signatureFile holds the written file here.
        cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "image:signature", questionId, signatureFile.getAbsolutePath(), "", "");
        // The database helper is closed right after the single save.
        cldb.close();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("response", "signature");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    @Override
    public void onBackPressed() {
        // A required signature cannot be skipped with Back: the toast is shown and nothing is
        // stored.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Store response
            String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

            // An optional signature left with Back is stored as the text "Not Answered" with type
            // "text", not as an image, and RESULT_OK is still returned.
            ChecklistDatabase cldb = new ChecklistDatabase(this);
            cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            cldb.close();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

}
