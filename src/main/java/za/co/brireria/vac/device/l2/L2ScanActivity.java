/*
 * Shows a scan prompt and waits for a broadcast from an external scanner service carrying a
 * decoded code. onCreate registers dataReceiver, tints the scan image with the theme color, and
 * picks the title icon from the dataType extra. When a broadcast arrives with a non-empty string,
 * its text and raw bytes are returned to the caller with RESULT_OK and the activity finishes.
 * onDestroy unregisters the receiver.
 */
package za.co.brireria.vac.device.l2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class L2ScanActivity extends Activity {

    private static final String ACTION_DATA_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_SOURCE_BYTES = "source_byte";

    String barcodeValue = "";
    byte[] barcodeBytes;

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DATA_RECEIVED);
        // From Android 13 on, registering for broadcasts that are not from the system must state
        // whether the receiver is exported. Older versions lack that overload, which is why the
        // lint warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(dataReceiver,filter, Context.RECEIVER_EXPORTED); // sent by the scanner service, another app
        } else {
            registerReceiver(dataReceiver,filter);
        }
    }

    private void returnScanResult(){

        Intent intent = new Intent();

        intent.putExtra("barcode", barcodeValue);
        intent.putExtra("barcodeBytes", barcodeBytes);

        setResult(Activity.RESULT_OK, intent);

        finish(); // Go back to the previous screen

    }


    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            barcodeValue = intent.getStringExtra(EXTRA_DATA);
            // The bytes are null when the broadcast carries no source_byte extra, and they are
            // passed on as they are.
            barcodeBytes = intent.getByteArrayExtra(EXTRA_SOURCE_BYTES);

            // A missing or empty string leaves the activity open, waiting for the next broadcast.
            if (barcodeValue != null && !barcodeValue.isEmpty()) {
                notifyDataReceived();
            }
        }
    };

    void notifyDataReceived() {
        returnScanResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l2_scan);

        registerDataReceiver();

        ImageView ivScan = findViewById(R.id.scanImage);
        ivScan.setColorFilter(Config.THEME.getPrimary());
        Intent intent = getIntent();
        ImageView ivTitleIc = findViewById(R.id.titleIcon);
        String dataType = intent.getStringExtra("dataType");
        if (dataType == null){
            // Without a dataType extra, the title icon falls back to the barcode one.
            dataType = "barcode";
        }
        Util.setScannerOverlayImage(ivTitleIc, dataType);

    }

    @Override
    protected void onDestroy() {
        // This matches the single registration made in onCreate for this instance.
        unregisterReceiver(dataReceiver);
        super.onDestroy();
    }
}
