/*
 * Runs on each capture on the verify screen. It shows the image, looks the person up by the
 * screen's ID number, and passes each of four stored hex templates, with the capture's template,
 * to currentDevice.a. It then switches the UI to a match or a no-match. The lookup and the device
 * calls run on the callback's own thread; only UI changes go through runOnUiThread.
 */
package za.co.brireria.vac.device.biorugged;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Shows the captured finger and compares its template with the four stored templates of the person
 * (columns 6-9 for ISO 19794-2 templates, 2-5 for the reader's own); any one matching is a match.
 */
class VerifyCaptureCallback implements b.l.c {

    private final MSM8909VerifyActivity activity;

    VerifyCaptureCallback(MSM8909VerifyActivity activity) {
        this.activity = activity;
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
    public boolean a(Object context, final Bitmap image, b.l.h.m template, b.l.h.d state) {
        activity.runOnUiThread(() -> {
            if (image != null) {
                activity.fingerprintImage.setImageBitmap(image);
            }
        });
        // The image is shown even when the template is missing; in that case only the error
        // message follows.
        if (template == null) {
            a(context, 0, "no template");
            return true;
        }
        String name = "";
        boolean matched = false;
        Cursor c = activity.biometricStore.getById(activity.idNumber);
        // Exactly one row is needed. With zero or several rows the comparison is skipped, so
        // matched stays false and the name stays empty.
        if (c != null && c.getCount() == 1) {
            c.moveToFirst();
            name = c.getString(1);
            // templateType picks which four columns are read: iso_19794_2 gives columns 6 to 9,
            // and any other value gives 2 to 5. Column 1 holds the name.
            int first = activity.templateType.equals("iso_19794_2") ? 6 : 2;
            for (int column = first; column < first + 4; column++) {
                byte[] stored = Util.hexStringToByteArray(c.getString(column));
                // The loop does not stop at the first true result, so all four columns are passed
                // on every capture.
                if (activity.currentDevice.a(template.a, template.a.length, stored, stored.length)) {
                    matched = true;
                }
            }
        }
        if (c != null) {
            c.close();
        }
        final String message = name + " OK!";
        final boolean match = matched;
        activity.runOnUiThread(() -> {
            if (match) {
                activity.resultText.setTextColor(Color.BLUE);
                activity.resultText.setText(message);
                // On a match the verify button is hidden and the accept button shown, so accepting
                // is the next step. On no match, verify stays available for another try.
                activity.verifyButton.setEnabled(false);
                activity.verifyButton.setVisibility(View.INVISIBLE);
                activity.acceptButton.setVisibility(View.VISIBLE);
                activity.acceptButton.setEnabled(true);
            } else {
                activity.resultText.setTextColor(Color.RED);
                activity.resultText.setText(R.string.no_match);
            }
        });
        return true;
    }
}
