package za.co.brireria.vac.device.biorugged;

/** Takes the first attached reader as the verification screen's reader. */
class VerifyDeviceAttachedTask extends ReaderAttachedTask {

    VerifyDeviceAttachedTask(MSM8909VerifyActivity activity) {
        // The reader is read through a supplier, so the field is fetched when needed.
        super(() -> activity.fingerprintReader, device -> activity.currentDevice = device);
    }
}
