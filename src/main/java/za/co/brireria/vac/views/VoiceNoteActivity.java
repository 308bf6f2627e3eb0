/*
 * A recorder screen: record writes an AAC note in an MPEG-4 container to the app's private files
 * directory, stop finalises it, play plays it back, and save returns its path. State is shared
 * between recorder, player, voiceNote and recorded. Buttons are switched so only sensible steps
 * are pressable: record and save at the start, only stop while recording, and play only after a
 * successful stop. Each new recording deletes the previous file, so at most one note exists per
 * screen, and back deletes that one too.
 */
package za.co.brireria.vac.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Records one voice note with the microphone (record, stop, play back) and returns its path as
 * "voiceNotePath". Nothing recorded: Save asks for a recording; back deletes the note and cancels.
 */
public class VoiceNoteActivity extends Activity {

    /**
     * After the microphone permission is granted, recording starts at once without a second tap on
     * record.
     */
    private static final int RECORD_PERMISSION = 1;

    private MediaRecorder recorder;
    private MediaPlayer player;
    private File voiceNote;
    /**
     * True only after recorder.stop succeeded. Save and play depend on it, and every new take
     * resets it so a failed or unfinished take cannot be returned.
     */
    private boolean recorded = false;
    private TextView status;
    private Button record, stop, play, save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_note);
        status = findViewById(R.id.voice_note_status);
        record = findViewById(R.id.record_button);
        stop = findViewById(R.id.stop_button);
        play = findViewById(R.id.play_button);
        save = findViewById(R.id.save_button);
        Config.THEME.setTextColour(this, status);
        // Save is enabled from the start, but its handler refuses until recorded is true.
        Config.THEME.setButtonStates(this, new View[]{record, save}, true);
        Config.THEME.setButtonStates(this, new View[]{stop, play}, false);

        record.setOnClickListener(v -> {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Recording starts from onRequestPermissionsResult once granted. A denial leaves
                // the screen unchanged.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION);
            } else {
                startRecording();
            }
        });
        stop.setOnClickListener(v -> stopRecording());
        play.setOnClickListener(v -> playBack());
        save.setOnClickListener(v -> {
            if (!recorded) {
                Util.toastie(this, getString(R.string.record_voice_note_first));
                return;
            }
            Intent result = new Intent();
            result.putExtra("voiceNotePath", voiceNote.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the permission request is interrupted, hence the length
        // check.
        if (requestCode == RECORD_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private void startRecording() {
        // Starting over discards the previous take, so save always returns the latest one.
        if (voiceNote != null) {
            Util.deleteVoiceNote(voiceNote.getAbsolutePath());
        }
        // The name carries the current milliseconds, e.g. voice_note_1700000000000.m4a, so each
        // take gets a new file.
        voiceNote = new File(getFilesDir(), "voice_note_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        // MediaRecorder needs source, format, encoder and output file set in this order before
        // prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(voiceNote.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(Config.TAG, "Cannot record", e);
            // Frees the microphone. Nulling recorder tells stop, back and onDestroy that nothing
            // is left to release. Play is disabled because the old file was deleted above.
            recorder.release();
            recorder = null;
            recorded = false;
            Config.THEME.setButtonState(this, play, false);
            Util.toastie(this, getString(R.string.microphone_unavailable));
            return;
        }
        recorded = false;
        status.setText(R.string.recording);
        // While recording, only stop can be pressed.
        Config.THEME.setButtonStates(this, new View[]{record, play, save}, false);
        Config.THEME.setButtonState(this, stop, true);
    }

    private void stopRecording() {
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, and recorded
                // then stays false.
                recorder.stop();
                recorded = true;
            } catch (RuntimeException e) {
                // Stopped before anything was recorded.
                Log.e(Config.TAG, "Nothing recorded", e);
            }
            // Released whether or not stop succeeded.
            recorder.release();
            recorder = null;
        }
        // Shows not_recorded both after a failed stop and when there was no recorder.
        status.setText(recorded ? R.string.recorded : R.string.not_recorded);
        Config.THEME.setButtonState(this, stop, false);
        Config.THEME.setButtonStates(this, new View[]{record, save}, true);
        Config.THEME.setButtonState(this, play, recorded);
    }

    private void playBack() {
        // Releases any earlier player so repeated taps restart playback instead of overlapping.
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(voiceNote.getAbsolutePath());
            player.prepare();
            player.start();
            status.setText(R.string.playing);
        } catch (IOException | RuntimeException e) {
            Log.e(Config.TAG, "Cannot play", e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (recorder != null) {
            // Finalises and releases the microphone before the file is deleted.
            stopRecording();
        }
        if (voiceNote != null) {
            Util.deleteVoiceNote(voiceNote.getAbsolutePath());
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the screen being destroyed while a recording is still running.
        if (recorder != null) {
            recorder.release();
        }
        releasePlayer();
    }
}
