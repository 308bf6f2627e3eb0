/*
 * Runs a checklist fetched by slug one question at a time, opening a screen chosen by each
 * question's type and routing on the answer it returns. onCreate reads the slug, container and
 * instance ids from the launching intent and sends a request whose response and error listeners
 * receive this activity and the progress dialog. showQuestion launches the question at
 * questionIndex and moves the index past it. onActivityResult matches the returned answer against
 * that question's conditional_routing: it moves on, forks to another checklist with or without
 * coming back, or shows the same question again. When the index reaches the question count,
 * completeChecklist records completion for the container and opens the result screen.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is where we house the list of checklist questions
 */
public class ForkedQuestionsActivity extends Activity {

    /**
     * Package-private so other classes in the package can reach it; showQuestion turns it red with
     * the server error text when a question object lacks a field.
     */
    TextView debugView;
    private TextView statusView;

    /**
     * Only read here, as the second value of the questions_count status text in onActivityResult.
     */
    String countLabel;

    /**
     * Position of the next question to show. showQuestion increments it before launching, so while
     * a question screen is open it equals that question's position plus one.
     */
    private Integer questionIndex = 0;
    /**
     * Array of question objects, each read with string fields question_type_id, question, options,
     * question_id, required and conditional_routing; it is never assigned in this class, and
     * showQuestion does nothing while it is null.
     */
    JSONArray questions;
    /**
     * Routing rule of the question most recently launched: comma-separated key:value pairs that
     * onActivityResult reads once that screen returns.
     */
    private String conditionalRouting;

    /**
     * These three ids come from the launching intent and are passed to every question screen and
     * forked checklist, so answers stay attached to the same container.
     */
    private String instanceId;
    private String container;
    private String localInstanceId;


    /**
     * Sends the question's id, text, options, container ids and a required flag to its screen. The
     * request code is the index after incrementing, so the first question comes back with code 1
     * and the second with code 2. A missing JSON field is caught, logged and shown as a server
     * error.
     */
    void showQuestion() {
        if (questions != null) {
            try {

                int counter = questionIndex;
                JSONObject question = questions.getJSONObject(counter);
                String type = question.getString("question_type_id");
                String questionText = question.getString("question");
                String options = question.getString("options");
                String questionId = question.getString("question_id");
                String required = question.getString("required");
                // Kept in a field because the routing is only applied later, in onActivityResult,
                // after the question screen has returned.
                conditionalRouting = question.getString("conditional_routing");

                Log.d(AppConfig.TAG, "QUESTION: " + questionId + " OPTS: " + options);

                Intent questionIntent = null;

                // Maps the type code to its screen, for example "1" yes/no, "4" photo, "8"
                // signature and "12" information; "99" opens MultipleQuestionsActivity.
                switch (type) {
                    case "1": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionYesNo.class); break;
                    }
                    case "2": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionCheckbox.class); break;
                    }
                    case "3": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionDropDown.class); break;
                    }
                    case "4": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionPhoto.class); break;
                    }
                    case "5": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionBarcode.class); break;
                    }
                    case "6": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionText.class); break;
                    }
                    case "7": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionNFC.class); break;
                    }
                    case "8": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionSignature.class); break;
                    }
                    case "9": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionYesNoComment.class); break;
                    }
                    case "10": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, OCRQuestion.class); break;
                    }
                    case "11": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionVoiceNote.class); break;
                    }
                    case "12": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, QuestionInformation.class); break;
                    }
                    case "99": {
                        questionIntent = new Intent(ForkedQuestionsActivity.this, MultipleQuestionsActivity.class); break;
                    }

                }

                // Incrementing before launch means advance sees the count of questions already
                // shown when this one returns.
                questionIndex++;

                if (questionIntent != null) {

                    questionIntent.putExtra("question_id", questionId);
                    questionIntent.putExtra("question_text", questionText);
                    questionIntent.putExtra("question_options", options);

                    questionIntent.putExtra("container_type", container);
                    questionIntent.putExtra("container_id", instanceId);
                    questionIntent.putExtra("local_id", localInstanceId);

                    // Only the exact string "1" marks a question required; any other value, such
                    // as "0" or "true", is sent as false.
                    if (required.equals("1"))
                        questionIntent.putExtra("required", true);
                    else
                        questionIntent.putExtra("required", false);

                    startActivityForResult(questionIntent, questionIndex);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                debugView.setTextColor(Color.RED);
                debugView.setText(R.string.server_error);
            }
        }
    }


    /**
     * An "incident" container is completed in IncidentDatabase by local id, and a "Checklist"
     * container gets a Completed status row with the time and AppConfig coordinates. The
     * comparisons are case-sensitive, and any other container writes nothing. Every path then
     * opens ResultActivity with a success message and finishes this activity.
     */
    public void completeChecklist() {
        if (container.equals("incident")) {
            IncidentDatabase incidentDatabase = new IncidentDatabase(this);
            incidentDatabase.completeIncident(localInstanceId);
            incidentDatabase.close();
        } else if (container.equals("Checklist")) {
            // The kk pattern is the 1 to 24 hour field, giving text such as 2020-01-01 24:05:00
            // just after midnight.
            String formattedDate = android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
            ChecklistDatabase checklistDatabase = new ChecklistDatabase(this);
            checklistDatabase.saveStatus(formattedDate, AppConfig.latitude.toString(), AppConfig.longitude.toString(), container, instanceId, "Completed");
            checklistDatabase.close();
        }

        Intent certificateIntent = new Intent(ForkedQuestionsActivity.this, ResultActivity.class);
        certificateIntent.putExtra("state", "success");
        certificateIntent.putExtra("message", "Checklist completed!");
        startActivity(certificateIntent);
        finish();
    }

    /**
     * With three questions, when the third returns questionIndex is 3, equal to the length, so
     * completeChecklist runs instead of showQuestion.
     */
    public void advance() {
        if (questions.length() == questionIndex)
            completeChecklist();
        else
            showQuestion();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        String responseRaw;

        Log.d(AppConfig.TAG, "FORKED QUESTIONS: Result Code: " + resultCode + " RequestCode: " + requestCode);

        // The responseRaw extra is preferred and response is the fallback; a result without an
        // intent gives a null answer, which matches no route key.
        if (intent == null)
            responseRaw = null;
        else if (intent.getStringExtra("responseRaw") == null)
            responseRaw = intent.getStringExtra("response");
        else
            responseRaw = intent.getStringExtra("responseRaw");

        String type = intent == null ? null : intent.getStringExtra("type");

        Log.e(AppConfig.TAG, "Result Code: " + resultCode + " RequestCode: " + requestCode + " Response: " + responseRaw);
        Log.e(AppConfig.TAG, "Counter: " + questionIndex + " Num Questions: " + questions.length() + " Conditional routing: " + conditionalRouting);

        // The first value is questionIndex, the number of questions launched so far.
        statusView.setText(getApplicationContext().getString(R.string.questions_count, questionIndex.toString(), countLabel));

        // A question screen that returns 9999 ends this activity.
        if (resultCode == 9999)
            finish();
        // Codes 1000 and 2000 are the returns from the LaunchChecklistReturn and
        // LaunchChecklistReturnNext forks started below. 1000 shows the question that forked again
        // and 2000 moves on. Any other OK result is the answer to a question started by
        // showQuestion.
        if (resultCode == RESULT_OK && requestCode == 1000) {
            questionIndex--; // Decrease the question counter to show the same question as before
            showQuestion();
        } else if (resultCode == RESULT_OK && requestCode == 2000) {
            advance();
        } else if (resultCode == RESULT_OK) {

            // A task was done, lets go to the next step of the checklist

            if (conditionalRouting == null ||conditionalRouting.equals("")) {
                advance();
                return;
            }

            // Each pair whose key equals the answer sets the fork slug, and an Action pair sets
            // how it opens; a later match overwrites an earlier one. Example:
            // "Yes:a,No:b,Action:LaunchChecklistReturnNext" with answer "No" gives fork b, opened
            // so that the flow returns to the next question.
            String[] routes = conditionalRouting.split(",");

            String fork = "";
            String action = "LaunchChecklist"; // Default value

            for (String route : routes) {
                String[] deconstructed = route.split(":");

                if (deconstructed[0] != null && deconstructed[0].equals("Action")) {
                    if (deconstructed[1] != null)
                        action = deconstructed[1];
                }

                if (deconstructed[0] != null && deconstructed[0].equals(responseRaw)) {
                    if (deconstructed[1] != null)
                        fork = deconstructed[1];
                }
            }

            // Lookup the NFC Slug
            if (type != null && type.equals("NFC")) {
                // For NFC answers the slug comes from NfcTagDatabase, keyed by the scanned value,
                // and replaces any fork found in the route list.
                NfcTagDatabase nfcTagDatabase = new NfcTagDatabase(getApplicationContext());
                fork = nfcTagDatabase.getSlug(responseRaw);
                nfcTagDatabase.close();
            }

            // No fork?
            if (fork.equals("")) {
                // An answer that matches no route moves on to the next question, whatever the
                // Action pair says.
                advance();
                return;
            }

            switch (action) {
                case "LaunchChecklist": {
                    Log.d(AppConfig.TAG, "Forking to: " + fork + ", NOT returning. +++ " + container + "++" + localInstanceId);
                    // Launch the checklist, but do not return to the parent
                    Intent checklistIntent = new Intent(ForkedQuestionsActivity.this, ForkedQuestionsActivity.class);
                    // The new ForkedQuestionsActivity gets the same container ids and starts right
                    // away, and this one finishes, so the rest of this checklist is dropped and
                    // the forked run handles completion.
                    checklistIntent.putExtra("slug", fork);
                    checklistIntent.putExtra("container", container);
                    checklistIntent.putExtra("instance_id", instanceId);
                    checklistIntent.putExtra("local_instance_id", localInstanceId);
                    checklistIntent.putExtra("auto_start", true);
                    finish();
                    startActivity(checklistIntent);
                    break;
                }
                case "LaunchChecklistReturn": {
                    Log.d(AppConfig.TAG, "Forking to: " + fork + ", returning to the same question");

                    // The fork runs in AttachedQuestionsActivity with returnSilent set; its result
                    // comes back as code 1000, which shows this question again.
                    Intent checklistIntent = new Intent(ForkedQuestionsActivity.this, AttachedQuestionsActivity.class);
                    checklistIntent.putExtra("container", container);
                    checklistIntent.putExtra("instance_id", instanceId);
                    checklistIntent.putExtra("local_instance_id", localInstanceId);
                    checklistIntent.putExtra("returnSilent", true);
                    checklistIntent.putExtra("slug", fork);

                    startActivityForResult(checklistIntent, 1000);
                    break;
                }
                case "LaunchChecklistReturnNext": {
                    Log.d(AppConfig.TAG, "Forking to: " + fork + ", returning to next question.");

                    // The same launch as above, but result code 2000 makes onActivityResult
                    // continue with the next question.
                    Intent checklistIntent = new Intent(ForkedQuestionsActivity.this, AttachedQuestionsActivity.class);
                    checklistIntent.putExtra("container", container);
                    checklistIntent.putExtra("instance_id", instanceId);
                    checklistIntent.putExtra("local_instance_id", localInstanceId);
                    checklistIntent.putExtra("returnSilent", true);
                    checklistIntent.putExtra("slug", fork);

                    startActivityForResult(checklistIntent, 2000);
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attached_questions);

        debugView = (TextView) findViewById(R.id.debug);
        // Status text is updated in onActivityResult after each question returns.
        statusView = (TextView) findViewById(R.id.status);
        Button exitButton = (Button) findViewById(R.id.exit);

        Intent intent = getIntent();
        String slug = intent.getStringExtra("slug");

        instanceId = intent.getStringExtra("instance_id");
        container = intent.getStringExtra("container");
        localInstanceId = intent.getStringExtra("local_instance_id");

        Log.d(AppConfig.TAG, "FORKED ATTACHED TO: " + container + " WITH LOCAL ID: " + localInstanceId + " Container ID: " + instanceId);

        b.a.b.r requestQueue;
        // The dialog is shown before the request is sent and is handed to both the response and
        // the error listener.
        ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.setMessage("Fetching Questions...");
        progressBar.show();

        // The checklist is requested by appending the slug from the intent to the
        // api/v2/device/checklist.json/ path on AppConfig.serverUrl.
        String url = AppConfig.serverUrl + "api/v2/device/checklist.json/" + slug;

        requestQueue = b.a.b.a.q.a(this);
        ChecklistRequest2 jsObjRequest = new ChecklistRequest2(this, 0, url, null, new ChecklistResponseListener2(this, progressBar), new ChecklistErrorListener2(this, progressBar));
        requestQueue.a(jsObjRequest);

        // The exit handler receives this activity so it can act on its state.
        exitButton.setOnClickListener(new ForkedExitClickListener(this));
    }
}
