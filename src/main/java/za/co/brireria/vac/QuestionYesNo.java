/*
 * Asks a yes/no question, with an optional not-applicable choice, for one checklist question. The
 * radio group and submit listeners get this activity and use its answer and submitButton fields.
 * Back either blocks leaving a required question or saves "Not Answered".
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class QuestionYesNo extends Activity {
    String containerType;
    String containerId;
    String questionId;
    String localId;
    Button submitButton;
    /**
     * Holds the answer text; Back sets it to "Not Answered" before saving.
     */
    String answer;
    private Boolean required = false;

    @Override
    public void onBackPressed() {
        // A required question cannot be left with Back: the toast is shown and nothing is stored.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Set in the field too, so the saved value, the returned extra and the field all
            // match.
            answer = "Not Answered";
            // Store response
            String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ChecklistDatabase cldb = new ChecklistDatabase(this);
            // Stored with type "text"; the helper is closed right after the save.
            cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "text", questionId, answer, "", "");
            cldb.close();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", answer);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yes_no_question);
        Intent extras = getIntent();
        String questionText = extras.getStringExtra("question_text");
        String questionOptions;
        questionId = extras.getStringExtra("question_id");
        questionOptions = extras.getStringExtra("question_options");
        containerType = extras.getStringExtra("container_type");
        containerId = extras.getStringExtra("container_id");
        localId = extras.getStringExtra("local_id");
        required = extras.getBooleanExtra("required", false);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_yes_no);
        RadioButton naButton = (RadioButton) findViewById(R.id.radio_na);
        TextView textText = (TextView) findViewById(R.id.question_text);
        submitButton = (Button) findViewById(R.id.submit);

        textText.setText(questionText);
        // The not-applicable button is shown only when the option is exactly "ALLOW_NA"; otherwise
        // it keeps the visibility set in the layout.
        if (questionOptions.equals("ALLOW_NA")) {
            naButton.setVisibility(View.VISIBLE);
        }

        // Set the radio button listener
        radioGroup.setOnCheckedChangeListener(new YesNoCheckedListener(this));

        // Set the submit listener
        submitButton.setOnClickListener(new YesNoSubmitListener(this));

    }

}
