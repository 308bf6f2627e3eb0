/*
 * Turns hardware key presses into barcode scans on a device with a built-in decoder. onCreate gets
 * the decoder instance, registers a receiver for key-down broadcasts and starts ScannerInitTask to
 * set up and configure the decoder off the UI thread. Both onKeyDown and the receiver lead into
 * triggerScan, which starts a read and passes scanListener to the decoder. onKeyUp and onDestroy
 * call k() on it, and onDestroy also calls e() and unregisters the receiver. Every decoder call in
 * the class is guarded by a null check on scanner.
 */
package za.co.brireria.vac.device.c71;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

public class C71ScanActivity extends Activity{

    String barcodeText="";
    byte[] scanBuffer;
    com.zebra.adc.decoder.d_2 scanner;
    KeyDownReceiver keyReceiver;

    /**
     * Built once with a reference to this activity and passed to the decoder again on every
     * triggerScan call.
     */
    public com.zebra.adc.decoder.d_2.c_2 scanListener =
            new ScanResultListener(this);


    /**
     * Starts a scan on the trigger or enter key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Requiring a repeat count of zero means only the first down event starts a scan, so
        // holding the key does not restart it on each auto-repeat.
        if ((keyCode == KeyEvent.KEYCODE_F9 || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0) {
            triggerScan();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the scan when the trigger key is released.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only an F9 release is handled here; releasing Enter falls through to super, so a scan
        // started with Enter is not stopped by this method.
        if (keyCode == KeyEvent.KEYCODE_F9 && event.getRepeatCount() == 0) {
            if (scanner != null) {
                scanner.k();
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void triggerScan(){


        // A trigger can arrive before ScannerInitTask has finished, since nothing here waits for a
        // successful initialisation.
        if(scanner != null) {

            Log.i(Config.TAG, "ScanBarcode");
            scanner.j();
            scanner.a(scanListener);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_scan);

        scanner = com.zebra.adc.decoder.d_2.g();
        keyReceiver = new KeyDownReceiver();
        // Hardware trigger presses can also arrive as this broadcast, which is handled by
        // KeyDownReceiver rather than by onKeyDown.
        // Sent by the device's key service, another app, so the receiver is exported.
        ContextCompat.registerReceiver(this, keyReceiver, new IntentFilter("com.rscja.android.KEY_DOWN"), ContextCompat.RECEIVER_EXPORTED);

        new ScannerInitTask().execute();

    }

    @Override
    protected void onDestroy() {

        if(scanner != null){
            scanner.k();
            scanner.e();
        }

        // Undoes the registration made in onCreate; a receiver left registered past onDestroy
        // leaks the activity.
        unregisterReceiver(keyReceiver);
        super.onDestroy();
    }

    public class ScannerInitTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            boolean scanReady = false;
            if (scanner != null) {
                // The activity is passed as the Context, and the returned boolean becomes the task
                // result handed to onPostExecute.
                scanReady = scanner.b(C71ScanActivity.this);
                Log.i(Config.TAG, "Scanner INIT:" + scanReady);
            }
            return  scanReady;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // doInBackground returns false rather than null when scanner is missing, so unboxing
            // result here cannot fail.
            if(result) {

                // Configure scanner parameters
                scanner.a(6, 1);
                // These a(int, int) calls run only after a successful initialisation, one call per
                // pair of values.
                scanner.a(22, 0);
                scanner.a(23, 55);

                scanner.a(402,1);

                Toast.makeText(C71ScanActivity.this, "Scanner Ready!", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(C71ScanActivity.this, "Scanner not Ready!", Toast.LENGTH_SHORT).show();
            }

        }

    }

    class KeyDownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Returning early on a null action avoids calling equals on null below.
            if (action == null) {
                return;
            }
            if (action.equals("com.rscja.android.KEY_DOWN")) {
                // The default of 0 matches neither 280 nor Enter, so a broadcast with no Keycode
                // extra is ignored.
                int keyCode = intent.getIntExtra("Keycode", 0);

                // Only KEY_DOWN broadcasts are handled, so a scan started here is stopped only by
                // onKeyUp or onDestroy, not by any broadcast.
                if(keyCode == 280 ||  keyCode == KeyEvent.KEYCODE_ENTER) {
                    triggerScan();
                }
            }
        }
    }

}
