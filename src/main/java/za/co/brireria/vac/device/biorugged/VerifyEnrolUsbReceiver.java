package za.co.brireria.vac.device.biorugged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import za.co.brireria.vac.Config;

/** Hands a USB reader the user gave the permission for to the reader factory. */
class VerifyEnrolUsbReceiver extends BroadcastReceiver {

    private final MSM8909VerifyEnrolActivity activity;

    VerifyEnrolUsbReceiver(MSM8909VerifyEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VerifyUsbReceiver.ACTION_USB_PERMISSION.equals(intent.getAction())) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null && activity.fingerprintReader != null) {
                        activity.fingerprintReader.a(device);
                    }
                } else {
                    Log.d(Config.TAG, "permission denied for device" + device);
                }
            }
        }
    }
}
