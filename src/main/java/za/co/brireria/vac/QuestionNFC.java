/*
 * Answers a question by reading an NFC tag. While resumed, the activity receives tags through
 * foreground dispatch, so each tag arrives in onNewIntent. onNewIntent passes NDEF-discovered
 * intents, with their MIME type, to handleTag. handleTag checks the type against the kind named in
 * questionOptions, sounds an error or a beep, and keeps the first record's payload in tagData
 * before showing the submit button. Pressing Back stores "Not Answered" unless the question is
 * required.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class QuestionNFC extends Activity {
    Button submitButton;
    private TextView debugText;
    private TextView instructionsText;
    private MediaPlayer player;
    String questionId;
    String containerType;
    String containerId;
    String localId;
    /**
     * Starts empty and holds the payload of the last accepted tag; a later accepted tag replaces
     * it.
     */
    String tagData = "";
    private String questionOptions;
    private Boolean required = false;

    /**
     * Signals a rejected tag with a 1000 ms vibration (when the device has a vibrator), the error
     * sound and a red message, then clears debugText. tagData and the submit button are left as
     * they were.
     */
    private void showError() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(1000);
        }
        player = MediaPlayer.create(this, R.raw.error);
        player.start();
        instructionsText.setTextColor(Color.RED);
        instructionsText.setText(R.string.incorrect_tag);
        debugText.setText("");
    }

    void handleTag(Intent intent, String mimeType) {
        // Site, Clock, Location and User each accept only their own MIME type. Any other
        // questionOptions value matches no case, so every tag type is accepted.
        switch (questionOptions) {
            case "Site":
                if (!mimeType.equals("application/vnd.instacom.site_id")) {
                    showError();
                    return;
                }
                break;
            case "Clock":
                if (!mimeType.equals("application/vnd.instacom.clock_id")) {
                    showError();
                    return;
                }
                break;
            case "Location":
                if (!mimeType.equals("application/vnd.instacom.location_id")) {
                    showError();
                    return;
                }
                break;
            case "User":
                if (!mimeType.equals("application/vnd.instacom.user_id")) {
                    showError();
                    return;
                }
                break;
        }

        player = MediaPlayer.create(this, R.raw.beep);
        player.start();

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
            msgs[i] = (NdefMessage) rawMsgs[i];
        }

        // Only the first record of the first NDEF message is read.
        NdefRecord record = msgs[0].getRecords()[0];
        byte[] payload = record.getPayload();

        if (payload != null) {
            StringBuilder tagContent = new StringBuilder();
            // Each byte becomes one char, so the payload is taken byte for byte instead of being
            // decoded through a charset.
            for (byte b : payload) {
                tagContent.append((char) b);
            }

            tagData = tagContent.toString();

            instructionsText.setTextColor(Color.BLUE);
            instructionsText.setText(R.string.nfc_captured);
            submitButton.setVisibility(View.VISIBLE);

            // A new Handler binds to the calling thread's looper, here the main one, so
            // NfcResetRunnable runs there 1000 ms after the capture.
            new Handler().postDelayed(new NfcResetRunnable(this), 1000);
        }

    }

    @Override
    public void onBackPressed() {
        // Required questions stay open on Back with a toast near the top. Otherwise "Not Answered"
        // is stored and returned with RESULT_OK.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            String currentDateTimeString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ChecklistDatabase cdb = new ChecklistDatabase(this);
            cdb.insertResponse(currentDateTimeString,AppConfig.checklistId.toString(), AppConfig.userId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");

            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcquestion);

        Intent intent = getIntent();

        String questionTextString = intent.getStringExtra("question_text");
        questionOptions = intent.getStringExtra("question_options");
        questionId = intent.getStringExtra("question_id");
        containerType = intent.getStringExtra("container_type");
        containerId = intent.getStringExtra("container_id");
        localId = intent.getStringExtra("local_id");
        required = intent.getBooleanExtra("required", false);
        boolean allowExit = intent.getBooleanExtra("allow_exit", false);

        TextView questionText = (TextView) findViewById(R.id.question_text);
        debugText = (TextView) findViewById(R.id.debug);
        instructionsText = (TextView) findViewById(R.id.instructions);
        submitButton = (Button) findViewById(R.id.submit);
        Button exitButton = (Button) findViewById(R.id.exit);

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        questionText.setText(questionTextString);

        // With no adapter, calling finish() inside onCreate sends the activity straight to
        // onDestroy, so onResume never runs. The return skips the wiring below.
        if (nfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A disabled adapter does not close the question. NFC settings are opened on top, and tags
        // can be read once the user comes back.
        if (!nfcAdapter.isEnabled()) {
            debugText.setText(R.string.nfc_disabled);
            Toast.makeText(this, "NFC is currently disabled, please enable before using this feature.", Toast.LENGTH_LONG).show();
            Intent enableNfc = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(enableNfc);
        } else {
            debugText.setText("");
        }

        submitButton.setOnClickListener(new NfcSubmitListener(this));

        // The exit button is made visible only when the caller passes allow_exit as true; its
        // listener is attached either way.
        if (allowExit) {
            exitButton.setVisibility(View.VISIBLE);
        }

        exitButton.setOnClickListener(new NfcExitListener(this));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the tag intent, which handleTag then reads. The MIME
        // type is read from it before its flags change.
        setIntent(intent);
        String type = intent.getType();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Intents with any other action are ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            handleTag(getIntent(), type);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be turned off before the activity leaves the foreground.
        // getDefaultAdapter returns null on devices without NFC.
        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PendingIntent targets this class with SINGLE_TOP, so a scanned tag is delivered to
        // the running instance through onNewIntent instead of starting a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, QuestionNFC.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        // Passing null for both the filters and the tech lists dispatches tags of every kind here
        // while the activity is resumed.
        NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, null, null);
    }

}
