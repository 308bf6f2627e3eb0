package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Html;

/**
 * Activity for a Yes/No question. question_options is shown as a subtitle rather than parsed into
 * choices.
 */
public class QuestionInformation extends Activity {

    private String selectedAnswer; // Holds the user's 'Yes' or 'No' response.
    private Boolean required = false; // Flag for whether the question must be answered.
    private Button submitButton;

    /**
     * Callback for when the selection in the RadioGroup changes.
     * It updates the selected answer and makes the submit button visible.
     *
     * @param radioGroup The RadioGroup whose state changed.
     * @param checkedId The unique identifier of the newly checked RadioButton.
     */
    private void onAnswerChanged(RadioGroup radioGroup, int checkedId) {
        submitButton.setVisibility(View.VISIBLE);

        // Any other checked id leaves the earlier answer in place.
        if(checkedId == R.id.yesOption){
            selectedAnswer = "Yes";
        } else if(checkedId == R.id.noOption){
            selectedAnswer = "No";
        }
    }

    /**
     * Handles the final submission of the answer. It returns the selected 'Yes' or 'No' value.
     *
     * @param view The button that was clicked.
     */
    private void onSubmit(View view) {
        Intent replyIntent = new Intent();
        // The submit button only appears after a radio choice, so selectedAnswer is normally "Yes"
        // or "No" at this point.
        replyIntent.putExtra("response", selectedAnswer);
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    /**
     * Callback for the confirmation dialog.
     *
     * @param dialog The dialog that received the click event.
     * @param which The button that was clicked (e.g., BUTTON_POSITIVE).
     */
    private void onDialogConfirm(DialogInterface dialog, int which) {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                // Return a special action code and an empty response.
                Intent replyIntent = new Intent();
                replyIntent.putExtra("response", "");
                // Unlike Checkbox and DropDown, undo here always sends an empty response, even if
                // an answer was chosen.
                setResult(5000, replyIntent);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Do nothing.
                break;
        }
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param view The button that was clicked to trigger the dialog.
     */
    private void showConfirmDialog(View view) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->{ onDialogConfirm(dialog, which); };

        new AlertDialog.Builder(QuestionInformation.this).setMessage(R.string.confirmSubmitMessage)
                .setPositiveButton(R.string.yesButton, dialogClickListener)
                .setNegativeButton(R.string.noButton, dialogClickListener).show();
    }

    /**
     * Overrides the default back button behavior. If the question is 'required',
     * it prevents navigation and shows a message. Otherwise, it returns a "Not Answered" response.
     */
    @Override
    public void onBackPressed() {
        if (required) {
            Util.toastie(this, getString(R.string.requiredQuestionMessage));
        } else {
            Intent replyIntent = new Intent();
            replyIntent.putExtra("response", "Not Answered");
            setResult(RESULT_OK, replyIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_information);

        // Retrieve the data passed from the parent activity.
        Intent intent = getIntent();
        String questionText = intent.getStringExtra("questionText");
        String questionOptions = intent.getStringExtra("question_options");
        String testFolder = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);
        boolean issueExists = intent.getBooleanExtra("attached", false);

        // Get references to the UI elements.
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        TextView textQuestionText = findViewById(R.id.questionText);
        TextView textSubtitle = findViewById(R.id.subtitle);
        submitButton = findViewById(R.id.submitButton);
        ImageButton undoButton = findViewById(R.id.undoButton);

        // Control the visibility of the 'undo' button based on the context, similar to other activities.
        undoButton.setVisibility(View.GONE);
        if ("Checklist".equals(testFolder) && Config.CHECKLIST_ALLOW_SAVING && !issueExists){
            undoButton.setVisibility(View.VISIBLE);
        } else if("Incident".equals(testFolder) && Config.INCIDENT_ALLOW_SAVING){
            undoButton.setVisibility(View.VISIBLE);
        }

        // Set the text for the UI elements, applying formatting.
        textQuestionText.setText(Html.decode(questionText));
        textSubtitle.setText(Html.decode(questionOptions));

        // Set up the listeners for user interaction.
        radioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> onAnswerChanged(group, checkedId));
        submitButton.setOnClickListener((v) ->{ onSubmit(v); });
        undoButton.setOnClickListener((v) ->{ showConfirmDialog(v); });
    }
}
