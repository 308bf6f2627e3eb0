/*
 * Shows a scanning screen on a BH84 handheld, binds to an external barcode service and hands the
 * first decoded barcode back to the calling activity. Binding happens in onResume and is undone in
 * onPause, and connFlag records whether the service is connected. Scan requests from the delayed
 * start or from hardware keys are ignored until that flag is set. The service reports results on a
 * binder thread, so its listener stores them in fields and posts a message, and the main-thread
 * handler builds the result intent and finishes.
 */
package za.co.brireria.vac.device.bh84;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.List;

import com.scan.service.IScan;
import com.scan.service.IScanResult;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

public class BH84ScanActivity extends Activity {
    private IScan iScan;
    String device = android.os.Build.DEVICE;
    private boolean connFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_scan);

        // Any other device closes the screen, but finish() does not return, so the delayed scan
        // below is still posted.
        if(device.equals("BH84")){
            // continue
        } else {
            finish();
        }

        /* Wait 2 seconds then start the scan */
        Handler handler = new Handler();
        // If the service has not connected within 2000 ms, scan() does nothing and only the label
        // changes.
        handler.postDelayed(new Runnable() {
            public void run() {
                scan();
                TextView debug = (TextView) findViewById(R.id.debug);
                debug.setText(R.string.scanning);
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindScanService();
    }

    @Override
    protected void onPause() {
        // Clearing the flag first stops scan() from calling the service during teardown.
        if (connFlag) {
            connFlag = false;
            try {
                Log.e(Config.TAG, "close----");
                iScan.close();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(conn);
        }
        super.onPause();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Codes 131 to 135 are KeyEvent's F1 to F5 keys; the key still goes on to default
        // handling.
        if( keyCode == 131 || keyCode == 132 || keyCode == 133 || keyCode == 134 || keyCode == 135) {
            scan();
        }

        return super.onKeyDown(keyCode, event);
    }




    private void scan() {
        if (connFlag) {
            try {
                iScan.scan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    private void bindScanService() {
        Intent intent = new Intent();
        intent.setAction("com.scan.service");
        // A service intent must be explicit: bind the service that answers the action.
        List<ResolveInfo> services = getPackageManager().queryIntentServices(intent, 0);
        // With no matching service, nothing is bound, connFlag stays false and every scan request
        // is ignored.
        if (services.isEmpty()) {
            Log.e(Config.TAG, "No scan service");
            return;
        }
        // If several services answer the action, the first one is used.
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(Config.TAG, "onServiceDisconnected*****");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(Config.TAG, "onServiceConnected----");
			connFlag = true;
			iScan = IScan.Stub.asInterface(service);

			try {
				iScan.init();
				iScan.setOnResultListener(new IScanResult.Stub() {

					@Override
					public void onListener(String result, byte[] bt) throws RemoteException {
						// The fields are written before the message is sent, so the handler reads
						// this result.
						Message msg = new Message();
						msg.what = MSG_SERVICE_SCAN_RESULT;
						barcodeResult = result;
						barcodeBytes = bt;
						mHandler.sendMessage(msg);
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
    private final int MSG_SERVICE_CONNECT = 1009;
    private final int MSG_SERVICE_DISCONNECT = 1008;
    private final int MSG_SERVICE_SCAN_RESULT = 1005;
    private String barcodeResult;
    private byte[] barcodeBytes;

    /**
     * Built on the main thread, this handler runs its messages there; other message codes are
     * ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVICE_SCAN_RESULT: {
                    process_result();
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * RESULT_OK carries the text and raw bytes to the caller; finishing then triggers onPause,
     * which unbinds the service.
     */
    private void process_result() {
        Intent intent = new Intent();
        intent.putExtra("barcode", barcodeResult);
        intent.putExtra("barcodeBytes", barcodeBytes);
        setResult(RESULT_OK, intent);
        finish();
    }
}
