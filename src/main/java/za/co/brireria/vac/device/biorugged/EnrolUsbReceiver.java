package za.co.brireria.vac.device.biorugged;

/** Hands a USB reader the user gave the permission for to the enrolment screen's reader factory. */
class EnrolUsbReceiver extends UsbPermissionReceiver {

    EnrolUsbReceiver(MSM8909EnrolActivity activity) {
        // The supplier reads fingerprintReader at each call, so a reader set after construction is
        // still seen.
        super(() -> activity.fingerprintReader);
    }
}
