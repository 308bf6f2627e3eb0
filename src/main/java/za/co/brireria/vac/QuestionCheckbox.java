/*
 * Shows a question as one checkbox per comma-separated option and tracks which are ticked in
 * checkedStates, one entry per option in the same order. Each checkbox gets a
 * CheckBoxClickListener from checkBoxListener, and the submit button gets a
 * CheckboxSubmitListener; both are built with this activity. Pressing Back on a non-required
 * question stores "Not Answered" in ChecklistDatabase and returns it as the result.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class QuestionCheckbox extends Activity {
    String response = "";
    Button submitButton;
    String questionId;
    String containerType;
    String containerId;
    String localId;
    List<String> options;
    /**
     * Same length and order as options, with every entry false after onCreate. Arrays.fill is
     * needed because a new Boolean[] holds nulls.
     */
    Boolean[] checkedStates;
    private Boolean required = false;

    public View.OnClickListener checkBoxListener(CheckBox checkBox) {
        return new CheckBoxClickListener(this, checkBox);
    }

    @Override
    public void onBackPressed() {
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Overwrites response so that the stored row and the returned extra both carry "Not
            // Answered", whatever boxes were ticked.
            response = "Not Answered";
            String currentDateTimeString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ChecklistDatabase cdb = new ChecklistDatabase(this);
            cdb.insertResponse(currentDateTimeString, AppConfig.checklistId.toString(), AppConfig.userId.toString(), containerType, localId, containerId, "text", questionId, response, "", "");
            cdb.close();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", response);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkbox_question);

        Intent intent = getIntent();

        String questionTextString = intent.getStringExtra("question_text");
        String questionOptionsString = intent.getStringExtra("question_options");
        questionId = intent.getStringExtra("question_id");
        containerType = intent.getStringExtra("container_type");
        containerId = intent.getStringExtra("container_id");
        localId = intent.getStringExtra("local_id");
        required = intent.getBooleanExtra("required", false);

        TextView questionText = (TextView) findViewById(R.id.question_text);

        submitButton = (Button) findViewById(R.id.submit);
        LinearLayout checkboxContainer = (LinearLayout) findViewById(R.id.checkbox_container);

        questionText.setText(questionTextString);
        // Split the comma-separated options
        options = Arrays.asList(questionOptionsString.split("\\s*,\\s*"));
        // Create checkboxes
        for (int i = 0; i < options.size(); i++) {
            CheckBox checkBox = new CheckBox(this);
            // The view id is the option's index, matching its position in options and
            // checkedStates.
            checkBox.setId(i);
            checkBox.setText(options.get(i));
            checkBox.setOnClickListener(checkBoxListener(checkBox));
            checkboxContainer.addView(checkBox);
        }

        // Allocated after the loop. No click can arrive before onCreate returns, so the listeners
        // never see it unset.
        checkedStates = new Boolean[options.size()];
        Arrays.fill(checkedStates, false);

        submitButton.setOnClickListener(new CheckboxSubmitListener(this));
    }
}
