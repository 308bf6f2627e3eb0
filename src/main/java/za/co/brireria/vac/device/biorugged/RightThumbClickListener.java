package za.co.brireria.vac.device.biorugged;

import android.view.View;

/** The right thumb button: captures the right thumb (template position 3). */
class RightThumbClickListener implements View.OnClickListener {

    private final MSM8909EnrolActivity activity;

    RightThumbClickListener(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Position 3 is the right thumb's slot in templates, bitmaps and the button array.
        activity.captureTemplate(3);
    }
}
