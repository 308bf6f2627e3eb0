package za.co.brireria.vac.device.biorugged;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.device.ScanWrapperActivity;

/** Scans the person's ID document; onActivityResult reads the ID number from it. */
class EnrolScanBarcodeClickListener implements View.OnClickListener {

    private final MSM8909EnrolActivity activity;

    EnrolScanBarcodeClickListener(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // barcodeRequestCode tags the result for onActivityResult. The ID scan button uses the
        // same code, so both land in one branch.
        activity.startActivityForResult(new Intent(activity, ScanWrapperActivity.class), activity.barcodeRequestCode);
    }
}
