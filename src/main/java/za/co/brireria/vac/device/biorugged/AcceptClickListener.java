/*
 * Finishes the verification screen with RESULT_OK, verified set to true, and the ID number the
 * screen holds at the moment of the click.
 */
package za.co.brireria.vac.device.biorugged;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** The accept button after a match: returns verified=true with the person's ID number. */
class AcceptClickListener implements View.OnClickListener {

    private final MSM8909VerifyActivity activity;

    AcceptClickListener(MSM8909VerifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("verified", true);
        // Read at click time, so it is whatever IdNumberWatcher last stored from the ID field.
        resultIntent.putExtra("id_number", activity.idNumber);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }
}
