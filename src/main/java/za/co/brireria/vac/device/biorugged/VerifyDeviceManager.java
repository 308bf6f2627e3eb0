package za.co.brireria.vac.device.biorugged;

import android.content.Context;

/** The reader factory of the verification screen: it hands every reader event to the screen. */
class VerifyDeviceManager extends ReaderFactory {

    VerifyDeviceManager(Context context, MSM8909VerifyActivity activity) {
        // Bound to this activity, so events reach this screen's onDeviceEvent only.
        super(context, activity::onDeviceEvent);
    }
}
