package za.co.brireria.vac;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.device.ScanWrapperActivity;

/** Starts the scan screen for a driving licence; TrafficActivity reads the result by its request code. */
public class ScanDriversClickListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public ScanDriversClickListener(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ScanWrapperActivity.class);
        intent.putExtra("pdf417_only", true);
        intent.putExtra("sadl", true);
        intent.putExtra("scan_type", 2);
        activity.startActivityForResult(intent, activity.driversRequestCode);
    }
}
