package za.co.brireria.vac.device.biorugged;

import android.database.Cursor;
import android.view.View;

import za.co.brireria.vac.R;

/** The verify button: captures a finger for the ID number in the field and sends it to the
 * server; first fetches the person when the screen does not hold them yet. */
class VerifyEnrolClickListener implements View.OnClickListener {

    private final MSM8909VerifyEnrolActivity activity;

    VerifyEnrolClickListener(MSM8909VerifyEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Cursor cursor = activity.biometricStore.getById(activity.idNumber);
        // Exactly one local row means the person is stored, so capture starts; otherwise
        // checkUserData runs and nothing is captured on this click.
        boolean known = cursor.getCount() == 1;
        // Closed before either branch.
        cursor.close();
        if (known) {
            activity.resultText.setText(R.string.place_finger_on_scanner);
            activity.captureFingerprint(activity.idNumber);
        } else {
            activity.checkUserData();
        }
    }
}
