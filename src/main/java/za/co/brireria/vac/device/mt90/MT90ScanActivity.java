/*
 * Listens for scan-result broadcasts from the Newland scan service and returns the first
 * successful barcode to the caller. onCreate sets up the layout, gets the ScanManager and sets its
 * output mode. onResume registers the receiver and onPause unregisters it, so only broadcasts sent
 * while the screen is in front are seen. The receiver accepts a single result with SCAN_STATE
 * "ok", decodes its bytes as GBK and finishes through returnBarcode. Any other broadcast, or a
 * failed decode, shows a toast and keeps the screen open.
 */
package za.co.brireria.vac.device.mt90;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.nlscan.android.scan.ScanManager;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class MT90ScanActivity extends Activity {

    private ScanManager scanManager ;
	Context appContext;
    /**
     * Counts accepted broadcasts. Once it reaches 1, every later broadcast fails the check below
     * and ends in showError.
     */
    private int scanCount=0;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {

        String action_name = intent.getAction();
        //Print results of decoding
		String state_s = intent.getStringExtra("SCAN_STATE");

		// All four conditions must hold. For example, a broadcast with SCAN_STATE "fail", or a
		// second "ok" after one was accepted, skips this block and reaches showError.
		if (state_s!=null && scanCount==0 && state_s.equals("ok") && "com.android.action.SEND_SCAN_RESULT".equals(action_name)) {
            // The count goes up before decoding, so a decode that throws still uses up the single
            // accepted result.
            scanCount++;
            byte[] scanResultOne = intent.getByteArrayExtra("scan_result_one_bytes");
            byte[] scanResultTwo = intent.getByteArrayExtra("scan_result_two_bytes");

            String barcode = "";
            try {
                if (scanResultOne != null) {
                    // The GBK constructor throws UnsupportedEncodingException when the charset is
                    // missing, and the catch below turns that into the error toast.
                    barcode = new String(scanResultOne, "GBK");

                    // Only the first payload becomes the result. finish() does not end this
                    // method, so the second payload is still decoded and logged afterwards.
                    returnBarcode(barcode, scanResultOne);
                }
                if (scanResultTwo != null) {
                    barcode = new String(scanResultTwo, "GBK");

                }

                // The logged text is the second payload when one is present, otherwise the first.
                Log.d(Config.TAG, barcode);
            } catch (Exception e) {
                Log.e(Config.TAG, "NONE");
                showError();
            }
            return;
        }
        showError();
		}
	};

	// Configure the scanner's output mode
    private void configureScanner(){
        // This needs scanManager to be set already, which is why onCreate calls it after
        // ScanManager.getInstance().
        scanManager.setOutpuMode(3);
    }
    private void returnBarcode(String barcode, byte[] barcodeBytes){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("barcode", barcode);
        resultIntent.putExtra("barcodeBytes", barcodeBytes);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerScanReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.action.SEND_SCAN_RESULT");
        // Android 13 requires an export flag on runtime receivers; older releases use the
        // two-argument form. The scan service is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // for Android 13
            // From Android 13 a runtime receiver must state whether it is exported, and this one
            // is exported because the scan service runs in another app.
            registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(scanReceiver, filter);
        }
    }

    private void showError(){
        Util.toastie(MT90ScanActivity.this, getString(R.string.scan_failed));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
        Intent mIntent = getIntent();
        ImageView dataTypeIv = findViewById(R.id.data_type_icon);
        String dataType = mIntent.getStringExtra("dataType");
        Util.setScannerOverlayImage(dataTypeIv, (dataType == null) ? "barcode" : dataType);
		scanManager = ScanManager.getInstance();
		appContext = this.getApplicationContext();
        ImageView logo = findViewById(R.id.logo);
        Config.THEME.setLogo(MT90ScanActivity.this, logo);

        configureScanner();
	}

	private void unregisterScanReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and catching it keeps onPause from crashing in that case.
            unregisterReceiver(scanReceiver);
        }
        catch (Exception e) {
            Log.e(Config.TAG, "Error unregistering broadcast receiver for newland scanner");
        }
	}

	@Override
	protected void onPause() {
        super.onPause();
		// Unregistering here matches the registration in onResume, so each pause and resume cycle
		// adds and removes the receiver exactly once.
		unregisterScanReceiver();
	}

	@Override
	protected void onResume() {
	    super.onResume();
        registerScanReceiver();
	}
}
