package za.co.brireria.vac.device.c71;

import android.view.View;

/** The enrol button: sends the person, four fingers and photo; enabled again when the form is not complete. */
class EnrolClickListener implements View.OnClickListener {

    private final C71_OpticalEnrolActivity activity;

    EnrolClickListener(C71_OpticalEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Disabled before sending so a double tap can't post twice; the upload callback enables it
        // again on error.
        activity.enrolButton.setEnabled(false);
        activity.submitEnrol();
    }
}
