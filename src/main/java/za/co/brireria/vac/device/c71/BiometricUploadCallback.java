/*
 * Handles the server's reply to a C71 enrolment upload. Success logs the new id, shows a toast and
 * finishes the screen. An error is logged with its code and body and shown according to the HTTP
 * code, and every error case enables the enrol button again so the user can retry. The protected
 * constructor lets another screen pass its own activity, feedback text and button.
 */
package za.co.brireria.vac.device.c71;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/** The server's answer to an enrolment: done, or why not (401/403 log the user out, 409 the person exists). */
public class BiometricUploadCallback implements JSONObjectRequestListener {

    private final Activity activity;
    private final TextView feedbackText;
    private final Button enrolButton;

    BiometricUploadCallback(C71_OpticalEnrolActivity activity) {
        this(activity, activity.feedbackText, activity.enrolButton);
    }

    protected BiometricUploadCallback(Activity activity, TextView feedbackText, Button enrolButton) {
        this.activity = activity;
        this.feedbackText = feedbackText;
        this.enrolButton = enrolButton;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d(Config.TAG, "Biometric Enroll successful id: " + response.optString("id"));
        Toast.makeText(activity, "Enrollment completed", Toast.LENGTH_LONG).show();
        activity.finish();
    }

    @Override
    public void onError(ANError error) {
        Log.e(Config.TAG, "Biometric Enroll error " + error.getErrorCode() + " " + error.getErrorBody());
        feedbackText.setTextColor(Color.RED);
        // The feedback text is cleared first, so only a 409 leaves a message in it; the other
        // errors appear as toasts.
        feedbackText.setText("");
        if (error.getErrorCode() == 401 || error.getErrorCode() == 403) {
            Toast.makeText(activity, "ERROR: NOT AUTHORIZED!", Toast.LENGTH_LONG).show();
            // Clearing the token logs the user out, and the screen finishes instead of staying
            // open without a session.
            Config.USER_JWT = "";
            activity.finish();
        } else if (error.getErrorCode() == 409) {
            feedbackText.setText(R.string.user_exists);
        } else {
            Toast.makeText(activity, "ERROR: " + error.getErrorDetail(), Toast.LENGTH_LONG).show();
        }
        enrolButton.setEnabled(true);
    }
}
