package za.co.brireria.vac.device.biorugged;

/** Hands a USB reader the user gave the permission for to the verification screen's reader factory. */
class VerifyUsbReceiver extends UsbPermissionReceiver {

    VerifyUsbReceiver(MSM8909VerifyActivity activity) {
        // The reader factory is looked up per broadcast, so it may be created after registration.
        super(() -> activity.fingerprintReader);
    }
}
