/*
 * Stand-in for the Chainway handheld SDK's barcode decoder (vendor code, no registry serves it),
 * under the obfuscated names the app calls. Only the members the app calls.
 * a_2 is the BarcodeDecoder. As on the device, the scan engine's service sends each result as the
 * broadcast "com.scanner.broadcast" (extras resultStatus, barcodeResultCode, barcodeStringData,
 * barcodeByteData); the open decoder turns it into an entity for its decode callback.
 */
package com.rscja.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.rscja.deviceapi.entity.d_2;

public class a_2 {
    public static final String ACTION_RESULT = "com.scanner.broadcast";

    /** DecodeCallback */
    public interface c_2 {
        void a(d_2 entity);
    }

    private Context context;
    private c_2 callback;
    private boolean scanning;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String status = intent.getStringExtra("resultStatus");
            if (callback == null || !scanning || "cancel".equals(status)) {
                return;
            }
            scanning = false;
            callback.a(new d_2(intent.getIntExtra("barcodeResultCode", -2),
                    intent.getByteArrayExtra("barcodeByteData"), intent.getStringExtra("barcodeStringData")));
        }
    };

    /** open(context) */
    public boolean c(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(ACTION_RESULT);
        // the results come from the scan engine's service, another app
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(resultReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(resultReceiver, filter);
        }
        return true;
    }

    /** startScan */
    public boolean o() {
        scanning = context != null;
        return scanning;
    }

    /** setDecodeCallback */
    public void b(c_2 callback) {
        this.callback = callback;
    }

    /** stopScan */
    public void l() {
        scanning = false;
    }

    /** close */
    public void close() {
        if (context != null) {
            context.unregisterReceiver(resultReceiver);
            context = null;
        }
    }
}
