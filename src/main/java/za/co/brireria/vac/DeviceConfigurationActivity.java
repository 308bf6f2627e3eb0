/*
 * Changes which site this device belongs to, using a site id read from an NFC tag. onCreate builds
 * a request number and a passed key from the current day. A tag delivered at launch or through
 * onNewIntent has its first record's payload posted to the server with both values. On success the
 * stored licence timestamp is cleared, a relaunch of MainActivity is scheduled one second ahead
 * and the process exits. NFC foreground dispatch is switched on while the screen is resumed and
 * off when it pauses.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.common.Priority;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

public class DeviceConfigurationActivity extends Activity {

    private static String logTag = DeviceConfigurationActivity.class.toString();

    private TextView errorView;
    private TextView statusView;
    /**
     * Set once in onCreate to a value from 1 to 1000; sent as "number" beside passedKey, which is
     * derived from it, so the two must change together.
     */
    private Integer requestNumber;
    private String passedKey;
    private Button closeButton;

    /**
     * The progress dialog is dismissed in both callbacks, so it never outlives the request.
     */
    void changeSite(String site_id) {
        final ProgressDialog progressDialog = new ProgressDialog(DeviceConfigurationActivity.this);
        progressDialog.setMessage(this.getString(R.string.changingSite));
        progressDialog.show();
        AndroidNetworking.post(Config.BASE_URL + "device/change-site.json")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("new_site_id", site_id)
                .addBodyParameter("number", Integer.toString(requestNumber))
                .addBodyParameter("passed_key", passedKey)
                .addBodyParameter("source", "androidapp")
                .setTag("DeviceConfiguration")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError apiError) {
                        // handle error
                        progressDialog.dismiss();
                        statusView.setTextColor(Color.RED);
                        errorView.setText("Error => \nPlease restart the application to try again");
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        statusView.setTextColor(Color.BLUE);
                        try {
                            // getString throws JSONException when "site_name" is missing, which
                            // falls back to the generic text below.
                            statusView.setText("Site Changed to " + response.getString("site_name") + ",\nFetching Configuration\n");
                        } catch (JSONException e) {
                            statusView.setText("Site Changed,\nFetching Configuration\nRestarting App");
                        }
                        // the stored login is of the old site: the relaunch logs in again
                        getSharedPreferences("AppPrefs", MODE_PRIVATE).edit().remove("last_license_update").commit();
                        // Schedule a relaunch of the app and exit the process
                        Intent mStartActivity = new Intent(DeviceConfigurationActivity.this, MainActivity.class);
                        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeat call reuse and
                        // update the same pending intent instead of stacking new ones.
                        int mPendingIntentId = 0;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(DeviceConfigurationActivity.this.getApplicationContext(), mPendingIntentId,    mStartActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        AlarmManager mgr = (AlarmManager) DeviceConfigurationActivity.this.getSystemService(Context.ALARM_SERVICE);
                        // RTC uses wall-clock time and does not wake the device; the alarm is held
                        // by the system, so it must be set before the exit below.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                        // Ends the whole process; the alarm set above is what brings the app back.
                        System.exit(2);
                    }
                });
    }

    private void closeScreen(View v) {
        finish();
    }


    /**
     * Uses only the first record of the first NDEF message as the site id. Each byte is cast
     * straight to char: bytes 0x00 to 0x7F keep their ASCII value (0x31 0x32 gives "12"), while
     * bytes with the high bit set sign-extend to U+FF80 to U+FFFF.
     */
    void readNfcPayload(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage[] msgs;
        msgs = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
            msgs[i] = (NdefMessage) rawMsgs[i];
        }
        byte[] payload = msgs[0].getRecords()[0].getPayload();
        if (payload != null) {
            String records = "";
            for (byte data : payload) {
                char c = (char)data;
                records += c;
            }
            changeSite(records);
        }
    }


    /**
     * Sends back presses through the close button, so both paths end in closeScreen.
     */
    public void onBackPressed()
    {
        closeButton.performClick();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_configuration);
        errorView = (TextView) findViewById(R.id.textMessage);
        statusView = (TextView) findViewById(R.id.textStatus);
        closeButton = (Button) findViewById(R.id.buttonClose);
        // The date uses the Africa/Johannesburg zone, not the device's, so the key changes at
        // midnight in that zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        int month = calendar.get(Calendar.MONTH); //0 Based
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // MONTH is zero based, hence month+1; January the 5th gives "YYYY-01-05" with two-digit
        // padding.
        String dated = "" + calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", month+1) + "-" + String.format(Locale.ENGLISH, "%02d", day);
        Random random = new Random();
        // nextInt(1000) returns 0 to 999, so the +1 gives 1 to 1000.
        requestNumber = random.nextInt(1000) + 1;
        // The hashed text is the fixed prefix, a space, the request number, a space and the date.
        passedKey = Util.md5("SECRET_SALT_PLACEHOLDER "+requestNumber+" "+dated);
        Intent intent = DeviceConfigurationActivity.this.getIntent();
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            readNfcPayload(intent);
        }
        closeButton.setOnClickListener((v) -> {
            closeScreen(v);
        });
    }

    @Override
    public void onNewIntent(Intent newintent) {
        // Replaces the stored intent so getIntent returns the tag just scanned, not the one that
        // first started the activity.
        setIntent(newintent);
        String action = this.getIntent().getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            readNfcPayload(this.getIntent());
        }
    }

    // onPause()
    @Override
    protected void onPause() {
        super.onPause();
        // getDefaultAdapter returns null on devices without NFC, hence the guard; dispatch must be
        // turned off here because it is only allowed while the activity is resumed.
        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }

    // onResume()
    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP makes a tag read while this screen is in front arrive through onNewIntent
        // instead of starting a second instance.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Passing null filters and tech lists acts as a wildcard, so every tag read while resumed
        // goes to this activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, null, null);
    }
}
