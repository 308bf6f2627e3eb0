package za.co.brireria.vac.device.biorugged;

/** Takes the first attached reader as the enrolment screen's reader. */
class EnrolDeviceAttachedTask extends ReaderAttachedTask {

    EnrolDeviceAttachedTask(MSM8909EnrolActivity activity) {
        // Sets activity.currentDevice. Nothing is set if fingerprintReader stays null.
        super(() -> activity.fingerprintReader, device -> activity.currentDevice = device);
    }
}
