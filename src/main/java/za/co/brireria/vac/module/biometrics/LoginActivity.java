/*
 * Collects email and password, posts them to the login endpoint with the device token as bearer,
 * and hands the reply to LoginCallback, which stores the user token and opens EnrolAppActivity.
 * When a user token already exists, the screen skips straight to EnrolAppActivity.
 */
package za.co.brireria.vac.module.biometrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.common.Priority;

import com.androidnetworking.AndroidNetworking;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.theme.Theme;

public class LoginActivity extends Activity {

    /**
     * Clears old feedback and hides the button so a second tap cannot send a parallel request;
     * LoginCallback shows it again on failure. Fields are read as typed, so blank values are still
     * posted.
     */
    private void attemptLogin(TextView txtFeedback, Button btnLogin, EditText edtTxtEmail, EditText edtTxtPass, View view) {
        txtFeedback.setText("");
        btnLogin.setVisibility(View.INVISIBLE);
        String email = edtTxtEmail.getText().toString();
        String pass = edtTxtPass.getText().toString();
        // The bearer is Config.DEVICE_JWT because this request is the one that obtains the user
        // token.
        AndroidNetworking.post(Config.BASE_URL + "api/login.json")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("email", email)
                .addBodyParameter("password", pass)
                .addBodyParameter("language_code", Config.LANGUAGE_CODE)
                .setTag("Login")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new LoginCallback(this, txtFeedback, btnLogin));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText edtTxtPass, edtTxtEmail;
        TextView txtFeedback;
        Button loginBtn;

        edtTxtEmail = findViewById(R.id.edt_email);
        edtTxtPass = findViewById(R.id.edt_password);

        txtFeedback = findViewById(R.id.txt_feedback);

        loginBtn = findViewById(R.id.btn_login);

        ImageView logo = findViewById(R.id.img_logo);
        Config.THEME.setLogo(this, logo);

        Theme theme = Config.THEME;
        theme.setTextColours(this,
                new View[]{edtTxtPass, edtTxtEmail, txtFeedback},
                theme.getDefault());
        Config.THEME.setButtonState(this, loginBtn, true);

        // An existing user token bypasses login; the click listener below is still registered,
        // because finish() does not stop onCreate.
        if(!Config.USER_JWT.isEmpty()){
            Intent intent = new Intent(LoginActivity.this, EnrolAppActivity.class);
            startActivity(intent);
            finish();
        }

        loginBtn.setOnClickListener(v -> {
            attemptLogin(txtFeedback, loginBtn, edtTxtEmail, edtTxtPass, v);
        });
    }
}
