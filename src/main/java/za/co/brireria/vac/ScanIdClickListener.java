package za.co.brireria.vac;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.device.ScanWrapperActivity;

/** Starts the scan screen for an ID barcode; TrafficActivity reads the result by its request code. */
public class ScanIdClickListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public ScanIdClickListener(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ScanWrapperActivity.class);
        intent.putExtra("scan_type", 1);
        activity.startActivityForResult(intent, activity.idRequestCode);
    }
}
