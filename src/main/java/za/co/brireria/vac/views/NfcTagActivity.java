package za.co.brireria.vac.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.TextView;

import za.co.brireria.vac.R;

/**
 * A screen that reads NFC tags while it is in front (foreground dispatch), and the tag that started
 * it; each tag goes to readTag. Its status line tells when NFC is off or a tag holds no record.
 */
abstract class NfcTagActivity extends Activity {

    private NfcAdapter nfcAdapter;
    /**
     * Shared with subclasses so they can report tag errors.
     */
    TextView status;

    /** Starts reading tags; called from onCreate once the status line is there. */
    void readTags(TextView status) {
        this.status = status;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // With NFC off the status line says so, but an adapter that exists still gets foreground
        // dispatch in onResume.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            status.setText(R.string.nfc_disabled);
        }
        // The tag that started this screen is read here; later tags arrive through onNewIntent.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            readTag(getIntent());
        }
    }

    abstract void readTag(Intent intent);

    /** The first record of the tag's first NDEF message, or null (the status line then says so). */
    NdefRecord firstRecord(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Each check runs before the cast and index that rely on it.
        if (messages == null || messages.length == 0 || ((NdefMessage) messages[0]).getRecords().length == 0) {
            status.setText(R.string.incorrect_tag);
            return null;
        }
        return ((NdefMessage) messages[0]).getRecords()[0];
    }

    /** A record's payload as text, one character a byte, trimmed. */
    static String text(NdefRecord record) {
        StringBuilder tag = new StringBuilder();
        // Each byte becomes one char: the digits "42" (0x34 0x32) give "42".
        for (byte b : record.getPayload()) tag.append((char) b);
        return tag.toString().trim();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP sends a tag read here to onNewIntent instead of opening a second copy of
            // the screen.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Must be mutable so the system can add the tag's extras to the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // With no filters, every tag goes to this screen while it is in front.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch is only allowed while resumed, so it is turned off here.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readTag(intent);
    }
}
