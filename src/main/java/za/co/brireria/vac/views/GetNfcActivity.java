/*
 * Waits for a tag through the NfcTagActivity base and checks the first record's MIME type when one
 * is required. It then parses the payload as an integer id and resolves the tag either from the
 * local table at once or through an asynchronous server call, before returning it as the result. A
 * failure only updates the status line and leaves the screen listening for another tag.
 */
package za.co.brireria.vac.views;

import android.content.Intent;
import android.nfc.NdefRecord;
import android.os.Bundle;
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
public class GetNfcActivity extends NfcTagActivity {

    private String requiredMimeType;
    private boolean liveFetch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_nfc);
        TextView status = findViewById(R.id.nfc_status);
        Button cancel = findViewById(R.id.cancel_button);
        Config.THEME.setTextColour(this, status);
        Config.THEME.setButtonState(this, cancel, true);
        cancel.setOnClickListener(v -> onBackPressed());

        requiredMimeType = getIntent().getStringExtra("requiredMimeType");
        liveFetch = getIntent().getBooleanExtra("liveFetch", false);

        readTags(status);
    }

    @Override
    void readTag(Intent intent) {
        NdefRecord record = firstRecord(intent);
        if (record == null) {
            return;
        }
        // With no requiredMimeType, any record type passes. A mismatch also shows a toast, and the
        // screen keeps reading.
        if (requiredMimeType != null && !requiredMimeType.equals(record.toMimeType())) {
            status.setText(R.string.incorrect_tag);
            Util.toastie(this, getString(R.string.incorrect_tag));
            return;
        }
        String nfcId = text(record);

        int id;
        try {
            // The trimmed payload must be a decimal integer: " 42" gives 42, but "A1" throws and
            // the tag is refused with the incorrect-tag message.
            id = Integer.parseInt(nfcId);
        } catch (NumberFormatException e) {
            status.setText(R.string.incorrect_tag);
            return;
        }
        NfcController nfcController = new NfcController(this);
        if (liveFetch) {
            status.setText(R.string.loading);
            // The server lookup answers in a callback. A null answer leaves the screen open
            // showing "not found", so another tag can be tried.
            nfcController.getFromServer(id, nfc -> {
                if (nfc == null) {
                    status.setText(R.string.tag_not_found);
                } else {
                    returnTag(nfcId, nfc);
                }
            });
        } else {
            // The local lookup answers in the same call, so the result is returned before readTag
            // ends.
            returnTag(nfcId, nfcController.readOne(id));
        }
    }

    private void returnTag(String nfcId, NfcModel nfc) {
        Intent result = new Intent();
        // nfcId carries the payload text as read, not the parsed integer.
        result.putExtra("nfcId", nfcId);
        result.putExtra("nfcName", nfc.getName());
        result.putExtra("nfcNotes", nfc.getNotes());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back and the cancel button both end here with RESULT_CANCELED and no data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
