package za.co.brireria.vac.device.c71;

import android.view.View;

/** The finger's button: captures its template (stored under the label "left_thumb"). */
class LeftThumbClickListener implements View.OnClickListener {

    private final C71_OpticalEnrolActivity activity;

    LeftThumbClickListener(C71_OpticalEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The label must be one of the four cases ScannerInitListener switches on, or the template
        // is not kept.
        activity.captureTemplate("left_thumb");
    }
}
