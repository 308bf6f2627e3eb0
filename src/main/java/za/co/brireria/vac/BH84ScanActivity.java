/*
 * Reads barcodes on BH84 devices through a scan service, bound by action on every resume and
 * unbound on pause. Hardware keys trigger a scan only while scanning is true, and returnResult
 * sends the barcode text and bytes back to the caller with RESULT_OK. Results reach the activity
 * through ScanResultHandler, and DelayedScanStart runs two seconds after creation.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

public class BH84ScanActivity extends Activity {

    private final int msgScanResult = 1009;
    private final int msgScanError = 1008;
    private final int msgScanTimeout = 1005;
    String barcode;
    byte[] barcodeBytes;
    String device = Build.DEVICE;

    b.k.a.a_2 scanService;
    boolean scanning = false;

    Handler handler = new ScanResultHandler(this);

    private ServiceConnection serviceConnection = new ScanServiceConnection(this);

    private void bindScanService() {
        Intent scanServiceIntent = new Intent();
        scanServiceIntent.setAction("com.scan.service");
        bindService(scanServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    final void returnResult() {
        Intent i = new Intent();
        i.putExtra("barcode", barcode);
        i.putExtra("barcodeBytes", barcodeBytes);
        setResult(RESULT_OK, i);
        finish();
    }

    final void triggerScan() {
        if (scanning) {
            try {
                scanService.b();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hw_scan);

        // Any device whose Build.DEVICE is not exactly BH84 closes the screen.
        if(!device.equals("BH84")) {
            finish();
        }

        new Handler().postDelayed(new DelayedScanStart(this), 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key codes 131 to 135 each trigger a scan; every key, matched or not, still goes on to
        // the default handling.
        if (keyCode == 131 || keyCode == 132 || keyCode == 133 || keyCode == 134 || keyCode == 135) {
            triggerScan();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Closing and unbinding happen only while scanning is true, and the flag is cleared first
        // so triggerScan stops calling the service.
        if (scanning) {
            scanning = false;
            try {
                Log.e(AppConfig.TAG, "close----");
                scanService.close();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            unbindService(serviceConnection);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding again on each resume pairs with the unbind in onPause.
        bindScanService();
    }
}
