package za.co.brireria.vac.device.biorugged;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.device.ScanWrapperActivity;

/** The scan-ID button: scans the person's ID document; onActivityResult reads the ID number from it. */
class VerifyEnrolScanIdClickListener implements View.OnClickListener {

    private final MSM8909VerifyEnrolActivity activity;

    VerifyEnrolScanIdClickListener(MSM8909VerifyEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // onActivityResult tells this result apart by scanRequestCode, so both places must use the
        // same field.
        activity.startActivityForResult(new Intent(activity, ScanWrapperActivity.class), activity.scanRequestCode);
    }
}
