package za.co.brireria.vac.device.c71;

import android.view.View;

/** The finger's button: captures its template (stored under the label "left_index"). */
class LeftIndexClickListener implements View.OnClickListener {

    private final C71_OpticalEnrolActivity activity;

    LeftIndexClickListener(C71_OpticalEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The label must be one of the four cases ScannerInitListener switches on, or the template
        // is not kept.
        activity.captureTemplate("left_index");
    }
}
