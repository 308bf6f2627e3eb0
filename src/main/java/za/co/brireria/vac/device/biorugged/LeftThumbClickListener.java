package za.co.brireria.vac.device.biorugged;

import android.view.View;

/** The left thumb button: captures the left thumb (template position 1). */
class LeftThumbClickListener implements View.OnClickListener {

    private final MSM8909EnrolActivity activity;

    LeftThumbClickListener(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Position 1 is the left thumb's slot in templates, bitmaps and the button array.
        activity.captureTemplate(1);
    }
}
