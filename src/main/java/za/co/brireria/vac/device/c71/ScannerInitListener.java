/*
 * Receives each capture from the C71 reader and files it under the finger named by the activity's
 * selectedTemplate. It moves to the UI thread first, because it updates views. A null template
 * shows the capture-failed message and keeps any earlier template for that finger. Otherwise the
 * bytes become lower-case hex in the matching field, that finger's button reads OK, and
 * showEnrolButton decides whether enrolment can go ahead.
 */
package za.co.brireria.vac.device.c71;

import android.graphics.Color;

import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Keeps a captured template (hex) under the finger being captured, marks its button done and shows the
 * enrol button once all four are there.
 */
class ScannerInitListener implements com.rscja.deviceapi.d_2.a_2 {

    private final C71_OpticalEnrolActivity activity;

    ScannerInitListener(C71_OpticalEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(byte[] template, byte[] image) {
        activity.runOnUiThread(() -> {
            // Only a null template counts as a failure; image is not used.
            if (template == null) {
                activity.feedbackText.setTextColor(Color.RED);
                activity.feedbackText.setText(R.string.capture_image_failed);
                return;
            }
            String hex = Util.Bytes2HexStringLower(template, template.length);
            // A label that matches none of the four cases stores nothing, but the feedback is
            // still cleared and showEnrolButton still runs.
            switch (activity.selectedTemplate) {
                case "left_thumb":
                    activity.leftThumbTemplate = hex;
                    activity.leftThumbButton.setText(R.string.ok);
                    break;
                case "left_index":
                    activity.leftIndexTemplate = hex;
                    activity.leftIndexButton.setText(R.string.ok);
                    break;
                case "right_thumb":
                    activity.rightThumbTemplate = hex;
                    activity.rightThumbButton.setText(R.string.ok);
                    break;
                case "right_index":
                    activity.rightIndexTemplate = hex;
                    activity.rightIndexButton.setText(R.string.ok);
                    break;
            }
            activity.feedbackText.setText("");
            activity.showEnrolButton();
        });
    }
}
