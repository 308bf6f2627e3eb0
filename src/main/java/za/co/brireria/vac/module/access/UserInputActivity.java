/*
 * Collects a visitor's name, phone, company and notes, plus an optional recorded voice note, for
 * one access log entry, uploads them as a multipart request, and then passes the visit on to the
 * next screen. onCreate reads the log id, an optional checklist slug override and a JSON print
 * object from the launching intent, sets up the form and picks a fresh audio file path. The
 * recorder, the player and the enabled state of the record, stop and play buttons act as a small
 * state machine shared by the three audio handlers. On a successful upload, UploadCallback merges
 * the typed fields into the print object and routes to trailer check-in, a checklist, or an end
 * screen, depending on Config flags.
 */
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

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.AndroidNetworking;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.TextInputFilter;

public class UserInputActivity extends Activity {

    /**
     * Starts as an empty object, so the callback can always add fields even when the intent
     * carries none. onCreate replaces it when the intent holds valid JSON, and it is passed
     * forward as a string to the next activity.
     */
    private JSONObject printObject = new JSONObject();

    private EditText visitorNameField, companyField;
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * Set in onCreate to a timestamped .3gp file under the app's external music directory. Play,
     * submit, cancel and onDestroy all read it, so changing it, as the retry branch does,
     * redirects every later use.
     */
    private String audioFilePath = null;
    private Button recordButton, stopButton, playButton, cancelButton, submitButton;
    private TextView statusText;
    private EditText phoneField;
    private EditText notesField;
    /**
     * Log entry id from the intent. It is sent with the upload, passed to the next screens, and
     * parsed with Long.parseLong on the checklist route, so there it must be numeric.
     */
    private String logId;

    /**
     * Empty by default. The callback treats both "" and the literal text "null" as no override and
     * falls back to Config.VAC_CHECKLIST_SLUG.
     */
    private String overrideSlug = "";

    /**
     * Any running playback is stopped first because the player reads the same file the recorder
     * writes. The old note is deleted, then AAC audio in a 3GP container is recorded to
     * audioFilePath. Whichever branch runs, record ends disabled and stop enabled.
     */
    private void startRecording(View v) {
        try {
            statusText.setText(getString(R.string.recording_in_progress));

            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }

            // Deleting first means an earlier take is not left behind if the new recording fails
            // to start.
            Util.deleteVoiceNote(audioFilePath);

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFilePath);

            recorder.prepare();
            recorder.start();
            Config.THEME.setButtonState(this, playButton, false);
            playButton.setText(R.string.play);
        } catch (java.io.IOException e) {
            // An IOException from prepare is only logged; no retry is made for it.
            Log.e(Config.TAG, "IOException ", e);

        } catch (Exception e) {

            // Retry once with a fresh output file
            Util.deleteVoiceNote(audioFilePath);
            // Any other exception falls back to a new timestamped file and a second recorder.
            // Because audioFilePath changes here, later play, submit and delete calls all use the
            // new file.
            Config.THEME.setButtonState(this, playButton, false);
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
                Log.e(Config.TAG, "IOException ", finalException);
            }
        }

        Config.THEME.setButtonState(this, recordButton, false);
        Config.THEME.setButtonState(this, stopButton, true);
    }

    /**
     * Releases any player and recorder, then re-enables play and record and disables stop. The
     * null checks let the same handler end either a recording or a playback.
     */
    private void stopRecording(View v) {
        try {

            statusText.setText(getString(R.string.recording_stopped));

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
            Config.THEME.setButtonState(this, playButton, true);

            Config.THEME.setButtonState(this, recordButton, true);

            Config.THEME.setButtonState(this, stopButton, false);

            // playRecording sets the label to Replay, so stopping a playback resets it to Play.
            // The match only holds when the displayed text is exactly "Replay".
            if (playButton.getText().equals("Replay")) {
                playButton.setText(R.string.play);
            }
        } catch (Exception exception) {
            // If stopping or releasing throws, the buttons are restored only when the play label
            // reads Replay; otherwise they keep their current state.
            Log.e(Config.TAG, "Exception ", exception);

            if (playButton.getText().equals("Replay")) {
                playButton.setText(R.string.play);
                Config.THEME.setButtonState(this, playButton, true);
                Config.THEME.setButtonState(this, recordButton, true);
                Config.THEME.setButtonState(this, stopButton, false);
            }
        }

    }

    /**
     * Completion listener for playback. It re-enables play and record and leaves the stop button's
     * state unchanged.
     */
    private void onPlaybackComplete(MediaPlayer mp) {

        Config.THEME.setButtonState(this, playButton, true);

        Config.THEME.setButtonState(this, recordButton, true);
    }

    /**
     * Creates a new player on audioFilePath and disables play and record while it runs. The stop
     * button is enabled only when the label read back is Replay.
     */
    private void playRecording(View v) {
        statusText.setText(getString(R.string.playing_recording));
        player = new MediaPlayer();

        Config.THEME.setButtonState(this, playButton, false);

        Config.THEME.setButtonState(this, recordButton, false);
        try {
            player.setDataSource(audioFilePath);

            player.prepare();
        } catch (java.io.IOException e) {
            Log.e(Config.TAG, "IOException ", e);

        }
        player.start();

        // Once playback completes, control passes to onPlaybackComplete.
        player.setOnCompletionListener(mp -> onPlaybackComplete(mp));
        playButton.setText(R.string.replay);
        if (playButton.getText().equals("Replay")) {
            Config.THEME.setButtonState(this, stopButton, true);
        }
    }

    /**
     * Acts only on confirmation: it deletes the note, cancels the log entry with the fixed "vac"
     * and "vac_in" values, and closes the screen.
     */
    private void onExitConfirmed(boolean confirmed) {
        if (!confirmed) return;

        Util.deleteVoiceNote(audioFilePath);
        Util.accessCancel("vac", logId, "vac_in");
        finish();
    }

    private void confirmExit(View v) {
        // The back key also arrives here through performClick, so both ways out share this
        // confirmation and cleanup.
        Dialog.confirmDialog(this, getString(R.string.confirm_exit_title), getString(R.string.confirm_exit_message), confirmed -> onExitConfirmed(confirmed));
    }

    /**
     * Inner, non-static class. Besides the explicit outer reference, it reads logId, overrideSlug
     * and audioFilePath and calls finish() on the enclosing activity directly. visitorName is the
     * value captured when submit was pressed.
     */
    private class UploadCallback implements JSONObjectRequestListener {
        final UserInputActivity outer;

        final String visitorName;
        UploadCallback(UserInputActivity outer, String visitorName) {
            this.outer = outer;
            this.visitorName = visitorName;
        }

        @Override
        public void onResponse(JSONObject response) {


            try {
                // Company is always overwritten, while name and phone from the intent are kept and
                // filled in only when missing or empty. For example, {"visitor_name":""} takes the
                // typed name, but a non-empty name already present stays as it is.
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
                // A JSONException stops the merge at that point, but the routing below still runs.
                Log.e(Config.TAG, "Error adding company to print object: " + e.getMessage());
            }

            // Trailer check-in takes priority whenever either trailer flag is set. This path does
            // not delete the audio file itself; onDestroy removes it after finish.
            if (Config.VAC_TRAILER_IN_MODULE || Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN) {
                Intent i = new Intent(outer, CheckInTrailerActivity.class);
                i.putExtra("log_id", logId);
                i.putExtra("override_checklist_slug", overrideSlug);
                i.putExtra("print_object", outer.printObject.toString());

                outer.startActivity(i);

                finish();
            } else if (Config.VAC_QUESTION_MODULE) {
                Util.deleteVoiceNote(audioFilePath);
                // confidenceRange is uniform over 1 to 1000. With random checklists on, values
                // from 500 to 1000 (501 of 1000, about 50.1%) route to the checklist.
                int confidenceRange = new Random().nextInt(1000) + 1;

                Boolean doxChecklistRoute = false;

                // With random skipping on, about half of the entries skip the checklist
                Config.VAC_RANDOM_CHECKLIST.toString();
                if (!Config.VAC_RANDOM_CHECKLIST) {

                    doxChecklistRoute = true;
                } else {
                    doxChecklistRoute = confidenceRange >= 500;
                }

                String checklistSlug;
                // For example, an override of "null" resolves to Config.VAC_CHECKLIST_SLUG, while
                // an override of "gate-b" is used as it is.
                if ("".equals(overrideSlug) || "null".equals(overrideSlug)  ) {
                    checklistSlug = Config.VAC_CHECKLIST_SLUG;
                } else {
                    checklistSlug = overrideSlug;
                }


                // With no usable slug the checklist is skipped even when that route was chosen,
                // and the entry ends the same way as a skipped one.
                if (doxChecklistRoute && checklistSlug != null && !checklistSlug.isEmpty()) {
                    Intent i = new Intent(outer, SinglePageChecklistActivity.class);
                    i.putExtra("container", "VACin");
                    // A non-numeric log id throws NumberFormatException here.
                    i.putExtra("instanceId", Long.parseLong(logId));
                    i.putExtra("slug", checklistSlug);
                    i.putExtra("attached", true);
                    i.putExtra("resumed", false);
                    i.putExtra("print_object", outer.printObject.toString());
                    outer.startActivity(i);
                    // Records on the log entry which checklist it was sent to.
                    Util.accessUpdateChecklistSlug("vac", logId, "in", checklistSlug);
                    finish();
                } else {
                    // When a successful checklist is required but none is run, the warning end
                    // screen is shown instead of the success one.
                    if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                        showWarningDialog();
                    } else {
                        showSuccessDialog(getString(R.string.user_input_saved));
                    }
                }

            } else {

                if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                    showWarningDialog();
                } else {
                    showSuccessDialog(getString(R.string.user_input_saved));
                }
            }

        }

        @Override
        public void onError(ANError error) {
            // Re-enables submit so the user can retry, then shows the "error" field from the JSON
            // error body. A body that is missing, not JSON, or lacks that field falls back to a
            // fixed message.
            Config.THEME.setButtonState(outer, outer.submitButton, true);
            outer.submitButton.setText(R.string.submit);
            String errorMessage = "";
            try {
                JSONObject errorData = new JSONObject(error.getErrorBody());
                errorMessage = errorData.getString("error");
            } catch (JSONException | NullPointerException parseException) {
                Log.e(Config.TAG, "Error parsing error message: " + parseException.getMessage());
                errorMessage = "Could not determine error message!";
            }
            Util.toastie(outer, outer.getString(R.string.submit_error_format, errorMessage));
        }
    }

    /**
     * Validates the form, disables submit while the request is in flight, and posts the fields,
     * key and voice note. The response goes to UploadCallback.
     */
    private void submitUserInput(View v) {
        final String visitorName = visitorNameField.getText().toString();

        // Applies only while the name field is visible and is gated on the text-note flag. Four
        // characters are rejected, five pass.
        if (Config.VAC_TEXT_NOTE_MANDATORY && visitorNameField.isShown() && visitorName.length() < 5) {
            Util.toastie(this, getString(R.string.visitor_name_too_short));
            return;
        }

        if (Config.USER_INPUT_MODULE) {
            String notes = notesField.getText().toString();
            // Notes are checked only when the input module is on, since otherwise the field is
            // hidden.
            if (Config.VAC_TEXT_NOTE_MANDATORY && notes.length() < 5) {
                Util.toastie(this, getString(R.string.notes_too_short));
                return;
            }
        }



        Config.THEME.setButtonState(this, submitButton, false);
        submitButton.setText(R.string.submitting);

        // Builds the date as yyyy-MM-dd in a fixed time zone, so the device's zone setting does
        // not change it. MONTH is zero-based, so index 2 becomes "03".
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        String currentDay = calendar.get(Calendar.YEAR) + "-"
                + String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.MONTH) + 1) + "-"
                + String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.DAY_OF_MONTH));

        Random randomNumberInstance = new Random();
        // A value from 1 to 1000. It is sent as "number" alongside the key derived from it.
        int randomNumber = randomNumberInstance.nextInt(1000) + 1;

        // Key the server checks: hash of the salt, the number sent along and the local date
        String passedKey = Util.md5("YOUR_SECRET_SALT " + randomNumber + " " + currentDay);

        ArrayList<File> audioFiles = new ArrayList<>();
        File audioFile = new File(audioFilePath);
        // File.length() is 0 for a missing or empty file, so without a recording the voice_note
        // list is sent empty.
        if (audioFile.length() > 0) {
            audioFiles.add(audioFile);
        }

        // access_granted is always "1" from this screen. The device JWT is sent as a bearer token.
        AndroidNetworking.upload(Config.BASE_URL + "vac/update_user_input")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addMultipartParameter("visitor_name", visitorName)
                .addMultipartParameter("visitor_phone", phoneField.getText().toString())
                .addMultipartParameter("notes", notesField.getText().toString())
                .addMultipartParameter("company", companyField.getText().toString())
                .addMultipartParameter("access_granted", "1")
                .addMultipartParameter("imei", String.valueOf(Config.IMEI))
                .addMultipartParameter("log_id", logId)
                .addMultipartParameter("passed_key", passedKey)
                .addMultipartParameter("source", "androidapp")
                .addMultipartParameter("number", String.valueOf(randomNumber))
                .addMultipartParameter("language_code", Config.LANGUAGE_CODE)
                .addMultipartFileList("voice_note", audioFiles, "application/octet-stream")
                .setPriority(Priority.HIGH).build()
                .getAsJSONObject(new UploadCallback(this, visitorName));
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through the cancel button so it gets the same confirmation and
        // cleanup instead of closing directly.
        cancelButton.performClick();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_input);

        Intent i = getIntent();
        logId = i.getStringExtra("log_id");
        if (i.hasExtra("override_checklist_slug")) {
            overrideSlug = i.getStringExtra("override_checklist_slug");
        }

        // A missing, empty or malformed print object leaves the empty default in place.
        if (i.hasExtra("print_object")) {
            String printObjectString = i.getStringExtra("print_object");
            if (printObjectString != null && !printObjectString.isEmpty()) {
                try {
                    printObject = new JSONObject(printObjectString);
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Error parsing print object: " + e.getMessage());
                }
            }
        }

        TextView notesLabel = findViewById(R.id.notes_label);

        TextView companyLabel = findViewById(R.id.company_label);
        TextView phoneLabel = findViewById(R.id.phone_label);

        TextView diclaimerLabel = findViewById(R.id.disclaimer_label);

        TextView recordTitle = findViewById(R.id.record_title);


        visitorNameField = findViewById(R.id.visitor_name_input);
        phoneField = findViewById(R.id.visitor_phone_input);
        notesField = findViewById(R.id.notes_input);
        playButton = findViewById(R.id.play_button);
        stopButton = findViewById(R.id.stop_button);
        recordButton = findViewById(R.id.record_button);
        cancelButton = findViewById(R.id.cancel_button);
        submitButton = findViewById(R.id.submit_button);
        statusText = findViewById(R.id.status_text);




        companyField = findViewById(R.id.company_input);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The phone field is not in this array, so TextInputFilter applies only to name, notes and
        // company.
        EditText[] textAreas = {visitorNameField, notesField, companyField};
        TextInputFilter inputFilter = new TextInputFilter();

        for (int i1 = 0; i1 < textAreas.length; i1++) {
            EditText editText = textAreas[i1];
            editText.setFilters(new InputFilter[]{inputFilter});
        }


        // Nothing has been recorded yet, so play and stop start disabled.
        Config.THEME.setButtonStates(this, new View[]{cancelButton, submitButton, recordButton}, true);
        Config.THEME.setButtonStates(this, new View[]{playButton, stopButton}, false);

        Config.THEME.setTextColours(this, new View[]{visitorNameField, phoneField, notesField});




        if (inputManager != null) {
            inputManager.showSoftInput(visitorNameField, InputMethodManager.SHOW_IMPLICIT);
        }
        visitorNameField.requestFocus();

        // On one specific device model, the form is compacted: notes get two lines and several
        // labels are hidden.
        if (Config.DEVICE.equals("RG310")) {
            notesField.setLines(2);
            diclaimerLabel.setVisibility(View.GONE);
            notesLabel.setVisibility(View.GONE);
            companyLabel.setVisibility(View.GONE);
        }

        // Hiding the name field also skips its length check in submitUserInput, because isShown()
        // then returns false.
        if (!Config.USER_INPUT_MODULE) {
            visitorNameField.setVisibility(View.GONE);
            phoneField.setVisibility(View.GONE);
            notesField.setVisibility(View.GONE);
            notesLabel.setVisibility(View.GONE);
            companyLabel.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
            diclaimerLabel.setVisibility(View.GONE);
            companyField.setVisibility(View.GONE);
        }

        if (!Config.VOICE_NOTE_MODULE) {
            recordTitle.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }

        statusText.setText("");

        // The timestamp gives each opening of the screen its own audio file.
        audioFilePath = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recording" + System.currentTimeMillis() + ".3gp").getAbsolutePath();

        recordButton.setOnClickListener(v -> startRecording(v));

        stopButton.setOnClickListener(v -> stopRecording(v));

        playButton.setOnClickListener(v -> playRecording(v));

        cancelButton.setOnClickListener(v -> confirmExit(v));

        submitButton.setOnClickListener(v -> submitUserInput(v));
    }

    @Override
    protected void onDestroy() {
        // Deletes the note on every exit, including the trailer route, which does not delete it
        // itself.
        Util.deleteVoiceNote(audioFilePath);
        super.onDestroy();
    }

    private void showWarningDialog() {


        // The warning path clears the print object, so the end screen receives null instead of the
        // merged data.
        printObject = null;

        String successMessage = getString(R.string.user_input_warning) + "\n\n";
        successMessage += getString(R.string.user_input_warning_detail);
        Util.accessEndActivity(this,
                "vac",
                "warn",
                successMessage,
                printObject);

    }

    /**
     * Passes the merged print object to the shared end screen with a "success" status.
     */
    public void showSuccessDialog(String successMessage) {
        Util.accessEndActivity(this,
                "vac",
                "success",
                successMessage,
                printObject);
    }
}
