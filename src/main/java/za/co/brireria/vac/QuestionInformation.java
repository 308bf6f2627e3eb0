/*
 * Shows a piece of information, passed in the question_options extra, under the question text,
 * together with a radio group and a submit button. Radio changes go to RadioChangeListener and
 * submission goes to InformationSubmitListener, both built with this activity. What they share is
 * the id fields read in onCreate. Pressing Back stores "Not Answered" unless the question is
 * required.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class QuestionInformation extends Activity {
    String answer;
    Button submitButton;
    String questionId;
    String containerType;
    String containerId;
    String localId;
    private Boolean required = false;

    @Override
    public void onBackPressed() {
        // Back is blocked for required questions with a toast near the top. Otherwise a "Not
        // Answered" row is written and returned with RESULT_OK, so the caller can move on.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            String currentDateTimeString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ChecklistDatabase cdb = new ChecklistDatabase(this);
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
        setContentView(R.layout.activity_question_information);

        Intent intent = getIntent();

        String questionTextString = intent.getStringExtra("question_text");
        questionId = intent.getStringExtra("question_id");
        // Here question_options carries the text shown as information, not a list of options.
        String informationString = intent.getStringExtra("question_options");
        containerType = intent.getStringExtra("container_type");
        containerId = intent.getStringExtra("container_id");
        localId = intent.getStringExtra("local_id");
        required = intent.getBooleanExtra("required", false);

        RadioGroup responseButtons = (RadioGroup) findViewById(R.id.radio_yes_no);

        TextView questionText = (TextView) findViewById(R.id.question_text);
        TextView informationText = (TextView) findViewById(R.id.information_text);

        submitButton = (Button) findViewById(R.id.submit);

        questionText.setText(questionTextString);
        informationText.setText(informationString);

        responseButtons.setOnCheckedChangeListener(new RadioChangeListener(this));
        submitButton.setOnClickListener(new InformationSubmitListener(this));
    }
}
