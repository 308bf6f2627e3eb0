/*
 * Runs a checklist's questions one after another. fetchQuestions requests the question list for
 * the slug, and startNextQuestion opens the screen for the question at counter. onActivityResult
 * takes each answer and either moves on through continueOrComplete or forks to another checklist
 * named by that question's conditional routing. counter and conditionalRouting are shared state
 * that tie each result back to the question last launched. When counter reaches the number of
 * questions, completeChecklist records completion and either returns a silent result to a parent
 * instance of this activity or opens the result screen.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachedQuestionsActivity extends Activity {
    private String slug;
    private String instanceId;
    private String containerType;
    private String localId;
    /**
     * Routing string of the most recently launched question, overwritten on each launch, so
     * onActivityResult routes by the question whose result just came back.
     */
    private String conditionalRouting;
    /**
     * True when a parent instance started this one for a fork, so completion is handed back as a
     * result instead of being recorded.
     */
    private Boolean returnSilent;
    /**
     * Index of the next question to launch. startNextQuestion increments it before launching, so
     * after a launch it equals the 1-based position of the question on screen, which is also that
     * launch's request code.
     */
    private Integer counter = 0;
    private TextView statusView;

    JSONArray questions;
    String totalQuestions;

    TextView debugView;
    Button retryButton;

    void startNextQuestion() {

        // Nothing is launched while questions is still null.
        if (questions != null) {
            Log.d(AppConfig.TAG, "Questions JSON: " + questions);
            try {

                // getJSONObject throws JSONException when counter is past the end, and each
                // getString throws when its key is absent; both cases land in the catch below.
                JSONObject question = questions.getJSONObject(counter);
                String questionType = question.getString("question_type_id");
                String questionText = question.getString("question");
                String questionOptions = question.getString("options");
                String questionSlug = question.getString("question_id");
                String requiredRaw = question.getString("required");
                conditionalRouting = question.getString("conditional_routing");

                Log.d(AppConfig.TAG, "QUESTION: " + questionSlug + " OPTS: " + questionOptions);

                Intent intent = null;

                // A type id not listed here leaves intent null: counter still advances but no
                // screen opens, so no result arrives to continue the run.
                switch (questionType) {
                    case "1":
                        // Yes / No question
                        intent = new Intent(this, QuestionYesNo.class);
                        break;
                    case "2":
                        // Checkbox question
                        intent = new Intent(this, QuestionCheckbox.class);
                        break;
                    case "3":
                        // Dropdown question
                        intent = new Intent(this, QuestionDropDown.class);
                        break;
                    case "4":
                        // Photo question
                        intent = new Intent(this, QuestionPhoto.class);
                        break;
                    case "5":
                        // Barcode question
                        intent = new Intent(this, QuestionBarcode.class);
                        break;
                    case "6":
                        // Text Question
                        intent = new Intent(this, QuestionText.class);
                        break;
                    case "7":
                        // NFC question
                        intent = new Intent(this, QuestionNFC.class);
                        break;
                    case "8":
                        // Signature question
                        intent = new Intent(this, QuestionSignature.class);
                        break;
                    case "9":
                        // Yes / No question with comment
                        intent = new Intent(this, QuestionYesNoComment.class);
                        break;
                    case "10":
                        // OCR question
                        intent = new Intent(this, OCRQuestion.class);
                        break;
                    case "11":
                        // Voice note question
                        intent = new Intent(this, QuestionVoiceNote.class);
                        break;
                    case "12":
                        // Informative question
                        intent = new Intent(this, QuestionInformation.class);
                        break;
                    case "99":
                        // Multiple connected questions
                        intent = new Intent(this, MultipleQuestionsActivity.class);
                        break;
                }
                // Incremented before launching so the request code is 1-based; for the first
                // question counter goes from 0 to 1 and the question is started with request code
                // 1.
                counter++;


                if (intent != null) {
                    intent.putExtra("question_id", questionSlug);
                    intent.putExtra("question_text", questionText);
                    intent.putExtra("question_options", questionOptions);
                    intent.putExtra("container_type", containerType);
                    intent.putExtra("container_id", instanceId);
                    intent.putExtra("local_id", localId);

                    // Only the exact string "1" marks the question required; any other value, such
                    // as "0" or "true", sends false.
                    if (requiredRaw.equals("1")) {
                        intent.putExtra("required", true);
                    } else {
                        intent.putExtra("required", false);
                    }

                    startActivityForResult(intent, counter);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Shows the server error text in opaque red (ARGB 0xffff0000).
                debugView.setTextColor(0xffff0000);
                debugView.setText(R.string.server_error);
            }
        }
    }

    /**
     * Records completion according to the container type, except in a silent run for a parent;
     * other types only produce the result or navigation.
     */
    public void completeChecklist() {

        if (!returnSilent) switch (containerType) {
            case "Checklist" :

                // Completion is stored with the current time and the latitude and longitude
                // currently held in AppConfig.
                String dateRaw = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
                ChecklistDatabase dbCheck = new ChecklistDatabase(this);
                dbCheck.saveChecklistStatus(dateRaw, AppConfig.latitude.toString(), AppConfig.longitude.toString(), containerType, instanceId, "Completed");

                dbCheck.close();
                break;

            case "incident" :
                IncidentDatabase dbInc = new IncidentDatabase(this);
                // Incidents are completed by their local id rather than by instanceId.
                dbInc.completeIncident(localId);
                dbInc.close();
                break;
            default:
                break;
        }

        // A silent run hands RESULT_OK back to the parent instance, whose onActivityResult then
        // reloads or advances according to the request code it used (1000 or 2000).
        if (returnSilent) {
            Intent intent = new Intent();
            intent.putExtra("attachedChecklistCompleted", true);
            setResult(Activity.RESULT_OK, intent);
        } else {
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("state", "success");
            intent.putExtra("message", "Checklist completed");
            startActivity(intent);
        }
        // Finishes in both branches, so this screen leaves the back stack either way.
        finish();
    }

    void fetchQuestions() {

        // The same dialog is passed to both the response and error listeners along with this
        // activity.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Fetching Questions...");
        pd.show();

        b.a.b.r queue = b.a.b.a.q.a(this);

        // Example: a slug of abc requests AppConfig.baseUrl followed by
        // api/v2/device/checklist.json/abc.
        final String url = AppConfig.baseUrl + "api/v2/device/checklist.json/" + slug;
        // 0 is a GET request
        ChecklistRequest mpr = new ChecklistRequest(this, 0, url, null,
                new ChecklistResponseListener(this, pd), new ChecklistErrorListener(this, pd));
        queue.a(mpr);
    }

    public void continueOrComplete () {

        // counter equals the length only after the last question has been launched; with three
        // questions, the third launch leaves counter at 3, so its result completes the checklist.
        if (questions.length() == counter) {
            completeChecklist();
        } else {
            startNextQuestion();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A question activity closed without a result Intent is treated as having no extras.
        if (data == null) data = new Intent();
        // "responseRaw" takes precedence over "response" when present, and it is the value matched
        // against routing keys and NFC tags below.
        String responseRaw = data.getStringExtra("response");
        if (data.getStringExtra("responseRaw") != null) {
            responseRaw = data.getStringExtra("responseRaw");
        }

        String questionType = data.getStringExtra("type");

        Log.e(AppConfig.TAG,"Result Code: " + resultCode + " RequestCode: " + requestCode + " Response: " + responseRaw);
        Log.e(AppConfig.TAG,"Counter: " + counter + " Num Questions: " + questions.length() + " Conditional routing: " + conditionalRouting);
        // Shows progress as counter out of totalQuestions; counter already counts the question
        // whose result just arrived.
        statusView.setText(getApplicationContext().getString(R.string.questions_count, counter.toString(), totalQuestions));

        // 2000 is the request code of a LaunchChecklistReturnNext fork, so its success moves past
        // the question that forked.
        if (resultCode == Activity.RESULT_OK && requestCode == 2000 ) {
            continueOrComplete();
            return;
        }

        // A result code of 9999 from a child finishes this activity.
        if (resultCode == 9999) {
            finish();
        }

        // Reload the same question and move back the counter
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            // Example: the question at index 2 was launched with counter becoming 3, so counter
            // drops back to 2 and the relaunch sets it to 3 again.
            counter=counter-1;
            startNextQuestion();
            return;
        }

        // A cancelled or failed question neither advances nor forks; the run waits on this screen,
        // where the exit and retry buttons remain.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Build action map
        String action = "LaunchChecklist";
        // Routing is a comma-separated list of key:value pairs. An Action pair picks the fork
        // type, defaulting to LaunchChecklist, and a pair whose key equals the response names the
        // checklist slug. Example: "Action:LaunchChecklistReturn,yes:abc" with response yes gives
        // action LaunchChecklistReturn and slug abc; later matching pairs override earlier ones.
        String newChecklistSlug = "";

        if (conditionalRouting != null && !conditionalRouting.equals("")) {
            String maps[] = conditionalRouting.split(",");

            for (String map : maps) {
                String splitMap[] = map.split(":");
                if (splitMap[0] != null && splitMap[0].equals("Action") && splitMap[1] != null) {
                    action = splitMap[1];
                }

                if (splitMap[0] != null && splitMap[0].equals(responseRaw) && splitMap[1] != null) {
                    newChecklistSlug = splitMap[1];
                }

            }

            // For NFC answers the slug is looked up by the scanned tag
            if (questionType != null && !questionType.equals("") && questionType.equals("NFC") ) {
                // The looked-up slug replaces any slug found in the routing map, but this runs
                // only when the question has a non-empty routing string.
                NfcTagDatabase db = new NfcTagDatabase(getApplicationContext());
                newChecklistSlug = db.getSlugForTag(responseRaw);
                db.close();
            }

            // Do the fork
            if (!newChecklistSlug.equals("")) {
                // An action value not handled below launches nothing, yet the method still returns
                // without advancing.
                switch (action) {

                    case "LaunchChecklist":

                        Log.d(AppConfig.TAG,"Forking to: " + newChecklistSlug + ", NOT returning. +++ " + containerType + "++" + localId);

                        Intent intent;
                        intent = new Intent(this, ForkedQuestionsActivity.class);
                        intent.putExtra("slug", newChecklistSlug);
                        intent.putExtra("container", containerType);
                        intent.putExtra("instance_id", instanceId);
                        intent.putExtra("local_instance_id", localId);
                        intent.putExtra("auto_start", true);
                        // The forked checklist replaces this run: it is started without a request
                        // code, so no result comes back here and the remaining questions are
                        // dropped.
                        finish();
                        startActivity(intent);

                        break;

                    case "LaunchChecklistReturn":

                        Log.d(AppConfig.TAG,"Forking to: " + newChecklistSlug + ", returning to the same question");

                        Intent intentReturn;
                        intentReturn = new Intent(this, AttachedQuestionsActivity.class);
                        intentReturn.putExtra("container", containerType);
                        intentReturn.putExtra("instance_id", instanceId);
                        intentReturn.putExtra("local_instance_id", localId);
                        // The child instance, run silently, returns RESULT_OK from
                        // completeChecklist, which arrives here with request code 1000 and reloads
                        // the current question.
                        intentReturn.putExtra("returnSilent", true);
                        intentReturn.putExtra("slug", newChecklistSlug);

                        startActivityForResult(intentReturn, 1000);

                        break;

                    case "LaunchChecklistReturnNext":

                        Log.d(AppConfig.TAG,"Forking to: " + newChecklistSlug + ", returning to next question.");

                        Intent intentReturnNext;
                        intentReturnNext = new Intent(this, AttachedQuestionsActivity.class);
                        intentReturnNext.putExtra("container", containerType);
                        intentReturnNext.putExtra("instance_id", instanceId);
                        intentReturnNext.putExtra("local_instance_id", localId);
                        intentReturnNext.putExtra("returnSilent", true);
                        intentReturnNext.putExtra("slug", newChecklistSlug);

                        // The result comes back with request code 2000 and moves on to the next
                        // question.
                        startActivityForResult(intentReturnNext, 2000);

                        break;
                }
                return;
            }
        }
        // Routing is empty or no slug matched, so the run proceeds normally.
        continueOrComplete();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attached_questions);

        debugView = (TextView) findViewById(R.id.debug);
        statusView = (TextView) findViewById(R.id.status);
        Button exitButton = (Button) findViewById(R.id.exit);
        retryButton = (Button) findViewById(R.id.retry);

        final Intent intent = getIntent();
        slug = intent.getStringExtra("slug");
        instanceId = intent.getStringExtra("instance_id");
        localId = intent.getStringExtra("local_instance_id");
        containerType = intent.getStringExtra("container");
        // Defaults to false, so a normal launch records completion and shows the result screen.
        returnSilent = intent.getBooleanExtra("returnSilent", false);

        Log.d(AppConfig.TAG, "ATTACHED TO: " + containerType + " WITH ID: " + localId);

        // Questions are requested once, on creation; the retry button has its own listener.
        fetchQuestions();

        exitButton.setOnClickListener(new ExitClickListener(this));
        retryButton.setOnClickListener(new RetryClickListener(this));

    }
}
