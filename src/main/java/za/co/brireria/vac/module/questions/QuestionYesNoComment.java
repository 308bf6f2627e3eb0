/*
 * Asks a Yes/No question, with an optional N/A choice, and takes a free-text comment that can be
 * required for a No answer. onCreate reads the extras, themes the views, sets N/A visibility, the
 * attach button and the comment rule from question_options, and wires the listeners. Checking an
 * option stores its label and reveals submit. Submit checks the comment rule and returns both the
 * combined text and the bare choice. The attach button confirms and returns the same pair under
 * result code 5000, and back returns "Not Answered" unless the question is required.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Html;

public class QuestionYesNoComment extends Activity {

    private Boolean required = false;
    /**
     * Set when question_options contains NO_REQUIRES_COMMENT; a No answer then needs a comment of
     * at least three characters.
     */
    private Boolean commentRequired = false;
    private EditText commentView;
    private Button submitButton;
    private String answer;

    /**
     * Each check overwrites answer with the fixed label of the chosen button and reveals submit;
     * an unmatched id keeps the previous value.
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

    private void submitAnswer(View v) {
        // The comment rule applies only to No; e.g. a two-character comment shows an error on the
        // field and keeps the screen open, while three characters pass, and spaces count toward
        // the length.
        if (commentRequired
                && answer.equals("No")
                && commentView.getText().toString().length() < 3) {
            commentView.setError(getString(R.string.msgCommentTooShort));
        } else {
            Intent i = new Intent();
            // The response joins choice and comment, such as "No - broken lid" (the bare choice
            // with no comment); responseRaw keeps the bare choice for the caller.
            i.putExtra("response", commentView.getText().length() == 0 ? answer : answer + " - " + commentView.getText());
            i.putExtra("responseRaw", answer);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Only the positive button acts; unlike submit, this always adds the separator, so an empty
     * comment gives e.g. "Yes - ", and the result code is 5000.
     */
    private void onDiscardConfirmed(DialogInterface d, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        Intent i = new Intent();
        i.putExtra("response", answer + " - " + commentView.getText());
        i.putExtra("responseRaw", answer);
        setResult(5000, i);
        finish();
    }

    private void showDiscardDialog(View v) {
        DialogInterface.OnClickListener listener = (d, w) -> onDiscardConfirmed(d, w);
        new AlertDialog.Builder(QuestionYesNoComment.this)
                .setMessage(R.string.msgConfirmDiscard)
                .setPositiveButton(R.string.btnYes, listener)
                .setNegativeButton(R.string.btnNo, listener)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Required questions cannot be left with back; others return the literal "Not Answered"
        // without the comment.
        if (required)
            Util.toastie(QuestionYesNoComment.this, getString(R.string.msgFieldRequired));
        else {
            Intent i = new Intent();
            i.putExtra("response", "Not Answered");
            setResult(RESULT_OK, i);
            QuestionYesNoComment.this.finish(); // same thing as the back button
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_yes_no_comment);

        boolean attached;
        String containerType;

        // read parameters from module
        Intent intent = getIntent();
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);
        attached = intent.getBooleanExtra("attached", false);

        RadioGroup optionsGroup = findViewById(R.id.optionsGroup);
        RadioButton naButton = findViewById(R.id.naRadio);
        RadioButton yesButton = findViewById(R.id.yesRadio);
        RadioButton noButton = findViewById(R.id.noRadio);
        commentView = findViewById(R.id.commentField);
        submitButton = findViewById(R.id.submitButton);
        ImageButton attachFile = findViewById(R.id.attachButton);

        // Apply Theme
        Config.THEME.setTextColours(QuestionYesNoComment.this,
                new View[]{yesButton, noButton, naButton, commentView});
        Config.THEME.setButtonStates(QuestionYesNoComment.this,
                new View[]{attachFile, submitButton}, true);

        // set message, buttons visibility and theme
        attachFile.setVisibility(View.GONE);
        // Checklists show the attach button only when saving is allowed and the question is not
        // already attached; incidents show it whenever saving is allowed.
        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attached)
            attachFile.setVisibility(View.VISIBLE);
        else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING)
            attachFile.setVisibility(View.VISIBLE);

        TextView title = findViewById(R.id.questionTitle);
        title.setText(Html.decode(intent.getStringExtra("questionText")));

        String questionOptions = intent.getStringExtra("question_options");

        // N/A needs an exact ALLOW_NA match, while the comment rule below is a substring test, so
        // an options string naming both turns on the comment rule but not N/A.
        if ("ALLOW_NA".equals(questionOptions))
            naButton.setVisibility(View.VISIBLE);

        if (questionOptions != null && questionOptions.contains("NO_REQUIRES_COMMENT"))
            commentRequired = true;

        // Event Listeners
        optionsGroup.setOnCheckedChangeListener(this::onAnswerChanged);
        submitButton.setOnClickListener(this::submitAnswer);
        attachFile.setOnClickListener(this::showDiscardDialog);
    }
}
