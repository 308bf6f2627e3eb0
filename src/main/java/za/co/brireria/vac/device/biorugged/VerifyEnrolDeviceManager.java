package za.co.brireria.vac.device.biorugged;

import android.content.Context;

/** The reader factory of the enrolment app's verification screen: it hands every reader event to the screen. */
class VerifyEnrolDeviceManager extends ReaderFactory {

    VerifyEnrolDeviceManager(Context context, MSM8909VerifyEnrolActivity activity) {
        // Bound to this activity, so events reach this screen's onDeviceEvent only.
        super(context, activity::onDeviceEvent);
    }
}
