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

import request.HttpRequestBuilder;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources.LayoutIds;
import za.co.brireria.vac.AppResources.ViewIds;
import za.co.brireria.vac.theme.ThemeHelper;

/**
 * Collects credentials and posts them to the login endpoint; a non-empty stored JWT skips straight
 * to the home screen.
 */
public class LoginActivity extends Activity {

    private void attemptLogin(TextView txtFeedback, Button btnLogin, EditText edtTxtEmail, EditText edtTxtPass, View view) {
        txtFeedback.setText("");
        // The button stays hidden until LoginCallback reports a result, which prevents duplicate
        // submissions.
        btnLogin.setVisibility(View.INVISIBLE);
        String email = edtTxtEmail.getText().toString();
        String pass = edtTxtPass.getText().toString();
        HttpRequestBuilder.post(AppConfig.baseUrl + "api/login.json")
                .addHeader("Authorization", "Bearer " + AppConfig.accessToken)
                .addBodyParameter("email", email)
                .addBodyParameter("password", pass)
                .addBodyParameter("language_code", AppConfig.languageCode)
                .setTag("Login")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new LoginCallback(this, txtFeedback, btnLogin));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_login);

        EditText edtTxtPass, edtTxtEmail;
        TextView txtFeedback;
        Button loginBtn;

        edtTxtEmail = findViewById(ViewIds.edt_email);
        edtTxtPass = findViewById(ViewIds.edt_password);

        txtFeedback = findViewById(ViewIds.txt_feedback);

        loginBtn = findViewById(ViewIds.btn_login);

        ImageView logo = findViewById(ViewIds.img_logo);
        AppConfig.theme.applyLogo(this, logo);

        ThemeHelper theme = AppConfig.theme;
        theme.applyTextColors(this,
                new View[]{edtTxtPass, edtTxtEmail, txtFeedback},
                theme.getTextColor());
        AppConfig.theme.styleButton(this, loginBtn, true);

        // Already logged in, so this screen is closed; the listener below is still attached but
        // the activity is finishing.
        if(!AppConfig.jwt.isEmpty()){
            Intent intent = new Intent(LoginActivity.this, EnrolAppActivity.class);
            startActivity(intent);
            finish();
        }

        loginBtn.setOnClickListener(v -> {
            attemptLogin(txtFeedback, loginBtn, edtTxtEmail, edtTxtPass, v);
        });
    }
}
