package za.co.brireria.vac.device.biorugged;

import android.view.View;

/** The enrol button: sends the person, four fingers and photo; enabled again when that fails. */
class EnrolSubmitClickListener implements View.OnClickListener {

    private final MSM8909EnrolActivity activity;

    EnrolSubmitClickListener(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Disabled first, so a second tap can't send the same enrolment again while it uploads.
        activity.btnEnrol.setEnabled(false);
        activity.submitEnrolment();
    }
}
