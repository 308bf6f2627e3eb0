/*
 * Takes a capture from the C71 reader and asks the server to verify it against the person whose ID
 * number the verify button stored in idValue. On the UI thread, a null template shows the
 * capture-failed message. Otherwise the template is sent as lower-case hex in a PUT, together with
 * the template type and the device IMEI, and the result text shows the server's verdict.
 */
package za.co.brireria.vac.device.c71;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * The reader's answer to a capture: the finger's template goes to the server, which matches it against the
 * person of the ID number given, and its answer is shown.
 */
class VerifyScannerCallback implements com.rscja.deviceapi.d_2.a_2 {

    private final C71_OpticalVerifyEnrolActivity activity;

    VerifyScannerCallback(C71_OpticalVerifyEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(byte[] template, byte[] image) {
        activity.runOnUiThread(() -> {
            if (template == null) {
                activity.resultText.setTextColor(Color.RED);
                activity.resultText.setText(R.string.capture_image_failed);
                return;
            }
            // The ID number is URL-encoded into the query, so spaces or symbols in a typed number
            // cannot break the URL. idValue is read here, at capture time, not when the button was
            // pressed.
            AndroidNetworking.put(Config.BASE_URL + "api/v2/biometric-user?id_number=" + Uri.encode(activity.idValue))
                    .addBodyParameter("task", "verify_fingerprint")
                    .addBodyParameter("imei", Config.IMEI)
                    .addBodyParameter("template_type", activity.templateType)
                    .addBodyParameter("finger", Util.Bytes2HexStringLower(template, template.length))
                    .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Any successful response counts as verified; its body is not read.
                            activity.resultText.setTextColor(Color.BLUE);
                            activity.resultText.setText("Verified on server!");
                        }

                        @Override
                        public void onError(ANError error) {
                            Log.e(Config.TAG, "VERIFY FINGERPRINT " + error.getErrorCode() + " " + error.getErrorBody());
                            activity.resultText.setTextColor(Color.RED);
                            // 404 means the person is unknown; every other error, network failures
                            // included, is shown as no match.
                            activity.resultText.setText(error.getErrorCode() == 404 ? R.string.person_not_found : R.string.no_match);
                        }
                    });
        });
    }
}
