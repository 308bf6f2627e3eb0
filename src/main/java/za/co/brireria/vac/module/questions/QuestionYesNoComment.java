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

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.util.TextFormatter;

/**
 * Yes/No question with a comment; when the options contain "NO_REQUIRES_COMMENT", a "No" answer
 * needs a comment of at least 3 characters.
 */
public class QuestionYesNoComment extends Activity {

    private Boolean required = false;
    private Boolean commentRequired = false;
    private EditText commentView;
    private Button submitButton;
    private String answer;

    private void onAnswerChanged(RadioGroup group, int checkedId) {
        submitButton.setVisibility(View.VISIBLE);

        if (checkedId == AppResources.ViewIds.yesRadio) {
            answer = "Yes";
        } else if (checkedId == AppResources.ViewIds.noRadio) {
            answer = "No";
        } else if (checkedId == AppResources.ViewIds.naRadio) {
            answer = "N/A";
        }
    }

    private void submitAnswer(View v) {
        // answer is non-null here because submit only shows once a choice is made.
        if (commentRequired
                && answer.equals("No")
                && commentView.getText().toString().length() < 3) {
            commentView.setError(getString(AppResources.StringIds.msgCommentTooShort));
        } else {
            Intent i = new Intent();
            // The response joins choice and comment, such as "No - broken lid"; responseRaw keeps
            // the bare choice for the caller.
            i.putExtra("response", answer + " - " + commentView.getText());
            i.putExtra("responseRaw", answer);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    private void onDiscardConfirmed(DialogInterface d, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        Intent i = new Intent();
        // With no choice made this gives "null - " plus the comment.
        i.putExtra("response", answer + " - " + commentView.getText());
        i.putExtra("responseRaw", answer);
        setResult(5000, i);
        finish();
    }

    private void showDiscardDialog(View v) {
        DialogInterface.OnClickListener listener = (d, w) -> onDiscardConfirmed(d, w);
        new AlertDialog.Builder(QuestionYesNoComment.this)
                .setMessage(AppResources.StringIds.msgConfirmDiscard)
                .setPositiveButton(AppResources.StringIds.btnYes, listener)
                .setNegativeButton(AppResources.StringIds.btnNo, listener)
                .show();
    }

    @Override
    public void onBackPressed() {
        if (required)
            AppUtils.showMessage(QuestionYesNoComment.this, getString(AppResources.StringIds.msgFieldRequired));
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
        setContentView(AppResources.LayoutIds.layoutYesNoComment);

        boolean attached;
        String containerType;

        // read parameters from module
        Intent intent = getIntent();
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);
        attached = intent.getBooleanExtra("attached", false);

        RadioGroup optionsGroup = findViewById(AppResources.ViewIds.optionsGroup);
        RadioButton naButton = findViewById(AppResources.ViewIds.naRadio);
        RadioButton yesButton = findViewById(AppResources.ViewIds.yesRadio);
        RadioButton noButton = findViewById(AppResources.ViewIds.noRadio);
        commentView = findViewById(AppResources.ViewIds.commentField);
        submitButton = findViewById(AppResources.ViewIds.submitButton);
        ImageButton attachFile = findViewById(AppResources.ViewIds.attachButton);

        // Apply Theme
        AppConfig.ThemeHelper.applyTextStyle(QuestionYesNoComment.this,
                new View[]{yesButton, noButton, naButton, commentView});
        AppConfig.ThemeHelper.applyButtonStyle(QuestionYesNoComment.this,
                new View[]{attachFile, submitButton}, true);

        // set message, buttons visibility and theme
        attachFile.setVisibility(View.GONE);
        if ("Checklist".equals(containerType) && AppConfig.checklistEnabled && !attached)
            attachFile.setVisibility(View.VISIBLE);
        else if ("incident".equals(containerType) && AppConfig.incidentEnabled)
            attachFile.setVisibility(View.VISIBLE);

        TextView title = findViewById(AppResources.ViewIds.questionTitle);
        title.setText(TextFormatter.format(intent.getStringExtra("questionText")));

        String questionOptions = intent.getStringExtra("question_options");

        // N/A shows only for an exact "ALLOW_NA", while the comment rule below is matched as a
        // substring, so the two flags cannot be combined in one option string.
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
