package za.co.brireria.vac.device.biorugged;

import android.content.Context;

/** The reader factory of the verify-enrol screen: it hands every reader event to the screen. */
class VerifyEnrolDeviceManager extends b.l.f {

    private final MSM8909VerifyEnrolActivity activity;

    VerifyEnrolDeviceManager(Context context, MSM8909VerifyEnrolActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void a(b.l.i.a_2 event, Object device) {
        activity.onDeviceEvent(event, device);
    }
}
