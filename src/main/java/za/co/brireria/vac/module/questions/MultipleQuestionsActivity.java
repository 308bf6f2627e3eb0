/*
 * Shows a group of related questions on one screen and saves one answer record per question.
 * onCreate reads the group key from the launching intent and loads the group's questions as a JSON
 * array through ChecklistController. It adds one question fragment per supported type and records
 * each fragment's type in fragmentTypes at the same index as its "Fragment<n>" tag. The confirm
 * button runs submitAnswers, which checks every required fragment first, then writes AnswerModel
 * records through AnswerController and closes with result 3000. A load failure closes with 4000
 * and an errorMessage extra; a confirmed exit deletes attached photos and closes with 5000.
 */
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.model.QuestionGroupModel;

public class MultipleQuestionsActivity extends Activity {

    /**
     * Number of fragments actually added, set to fragmentTypes.size() at the end of the loop in
     * onCreate; the loops in submitAnswers and onExitConfirmed run from 0 up to this bound.
     */
    private int fragmentCount = 0;
    /**
     * Class names of the added fragments in tag order: entry i describes the fragment tagged
     * "Fragment"+i, so the casts in the later loops depend on the two staying in step.
     */
    List<String> fragmentTypes;
    /**
     * Id of the checklist or incident the answers belong to; zero means the extra was absent, and
     * onCreate then closes with an error. It is copied into every stored AnswerModel.
     */
    private long containerId;
    private String containerType;
    /**
     * Key passed to readGroupedQuestion, and written into each record's metadata as
     * question-group.
     */
    private String questionGroup;
    /**
     * This value and questionOrder play no part in loading questions; they are only copied into
     * each record's metadata string.
     */
    private int checklistQuestionId;
    private int questionOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_questions_layout);

        Intent intent = getIntent();

        containerType = intent.getStringExtra("container_type");
        questionGroup = intent.getStringExtra("question_options");
        String questionLabel = intent.getStringExtra("questionText");

        containerId = intent.getLongExtra("container_id",0);
        checklistQuestionId = intent.getIntExtra("checklist_question_id",0);
        questionOrder = intent.getIntExtra("question_order",0);

        boolean attached = intent.getBooleanExtra("attached", false);

        // Set questionLabel
        TextView groupQuetion = findViewById(R.id.questionTextView);
        groupQuetion.setText(questionLabel);

        // Validate containerId
        if (containerId == 0) {
            finishWithError(getString(R.string.missingContainerId));
            return;
        }

        // Load questions for the group
        ChecklistController checklistController = new ChecklistController(this);
        QuestionGroupModel result = checklistController.readGroupedQuestion(questionGroup);
        // readGroupedQuestion signals a missing group with id -1; the activity then closes with
        // result 4000 before any fragment is created.
        if (result.getId() == -1) {
            finishWithError(getString(R.string.missingChecklistQuestion));
            return;
        }

        // Process the questions and dynamically add fragments
        try {
            // Each object in the array must have question, question_id, options, required and
            // question_type_id; getString throws JSONException when one is missing, and the inner
            // catch turns that into a 4000 result.
            JSONArray questions = new JSONArray(result.getQuestions());

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTypes = new ArrayList<>();

            for (int i = 0; i < questions.length(); i++) {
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
                    // Only the exact string "1" marks the question required; "0", "true" or any
                    // other value gives false.
                    args.putBoolean("required", question.getString("required").equals("1"));
                    switch (question.getString("question_type_id")) {
                        case "1": // Yes/No question
                            questionFragment = new QuestionFragmentYesNo();
                            questionFragment.setArguments(args);
                            // The tag uses fragmentTypes.size() before the add, so tags run 0, 1,
                            // 2 over added fragments only; for types 1, 5, 6 the yes/no fragment
                            // is Fragment0 and the text fragment is Fragment1.
                            fragmentTransaction.add(R.id.fragmentContainer, questionFragment, "Fragment" + fragmentTypes.size());
                            fragmentTypes.add("QuestionFragmentYesNo");
                            break;
                        case "3": // Dropdown question
                            questionFragment = new QuestionFragmentDropdown();
                            questionFragment.setArguments(args);
                            fragmentTransaction.add(R.id.fragmentContainer, questionFragment, "Fragment" + fragmentTypes.size());
                            fragmentTypes.add("QuestionFragmentDropdown");
                            break;
                        case "6": // Text question
                            questionFragment = new QuestionFragmentText();
                            questionFragment.setArguments(args);
                            fragmentTransaction.add(R.id.fragmentContainer, questionFragment, "Fragment" + fragmentTypes.size());
                            fragmentTypes.add("QuestionFragmentText");
                            break;
                        case "9": // Yes/No question with comment
                            questionFragment = new QuestionFragmentYesNoComment();
                            questionFragment.setArguments(args);
                            fragmentTransaction.add(R.id.fragmentContainer, questionFragment, "Fragment" + fragmentTypes.size());
                            fragmentTypes.add("QuestionFragmentYesNoComment");
                            break;
                        // A skipped type adds no fragment and no entry to fragmentTypes.
                        default:
                            continue; // Skip unknown question types
                    }


                } catch (JSONException e) {
                    Log.e(Config.TAG, "Error processing a question: " + e.getMessage());
                    finishWithError(getString(R.string.questionProcessingError));
                    return;
                }
            }
            fragmentCount = fragmentTypes.size();

            // On recreation the framework restores the earlier fragments under their old tags, so
            // the new ones are not committed; fragmentTypes is still rebuilt from the JSON, which
            // keeps the index-to-type mapping as long as the group's questions are unchanged.
            if (savedInstanceState == null) {
                fragmentTransaction.commit();
            }

        } catch (JSONException e) {
            Log.e(Config.TAG, "Error parsing group questions: " + e.getMessage());
            finishWithError(getString(R.string.groupParsingError));
            return;
        }

        Button confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        ImageButton backButton= (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(this::onExitClicked);
        backButton.setVisibility(View.GONE);

        // Checklists get the exit button only when saving is allowed and the attached extra is
        // false; incidents need only their own saving flag. Otherwise the button stays hidden.
        if (containerType.equals("Checklist") && Config.CHECKLIST_ALLOW_SAVING && !attached) {
            backButton.setVisibility(View.VISIBLE);
        } else if (containerType.equals("Incident") && Config.INCIDENT_ALLOW_SAVING) {
            backButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        Util.toastie(this, getString(R.string.backPressedMessage));
    }

    /**
     * Shared failure path of onCreate: closes with result code 4000 and passes the message in
     * errorMessage.
     */
    public void finishWithError(String errorMessage) {
        Intent responseIntent = new Intent();
        responseIntent.putExtra("errorMessage", errorMessage);
        setResult(4000, responseIntent);
        finish();
    }

    private void onConfirmClicked(View view) {
        submitAnswers();
    }

    private void onExitClicked(View view) {
        showExitConfirmation();
    }

    /**
     * Both dialog buttons share one listener; onExitConfirmed tells them apart by its which
     * argument.
     */
    public void showExitConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onExitConfirmed(dialog, which);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exitConfirmMessage)
                .setPositiveButton(R.string.yesButton, dialogClickListener)
                .setNegativeButton(R.string.noButton, dialogClickListener)
                .show();
    }

    /**
     * Yes deletes the photos taken so far and then closes with 5000; no answer records are saved.
     * Text questions are skipped here because they have no photos.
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
                            QuestionFragmentYesNo fragment1 = (QuestionFragmentYesNo) fragment;
                            answer =  fragment1.getAttachments();
                            break;

                        case "QuestionFragmentDropdown":
                            QuestionFragmentDropdown fragment2 = (QuestionFragmentDropdown) fragment;
                            answer = fragment2.getAttachments();
                            break;

                        case "QuestionFragmentYesNoComment":
                            QuestionFragmentYesNoComment fragment3 = (QuestionFragmentYesNoComment) fragment;
                            answer = fragment3.getAttachments();
                            break;

                        default:
                            continue; // Skip unknown question types
                    }

                    // Fragments with nothing attached return an empty string, so no deletion is
                    // attempted for them.
                    if (!"".equals(answer)) {
                        Util.deleteFileCSV(answer);
                    }
                }

                Intent responseIntent = new Intent();
                // The result code marks this as an exit: 5000 here against 3000 from
                // submitAnswers, both with an empty response.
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
     * Works in two passes so nothing is stored unless every required question has a response. The
     * first loop stops at the first required fragment whose getResponse is null, shows a toast and
     * leaves the screen open; only a complete pass reaches the saving loop.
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
                    QuestionFragmentYesNo fragment1 = (QuestionFragmentYesNo) fragment;
                    if (fragment1.getResponse()== null && fragment1.required) {
                        Util.toastie(this, getString(R.string.answerRequired));
                        return;
                    }
                    break;
                case "QuestionFragmentYesNoComment":
                    QuestionFragmentYesNoComment fragment4 = (QuestionFragmentYesNoComment) fragment;
                    if (fragment4.getResponse()== null &&  fragment4.required) {
                        Util.toastie(this, getString(R.string.answerRequired));
                        return;
                    }
                    break;
                case "QuestionFragmentDropdown":
                    QuestionFragmentDropdown fragment2 = (QuestionFragmentDropdown) fragment;
                    if (fragment2.getResponse() ==null && fragment2.required) {
                        Util.toastie(this, getString(R.string.answerRequired));
                        return;
                    }
                    break;

                case "QuestionFragmentText":
                    QuestionFragmentText fragment3 = (QuestionFragmentText) fragment;
                    if (fragment3.getResponse()== null && fragment3.required) {
                        Util.toastie(this, getString(R.string.answerRequired));
                        return;
                    }
                    break;
                default:
                    continue; // Skip unknown question types
            }
        }


        for (int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag("Fragment" + i);
            String fragmentType = fragmentTypes.get(i);
            // Per-fragment defaults: an unanswered optional question is stored as "Not Answered",
            // and questionId "-1" is replaced by the fragment's own id in each known case.
            answer = "Not Answered";
            questionId = "-1";
            comment = "";
            switch (fragmentType) {
                case "QuestionFragmentYesNo":
                    QuestionFragmentYesNo fragment1 = (QuestionFragmentYesNo) fragment;
                    if (fragment1.getResponse()!= null) {
                        answer = fragment1.getResponse();
                    }
                    // The fragment's attachment string becomes the record's file list; text
                    // fragments keep the empty default.
                    comment =  fragment1.getAttachments();
                    questionId = fragment1.question_id;
                    break;
                case "QuestionFragmentYesNoComment":
                    QuestionFragmentYesNoComment fragment4 = (QuestionFragmentYesNoComment) fragment;
                    if (fragment4.getResponse()!= null) {
                        answer = fragment4.getResponse();
                    }
                    comment = fragment4.getAttachments();
                    questionId = fragment4.question_id;
                    break;
                case "QuestionFragmentDropdown":
                    QuestionFragmentDropdown fragment2 = (QuestionFragmentDropdown) fragment;
                    if (fragment2.getResponse() !=null) {
                        answer = fragment2.getResponse();
                    }
                    comment = fragment2.getAttachments();
                    questionId = fragment2.question_id;
                    break;

                case "QuestionFragmentText":
                    QuestionFragmentText fragment3 = (QuestionFragmentText) fragment;
                    if (fragment3.getResponse()!= null) {
                        answer = fragment3.getResponse();
                    }
                    questionId = fragment3.question_id;
                    break;
                default:
                    answer = "";
                    break;
            }
            if (answer != null) {
                // Store the answer
                AnswerModel record = new AnswerModel();
                // Android DateFormat's kk is the hour of day from 1 to 24, so five past midnight
                // is written as 24:05:00. The stamp is taken per record, so records of one group
                // can differ by a second.
                String timeStamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
                record.setCreatedDate(timeStamp);
                record.setContainerId(containerId);
                record.setContainerType(containerType);
                // Coordinates are read from Config at save time, so every record carries whatever
                // position was last stored there.
                record.setGpsLat(Config.GPS_LAT);
                record.setGpsLong(Config.GPS_LONG);
                // parseInt throws NumberFormatException for a non-numeric question_id; it is not
                // caught here, so records already created for earlier fragments remain.
                record.setQuestionId(Integer.parseInt(questionId));

                record.setResponse(answer);
                record.setStatus("Complete");
                // For group "G", the second fragment (i = 1), checklistQuestionId 12 and
                // questionOrder 3 this gives
                // "question-group:G,group-order:2,checklist_question_id:12,question_order:3";
                // group-order counts added fragments from 1.
                record.setMetaData("question-group:"+questionGroup+",group-order:"+(i+1)+",checklist_question_id:"+checklistQuestionId+",question_order:"+questionOrder);
                record.setFileList(comment);

                // A new controller is made for each record, and each create call stores one
                // answer.
                AnswerController rc = new AnswerController(this);
                rc.create(record);
            }
        }

        Intent responseIntent = new Intent();
        responseIntent.putExtra("response", "");
        // 3000 is sent only after the saving loop has run over every fragment.
        setResult(3000, responseIntent);
        finish();


    }







}
