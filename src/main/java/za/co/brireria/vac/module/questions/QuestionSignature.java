/*
 * Runs one questionnaire step that captures a drawn signature on a SignaturePad. Save starts
 * disabled and is toggled by the pad's signed and cleared events. saveSignature writes the pad as
 * a PNG and returns its path as fileList "signature:<path>" with the answer "ATTACHMENT". Back
 * presses go through an OnBackPressedCallback registered in onCreate, and the exit dialog returns
 * result code 5000 with an empty answer.
 */
package za.co.brireria.vac.module.questions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;

import za.co.brireria.vac.Util;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Html;

public class QuestionSignature extends AppCompatActivity {
    private Button saveButton;
    private Button clearButton;
    private SignaturePad signaturePad;
    /**
     * Set from the intent in onCreate and read by the back callback.
     */
    private Boolean required = false;

    /**
     * Clears the drawing. The listener's onClear disables both buttons when the pad reports the
     * clear.
     */
    private void onClearClicked(View v) {
        signaturePad.clear();
    }

    private void onSaveClicked(View v) {
        saveSignature();
    }

    private void onBackClicked(View v) {
        showExitDialog();
    }

    /**
     * Only Yes acts: it ends with result code 5000 and an empty answer, so the signature is not
     * saved. No matches no case and only closes the dialog.
     */
    public void showExitDialog () {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent();
                    intent.putExtra("response",  "");
                    setResult(5000, intent);
                    finish();
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_question_confirm ).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * The transparent bitmap keeps only the strokes. On any exception the error is logged and
     * shown in a toast, and the screen stays open so the user can try again.
     */
    public void saveSignature () {

        Bitmap signatureBitmap = signaturePad.getTransparentSignatureBitmap();

        // Save the signature bitmap as a PNG file
        try {
            File file = Util.createImageFile(QuestionSignature.this,999);
            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output.
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            Intent intent = new Intent();
            // Uses the same "kind:path" form as the photo step, with a single entry.
            intent.putExtra("fileList",  "signature:" + file.getAbsolutePath());
            intent.putExtra("response","ATTACHMENT");
            setResult(RESULT_OK, intent);
            finish();

        } catch (Exception e) {
            Log.e(Config.TAG,"Error saving signature " + e.getMessage(),e);
            Util.toastie(QuestionSignature.this, getString(R.string.signature_save_error));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String containerType;
        boolean attachQuestion;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_signature);

        Intent intent = getIntent();
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required",false);
        attachQuestion = intent.getBooleanExtra("attached",false);

        TextView signatureHeading = findViewById(R.id.layoutHeading);
        signaturePad = findViewById(R.id.signature_pad);
        clearButton = findViewById(R.id.clear_button);
        saveButton = findViewById(R.id.doneButton);
        ImageButton backButton = findViewById(R.id.exit_button);

        backButton.setVisibility(View.GONE);

        // The back button shows only for a Checklist that allows saving and is not attached, or
        // for an Incident that allows saving; otherwise it stays GONE.
        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attachQuestion) {
            backButton.setVisibility(View.VISIBLE);
        } else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING) {
            backButton.setVisibility(View.VISIBLE);
        }

        // Save stays off until the pad reports a signature through onSigned.
        saveButton.setEnabled(false);

        signatureHeading.setText(Html.decode(intent.getStringExtra("questionText")));

        // Set up click Listeners
        clearButton.setOnClickListener(this::onClearClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
        backButton.setOnClickListener(this::onBackClicked);

        // Add listener to the signature pad to check if there is any drawing on the canvas
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                // Enable the Clear and Save buttons
                saveButton.setEnabled( true);
                clearButton.setEnabled( true);
            }

            @Override
            public void onClear() {
                // Disable the Clear and Save buttons
                saveButton.setEnabled( false);
                clearButton.setEnabled( false);
            }

            @Override
            public void onStartSigning() {
            }
        });

        // Created enabled, so it takes every back press while this activity's lifecycle is active.
        // A required question blocks leaving with a toast, and an optional one returns "Not
        // Answered" with RESULT_OK.
        OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
            @Override
            public void handleOnBackPressed() {
                if (required) {
                    Util.toastie(QuestionSignature.this, getString(R.string.answer_required));
                } else {
                    Intent result = new Intent();
                    result.putExtra("response",  "Not Answered");
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

    }

}
