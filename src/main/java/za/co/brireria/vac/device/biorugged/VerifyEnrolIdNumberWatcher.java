package za.co.brireria.vac.device.biorugged;

/** Keeps the enrolment app's verification screen's ID number the one in the ID field. */
class VerifyEnrolIdNumberWatcher extends IdNumberWatcher {

    VerifyEnrolIdNumberWatcher(MSM8909VerifyEnrolActivity activity) {
        // Writes straight to the activity field that the click listeners read when clicked.
        super(idNumber -> activity.idNumber = idNumber);
    }
}
