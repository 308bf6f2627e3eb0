/*
 * Shows a question whose answer is picked from a spinner filled with the comma-separated options
 * from the intent. Selection goes to DropDownSelectListener and submission to
 * DropDownSubmitListener, each built with this activity. onCreate only reads the intent extras
 * into fields and wires up the views. Pressing Back on a non-required question stores "Not
 * Answered" with the same ids and returns it with RESULT_OK.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class QuestionDropDown extends Activity {
    Button submitButton;
    Spinner optionsSpinner;
    String questionId;
    String containerType;
    String containerId;
    String localId;
    private Boolean required = false;

    @Override
    public void onBackPressed() {
        // Required questions cannot be skipped with Back: a toast appears near the top and the
        // activity stays open.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            String currentDateTimeString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ChecklistDatabase cdb = new ChecklistDatabase(this);
            // A skipped question still gets a row, so it is stored as unanswered instead of having
            // no entry.
            cdb.insertResponse(currentDateTimeString,AppConfig.checklistId.toString(), AppConfig.userId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            cdb.close();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_down_question);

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
        optionsSpinner = (Spinner) findViewById(R.id.ddl_options);

        questionText.setText(questionTextString);

        // Populate the spinner
        List<String> optionsList;
        // Whitespace around the commas is trimmed, so "Red, Green ,Blue" gives "Red", "Green" and
        // "Blue", in the order the spinner lists them.
        optionsList = Arrays.asList(questionOptionsString.split("\\s*,\\s*"));
        // simple_spinner_dropdown_item is the platform layout used for each row of the open list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, optionsList);
        optionsSpinner.setAdapter(adapter);
        optionsSpinner.setOnItemSelectedListener(new DropDownSelectListener(this));

        submitButton.setOnClickListener(new DropDownSubmitListener(this));
    }
}
