/*
 * Handles a capture on the enrolment app's verify screen. Everything runs on the UI thread: it
 * shows the image and, when a template came back, sends it hex-encoded with the screen's template
 * type and the ID number fixed when this callback was built.
 */
package za.co.brireria.vac.device.biorugged;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/** Shows the captured finger and sends its template to the server, which matches it, for the ID given. */
class VerifyEnrolCaptureCallback implements b.l.c {

    private final MSM8909VerifyEnrolActivity activity;
    /**
     * Fixed when the callback is built, so editing the ID field during a capture does not change
     * which person is checked.
     */
    private final String idNumber;

    VerifyEnrolCaptureCallback(MSM8909VerifyEnrolActivity activity, String idNumber) {
        this.activity = activity;
        this.idNumber = idNumber;
    }

    @Override
    public void a(Object context, int errorCode, String error) {
        Log.e(Config.TAG, "Capture error " + errorCode + ": " + error);
        activity.runOnUiThread(() -> {
            activity.resultText.setTextColor(Color.RED);
            activity.resultText.setText(R.string.verify_error);
        });
    }

    @Override
    public boolean a(Object context, final Bitmap image, final b.l.h.m template, b.l.h.d state) {
        activity.runOnUiThread(() -> {
            if (image != null) {
                activity.fingerprintImage.setImageBitmap(image);
            }
            // A missing template shows the error here directly and does not go through the error
            // callback above.
            if (template == null) {
                activity.resultText.setTextColor(Color.RED);
                activity.resultText.setText(R.string.verify_error);
            } else {
                // Nothing is compared on the device; the outcome is shown later by whatever
                // handles the request that submitVerification makes.
                activity.submitVerification(activity.templateType, Util.ByteArrToHex(template.a), idNumber);
            }
        });
        return true;
    }
}
