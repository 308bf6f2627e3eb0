package za.co.brireria.vac.device.biorugged;

import android.content.Context;

/** The reader factory of the verification screen: it hands every reader event to the screen. */
class VerifyDeviceManager extends b.l.f {

    private final MSM8909VerifyActivity activity;

    VerifyDeviceManager(Context context, MSM8909VerifyActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void a(b.l.i.a_2 event, Object device) {
        activity.onDeviceEvent(event, device);
    }
}
