package za.co.brireria.vac;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.device.ScanWrapperActivity;

/** Starts the scan screen for a licence disc; TrafficActivity reads the result by its request code. */
public class ScanDiskClickListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public ScanDiskClickListener(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ScanWrapperActivity.class);
        intent.putExtra("pdf417_only", true);
        intent.putExtra("dataType", "vehicleDisk");
        activity.startActivityForResult(intent, activity.diskRequestCode);
    }
}
