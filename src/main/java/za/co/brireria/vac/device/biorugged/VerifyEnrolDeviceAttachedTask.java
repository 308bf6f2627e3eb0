package za.co.brireria.vac.device.biorugged;

/** Takes the first attached reader as the enrolment app's verification screen's reader. */
class VerifyEnrolDeviceAttachedTask extends ReaderAttachedTask {

    VerifyEnrolDeviceAttachedTask(MSM8909VerifyEnrolActivity activity) {
        // The reader is read through a supplier, so the field is fetched when needed.
        super(() -> activity.fingerprintReader, device -> activity.currentDevice = device);
    }
}
