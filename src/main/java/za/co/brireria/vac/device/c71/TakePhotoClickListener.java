/*
 * Starts the camera screen under the activity's takePhotoRequestCode, so the camera's result comes
 * back to the enrolment activity's onActivityResult under that code.
 */
package za.co.brireria.vac.device.c71;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.views.CameraWrapperActivity;

/** Takes the person's photo; onActivityResult keeps the file the camera returns. */
class TakePhotoClickListener implements View.OnClickListener {

    private final C71_OpticalEnrolActivity activity;

    TakePhotoClickListener(C71_OpticalEnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivityForResult(new Intent(activity, CameraWrapperActivity.class), activity.takePhotoRequestCode);
    }
}
