/*
 * Handles the server's reply to a fetch of one person's biometric record for verification. On
 * success, the name, eight fingerprint templates (two formats for each of four fingers) and an
 * optional thumbnail are written to the local biometric store under the ID number given at
 * construction, and the verify button is shown and enabled. On failure the result text turns red,
 * with a message chosen by the HTTP code. Both constructors only copy references, so the ID number
 * is fixed when the listener is made.
 */
package za.co.brireria.vac.device.biorugged;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;

/** Stores the fetched person's templates locally and readies the verify button, or shows why not. */
class VerifyUserResponseListener implements JSONObjectRequestListener {

    private final BiometricDatabase biometricStore;
    private final String idNumber;
    private final TextView resultText;
    private final Button verifyButton;

    VerifyUserResponseListener(MSM8909VerifyActivity activity) {
        this(activity.biometricStore, activity.idNumber, activity.resultText, activity.verifyButton);
    }

    VerifyUserResponseListener(BiometricDatabase biometricStore, String idNumber, TextView resultText, Button verifyButton) {
        this.biometricStore = biometricStore;
        this.idNumber = idNumber;
        this.resultText = resultText;
        this.verifyButton = verifyButton;
    }

    @Override
    public void onResponse(JSONObject response) {
        // A missing required key throws before addRow, so nothing is stored and the button stays
        // as it was. Only "thumbnail" may be absent, because optString then gives an empty string.
        try {
            JSONObject user = response.getJSONObject("data");
            biometricStore.addRow(idNumber, user.getString("name"),
                    user.getString("norlezo_left_thumb"), user.getString("norlezo_left_index"),
                    user.getString("norlezo_right_thumb"), user.getString("norlezo_right_index"),
                    user.getString("iso_19794_2_left_thumb"), user.getString("iso_19794_2_left_index"),
                    user.getString("iso_19794_2_right_thumb"), user.getString("iso_19794_2_right_index"),
                    user.optString("thumbnail"));
            resultText.setTextColor(Color.BLUE);
            resultText.setText(R.string.ready_to_verify);
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setEnabled(true);
        } catch (JSONException e) {
            Log.e(Config.TAG, "JSON ERROR FETCHING BIO DATA: " + e.getMessage());
        }
    }

    @Override
    public void onError(ANError anError) {
        Log.e(Config.TAG, "ERROR FETCHING BIO DATA");
        // 404 means the server has no such person. A code of 0 is what the library reports when no
        // HTTP status came back, so that case falls to the unknown-error text.
        if (anError.getErrorCode() == 404) {
            resultText.setText(R.string.person_not_found);
        } else if (anError.getErrorCode() != 0) {
            resultText.setText(R.string.error_fetching_bio_data);
        } else {
            resultText.setText(R.string.unknown_error);
        }
        resultText.setTextColor(Color.RED);
    }
}
