/*
 * Starts CameraWrapperActivity as a photo question would, answers the camera Intent it starts, and
 * checks what it returns. The activity creates an output file in its files folder and hands it to
 * the camera app as a content Uri; after a cancel the file is gone and the result is cancelled,
 * after success the result holds the JPEG's path and the requested camera facing.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraWrapperActivityTest {

    private static CameraWrapperActivity start() {
        // as PhotoFragment asks for a photo question's camera
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CameraWrapperActivity.class);
        // Front turns into 1 in the camera facing extra, the platform's value for the front
        // camera.
        intent.putExtra("cameraFacing", "Front");
        return Robolectric.buildActivity(CameraWrapperActivity.class, intent).setup().get();
    }

    @Test
    public void photoTakenIsReturnedAsAJpegPathAndACancelLeavesNoFile() throws Exception {
        // (one test: the file provider keeps the first test's files folder for the whole run)
        CameraWrapperActivity cancelled = start();
        ShadowActivity cancelledShadow = shadowOf(cancelled);
        Intent firstCamera = cancelledShadow.getNextStartedActivityForResult().intent;
        // Counted after start, so the file made for the camera is included; the cancel must delete
        // it, leaving one fewer.
        int files = cancelled.getFilesDir().listFiles().length;
        cancelledShadow.receiveResult(firstCamera, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, cancelledShadow.getResultCode());
        assertEquals(files - 1, cancelled.getFilesDir().listFiles().length);

        CameraWrapperActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0));

        // the camera app writes its picture where it was told (a file of the app's files folder)
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content Uri, so the picture is written to the files-folder file with the
        // same last path segment, the file the provider stands for.
        assertEquals("content", output.getScheme());
        try (OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), output.getLastPathSegment()))) {
            // A 40 by 30 bitmap compressed as JPEG gives a non-empty file for the activity to
            // return.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File photo = new File(shadow.getResultIntent().getStringExtra("filePath"));
        assertTrue(photo.length() > 0);
        assertTrue(photo.getName().endsWith(".jpg"));
        assertEquals("Front", shadow.getResultIntent().getStringExtra("cameraFacing"));
    }
}
