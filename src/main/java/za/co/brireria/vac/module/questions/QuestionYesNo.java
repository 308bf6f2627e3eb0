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

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.util.TextFormatter;

/**
 * Yes/No question, with an optional N/A choice shown only when the options say "ALLOW_NA".
 */
public class QuestionYesNo extends Activity {

    private Button submitButton;
    private Boolean required = false;
    private String answer;

    private void onAnswerChanged(RadioGroup group, int checkedId) {
        // Submit stays hidden until a choice is made, so answer is set before submit is possible.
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
        Intent i = new Intent();
        i.putExtra("response", answer);
        setResult(RESULT_OK, i);
        finish();
    }

    private void onDiscardConfirmed(DialogInterface d, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        Intent i = new Intent();
        // answer is still null here if nothing was chosen before discarding.
        i.putExtra("response", answer);
        setResult(5000, i);
        finish();
    }

    private void showDiscardDialog(View v) {
        DialogInterface.OnClickListener listener = (d, w) -> onDiscardConfirmed(d, w);
        new AlertDialog.Builder(QuestionYesNo.this)
                .setMessage(AppResources.StringIds.msgConfirmDiscard)
                .setPositiveButton(AppResources.StringIds.btnYes, listener)
                .setNegativeButton(AppResources.StringIds.btnNo, listener)
                .show();
    }

    @Override
    public void onBackPressed() {
        if (required)
            AppUtils.showMessage(QuestionYesNo.this, getString(AppResources.StringIds.msgFieldRequired));
        else {
            Intent i = new Intent();
            // Back on an optional question returns "Not Answered" with RESULT_OK.
            i.putExtra("response", "Not Answered");
            setResult(RESULT_OK, i);
            QuestionYesNo.this.finish(); // same thing as the back button
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.layoutYesNo);

        boolean attached;
        String containerType;

        // read parameters from module.
        Intent intent = getIntent();
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);

        RadioGroup optionsGroup = findViewById(AppResources.ViewIds.optionsGroup);
        RadioButton yesButton = findViewById(AppResources.ViewIds.yesRadio);
        RadioButton noButton = findViewById(AppResources.ViewIds.noRadio);
        RadioButton naButton = findViewById(AppResources.ViewIds.naRadio);
        TextView title = findViewById(AppResources.ViewIds.questionTitle);
        submitButton = findViewById(AppResources.ViewIds.submitButton);
        ImageButton attachFile = findViewById(AppResources.ViewIds.attachButton);
        attached = intent.getBooleanExtra("attached", false);

        // Apply Theme
        AppConfig.ThemeHelper.applyTextStyle(QuestionYesNo.this,
                new View[]{yesButton, noButton, naButton, title});
        AppConfig.ThemeHelper.applyButtonStyle(QuestionYesNo.this,
                new View[]{attachFile, submitButton}, true);

        title.setText(TextFormatter.format(intent.getStringExtra("questionText")));

        String questionOptions = intent.getStringExtra("question_options");

        // An exact match is needed; other option strings leave N/A in its layout default state.
        if ("ALLOW_NA".equals(questionOptions))
            naButton.setVisibility(View.VISIBLE);

        attachFile.setVisibility(View.GONE);
        if ("Checklist".equals(containerType) && AppConfig.checklistEnabled && !attached)
            attachFile.setVisibility(View.VISIBLE);
        else if ("incident".equals(containerType) && AppConfig.incidentEnabled)
            attachFile.setVisibility(View.VISIBLE);

        // Event Listeners
        optionsGroup.setOnCheckedChangeListener(this::onAnswerChanged);
        submitButton.setOnClickListener(this::submitAnswer);
        attachFile.setOnClickListener(this::showDiscardDialog);
    }
}
