/*
 * Runs one checklist on a single scrolling screen, with one question fragment per question.
 * onCreate reads the run mode from the intent and loads the checklist definition; when it is not
 * stored, it requests a download and re-reads it five seconds later. It then calls startChecklist,
 * which creates, resumes or attaches an instance, fills the shared questions array and calls
 * populateFragments. The fragmentTypes list and the fragment tags "Fragment" + index stay in step,
 * and processAnswers and hasFailedAlertAnswer rely on that to find each fragment. Complete runs
 * processAnswers, which either merges a routed checklist and rebuilds the fragments, or goes on to
 * finishChecklist, directly or through updateAccessStatus and onAccessUpdated; finishChecklist can
 * stop to show a recipient or note dialog whose buttons call it again.
 */
package za.co.brireria.vac.module.checklist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.controller.AttachedChecklistController;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.controller.ChecklistGroupInstanceController;
import za.co.brireria.vac.controller.ChecklistInstanceAuditController;
import za.co.brireria.vac.controller.ChecklistInstanceController;
import za.co.brireria.vac.controller.IncidentController;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.model.AttachedChecklistModel;
import za.co.brireria.vac.model.ChecklistInstanceAuditModel;
import za.co.brireria.vac.model.ChecklistInstanceModel;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.model.NfcModel;
import za.co.brireria.vac.model.QuestionGroupModel;
import za.co.brireria.vac.module.questions.fragments.QuestionFragment;
import za.co.brireria.vac.module.questions.fragments.CheckboxFragment;
import za.co.brireria.vac.module.questions.fragments.DropDownFragment;
import za.co.brireria.vac.module.questions.fragments.InformationFragment;
import za.co.brireria.vac.module.questions.fragments.OCRFragment;
import za.co.brireria.vac.module.questions.fragments.OverlayFragment;
import za.co.brireria.vac.module.questions.fragments.PhotoFragment;
import za.co.brireria.vac.module.questions.fragments.ScanBarcodeFragment;
import za.co.brireria.vac.module.questions.fragments.ScanNfcFragment;
import za.co.brireria.vac.module.questions.fragments.SignatureFragment;
import za.co.brireria.vac.module.questions.fragments.TextFragment;
import za.co.brireria.vac.module.questions.fragments.VoiceNoteFragment;
import za.co.brireria.vac.module.questions.fragments.YesNoCommentFragment;
import za.co.brireria.vac.module.questions.fragments.YesNoFragment;
import za.co.brireria.vac.util.Base64Encoder;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.ResultActivity;

/**
 * The fields below carry state between loading, fragment building and completion. Most are set
 * once in onCreate from intent extras and are read by the later steps.
 */
public class SinglePageChecklistActivity  extends AppCompatActivity {


    /**
     * Assigned only in populateFragments, so hasFailedAlertAnswer and processAnswers must not run
     * before the first build.
     */
    FragmentManager fragmentManager;

    /**
     * Holds one entry per added fragment, in the order the fragments were added, so entry i names
     * the class of the fragment tagged "Fragment" + i. populateFragments only appends, so every
     * rebuild first replaces this list with an empty one.
     */
    List<String> fragmentTypes = new ArrayList<>();

    /**
     * The question list that is currently shown. startChecklist fills it and processAnswers can
     * replace it with a merged list. Each change is written back with saveUpdatedQuestions so that
     * a resumed run reads the same list.
     */
    JSONArray questions;
    /**
     * Set to the full length of questions in populateFragments, even when building stops early;
     * onSaveInstanceState compares it against 100.
     */
    int questionCount = 0;
    /**
     * Holds the stored instance row id for standalone and resumed runs, and the container id for
     * attached runs. The value 0 means no id is known yet.
     */
    long instanceId = 0;
    /**
     * The value 0 means the run is not part of a checklist group, and startChecklist then skips
     * all group updates.
     */
    long groupInstanceId = 0;

    ChecklistModel checklist;


    /**
     * Starts as an empty model and is replaced by the stored record, either after create or
     * through readOne. Attached runs never replace it.
     */
    ChecklistInstanceModel checklistInstance = new ChecklistInstanceModel();
    /**
     * Values compared in this class are "Incident", "PatrolTagInstance", "Checklist", "VACin",
     * "VACout", "PACin" and "PACout". They select the completion path, the access update and the
     * result screen.
     */
    String containerType;
    String checklistSlug;


    /**
     * resumed can also be set to true in onCreate when a standalone screen is recreated with a
     * saved instance id.
     */
    boolean resumed;
    boolean attached;

    ChecklistInstanceController instanceStore;

    /**
     * Question index at which fragment building stopped because a routing question had no stored
     * answer. It stays -1 when no such stop happened, and it is passed to Util.combineQuestionStrings
     * when a routed checklist is merged in.
     */
    int stopIndex = -1;
    /**
     * The value is -1 when the extra is missing. Only a positive id is written into the instance
     * meta.
     */
    int localityId;
    int staffId = 0;
    /**
     * Both answers use "" to mean the dialog has not been shown yet, and "none" to mean it was
     * shown but gave no value. finishChecklist depends on that difference, so each dialog appears
     * only once.
     */
    String dropDownAnswer = "";
    String noteAnswer = "";
    /**
     * finishChecklist builds this from the dropdown and note answers. It becomes the send-to
     * value, the completion summary and the saved incident answers.
     */
    String answerSummary = "";
    String subject ="";
    /**
     * An empty string means no remote group is known, so the remote status update is skipped.
     */
    String groupRemoteSlug = "";

    /**
     * Only startChecklist sets this, from the checklist definition and only on non-attached runs,
     * so attached runs never fill printObject.
     */
    private Boolean printMode = false;

    /**
     * Stays "success" unless onAccessUpdated receives "-11". finishChecklist then shows access
     * denied for VACin and PACin and passes the state to Util.accessEndActivity.
     */
    private String printState = "success";
    private String printErrorSuffix = "";
    /**
     * Print entries are keyed by the question order as a string, with "-2" for the checklist name
     * and "-1" for the completion time. It can be seeded from the "print_object" extra, so chained
     * checklists add to one object. JSONObject.put replaces an existing key, so an entry with the
     * same order from a later checklist replaces the earlier one.
     */
    private org.json.JSONObject printObject = new org.json.JSONObject();


    /**
     * Only filled when Config.CHECKLIST_ALL_ONE_PAGE is set. It holds the slugs still to run after
     * the current one.
     */
    ArrayList<String> slugs;

    Button completeButton;



    /**
     * Reads the intent extras, decides the instance id and the run mode, picks the checklist slug
     * and starts the checklist. If the definition is not stored yet, the start waits for the
     * delayed re-read instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_page_checklist);

        // Use the OnBackPressedDispatcher
        getOnBackPressedDispatcher().
                addCallback(this, new androidx.activity.OnBackPressedCallback(
                        true // Enable the callback by default
                ) {
                    @Override
                    public void handleOnBackPressed() {
                        confirmExit();
                    }
                });



        Intent intent = getIntent();




        // All four extras must be present. If any is missing, the run reports it through
        // Util.toastie and asks for the activity to finish.
        if(intent.hasExtra("attached") && intent.hasExtra("resumed") && intent.hasExtra("slug")  && intent.hasExtra("container") ){

        }else{
            Util.toastie(this,getString(R.string.missing_checklist_data));
            SinglePageChecklistActivity.this.finish();
        }


        // A previous checklist in a chain passes its print entries here. A parse failure is only
        // logged and leaves printObject as an empty object.
        if (intent.hasExtra("print_object")) {
            String printObjectJson = intent.getStringExtra("print_object");
            if (printObjectJson != null && !printObjectJson.isEmpty()) {
                try {
                    this.printObject = new JSONObject(printObjectJson);
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Error parsing print object: " + e.getMessage());
                }
            }
        }
        Log.e(Config.TAG, "Container ID: " + instanceId);


        // Keeps the display on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        completeButton = findViewById(R.id.complete_button);
        ImageButton exitButton = findViewById(R.id.exit_button);


        // A missing "attached" or "resumed" extra counts as false, which means a new standalone
        // run.
        attached = intent.getBooleanExtra("attached",false);

        resumed = intent.getBooleanExtra("resumed",false);

        containerType = intent.getStringExtra("container");
        subject = intent.getStringExtra("subject");
        localityId =  intent.getIntExtra("localityId",-1);



        if(intent.hasExtra("staff_id")){
            staffId = intent.getIntExtra("staff_id",0);
        }

        if(intent.hasExtra("checklistGroupInstanceLocalId")){
            groupInstanceId = intent.getLongExtra("checklistGroupInstanceLocalId",0);

        }


        // A resumed run reads its own instance id from "checklistInstanceId". An attached run
        // reads the container id from "instanceId". A new standalone run gets its id when
        // startChecklist inserts the instance. A recreated standalone run reuses its saved id and
        // is rebuilt as a resumed run.
        if(resumed){
            instanceId = intent.getLongExtra("checklistInstanceId",0);
        }else{
            if(attached){
                instanceId = intent.getLongExtra("instanceId",0);

            }else if(savedInstanceState != null && savedInstanceState.getLong("instanceId",0) > 0){
                // Reached only for a standalone run that is being recreated with a saved positive
                // id. From here on the run is treated as resumed, so startChecklist reads the
                // stored instance and its saved question list instead of creating a new one.
                instanceId = savedInstanceState.getLong("instanceId",0);
                resumed = true;
                // The framework restores fragments from the saved state unless the bundle was
                // cleared. They are removed so that populateFragments adds the only set, because
                // two fragments with the same "FragmentN" tag would make findFragmentByTag return
                // either one.
                FragmentTransaction clearTransaction = getSupportFragmentManager().beginTransaction();
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    clearTransaction.remove(fragment);
                }
                clearTransaction.commit();
            }
        }

        if(intent.hasExtra("checklistGroupInstanceRemoteSlug")){
            groupRemoteSlug = intent.getStringExtra("checklistGroupInstanceRemoteSlug");

        }




        try{

            // In this mode the "slug" extra is a list. The first slug runs now and the rest stay
            // in slugs for chaining; for example, ["a","b","c"] gives checklistSlug "a" and slugs
            // ["b","c"]. If the extra is a single string, getStringArrayListExtra returns null,
            // and the exception from slugs.get(0) falls through to the catch below.
            if(Config.CHECKLIST_ALL_ONE_PAGE ){
                slugs = intent.getStringArrayListExtra("slug");
                checklistSlug = slugs.get(0);
                slugs.remove(0);
                subject ="";



            }else{
                checklistSlug = intent.getStringExtra("slug");
            }


        }catch (Exception e){
            // Fallback for a plain string extra or an empty list. slugs can then be null or empty,
            // and finishChecklist handles both through its own catch.
            checklistSlug = intent.getStringExtra("slug");
        }


        instanceStore = new ChecklistInstanceController(this);

        ChecklistController categoryController = new ChecklistController(this);
        // readOne reports a checklist that is not stored through an id of -1, which is checked
        // right below.
        checklist = categoryController.readOne(checklistSlug);
        if(Config.DEBUG) Log.d(Config.TAG, checklist.toString());




        // The download is requested without a completion callback, so the stored copy is re-read
        // after a fixed 5000 ms. A download that takes longer leaves the id at -1 and
        // onChecklistLoaded finishes the activity.
        if(checklist.getId() == -1){
            AlertDialog p = za.co.brireria.vac.util.Dialog.progressDialog(this,getString(R.string.downloading_checklist));
            p.show();



            categoryController.getFromServer(checklistSlug,true);

            new Handler().postDelayed(() -> onChecklistLoaded(categoryController, p), 5000);


        }else{
            startChecklist();
        }
        completeButton.setOnClickListener(this::onCompleteClicked);



        exitButton.setOnClickListener(this::onExitClicked);

        // The exit button is hidden when progress cannot be saved. The back gesture still reaches
        // confirmExit, which then offers only a discard.
        if(!Config.CHECKLIST_ALLOW_SAVING || attached){
            exitButton.setVisibility(View.GONE);
        }

        Config.THEME.setButtonStates(this, new View[]{completeButton,exitButton},true);
    }

    /**
     * This runs on every destroy, including the one after finishChecklist. Incident containers
     * therefore also save answerSummary when the screen is closed early, in which case it is still
     * empty.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveIncidentAnswers();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        // For checklists with more than 100 questions, all saved instance state, including
        // fragment state, is dropped, and only the instance id is put back. This keeps the saved
        // bundle small. A recreated screen then rebuilds the fragments instead of restoring them.
        if(questionCount > 100){
            outState.clear();
        }
        // This is put after the possible clear so that the id always survives. onCreate uses it
        // only for standalone runs that are not resumed, and only when it is positive.
        outState.putLong("instanceId", instanceId);


    }


    /**
     * Adds one fragment per question to a single transaction, in the order of questions, and gives
     * each fragment its arguments and the tag "Fragment" + its index. Building stops right after
     * the first routing question that has no stored answer, so that question is the last one shown
     * and the ones after it wait until Complete routes. A question whose JSON fails to parse is
     * skipped after a report, and the loop moves on to the next question.
     */
    private void populateFragments(){
        Dialog p = za.co.brireria.vac.util.Dialog.progressDialog(this,getString(R.string.loading_questions));
        p.show();


        FragmentTransaction fragmentTransaction;
        fragmentManager = getSupportFragmentManager();

        fragmentTransaction = fragmentManager.beginTransaction();
        // This counts every question, not only those that get a fragment before a routing stop.
        questionCount = questions.length();
        // The background alternates between "1st" and "2nd" each time the group changes. For
        // groups A, A, B, then no group, then B, the colours are 2nd, 2nd, 1st, none, 2nd, because
        // a question without a group resets prevGroup.
        String prevGroup = "";
        String groupColour = "1st";


        for (int q = 0; q < questionCount; q++) {

            try {


                JSONObject theQuestion = questions.getJSONObject(q);
                QuestionFragment captureFragment = null;
                Bundle args = new Bundle();

                // Row striping follows the question position q, not the fragment index, so a
                // skipped question does not shift the pattern.
                if(q % 2 == 0){
                    // even number
                    args.putString("oddOrEven","even");
                }else{
                    args.putString("oddOrEven","odd");
                }

                //questions
                args.putString("question",theQuestion.getString("question"));
                // getString throws JSONException when a key is missing. The catch at the end of
                // this loop body then drops only this question.
                args.putString("question_id",theQuestion.getString("question_id"));
                args.putString("question_options",theQuestion.getString("options"));
                // The question's own id is always added to its meta data. For example,
                // "question-group:g1" becomes "question-group:g1,checklist_question_id:42".
                // Questions without a meta_data key get no meta data and leave prevGroup
                // unchanged.
                if(theQuestion.has("meta_data")){
                    String metaDataString = theQuestion.getString("meta_data");
                    String questionId = theQuestion.getString("id");

                    if(metaDataString.isEmpty()){
                        metaDataString = "checklist_question_id:"+questionId;
                    }else{
                        metaDataString = metaDataString+",checklist_question_id:"+questionId;

                    }




                    args.putString("meta_data",metaDataString);




                    // Meta data is a comma-separated list of key:value pairs. The group key is the
                    // text between the first and the second colon of the "question-group:" entry,
                    // and if there are several such entries the last one wins.
                    if(metaDataString.contains("question-group:")){

                        String questionGroup;
                        if(metaDataString.contains(",")){
                            String[] metaDataArray  = metaDataString.split(",");

                            questionGroup = "";

                            for(int m = 0;m < metaDataArray.length;m++){
                                if(metaDataArray[m].contains("question-group:")){
                                    questionGroup =metaDataArray[m].split(":")[1];
                                }
                            }

                        }else{
                            questionGroup = metaDataString.split(":")[1];
                        }

                        if(!questionGroup.equals(prevGroup)){
                            args.putBoolean("newGroup",true);

                            if(groupColour.equals("2nd")){
                                groupColour = "1st";
                            }else if(groupColour.equals("1st")){
                                groupColour = "2nd";
                            }
                        }

                        // The display name falls back to the raw group key when no group record
                        // exists or its name is empty.
                        ChecklistController categoryController = new ChecklistController(this);
                        QuestionGroupModel qg = categoryController.readGroupedQuestion(questionGroup);
                        String qgName = questionGroup;
                        if(qg != null){
                            if(!qg.getName().isEmpty()){
                                qgName = qg.getName();
                            }
                        }

                        args.putString("backgroundColour",groupColour);
                        args.putString("questionGroup",qgName);
                        prevGroup = questionGroup;
                    }else{
                        // A question without a group clears prevGroup, so the same group after it
                        // counts as new and switches the colour again.
                        prevGroup = "";

                    }
                }

                // Each fragment receives the same instance or container id, as a string, together
                // with the container type.
                args.putString("container_id",String.valueOf(instanceId));
                args.putString("container_type", containerType);

                //question_order
                args.putInt("question_order", q);

                //required
                boolean required = theQuestion.getString("required").equals("1");
                // Only the string "1" makes a question required; any other value, including "0",
                // does not.
                args.putBoolean("required", required);





                // Any non-empty conditional_routing string marks a routing question.
                // processAnswers parses it as comma-separated pairs of answer:slug, plus an
                // optional Action:name.
                boolean autoRouting = false;
                String autoRoutingString = "";
                if(theQuestion.has("conditional_routing")) {
                    autoRoutingString = theQuestion.getString("conditional_routing");

                    if (!autoRoutingString.isEmpty()) {
                        autoRouting = true;
                    }
                }


                // The ids are compared one by one and each can match only once. An unknown id
                // creates no fragment and adds nothing to fragmentTypes, so the tag indexes stay
                // without gaps even when q skips ahead.
                if(theQuestion.getString("question_type_id").equals("1")){
                    captureFragment = new YesNoFragment();
                    fragmentTypes.add("YesNoFragment");
                }

                if (theQuestion.getString("question_type_id").equals("2")) {
                    captureFragment = new CheckboxFragment();
                    fragmentTypes.add("CheckboxFragment");

                }

                if (theQuestion.getString("question_type_id").equals("3")) {
                    captureFragment = new DropDownFragment();
                    fragmentTypes.add("DropDownFragment");

                }

                if (theQuestion.getString("question_type_id").equals("4")) {
                    captureFragment = new PhotoFragment();
                    fragmentTypes.add("PhotoFragment");


                }

                if (theQuestion.getString("question_type_id").equals("5")) {
                    captureFragment = new ScanBarcodeFragment();
                    fragmentTypes.add("ScanBarcodeFragment");

                }

                if (theQuestion.getString("question_type_id").equals("6")) {
                    captureFragment = new TextFragment();
                    fragmentTypes.add("TextFragment");

                }

                if (theQuestion.getString("question_type_id").equals("7")) {

                    captureFragment = new ScanNfcFragment();
                    fragmentTypes.add("ScanNfcFragment");


                }

                if (theQuestion.getString("question_type_id").equals("8")) {
                    captureFragment = new SignatureFragment();
                    fragmentTypes.add("SignatureFragment");


                }

                if (theQuestion.getString("question_type_id").equals("9")) {
                    captureFragment = new YesNoCommentFragment();
                    fragmentTypes.add("YesNoCommentFragment");


                }

                if (theQuestion.getString("question_type_id").equals("10")) {
                    captureFragment = new OCRFragment();
                    fragmentTypes.add("OCRFragment");


                }

                if (theQuestion.getString("question_type_id").equals("11")) {
                    captureFragment = new VoiceNoteFragment();
                    fragmentTypes.add("VoiceNoteFragment");


                }


                if (theQuestion.getString("question_type_id").equals("12")) {
                    captureFragment = new InformationFragment();
                    fragmentTypes.add("InformationFragment");


                }

                if (theQuestion.getString("question_type_id").equals("13")) {
                    captureFragment = new OverlayFragment();
                    fragmentTypes.add("OverlayFragment");


                }

                // If question 3 has an unknown type, the fragment for question 4 is tagged
                // "Fragment3". The tag index and the question_order argument can therefore differ.
                if (captureFragment != null) {

                    captureFragment.setArguments(args);


                    // The tag uses the position in fragmentTypes. hasFailedAlertAnswer and
                    // processAnswers look fragments up by "Fragment" + index.
                    fragmentTransaction.add(
                            R.id.question_container,
                            captureFragment,"Fragment" + (fragmentTypes.size() - 1));



                    if(autoRouting){

                        captureFragment.setConditional(true);
                        captureFragment.setConditionalRouting(autoRoutingString);
                        AnswerController responseController = new AnswerController(this);


                        // getAnswer looks up the stored answer by instance, container type,
                        // question_id and position. An id of -1 means nothing is stored, and that
                        // ends the build for this pass.
                        AnswerModel responseRecord = responseController.getAnswer(instanceId,containerType,theQuestion.getInt("question_id"),q);
                        Log.e(Config.TAG,responseRecord.toString());

                        long resRecId = responseRecord.getId();

                        // Stop adding questions at the first unanswered routing question
                        if(resRecId == -1){
                            stopIndex = q;
                            break;
                        }
                    }




                }

            } catch (JSONException e) {
                Log.e(Config.TAG,"JSON passing error: " ,e);
                Util.toastie(this,getString(R.string.checklist_load_error));
            }
        }
        // All the additions go into one commit, after the loop or after the routing stop.
        // fragmentManager only attaches the fragments when the commit is executed.
        fragmentTransaction.commit();


        p.dismiss();


    }

    /**
     * Stores one {question, answer} object under the order as a string key, replacing any entry
     * with the same key. A JSONException only drops that one entry.
     */
    private void addPrintEntry(Integer order, String question, String answer) {
        try {
            org.json.JSONObject entry = new org.json.JSONObject();
            entry.put("question", question);
            entry.put("answer", answer);
            printObject.put(String.valueOf(order), entry);
        } catch (org.json.JSONException e) {
            Log.e(Config.TAG, "Error adding to print object", e);
        }
    }



    /**
     * Runs 5000 ms after the download request. It re-reads the stored checklist, dismisses the
     * progress dialog, and then either finishes with a not-found report or starts the checklist.
     */
    private void onChecklistLoaded(ChecklistController categoryController, AlertDialog p) {
        checklist = categoryController.readOne(checklistSlug);

        p.dismiss();

        if (checklist.getId() == -1) {
            Log.e(Config.TAG,"Checklist not found: " + checklistSlug);
            Util.toastie(this,getString(R.string.checklist_not_found));
            SinglePageChecklistActivity.this.finish();
        } else {
            startChecklist();
        }
    }

    private void onCompleteClicked(View v) {
        processAnswers();
    }

    private void onExitClicked(View v) {
        confirmExit();
    }

    /**
     * The success callback of updateAccessStatus. The status "-11" comes from hasFailedAlertAnswer
     * and makes the result an error with a failed-alert note. Any other status keeps "success",
     * and both cases go on to finishChecklist.
     */
    private void onAccessUpdated(AlertDialog update, String status) {
        update.dismiss();
        if (status.equals("-11")) {
            printState = "error";
            printErrorSuffix = "\n\n" + getString(R.string.alert_answer_label) + " " + getString(R.string.alert_answer_failed);
        }
        finishChecklist();
    }

    /**
     * Nothing is marked complete here and the screen stays open, so Complete can be pressed again
     * to retry the update.
     */
    private void onAccessFailed(AlertDialog update) {
        update.dismiss();
        Util.toastie(this, getString(R.string.access_update_failed));
    }

    /**
     * Takes one of three paths: a resumed instance, an attached container, or a new standalone
     * instance. Each path sets questions and calls populateFragments. The title is set after
     * whichever path ran, even one that asked for the activity to finish.
     */
    private void startChecklist(){
        // Print mode comes only from the checklist definition on non-attached runs.
        if(!attached){
            // A device-printable value of exactly 1 turns print mode on.
            printMode = checklist.getDevicePrintable() == 1;



        }







        // A resumed run needs a stored id. With 0, the run reports the problem and finishes before
        // any questions are read.
        if(resumed){
            if(instanceId == 0){
                Util.toastie(this,getString(R.string.instance_not_found));
                SinglePageChecklistActivity.this.finish();
            }else{
                checklistInstance =  instanceStore.readOne(instanceId);
                Log.d(Config.TAG,checklistInstance.toString());

                // Records a "Checklist Resumed" audit entry, noting the saved position as
                // "Question: X of Y".
                ChecklistInstanceAuditModel eventLogEntry = new ChecklistInstanceAuditModel();
                eventLogEntry.setEvent("Checklist Resumed");
                eventLogEntry.setNote("Question: "+checklistInstance.getCurrentQuestion()+" of "+checklistInstance.getNumQuestions());
                eventLogEntry.setChecklistInstanceId(checklistInstance.getId());
                ChecklistInstanceAuditController eventStore = new ChecklistInstanceAuditController(this);
                eventStore.create(eventLogEntry);


                String actionValue = "";
                try {


                    // Uses the question list stored on the instance, which already contains any
                    // routed checklists merged in earlier, instead of the checklist definition.
                    questions = new JSONArray(checklistInstance.getQuestions());

                    try (AnswerController responseController = new AnswerController(this)) {
                        // Scans from the last question backwards and deletes the stored answer of
                        // the first routing question it finds answered, then stops. With routing
                        // at positions 2 and 7 both answered, the answer at 7 is deleted, so
                        // populateFragments shows positions 0 to 7, stops at 7, and Complete
                        // routes again from that question.
                        for (int q = questions.length() - 1; q >= 0; q--) {

                            JSONObject theQuestion = questions.getJSONObject(q);
                            if (theQuestion.has("conditional_routing")) {
                                String conditionalRouting = theQuestion.getString("conditional_routing");
                                if (conditionalRouting.isEmpty()) {
                                    // NO conditional routing
                                } else {
                                    String[] conditionalRoutingArray = conditionalRouting.split(",");
                                    for (String s : conditionalRoutingArray) {
                                        String[] routingConditionsArray = s.split(":");

                                        String key = routingConditionsArray[0];
                                        if (key != null) {
                                            if (key.equals("Action")) {
                                                String tmpAction = routingConditionsArray[1];
                                                if (tmpAction != null) {
                                                    actionValue = tmpAction;
                                                }
                                            }

                                        }

                                    }
                                    // Routing questions whose Action is
                                    // "LaunchChecklistReturnNext" keep their answer and the scan
                                    // goes past them.
                                    if (!"LaunchChecklistReturnNext".equals(actionValue)) {

                                        AnswerModel r = responseController.getAnswer(instanceId, containerType, theQuestion.getInt("question_id"), q);
                                        long resRecId = r.getId();

                                        if (resRecId == -1) {

                                        } else {
                                            responseController.deleteOne(resRecId);
                                            break;

                                        }
                                    }
                                }
                            }

                        }
                    }
                    populateFragments();
                }catch (JSONException e){
                    Log.e(Config.TAG,e.getMessage());

                    Util.toastie(this,getString(R.string.checklist_load_error));
                }
            }






        }else{

            // Attached runs create no instance row and use the questions from the checklist
            // definition. Access containers also record the attachment, with the container id cast
            // to int.
            if(attached){
                if("VACin".equals(containerType) || "VACout".equals(containerType) || "PACin".equals(containerType) || "PACout".equals(containerType)){
                    Util.attachedChecklistSave(checklist.getId(),containerType,((int) instanceId));

                }
                questions = Util.mergeGroupedQuestions(this,checklist.getQuestions());
                populateFragments();
            }else{
                // Builds and stores a new instance in the "In Progress" state, with the checklist
                // identity, subject, GPS position, staff and optional group. Its id becomes
                // instanceId for every later answer lookup.
                try {
                    checklistInstance.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
                    checklistInstance.setLayout("singlePage");
                    checklistInstance.setChecklistId(checklist.getId());
                    checklistInstance.setChecklistSlug(checklist.getSlug());
                    checklistInstance.setName(checklist.getName());
                    checklistInstance.setQuestions(checklist.getQuestions());
                    checklistInstance.setSubject(subject);
                    checklistInstance.setGpsLat(Config.GPS_LAT);
                    checklistInstance.setGpsLong(Config.GPS_LONG);
                    checklistInstance.setNumQuestions(checklist.getNumQuestions());
                    checklistInstance.setStaffId(staffId);

                    // For grouped runs, the group's remote status is updated when a remote slug is
                    // known, and its local status is set to "Checklist In Progress".
                    if(!(groupInstanceId == 0)){
                        checklistInstance.setChecklistGroupInstanceId(groupInstanceId);
                        try(ChecklistGroupInstanceController groupInstanceController = new ChecklistGroupInstanceController(this)){
                            if(!("".equals(groupRemoteSlug))){
                                groupInstanceController.updateRemoteStatusId(groupRemoteSlug,10);
                            }

                            groupInstanceController.updateStatus(groupInstanceId,"Checklist In Progress");

                        }


                    }

                    checklistInstance.setStatus("In Progress");


                    // Writes the meta as "localityId:" plus the id; for example, 7 gives
                    // "localityId:7".
                    if (localityId > 0) {
                        checklistInstance.setMeta("localityId:"+localityId);
                    }



                    // An id of zero or less counts as a failed insert. Throwing sends it to the
                    // catch below, which reports it and finishes.
                    instanceId = instanceStore.create(checklistInstance);
                    if (instanceId <= 0) {
                        throw new Exception(getString(R.string.checklist_load_error));
                    }

                    // Re-reads the stored record so that later updateProgress, markCompleted and
                    // markCancelled calls act on the saved row and its id.
                    checklistInstance = instanceStore.readOne(instanceId);




                    // The merged list is saved back with its length, so a resumed run and the
                    // routing merges start from the same question list.
                    questions = Util.mergeGroupedQuestions(this,checklist.getQuestions());
                    Log.e(Config.TAG,"QUESTION COUNT: " + questions.length());
                    instanceStore.saveUpdatedQuestions(String.valueOf(instanceId),questions.toString(),questions.length());


                    populateFragments();
                } catch (Exception e) {
                    Log.e(Config.TAG,e.getMessage());
                    Util.toastie(this,getString(R.string.checklist_load_error));


                    SinglePageChecklistActivity.this.finish();

                }
            }
        }

        TextView checklistTitle = findViewById(R.id.checklist_title);
        checklistTitle.setText(Html.decode(checklist.getName()));
        Config.THEME.setTextColour(this,checklistTitle,Config.THEME.getSecondary());

    }

    /**
     * Checks the answers of yes/no, yes/no with comment, dropdown and checkbox fragments against
     * their AlertRequiredAnswer meta value. At the first mismatch it clears printObject, starts
     * the access update with "-11" and returns true. The caller must then stop, because
     * onAccessUpdated finishes the checklist.
     */
    private boolean hasFailedAlertAnswer() {
        for (int i = 0; i < fragmentTypes.size(); i++) {
            String type = fragmentTypes.get(i);
            if ("YesNoFragment".equals(type) || "YesNoCommentFragment".equals(type)
                    || "DropDownFragment".equals(type) || "CheckboxFragment".equals(type)) {
                Fragment fragment = fragmentManager.findFragmentByTag("Fragment" + i);
                if (fragment != null) {
                    Bundle fragmentArgs = fragment.getArguments();
                    if (fragmentArgs != null) {
                        String metaData = fragmentArgs.getString("meta_data", "");
                        // The key is matched only when a comma comes before it, so it is found
                        // only when it is not the first entry in meta_data.
                        if (metaData.contains(",AlertRequiredAnswer:")) {
                            // The offset 20 is the length of "AlertRequiredAnswer:", and the value
                            // runs up to the next comma. For
                            // "x:1,AlertRequiredAnswer:Yes,checklist_question_id:42" the value is
                            // "Yes".
                            String alertRequiredAnswer = metaData.substring(
                                    metaData.indexOf("AlertRequiredAnswer:") + 20);
                            if (alertRequiredAnswer.contains(",")) {
                                alertRequiredAnswer = alertRequiredAnswer.substring(0,
                                        alertRequiredAnswer.indexOf(','));
                            }
                            if (!alertRequiredAnswer.isEmpty()) {
                                String fragmentAnswer = getFragmentAnswer(fragment);
                                // The comparison ignores case, so the value "Yes" accepts "yes"
                                // but rejects "No". A null answer never matches.
                                if (!alertRequiredAnswer.equalsIgnoreCase(fragmentAnswer)) {
                                    printObject = null;
                                    updateAccessStatus("-11");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the response only for the four choice fragment classes; any other fragment gives
     * null.
     */
    private String getFragmentAnswer(Fragment fragment) {
        if (fragment instanceof YesNoFragment) {
            return ((YesNoFragment) fragment).getResponse();
        } else if (fragment instanceof YesNoCommentFragment) {
            return ((YesNoCommentFragment) fragment).getResponse();
        } else if (fragment instanceof DropDownFragment) {
            return ((DropDownFragment) fragment).getResponse();
        } else if (fragment instanceof CheckboxFragment) {
            return ((CheckboxFragment) fragment).getResponse();
        }
        return null;
    }

    /**
     * The dialog cannot be dismissed outside its buttons. Both buttons set noteAnswer to something
     * non-empty before they call finishChecklist again, so the prompt is not shown a second time.
     */
    private void promptForNote() {
        final EditText noteInput = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.note_title)
                .setMessage(R.string.note_message)
                .setView(noteInput)
                .setPositiveButton(R.string.note_confirm, (noteDialog, noteWhich) ->
                        onNoteConfirmed(noteInput, noteDialog, noteWhich))
                .setNegativeButton("Cancel", (noteDialog, noteWhich) ->
                        onNoteCancelled(noteDialog, noteWhich))
                .setCancelable(false)
                .show();
    }

    /**
     * Empty input is stored as "none", so finishChecklist does not prompt again and leaves the
     * note out of the summary.
     */
    private void onNoteConfirmed(EditText noteInput, DialogInterface noteDialog, int noteWhich) {
        noteAnswer = noteInput.getText().toString();
        if (noteAnswer.isEmpty()) {
            noteAnswer = "none";
        }
        finishChecklist();
    }

    private void onNoteCancelled(DialogInterface noteDialog, int noteWhich) {
        noteAnswer = "none";
        finishChecklist();
    }

    /**
     * Parses the optional recipients "label:value,label" into a map from label to value and a list
     * of labels for the dropdown. For example, "Ops:11,Admin" gives the map {Ops=11, Admin=Admin}
     * and the list [Ops, Admin]. A null string gives an empty list.
     */
    private void promptForOption() {
        Map<String, String> options = new HashMap<>();
        List<String> drop = new ArrayList<>();
        String checklistOptions = checklist.getOptionalRecipients();
        if (checklistOptions != null) {
            // An entry without a colon maps to itself. With more than one colon, only the text
            // between the first and second colon becomes the value.
            if (checklistOptions.contains(",")) {
                for (String opt : checklistOptions.split(",")) {
                    if (opt.contains(":")) {
                        String[] nextOption = opt.split(":");
                        options.put(nextOption[0], nextOption[1]);
                        drop.add(nextOption[0]);
                    } else {
                        options.put(opt, opt);
                        drop.add(opt);
                    }
                }
            } else if (checklistOptions.contains(":")) {
                String[] nextOption = checklistOptions.split(":");
                options.put(nextOption[0], nextOption[1]);
                drop.add(nextOption[0]);
            } else {
                options.put(checklistOptions, checklistOptions);
                drop.add(checklistOptions);
            }
        }

        ArrayAdapter<String> dropdownOptions = new ArrayAdapter<>(
                this,
                android.R.layout.select_dialog_item,
                drop);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AutoCompleteTextView input = new AutoCompleteTextView(this);
        builder.setTitle(R.string.select_option);
        input.setGravity(Gravity.TOP);
        input.setThreshold(1);
        input.setAdapter(dropdownOptions);
        // Focus opens the list. Losing focus clears any text that is not one of the labels after
        // Html.decode, so only listed labels stay in the field.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                input.showDropDown();
            } else {
                if (!drop.contains(Html.decode(input.getText().toString()))) {
                    input.setText("");
                }
            }
        });
        input.setOnClickListener(v -> input.showDropDown());
        builder.setView(input);
        builder.setPositiveButton("OK", (optDialog, optWhich) ->
                onOptionSelected(input, options, optDialog, optWhich));
        builder.setNegativeButton("Cancel", (optDialog, optWhich) ->
                onOptionCancelled(optDialog, optWhich));
        builder.setCancelable(false);
        builder.show();
    }

    private void onOptionSelected(AutoCompleteTextView input, Map<String, String> options,
                                  DialogInterface optDialog, int optWhich) {
        // The typed text is looked up as a label. Free text or an empty field finds no value and
        // becomes "none".
        dropDownAnswer = options.get(input.getText().toString());
        if (dropDownAnswer == null || dropDownAnswer.isEmpty()) {
            dropDownAnswer = "none";
        }
        finishChecklist();
    }

    private void onOptionCancelled(DialogInterface optDialog, int optWhich) {
        dropDownAnswer = "none";
        finishChecklist();
    }

    /**
     * Walks the fragments in tag order, adds print entries and counts unanswered questions.
     * Routing is evaluated only for the last fragment, and only when no unanswered question came
     * before it; populateFragments stops at an unanswered routing question, so that question is
     * the last fragment.
     */
    private void processAnswers() {
        int unansweredCount = 0;
        boolean finished = false; //if autorouting has stopped, and the number of remaining questions is not zero
        for(int i = 0;i < fragmentTypes.size();i++){



            // A tag that finds no fragment leaves captureFragment null after the cast, so that
            // index is skipped.
            Fragment currentFragment = fragmentManager.findFragmentByTag("Fragment" + i);

            QuestionFragment captureFragment = null;
            String type = fragmentTypes.get(i);

            if(type.equals("YesNoFragment")){
                captureFragment = (YesNoFragment) currentFragment;
            }

            if(type.equals("CheckboxFragment")){
                captureFragment = (CheckboxFragment) currentFragment;
            }

            if(type.equals("DropDownFragment")){
                captureFragment = (DropDownFragment) currentFragment;
            }


            if(type.equals("PhotoFragment")){
                captureFragment = (PhotoFragment) currentFragment;
            }

            if(type.equals("ScanBarcodeFragment")){
                captureFragment = (ScanBarcodeFragment) currentFragment;
            }

            if(type.equals("TextFragment")){
                captureFragment = (TextFragment) currentFragment;
            }

            if(type.equals("ScanNfcFragment")){
                captureFragment = (ScanNfcFragment) currentFragment;
            }

            if(type.equals("SignatureFragment")){
                captureFragment = (SignatureFragment) currentFragment;
            }

            if(type.equals("YesNoCommentFragment")){
                captureFragment = (YesNoCommentFragment) currentFragment;
            }

            if(type.equals("OCRFragment")){
                captureFragment = (OCRFragment) currentFragment;
            }

            if(type.equals("VoiceNoteFragment")){
                captureFragment = (VoiceNoteFragment) currentFragment;
            }

            if(type.equals("InformationFragment")){
                captureFragment = (InformationFragment) currentFragment;
            }
            if(type.equals("OverlayFragment")){
                captureFragment = (OverlayFragment) currentFragment;
            }




            // getConditionalRouting returns the raw routing string that populateFragments set, not
            // the meta_data argument.
            if (captureFragment != null){
                String answer =  captureFragment.getResponse();



                String metaData = captureFragment.getConditionalRouting();

                boolean required =  captureFragment.getRequired();
                boolean hasAutoRouting = captureFragment.getConditional();
                int questionOrder = captureFragment.getQuestionOrder();


                // Only non-empty answers are printed, under their question order.
                if(printMode) {
                    if(answer != null && !answer.isEmpty()){
                        // A signature answer of "ATTACHMENT" is printed as "SIGNATURE:" followed
                        // by the Base64 of the file path taken from the "signature:" entry. If
                        // encoding fails, an error text is printed instead.
                        if("ATTACHMENT".equals(answer) && type.equals("SignatureFragment")){
                            String signatureData = captureFragment.getFileList();
                            signatureData = signatureData.replace("signature:","");

                            String b64Image;
                            try{
                                b64Image = "SIGNATURE:"+Base64Encoder.encodeFile(signatureData);

                            } catch (IOException e) {
                                Log.e(Config.TAG, "Error converting signature to base64 for printing", e);
                                b64Image = "Signature conversion error";
                            }
                            addPrintEntry(questionOrder, captureFragment.getQuestionText(), b64Image);
                        }else{
                            // Multi-value checkbox and barcode answers swap commas for pipes, so
                            // "A,B" is printed as "A|B".
                            if (answer.contains(",") && (type.equals("CheckboxFragment") || type.equals("ScanBarcodeFragment"))) {
                                // Replace comma with pipe for multiple answers
                                String modifiedAnswer = answer.replace(",", "|");
                                addPrintEntry(questionOrder, captureFragment.getQuestionText(), modifiedAnswer);
                            } else {
                                addPrintEntry(questionOrder, captureFragment.getQuestionText(), answer);
                                captureFragment.getQuestionText();
                            }
                        }

                    }
                }


                // A null answer always counts as unanswered. "Not Answered" counts only when the
                // question is required, and each counted fragment is marked required.
                if(answer == null || ((answer.equals("Not Answered") && required)) ){
                    captureFragment.setRequired(true);
                    unansweredCount++;
                }



                // Reached once, at the last fragment, and only when every earlier fragment was
                // answered.
                if( (i == fragmentTypes.size() - 1)  && unansweredCount == 0 ){
                    if (hasAutoRouting) {

                        // Each entry is read as key:value, and index 1 of every entry is logged.
                        // With "Yes:slugA,No:slugB,Action:LaunchChecklist" and the answer "No -
                        // broken", the answer becomes "No", the next slug becomes slugB and the
                        // action becomes LaunchChecklist.
                        String[] conditionalRoutingArray = metaData.split(",");
                        String nextChecklistSlug = "";
                        String actionValue = "";

                        for(String s:conditionalRoutingArray){

                            String[] routingConditionsArray = s.split(":");

                            Log.e(Config.TAG,"KEY: " + routingConditionsArray[0] +" VALUE:"+routingConditionsArray[1]);


                            String key = routingConditionsArray[0];
                            if(key != null){
                                if(key.equals("Action")){
                                    String tmpAction = routingConditionsArray[1];
                                    if(tmpAction != null){
                                        actionValue = tmpAction;
                                    }
                                }

                            }

                            // Answers with a comment, such as "Yes - fine", are matched by their
                            // leading "Yes" or "No" only.
                            String routingAnswer = answer;
                            if(answer.startsWith("Yes -")){
                                routingAnswer =  "Yes";
                            }

                            if(answer.startsWith("No -")){
                                routingAnswer =  "No";
                            }


                            key = routingConditionsArray[0];
                            if (key != null) {
                                if (key.equals(routingAnswer)) {
                                    String tmp = routingConditionsArray[1];
                                    if (tmp != null) {
                                        nextChecklistSlug = tmp;
                                    }
                                }

                            }
                        }

                        // When no routing key matched an NFC answer, the answer is parsed as an
                        // NFC record id, and that record's checklist slug becomes the next slug.
                        // The answer must therefore be numeric.
                        if(type.equals("ScanNfcFragment")){
                            if(nextChecklistSlug.isEmpty()){
                                if(answer != null){
                                    if(!"Not Answered".equals(answer)){
                                        try(NfcController ollc = new NfcController(this)){

                                            NfcModel r = ollc.readOne(Integer.parseInt(answer));
                                            if(r.getChecklistSlug() != null ){
                                                nextChecklistSlug = r.getChecklistSlug();
                                            }
                                        }

                                    }
                                }
                            }

                        }

                        ChecklistModel newChecklist = null;

                        if(!"".equals(nextChecklistSlug)){
                            ChecklistController categoryController = new ChecklistController(this);
                            newChecklist  = categoryController.readOne(nextChecklistSlug);
                        }





                        // A slug that does not resolve is reported and the fragments are cleared.
                        // Because the id is -1, the else branch below then rebuilds the current
                        // questions.
                        if (!"".equals(nextChecklistSlug) && newChecklist.getId() == -1) {
                            Util.toastie(this,getString(R.string.next_checklist_not_found));
                            this.fragmentTypes = new ArrayList<>();

                            Collection<Fragment> fragments = getSupportFragmentManager().getFragments();
                            for (Fragment fragment : fragments) {

                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();



                            }

                        }


                        // Merges the routed checklist into questions at stopIndex with the fork
                        // flags, saves the result, rebuilds the fragments and leaves the loop.
                        // finished stays true, so the new questions must be completed before the
                        // checklist can finish.
                        if(newChecklist != null && newChecklist.getId() > 0){

                            JSONArray routingQuestionArray = Util.mergeGroupedQuestions(this,newChecklist.getQuestions());
                            boolean forked = false;
                            boolean forkedReturn = false;
                            // "LaunchChecklist" and "LaunchChecklistReturn" set the fork flags
                            // passed to combineQuestionStrings. Any other action merges with both flags
                            // false.
                            if("LaunchChecklist".equals(actionValue)){
                                forked = true;
                            }
                            if("LaunchChecklistReturn".equals(actionValue)){
                                forkedReturn = true;
                            }

                            Log.e(Config.TAG,"Action: "+actionValue+" forked:"+forked);


                            // combineQuestionStrings takes both lists as JSON strings and returns
                            // the combined array, which becomes the new shown list.
                            questions = Util.combineQuestionStrings(questions.toString(),routingQuestionArray.toString(),stopIndex,forked,forkedReturn);
                            instanceStore.saveUpdatedQuestions(String.valueOf(instanceId),questions.toString(),questions.length());




                            // The list is replaced before the fragments are removed and rebuilt,
                            // so the tags and the fragmentTypes entries start again from 0.
                            fragmentTypes = new ArrayList<>();


                            Collection<Fragment> fragments = getSupportFragmentManager().getFragments();
                            for (Fragment fragment : fragments) {

                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();



                            }
                            populateFragments();
                            finished = true;
                            break;
                        }else{
                            fragmentTypes = new ArrayList<>();


                            Collection<Fragment> fragments = getSupportFragmentManager().getFragments();
                            for (Fragment fragment : fragments) {

                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();



                            }
                            populateFragments();
                            // i is the fragment index, which matches the question index when every
                            // question produced a fragment. If the routing question was i = 4 of
                            // 10, later questions appear and finished is set. If it was the last
                            // one, completion goes on.
                            if(i < questions.length()-1){
                                finished = true;
                            }



                        }







                    }
                }

            }

        }

        // The Complete button state is set again after every attempt, whichever branch follows.
        Config.THEME.setButtonState(this,this.completeButton,true);


        // When questions are missing, the screen scrolls to the top and nothing is saved or
        // completed.
        if(unansweredCount > 0){
            Util.toastie(this,getString(R.string.answer_required_questions));
            ScrollView layout_scrollview = findViewById(R.id.question_scroll_view);
            layout_scrollview.fullScroll(ScrollView.FOCUS_UP);
        }else{

            // When routing has rebuilt the screen, completion waits for the next press.
            if(!(finished) ) {
                // The alert check runs only for VACin or PACin, and only when their Config flag
                // requires a successful checklist.
                if ((Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST && "VACin".equals(containerType)) || (Config.PAC_REQUIRE_SUCCESSFUL_CHECKLIST && "PACin".equals(containerType))) {
                    // A failed alert answer has already started the access update
                    if (hasFailedAlertAnswer()) {
                        return;
                    }
                }
                // Access containers finish only through the callback of an access update with
                // status "1". Other containers finish at once.
                if ("VACin".equals(containerType)
                        || "VACout".equals(containerType)
                        || "PACin".equals(containerType)
                        || "PACout".equals(containerType)) {
                    updateAccessStatus("1");
                } else {

                    finishChecklist();


                }
            }
        }

    }

    /**
     * Sends the status for the instance to the "vac" or "pac" system, depending on the container
     * prefix. The progress dialog is dismissed by the success or failure callback. A thrown
     * exception is only logged.
     */
    private void updateAccessStatus(String status) {
        String type = containerType.startsWith("VAC") ? "vac" : "pac";
        AlertDialog update = za.co.brireria.vac.util.Dialog.progressDialog(
                this, getString(R.string.updating_access));
        update.show();
        try (ChecklistController categoryController = new ChecklistController(this)) {
            categoryController.updateAccessStatus(instanceId, type, status,
                    () -> onAccessUpdated(update, status),
                    () -> onAccessFailed(update));
        } catch (Exception e) {
            Log.e(Config.TAG, "Failed to update access status", e);
        }
    }

    /**
     * Attached runs, and runs where saving is not allowed, can only discard. Other runs confirm a
     * save. confirmDialog passes a boolean to the chosen handler.
     */
    public void confirmExit(){
        if(!Config.CHECKLIST_ALLOW_SAVING || attached) {

            za.co.brireria.vac.util.Dialog.confirmDialog(this, getString(R.string.exit_title), getString(R.string.exit_message), this::discardProgress);
        }else{
            za.co.brireria.vac.util.Dialog.confirmDialog(this,getString(R.string.save_progress_title),"Your Checklist progress will be saved, you can resume at any time.",this::saveProgress);
        }
    }
    /**
     * Counts the stored answers for this container that are not "Not Answered" and takes that
     * count as the position reached. For example, 5 answers give position 5. If the question at
     * index 4 routes, its answer is deleted, so a resume stops there and routes again.
     */
    private void saveProgress(boolean save){
        if(save){
            try (AnswerController responseController = new AnswerController(this)) {
                List<AnswerModel> answerRecords = responseController.getAll();
                int newASrec = 0;
                for (AnswerModel ar : answerRecords) {
                    if (ar.getContainerId() == instanceId && containerType.equals(ar.getContainerType())) {
                        if (ar.getResponse() != null && !ar.getResponse().equals("Not Answered")) {
                            newASrec++;
                        }
                    }
                }


                if (newASrec >= 0) {
                    try {
                        // With no answers counted, the index is -1 and getJSONObject throws
                        // JSONException. A missing conditional_routing key throws too. Both are
                        // only logged, and the progress is still saved.
                        JSONObject tmpQuestion = questions.getJSONObject(newASrec - 1);
                        if (!tmpQuestion.getString("conditional_routing").isEmpty()) {
                            AnswerModel newAnswerRec = responseController.getAnswer(instanceId, containerType, tmpQuestion.getInt("question_id"), newASrec - 1);
                            long resRecId = newAnswerRec.getId();
                            if (resRecId != -1) {
                                responseController.deleteOne(resRecId);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(Config.TAG, e.getMessage());
                    }
                }

                // Stores the position and the current question count, which includes merged
                // questions, then closes. A failure to save is reported and keeps the screen open.
                checklistInstance.setCurrentQuestion(newASrec);
                checklistInstance.setNumQuestions(questions.length());
                instanceStore.updateProgress(checklistInstance);
                SinglePageChecklistActivity.this.finish();
            } catch (Exception e) {
                Log.e(Config.TAG, "Error saving checklist", e);
                Util.toastie(this, getString(R.string.save_checklist_error));
            }

        }
    }

    /**
     * Ends the run: it sets the end time, marks the instance cancelled and marks this container's
     * answers complete, then closes.
     */
    private void discardProgress(boolean discard){
        if(discard){

            checklistInstance.setEndTime(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            instanceStore.markCancelled(checklistInstance);
            try(AnswerController responseController = new AnswerController(this)) {
                responseController.markComplete(containerType,instanceId);

            }


            SinglePageChecklistActivity.this.finish();

        }
    }


    /**
     * Completes the run and opens the result. It can be entered up to three times: it returns
     * early to show the recipient dialog first and then the note dialog, and each dialog calls it
     * again once its answer is set.
     */
    void finishChecklist(){

        String completedAt = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

        // Because of the re-entry, these entries are written again on each call, with the same
        // keys and the latest time.
        if (printMode) {
            addPrintEntry(Integer.valueOf("-2"), "name", checklist.getName());
        }
        if (printMode) {
            addPrintEntry(Integer.valueOf("-1"), "completed_at", completedAt);
        }



        // Both dialogs are gated on the checklist flag being exactly 1 and on the answer still
        // being empty.
        if(checklist != null){
            if(checklist.getChooseRecipients() == 1){
                if(dropDownAnswer.isEmpty()){
                    // Show the dropdown dialog
                    promptForOption();
                    return;
                }
            }
        }

        if(checklist != null){
            if(checklist.getManualRecipients() == 1){
                if(noteAnswer.isEmpty()){
                    // Show the Note dialog
                    promptForNote();

                    return;
                }
            }
        }

        // A dropdown value "11" and the note "gate" give "11,gate", and two "none" values leave
        // the summary empty. The summary is appended to, so this step has to run once per
        // completion.
        if(!dropDownAnswer.equals("none")){
            answerSummary = answerSummary+dropDownAnswer;
        }

        if(!noteAnswer.equals("none")){
            if(answerSummary.isEmpty()){
                answerSummary = noteAnswer;
            }else{
                answerSummary = answerSummary+","+noteAnswer;
            }

        }

        // Attached runs write to the container, not to an instance row. Incidents are completed
        // with the summary, and other containers get an attached-checklist record.
        if (attached) {
            if(containerType.equals("Incident")){
                // INCIDENT SCENARIO

                new IncidentController(this).completeIncident(String.valueOf(instanceId),answerSummary);
            }else{
                AttachedChecklistController containerController = new AttachedChecklistController(this);
                AttachedChecklistModel submission = new AttachedChecklistModel();
                submission.setContainerType(containerType);
                submission.setRemoteId((int) instanceId);
                submission.setStaffId(staffId);
                // Patrol tag containers use their own type name as the status, while every other
                // container is marked "completed".
                if(containerType.equals("PatrolTagInstance")){
                    submission.setStatus("PatrolTagInstance");
                }else{
                    submission.setStatus("completed");
                }

                submission.setSendTo(answerSummary);
                submission.setChecklistSlug(checklistSlug);

                Log.e(Config.TAG,"Container Type: "+containerType+" Container ID: "+instanceId+"Marking as complete.");
                containerController.create(submission);
            }




        } else {
            // A standalone or resumed instance gets its end time and is marked completed with the
            // summary.
            checklistInstance.setEndTime(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());

                instanceStore.markCompleted(checklistInstance,answerSummary);



        }
        Log.e(Config.TAG,"Container Type: "+containerType+" Container ID: "+instanceId+"Marking as complete.");

        // This runs in both modes and marks every answer stored for this container complete.
        new AnswerController(this).markComplete(containerType,instanceId);

        String resultMessage = getString(R.string.checklist_completed);

        // Chained one-page runs start this activity again with the remaining slugs and the print
        // entries gathered so far. The new screen takes the next slug from the list, and the
        // result screen opens after the last one.
        if ( Config.CHECKLIST_ALL_ONE_PAGE && !attached ) {

            try{
                // slugs is null or empty when onCreate fell back to a single string slug. Calling
                // isEmpty on null throws, and the catch below then opens the result screen.
                if (slugs.isEmpty()) {
                    Intent intent = new Intent(SinglePageChecklistActivity.this, ResultActivity.class);

                    // Pass data to the second Activity
                    intent.putExtra("state", "success");
                    intent.putExtra("message", resultMessage);
                    intent.putExtra("print_object", printObject.toString());
                    startActivity(intent);
                    SinglePageChecklistActivity.this.finish();
                } else {
                    Intent intent = new Intent(SinglePageChecklistActivity.this, SinglePageChecklistActivity.class);
                    intent.putExtra("container", "Checklist");
                    intent.putExtra("slug", slugs);
                    intent.putExtra("attached", false);
                    intent.putExtra("resumed", false);
                    intent.putExtra("print_object", printObject.toString());

                    startActivity(intent);
                    SinglePageChecklistActivity.this.finish();

                }

            }catch (Exception e){
                // Opens the same result screen as the non-chained path, including the container
                // type.
                Intent intent = new Intent(SinglePageChecklistActivity.this, ResultActivity.class);

                // Pass data to the second Activity
                intent.putExtra("state", "success");
                intent.putExtra("message", resultMessage);
                intent.putExtra("print_object", printObject.toString());
                intent.putExtra("container_type", containerType);
                startActivity(intent);
                SinglePageChecklistActivity.this.finish();
            }

        }
        else {

                // Access containers show their result through Util.accessEndActivity. For VACin
                // and PACin it is denied or granted depending on printState from onAccessUpdated.
                // For VACout and PACout it is checkout complete.
                if ("VACin".equals(containerType) || "VACout".equals(containerType) || "PACin".equals(containerType) || "PACout".equals(containerType) ) {
                    String message = resultMessage;
                    switch (containerType) {
                        case "VACin":
                            if (printState.equalsIgnoreCase("error")) {
                                message = getString(R.string.access_denied) + printErrorSuffix;
                            } else {
                                message = getString(R.string.access_granted);
                            }
                            break;
                        case "PACin":
                            if (printState.equalsIgnoreCase("error")) {
                                message = getString(R.string.access_denied) + printErrorSuffix;
                            } else {
                                message = getString(R.string.access_granted);
                            }
                            break;
                        case "VACout":
                            message = getString(R.string.checkout_complete);
                            break;
                        case "PACout":
                            message = getString(R.string.checkout_complete);
                            break;
                    }
                    // Maps each access container to "vac" or "pac" for Util.accessEndActivity; for
                    // example, "PACout" gives "pac" together with the checkout message.
                    String system = "";
                    switch (containerType) {
                        case "VACin":
                        case "VACout":
                            system = "vac";
                            break;
                        case "PACin":
                        case "PACout":
                            system = "pac";
                            break;
                    }
                    Util.accessEndActivity(SinglePageChecklistActivity.this, system, printState, message, printObject);
                } else {
                    // Every other container opens ResultActivity with state "success", the
                    // completion message, the print entries and the container type.
                    Intent intent = new Intent(SinglePageChecklistActivity.this, ResultActivity.class);

                    // Pass data to the second Activity
                    intent.putExtra("state", "success");
                    intent.putExtra("message", resultMessage);
                    intent.putExtra("print_object", printObject.toString());
                    intent.putExtra("container_type", containerType);
                    startActivity(intent);
                    SinglePageChecklistActivity.this.finish();
                }
        }
    }



    /**
     * Saves answerSummary for Incident containers. Called from onDestroy, so it runs after
     * completion and also when the screen closes early.
     */
    public void  saveIncidentAnswers(){
        if(containerType.equals("Incident")){
            // INCIDENT SCENARIO

            try (IncidentController ic = new IncidentController(this)) {
                ic.saveAnswers(String.valueOf(instanceId),answerSummary);
            }
        }
    }


}
