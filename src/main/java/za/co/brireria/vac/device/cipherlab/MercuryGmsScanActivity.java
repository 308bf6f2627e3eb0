/*
 * Waits for the decoder service to broadcast decoded data and hands the text and bytes back to the
 * caller as the activity result. onCreate registers the receiver and onDestroy unregisters it, so
 * the screen listens for its whole life. Each broadcast stores its payload in the two fields, caps
 * the bytes at 720, and calls sendResult only when the text is non-empty. sendResult then finishes
 * the activity with RESULT_OK.
 */
package za.co.brireria.vac.device.cipherlab;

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

import java.util.Arrays;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class MercuryGmsScanActivity extends Activity {

    /**
     * The action and both extra keys must match what the decoder service sends, or onReceive never
     * fires or reads null.
     */
    private static final String ACTION_PASS_DATA = "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP";
    private static final String EXTRA_DATA      = "Decoder_Data";
    private static final String EXTRA_DATA_ARRAY = "Decoder_DataArray";

    /**
     * The receiver writes these fields and sendResult reads them. Every broadcast overwrites both,
     * even one that ends up producing no result.
     */
    String barcodeData = "";
    byte[] barcodeBytes;

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.d(Config.TAG, intent.toUri(0));

            barcodeData  = intent.getStringExtra(EXTRA_DATA);
            barcodeBytes = intent.getByteArrayExtra(EXTRA_DATA_ARRAY);

            // Truncate oversized byte payloads
            if (barcodeBytes != null && barcodeBytes.length > 720) {
                barcodeBytes = Arrays.copyOfRange(barcodeBytes, 0, 720);
            }
            // A null or empty string produces no result, so the activity stays open and waits for
            // the next broadcast.
            if (barcodeData != null && !barcodeData.isEmpty()) {
                sendResult();
            }
        }
    };

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PASS_DATA);
        // From API 33 a runtime receiver must declare whether it is exported; older releases lack
        // the flag argument. The decoder service is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(dataReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(dataReceiver, filter);
        }
    }

    private void sendResult() {
        Intent result = new Intent();
        result.putExtra("barcode",      barcodeData);
        result.putExtra("barcodeBytes", barcodeBytes);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // Registration happens once here and is undone once in onDestroy, so the two calls must
        // stay paired for unregisterReceiver to find the receiver.
        registerDataReceiver();
        ImageView logo = findViewById(R.id.logo);
        Config.THEME.setLogo(MercuryGmsScanActivity.this, logo);

        Intent mIntent = getIntent();
        ImageView dataTypeIv = findViewById(R.id.data_type_icon);
        String dataType = mIntent.getStringExtra("dataType");
        Util.setScannerOverlayImage(dataTypeIv, (dataType == null) ? "barcode" : dataType);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(dataReceiver);
        super.onDestroy();
    }
}
