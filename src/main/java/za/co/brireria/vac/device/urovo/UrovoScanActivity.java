/*
 * Waits for decoded-barcode broadcasts from the device's scan service and hands the first one
 * carrying text back to the calling activity as its result. onCreate registers the receiver and
 * then sets up the overlay image, onReceive filters by action and calls returnResult, which sets
 * RESULT_OK with the text and raw bytes and finishes, and onDestroy unregisters the receiver.
 */
package za.co.brireria.vac.device.urovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import java.util.Arrays;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class UrovoScanActivity extends Activity {
    private static final String ACTION_URO_DECODE = "com.urovo.scanService.decode";
    private static final String ACTION_DECODE_DATA_BROADCAST =
            "android.intent.ACTION_DECODE_DATA";
    private static final String EXTRA_LENGTH = "length";
    private static final String EXTRA_BARCODE = "barcode";
    private static final String EXTRA_BARCODE_BYTES = "barcodeBytes";
    private static final String EXTRA_BARCODE_STRING = "barcode_string";

    /**
     * Both registered actions reach this receiver, but only the decode-data action is acted on;
     * any other action falls through unhandled.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.toUri(0);

            String action = intent.getAction();

            if (ACTION_DECODE_DATA_BROADCAST.equals(action)) {
                // Raw bytes come from the "barcode" extra and text from "barcode_string"; only a
                // non-null string ends the activity, so a broadcast without text leaves the scan
                // screen open, while null bytes are passed on as they are.
                byte[] barcodeBytes = intent.getByteArrayExtra(EXTRA_BARCODE);
                String barcode = intent.getStringExtra(EXTRA_BARCODE_STRING);
                intent.getIntExtra(EXTRA_LENGTH, 0);
                Arrays.toString(barcodeBytes);

                if (barcode != null) returnResult(barcodeBytes, barcode);
            }
        }
    };

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_URO_DECODE);
        filter.addAction(ACTION_DECODE_DATA_BROADCAST);

        // From Android 13 a receiver registered at runtime must state whether it is exported.
        // The scan service is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(scanReceiver, filter);
        }
    }

    /**
     * The text goes under "barcode" and the bytes under "barcodeBytes", the same keys
     * RuggboLiteScanActivity puts in its result, so callers can read either activity's result the
     * same way.
     */
    private void returnResult(byte[] barcodeBytes, String barcode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_BARCODE, barcode);
        returnIntent.putExtra(EXTRA_BARCODE_BYTES, barcodeBytes);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        registerScanReceiver();

        final ImageView detailBg = this.findViewById(R.id.detailBackground);
        detailBg.setBackgroundColor(Config.THEME.getBackground());

        final Intent intent = this.getIntent();

        final ImageView imageBg =
                this.findViewById(R.id.dataTypeImage);
        final String dataType = intent.getStringExtra("dataType");
        Util.setScannerOverlayImage(imageBg, dataType != null ? dataType
                : "barcode");
    }

    @Override
    protected void onDestroy() {
        // Pairs with the single registration in onCreate; without it the receiver would outlive
        // the activity and leak.
        unregisterReceiver(scanReceiver);
        super.onDestroy();
    }
}
