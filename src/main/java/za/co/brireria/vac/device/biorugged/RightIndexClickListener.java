package za.co.brireria.vac.device.biorugged;

import android.view.View;

/** The right index button: captures the right index (template position 4). */
class RightIndexClickListener implements View.OnClickListener {

    private final MSM8909EnrolActivity activity;

    RightIndexClickListener(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Position 4 is the right index's slot in templates, bitmaps and the button array.
        activity.captureTemplate(4);
    }
}
