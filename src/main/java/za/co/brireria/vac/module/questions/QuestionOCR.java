/*
 * Runs one questionnaire step whose answer is text read by OCRCaptureActivity. The camera button
 * starts that activity for a result, and onActivityResult stores the returned text, shows it and
 * reveals Done. Done returns the stored text with RESULT_OK. The exit dialog returns result code
 * 5000 with an empty answer, and back returns "Not Answered" unless the question is required.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import za.co.brireria.vac.Util;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.OCRCaptureActivity;

public class QuestionOCR extends Activity {
    private static final int CAPTURE_REQUEST_CODE = 1; // Request code for OCR Capture activity

    private TextView captureView;
    private Button doneButton;
    /**
     * Null until a capture returns text; each later capture replaces it.
     */
    private String capturedText;
    /**
     * Set in onCreate and unboxed in onBackPressed.
     */
    private Boolean required;

    /**
     * A required question blocks leaving with a toast. An optional one ends with RESULT_OK and
     * "Not Answered".
     */
    @Override
    public void onBackPressed() {
        if (required) {
            Util.toastie(this, getString(R.string.answer_required));
        } else {
            // Optional Question
            Intent intent = new Intent();
            intent.putExtra("response",  "Not Answered");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String questionText;
        String containerType;
        boolean attachQuestion;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_ocr);

        Intent intent = getIntent();
        questionText = intent.getStringExtra("questionText");
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required",false);
        attachQuestion = intent.getBooleanExtra("attached",false);

        captureView = findViewById(R.id.statusView);
        TextView heading = findViewById(R.id.layoutHeading);
        doneButton = findViewById(R.id.doneButton);
        ImageButton exitButton = findViewById(R.id.exit_button);
        Button startCameraButton = findViewById(R.id.show_camera_button);

        heading.setText(Html.decode(questionText));

        exitButton.setVisibility(View.GONE);

        // The exit button shows only for a Checklist that allows saving and is not attached, or
        // for an Incident that allows saving; otherwise it stays GONE.
        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attachQuestion) {
            exitButton.setVisibility(View.VISIBLE);
        } else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING) {
            exitButton.setVisibility(View.VISIBLE);
        }

        doneButton.setOnClickListener(this::onSubmitClicked);

        exitButton.setOnClickListener(this::onExitClicked);

        startCameraButton.setOnClickListener(this::startCapture);
    }

    private void onSubmitClicked(View v) {
        returnResult();
    }

    private void onExitClicked(View v) {
        showExitDialog();
    }

    private void startCapture (View view) {
        Intent intent = new Intent(this, OCRCaptureActivity.class);
        startActivityForResult(intent, CAPTURE_REQUEST_CODE);
    }

    /**
     * Any captured text is dropped: the exit returns result code 5000 with an empty answer.
     * Choosing No matches no case and only closes the dialog.
     */
    public void showExitDialog() {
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
     * Sends whatever capturedText holds at the time Done is pressed.
     */
    public void returnResult () {
        Intent intent = new Intent();
        intent.putExtra("response",  capturedText);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result changes state only when the request code matches, the result is RESULT_OK and
        // the extra is present. A cancelled capture leaves the earlier text and Done as they were.
        if (requestCode == CAPTURE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("capturedText")) {
                    capturedText = data.getStringExtra("capturedText");
                    // Display the captured text
                    captureView.setText(capturedText);
                    // Show the Done button
                    doneButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
