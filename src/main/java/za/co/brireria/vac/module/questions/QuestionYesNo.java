/*
 * Asks a Yes/No question, with an N/A choice when the options allow it, and returns the label of
 * the chosen option. onCreate reads the extras, themes the screen, shows N/A and the attach button
 * as the options and container allow, and wires the listeners. Checking an option stores its label
 * and reveals the submit button, which returns the label with RESULT_OK. The attach button asks
 * for confirmation and returns the current choice under result code 5000. Back returns "Not
 * Answered" unless the question is required.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Html;

public class QuestionYesNo extends Activity {

    private Button submitButton;
    private Boolean required = false;
    /**
     * Null until an option is checked; a checked id that matches none of the three buttons leaves
     * the previous value in place.
     */
    private String answer;

    /**
     * Each check overwrites answer with the fixed label of the chosen button and makes the submit
     * button visible.
     */
    private void onAnswerChanged(RadioGroup group, int checkedId) {
        submitButton.setVisibility(View.VISIBLE);

        if (checkedId == R.id.yesRadio) {
            answer = "Yes";
        } else if (checkedId == R.id.noRadio) {
            answer = "No";
        } else if (checkedId == R.id.naRadio) {
            answer = "N/A";
        }
    }

    /**
     * Returns the stored label as the response with no required check; answer is set only in
     * onAnswerChanged.
     */
    private void submitAnswer(View v) {
        Intent i = new Intent();
        i.putExtra("response", answer);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Only the positive button acts; the current choice, which may still be null, is returned
     * under the custom result code 5000.
     */
    private void onDiscardConfirmed(DialogInterface d, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        Intent i = new Intent();
        i.putExtra("response", answer);
        setResult(5000, i);
        finish();
    }

    private void showDiscardDialog(View v) {
        DialogInterface.OnClickListener listener = (d, w) -> onDiscardConfirmed(d, w);
        new AlertDialog.Builder(QuestionYesNo.this)
                .setMessage(R.string.msgConfirmDiscard)
                .setPositiveButton(R.string.btnYes, listener)
                .setNegativeButton(R.string.btnNo, listener)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Required questions cannot be left with back; others return the literal "Not Answered",
        // whatever choice has been made.
        if (required)
            Util.toastie(QuestionYesNo.this, getString(R.string.msgFieldRequired));
        else {
            Intent i = new Intent();
            i.putExtra("response", "Not Answered");
            setResult(RESULT_OK, i);
            QuestionYesNo.this.finish(); // same thing as the back button
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_yes_no);

        boolean attached;
        String containerType;

        // read parameters from module.
        Intent intent = getIntent();
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);

        RadioGroup optionsGroup = findViewById(R.id.optionsGroup);
        RadioButton yesButton = findViewById(R.id.yesRadio);
        RadioButton noButton = findViewById(R.id.noRadio);
        RadioButton naButton = findViewById(R.id.naRadio);
        TextView title = findViewById(R.id.questionTitle);
        submitButton = findViewById(R.id.submitButton);
        ImageButton attachFile = findViewById(R.id.attachButton);
        attached = intent.getBooleanExtra("attached", false);

        // Apply Theme
        Config.THEME.setTextColours(QuestionYesNo.this,
                new View[]{yesButton, noButton, naButton, title});
        Config.THEME.setButtonStates(QuestionYesNo.this,
                new View[]{attachFile, submitButton}, true);

        title.setText(Html.decode(intent.getStringExtra("questionText")));

        String questionOptions = intent.getStringExtra("question_options");

        // N/A is shown only when the options string is exactly ALLOW_NA.
        if ("ALLOW_NA".equals(questionOptions))
            naButton.setVisibility(View.VISIBLE);

        attachFile.setVisibility(View.GONE);
        // Checklists show the attach button only when saving is allowed and the question is not
        // already attached; incidents show it whenever saving is allowed.
        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attached)
            attachFile.setVisibility(View.VISIBLE);
        else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING)
            attachFile.setVisibility(View.VISIBLE);

        // Event Listeners
        optionsGroup.setOnCheckedChangeListener(this::onAnswerChanged);
        submitButton.setOnClickListener(this::submitAnswer);
        attachFile.setOnClickListener(this::showDiscardDialog);
    }
}
