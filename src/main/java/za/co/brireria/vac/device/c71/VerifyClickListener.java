package za.co.brireria.vac.device.c71;

import android.graphics.Color;
import android.view.View;

import za.co.brireria.vac.R;

/** The verify button: captures a finger on the reader for the ID number in the field. */
class VerifyClickListener implements View.OnClickListener {

    private final C71_OpticalVerifyEnrolActivity activity;

    VerifyClickListener(C71_OpticalVerifyEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The ID number is taken at the click and kept on the activity, so the server request that
        // follows the capture uses this click's value even if the field is edited meanwhile.
        activity.idValue = activity.idNumberField.getText().toString();
        activity.resultText.setTextColor(Color.BLUE);
        activity.resultText.setText(R.string.place_finger_on_scanner);
        // this screen opens the reader only here, before its first capture
        activity.scanner.g();
        activity.scanner.c(false);
    }
}
