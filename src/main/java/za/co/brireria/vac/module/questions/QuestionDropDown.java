package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Html;

/**
 * Activity for a single-choice question that uses an autocomplete field as a dropdown. Only a
 * value that exactly matches one of the options is accepted.
 */
public class QuestionDropDown extends Activity {

    private AutoCompleteTextView textField; // The main UI element for selection.
    private String selectedValue; // Holds the user's chosen value.
    private Button submitButton; // The button to submit the final answer.
    private Boolean required = false; // Flag to indicate if the question must be answered.

    /**
     * Explicitly shows the dropdown list. This is typically used internally by other methods.
     */
    private void showDropDown() {
        textField.showDropDown();
    }

    /**
     * Handles focus changes on the text field. When the field gains focus, it shows
     * the dropdown after a short delay.
     *
     * @param view The view that lost or gained focus.
     * @param hasFocus True if the view has gained focus, false otherwise.
     */
    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            // The delay lets the field finish gaining focus before the list opens. A new Handler
            // here binds to the main thread's looper, because onCreate runs on it.
            new Handler().postDelayed(this::showDropDown, 200);
        }
    }

    /**
     * A delayed call to show the dropdown, used as a callback for a Handler post.
     */
    private void showDropDownDelayed() {
        textField.showDropDown();
    }

    /**
     * Handles clicks on the main text field. Clears any previous text and
     * shows the dropdown list after a short delay.
     *
     * @param view The text field that was clicked.
     */
    private void onFieldClicked(View view) {
        // Clearing the text removes any filter, so the full option list appears again. It does not
        // reset selectedValue.
        textField.setText(""); // Clear the field.
        new Handler().postDelayed(this::showDropDownDelayed, 200);
    }

    /**
     * Called when a user selects an item from the dropdown list.
     * It formats the selected value and makes the submit button visible.
     *
     * @param parent The AdapterView where the selection happened.
     * @param view The view within the AdapterView that was clicked.
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    private void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Get the raw selected item from the dropdown.
        String rawText = parent.getItemAtPosition(position).toString();

        // Format the text with Html.decode.
        selectedValue = Html.decode(rawText);

        // As a fallback, if formatting results in an empty string, use the original text.
        if (selectedValue.isEmpty()) {
            // selectedValue is compared against options in onSubmit. Those options were formatted
            // with Html.decode as well, so the format step keeps both sides consistent.
            selectedValue = rawText;
        }

        // Once an item is selected, show the submit button to allow the user to proceed.
        submitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the logic for submitting the user's answer.
     * It validates the selected value against the list of options before proceeding.
     * If the answer is invalid, it shows an error message and clears the field.
     * If valid, it returns the result to the parent activity.
     *
     * @param options The list of valid options.
     * @param view The submit button that was clicked.
     */
    private void onSubmit(List<String> options, View view) {
        // Validate that the selected value is one of the options.
        if (!options.contains(selectedValue)) {
            // selectedValue is null before any item is picked, and contains(null) on this list
            // returns false, so submitting without a selection lands here.
            textField.setText(""); // Clear the invalid input.
            Util.toastie(QuestionDropDown.this, getString(R.string.invalidSelection));
            return;
        }

        // If the selection is valid, prepare the result and finish the activity.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("response", selectedValue);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Handles the action taken from the confirmation dialog.
     *
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked (e.g., BUTTON_POSITIVE).
     */
    private void onDialogConfirm(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Return the current selected value with a special action code.
                Intent replyIntent = new Intent();
                // This may be null if no item was ever selected.
                replyIntent.putExtra("response", selectedValue);
                setResult(5000, replyIntent);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // No action needed for "No".
                break;
        }
    }

    /**
     * Displays a confirmation dialog.
     *
     * @param view The button that was clicked to trigger the dialog.
     */
    private void showConfirmDialog(View view) {
        DialogInterface.OnClickListener listener = (dialog, which) -> onDialogConfirm(dialog, which);
        new AlertDialog.Builder(QuestionDropDown.this)
                .setMessage(R.string.confirmSubmitMessage)
                .setPositiveButton(R.string.yesButton, listener)
                .setNegativeButton(R.string.noButton, listener)
                .show();
    }

    /**
     * Overrides the default back button behavior.
     * If the question is 'required', it prevents navigation and shows a message.
     * Otherwise, it returns a "Not Answered" response.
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
        setContentView(R.layout.activity_layout_dropdown);

        // Retrieve the data passed from the parent activity via the Intent.
        Intent intent = getIntent();
        String question_options = intent.getStringExtra("question_options");
        String test_folder = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);
        boolean issueExists = intent.getBooleanExtra("attached", false);

        // Get references to the UI elements in the layout.
        TextView questionText = findViewById(R.id.questionText);
        submitButton = findViewById(R.id.submitButton);
        ImageButton undoButton = findViewById(R.id.undoButton);
        textField = findViewById(R.id.dropDown);

        // Set the question text, formatting it for better readability.
        questionText.setText(Html.decode(intent.getStringExtra("questionText")));

        // Apply consistent styling to the UI elements.
        Config.THEME.setTextColours(QuestionDropDown.this, new View[]{questionText, textField});
        Config.THEME.setButtonStates(QuestionDropDown.this, new View[]{undoButton, submitButton}, true);

        // Control the visibility of the 'undo' button based on the context.
        undoButton.setVisibility(View.GONE);
        if ("Checklist".equals(test_folder) && Config.CHECKLIST_ALLOW_SAVING && !issueExists) {
            undoButton.setVisibility(View.VISIBLE);
        } else if ("Incident".equals(test_folder) && Config.INCIDENT_ALLOW_SAVING) {
            undoButton.setVisibility(View.VISIBLE);
        }

        // Process the question options: format them and split them into a list for the adapter.
        List<String> options = Arrays.asList(Html.decode(question_options).trim().split("\\s*,\\s*"));

        // Create an ArrayAdapter to link the list of options to the AutoCompleteTextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, options);
        textField.setAdapter(adapter);

        // Set up the listeners for user interaction.
        textField.setOnFocusChangeListener((view, hasFocus) -> { onFocusChanged(view, hasFocus); });
        textField.setOnClickListener((view) -> { onFieldClicked(view); });
        textField.setOnItemClickListener((parent, view, position, id) -> {
            onItemSelected(parent, view, position, id);
        });
        submitButton.setOnClickListener((view) -> { onSubmit(options, view); });
        undoButton.setOnClickListener((view) -> { showConfirmDialog(view); });
    }
}
