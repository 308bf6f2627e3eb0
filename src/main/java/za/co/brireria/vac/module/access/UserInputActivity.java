package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.common.Priority;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ApiError;
import listeners.ResponseListener;
import requests.NetworkClient;
import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.DialogUtils;
import za.co.brireria.vac.util.TextInputFilter;

public class UserInputActivity extends Activity {

    private JSONObject printObject = new JSONObject();

    private EditText visitorNameField, companyField;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private String audioFilePath = null;
    private Button recordButton, stopButton, playButton, cancelButton, submitButton;
    private TextView statusText;
    private EditText phoneField;
    private EditText notesField;
    private String logId;

    private String overrideSlug = "";

    private void startRecording(View v) {
        try {
            statusText.setText(getString(AppResources.StringIds.recording_in_progress));

            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }

            AppUtils.deleteFile(audioFilePath);

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFilePath);

            recorder.prepare();
            recorder.start();
            AppConfig.themeHelper.setButtonEnabled(this, playButton, false);
            playButton.setText(AppResources.StringIds.play);
        } catch (java.io.IOException e) {
            Log.e(AppConfig.logTag, "IOException ", e);

        } catch (Exception e) {

            // Retry once with a fresh output file
            AppUtils.deleteFile(audioFilePath);
            AppConfig.themeHelper.setButtonEnabled(this, playButton, false);
            audioFilePath = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recording" + System.currentTimeMillis() + ".3gp").getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFilePath);

            try {
                recorder.prepare();
                recorder.start();
            } catch (java.io.IOException finalException) {
                Log.e(AppConfig.logTag, "IOException ", finalException);
            }
        }

        AppConfig.themeHelper.setButtonEnabled(this, recordButton, false);
        AppConfig.themeHelper.setButtonEnabled(this, stopButton, true);
    }

    private void stopRecording(View v) {
        try {

            statusText.setText(getString(AppResources.StringIds.recording_stopped));

            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }

            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            AppConfig.themeHelper.setButtonEnabled(this, playButton, true);

            AppConfig.themeHelper.setButtonEnabled(this, recordButton, true);

            AppConfig.themeHelper.setButtonEnabled(this, stopButton, false);

            if (playButton.getText().equals("Replay")) {
                playButton.setText(AppResources.StringIds.play);
            }
        } catch (Exception exception) {
            Log.e(AppConfig.logTag, "Exception ", exception);

            if (playButton.getText().equals("Replay")) {
                playButton.setText(AppResources.StringIds.play);
                AppConfig.themeHelper.setButtonEnabled(this, playButton, true);
                AppConfig.themeHelper.setButtonEnabled(this, recordButton, true);
                AppConfig.themeHelper.setButtonEnabled(this, stopButton, false);
            }
        }

    }

    private void onPlaybackComplete(MediaPlayer mp) {

        AppConfig.themeHelper.setButtonEnabled(this, playButton, true);

        AppConfig.themeHelper.setButtonEnabled(this, recordButton, true);
    }

    private void playRecording(View v) {
        statusText.setText(getString(AppResources.StringIds.playing_recording));
        player = new MediaPlayer();

        AppConfig.themeHelper.setButtonEnabled(this, playButton, false);

        AppConfig.themeHelper.setButtonEnabled(this, recordButton, false);
        try {
            player.setDataSource(audioFilePath);

            player.prepare();
        } catch (java.io.IOException e) {
            Log.e(AppConfig.logTag, "IOException ", e);

        }
        player.start();

        player.setOnCompletionListener(mp -> onPlaybackComplete(mp));
        playButton.setText(AppResources.StringIds.replay);
        if (playButton.getText().equals("Replay")) {
            AppConfig.themeHelper.setButtonEnabled(this, stopButton, true);
        }
    }

    private void onExitConfirmed(boolean confirmed) {
        if (!confirmed) return;

        AppUtils.deleteFile(audioFilePath);
        AppUtils.cancelEntry("vac", logId, "vac_in");
        finish();
    }

    private void confirmExit(View v) {
        DialogUtils.showConfirmDialog(this, getString(AppResources.StringIds.confirm_exit_title), getString(AppResources.StringIds.confirm_exit_message), confirmed -> onExitConfirmed(confirmed));
    }

    private class UploadCallback implements ResponseListener {
        final UserInputActivity outer;

        final String visitorName;
        UploadCallback(UserInputActivity outer, String visitorName) {
            this.outer = outer;
            this.visitorName = visitorName;
        }

        @Override
        public void onSuccess(JSONObject response) {


            try {
                outer.printObject.put("company", outer.companyField.getText().toString());

                if (outer.printObject.has("visitor_name")) {

                    final String visitorNamePrintField = outer.printObject.getString("visitor_name");
                    if (visitorNamePrintField.isEmpty()) {
                        outer.printObject.put("visitor_name", visitorName);
                    }
                } else {
                    outer.printObject.put("visitor_name", visitorName);
                }

                if (outer.printObject.has("visitor_phone")) {
                    final String visitorPhonePrintField = outer.printObject.getString("visitor_phone");
                    if (visitorPhonePrintField.isEmpty()) {
                        outer.printObject.put("visitor_phone", outer.phoneField.getText().toString());
                    }
                } else {
                    outer.printObject.put("visitor_phone", outer.phoneField.getText().toString());
                }

            } catch (JSONException e) {
                Log.e(AppConfig.logTag, "Error adding company to print object: " + e.getMessage());
            }

            if (AppConfig.trailerCheckInEnabled || AppConfig.trailerCheckInForced) {
                Intent i = new Intent(outer, CheckInTrailerActivity.class);
                i.putExtra("log_id", logId);
                i.putExtra("override_checklist_slug", overrideSlug);
                i.putExtra("print_object", outer.printObject.toString());

                outer.startActivity(i);

                finish();
            } else if (AppConfig.checklistOnEntryEnabled) {
                AppUtils.deleteFile(audioFilePath);
                int confidenceRange = new Random().nextInt(1000) + 1;

                Boolean doxChecklistRoute = false;

                // With random skipping on, about half of the entries skip the checklist
                AppConfig.randomlySkipChecklist.toString();
                if (!AppConfig.randomlySkipChecklist) {

                    doxChecklistRoute = true;
                } else {
                    doxChecklistRoute = confidenceRange >= 500;
                }

                String checklistSlug;
                if ("".equals(overrideSlug) || "null".equals(overrideSlug)  ) {
                    checklistSlug = AppConfig.entryChecklistSlug;
                } else {
                    checklistSlug = overrideSlug;
                }


                if (doxChecklistRoute && checklistSlug != null && !checklistSlug.isEmpty()) {
                    Intent i = new Intent(outer, SinglePageChecklistActivity.class);
                    i.putExtra("container", "VACin");
                    i.putExtra("instanceId", Long.parseLong(logId));
                    i.putExtra("slug", checklistSlug);
                    i.putExtra("attached", true);
                    i.putExtra("resumed", false);
                    i.putExtra("print_object", outer.printObject.toString());
                    outer.startActivity(i);
                    AppUtils.markChecklistStarted("vac", logId, "in", checklistSlug);
                    finish();
                } else {
                    if (AppConfig.warnAfterUserInput) {
                        showWarningDialog();
                    } else {
                        showSuccessDialog(getString(AppResources.StringIds.user_input_saved));
                    }
                }

            } else {

                if (AppConfig.warnAfterUserInput) {
                    showWarningDialog();
                } else {
                    showSuccessDialog(getString(AppResources.StringIds.user_input_saved));
                }
            }

        }

        @Override
        public void onError(ApiError error) {
            AppConfig.themeHelper.setButtonEnabled(outer, outer.submitButton, true);
            outer.submitButton.setText(AppResources.StringIds.submit);
            String errorMessage = "";
            try {
                JSONObject errorData = new JSONObject(error.getErrorBody());
                errorMessage = errorData.getString("error");
            } catch (JSONException parseException) {
                Log.e(AppConfig.logTag, "Error parsing error message: " + parseException.getMessage());
                errorMessage = "Could not determine error message!";
            }
            AppUtils.showMessage(outer, outer.getString(AppResources.StringIds.submit_error_format, errorMessage));
        }
    }

    private void submitUserInput(View v) {
        final String visitorName = visitorNameField.getText().toString();

        if (AppConfig.enforceMinInputLength && visitorNameField.isShown() && visitorName.length() < 5) {
            AppUtils.showMessage(this, getString(AppResources.StringIds.visitor_name_too_short));
            return;
        }

        if (AppConfig.visitorDetailsEnabled) {
            String notes = notesField.getText().toString();
            if (AppConfig.enforceMinInputLength && notes.length() < 5) {
                AppUtils.showMessage(this, getString(AppResources.StringIds.notes_too_short));
                return;
            }
        }



        AppConfig.themeHelper.setButtonEnabled(this, submitButton, false);
        submitButton.setText(AppResources.StringIds.submitting);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        String currentDay = calendar.get(Calendar.YEAR) + "-"
                + String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.MONTH) + 1) + "-"
                + String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.DAY_OF_MONTH));

        Random randomNumberInstance = new Random();
        int randomNumber = randomNumberInstance.nextInt(1000) + 1;

        // Key the server checks: hash of the salt, the number sent along and the local date
        String passedKey = AppUtils.hash("YOUR_SECRET_SALT " + randomNumber + " " + currentDay);

        ArrayList<File> audioFiles = new ArrayList<>();
        File audioFile = new File(audioFilePath);
        if (audioFile.length() > 0) {
            audioFiles.add(audioFile);
        }

        NetworkClient.upload(AppConfig.baseUrl + "vac/update_user_input")
                .addHeader("Authorization", "Bearer " + AppConfig.accessToken)
                .addField("visitor_name", visitorName)
                .addField("visitor_phone", phoneField.getText().toString())
                .addField("notes", notesField.getText().toString())
                .addField("company", companyField.getText().toString())
                .addField("access_granted", "1")
                .addField("imei", String.valueOf(AppConfig.imei))
                .addField("log_id", logId)
                .addField("passed_key", passedKey)
                .addField("source", "androidapp")
                .addField("number", String.valueOf(randomNumber))
                .addField("language_code", AppConfig.languageCode)
                .addFiles("voice_note", audioFiles, "application/octet-stream")
                .setPriority(Priority.HIGH).build()
                .send(new UploadCallback(this, visitorName));
    }

    @Override
    public void onBackPressed() {
        cancelButton.performClick();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_user_input);

        Intent i = getIntent();
        logId = i.getStringExtra("log_id");
        if (i.hasExtra("override_checklist_slug")) {
            overrideSlug = i.getStringExtra("override_checklist_slug");
        }

        if (i.hasExtra("print_object")) {
            String printObjectString = i.getStringExtra("print_object");
            if (printObjectString != null && !printObjectString.isEmpty()) {
                try {
                    printObject = new JSONObject(printObjectString);
                } catch (JSONException e) {
                    Log.e(AppConfig.logTag, "Error parsing print object: " + e.getMessage());
                }
            }
        }

        TextView notesLabel = findViewById(AppResources.ViewIds.notes_label);

        TextView companyLabel = findViewById(AppResources.ViewIds.company_label);
        TextView phoneLabel = findViewById(AppResources.ViewIds.phone_label);

        TextView diclaimerLabel = findViewById(AppResources.ViewIds.disclaimer_label);

        TextView recordTitle = findViewById(AppResources.ViewIds.record_title);


        visitorNameField = findViewById(AppResources.ViewIds.visitor_name_input);
        phoneField = findViewById(AppResources.ViewIds.visitor_phone_input);
        notesField = findViewById(AppResources.ViewIds.notes_input);
        playButton = findViewById(AppResources.ViewIds.play_button);
        stopButton = findViewById(AppResources.ViewIds.stop_button);
        recordButton = findViewById(AppResources.ViewIds.record_button);
        cancelButton = findViewById(AppResources.ViewIds.cancel_button);
        submitButton = findViewById(AppResources.ViewIds.submit_button);
        statusText = findViewById(AppResources.ViewIds.status_text);




        companyField = findViewById(AppResources.ViewIds.company_input);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText[] textAreas = {visitorNameField, notesField, companyField};
        TextInputFilter inputFilter = new TextInputFilter();

        for (int i1 = 0; i1 < textAreas.length; i1++) {
            EditText editText = textAreas[i1];
            editText.setFilters(new InputFilter[]{inputFilter});
        }


        AppConfig.themeHelper.setButtonsEnabled(this, new View[]{cancelButton, submitButton, recordButton}, true);
        AppConfig.themeHelper.setButtonsEnabled(this, new View[]{playButton, stopButton}, false);

        AppConfig.themeHelper.styleInputFields(this, new View[]{visitorNameField, phoneField, notesField});




        if (inputManager != null) {
            inputManager.showSoftInput(visitorNameField, InputMethodManager.SHOW_IMPLICIT);
        }
        visitorNameField.requestFocus();

        if (AppConfig.deviceModel.equals("RG310")) {
            notesField.setLines(2);
            diclaimerLabel.setVisibility(View.GONE);
            notesLabel.setVisibility(View.GONE);
            companyLabel.setVisibility(View.GONE);
        }

        if (!AppConfig.visitorDetailsEnabled) {
            visitorNameField.setVisibility(View.GONE);
            phoneField.setVisibility(View.GONE);
            notesField.setVisibility(View.GONE);
            notesLabel.setVisibility(View.GONE);
            companyLabel.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
            diclaimerLabel.setVisibility(View.GONE);
            companyField.setVisibility(View.GONE);
        }

        if (!AppConfig.voiceNotesEnabled) {
            recordTitle.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }

        statusText.setText("");

        audioFilePath = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recording" + System.currentTimeMillis() + ".3gp").getAbsolutePath();

        recordButton.setOnClickListener(v -> startRecording(v));

        stopButton.setOnClickListener(v -> stopRecording(v));

        playButton.setOnClickListener(v -> playRecording(v));

        cancelButton.setOnClickListener(v -> confirmExit(v));

        submitButton.setOnClickListener(v -> submitUserInput(v));
    }

    @Override
    protected void onDestroy() {
        AppUtils.deleteFile(audioFilePath);
        super.onDestroy();
    }

    private void showWarningDialog() {


        printObject = null;

        String successMessage = getString(AppResources.StringIds.user_input_warning) + "\n\n";
        successMessage += getString(AppResources.StringIds.user_input_warning_detail);
        AppUtils.showResultDialog(this,
                "vac",
                "warn",
                successMessage,
                printObject);

    }

    public void showSuccessDialog(String successMessage) {
        AppUtils.showResultDialog(this,
                "vac",
                "success",
                successMessage,
                printObject);
    }
}
