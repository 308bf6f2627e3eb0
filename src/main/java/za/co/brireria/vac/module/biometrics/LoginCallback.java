/*
 * Handles the login reply for LoginActivity, holding the activity, feedback text and login button
 * it must update. A success stores the returned token in Config.USER_JWT and swaps to
 * EnrolAppActivity. A failed request, or a reply without a token, shows an error in the feedback
 * view and makes visible again the button that attemptLogin hid.
 */
package za.co.brireria.vac.module.biometrics;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

class LoginCallback implements JSONObjectRequestListener {
    final LoginActivity loginActivity;
    final TextView txtFeedback;
    final Button btnLogin;

    LoginCallback(final LoginActivity loginActivity,
                  final TextView txtFeedback,
                  final Button btnLogin) {
        this.loginActivity = loginActivity;
        this.txtFeedback = txtFeedback;
        this.btnLogin = btnLogin;
    }

    @Override
    public void onError(final ANError apiError) {
        // Status code and body are logged only for a non-zero code; either way the user sees the
        // generic login_failed text below.
        if (apiError.getErrorCode() != 0) {
            Log.e(Config.TAG, "Biometric Enroll errorCode : " + apiError.getErrorCode());
            Log.e(Config.TAG, "Biometric Enroll errorBody : " + apiError.getErrorBody());
            Log.e(Config.TAG, "Biometric Enroll errorDetail : " + apiError.getErrorDetail());
        } else {
            Log.e(Config.TAG, "Biometric Enroll errorDetail : " + apiError.getErrorDetail());
        }
        txtFeedback.setText(R.string.login_failed);
        txtFeedback.setTextColor(Config.THEME.getError());
        btnLogin.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // The token must be stored before EnrolAppActivity starts, since its onCreate sends a
            // blank token straight back to login. A reply without "jwt" throws, and the catch
            // shows the exception message instead.
            Config.USER_JWT = response.getString("jwt");
            Intent intent = new Intent(loginActivity, EnrolAppActivity.class);
            loginActivity.startActivity(intent);
            loginActivity.finish();
        } catch(JSONException e) {
            Log.e(Config.TAG, "Login JSONException: " + e.getMessage());
            txtFeedback.setText(e.getMessage());
            txtFeedback.setTextColor(Config.THEME.getError());
            btnLogin.setVisibility(View.VISIBLE);
        }
    }

}
