/*
 * Runs one checklist session on the device, from choosing a locality and subject through answering
 * each question to recording completion. The checklist definition is read by slug, then an
 * instance is created, resumed or attached, and its JSON array of questions is walked one entry at
 * a time. Each question is shown by starting a separate question activity for a result;
 * onActivityResult saves the answer, updates progress, may rewrite the question array through
 * conditional routing, and calls processNextStep. processNextStep either asks the next question
 * or, after the last one, collects optional recipient choice and text and then completes. The
 * fields questionIndex, questionOrder, questions and checklistInstance are shared by these steps,
 * so askQuestion must run before each result arrives.
 */
package za.co.brireria.vac.module.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.controller.AttachedChecklistController;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.controller.ChecklistInstanceAuditController;
import za.co.brireria.vac.controller.ChecklistInstanceController;
import za.co.brireria.vac.controller.IncidentController;
import za.co.brireria.vac.controller.LocalityController;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.model.AttachedChecklistModel;
import za.co.brireria.vac.model.ChecklistInstanceAuditModel;
import za.co.brireria.vac.model.ChecklistInstanceModel;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.module.questions.MultipleQuestionsActivity;
import za.co.brireria.vac.module.questions.QuestionBarcode;
import za.co.brireria.vac.module.questions.QuestionCheckbox;
import za.co.brireria.vac.module.questions.QuestionDropDown;
import za.co.brireria.vac.module.questions.QuestionImageOverlay;
import za.co.brireria.vac.module.questions.QuestionInformation;
import za.co.brireria.vac.module.questions.QuestionNFC;
import za.co.brireria.vac.module.questions.QuestionOCR;
import za.co.brireria.vac.module.questions.QuestionPhoto;
import za.co.brireria.vac.module.questions.QuestionSignature;
import za.co.brireria.vac.module.questions.QuestionText;
import za.co.brireria.vac.module.questions.QuestionVoiceNote;
import za.co.brireria.vac.module.questions.QuestionYesNo;
import za.co.brireria.vac.module.questions.QuestionYesNoComment;
import za.co.brireria.vac.util.Base64Encoder;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.MultiInputActivity;
import za.co.brireria.vac.views.ResultActivity;

/**
 * Started with the extras attached, resumed, slug and container, plus optional staff_id,
 * play_sound, checklistInstanceId and instanceId. If any of the first four is missing, the
 * activity shows a message and finishes without setting anything up.
 */
public class DoChecklistActivity extends Activity {

    /**
     * For a "Checklist" container this is the local instance row id; when attached it is the
     * instanceId extra. It is passed to each question as container_id and stored on every answer.
     */
    private long instanceId;
    private ChecklistInstanceController checklistRepository;
    private ChecklistController checklistController;
    /**
     * containerType decides where completion goes: "Checklist" updates the local instance,
     * "Incident" completes an incident, and any other value creates an attached checklist record.
     * answers is rebuilt by completeChecklist from the recipient choice and text.
     */
    private String containerType, slug, answers = "";
    private TextView statusText, progressText;
    private Button nextButton;
    /**
     * The ids and the type of the current question are set by askQuestion and read back when its
     * result returns. Only localityId is given an initializer here; it stays -1 until a locality
     * from the list is accepted.
     */
    private int questionId, checklistQuestionId, questionOrder, questionTypeId, localityId = -1;
    private ChecklistInstanceModel checklistInstance;
    private ChecklistModel checklist;
    /**
     * The question objects being walked, in order. Conditional routing can swap this array for
     * another checklist's questions or splice extra questions into it mid-run.
     */
    private JSONArray questions;
    /**
     * allowExit is set only when the user restarts after completion; it lets the question at
     * lastQuestionIndex be launched with allow_exit.
     */
    private boolean attached = false, resumed = false, allowExit = false;
    /**
     * Index of the next question to ask, also used as the request code. askQuestion increments it
     * right after launching, so while a question is open it is already one past that question.
     */
    private int questionIndex = 0;
    /**
     * Result codes returned by the question activities: 3000 saves progress and continues, 4000
     * reports an error and moves on, 5000 pauses and closes, and 9999 finishes. 7000 is the
     * request code for the multi-line subject input.
     */
    public static final int RESULT_SAVE_CONTINUE = 3000;
    public static final int RESULT_ERROR = 4000;
    public static final int RESULT_PAUSE = 5000;
    public static final int REQUEST_MULTI_INPUT = 7000;
    public static final int RESULT_EXIT = 9999;
    /**
     * An empty string means the dialog has not been shown yet. After a dialog closes the field
     * holds a value or "none"; processNextStep then treats it as done, and completeChecklist
     * leaves "none" out.
     */
    private String textAnswer = "", choiceAnswer = "", conditionalRouting;

    // Locality
    private AutoCompleteTextView localityInput;

    // Print
    private String questionText = "";
    /**
     * Keys are question positions as strings, and each value is an object holding "question" and
     * "answer". Keys -2 and -1 carry the checklist name and completion time, and the whole object
     * goes to ResultActivity as print_object.
     */
    private final JSONObject printObject = new JSONObject();
    /**
     * True only when the checklist's getDevicePrintable is 1; otherwise addPrintEntry is never
     * called.
     */
    private Boolean printEnabled = false;

    /**
     * Taken from getAutoRestartOffset; after a restart the question at lastQuestionIndex - 1 is
     * asked first.
     */
    private Integer lastQuestionIndex = 0;
    /**
     * Taken from getAutoRestart; 1 makes completion offer a restart instead of going to the result
     * screen.
     */
    private Integer completionDialogFlag = 0;
    private EditText subjectInput;
    /**
     * 0 unless the staff_id extra is present; stored on new instances and on attached completion
     * records.
     */
    private Integer staffId = 0;
    /**
     * A looping sound started when play_sound is set. The Next and Back handlers stop and release
     * it, and onDestroy releases it.
     */
    private MediaPlayer soundPlayer;

    /**
     * Runs 5 seconds after a server fetch was requested. It re-reads the definition by slug from
     * local storage into the checklist field and closes the loading dialog. If the id is still -1,
     * the user is told and the activity finishes.
     */
    private void checkChecklistLoaded(AlertDialog loading) {
        checklist = checklistController.readOne(this.slug);
        loading.dismiss();
        if (checklist.getId() == -1) {
            Log.e(Config.TAG, "Checklist not found: " + this.slug);
            showMessage(getString(R.string.checklist_not_found));
            finish();
        }
    }

    private void showDropDown() {
        localityInput.showDropDown();
    }

    private void onLocalityClick(View v) {
        // Posts the dropdown 200 ms after the tap on a Handler of the current (UI) thread instead
        // of opening it inside the click callback.
        new Handler().postDelayed(this::showDropDown, 200);
    }

    /**
     * On gaining focus the suggestions open. On losing focus the HTML-decoded text must match an
     * entry of localityList exactly; otherwise the field is cleared and localityId goes back to
     * -1. A match has its id looked up from the raw text.
     */
    private void onLocalityFocusChange(List<String> localityList, LocalityController localityController, View v, boolean hasFocus) {
        if (hasFocus) {
            localityInput.showDropDown();
        } else {
            if (!localityList.contains(Html.decode(localityInput.getText().toString()))) {
                localityInput.setText("");
                localityId = -1;
            }
            else {
                localityId = localityController.getLocalityId(localityInput.getText().toString());
            }
        }
    }

    /**
     * getCurrentFocus returns null when no view holds focus, so requireNonNull throws; that case
     * is caught and only logged.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), 0);
        } catch (NullPointerException e) {
            Log.e(Config.TAG,"Keyboard close error");
        }
    }

    /**
     * The text returned under inputText replaces the subject field; this is handled in
     * onActivityResult under REQUEST_MULTI_INPUT.
     */
    private void openMultiInput(View v) {
        Intent multiInputIntent = new Intent(this, MultiInputActivity.class);
        startActivityForResult(multiInputIntent, REQUEST_MULTI_INPUT);
    }

    /**
     * Start-button handler. It stops any sound, checks the locality when one is required, and then
     * either hands off to the single-page activity when the batch box is checked, or creates the
     * instance here and asks the first question.
     */
    private void onNextClick(List<String> localityList, LocalityController localityController, CheckBox batchInput, View v) {

        // Stop sound
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.release();
            soundPlayer = null;
        }

        // When a locality is required, text that is not exactly one of the listed names blocks the
        // start, clears the field and shows a message. An empty field is blocked the same way.
        if (checklist.getOIGetLocalityID() == 1) {
            String localityText = localityInput.getText().toString();
            if (!localityList.contains(localityText)) {
                localityInput.setText("");
                localityId = -1;
                showMessage(getString(R.string.invalid_locality));
                return;
            }
            localityId = localityController.getLocalityId(localityText);
            Log.e(Config.TAG, "DO LOCALITY " + localityId);
        }

        // The layout may lack the batch box. A null or unchecked box falls through to the
        // one-question-per-screen flow below.
        if (batchInput != null) {
            if (batchInput.isChecked()) {

                // Batch input
                Intent singlePageActivity = new Intent(this, SinglePageChecklistActivity.class);
                singlePageActivity.putExtra("slug", this.slug);
                singlePageActivity.putExtra("staff_id", this.staffId);
                singlePageActivity.putExtra("resumed", this.resumed);
                singlePageActivity.putExtra("attached", this.attached);
                singlePageActivity.putExtra("container", this.containerType);
                singlePageActivity.putExtra("localityId", localityId);
                singlePageActivity.putExtra("subject", subjectInput.getText().toString());

                startActivity(singlePageActivity);
                // This activity closes after handing the run to SinglePageChecklistActivity, so it
                // is not left behind it.
                finish();
                return;
            }
        }
        createChecklistInstance();

    }

    /**
     * Back leaves before any instance is created and stops the looping sound first, since it would
     * otherwise keep playing until onDestroy.
     */
    private void onBackClick(View v) {

        // Stop sound
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.release();
            soundPlayer = null;
        }
        finish();
    }

    private void showMessage(String message) {
        Util.toastie(this, message);
    }

    /**
     * JSONObject.put replaces an existing key, so two entries with the same order keep only the
     * later answer. A JSONException is logged and the entry is dropped.
     */
    private void addPrintEntry(Integer questionOrder, String questionText, String answerText) {
        try {
            JSONObject questionObject = new JSONObject();
            questionObject.put("question", questionText);
            questionObject.put("answer", answerText);
            printObject.put(String.valueOf(questionOrder), questionObject);
        } catch (JSONException j) {
            Log.e(Config.TAG, "Error adding to print object", j);
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside or by Back, so only OK or Cancel closes
     * it. Both paths leave textAnswer non-empty and call processNextStep again, which then moves
     * on past this dialog.
     */
    private void showTextInputDialog() {

        // Create dialog to create text input
        AlertDialog.Builder textInputDialog = new AlertDialog.Builder(this);
        EditText textInput = new EditText(this);
        textInputDialog.setTitle(R.string.enter_text_title);
        textInput.setGravity(Gravity.TOP);
        textInputDialog.setView(textInput);

        textInputDialog.setPositiveButton("OK",
                (dialog, which) -> onTextConfirmed(textInput, dialog, which));

        textInputDialog.setNegativeButton("Cancel",
                (dialog, which) -> onTextCancelled(dialog, which));

        textInputDialog.setCancelable(false);
        textInputDialog.show();
    }

    private void onTextConfirmed(EditText textInput, DialogInterface dialog, int which) {
        textAnswer = textInput.getText().toString();
        // Empty input becomes "none", so processNextStep does not reopen this dialog and
        // completeChecklist leaves it out of answers.
        if (textAnswer.isEmpty()) {
            textAnswer = "none";
        }
        processNextStep();
    }


    private void onTextCancelled(DialogInterface dialog, int which) {
        textAnswer = "none";
        processNextStep();
    }


    /**
     * Options come from getOptionalRecipients as a comma-separated list, where each item is
     * "label:value" or a bare label used as both. For example "A:1,B" gives the list [A, B] and
     * the map A→1, B→B; the user picks a label and its mapped value becomes choiceAnswer.
     */
    private void showChoiceDialog() {

        // Parse choice options
        String choiceOptions, thisOption;
        final Map<String, String> choiceMap = new HashMap<>();
        final List<String> choiceList = new ArrayList<>();
        choiceOptions = this.checklist.getOptionalRecipients();
        // A null option string leaves both collections empty, so the dialog offers nothing and OK
        // yields "none".
        if (choiceOptions != null) {
            if (choiceOptions.contains(",")) {
                for (String option : choiceOptions.split(",")) {
                    if (option.contains(":")) {
                        thisOption = option;
                        // Only the first two parts of the split are used, so "a:b:c" maps a to b.
                        String[] popts = thisOption.split(":");
                        choiceMap.put(popts[0], popts[1]);
                        choiceList.add(popts[0]);
                    }
                    else {
                        thisOption = option;
                        choiceMap.put(thisOption, thisOption);
                        choiceList.add(thisOption);
                    }
                }
            }
            else if (choiceOptions.contains(":")) {
                thisOption = choiceOptions;
                String[] popts = thisOption.split(":");
                choiceMap.put(popts[0], popts[1]);
                choiceList.add(popts[0]);
            }
            else {
                thisOption = choiceOptions;
                choiceMap.put(thisOption, thisOption);
                choiceList.add(thisOption);
            }
        }

        // Create dialog to select options
        final ArrayAdapter<String> choiceInputAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, choiceList);
        AlertDialog.Builder choiceInputDialog = new AlertDialog.Builder(this);
        AutoCompleteTextView choiceInput = new AutoCompleteTextView(this);
        choiceInputDialog.setTitle(R.string.select_option_title);
        choiceInput.setGravity(Gravity.TOP);
        // Suggestions appear after the first typed character.
        choiceInput.setThreshold(1);
        choiceInput.setAdapter(choiceInputAdapter);
        choiceInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                choiceInput.showDropDown();
            } else {
                // On leaving the field, text that is not exactly one of the labels is cleared, so
                // OK then stores "none".
                if (!choiceList.contains(Html.decode(choiceInput.getText().toString()))) {
                    choiceInput.setText("");
                }
            }
        });

        choiceInput.setOnClickListener(view -> choiceInput.showDropDown());
        choiceInputDialog.setView(choiceInput);

        choiceInputDialog.setPositiveButton("OK", (dialog, which) -> onChoiceConfirmed(choiceInput, choiceMap, dialog, which));

        choiceInputDialog.setNegativeButton("Cancel",
                (dialog, which) -> onChoiceCancelled(dialog, which));

        choiceInputDialog.setCancelable(false);
        choiceInputDialog.show();
    }


    /**
     * The typed label is looked up in choiceMap; text that is not a label gives null, which is
     * stored as "none". With the map above, picking "A" stores "1".
     */
    private void onChoiceConfirmed(AutoCompleteTextView choiceInput, Map<String,String> choiceMap, DialogInterface dialog, int which) {
        choiceAnswer = choiceMap.get(choiceInput.getText().toString());
        if (choiceAnswer == null || choiceAnswer.isEmpty()) {
            choiceAnswer = "none";
        }
        dialog.cancel();
        processNextStep();
    }

    private void onChoiceCancelled(DialogInterface dialog, int which) {
        choiceAnswer = "none";
        dialog.cancel();
        processNextStep();
    }

    /**
     * Central dispatcher, called after every question result and after each closing dialog. Once
     * questionIndex reaches the array length, it opens the choice dialog first (when
     * getChooseRecipients is 1 and it was not shown yet), then the text dialog (when
     * getManualRecipients is 1), and finally completes. With both flags set, three calls give:
     * choice dialog, then text dialog, then completeChecklist.
     */
    public void processNextStep() {
        // Handle checklist or what else is next
        if (questionIndex >= this.questions.length()) {
            if (this.checklist.getChooseRecipients() == 1 && choiceAnswer.isEmpty()) {
                showChoiceDialog();
            } else if (this.checklist.getManualRecipients() == 1 && textAnswer.isEmpty()) {
                showTextInputDialog();
            } else {
                completeChecklist();
            }
        } else {
            askQuestion();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.WIDE_SCREEN) {
            setContentView(R.layout.activity_do_checklist_ll);
        } else {
            setContentView(R.layout.activity_do_checklist);
        }

        Intent intent = getIntent();

        // Without these four extras the mode and the definition cannot be known, so nothing below
        // runs.
        if (!intent.hasExtra("attached") || !intent.hasExtra("resumed") || !intent.hasExtra("slug") || !intent.hasExtra("container")) {
            showMessage(getString(R.string.missing_checklist_parameters));
            finish();
        }
        else {

            // Keeps the display awake while this activity's window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            boolean playSound = intent.getBooleanExtra("play_sound", false);
            attached = intent.getBooleanExtra("attached", false);
            resumed = intent.getBooleanExtra("resumed", false);
            slug = intent.getStringExtra("slug");
            containerType = intent.getStringExtra("container");
            if (intent.hasExtra("staff_id")) {
                staffId = intent.getIntExtra("staff_id", 0);
            }
            if (playSound) {
                soundPlayer = MediaPlayer.create(this, R.raw.warble);
                soundPlayer.setLooping(true);
                soundPlayer.start();
            }

            TextView please = findViewById(R.id.please);
            Button back = findViewById(R.id.back);
            Button keyboardClose = findViewById(R.id.keyboardClose);
            ImageButton multiInput = findViewById(R.id.multiInput);
            CheckBox batchInput = findViewById(R.id.batchInput);
            localityInput= findViewById(R.id.localityInput);
            // In one-page mode the batch box is made visible and its state flipped from what the
            // layout set.
            if (Config.CHECKLIST_ALL_ONE_PAGE && (batchInput != null)) {
                batchInput.setVisibility(View.VISIBLE);
                batchInput.toggle();
            }
            statusText = findViewById(R.id.statusText);
            progressText = findViewById(R.id.progressText);
            nextButton = findViewById(R.id.next);
            subjectInput = findViewById(R.id.subjectInput);

            // Theme
            Config.THEME.setButtonStates(this, new View[]{nextButton, keyboardClose, back, multiInput}, true);
            Config.THEME.setTextColours(this, new View[]{batchInput, subjectInput, localityInput});
            Config.THEME.setTextColours(this, new View[]{please, progressText}, Config.THEME.getDefault());

            checklistRepository = new ChecklistInstanceController(this);
            checklistController = new ChecklistController(this);
            // An id of -1 means the definition is not stored on the device.
            this.checklist = checklistController.readOne(this.slug);

            // When the definition is missing, it is requested from the server and checked again
            // after 5 seconds. The rest of onCreate carries on meanwhile with the -1 model.
            if (this.checklist.getId() == -1) {
                AlertDialog loading = Dialog.progressDialog(this, getString(R.string.loading_checklist));
                loading.show();
                checklistController.getFromServer(this.slug, true);
                new Handler().postDelayed(() -> checkChecklistLoaded(loading), 5000);
            }

            // Set print mode
            printEnabled = this.checklist.getDevicePrintable() == 1;
            completionDialogFlag = this.checklist.getAutoRestart();
            lastQuestionIndex = this.checklist.getAutoRestartOffset();

            // Create and set the adapter for the localityInput
            LocalityController localityController = new LocalityController(this);

            final List<String> localityList = localityController.getAllStrings();
            ArrayAdapter<String> localityInputAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, localityList);
            localityInput.setAdapter(localityInputAdapter);

            // The locality field is shown only when getOIGetLocalityID is 1, the same flag
            // onNextClick checks.
            if (this.checklist.getOIGetLocalityID() == 1) {
                localityInput.setVisibility(View.VISIBLE);
            }

            // Open localityInput dropdown when clicked
            localityInput.setOnClickListener((v) -> onLocalityClick(v));
            localityInput.setOnFocusChangeListener((v, hasFocus) -> onLocalityFocusChange(localityList, localityController, v, hasFocus));

            // Handle questions
            if (resumed && !attached && intent.hasExtra("checklistInstanceId")) {
                instanceId = intent.getLongExtra("checklistInstanceId", 0);
                resumeChecklist();
            } else if (attached) {
                instanceId = intent.getLongExtra("instanceId", 0);

                // For these four container types, the checklist id and container id go to
                // Util.attachedChecklistSave before the questions start.
                if ("VACin".equals(this.containerType) || "VACout".equals(this.containerType) || "PACin".equals(this.containerType) || "PACout".equals(this.containerType)) {
                    Util.attachedChecklistSave(this.checklist.getId(), this.containerType, (int) instanceId);
                }
                loadAttachedChecklist();
            } else if (!resumed && this.containerType.equals("Checklist")) {
                please.setText(Html.decode(this.checklist.getName()));
                progressText.setText(this.getApplicationContext().getString(R.string.question_progress, "0", String.valueOf(checklist.getNumQuestions())));
            }

            // The keyboard-close button is shown only when Config.DEVICE is "RG310".
            if ("RG310".equals(Config.DEVICE)) {
                keyboardClose.setVisibility(View.VISIBLE);
            }

            keyboardClose.setOnClickListener(this::hideKeyboard);
            multiInput.setOnClickListener(this::openMultiInput);

            // The handler keeps the locality list and controller built above, so validation uses
            // the list loaded at creation.
            nextButton.setOnClickListener(v -> onNextClick(localityList, localityController, batchInput, v));
            back.setOnClickListener(this::onBackClick);
        }
    }

    /**
     * Releases the player without calling stop, which is enough to end playback when the screen is
     * destroyed by any path.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    /**
     * Reads the entry at questionIndex and stores its ids, type and routing in fields for
     * onActivityResult. It then starts the matching question activity with questionIndex as the
     * request code and advances questionIndex. For example, index 2 with type 6 starts
     * QuestionText with request code 2, leaving questionIndex at 3.
     */
    void askQuestion() {
        try {
            // resumeChecklist can produce -1 when a stored instance has zero questions; this
            // clamps it back to the first entry.
            if (questionIndex == -1) {
                questionIndex = 0;
            }
            JSONObject question = this.questions.getJSONObject(questionIndex);
            questionText = question.getString("question");
            String questionOptions = question.getString("options");
            String isRequired = question.getString("required");
            // Counts every question asked in this run, including ones re-asked after routing, so
            // it can differ from the array position.
            questionOrder++;
            checklistQuestionId = question.getInt("id");
            questionId = question.getInt("question_id");
            questionTypeId = question.getInt("question_type_id");
            conditionalRouting = question.getString("conditional_routing");
            Intent questionIntent = null;

            // A type id with no case leaves questionIntent null, so that entry is skipped without
            // any screen.
            switch (questionTypeId) {
                case 99:
                    questionIntent = new Intent(this, MultipleQuestionsActivity.class);
                    break;
                case 1:
                    questionIntent = new Intent(this, QuestionYesNo.class);
                    break;
                case 2:
                    questionIntent = new Intent(this, QuestionCheckbox.class);
                    break;
                case 3:
                    questionIntent = new Intent(this, QuestionDropDown.class);
                    break;
                case 6:
                    questionIntent = new Intent(this, QuestionText.class);
                    break;
                case 4:
                    questionIntent = new Intent(this, QuestionPhoto.class);
                    break;
                case 9:
                    questionIntent = new Intent(this, QuestionYesNoComment.class);
                    break;
                case 8:
                    questionIntent = new Intent(this, QuestionSignature.class);
                    break;
                case 5:
                    questionIntent = new Intent(this, QuestionBarcode.class);
                    break;
                case 10:
                    questionIntent = new Intent(this, QuestionOCR.class);
                    break;
                case 11:
                    questionIntent = new Intent(this, QuestionVoiceNote.class);
                    break;
                case 12:
                    questionIntent = new Intent(this, QuestionInformation.class);
                    break;
                case 7:
                    questionIntent = new Intent(this, QuestionNFC.class);
                    break;
                case 13:
                    questionIntent = new Intent(this, QuestionImageOverlay.class);
                    break;
            }

            if (questionIntent != null) {
                // The exit option is offered only in a run restarted from completion, and only on
                // the question it restarted at.
                if (this.allowExit && questionIndex == this.lastQuestionIndex) {
                    questionIntent.putExtra("allow_exit", true);
                }
                questionIntent.putExtra("checklist_question_id", checklistQuestionId);
                questionIntent.putExtra("question_order", questionOrder);
                questionIntent.putExtra("question_id", questionId);
                questionIntent.putExtra("questionText", questionText);
                questionIntent.putExtra("question_options", questionOptions);
                questionIntent.putExtra("container_type", containerType);
                questionIntent.putExtra("container_id", instanceId);
                // The JSON "required" field is a string; only "1" means required.
                questionIntent.putExtra("required", isRequired.equals("1"));
                questionIntent.putExtra("attached", attached);
                startActivityForResult(questionIntent, questionIndex);
            }

            // The index advances before the result comes back, so onActivityResult sees it
            // pointing at the following question. Skipped types recurse straight into
            // processNextStep.
            questionIndex++;
            if (questionIntent == null) {
                processNextStep();
            }

        } catch (JSONException j) {
            Log.e(Config.TAG, "Error asking question / decoding JSON: " + j.getMessage());
            statusText.setTextColor(Config.THEME.getError());
            statusText.setText(R.string.error_asking_question);
        }
    }

    /**
     * Parses the definition's questions, builds an "In Progress" instance with creation time,
     * subject, GPS, staff and an optional locality note, then inserts it. Only a positive row id
     * counts as success; in that case the stored row is reloaded, the start inputs are hidden and
     * the question at questionIndex is asked. The restart path sets questionIndex before calling
     * this.
     */
    void createChecklistInstance() {
        try {
            this.questions = new JSONArray(this.checklist.getQuestions());
            this.checklistInstance = new ChecklistInstanceModel();
            this.checklistInstance.setCreatedDate((DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString()));
            this.checklistInstance.setChecklistId(this.checklist.getId());
            this.checklistInstance.setChecklistSlug(this.checklist.getSlug());
            this.checklistInstance.setName(this.checklist.getName());
            this.checklistInstance.setQuestions(this.checklist.getQuestions());
            this.checklistInstance.setSubject(this.subjectInput.getText().toString());
            this.checklistInstance.setGpsLat(Config.GPS_LAT);
            this.checklistInstance.setGpsLong(Config.GPS_LONG);
            this.checklistInstance.setNumQuestions(this.checklist.getNumQuestions());
            this.checklistInstance.setStatus("In Progress");
            this.checklistInstance.setStaffId(this.staffId);
            // The locality is saved as meta in the form "localityId:<id>", for example
            // "localityId:7", and only when the field has text.
            if (!this.localityInput.getText().toString().isEmpty()) {
                this.checklistInstance.setMeta("localityId:" + this.localityId);
            }
            long instanceRow = this.checklistRepository.create(this.checklistInstance);
            if (instanceRow > 0) {
                this.checklistInstance = this.checklistRepository.readOne(instanceRow);
                this.instanceId = instanceRow;
                hideInputs();
                askQuestion();
            } else {
                statusText.setTextColor(Config.THEME.getError());
                statusText.setText(R.string.error_creating_checklist);
            }
        } catch (JSONException j) {
            Log.e(Config.TAG, "Error creating checklist / decoding JSON", j);
            statusText.setTextColor(Config.THEME.getError());
            statusText.setText(R.string.error_creating_checklist);
        }
    }

    /**
     * An attached run keeps no local instance, so a blank model is used and answers are tied to
     * the container through instanceId. A definition id of 0 or less sends the user to an
     * information result screen instead.
     */
    void loadAttachedChecklist() {
        try {
            this.checklistInstance = new ChecklistInstanceModel();
            int checklistId = this.checklist.getId();
            if (checklistId > 0) {
                this.questions = new JSONArray(this.checklist.getQuestions());
                askQuestion();
            }
            else {
                Intent resultIntent = new Intent(this, ResultActivity.class);
                resultIntent.putExtra("state", "information");
                resultIntent.putExtra("message", "Checklist not found, please check your configuration");
                startActivity(resultIntent);
                finish();
            }
        } catch (JSONException j) {
            Log.e(Config.TAG, "Error creating attached checklist / decoding JSON", j);
            statusText.setTextColor(Config.THEME.getError());
            statusText.setText(R.string.error_creating_checklist);
        }
    }

    /**
     * Loads the saved instance and continues from its stored question index. The instance's own
     * copy of the questions is used, which keeps any questions added by earlier routing. An audit
     * entry "Checklist Resumed" is written before the first question is asked again.
     */
    void resumeChecklist() {
        try {
            if (this.instanceId > 0) {
                this.checklistInstance = new ChecklistInstanceModel();
                this.checklistInstance = checklistRepository.readOne(this.instanceId);
                hideInputs();
                this.questionIndex = this.checklistInstance.getCurrentQuestion();
                // A saved index at or past the end steps back one, so the last question is asked
                // again; 5 of 5 becomes index 4.
                if (this.questionIndex >= this.checklistInstance.getNumQuestions()) {
                    this.questionIndex = this.checklistInstance.getCurrentQuestion() - 1;
                }
                // questionOrder restarts from the index, and askQuestion adds one, so resuming at
                // index 4 sends order 5.
                this.questionOrder = this.questionIndex;
                this.questions = new JSONArray(this.checklistInstance.getQuestions());
                ChecklistInstanceAuditModel el = new ChecklistInstanceAuditModel();
                el.setEvent("Checklist Resumed");
                el.setNote("Question: " + this.checklistInstance.getCurrentQuestion() + " of " + this.checklistInstance.getNumQuestions());
                el.setChecklistInstanceId(this.checklistInstance.getId());
                ChecklistInstanceAuditController elr = new ChecklistInstanceAuditController(this);
                elr.create(el);
                askQuestion();
            } else {
                statusText.setTextColor(Config.THEME.getError());
                statusText.setText(R.string.error_resuming_checklist);
            }
        } catch (JSONException j) {
            Log.e(Config.TAG, "Error resuming checklist / decoding JSON", j);
            statusText.setTextColor(Config.THEME.getError());
            statusText.setText(R.string.error_resuming_checklist);
        }
    }


    /**
     * Handles results from question screens (request code equals question index) and from the
     * multi-input screen. RESULT_CANCELED and RESULT_EXIT request finish(), but the method keeps
     * running below. The rest of the method branches on the result code: error, pause,
     * save-and-continue, or a normal answer with optional routing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            finish();
        }

        // questionIndex is already advanced, so after the first answer of 10 this shows 1 of 10.
        // The total comes from the definition, not from any routed array.
        this.progressText.setText(this.getApplicationContext().getString(R.string.question_progress, String.valueOf(questionIndex), String.valueOf(checklist.getNumQuestions())));

        if (resultCode == RESULT_EXIT) {
            finish();
        }

        // Multi-input results only update the subject; return stops them from being treated as a
        // question answer.
        if (requestCode == REQUEST_MULTI_INPUT) {
            if (data != null && data.hasExtra("inputText")) {
                String multiText = data.getStringExtra("inputText");
                if (multiText != null && !multiText.trim().isEmpty()) {
                    subjectInput.setText(multiText);
                }
            }
            return;
        }

        // On error no answer is saved; the message is shown if present and the run moves to the
        // next question.
        if (resultCode == RESULT_ERROR) {
            String message = data.getStringExtra("errorMessage");
            if (message != null) {
                Log.e(Config.TAG, message);
                showMessage(message);
            }

            processNextStep();

        } else if (resultCode == RESULT_PAUSE) {

            // Pause the checklist at the current question
            Integer total = this.checklistInstance.getNumQuestions();
            int currentQuestion = questionIndex - 1;
            if (currentQuestion < 0) {
                currentQuestion = questionIndex;
            }

            this.checklistInstance.setCurrentQuestion(currentQuestion);
            this.checklistRepository.markPaused(this.checklistInstance);
            ChecklistInstanceAuditModel el = new ChecklistInstanceAuditModel();
            el.setEvent("Checklist Paused");
            el.setNote("Question: " + (currentQuestion) + " of " + total);
            el.setChecklistInstanceId(this.instanceId);
            ChecklistInstanceAuditController elr = new ChecklistInstanceAuditController(this);
            elr.create(el);
            finish();
        }
        else if (resultCode == RESULT_SAVE_CONTINUE) {

            // Save progress and continue
            this.checklistInstance.setCurrentQuestion(questionIndex);
            this.checklistRepository.updateProgress(this.checklistInstance);
            processNextStep();
        }

        else if (resultCode == RESULT_OK && data != null) {

            // Define defaults
            String response = "";
            // Both values default to empty strings. responseRaw falls back to response when it is
            // missing; it is used for printing and for route matching, while response is what gets
            // stored.
            String responseRaw = data.getStringExtra("responseRaw") != null ? data.getStringExtra("responseRaw") : "";
            String routeToSlug = "";
            response = data.getStringExtra("response") != null ? data.getStringExtra("response") : "";
            if ("".equals(responseRaw) && !"".equals(response)) responseRaw = response;

            // Handle container/question specifics
            if ("Checklist".equals(this.containerType)) {
                this.checklistInstance.setCurrentQuestion(questionIndex);
                this.checklistRepository.updateProgress(this.checklistInstance);
            }

            // Save response
            AnswerModel answer = new AnswerModel();
            answer.setCreatedDate((DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString()));
            answer.setContainerId(this.instanceId);
            answer.setContainerType(this.containerType);
            answer.setGpsLat(Config.GPS_LAT);
            answer.setGpsLong(Config.GPS_LONG);
            answer.setQuestionId(questionId);
            answer.setResponse(response);
            answer.setStatus("Complete");
            // For example "checklist_question_id:12,question_order:3", linking the answer to the
            // checklist entry and the ask count.
            answer.setMetaData("checklist_question_id:" + checklistQuestionId + ",question_order:" + questionOrder);

            if (data.hasExtra("fileList")) {
                answer.setFileList(data.getStringExtra("fileList"));
            } else {
                answer.setFileList("");
            }

            // Save response
            AnswerController resultController = new AnswerController(this);
            resultController.create(answer);

            // Add to print object if required
            if (printEnabled && response != null && !response.isEmpty()) {
                // A type 8 answer reported as "ATTACHMENT" has its file path taken from fileList
                // without the "signature:" prefix. The file is base64-encoded under a "SIGNATURE:"
                // prefix; if it cannot be read, an error text is printed instead.
                if ("ATTACHMENT".equals(response) && questionTypeId == 8) {
                    String signature = data.getStringExtra("fileList").replace("signature:", "");
                    try {
                        signature = "SIGNATURE:" + Base64Encoder.encodeFile(signature);
                    } catch (IOException e) {
                        Log.e(Config.TAG, "Error converting signature to base64 for printing", e);
                        signature = "Signature conversion error";
                    }
                    addPrintEntry(questionIndex, questionText, signature);
                }
                else if (response.contains(",")) {
                    // For types 2 and 5, commas become pipes, so "a,b" prints as "a|b". Other
                    // comma-containing answers print responseRaw unchanged.
                    if (this.questionTypeId == 2 || this.questionTypeId == 5) {
                        String newResponse = response.replace(",", "|");
                        addPrintEntry(questionIndex, questionText, newResponse);
                    }
                    else {
                        addPrintEntry(questionIndex, questionText, responseRaw);
                    }
                } else {
                    addPrintEntry(questionIndex, questionText, responseRaw);
                }
            }

            // Process any conditional routing to launch an attached checklist if required
            if (conditionalRouting != null && !conditionalRouting.isEmpty()) {

                // The routing string is a comma-separated list of key:value pairs. "Action:<name>"
                // sets the action (default LaunchChecklist), and a pair whose key equals
                // responseRaw gives the target slug; later matches overwrite earlier ones. With
                // "Action:LaunchChecklistReturn,Yes:fire" and the answer Yes, the action is
                // LaunchChecklistReturn and the slug is "fire".
                String routingOptions = conditionalRouting;
                // Check conditional routing
                String[] ropts = routingOptions.split(",");
                Log.e("Conditional"," Show " + routingOptions);

                String action = "LaunchChecklist";
                for (String ropt : ropts) {
                    String[] opts = ropt.split(":");
                    if (opts[0] != null && opts[0].equals("Action")) {
                        if (opts[1] != null) {
                            action = opts[1]; // Action
                        }
                    }
                    if (opts[0] != null && opts[0].equals(responseRaw)) {
                        if (opts[1] != null) {
                            routeToSlug = opts[1]; // Slug
                        }
                    }
                }

                // Handle NFC option routing
                if (this.questionTypeId == 7 && routeToSlug.isEmpty() && response != null && !"Not Answered".equals(response)) {
                    NfcController olr = new NfcController(this);
                    String nfcSlug = olr.readOne(Integer.parseInt(response)).getChecklistSlug();
                    routeToSlug = nfcSlug == null ? "" : nfcSlug;
                }

                if (routeToSlug.isEmpty()) {
                    // No routing
                    processNextStep();
                }
                else {
                    // The target definition is read from local storage only. If it is not there,
                    // the user is told and the original run carries on.
                    ChecklistModel checklistDef = checklistController.readOne(routeToSlug);

                    if (checklistDef.getId() == -1) {
                        showMessage(getString(R.string.routed_checklist_not_found));
                        processNextStep();
                    }
                    else {

                        switch (action) {
                            // Replaces the rest of the run with the target checklist from its
                            // first question. A "Checklist" instance stores the new questions and
                            // count; other containers swap the checklist field, so completion
                            // reports the target's name.
                            case "LaunchChecklist":
                                this.questionIndex = 0;
                                if ("Checklist".equals(this.containerType)) {
                                    this.checklistInstance.setCurrentQuestion(this.questionIndex);
                                    this.checklistInstance.setNumQuestions(checklistDef.getNumQuestions());
                                    this.checklistInstance.setQuestions(checklistDef.getQuestions());
                                    this.checklistRepository.updateProgress(this.checklistInstance);
                                    this.checklistRepository.updateQuestions(this.checklistInstance);
                                }
                                else {
                                    this.checklist = checklistDef;
                                }
                                try {
                                    this.questions = new JSONArray(checklistDef.getQuestions());
                                } catch (JSONException j) {
                                    Log.e(Config.TAG, "Error decoding JSON for routed checklist", j);
                                }
                                processNextStep();
                                break;
                            case "LaunchChecklistReturnNext":
                            case "LaunchChecklistReturn":
                                // Both return actions splice the target's questions in after the
                                // question just answered, at position questionIndex - 1. "Return"
                                // also repeats that question after them, while "ReturnNext"
                                // continues with the next original question. With [A,B,C], B
                                // answered and target [X,Y], Return gives [A,B,X,Y,B,C] and
                                // ReturnNext gives [A,B,X,Y,C]; the next ask, at index 2, is X.
                                JSONArray originalQuestions = this.questions;
                                String newQuestions = checklistDef.getQuestions();
                                try {
                                    JSONArray newArray = new JSONArray();
                                    JSONArray oQuestions = originalQuestions;
                                    JSONArray nQuestions = new JSONArray(newQuestions);
                                    for (int i = 0; i < oQuestions.length(); i++) {
                                        JSONObject question = oQuestions.getJSONObject(i);
                                        if (i == questionIndex - 1 && "LaunchChecklistReturn".equals(action)) {
                                            // Add new records
                                            newArray.put(question);
                                            for (int j = 0; j < nQuestions.length(); j++) {
                                                newArray.put(nQuestions.getJSONObject(j));
                                            }
                                            // Restore to current question
                                            newArray.put(question);
                                        } else if (i == questionIndex - 1 && "LaunchChecklistReturnNext".equals(action)) {
                                            // Add new records
                                            newArray.put(question);
                                            for (int j = 0; j < nQuestions.length(); j++) {
                                                newArray.put(nQuestions.getJSONObject(j));
                                            }
                                        } else if (i <= questionIndex) {
                                            // Restore the original questions up to the current question
                                            newArray.put(question);
                                        } else {
                                            // Add the remaining original questions
                                            newArray.put(question);
                                        }
                                    }
                                    // A "Checklist" instance stores the merged array and its new
                                    // length, so a resume sees the spliced questions.
                                    if ("Checklist".equals(this.containerType)) {
                                        this.checklistInstance.setNumQuestions(newArray.length());
                                        this.checklistInstance.setQuestions(newArray.toString());
                                        this.checklistRepository.updateProgress(this.checklistInstance);
                                        this.checklistRepository.updateQuestions(this.checklistInstance);
                                    }
                                    this.questions = newArray;

                                } catch (JSONException j) {
                                    Log.e(Config.TAG, "Error merging questions during conditional routing" + j.getMessage());
                                    statusText.setTextColor(Config.THEME.getError());
                                    statusText.setText(R.string.error_routing_questions);
                                }
                                processNextStep();
                        }
                    }
                }
            }
            else {
                // No routing required
                processNextStep();
            }
        }
    }

    /**
     * Handles the restart prompt. "No" leaves this screen showing a finished message, and "Yes"
     * enables allow_exit and creates a new instance. The first question of that instance is at the
     * questionIndex chosen in completeChecklist.
     */
    private void onResumeDialogClick(DialogInterface dialog, int id) {
        switch (id) {
            case DialogInterface.BUTTON_NEGATIVE:
                statusText.setText(R.string.checklist_finished);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                this.allowExit = true;
                createChecklistInstance();
                break;
        }
    }

    /**
     * Joins the recipient answers, stamps the completion time, adds the print header entries and
     * then closes the run for its container type. The "Checklist" container may offer a restart;
     * the others record completion and go to the result screen.
     */
    public void completeChecklist() {

        answers = "";
        // Values equal to "none" are left out; a choice of "1" and text "note" give "1,note", and
        // text alone gives just the text.
        if (!choiceAnswer.isEmpty() && !choiceAnswer.equals("none")) {
            answers += choiceAnswer;
        }

        if (!textAnswer.isEmpty() && !textAnswer.equals("none")) {
            if (answers.isEmpty()) {
                answers = textAnswer;
            } else {
                answers += "," + textAnswer;
            }
        }

        // Close checklist
        String timestamp = (DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString());

        // Complete print object
        if (printEnabled) addPrintEntry(-2, "name", checklist.getName());
        if (printEnabled) addPrintEntry(-1, "completed_at", timestamp);

        // The local instance gets its end time and is marked completed together with the recipient
        // answers.
        if ("Checklist".equals(this.containerType)) {
            this.checklistInstance.setEndTime(timestamp);
            this.checklistRepository.markCompleted(this.checklistInstance, answers);
            // Ask to resume checklist at first unanswered question
            if (completionDialogFlag == 1) {
                questionIndex = 0;
                if (lastQuestionIndex > 1) {
                    questionIndex = lastQuestionIndex - 1;
                }

                DialogInterface.OnClickListener dialogClickListener = this::onResumeDialogClick;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.restart_checklist_prompt)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();

            } else {

                // Display message to user
                Intent resultIntent = new Intent(this, ResultActivity.class);
                resultIntent.putExtra("state", "success");
                resultIntent.putExtra("message", "Checklist: " + Html.decode(this.checklist.getName()) + " completed\n");
                resultIntent.putExtra("print_object", printObject.toString());
                resultIntent.putExtra("container_type", "Checklist");

                startActivity(resultIntent);
                finish();
            }

        } else {

            // Incidents are closed here once the checklist is complete.
            if (this.containerType.equals("Incident")) {
                // try-with-resources closes the controller after the incident is completed with
                // the recipient answers.
                try (IncidentController ir = new IncidentController(this)) {
                    ir.completeIncident(String.valueOf(this.instanceId), answers);
                }
            }
            else {
                // Complete container
                AttachedChecklistController resultController = new AttachedChecklistController(this);

                // The container's id and type, the staff id, the slug and the recipient answers
                // (as sendTo) are stored as an attached checklist record.
                AttachedChecklistModel containerSubmission = new AttachedChecklistModel();
                containerSubmission.setContainerType(this.containerType);
                containerSubmission.setRemoteId((int) instanceId);
                containerSubmission.setStaffId(staffId);
                // "PatrolTagInstance" containers use that name as the status; every other
                // container is stored as "completed".
                if (this.containerType.equals("PatrolTagInstance")) {
                    containerSubmission.setStatus("PatrolTagInstance");
                }
                else {
                    containerSubmission.setStatus("completed");
                }
                containerSubmission.setSendTo(answers);
                containerSubmission.setChecklistSlug(this.slug);
                resultController.create(containerSubmission);
            }

            // Display message to user
            Intent resultIntent = new Intent(this, ResultActivity.class);
            resultIntent.putExtra("state", "success");
            // The first letter of the container type is capitalised for the message, so "incident"
            // reads "Incident with checklist: … completed".
            resultIntent.putExtra("message", this.containerType.substring(0, 1).toUpperCase() + this.containerType.substring(1) + " with checklist: " + Html.decode(checklist.getName()) + " completed");
            resultIntent.putExtra("print_object", printObject.toString());

            startActivity(resultIntent);
            finish();
        }
    }

    /**
     * INVISIBLE keeps the layout space. It is used once an instance exists, so Next cannot start a
     * second one.
     */
    void hideInputs() {
        this.nextButton.setVisibility(View.INVISIBLE);
        this.localityInput.setVisibility(View.INVISIBLE);
    }

}
