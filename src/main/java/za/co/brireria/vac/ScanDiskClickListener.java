package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingRecognizerSettings;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import za.co.brireria.vac.device.bh84.BH84ScanActivity;

/**
 * Starts the scan for a licence disc; TrafficActivity reads the result by its request code: the
 * BH84's scan screen on a BH84, the camera SDK's scan screen (PDF417 only) on other models.
 */
public class ScanDiskClickListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public ScanDiskClickListener(TrafficActivity activity) {
        this.activity = activity;
    }

    /** The scan screen TrafficActivity's result branches read, set up as the scan wrapper sets it up. */
    static Intent scanIntent(Activity activity, boolean pdf417Only, String dataType) {
        // On a BH84 only dataType is passed. The camera path below ignores dataType and uses only
        // pdf417Only.
        if (Config.DEVICE.equals("BH84")) {
            return new Intent(activity, BH84ScanActivity.class).putExtra("dataType", dataType);
        }
        Intent intent = new Intent(activity, Pdf417ScanActivity.class);
        intent.putExtra("EXTRAS_LICENSE_KEY", Config.MICROBLINK_KEY);
        intent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);
        Pdf417RecognizerSettings pdf417 = new Pdf417RecognizerSettings();
        pdf417.setInverseScanning(false);
        // Uncertain scanning and a missing quiet zone are allowed only in PDF417-only mode. The
        // mixed mode keeps PDF417 strict.
        pdf417.setUncertainScanning(pdf417Only);
        pdf417.setNullQuietZoneAllowed(pdf417Only);
        RecognitionSettings recognitionSettings = new RecognitionSettings();
        // The ID scan (false) adds the ZXing codes: Code 39, QR, ITF, EAN-13 and Code 128. PDF417
        // comes after them in the array.
        if (pdf417Only) {
            recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{pdf417});
        } else {
            ZXingRecognizerSettings zxing = new ZXingRecognizerSettings();
            zxing.setScanCode39(true);
            zxing.setScanQRCode(true);
            zxing.setScanITFCode(true);
            zxing.setScanEAN13Code(true);
            zxing.setScanCode128(true);
            recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{zxing, pdf417});
        }
        intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognitionSettings);
        // No dialog after the scan, so the result returns straight to the caller's
        // onActivityResult.
        intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
        return intent;
    }

    @Override
    public void onClick(View v) {
        // The disc scan accepts PDF417 only.
        activity.startActivityForResult(scanIntent(activity, true, "vehicleDisk"), activity.diskRequestCode);
    }
}
