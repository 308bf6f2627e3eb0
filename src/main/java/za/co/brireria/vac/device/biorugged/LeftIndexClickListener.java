package za.co.brireria.vac.device.biorugged;

import android.view.View;

/** The left index button: captures the left index (template position 2). */
class LeftIndexClickListener implements View.OnClickListener {

    private final MSM8909EnrolActivity activity;

    LeftIndexClickListener(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Position 2 is the left index's slot in templates, bitmaps and the button array.
        activity.captureTemplate(2);
    }
}
