package za.co.brireria.vac.device.biorugged;

import android.content.Context;

/** The reader factory of the enrolment screen: it hands every reader event to the screen. */
class EnrolDeviceManager extends b.l.f {

    private final MSM8909EnrolActivity activity;

    EnrolDeviceManager(Context context, MSM8909EnrolActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void a(b.l.i.a_2 event, Object device) {
        activity.onDeviceEvent(event, device);
    }
}
