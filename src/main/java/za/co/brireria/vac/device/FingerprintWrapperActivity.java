package za.co.brireria.vac.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import za.co.brireria.vac.Config;

/**
 * Verifies a person's fingerprint ("id_number" in) on the reader of this device: the U9000's
 * built-in reader, else the USB BioMini reader. Returns RESULT_OK with "verified", "id_number"
 * and, when the reader screen gives it, "user_photo". The reader screens are named, not linked,
 * as only the one of this device's reader runs on it.
 */
public class FingerprintWrapperActivity extends Activity {

    private static final int VERIFY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the reader screen is already running and its result still arrives here, so
        // starting it again would stack a second one.
        if (savedInstanceState != null) {
            return;
        }
        String verifyScreen;
        // Any device value other than "U9000" gets the USB reader screen.
        switch (Config.DEVICE) {
            case "U9000":
                verifyScreen = "za.co.brireria.vac.device.blovedream.U9000VerifyFPActivity";
                break;
            default:
                verifyScreen = "za.co.brireria.vac.device.biorugged.MSM8909VerifyActivity";
                break;
        }
        Intent verify = new Intent().setClassName(this, verifyScreen);
        verify.putExtra("id_number", getIntent().getStringExtra("id_number"));
        startActivityForResult(verify, VERIFY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are not checked. A cancelled reader screen with no data
        // still returns RESULT_OK, with verified false.
        super.onActivityResult(requestCode, resultCode, data);
        Intent result = new Intent();
        result.putExtra("verified", data != null && data.getBooleanExtra("verified", false));
        // If the reader screen sends no ID number, the one this screen was given is used.
        result.putExtra("id_number", data != null && data.hasExtra("id_number")
                ? data.getStringExtra("id_number") : getIntent().getStringExtra("id_number"));
        if (data != null && data.hasExtra("user_photo")) {
            result.putExtra("user_photo", data.getStringExtra("user_photo"));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
