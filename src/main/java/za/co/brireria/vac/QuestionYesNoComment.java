/*
 * Asks a yes/no question with a free-text comment field and an optional not-applicable choice. The
 * radio and submit listeners get this activity and use its answer, commentField and submitButton
 * fields. Back either blocks leaving a required question or saves "Not Answered" without reading
 * the comment.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class QuestionYesNoComment extends Activity {
    EditText commentField;
    String containerType;
    String containerId;
    String questionId;
    String localId;
    Button submitButton;
    String answer;
    private Boolean required = false;


    @Override
    public void onBackPressed() {
        // A required question cannot be left with Back: the toast is shown and nothing is stored.
        if(required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Store response
            String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ChecklistDatabase cldb = new ChecklistDatabase(this);
            // Any typed comment is discarded; only "Not Answered" with type "text" is stored, and
            // RESULT_OK is returned.
            cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            cldb.close();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("response","Not Answered");
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yes_no_comment_question);
        Intent extras = getIntent();
        String questionText = extras.getStringExtra("question_text");
        String questionOptions;
        questionId = extras.getStringExtra("question_id");
        questionOptions = extras.getStringExtra("question_options");
        containerType = extras.getStringExtra("container_type");
        containerId = extras.getStringExtra("container_id");
        localId = extras.getStringExtra("local_id");
        required = extras.getBooleanExtra("required",false);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_yes_no);
        RadioButton naButton = (RadioButton) findViewById(R.id.radio_na);
        TextView textText = (TextView) findViewById(R.id.question_text);
        commentField = (EditText) findViewById(R.id.comment);
        submitButton = (Button) findViewById(R.id.submit);

        textText.setText(questionText);
        // The not-applicable button is shown only for exactly "ALLOW_NA"; any other option keeps
        // the layout's visibility.
        if(questionOptions.equals("ALLOW_NA")) {
            naButton.setVisibility(View.VISIBLE);
        }

        // Set the radio button listener
        radioGroup.setOnCheckedChangeListener(new CommentCheckedListener(this));

        // Set the submit listener
        submitButton.setOnClickListener(new CommentSubmitListener(this));

    }

}
