package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import model.AnswerRecord;
import model.QuestionsResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.controller.CategoryController;
import za.co.brireria.vac.controller.ResponseController;

/**
 * Shows one fragment per question in a group and saves every answer as its own record tied to the
 * container and group position.
 */
public class MultipleQuestionsActivity extends Activity {

    private int fragmentCount = 0;
    /**
     * Runs parallel to the fragment tags: entry i names the type of the fragment tagged "Fragment"
     * + i, and the loops cast by this name.
     */
    List<String> fragmentTypes;
    private long containerId;
    private String containerType;
    private String questionGroup;
    private int checklistQuestionId;
    private int questionOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.multipleQuestionsLayout);

        Intent intent = getIntent();

        containerType = intent.getStringExtra("container_type");
        questionGroup = intent.getStringExtra("question_options");
        String questionLabel = intent.getStringExtra("questionText");

        containerId = intent.getLongExtra("container_id",0);
        checklistQuestionId = intent.getIntExtra("checklist_question_id",0);
        questionOrder = intent.getIntExtra("question_order",0);

        boolean attached = intent.getBooleanExtra("attached", false);

        // Set questionLabel
        TextView groupQuetion = findViewById(AppResources.ViewIds.questionTextView);
        groupQuetion.setText(questionLabel);

        // Validate containerId
        if (containerId == 0) {
            // finish() does not return, so set-up carries on after this call; later steps still
            // run with containerId 0.
            finishWithError(getString(AppResources.StringIds.missingContainerId));
        }

        // Load questions for the group
        CategoryController categoryController = new CategoryController(this);
        QuestionsResult result = categoryController.loadQuestionGroup(questionGroup);
        // After a -1 code the body is still parsed below, so a bad group can also reach the
        // parsing error path.
        if (result.getCode() == -1) {
            finishWithError(getString(AppResources.StringIds.missingChecklistQuestion));
        }

        // Process the questions and dynamically add fragments
        try {
            JSONArray questions = new JSONArray(result.getBody());
            // fragmentCount is set before any question is checked, so it counts skipped and failed
            // items too.
            fragmentCount = questions.length();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTypes = new ArrayList<>();

            for (int i = 0; i < fragmentCount; i++) {
                try {
                    JSONObject question = questions.getJSONObject(i);

                    // Create a new fragment based on the question type
                    Fragment questionFragment;
                    Bundle args = new Bundle();

                    // Tell the fragment whether its position is odd or even
                    if (i % 2 == 0) {
                        args.putString("odd_even", "even");
                    } else {
                        args.putString("odd_even", "odd");
                    }

                    args.putString("question", question.getString("question"));
                    args.putString("question_id", question.getString("question_id"));
                    args.putString("question_options", question.getString("options"));
                    // The server's "required" flag is a string; only "1" counts as true, so "true"
                    // or "yes" reads as not required.
                    args.putBoolean("required", question.getString("required").equals("1"));
                    switch (question.getString("question_type_id")) {
                        case "1": // Yes/No question
                            questionFragment = new YesNoQuestionFragment();
                            questionFragment.setArguments(args);
                            fragmentTransaction.add(AppResources.ViewIds.fragmentContainer, questionFragment, "Fragment" + i);
                            fragmentTypes.add("QuestionFragmentYesNo");
                            break;
                        case "3": // Dropdown question
                            questionFragment = new DropdownQuestionFragment();
                            questionFragment.setArguments(args);
                            fragmentTransaction.add(AppResources.ViewIds.fragmentContainer, questionFragment, "Fragment" + i);
                            fragmentTypes.add("QuestionFragmentDropdown");
                            break;
                        case "6": // Text question
                            questionFragment = new TextQuestionFragment();
                            questionFragment.setArguments(args);
                            fragmentTransaction.add(AppResources.ViewIds.fragmentContainer, questionFragment, "Fragment" + i);
                            fragmentTypes.add("QuestionFragmentText");
                            break;
                        case "9": // Yes/No question with comment
                            questionFragment = new YesNoCommentQuestionFragment();
                            questionFragment.setArguments(args);
                            fragmentTransaction.add(AppResources.ViewIds.fragmentContainer, questionFragment, "Fragment" + i);
                            fragmentTypes.add("QuestionFragmentYesNoComment");
                            break;
                        // A skipped type adds no entry to fragmentTypes, so later entries shift
                        // out of line with the "Fragment" + i tags, and the loops that run up to
                        // fragmentCount can read past the end of the list.
                        default:
                            continue; // Skip unknown question types
                    }


                } catch (JSONException e) {
                    Log.e(AppConfig.logTag, "Error processing a question: " + e.getMessage());
                    // The loop keeps going after this call, and the fragments added so far are
                    // still committed.
                    finishWithError(getString(AppResources.StringIds.questionProcessingError));
                }
            }

            // One commit for the whole batch, so the fragments appear together in question order
            // in the container.
            fragmentTransaction.commit();

        } catch (JSONException e) {
            Log.e(AppConfig.logTag, "Error parsing group questions: " + e.getMessage());
            finishWithError(getString(AppResources.StringIds.groupParsingError));
        }

        Button confirmButton = findViewById(AppResources.ViewIds.confirmButton);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        ImageButton backButton= (ImageButton) findViewById(AppResources.ViewIds.backButton);
        backButton.setOnClickListener(this::onExitClicked);
        backButton.setVisibility(View.GONE);

        // equals is called on containerType, so a missing "container_type" extra throws here.
        if (containerType.equals("Checklist") && AppConfig.checklistAttachmentsEnabled && !attached) {
            backButton.setVisibility(View.VISIBLE);
        } else if (containerType.equals("incident") && AppConfig.incidentAttachmentsEnabled) {
            backButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        AppUtils.showAlert(this, getString(AppResources.StringIds.backPressedMessage));
    }

    public void finishWithError(String errorMessage) {
        Intent responseIntent = new Intent();
        responseIntent.putExtra("errorMessage", errorMessage);
        // 4000 is the error result code; the other codes here are 3000 for submit and 5000 for
        // exit.
        setResult(4000, responseIntent);
        finish();
    }

    private void onConfirmClicked(View view) {
        submitAnswers();
    }

    private void onExitClicked(View view) {
        showExitConfirmation();
    }

    public void showExitConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onExitConfirmed(dialog, which);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppResources.StringIds.exitConfirmMessage)
                .setPositiveButton(AppResources.StringIds.yesButton, dialogClickListener)
                .setNegativeButton(AppResources.StringIds.noButton, dialogClickListener)
                .show();
    }

    /**
     * Yes keeps any comments typed so far through recordAnswer and then closes with 5000; no
     * answer records are saved. Text questions are skipped here because they have no comment.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        String answer;
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                FragmentManager fragmentManager = getFragmentManager();

                for (int i = 0; i < fragmentCount; i++) {
                    Fragment fragment = fragmentManager.findFragmentByTag("Fragment" + i);
                    String fragmentType = fragmentTypes.get(i);
                    answer = "";
                    switch (fragmentType) {
                        case "QuestionFragmentYesNo":
                            YesNoQuestionFragment fragment1 = (YesNoQuestionFragment) fragment;
                            answer =  fragment1.getComment();
                            break;

                        case "QuestionFragmentDropdown":
                            DropdownQuestionFragment fragment2 = (DropdownQuestionFragment) fragment;
                            answer = fragment2.getComment();
                            break;

                        case "QuestionFragmentYesNoComment":
                            YesNoCommentQuestionFragment fragment3 = (YesNoCommentQuestionFragment) fragment;
                            answer = fragment3.getComment();
                            break;

                        default:
                            continue; // Skip unknown question types
                    }

                    // An empty comment is not recorded; a null one would still reach recordAnswer.
                    if (!"".equals(answer)) {
                        AppUtils.recordAnswer(answer);
                    }
                }

                Intent responseIntent = new Intent();
                responseIntent.putExtra("response", "");
                setResult(5000, responseIntent);
                finish();

                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked

                break;
        }
    }

    /**
     * Runs in two passes so nothing is saved unless every required question is answered: the first
     * pass stops at the first gap, the second saves one record per question.
     */
    public void submitAnswers() {
        String answer;
        String questionId;
        String comment;
        FragmentManager fragmentManager = getFragmentManager();

        for (int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag("Fragment" + i);
            String fragmentType = fragmentTypes.get(i);
            switch (fragmentType) {
                case "QuestionFragmentYesNo":
                    YesNoQuestionFragment fragment1 = (YesNoQuestionFragment) fragment;
                    if (fragment1.getAnswer()== null && fragment1.required) {
                        AppUtils.showAlert(this, getString(AppResources.StringIds.answerRequired));
                        return;
                    }
                    break;
                case "QuestionFragmentYesNoComment":
                    YesNoCommentQuestionFragment fragment4 = (YesNoCommentQuestionFragment) fragment;
                    if (fragment4.getAnswer()== null &&  fragment4.required) {
                        AppUtils.showAlert(this, getString(AppResources.StringIds.answerRequired));
                        return;
                    }
                    break;
                case "QuestionFragmentDropdown":
                    DropdownQuestionFragment fragment2 = (DropdownQuestionFragment) fragment;
                    if (fragment2.getAnswer() ==null && fragment2.required) {
                        AppUtils.showAlert(this, getString(AppResources.StringIds.answerRequired));
                        return;
                    }
                    break;

                case "QuestionFragmentText":
                    TextQuestionFragment fragment3 = (TextQuestionFragment) fragment;
                    if (fragment3.getAnswer()== null && fragment3.required) {
                        AppUtils.showAlert(this, getString(AppResources.StringIds.answerRequired));
                        return;
                    }
                    break;
                default:
                    continue; // Skip unknown question types
            }
        }


        // Every question gets a record; an unanswered optional one is saved as "Not Answered".
        for (int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag("Fragment" + i);
            String fragmentType = fragmentTypes.get(i);
            answer = "Not Answered";
            // "-1" is only a default; every case that can be reached sets the fragment's own
            // questionId.
            questionId = "-1";
            comment = "";
            switch (fragmentType) {
                case "QuestionFragmentYesNo":
                    YesNoQuestionFragment fragment1 = (YesNoQuestionFragment) fragment;
                    if (fragment1.getAnswer()!= null) {
                        answer = fragment1.getAnswer();
                    }
                    comment =  fragment1.getComment();
                    questionId = fragment1.questionId;
                    break;
                case "QuestionFragmentYesNoComment":
                    YesNoCommentQuestionFragment fragment4 = (YesNoCommentQuestionFragment) fragment;
                    if (fragment4.getAnswer()!= null) {
                        answer = fragment4.getAnswer();
                    }
                    comment = fragment4.getComment();
                    questionId = fragment4.questionId;
                    break;
                case "QuestionFragmentDropdown":
                    DropdownQuestionFragment fragment2 = (DropdownQuestionFragment) fragment;
                    if (fragment2.getAnswer() !=null) {
                        answer = fragment2.getAnswer();
                    }
                    comment = fragment2.getComment();
                    questionId = fragment2.questionId;
                    break;

                case "QuestionFragmentText":
                    TextQuestionFragment fragment3 = (TextQuestionFragment) fragment;
                    if (fragment3.getAnswer()!= null) {
                        answer = fragment3.getAnswer();
                    }
                    questionId = fragment3.questionId;
                    break;
                // Sets answer to "", not null, so a record is still written here with questionId
                // -1.
                default:
                    answer = "";
                    break;
            }
            if (answer != null) {
                // Store the answer
                AnswerRecord record = new AnswerRecord();
                // kk gives a 24-hour clock from 01 to 24, so midnight shows as 24, not 00.
                String timeStamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
                record.setTimestamp(timeStamp);
                record.setContainerId(containerId);
                record.setContainerType(containerType);
                record.setDeviceId(AppConfig.deviceId);
                record.setUserId(AppConfig.userId);
                // parseInt throws if a fragment's questionId is not numeric, and that stops the
                // saving part way through.
                record.setQuestionId(Integer.parseInt(questionId));

                record.setAnswer(answer);
                record.setStatus("Complete");
                // group-order is one-based, e.g. the third fragment gives "group-order:3".
                record.setDetails("question-group:"+questionGroup+",group-order:"+(i+1)+",checklist_question_id:"+checklistQuestionId+",question_order:"+questionOrder);
                record.setComment(comment);

                ResponseController rc = new ResponseController(this);
                rc.saveAnswer(record);
            }
        }

        Intent responseIntent = new Intent();
        responseIntent.putExtra("response", "");
        // 3000 tells the caller the answers were saved.
        setResult(3000, responseIntent);
        finish();


    }







}
