/*
 * Shows a yes/no question with a comment box, taking the question text and its identifiers from
 * the launching intent, and saves one response when the user submits. Picking a radio button
 * records "Yes" or "No" and shows the submit button. Submit timestamps the answer, writes it with
 * the session's user and session ids through ResponseStore, closes the store and finishes. If the
 * intent marks the question required, the back button shows a toast instead of leaving.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class YesNoCommentQuestion extends Activity {

    /**
     * Stays false until onCreate reads the "required" extra, and onBackPressed checks it on each
     * back press.
     */
    private Boolean required = false;

    @Override
    public void onBackPressed() {
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP,20,400);
            toast.show();
        } else {
            super.onBackPressed();
        }
    }
    
    private String questionId, containerType, containerId;
    private String localId;
    private EditText commentField;
    private Button submitButton;
    private String answer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yes_no_comment_question);

        Intent intent = getIntent();

        String questionText = intent.getStringExtra("question_text");
        questionId = intent.getStringExtra("question_id");
        containerType = intent.getStringExtra("container_type");        
        containerId = intent.getStringExtra("container_id");        
        localId = intent.getStringExtra("local_id");        
        // A missing "required" extra leaves the question optional.
        required = intent.getBooleanExtra("required",false);


        RadioGroup yes_no = (RadioGroup) findViewById(R.id.radio_yes_no);
        TextView text = (TextView) findViewById(R.id.question_text);
        commentField = (EditText) findViewById(R.id.comment);
        submitButton = (Button) findViewById(R.id.submit);
        text.setText(questionText);


        yes_no.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Submit becomes visible on any change of choice, even before the switch decides
                // the answer.
                submitButton.setVisibility(View.VISIBLE);
                // A checked id matching neither button leaves the previous answer unchanged.
                switch(checkedId){
                    case R.id.radio_yes: 
                        answer = "Yes"; 
                        break;
                    case R.id.radio_no: 
                        answer = "No"; 
                        break;
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String s;
                java.util.Date date = new java.util.Date();
                s = DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString() ;
                ResponseStore r = new ResponseStore(YesNoCommentQuestion.this);

                // The saved value joins choice and comment, so "Yes" with "roof leaks" becomes
                // "Yes - roof leaks", and an empty comment gives "Yes - ".
                r.saveResponse(
                    s,
                    SessionInfo.userId.toString(),
                    SessionInfo.sessionId.toString(),
                    containerType,
                    localId,
                    containerId,
                    "text",
                    questionId,
                    answer + " - " + commentField.getText()
                );

                // The store is closed after saving and before finish() ends the screen.
                r.close();

                finish();
            }
        });

    }

}
