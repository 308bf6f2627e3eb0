package za.co.brireria.vac.device.biorugged;

import android.content.Context;

/** The reader factory of the enrolment screen: it hands every reader event to the screen. */
class EnrolDeviceManager extends ReaderFactory {

    EnrolDeviceManager(Context context, MSM8909EnrolActivity activity) {
        // Every event goes to activity.onDeviceEvent with its device.
        super(context, activity::onDeviceEvent);
    }
}
