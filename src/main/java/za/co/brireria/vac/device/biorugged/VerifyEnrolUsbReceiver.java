package za.co.brireria.vac.device.biorugged;

/** Hands a USB reader the user gave the permission for to the enrolment app's verification screen's reader factory. */
class VerifyEnrolUsbReceiver extends UsbPermissionReceiver {

    VerifyEnrolUsbReceiver(MSM8909VerifyEnrolActivity activity) {
        // The reader factory is looked up per broadcast, so it may be created after registration.
        super(() -> activity.fingerprintReader);
    }
}
