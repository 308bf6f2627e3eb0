package za.co.brireria.vac;

import android.view.View;

/** Starts the scan for an ID barcode (ScanDiskClickListener.scanIntent); TrafficActivity reads the result by its request code. */
public class ScanIdClickListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public ScanIdClickListener(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The only scan that also reads 1D and QR codes. Its result is told apart by
        // idRequestCode.
        activity.startActivityForResult(ScanDiskClickListener.scanIntent(activity, false, "idDocument"), activity.idRequestCode);
    }
}
