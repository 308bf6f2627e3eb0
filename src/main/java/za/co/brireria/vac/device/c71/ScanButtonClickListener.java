package za.co.brireria.vac.device.c71;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.device.ScanWrapperActivity;

/** Scans the person's ID document; onActivityResult reads the ID number from it. */
class ScanButtonClickListener implements View.OnClickListener {

    private final C71_OpticalEnrolActivity activity;

    ScanButtonClickListener(C71_OpticalEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // onActivityResult tells this result apart by scanRequestCode, so both places must use the
        // same field.
        activity.startActivityForResult(new Intent(activity, ScanWrapperActivity.class), activity.scanRequestCode);
    }
}
