package za.co.brireria.vac.device.biorugged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.function.Supplier;

import za.co.brireria.vac.Config;

/** Hands a USB reader the user gave the permission for to a screen's reader factory. */
public class UsbPermissionReceiver extends BroadcastReceiver {

    /**
     * Action that the permission request's broadcast must carry; any other action is ignored.
     */
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * The factory is read only when a broadcast arrives, so the receiver can exist before the
     * screen has created its factory.
     */
    private final Supplier<b.l.f> factory;

    public UsbPermissionReceiver(Supplier<b.l.f> factory) {
        this.factory = factory;
    }

    /**
     * Acts only on the permission answer for a USB device. When access is granted, it passes the
     * device to whichever reader factory the supplier returns at that moment.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // A grant that comes with no device extra, or before any factory exists, is
                    // dropped without a log.
                    if (device != null && factory.get() != null) {
                        factory.get().a(device);
                    }
                } else {
                    Log.d(Config.TAG, "permission denied for device" + device);
                }
            }
        }
    }
}
