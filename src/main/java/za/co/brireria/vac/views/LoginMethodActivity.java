package za.co.brireria.vac.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.ConfigurationManager;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * How the device logs in: by its own IMEI, or by an IMEI and password that the server gave the
 * site (kept in "AppPrefs" as loginIMEI / loginPassword for the next starts).
 */
public class LoginMethodActivity extends AppCompatActivity {

    private EditText imeiInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_method);
        imeiInput = findViewById(R.id.login_imei);
        passwordInput = findViewById(R.id.login_password);
        SharedPreferences app_prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // Prefilled with the last saved login IMEI, or else the device's own.
        imeiInput.setText(app_prefs.getString("loginIMEI", Config.IMEI));

        findViewById(R.id.device_login).setOnClickListener(v -> {
            // Forgets the saved pair, so later starts use the device IMEI.
            app_prefs.edit().remove("loginIMEI").remove("loginPassword").apply();
            login("device");
        });
        findViewById(R.id.password_login).setOnClickListener(v -> {
            String imei = imeiInput.getText().toString().trim();
            // The password is not trimmed, while the IMEI is.
            String password = passwordInput.getText().toString();
            if (imei.isEmpty() || password.isEmpty()) {
                (imei.isEmpty() ? imeiInput : passwordInput).setError(getString(R.string.login_field_required));
                Util.toastie(this, getString(R.string.login_fields_required));
                return;
            }
            app_prefs.edit().putString("loginIMEI", imei).putString("loginPassword", password).apply();
            login("password");
        });
    }

    private void login(String source) {
        // Set before getLicenses, which is given the same source.
        Config.IMEI_SOURCE = source;
        // the user asked for this login: not one of the repeated automatic calls the debounce is for
        Config.GET_LICENSES_DEBOUNCE = 0;
        // Called with true, the same argument for every user-chosen login.
        new ConfigurationManager(this).getLicenses(source, true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
