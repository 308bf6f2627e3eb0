package za.co.brireria.vac.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.model.NfcModel;

/**
 * Reads one NFC tag. The tag's first NDEF record holds the device id; with "requiredMimeType" the
 * record must be of that type. The tag is looked up in the local table, or with "liveFetch" on the
 * server. Returns "nfcId", "nfcName" and "nfcNotes" (for a vehicle tag "reg,make,model,colour,
 * vin,expiry").
 */
public class GetNfcActivity extends Activity {

    private NfcAdapter nfcAdapter;
    private String requiredMimeType;
    private boolean liveFetch;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_nfc);
        status = findViewById(R.id.nfc_status);
        Button cancel = findViewById(R.id.cancel_button);
        Config.THEME.setTextColour(this, status);
        Config.THEME.setButtonState(this, cancel, true);
        cancel.setOnClickListener(v -> onBackPressed());

        requiredMimeType = getIntent().getStringExtra("requiredMimeType");
        liveFetch = getIntent().getBooleanExtra("liveFetch", false);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            status.setText(R.string.nfc_disabled);
        }
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            readTag(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readTag(intent);
    }

    void readTag(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0 || ((NdefMessage) messages[0]).getRecords().length == 0) {
            status.setText(R.string.incorrect_tag);
            return;
        }
        NdefRecord record = ((NdefMessage) messages[0]).getRecords()[0];
        if (requiredMimeType != null && !requiredMimeType.equals(record.toMimeType())) {
            status.setText(R.string.incorrect_tag);
            Util.toastie(this, getString(R.string.incorrect_tag));
            return;
        }
        StringBuilder tag = new StringBuilder();
        for (byte b : record.getPayload()) tag.append((char) b);
        String nfcId = tag.toString().trim();

        int id;
        try {
            id = Integer.parseInt(nfcId);
        } catch (NumberFormatException e) {
            status.setText(R.string.incorrect_tag);
            return;
        }
        NfcController nfcController = new NfcController(this);
        if (liveFetch) {
            status.setText(R.string.loading);
            nfcController.getFromServer(id, nfc -> {
                if (nfc == null) {
                    status.setText(R.string.tag_not_found);
                } else {
                    returnTag(nfcId, nfc);
                }
            });
        } else {
            returnTag(nfcId, nfcController.readOne(id));
        }
    }

    private void returnTag(String nfcId, NfcModel nfc) {
        Intent result = new Intent();
        result.putExtra("nfcId", nfcId);
        result.putExtra("nfcName", nfc.getName());
        result.putExtra("nfcNotes", nfc.getNotes());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
