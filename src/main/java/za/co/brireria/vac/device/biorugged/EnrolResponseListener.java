package za.co.brireria.vac.device.biorugged;

import za.co.brireria.vac.device.c71.BiometricUploadCallback;

/** The server's answer to an enrolment on the USB reader's screen, handled as on the c71's. */
class EnrolResponseListener extends BiometricUploadCallback {

    EnrolResponseListener(MSM8909EnrolActivity activity) {
        // Reuses the shared upload callback with this screen's feedback text and enrol button.
        super(activity, activity.feedbackText, activity.btnEnrol);
    }
}
