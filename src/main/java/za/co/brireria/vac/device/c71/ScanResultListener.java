package za.co.brireria.vac.device.c71;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

import za.co.brireria.vac.Config;

/**
 * Decode listener of the c71 scan screen: the first read that carries data goes back to the caller
 * as "barcode" and "barcodeBytes", on the UI thread (the decoder reports on a thread of its own).
 */
class ScanResultListener implements com.zebra.adc.decoder.d_2.c_2 {

    private final C71ScanActivity activity;

    ScanResultListener(C71ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int symbology, int length, byte[] data) {
        // Empty reads are logged and ignored, and the screen stays open for the next read.
        if (data == null || length <= 0) {
            Log.i(Config.TAG, "Scan returned no data: " + symbology);
            return;
        }
        activity.runOnUiThread(() -> {
            // Trimmed to length; a length past the array's end would pad with zeros.
            activity.scanBuffer = Arrays.copyOf(data, length);
            // Decoded with the platform charset; barcodeBytes keeps the raw bytes alongside it.
            activity.barcodeText = new String(activity.scanBuffer);
            Intent intent = new Intent();
            intent.putExtra("barcode", activity.barcodeText);
            intent.putExtra("barcodeBytes", activity.scanBuffer);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        });
    }
}
