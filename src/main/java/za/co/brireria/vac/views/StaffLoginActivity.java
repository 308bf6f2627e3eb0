/*
 * Reads staff tags through NfcTagActivity and accepts only records of the staff MIME type. It then
 * either returns the raw payload or logs the staff member in. Login parses the payload as an
 * integer and looks the name up in the local tag table. It then stores the id and name in Config
 * and in AppPrefs, and passes the caller's module extras on to Util.staffDetails. A wrong tag only
 * changes the status line. Back or cancel ends with RESULT_CANCELED and an error message.
 */
package za.co.brireria.vac.views;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.model.NfcModel;

/**
 * Identifies a staff member by their NFC tag (MIME application/vnd.instacom.user_id, payload the
 * staff id). With "returnValue"="NFCId" the id is returned as "nfc_device_id"; otherwise the staff
 * member is logged in (Config.STAFF_ID/STAFF_NAME, kept in the app's preferences) and the module
 * asked for ("module" and its extras) is opened through Util.staffDetails.
 */
public class StaffLoginActivity extends NfcTagActivity {

    /**
     * Compared with record.toMimeType(); a record of any other type is refused.
     */
    static final String STAFF_TAG = "application/vnd.instacom.user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_login);
        TextView status = findViewById(R.id.staff_login_status);
        Button cancel = findViewById(R.id.cancel_button);
        Config.THEME.setTextColour(this, status);
        Config.THEME.setButtonState(this, cancel, true);
        cancel.setOnClickListener(v -> onBackPressed());

        readTags(status);
    }

    @Override
    void readTag(Intent tagIntent) {
        NdefRecord record = firstRecord(tagIntent);
        if (record == null) {
            return;
        }
        if (!STAFF_TAG.equals(record.toMimeType())) {
            status.setText(R.string.incorrect_tag);
            return;
        }
        String staffTag = text(record);

        Intent intent = getIntent();
        // The NFCId mode returns the trimmed payload before any integer check, so a non-numeric
        // staff tag is still returned as it is.
        if ("NFCId".equals(intent.getStringExtra("returnValue"))) {
            Intent result = new Intent();
            result.putExtra("nfc_device_id", staffTag);
            setResult(RESULT_OK, result);
            finish();
            return;
        }

        int staffId;
        try {
            // Login needs an integer id: "17" gives 17. Anything else leaves the screen open with
            // the incorrect-tag message.
            staffId = Integer.parseInt(staffTag);
        } catch (NumberFormatException e) {
            status.setText(R.string.incorrect_tag);
            return;
        }
        NfcModel staff = new NfcController(this).readOne(staffId);
        Config.STAFF_ID = staffId;
        // A null name is stored as "", so neither Config.STAFF_NAME nor the saved preference is
        // null.
        Config.STAFF_NAME = staff.getName() != null ? staff.getName() : "";
        // apply() writes the preferences asynchronously. Config already holds the values for the
        // rest of this run.
        getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putInt("STAFF_ID", Config.STAFF_ID)
                .putString("STAFF_NAME", Config.STAFF_NAME)
                .apply();

        // patrolInstanceId is passed as null when the extra is absent, rather than the 0 default.
        // The other string extras pass as null when missing.
        Util.staffDetails(this, staffId,
                intent.getStringExtra("module"),
                intent.hasExtra("patrolInstanceId") ? intent.getLongExtra("patrolInstanceId", 0L) : null,
                intent.getStringExtra("slug"),
                intent.getStringExtra("name"),
                intent.getStringExtra("auto_restart"),
                intent.getStringExtra("auto_restart_offset"),
                intent.getStringExtra("questions"),
                intent.getBooleanExtra("alreadyAccepted", false));
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // Unlike GetNfcActivity, a cancel here carries an error_message extra for the caller.
        result.putExtra("error_message", getString(R.string.login_cancelled));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
