/*
 * Prepares a USB fingerprint reader. resetScanner sets the fingerprint power to 1 on models other
 * than Biowolf LE and creates a ReaderFactory whose USB events go to onUsbEvent. onUsbEvent opens
 * an attached device on a background thread and forgets it when it is detached. ScannerInitTask
 * runs three seconds after creation, and onDestroy releases the scanner.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.common.pos.api.util.posutil.PosUtil;

import za.co.brireria.vac.device.biorugged.ReaderAttachedTask;
import za.co.brireria.vac.device.biorugged.ReaderFactory;
import za.co.brireria.vac.device.biorugged.UsbPermissionReceiver;

public class BiominiInitActivity extends Activity {
    /**
     * Set in onCreate before resetScanner, because the bound method reference activity::onUsbEvent
     * throws NullPointerException when activity is null.
     */
    private BiominiInitActivity activity;

    private UsbManager usbManager = null;
    private PendingIntent permissionIntent = null;

    b.l.f scanner = null;
    public b.l.h currentDevice = null;
    private b.l.h.a_2 deviceSettings = new b.l.h.a_2();

    void resetScanner() {

        if (scanner != null) {
            scanner.b();
        }

        if (!Build.MODEL.contains("Biowolf LE")) {
            PosUtil.setFingerPrintPower(1);
        }

        scanner = new ReaderFactory(this, activity::onUsbEvent);
    }

    void onUsbEvent(b.l.i.a_2 event, Object cookie) {
        if(event == b.l.i.a_2.DEVICE_ATTACHED && currentDevice == null) {
            // Only the first attached device is opened; ReaderAttachedTask reads the scanner
            // through a supplier and stores the opened device through the setter lambda.
            Thread openThread = new Thread(new ReaderAttachedTask(() -> scanner, device -> currentDevice = device));
            openThread.start();
        } else if(currentDevice != null && event == b.l.i.a_2.DEVICE_DETACHED && currentDevice.isEqual(cookie)) {
            Log.d(Config.TAG, "mCurrentDevice removed : " + currentDevice);
            currentDevice = null;
        }
    }

    /**
     * The supplier lets the receiver see whichever scanner resetScanner created last.
     */
    private final BroadcastReceiver usbReceiver = new UsbPermissionReceiver(() -> scanner);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_scan);

        activity = this;

        deviceSettings.e = b.l.h.e_2.SHIGH;

        if (scanner != null) {
            // Close last scanner instance
            scanner.b();
        }

        resetScanner();

        TextView debugView = (TextView) findViewById(R.id.debug);
        debugView.setText(R.string.initializing_finger_print_scanner);
        new Handler().postDelayed(new ScannerInitTask(this), 3000);
    }

    @Override
    protected void onDestroy() {
        if(scanner != null) {
            scanner.b();
            scanner = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }
}
