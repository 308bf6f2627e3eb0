/*
 * Receives the outcome of one finger capture on the enrolment screen. Failures, and captures that
 * bring no template, show the capture-failed message. A successful capture is stored in the
 * screen's templates and bitmaps lists at the finger's index, and that finger's button is
 * relabelled.
 */
package za.co.brireria.vac.device.biorugged;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/** Keeps a captured finger's image and template at its position (1-4) and marks its button done. */
class EnrolCaptureCallback implements b.l.c {

    private final MSM8909EnrolActivity activity;
    /**
     * Index into the screen's two lists and into the button array below; it runs from 1 to 4, and
     * index 0 is never filled.
     */
    private final int finger;

    EnrolCaptureCallback(MSM8909EnrolActivity activity, Integer finger) {
        this.activity = activity;
        this.finger = finger;
    }

    @Override
    public void a(Object context, int errorCode, String error) {
        Log.e(Config.TAG, "Capture error " + errorCode + ": " + error);
        activity.runOnUiThread(() -> {
            activity.feedbackText.setTextColor(Color.RED);
            activity.feedbackText.setText(R.string.capture_image_failed);
        });
    }

    @Override
    public boolean a(Object context, final Bitmap image, final b.l.h.m template, b.l.h.d state) {
        // A capture without a template goes to the error path, so nothing is stored and the button
        // keeps its label.
        if (template == null) {
            a(context, 0, "no template");
            return true;
        }
        activity.runOnUiThread(() -> {
            // Pads both lists with nulls until the finger's index exists. For example, empty lists
            // and finger 3 get four nulls, at indices 0 to 3, before set. Both lists grow
            // together, so their indices stay aligned.
            while (activity.templates.size() <= finger) {
                activity.templates.add(null);
                activity.bitmaps.add(null);
            }
            activity.templates.set(finger, template);
            activity.bitmaps.set(finger, image);
            ((ImageView) activity.findViewById(R.id.fingerprint)).setImageBitmap(image);
            // The null at index 0 matches the unused template index, so finger n maps straight to
            // its button.
            Button[] buttons = {null, activity.btnLeftThumb, activity.btnLeftIndex, activity.btnRightThumb, activity.btnRightIndex};
            buttons[finger].setText(R.string.ok);
            activity.feedbackText.setText("");
        });
        return true;
    }
}
