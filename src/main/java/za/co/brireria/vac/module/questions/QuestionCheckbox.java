/*
 * Shows one multiple-choice question as a column of checkboxes, one per comma-separated option
 * from the launching Intent, and returns the chosen options to the caller. onCreate builds each
 * checkbox with its list index as its view id, and a click listener copies its checked state into
 * selections at that index. Submit runs buildResponse and returns the joined choices with
 * RESULT_OK. The undo button asks for confirmation and returns the same choices with result code
 * 5000. Back returns "Not Answered" unless the question is required.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Html;

public class QuestionCheckbox extends Activity {

    /**
     * After buildResponse this holds each chosen option preceded by ", ", or is empty when nothing
     * is checked; callers strip the first two characters before returning it.
     */
    private String response = "";
    private Boolean required = false;
    List<String> options;
    Button submitButton;
    /**
     * Indexed by checkbox view id, which equals the option's position in options.
     */
    private Boolean selections[];


    public View.OnClickListener createOptionClickListener(final CheckBox cb) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown on any click, including an uncheck, so submit can still be pressed with
                // nothing selected; the empty check in the submit listener handles that.
                submitButton.setVisibility(View.VISIBLE);
                // Indexing by getId works only because onCreate gives each checkbox its list
                // position as id.
                selections[cb.getId()] = cb.isChecked();

            }
        };
    }

    /**
     * Options are appended in list order, not click order. For options [A, B, C] with C and A
     * checked, the result is ", A, C", which becomes "A, C" after substring(2).
     */
    public void buildResponse() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            if (selections[i]) {
                sb.append(", ");
                sb.append(options.get(i));
            }
        }
        response = sb.toString();
    }

    @Override
    public void onBackPressed() {
        if (required) {
            Util.toastie(this, getString(R.string.requiredQuestionMessage));
        } else {
            response = "Not Answered";
            Intent replyIntent = new Intent();
            replyIntent.putExtra("response", response);
            setResult(RESULT_OK, replyIntent);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_checkbox);

        Intent intent = getIntent();
        String test_folder = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);

        TextView questionText = (TextView) findViewById(R.id.questionText);
        ImageButton undoButton = (ImageButton) findViewById(R.id.undoButton);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.container);
        submitButton = (Button) findViewById(R.id.submitButton);

        boolean issueExists = intent.getBooleanExtra("attached", false);

        questionText.setText(Html.decode(intent.getStringExtra("questionText")));

        Config.THEME.setButtonStates(this, new View[]{undoButton, submitButton}, true);

        undoButton.setVisibility(View.GONE);

        // A checklist shows undo only when saving is allowed and no issue is attached; an incident
        // needs only its saving flag.
        if ("Checklist".equals(test_folder) && Config.CHECKLIST_ALLOW_SAVING && !issueExists) {
            undoButton.setVisibility(View.VISIBLE);
        } else if ("Incident".equals(test_folder) && Config.INCIDENT_ALLOW_SAVING) {
            undoButton.setVisibility(View.VISIBLE);
        }

        // The regex also removes spaces around each comma, so "Red , Blue" gives [Red, Blue].
        options = Arrays.asList(Html.decode(intent.getStringExtra("question_options")).split("\\s*,\\s*"));

        for (int i = 0; i < options.size(); i++) {
            CheckBox cb = new CheckBox(this);
            cb.setId(i);
            cb.setText(options.get(i).trim());
            cb.setOnClickListener(createOptionClickListener(cb));

            Config.THEME.setTextColour(QuestionCheckbox.this, cb);

            linearLayout.addView(cb);
        }

        selections = new Boolean[options.size()];
        // A new Boolean array holds nulls, and unboxing one in buildResponse would throw, so every
        // slot starts at FALSE.
        Arrays.fill(selections, Boolean.FALSE);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildResponse();
                if (!response.isEmpty()) {
                    Intent replyIntent = new Intent();
                    replyIntent.putExtra("response", response.substring(2));
                    setResult(RESULT_OK, replyIntent);
                    finish();
                } else {
                    Util.toastie(QuestionCheckbox.this, getString(R.string.selectOneOption));
                }

            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(v);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The checkboxes get their checked state back here, so selections is brought in line.
        for (int i = 0; i < selections.length; i++) {
            // findViewById(i) works because onCreate has already run, giving the checkboxes ids 0
            // to n-1 and sizing selections.
            selections[i] = ((CheckBox) findViewById(i)).isChecked();
        }
    }

    private void showConfirmDialog(View v) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    buildResponse();
                    Intent replyIntent = new Intent();
                    // When nothing is checked, response is empty and substring(2) would throw, so
                    // an empty string is sent instead.
                    replyIntent.putExtra("response", (!"".equals(response) ? response.substring(2) : ""));
                    // Code 5000 instead of RESULT_OK lets the caller tell this path apart from a
                    // normal submit.
                    setResult(5000, replyIntent);
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        };

        new AlertDialog.Builder(this).setMessage(R.string.confirmSubmitMessage).setPositiveButton(R.string.yesButton, dialogClickListener)
                .setNegativeButton(R.string.noButton, dialogClickListener).show();
    }

}
