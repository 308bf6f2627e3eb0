package za.co.brireria.vac;

import android.view.View;

/** Starts the scan for a driving licence (ScanDiskClickListener.scanIntent); TrafficActivity reads the result by its request code. */
public class ScanDriversClickListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public ScanDriversClickListener(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Same scan set-up and dataType as a PDF417 ID read. Only driversRequestCode tells the
        // result apart.
        activity.startActivityForResult(ScanDiskClickListener.scanIntent(activity, true, "idDocument"), activity.driversRequestCode);
    }
}
