/*
 * Main menu for biometric enrolment and verification, gated on the shared Config.USER_JWT token.
 * onCreate starts the background service when its timestamps are stale. It also schedules
 * verifyToken on a handler that re-checks the token with the server every minute and, on a 401,
 * blanks it and hands over to ResultActivity. The enrol and verify buttons pick a device-specific
 * activity from Config, and onDestroy empties the handler's queue so polling stops with the
 * activity.
 */
package za.co.brireria.vac.module.biometrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.androidnetworking.common.Priority;
import com.zenridex.tps550.api.fingerprint.FingerPrint;

import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.blovedream.U9000EnrolActivity;
import za.co.brireria.vac.device.blovedream.U9000VerifyFPActivity;
import za.co.brireria.vac.device.ruggbolite31.RuggboLiteEnrolActivity;
import za.co.brireria.vac.device.ruggbolite31.RuggboLiteVerifyEnrolActivity;
import za.co.brireria.vac.service.BackgroundService;
import za.co.brireria.vac.service.ForegroundService;
import za.co.brireria.vac.views.ResultActivity;

/**
 * Home screen shown only while Config.USER_JWT is non-empty; every entry point sends the user to
 * LoginActivity when the token is blank.
 */
public class EnrolAppActivity extends Activity {

    /**
     * Created while the activity is built on the UI thread, so the polling Runnable posted in
     * onCreate runs on that thread; onDestroy clears its queue.
     */
    Handler handler = new Handler();

    /**
     * Asks the server whether the current user token is still valid; only an HTTP 401 logs the
     * user out, so network failures and other status codes leave the session as it was.
     */
    private void verifyToken(){

        AndroidNetworking.get(Config.BASE_URL + "api/check-jwt.json")
                .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
                .setTag("CheckUserJWT")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError apiError) {
                Log.e("TokenError", ""+apiError.getErrorCode());
                // A zero code carries no HTTP status, so such errors are only logged once above
                // and never log the user out.
                if(apiError.getErrorCode()!=0) {
                    Log.e("TokenError", ""+apiError.getErrorCode());
                    if(apiError.getErrorCode() == 401){
                        // Shows the notice and finishes this activity, then blanks the token so
                        // the empty-token checks in this class and in LoginActivity treat the user
                        // as logged out.
                        showLoggedOutResult();
                        Config.USER_JWT = "";
                        Log.e("TokenError", "Message displayed");
                    }
                }

            }

            @Override
            public void onResponse(JSONObject response) {
                Log.e("TokenResponse", response.toString());
            }
        });
    }

    /**
     * Opens ResultActivity in its information state with the logout message, and finishes this
     * menu so Back does not return to it.
     */
    private void showLoggedOutResult(){
        Intent intent = new Intent(EnrolAppActivity.this, ResultActivity.class);
        intent.putExtra("state", "information");
        intent.putExtra("message", "You have been logged out- please login again");
        startActivity(intent);
        finish();
    }

    /**
     * A blank token redirects to login; otherwise Config.DEVICE equal to "U9000" selects the U9000
     * screen and any other value, including an unexpected one, selects the RuggboLite screen.
     */
    private void onEnrolIdClicked(View view) {
        if(Config.USER_JWT.isEmpty()){
            goToLogin();
            return;
        }

        Intent intent;

        if (Config.DEVICE.equals("U9000")) {
            intent = new Intent(EnrolAppActivity.this, U9000EnrolActivity.class);
        } else {
            // USB fingerprint access is enabled before the RuggboLite screen starts; the U9000
            // path skips this step.
            Util.enableUsbFP();
            intent = new Intent(EnrolAppActivity.this, RuggboLiteEnrolActivity.class);
        }
        // Tells the enrol screen which document is being captured; the passport handler below
        // differs only in sending "Passport".
        intent.putExtra("DocumentType", "ID");
        startActivity(intent);
    }

    private void onEnrolPassportClicked(View view) {

        if(Config.USER_JWT.isEmpty()){
            goToLogin();
            return;
        }

        Intent intent;

        if (Config.DEVICE.equals("U9000")) {
            intent = new Intent(EnrolAppActivity.this, U9000EnrolActivity.class);
        } else {
            Util.enableUsbFP();
            intent = new Intent(EnrolAppActivity.this, RuggboLiteEnrolActivity.class);
        }
        intent.putExtra("DocumentType", "Passport");
        startActivity(intent);
    }

    /**
     * A true Config.BIO_RUGGED opens RuggboLite verification after enabling USB fingerprint
     * access; false opens U9000 verification.
     */
    private void onVerifyClicked(View view) {

        if(Config.USER_JWT.isEmpty()){
            goToLogin();
            return;
        }

        Intent intent;
        // Chooses by the isRuggboLite flag rather than deviceModel as the enrol handlers do, so
        // the two must stay consistent in Config.
        if (Config.BIO_RUGGED) {
            Util.enableUsbFP();
            intent = new Intent(EnrolAppActivity.this, RuggboLiteVerifyEnrolActivity.class);
        } else {
            intent = new Intent(EnrolAppActivity.this, U9000VerifyFPActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Logging out only blanks the shared token and closes this screen; no server call is made and
     * no login screen is opened here.
     */
    private void onLogoutClicked(View view) {
        Config.USER_JWT = "";
        finish();
    }

    /**
     * Finishing after starting LoginActivity removes this instance from the back stack, so Back
     * from login does not land on a menu with a blank token.
     */
    public void goToLogin(){
        Intent intent;
        intent = new Intent(EnrolAppActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrol_app);

        Button btnEnrolPassport = findViewById(R.id.btn_enrol_passport);
        Button btnEnrolId = findViewById(R.id.btn_enrol_id);
        Button btnVerify = findViewById(R.id.btn_verify);
        Button btnLogout = findViewById(R.id.btn_logout);

        ImageView logo = findViewById(R.id.img_logo);
        Config.THEME.setLogo(this, logo);
        Config.THEME.setButtonStates(this, new View[]{
                btnEnrolPassport, btnEnrolId, btnVerify, btnLogout}, true);
        // finish() inside goToLogin does not end onCreate, so the click listeners below are
        // attached in both branches.
        if(Config.USER_JWT.isEmpty()){
            goToLogin();
        }else{
            // restart the service if neither service has reported within the last two minutes
            if(ForegroundService.lastUpdated == 0 || ForegroundService.lastUpdated + 120 * 1000 < System.currentTimeMillis()
            || BackgroundService.startTime == 0 || BackgroundService.startTime + 120 * 1000 < System.currentTimeMillis()) {
                // Any single stale or zero timestamp triggers a start: for example, if lastUpdated
                // is 100000 ms old but startTime is 150000 ms old, 150000 exceeds 120 * 1000 =
                // 120000 and the service is started. From Android 8.0 (API 26) a service launched
                // this way must be started with startForegroundService, hence ForegroundService
                // there and BackgroundService on older versions.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(new Intent(this, ForegroundService.class));
                }else {
                    startService(new Intent(this, BackgroundService.class));
                }
            }
            // The first token check runs after one second; the Runnable then reposts itself every
            // 60 seconds until onDestroy removes it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyToken();
                    handler.postDelayed(this, 60 * 1000);
                }
            }, 1000);
            // The database is opened and closed at once, and this activity keeps no handle to it.
            BiometricDatabase db = new BiometricDatabase(this);
            db.close();
        }


        btnEnrolId.setOnClickListener(this::onEnrolIdClicked);
        btnEnrolPassport.setOnClickListener(this::onEnrolPassportClicked);
        btnVerify.setOnClickListener(this::onVerifyClicked);
        btnLogout.setOnClickListener(this::onLogoutClicked);
    }

    @Override
    protected void onDestroy() {
        // Drops the self-reposting token check so verifyToken is not called after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // The FingerPrint power call runs only when Config.BIO_RUGGED is set, the same flag that
        // selects RuggboLite verification.
        if (Config.BIO_RUGGED) {
            FingerPrint.fingerPrintPower(0);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token is a shared static that other code can blank while this activity is paused, so
        // it is re-checked on every return to the screen.
        if(Config.USER_JWT.isEmpty()){
            goToLogin();
            return;
        }

    }
}
