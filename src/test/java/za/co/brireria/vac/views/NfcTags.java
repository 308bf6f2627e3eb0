/*
 * Builds NFC test fixtures. tag() makes an NDEF_DISCOVERED intent holding one MIME record whose
 * payload is the ASCII bytes of the id. known() inserts a row into the local tag table through
 * NfcController, so an id resolves to a name and notes.
 */
package za.co.brireria.vac.views;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.model.NfcModel;

/** A tag as the NFC service delivers it, and a tag known to the local table. */
final class NfcTags {

    static Intent tag(String mimeType, String payload) {
        // The payload is the id's text in ASCII, e.g. "17" becomes the two bytes 0x31 0x37.
        NdefRecord record = NdefRecord.createMime(mimeType, payload.getBytes(StandardCharsets.US_ASCII));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // The type is set on the intent as well as on the record, as for MIME-based NDEF dispatch.
        intent.setType(mimeType);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
        return intent;
    }

    static void known(android.content.Context context, int id, String name, String notes) {
        NfcModel tag = new NfcModel();
        tag.setId(id);
        tag.setName(name);
        tag.setNotes(notes);
        // Writes through the app's own controller, so the activities read the same store.
        new NfcController(context).create(tag);
    }
}
