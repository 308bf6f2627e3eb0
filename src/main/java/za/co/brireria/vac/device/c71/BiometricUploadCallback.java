package za.co.brireria.vac.device.c71;

import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/** The server's answer to an enrolment: done, or why not (401/403 log the user out, 409 the person exists). */
class BiometricUploadCallback implements JSONObjectRequestListener {

    private final C71_OpticalEnrolActivity activity;

    BiometricUploadCallback(C71_OpticalEnrolActivity activity) {
        this.activity = activity;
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
        activity.feedbackText.setTextColor(Color.RED);
        activity.feedbackText.setText("");
        if (error.getErrorCode() == 401 || error.getErrorCode() == 403) {
            Toast.makeText(activity, "ERROR: NOT AUTHORIZED!", Toast.LENGTH_LONG).show();
            Config.USER_JWT = "";
            activity.finish();
        } else if (error.getErrorCode() == 409) {
            activity.feedbackText.setText(R.string.user_exists);
        } else {
            Toast.makeText(activity, "ERROR: " + error.getErrorDetail(), Toast.LENGTH_LONG).show();
        }
        activity.enrolButton.setEnabled(true);
    }
}
