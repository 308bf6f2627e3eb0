package za.co.brireria.vac.device.biorugged;

import android.util.Log;
import android.view.View;

import za.co.brireria.vac.Config;

/** The verify button: captures a finger and compares it with the person's templates. */
class VerifyClickListener implements View.OnClickListener {

    private final MSM8909VerifyActivity activity;

    VerifyClickListener(MSM8909VerifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Log.i(Config.TAG, "Scan fingerprint clicked");
        // The activity does the capture and matching; this listener only logs the click.
        activity.startVerification();
    }
}
