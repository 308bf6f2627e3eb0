/*
 * Records a voice note to a timestamped 3GP file in the app's external music directory, plays it
 * back and returns the file as an attachment. The record, stop and play handlers enable and
 * disable one another's buttons. They share the recorder and player fields, and each handler stops
 * and releases whichever is active before it starts new work. Submit finalises any recording still
 * running and returns "voice_note:" plus the path only when hasRecording is set. Discard, and back
 * on an optional question, delete the file. onDestroy releases anything still held.
 */
package za.co.brireria.vac.module.questions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Html;

public class QuestionVoiceNote extends Activity {

    private Boolean required = false;
    private TextView statusView;
    /**
     * Set while a recording runs; stopRecording and submitRecording stop it, release it and set it
     * back to null.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    /**
     * Set in onCreate and reused for every take, so recording again overwrites the same file; only
     * the failure path in startRecording switches to a new name.
     */
    private String recordingPath = null;
    /**
     * True once a recorder has started on recordingPath; submit requires it, and discard and back
     * use it to decide whether to delete the file.
     */
    private Boolean hasRecording = false;

    @SuppressLint("SetTextI18n")
    private void startRecording(Button play, Button record, Button stop, View v) {
        try {
            statusView.setText(getString(R.string.statusRecording));

            // Stops playback first, so the file is not being read while it is deleted and
            // rewritten.
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }

            // Cleared before the delete, so a failure below does not leave the flag pointing at a
            // file that is gone.
            hasRecording = false;
            Util.deleteVoiceNote(recordingPath);     // Delete the previous recording file

            // MediaRecorder needs this order: source, then output format, then encoder, then
            // output file, then prepare and start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordingPath);
            recorder.prepare();
            recorder.start();
            hasRecording = true;

            play.setEnabled(false);
            play.setText(R.string.labelRecord);
        } catch (IOException e) {
            Log.e(Config.TAG, "record() failed " + e.getMessage(), e);
        } catch (Exception e) {
            // Any failure other than IOException deletes the file, switches to a new timestamped
            // path and retries once with the same settings; an IOException on that retry is only
            // logged.
            Util.deleteVoiceNote(recordingPath);

            play.setEnabled(false);
            recordingPath = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    "recording" + System.currentTimeMillis() + ".3gp").getAbsolutePath();

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordingPath);
            try {
                recorder.prepare();
                recorder.start();
                hasRecording = true;
            } catch (IOException ioException) {
                Log.e(Config.TAG, "record() failed " + ioException.getMessage(), ioException);
            }
        }
        // These run even when recording failed.
        record.setEnabled(false);
        stop.setEnabled(true);
    }

    @SuppressLint("SetTextI18n")
    private void stopRecording(Button record, Button stop, Button play, View v) {
        try {
            statusView.setText(getString(R.string.statusStopped));

            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }

            // MediaRecorder.stop throws if nothing was captured; the finally block still releases
            // the recorder and clears the field.
            if (recorder != null) {
                try {
                    recorder.stop();
                } finally {
                    recorder.release();
                    recorder = null;
                }
            }

            record.setEnabled(true);
            stop.setEnabled(false);
            play.setEnabled(true);

            // When the play button reads Replay, its label is reset to the record label; the
            // enabled states set just above stay as they are.
            if (play.getText().equals("Replay")) {
                play.setEnabled(true);
                play.setText(R.string.labelRecord);
                record.setEnabled(true);
            }
        } catch (Exception e) {
            // After a failure, the buttons are reset only when the play label reads Replay;
            // otherwise they keep the states they had.
            Log.e(Config.TAG, "stop() failed " + e.getMessage(), e);
            if (play.getText().equals("Replay")) {
                play.setEnabled(true);
                play.setText(R.string.labelRecord);
                record.setEnabled(true);
                stop.setEnabled(false);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void playRecording(Button record, Button play, Button stop, View v) {
        statusView.setText(getString(R.string.statusPlaying));

        // A new player is made on every play; the one before is released first.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();

        // Record stays available during playback, while play stays disabled until the completion
        // listener enables it again.
        record.setEnabled(true);
        play.setEnabled(false);

        try {
            // If prepare fails the error is logged and playback is abandoned.
            player.setDataSource(recordingPath);
            player.prepare();
        } catch (IOException e) {
            Log.e(Config.TAG, "prepare() failed " + e.getMessage(), e);
            player.release();
            player = null;
            play.setEnabled(true);
            return;
        }

        player.start();

        // On completion only the play button is enabled again; the status text keeps showing the
        // playing state.
        player.setOnCompletionListener(mp -> play.setEnabled(true));

        play.setText(R.string.labelReplay);

        // Stop is enabled only when the label just set reads Replay.
        if (play.getText().equals("Replay")) {
            stop.setEnabled(true);
        }
    }

    private void submitRecording(View v) {
        statusView.setText("");
        // A recording still running is stopped so the file is finalised; if stop throws, as
        // MediaRecorder does when no audio was received, the recording counts as unusable.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(Config.TAG, "stop() failed " + e.getMessage(), e);
                hasRecording = false;
            }
            recorder.release();
            recorder = null;
        }
        // The result puts the file in fileList with a voice_note: prefix, e.g.
        // voice_note:<path>/recording<millis>.3gp, together with the fixed response ATTACHMENT.
        if (hasRecording) {
            Intent intent = new Intent();
            intent.putExtra("fileList", "voice_note:" + recordingPath);
            intent.putExtra("response", "ATTACHMENT");

            setResult(RESULT_OK, intent);
            finish();
        } else {
            Util.toastie(QuestionVoiceNote.this, getString(R.string.msgAnswerRequired));
        }
    }

    /**
     * Only the positive button acts; any recording is deleted and an empty response is returned
     * under the custom result code 5000.
     */
    private void onDiscardConfirmed(DialogInterface d, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;

        if (hasRecording)
            Util.deleteVoiceNote(recordingPath);

        Intent intent = new Intent();
        intent.putExtra("response", "");

        setResult(5000, intent);
        finish();
    }

    private void showDiscardDialog(View v) {
        DialogInterface.OnClickListener listener = (d, w) -> onDiscardConfirmed(d, w);
        new AlertDialog.Builder(this)
                .setMessage(R.string.msgConfirmDiscard)
                .setPositiveButton(R.string.btnYes, listener)
                .setNegativeButton(R.string.btnNo, listener)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Required questions cannot be left with back; otherwise the recording is deleted and the
        // literal "Not Answered" is returned.
        if (required)
            Util.toastie(QuestionVoiceNote.this ,getString(R.string.msgFieldRequired));
        else {
            //User has navigated away from this screen, delete any recording stored
            if (hasRecording)
                Util.deleteVoiceNote(recordingPath);

            Intent intent = new Intent();
            intent.putExtra("response", "Not Answered");
            setResult(RESULT_OK, intent);
            QuestionVoiceNote.this.finish(); // same thing as the back button
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_voice_note);

        boolean attached;
        String containerType;
        String questionText;

        // read parameters from module.
        Intent intent = getIntent();
        questionText = intent.getStringExtra("questionText");
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);
        attached = intent.getBooleanExtra("attached", false);

        // setup element handles
        TextView title = findViewById(R.id.questionTitle);
        Button submitButton = findViewById(R.id.submitButton);
        Button record = findViewById(R.id.recordButton);
        Button stop = findViewById(R.id.stopButton);
        Button play = findViewById(R.id.playButton);
        ImageButton attachFile = findViewById(R.id.attachButton);
        statusView = findViewById(R.id.statusView);

        // set message, buttons visibility and theme
        attachFile.setVisibility(View.GONE);
        // Checklists show the attach button only when saving is allowed and the question is not
        // already attached; incidents show it whenever saving is allowed.
        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attached)
            attachFile.setVisibility(View.VISIBLE);
        else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING)
            attachFile.setVisibility(View.VISIBLE);

        title.setText(Html.decode(questionText));

        statusView.setText("");
        // Stop and play start disabled, because there is nothing to stop or play until a recording
        // exists.
        stop.setEnabled(false);
        play.setEnabled(false);

        // Output file for the recording in the app's external music directory
        recordingPath = new File(
                getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                "recording" + System.currentTimeMillis() + ".3gp").getAbsolutePath();

        // set up listeners
        record.setOnClickListener(v -> startRecording(play, record, stop, v));
        // The three lambdas pass in the same button objects, so each handler can set the enabled
        // state of the other two.
        stop.setOnClickListener(v -> stopRecording(record, stop, play, v));
        play.setOnClickListener(v -> playRecording(record, play, stop, v));
        submitButton.setOnClickListener(this::submitRecording);
        attachFile.setOnClickListener(this::showDiscardDialog);
    }

    /**
     * Releases a recorder or player still active when the screen closes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.release();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
