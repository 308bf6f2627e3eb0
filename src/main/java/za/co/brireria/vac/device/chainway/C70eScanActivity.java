/*
 * Starts a scan 250 ms after the screen opens and returns the decoded text and bytes to the caller
 * as the activity result. onCreate sets up the layout and overlay and schedules startScan, which
 * calls doScan. doScan opens a fresh scanner and sends its results to handleScanResult. A status
 * of 1 finishes with RESULT_OK; any other status shows the scan button for another try. The
 * scanner field is the only shared state, and releaseScanner clears it on every path, including
 * onDestroy.
 */
package za.co.brireria.vac.device.chainway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.rscja.barcode.a_2;
import com.rscja.barcode.b_2;
import com.rscja.deviceapi.entity.d_2;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class C70eScanActivity extends Activity {

    /**
     * Holds the scanner opened by doScan, and is null whenever none is open, so releaseScanner can
     * be called at any time.
     */
    a_2 scanner;
    private Button scanButton;
    private void handleScanResult(d_2 result) {

        // Only a status of 1 from i() produces a result; any other value leaves the screen open
        // with the button offered as a retry.
        if (result.i() == 1) {
            // Barcode read successfully
            byte[] barcodeBytes = result.b();
            Log.d(Config.TAG, "barcodeString: " + result.c());
            if (barcodeBytes != null) Log.d(Config.TAG, Util.ByteArrToHex(barcodeBytes));
            Intent resultIntent = new Intent();
            resultIntent.putExtra("barcode", result.c());
            resultIntent.putExtra("barcodeBytes", result.b());
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // Failed - show manual scan as fallback
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setText(R.string.scan_again);
        }
        // This runs after either branch, because finish() only queues the close and does not
        // return early, so the scanner is still released after a result is sent.
        releaseScanner();
    }

    private void releaseScanner() {
        if (scanner != null) {
            scanner.l();
            scanner.close();
            // Clearing the field makes later calls from handleScanResult, doScan or onDestroy do
            // nothing instead of closing the same scanner twice.
            scanner = null;
        }
    }

    private void startScan() {
        // Auto-trigger the imager
        doScan(scanButton);
    }
    public void doScan(View view) {
        // A new scanner is obtained on every call, closing any pending one first; handleScanResult
        // closes it after each result.
        releaseScanner();
        scanner = b_2.b().a();
        scanner.c(this);
        scanner.o();  // Start the imager

        // Receive the decoded barcode through our callback
        scanner.b(barcodeData -> {
            handleScanResult(barcodeData);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c70e_scan);
        scanButton = findViewById(R.id.scan_button);
        ImageView logo = findViewById(R.id.logo);
        Config.THEME.setLogo(C70eScanActivity.this, logo);

        Intent mIntent = getIntent();
        ImageView dataTypeIv = findViewById(R.id.data_type_icon);
        String dataType = mIntent.getStringExtra("dataType");
        // A missing dataType extra falls back to "barcode" for the overlay image.
        Util.setScannerOverlayImage(dataTypeIv, (dataType == null) ? "barcode" : dataType);

        // Auto-trigger after slight delay so activity is fully visible
        new Handler().postDelayed(() -> startScan(), 250);
    }

    @Override
    protected void onDestroy() {
        // This covers a screen closed before any result arrives, when handleScanResult never ran
        // its own release.
        releaseScanner();
        super.onDestroy();
    }
}
