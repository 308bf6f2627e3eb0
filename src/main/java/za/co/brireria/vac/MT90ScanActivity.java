package za.co.brireria.vac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nlscan.android.scan.ScanManager;

/**
 * This activity waits for a scan result and returns it to the calling
 * activity
 */
public class MT90ScanActivity extends Activity {

    private ScanManager scanManager;
    private BroadcastReceiver scanReceiver = new ScanResultReceiver(this);
    Context appContext;

    /**
     * Mode 3 is the output mode this screen relies on to receive results through the broadcast
     * registered in onResume.
     */
    private void configureScanner() {
        // Select the scanner output mode
        scanManager.setOutpuMode(3);
    }

    /**
     * Returns the result to the calling activity
     *
     * @param data      barcode data
     * @param dataBytes barcode raw data
     */
    final void returnResult(String data, byte[] dataBytes) {
        Intent barcodeData = new Intent();
        barcodeData.putExtra("barcode", data);
        barcodeData.putExtra("barcodeBytes", dataBytes);
        setResult(RESULT_OK, barcodeData);
        finish();
    }

    private void registerScanReceiver() {
        // The scanner delivers results as this broadcast. The receiver only listens while the
        // screen is in the foreground.
        IntentFilter filter = new IntentFilter("com.android.action.SEND_SCAN_RESULT");
        registerReceiver(scanReceiver, filter);
    }

    private void unregisterScanReceiver() {
        try {
            // Errors are swallowed here, so unregistering a receiver that was never registered
            // does not crash onPause.
            unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_scan);

        // Get the scan manager
        scanManager = ScanManager.getInstance();

        // Get the app Context
        appContext = getApplicationContext();

        configureScanner();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the scan receiver
        unregisterScanReceiver();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register the scan result receiver
        registerScanReceiver();
    }

}
