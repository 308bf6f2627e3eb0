/*
 * Collects one text answer by typing, barcode scanning or an NFC tag, and returns it to the caller
 * as "inputText" with RESULT_OK. While resumed, foreground dispatch routes tags to onNewIntent.
 * There the first record's payload is read as a number and looked up as an option name through
 * NfcController. Back also returns RESULT_OK, with empty text.
 */
package za.co.brireria.vac.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.model.NfcModel;

public class MultiInputActivity extends Activity {

    /**
     * Sent with the scanner launch and matched in onActivityResult.
     */
    private final int scanRequestCode = 1;


    /**
     * The scanner's result arrives in onActivityResult, not here.
     */
    private void launchScanner(View view) {
        Intent scannerIntent = new Intent(this, ScanWrapperActivity.class);
        startActivityForResult(scannerIntent, scanRequestCode);
    }

    /**
     * The typed text is returned as is, even when it is empty.
     */
    private void submitText(EditText editText, View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("inputText", editText.getText().toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Expects EXTRA_NDEF_MESSAGES with at least one message holding at least one record; only the
     * first record of the first message is read.
     */
    void readNfcTag(Intent intent) {

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
            msgs[i] = (NdefMessage) rawMsgs[i];
        }

        byte[] dataRead = msgs[0].getRecords()[0].getPayload();

        if (dataRead != null) {
            StringBuilder builder = new StringBuilder();
            // Each byte is cast straight to a char, so the payload bytes for "42" give the code
            // "42", which parses to option 42.
            for (byte b : dataRead) {
                builder.append((char) b);
            }

            String code = builder.toString();
            NfcController optionLookupController = new NfcController(this);
            // Non-numeric payloads, a missing option or an option with no text show "tag not
            // found" and keep the screen open.
            NfcModel optionRecord;
            try {
                // parseInt accepts an optional leading sign, but rejects spaces and any other
                // non-digit characters.
                optionRecord = optionLookupController.readOne(Integer.parseInt(code));
            } catch (NumberFormatException e) {
                optionRecord = null;
            }

            if (optionRecord == null) {
                Toast toast = Toast.makeText(this, getString(R.string.tag_not_found), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 20, 400);
                toast.show();
            } else {
                String optionText = optionRecord.getName();

                Intent returnIntent = new Intent();
                // Only an option that has a name closes the screen with that name as the answer.
                if (optionText != null) {
                    returnIntent.putExtra("inputText", optionText);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast toast = Toast.makeText(this, getString(R.string.tag_not_found), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 20, 400);
                    toast.show();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan, or a result without a "barcode" extra, leaves the screen open.
        if (requestCode == scanRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("barcode")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("inputText", data.getStringExtra("barcode"));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK, but with empty text, so the caller sees the same result as
        // submitting an empty field.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("inputText", "");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_input);
        TextView mQuestion = findViewById(R.id.input_question);
        TextView mHelptext = findViewById(R.id.input_help_text);
        TextView mNfcQuestion = findViewById(R.id.nfc_question);
        TextView mNfcHelpText = findViewById(R.id.nfc_help_text);
        Button mScanButton = findViewById(R.id.scan_button);
        Button mSubmitButton = findViewById(R.id.submit_button);
        EditText mEditText = findViewById(R.id.input_edit_text);

        Config.THEME.setButtonStates(this, new View[]{mScanButton, mSubmitButton}, true);
        Config.THEME.setTextColours(this, new View[]{mEditText, mQuestion, mHelptext});
        Config.THEME.setTextColours(this,new View[]{mNfcQuestion,mNfcHelpText}, Config.THEME.getSecondary());

        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // With no NFC hardware, the input question, input help and NFC question are hidden; the
        // NFC help text stays visible.
        if (mNfcAdapter == null) {
            // hide the reader
            mQuestion.setVisibility(View.GONE);
            mHelptext.setVisibility(View.GONE);
            mNfcQuestion.setVisibility(View.GONE);
        }

        // If NFC is present but off, each onCreate shows a notice and opens the system NFC
        // settings.
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.nfc_disabled), Toast.LENGTH_LONG).show();

            // Open the NFC settings screen
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }


        mScanButton.setOnClickListener((view) -> launchScanner(view));

        mSubmitButton.setOnClickListener((view) -> submitText(mEditText, view));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the tag intent for the check below.
        setIntent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only ACTION_NDEF_DISCOVERED intents are read; any other action is ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            readNfcTag(getIntent());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so tags are routed here only while this screen is in the
        // foreground.
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pending intent targets this activity as single-top, so a tag is delivered through
        // onNewIntent instead of starting a new instance. FLAG_MUTABLE lets the system fill in the
        // tag extras.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pintent, null, null);
        }
    }


}
