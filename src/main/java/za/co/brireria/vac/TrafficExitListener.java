/*
 * A single click handler that ends TrafficActivity through its own finish() call.
 */
package za.co.brireria.vac;

import android.view.View;

/** Closes TrafficActivity. */
public class TrafficExitListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public TrafficExitListener(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
