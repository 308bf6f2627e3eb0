/*
 * Shows a group of questions fetched from the server by slug, then checks and stores their answers
 * locally before returning to the caller. onCreate reads the container identifiers and the slug
 * from the starting intent, shows a progress dialog and queues a GET request whose response and
 * error listeners both receive that dialog. submitAnswers relies on questionCount and
 * questionTypes having been filled and on each question fragment being added under the tag
 * "Fragment" plus its index. It works in two passes: the first stops at the first required
 * question left unanswered, and the second saves one database row per question and finishes with
 * the result "MULTI".
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Date;
import java.util.List;

public class MultipleQuestionsActivity extends Activity {

    /**
     * Appended to each saved row as "question-group:" plus this value, so rows from one group can
     * be told apart.
     */
    String questionGroup;
    /**
     * Indexed in step with the fragment tags: entry i names the fragment type stored under
     * "Fragment" + i.
     */
    List<String> questionTypes;
    /**
     * Starts at 0, so submitting before it is set saves nothing and finishes the activity straight
     * away.
     */
    Integer questionCount = 0;

    private String containerType;
    private String containerId;
    private String localId;

    public void submitAnswers(){
        //loop through questions and double check that all required answers were answered
        FragmentManager fm = getFragmentManager();
        // Validation pass only; because every early return happens here, a missing required answer
        // leaves nothing saved.
        for (int i = 0; i < questionCount; i++) {
            Fragment f = fm.findFragmentByTag("Fragment"+i);
            // A type not matching one of the three names is skipped here; in the save pass it
            // still yields a row with questionId "-1", an empty answer and empty photo paths.
            switch (questionTypes.get(i)) {
                case "QuestionFragmentYesNo":
                    YesNoQuestionFragment yNf = (YesNoQuestionFragment)f;
                    if (yNf.getAnswer() == null && yNf.required)
                    {
                        Toast.makeText(this, "Please complete all required questions",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case "QuestionFragmentDropdown":
                    DropdownQuestionFragment dQf = (DropdownQuestionFragment)f;
                    if (dQf.getAnswer() == null && dQf.required) {
                        Toast.makeText(this, "Please complete all required questions",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case "QuestionFragmentYesNoComment":
                    YesNoCommentQuestionFragment yNcF = (YesNoCommentQuestionFragment)f;
                    if (yNcF.getAnswer() == null && yNcF.required) {
                        Toast.makeText(this, "Please complete all required questions",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
            }
        }

        for (int i = 0; i < questionCount; i++) {
            Fragment f = fm.findFragmentByTag("Fragment"+i);
            String answer = "";
            String photoPaths = "";
            String questionId = "-1";
            switch (questionTypes.get(i)) {
                case "QuestionFragmentYesNo":
                    YesNoQuestionFragment yNf = (YesNoQuestionFragment)f;
                    // Optional questions left blank are stored as the text "Not Answered" rather
                    // than as null.
                    answer = (yNf.getAnswer() == null) ? "Not Answered" : yNf.getAnswer();
                    photoPaths = yNf.getPhotoPaths();
                    questionId = yNf.questionId;
                    Log.d(AppConfig.TAG, answer);
                    break;
                case "QuestionFragmentDropdown":
                    DropdownQuestionFragment dQf = (DropdownQuestionFragment)f;
                    answer = (dQf.getAnswer() == null) ? "Not Answered" : dQf.getAnswer();
                    photoPaths = dQf.getPhotoPaths();
                    questionId = dQf.questionId;
                    Log.d(AppConfig.TAG, answer);
                    break;
                case "QuestionFragmentYesNoComment":
                    YesNoCommentQuestionFragment yNcF = (YesNoCommentQuestionFragment)f;
                    answer = (yNcF.getAnswer() == null) ? "Not Answered" : yNcF.getAnswer();
                    photoPaths = yNcF.getPhotoPaths();
                    questionId = yNcF.questionId;
                    Log.d(AppConfig.TAG, answer);
                    break;
            }
            if (answer != null)
            {
                String savedAt = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
                // A database helper is opened and closed once per question, not once per submit.
                ChecklistDatabase db = new ChecklistDatabase(this);
                db.saveAnswer(savedAt, AppConfig.deviceId.toString(), AppConfig.userId.toString(),
                        containerType, localId, containerId, "text", questionId, answer, photoPaths, "question-group:" + questionGroup);
                db.close();
            }
        }
        // The caller gets "MULTI" instead of an answer, since every answer has already been
        // written to the database here.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("response","MULTI");
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key never leaves this screen; only the
        // in-app controls do.
        Toast toast = Toast.makeText(this, "Please use the in application navigation", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 20,400 ); // you can define position and set offset
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_questions);

        //Get the intent that was used to start this activity
        Intent loginIntent = getIntent();
        // Any of these extras may be null if the caller omitted it; they are passed unchanged into
        // every saved row.
        this.containerType = loginIntent.getStringExtra("container_type");
        this.containerId = loginIntent.getStringExtra("container_id");
        this.localId = loginIntent.getStringExtra("local_id");
        final String questionOptions = loginIntent.getStringExtra("question_options");

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Getting questions...");
        pd.show();

        //Setup the listeners
        Response.Listener<String> questionGroupResponse = new QuestionGroupResponseListener(this, pd);
        Response.ErrorListener questionGroupError = new QuestionGroupErrorListener(this, pd);

        //Instantiate the RequestQueue
        RequestQueue questionGroupRequestQueue = Volley.newRequestQueue(this);
        // With a slug of "abc" the request goes to baseUrl followed by
        // "api/question-group.json/slug/abc".
        StringRequest questionGroupRequest = new StringRequest(Request.Method.GET, AppConfig.baseUrl + "api/question-group.json/slug/" + questionOptions,
                questionGroupResponse, questionGroupError);
        questionGroupRequestQueue.add(questionGroupRequest);

        //bind actions
        Button submitButton = (Button) findViewById(R.id.submit);

        // The listener holds this activity, and submitting goes through it.
        submitButton.setOnClickListener(new SubmitButtonListener(this));

    }

}
