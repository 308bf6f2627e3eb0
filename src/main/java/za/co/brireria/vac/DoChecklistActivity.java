/*
 * Runs a checklist as a chain of question screens. askQuestion launches the screen for the
 * question at currentIndex, using that index as the request code, and then advances the index.
 * onActivityResult takes each answer and either forks to another checklist, following the
 * question's conditional_routing text, or calls continueChecklist. continueChecklist calls
 * onChecklistComplete once currentIndex equals the number of questions; that method records the
 * instance locally and, when auto restart is on, rewinds the index and asks whether to go again.
 * currentIndex, conditionalRouting and questionAnswers are state shared across these callbacks,
 * and the looping beep started in onCreate is released by createInstance or onDestroy, whichever
 * runs first.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoChecklistActivity extends Activity {

    TextView debugText;
    private TextView statusText;
    Button startButton;
    String instanceId;
    String slug;
    /**
     * Kept as the raw string from the intent and parsed only to size questionAnswers; it is "0"
     * when the activity is opened without a questions extra.
     */
    String questionCount;

    /**
     * Routing text of the most recently launched question: comma-separated key:value pairs, where
     * an "Action" key picks what to launch and any other key is compared with the answer to pick a
     * checklist slug.
     */
    private String conditionalRouting;
    /**
     * One slot per question, written only for answers to questions that have routing text; it
     * stays null when the activity starts without a questions extra.
     */
    String[] questionAnswers;

    /* Checklist */
    JSONArray questions; //Checklist questions
    /**
     * Index of the next question to launch, so while a question screen is open it is one past that
     * question.
     */
    Integer currentIndex = 0;

    /**
     * A 1-based position that an auto restart resumes at; 0 and 1 both restart at the first
     * question.
     */
    Integer restartOffset = 0;
    /**
     * Only the value 1 turns on the restart prompt in onChecklistComplete.
     */
    Integer autoRestart = 0;
    MediaPlayer beepPlayer;
    /**
     * True only while beepPlayer holds a started, unreleased player; it is cleared after release
     * so stop and release never run twice.
     */
    Boolean playSound = false;
    /**
     * Only read in askQuestion, where it decides together with restartOffset whether a question
     * screen gets the allow_exit extra.
     */
    Boolean allowExit = false;

    void createInstance() {

        // The beep stops once instance creation begins; clearing playSound keeps onDestroy from
        // touching the released player.
        if (playSound) {
            beepPlayer.stop();
            beepPlayer.release();
            playSound = false;
        }

        final EditText subjectField = (EditText) findViewById(R.id.subject);
        /* Show progress */
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Creating Instance...");
        // The same progress dialog and this activity are handed to both the response listener and
        // the error listener below.
        progress.show();
        // Instantiate the RequestQueue.
        b.a.b.r queue = b.a.b.a.q.a(this);
        String url = AppConfig.serverUrl + "api/v2/device/checklist-instance.json";

        // Request a string response from the provided URL.
        ChecklistInstanceRequest stringRequest = new ChecklistInstanceRequest(this, 1, url,
            new ChecklistInstanceResponseListener(this, progress), new ChecklistInstanceErrorListener(this, progress),
            subjectField);
        // Add the request to the RequestQueue.
        queue.a(stringRequest);
    }

    /**
     * Reads the checklist settings from the launching intent. With a "questions" extra present,
     * the auto-restart values must also be present as numeric strings. Without it, questionCount
     * is "0" and auto start is forced, so an instance is created at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_do_checklist);
        debugText = (TextView) findViewById(R.id.debug);
        TextView textView = (TextView) findViewById(R.id.checklist_name);
        statusText = (TextView) findViewById(R.id.status);
        Button cancelButton = (Button) findViewById(R.id.exit);
        startButton = (Button) findViewById(R.id.start);

        Intent intent = getIntent();
        slug = intent.getStringExtra("slug");
        boolean autoStart = intent.getBooleanExtra("auto_start", false);

        if (intent.getStringExtra("questions") != null) {
            questionCount = intent.getStringExtra("questions");
            Log.d(AppConfig.TAG, "Questions in checklist: " + questionCount);
            String checklistName = intent.getStringExtra("name");

            // Integer.parseInt throws NumberFormatException on a null or non-numeric extra, so
            // auto_restart and auto_restart_offset must accompany every questions extra.
            autoRestart = Integer.parseInt(intent.getStringExtra("auto_restart"));
            restartOffset = Integer.parseInt(intent.getStringExtra("auto_restart_offset"));
            playSound = intent.getBooleanExtra("play_sound", false);
            // The array is as long as the parsed count; "5", for example, gives slots 0 to 4.
            questionAnswers = new String[Integer.parseInt(questionCount)];
            textView.setText(checklistName);
            // The status line starts at 0 answered out of questionCount.
            statusText.setText(getApplicationContext().getString(R.string.questions_count, "0", questionCount));

            // The beep loops from launch until createInstance or onDestroy stops it.
            if (playSound) {
                beepPlayer = MediaPlayer.create(this, R.raw.beep);
                beepPlayer.start();
                beepPlayer.setLooping(true);
            }

        } else {
            questionCount = "0";
            autoStart = true;
        }

        // Auto start creates the instance before the button listeners are attached.
        if (autoStart)
            createInstance();
        /* Handle button clicks */
        startButton.setOnClickListener(new ChecklistStartListener(this));
        cancelButton.setOnClickListener(new ChecklistExitListener(this));

    }

    /**
     * Releases the beep only if createInstance has not already done so.
     */
    @Override
    protected void onDestroy() {
        if (playSound) {
            beepPlayer.stop();
            beepPlayer.release();
            playSound = false;
        }
        super.onDestroy();
    }

    /**
     * Request codes 1000 and 2000 come back from attached checklists; every other code is the
     * index of a question launched by askQuestion. Data is read before resultCode is checked, so a
     * result that returns no Intent is read as having no response.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The raw response is preferred over the standard "response" extra; if both are absent, or
        // there is no Intent, specialResponse1 stays null.
        String specialResponse1 = data != null ? data.getStringExtra("responseRaw") : null;
        String specialResponse2 = data != null ? data.getStringExtra("response") : null;
        String type = data != null ? data.getStringExtra("type") : null;
        if (specialResponse1 == null) //detect if this is a special response or the standard variant
            specialResponse1 = specialResponse2;
        Log.e(AppConfig.TAG, "Result Code: " + resultCode + " RequestCode: " + requestCode + " Response: " + specialResponse1);
        Log.e(AppConfig.TAG, "Counter: " + currentIndex + " Num Questions: " + questions.length() + " Conditional routing: " + conditionalRouting);

        // currentIndex already counts the question that just returned, because askQuestion
        // advanced it before the screen finished.
        statusText.setText(getApplicationContext().getString(R.string.questions_count, currentIndex.toString(), questionCount));

        // finish() does not end this method. Because 9999 is not RESULT_OK (-1), the chain below
        // reaches the resultCode != RESULT_OK branch and returns.
        if (resultCode == 9999) {
            finish();
        }

        // Code 1000 comes back from a "LaunchChecklistReturn" fork. Stepping back re-asks the same
        // question: after answering index 2, currentIndex is 3, it drops to 2, and askQuestion
        // relaunches question 2.
        if (resultCode == RESULT_OK && requestCode == 1000) {// Verify the question
            currentIndex--; //step back
            askQuestion();
        } else if (resultCode == RESULT_OK && requestCode == 2000) {// we are forking AND returning to the next question
            continueChecklist();
        } else if (resultCode != RESULT_OK) {
            // A cancelled or other non-OK result launches nothing more, and currentIndex stays
            // past the unanswered question.
            return;
        } else { //standard case below
            if (conditionalRouting != null && !conditionalRouting.equals("")) {

                /* Add response to questionAnswers */
                questionAnswers[currentIndex - 1] = specialResponse1;

                // With routing "Action:LaunchChecklistReturn,Yes:abc" and the answer "Yes", action
                // becomes LaunchChecklistReturn and slug becomes "abc". A later matching pair
                // overwrites an earlier one, and with no Action pair the action stays
                // LaunchChecklist.
                String[] preChunks = conditionalRouting.split(",");
                // This local slug hides the field of the same name; only the local value is used
                // for routing.
                String slug = "";
                String action = "LaunchChecklist";
                for (String temp : preChunks) {
                    String[] preGroup = temp.split(":");
                    if (preGroup[0] != null && preGroup[0].equals("Action") && preGroup[1] != null) {
                        action = preGroup[1];
                    }
                    if (preGroup[0] != null && preGroup[0].equals(specialResponse1) && preGroup[1] != null) {
                        slug = preGroup[1];
                    }
                }

                // For NFC answers, the slug found for the scanned tag in the local tag database
                // replaces any slug matched from the routing text.
                if (type != null && type.equals("NFC")) { // locate the scanned tag as a checklist slug
                    NfcTagDatabase local = new NfcTagDatabase(getApplicationContext());
                    slug = local.findSlug(specialResponse1);
                    local.close();
                }

                // An empty slug means no pair matched the answer, so the checklist simply moves
                // on. An Action value other than the three cases matches nothing, so nothing is
                // launched.
                if (!slug.equals(""))  {
                    switch (action) {
                        case "LaunchChecklist":
                            Log.d(AppConfig.TAG,"Forking to: " + slug + ", NOT returning.");
                            Intent intent = new Intent(DoChecklistActivity.this, ForkedQuestionsActivity.class);
                            intent.putExtra("slug", slug);
                            intent.putExtra("container", "Checklist");
                            intent.putExtra("instance_id", instanceId);
                            intent.putExtra("auto_start", true);
                            intent.putExtra("auto_restart", autoRestart);
                            // This screen closes and the forked checklist takes over under the
                            // same instance id, with no result coming back here.
                            finish();
                            startActivity(intent);
                            break;
                        case "LaunchChecklistReturn":
                            Log.d(AppConfig.TAG, "Forking to: " + slug + ", returning to the same question");
                            Intent returnIntent = new Intent(DoChecklistActivity.this, AttachedQuestionsActivity.class);
                            returnIntent.putExtra("container", "Checklist");
                            returnIntent.putExtra("instance_id", instanceId);
                            returnIntent.putExtra("local_instance_id", "");
                            returnIntent.putExtra("returnSilent", true);
                            returnIntent.putExtra("slug", slug);
                            // Request code 1000 brings the result back to the branch that re-asks
                            // the current question.
                            startActivityForResult(returnIntent, 1000);
                            break;
                        case "LaunchChecklistReturnNext":
                            Log.d(AppConfig.TAG, "Forking to: " + slug + ", returning to next question.");
                            Intent continueIntent = new Intent(DoChecklistActivity.this, AttachedQuestionsActivity.class);
                            continueIntent.putExtra("container", "Checklist");
                            continueIntent.putExtra("instance_id", instanceId);
                            continueIntent.putExtra("local_instance_id", "");
                            continueIntent.putExtra("returnSilent", true);
                            continueIntent.putExtra("slug", slug);
                            // Request code 2000 brings the result back to the branch that
                            // continues with the next question.
                            startActivityForResult(continueIntent, 2000);
                            break;
                    }
                } else {
                    continueChecklist();
                }
            } else {
                continueChecklist();
            }
        }
    }

    /**
     * Launches the question at currentIndex and then advances the index, using the old index as
     * the request code. Unknown type ids launch nothing but still advance, so that question is
     * skipped and the checklist moves on.
     */
    void askQuestion() {
        if (questions != null) {
            try {
                // An out-of-range index or a missing key throws JSONException, which the catch
                // below reports as a server error in red.
                JSONObject c = questions.getJSONObject(currentIndex);

                String question_type_id = c.getString("question_type_id");
                String question_text = c.getString("question");
                String question_options = c.getString("options");
                String question_id = c.getString("question_id");
                String question_required = c.getString("required");
                // Stored in a field so that onActivityResult can route the answer to the question
                // being launched now.
                conditionalRouting = c.getString("conditional_routing");

                /* route */
                Log.d(AppConfig.TAG, "DO CHECKLIST QUESTION: " + question_id + " OPTS: " + question_options + " COND " + conditionalRouting);
                Class<?> aClass = null;
                // Type ids arrive as strings; any id not listed leaves aClass null.
                switch (question_type_id) {
                  /* Barcode */
                    case "5":
                        aClass = QuestionBarcode.class;
                        break;
                  /* Photo */
                    case "4":
                        aClass = QuestionPhoto.class;
                        break;
                  /* text */
                    case "6":
                        aClass = QuestionText.class;
                        break;
                  /* Yes / No */
                    case "1":
                        aClass = QuestionYesNo.class;
                        break;
                  /* Checkboxes */
                    case "2":
                        aClass = QuestionCheckbox.class;
                        break;
                  /* Drop Down */
                    case "3":
                        aClass = QuestionDropDown.class;
                        break;
                  /* NFC */
                    case "7":
                        aClass = QuestionNFC.class;
                        break;
                  /* Signature */
                    case "8":
                        aClass = QuestionSignature.class;
                        break;
                  /* Multiple Questions on one screen */
                    case "99":
                        aClass = MultipleQuestionsActivity.class;
                        break;

                    case "9":
                        aClass = QuestionYesNoComment.class;
                        break;

                    case "10":
                        aClass = OCRQuestion.class;
                        break;

                    case "11":
                        aClass = QuestionVoiceNote.class;
                        break;

                    case "12":
                        aClass = QuestionInformation.class;
                        break;

                    default:
                        break;
                }

                if (aClass != null) {
                    Intent intent = new Intent(this, aClass);
                    // allow_exit is sent only to the question whose index equals restartOffset;
                    // with restartOffset 3, that is the question at index 3.
                    if (allowExit && currentIndex.equals(restartOffset)){
                        intent.putExtra("allow_exit", true);
                    }
                    intent.putExtra("question_id", question_id);
                    intent.putExtra("question_text", question_text);
                    intent.putExtra("question_options", question_options);
                    intent.putExtra("container_type", "Checklist");
                    intent.putExtra("container_id", instanceId);
                    intent.putExtra("local_id", "");
                    // Only the exact string "1" marks a question as required.
                    if (question_required.equals("1")) {
                        intent.putExtra("required", true);
                    } else {
                        intent.putExtra("required", false);
                    }
                    // The request code is the index before the increment; the answer handling
                    // itself reads the currentIndex field instead.
                    startActivityForResult(intent, currentIndex);
                }
                // The index advances whether or not a screen was launched, and for an unknown type
                // continueChecklist runs straight away, so a run of unknown types is skipped
                // within a single call chain.
                currentIndex++;
                if (aClass == null)
                    continueChecklist();
            } catch (JSONException e) {
                e.printStackTrace();
                debugText.setTextColor(Color.RED);
                debugText.setText(R.string.server_error);
            }
        }
    }

    /**
     * askQuestion advances the index by exactly one per question, so the index equals
     * questions.length() only after the last question has been handled.
     */
    public void continueChecklist(){
        if (questions.length() == currentIndex) {
            onChecklistComplete();
        } else {
            askQuestion();
        }
    }

    /**
     * Writes a "Completed" row stamped with the current local time; in Android's DateFormat, "kk"
     * is the hour of the day from 1 to 24.
     */
    public void onChecklistComplete() {

        // record the completed checklist locally
        String dateNow = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        ChecklistDatabase local = new ChecklistDatabase(DoChecklistActivity.this);
        local.insertInstance(dateNow, AppConfig.userId.toString(), AppConfig.deviceId.toString(), "Checklist", instanceId, "Completed");
        local.close();

        Log.e(AppConfig.TAG, "AUTO RESTART: " + autoRestart);
        Log.e(AppConfig.TAG, "ARRAY : " + Arrays.toString(questionAnswers));
        if (autoRestart == 1) {

            // The restart index treats restartOffset as 1-based: an offset of 3 resumes at index
            // 2, the third question, while 0 or 1 resume at index 0.
            currentIndex = 0;
            if (restartOffset>1)
                currentIndex = restartOffset-1;

            // The Yes and No buttons share one listener, which is given this activity.
            NextChecklistDialogListener dialogClickListener = new NextChecklistDialogListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Create next Checklist?").setPositiveButton("Yes", dialogClickListener)
              .setNegativeButton("No", dialogClickListener).show();
        } else {
            // Without auto restart, the activity stays open and shows the completed message.
            debugText.setText(R.string.checklist_completed);
        }
    }

}
