package za.co.brireria.vac.device.biorugged;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/** Stores the fetched person locally and readies the verify button, or shows why not. */
class VerifyEnrolUserResponseListener implements JSONObjectRequestListener {

    private final MSM8909VerifyEnrolActivity activity;

    VerifyEnrolUserResponseListener(MSM8909VerifyEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            JSONObject user = response.getJSONObject("data");
            activity.biometricStore.addRow(activity.idNumber, user.getString("name"),
                    user.getString("norlezo_left_thumb"), user.getString("norlezo_left_index"),
                    user.getString("norlezo_right_thumb"), user.getString("norlezo_right_index"),
                    user.getString("iso_19794_2_left_thumb"), user.getString("iso_19794_2_left_index"),
                    user.getString("iso_19794_2_right_thumb"), user.getString("iso_19794_2_right_index"),
                    user.optString("thumbnail"));
            activity.resultText.setTextColor(Color.BLUE);
            activity.resultText.setText(R.string.ready_to_verify);
            activity.verifyButton.setVisibility(View.VISIBLE);
            activity.verifyButton.setEnabled(true);
        } catch (JSONException e) {
            Log.e(Config.TAG, "JSON ERROR FETCHING BIO DATA: " + e.getMessage());
        }
    }

    @Override
    public void onError(ANError anError) {
        Log.e(Config.TAG, "ERROR FETCHING BIO DATA");
        if (anError.getErrorCode() == 404) {
            activity.resultText.setText(R.string.person_not_found);
        } else if (anError.getErrorCode() != 0) {
            activity.resultText.setText(R.string.error_fetching_bio_data);
        } else {
            activity.resultText.setText(R.string.unknown_error);
        }
        activity.resultText.setTextColor(Color.RED);
    }
}
