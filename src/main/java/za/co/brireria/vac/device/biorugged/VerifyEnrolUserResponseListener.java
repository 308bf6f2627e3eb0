package za.co.brireria.vac.device.biorugged;

/** Stores the fetched person locally and readies the enrolment app's verify button, or shows why not. */
class VerifyEnrolUserResponseListener extends VerifyUserResponseListener {

    VerifyEnrolUserResponseListener(MSM8909VerifyEnrolActivity activity) {
        // These values are copied when built, so the ID must be set before the request.
        super(activity.biometricStore, activity.idNumber, activity.resultText, activity.verifyButton);
    }
}
