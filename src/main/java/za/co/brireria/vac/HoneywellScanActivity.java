/*
 * Returns a scanned barcode to the calling activity on one device model. onCreate finishes unless
 * AppConfig.deviceModel is "eda50-111", then sets up the shared reader that MainActivity supplies,
 * registering this activity through both interfaces it implements. onResume, onPause and onDestroy
 * make the matching calls on that same static reader. Data handed to the one-argument callback is
 * posted to the UI thread in a BarcodeResultRunnable.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class HoneywellScanActivity  extends Activity implements b.g.a.i.a_2, b.g.a.i.b_2 {

    /**
     * Static and taken from MainActivity rather than created here, so it is shared; it may be
     * null, and every lifecycle method checks for that.
     */
    static b.g.a.i scanner;
    b.g.a.c_2 decoder;

    String barcode;
    /**
     * Neither field is assigned in this class; both must be set before returnBarcode runs, and
     * barcodeBytes must not be null because its length is logged.
     */
    byte[] barcodeBytes;

    @Override
    public void a(b.g.a.e_2 aidcManager) {
    }

    /**
     * Both values go back as RESULT_OK extras named barcode and barcodeBytes, and the screen then
     * closes.
     */
    final void returnBarcode() {
        Intent barcodeData = new Intent();

        barcodeData.putExtra("barcode", barcode);
        barcodeData.putExtra("barcodeBytes", barcodeBytes);
        Log.d(AppConfig.TAG, "The length of the barcode bytes: " + barcodeBytes.length);
        setResult(RESULT_OK, barcodeData);
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_scan);


        if (!AppConfig.deviceModel.equals("eda50-111"))
            finish();

        b.g.a.c_2.a(this, new ScannerInitListener(this));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        scanner = MainActivity.getBarcodeReader();
        if (scanner != null) {
            scanner.a((b.g.a.i.a_2) this);
            // Apply different properties
            try {
                scanner.a("TRIG_CONTROL_MODE", "autoControl");
            } catch (b.g.a.p exception) {
                Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
            }
            scanner.a((b.g.a.i.b_2) this);

            // QR, EAN-13 and PDF417 decoding and DPR_CHARSET are all set in one map call, after
            // both listeners are registered.
            Map<String, Object> properties = new HashMap<>();
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DPR_CHARSET", true);
            properties.put("DEC_PDF417_ENABLED", true);
            scanner.a(properties);
            // Claim scanner
            try {
                scanner.a();
            } catch (b.g.a.n exception){
                exception.printStackTrace();
                Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scanner != null) {
            // Un-register the listeners
            scanner.b((b.g.a.i.a_2) this);
            scanner.b((b.g.a.i.b_2) this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releasing here and claiming again in onResume leaves the reader free while this screen
        // is hidden.
        if (scanner != null) {
            // Release the scanner claim
            scanner.c();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (scanner != null) {
            // Claim the scanner
            try {
                scanner.a();
            } catch (b.g.a.n exception){
                exception.printStackTrace();
                Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void a(b.g.a.o profileName) {

    }

    @Override
    public void a(final b.g.a.f barcodeData) {

        // The callback can arrive off the UI thread, so result handling is posted with
        // runOnUiThread.
        runOnUiThread(new BarcodeResultRunnable(this, barcodeData));

    }

}
