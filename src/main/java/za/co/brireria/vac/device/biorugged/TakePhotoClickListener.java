/*
 * Opens CameraWrapperActivity with no camera-facing extra, under the screen's photoRequestCode.
 * That code lets the screen's onActivityResult tell the photo result apart from the ID scan.
 */
package za.co.brireria.vac.device.biorugged;

import android.content.Intent;
import android.view.View;

import za.co.brireria.vac.views.CameraWrapperActivity;

/** Takes the person's photo; onActivityResult keeps the file the camera returns. */
class TakePhotoClickListener implements View.OnClickListener {

    private final MSM8909EnrolActivity activity;

    TakePhotoClickListener(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivityForResult(new Intent(activity, CameraWrapperActivity.class), activity.photoRequestCode);
    }
}
