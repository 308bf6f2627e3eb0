/*
 * Receives the licence check's result and, when the check fails, changes TrafficActivity's public
 * fields directly.
 */
package za.co.brireria.vac;

import android.util.Log;
import android.view.View;

import za.co.exid.exidlicense.ExIdLicenseListener;

/** Told the decoder licence's outcome for TrafficActivity; without a licence the driver's row is hidden. */
public class LicenseEventHandler implements ExIdLicenseListener {
    private final TrafficActivity activity;

    public LicenseEventHandler(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLicenseChecked(boolean authenticated) {
        Log.i(Config.TAG, "Licence decoder authenticated: " + authenticated);
        // A passed check leaves the screen as it is.
        if (authenticated) return;
        // A failed check marks the status disabled and hides the label, the input and the scan
        // button together.
        activity.licenseStatus = "disabled";
        activity.driversLabel.setVisibility(View.GONE);
        activity.driversInput.setVisibility(View.GONE);
        activity.scanDriversButton.setVisibility(View.GONE);
    }
}
