/*
 * Handles the server's reply to a fingerprint sent for verification from the enrolment app's
 * verify screen. It writes the outcome to the result text and re-enables the verify button on
 * success and on error alike.
 */
package za.co.brireria.vac.device.biorugged;

import android.graphics.Color;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/** The server's answer to a submitted finger: verified, or why not. */
class FingerprintVerificationListener implements JSONObjectRequestListener {

    private final MSM8909VerifyEnrolActivity activity;

    FingerprintVerificationListener(MSM8909VerifyEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d(Config.TAG, response.toString());
        activity.resultText.setTextColor(Color.BLUE);
        activity.resultText.setText("Verified on server!");
        activity.verifyButton.setEnabled(true);
    }

    @Override
    public void onError(ANError anError) {
        Log.e(Config.TAG, "VERIFY FINGERPRINT " + anError.getErrorCode() + " " + anError.getErrorBody());
        activity.resultText.setTextColor(Color.RED);
        // Error code 404 is shown as person not found; any other code, including a failure with no
        // HTTP response, is shown as no match.
        activity.resultText.setText(anError.getErrorCode() == 404 ? activity.getString(R.string.person_not_found)
                : activity.getString(R.string.no_match));
        // The button is re-enabled on both paths so that another finger can be tried.
        activity.verifyButton.setEnabled(true);
    }
}
