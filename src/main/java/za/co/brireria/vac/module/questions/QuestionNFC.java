/*
 * Runs one questionnaire step that is answered by scanning an NFC tag. onCreate reads the question
 * extras, sets up the heading and exit buttons, and ends the step at once with a text answer if
 * the device has no NFC adapter or it is switched off. onResume turns on foreground dispatch, so
 * each scanned tag comes back to this same instance through onNewIntent, which passes NDEF tags to
 * handleTag. handleTag checks the tag's MIME type against questionOptions, parses the payload as
 * an integer id, looks it up through NfcController, shows the details and stores the payload text
 * in response. Done, the exit dialog and the checklist exit then finish with RESULT_OK, 5000 or
 * 9999.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.model.NfcModel;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Html;

public class QuestionNFC extends Activity {

    private TextView statusView;
    private TextView messageView;
    private Button doneButton;
    /**
     * Empty until a scan parses; after that it holds the payload text. Both Done and the exit
     * dialog return it.
     */
    private String response = "";
    private Boolean required = false;
    /**
     * Chooses which MIME type handleTag accepts: Site, User, Location or Clock. For any other
     * value no case matches, so every tag type passes. handleTag switches on it, so it must be
     * non-null when a tag arrives.
     */
    private String questionOptions;
    /**
     * Reassigned by every success or error sound, so it refers only to the latest player.
     */
    private MediaPlayer mediaPlayer;

    /**
     * A required question keeps the user here with a toast. Otherwise the step ends with RESULT_OK
     * and "Not Answered", so the caller stores an answer rather than receiving a cancel.
     */
    @Override
    public void onBackPressed() {
        if (required) {
            Util.toastie(this, getString(R.string.answer_required));
        } else {
            // Optional Question
            Intent intent = new Intent();
            intent.putExtra("response",  "Not Answered");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_nfc);

        ImageButton exitButton;
        Button exitChecklistButton;

        Intent intent = getIntent();
        questionOptions = intent.getStringExtra("question_options");
        String containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required",false);
        boolean setExitChecklist = intent.getBooleanExtra("allow_exit",false);
        boolean attachQuestion = intent.getBooleanExtra("attached",false);

        TextView questionView = findViewById(R.id.layoutHeading);
        statusView = findViewById(R.id.statusView);
        messageView = findViewById(R.id.message);
        doneButton = findViewById(R.id.doneButton);
        exitButton = findViewById(R.id.exit_button);
        exitChecklistButton = findViewById(R.id.exit_checklist_button);

        NfcAdapter mNfcAdapter;

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        exitButton.setVisibility(View.GONE);

        // The exit button shows only for a Checklist that allows saving and is not an attached
        // question, or for an Incident that allows saving; in every other case it stays GONE.
        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attachQuestion) {
            exitButton.setVisibility(View.VISIBLE);
        } else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING) {
            exitButton.setVisibility(View.VISIBLE);
        }

        questionView.setText(Html.decode(intent.getStringExtra("questionText")));

        // Check for available NFC Adapter
        if (mNfcAdapter == null) {
            // With no adapter the step ends with RESULT_OK and a text answer. finish() does not
            // return from onCreate, so the listeners below are still set up.
            intent = new Intent();
            intent.putExtra("response",  "NFC Not supported");
            setResult(RESULT_OK, intent);
            finish();
        } else if (!mNfcAdapter.isEnabled()) {
            statusView.setText(R.string.nfc_disabled);
            Util.toastie(this, getString(R.string.enable_nfc));
            // Opens the system NFC settings and also ends this step with "NFC Disabled". The user
            // therefore comes back to the caller, not to this screen, after turning NFC on.
            Intent goNfcSetSettings= new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(goNfcSetSettings);
            intent = new Intent();
            intent.putExtra("response",  "NFC Disabled");
            setResult(RESULT_OK, intent);
            finish();
        }

        // handleTag makes Done visible only after a tag's payload parses as an id.
        doneButton.setOnClickListener(this::returnNfcResult);

        exitButton.setOnClickListener(this::showExitDialog);
        if (setExitChecklist) {
            exitChecklistButton.setVisibility(View.VISIBLE);
        }
        exitChecklistButton.setOnClickListener(this::exitChecklist);
    }

    /**
     * Tags arrive here, not as new activities, because of the SINGLE_TOP PendingIntent from
     * onResume. setIntent runs first so that getIntent() below returns the tag intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        // Get the intent that started this activity
        String type = intent.getType();

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            // Handle the tag that has been scanned
            handleTag(getIntent(), type);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The PendingIntent targets this same class with SINGLE_TOP, so a scan reuses this
        // instance. It is mutable so the system can add the tag extras. The null filters and tech
        // lists send every discovered tag to this activity while it is in front.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Runs on every resume, so the adapter is looked up again; with no adapter onCreate has
        // already finished the screen.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    /**
     * The type check happens first and returns early on a mismatch. For example, with
     * questionOptions "User", only a tag typed application/vnd.instacom.user_id goes on to payload
     * parsing.
     */
    void handleTag(Intent intent, String type) {
        switch (questionOptions) {
            case ("Site") :
                // The type comes from the scanned intent, so a tag with no MIME type makes type
                // null, which counts as a mismatch.
                if (!"application/vnd.instacom.site_id".equals(type)) {
                    showError();
                    return;
                }
            break;
            case ("User") :
                if (!"application/vnd.instacom.user_id".equals(type)) {
                    showError();
                    return;
                }
            break;
            case ("Location") :
                if (!"application/vnd.instacom.location_id".equals(type)) {
                    showError();
                    return;
                }
            break;
            case ("Clock") :
                if (!"application/vnd.instacom.clock_id".equals(type)) {
                    showError();
                    return;
                }
            break;
        }

        // The success sound plays before the payload is parsed. A tag of the right type with a
        // non-numeric payload therefore plays the success sound and then the error sound.
        mediaPlayer = MediaPlayer.create(this, R.raw.scan_success);
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
        // Parse the intent
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Only the first record of the first message is read. NDEF_DISCOVERED intents are expected
        // to carry at least one message.
        NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
            msgs[i] = (NdefMessage) rawMsgs[i];
        }
        // Get the raw Data from the tag
        byte[] payload = msgs[0].getRecords()[0].getPayload();
        if (payload != null) {
            StringBuilder builder = new StringBuilder();
            // Each byte is cast straight to a char, so the payload is read as single-byte
            // characters. The bytes for '4' and '2' give "42".
            for (byte b : payload) {
                builder.append((char)b);
            }
            String text = builder.toString();
            int id;
            try {
                // parseInt accepts a leading sign. It rejects spaces and values outside int range,
                // and those go to showError.
                id = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                showError();
                return;
            }
            // The original text is kept as the answer, not the parsed int. A payload of "007" is
            // returned as "007", while the lookup uses 7.
            response = text;
            NfcController controller = new NfcController(this);
            // The payload must be a plain decimal integer; any other text is shown as an invalid
            // tag.
            NfcModel record = controller.readOne(id);
            String questionText = "";
            String options;
            // A found record supplies its name as the display text and its notes as options. If
            // the name is null, the options fall back to questionOptions. With no record, both
            // stay empty, but the answer is still set and Done is still shown.
            if (record != null) {
                String description = record.getName();
                options = record.getNotes();
                if (description == null) {
                    options = questionOptions;
                } else {
                    questionText = description;
                }
            } else {
                options = "";
            }
            messageView.setTextColor(Color.BLUE);
            messageView.setText(getApplicationContext().getString(R.string.tag_details,questionText, response,options));
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Vibrates for one second, plays the error sound and shows the invalid-tag message in red. It
     * leaves response and Done as they were, so an earlier good scan can still be submitted.
     */
    private void showError() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(1000L);
        }
        mediaPlayer = MediaPlayer.create(this, R.raw.scan_error);
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
        messageView.setTextColor(Color.RED);
        messageView.setText(R.string.invalid_tag);
        statusView.setText("");
    }


    /**
     * Adds type "NFC" next to the answer, which the other exits do not send.
     */
    private void returnNfcResult(View view) {
        Intent intent = new Intent();
        intent.putExtra("response",  response);
        intent.putExtra("type",  "NFC");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Uses the custom result code 9999 with only the exit_checklist flag and no answer.
     */
    private void exitChecklist(View view) {
        Intent intent = new Intent();
        intent.putExtra("exit_checklist",  true);
        setResult(9999, intent);
        finish();
    }

    /**
     * Only the positive button acts. It returns result code 5000 with the current answer, which
     * may be empty. The negative button matches no case and just closes the dialog.
     */
    private void showExitDialog(View v) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent();
                    intent.putExtra("response",  response);
                    setResult(5000, intent);
                    finish();
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_question_confirm ).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }
}
