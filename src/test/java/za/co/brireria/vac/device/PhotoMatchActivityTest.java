/*
 * Checks that the photo match screen opens the front camera as it starts and reports the guard's
 * decision as a photo_matched flag in an OK result.
 */
package za.co.brireria.vac.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import za.co.brireria.vac.R;
import za.co.brireria.vac.views.CameraWrapperActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoMatchActivityTest {

    private static PhotoMatchActivity start() {
        // as CheckInPersonActivity asks to match a visitor to the enrolled photo
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PhotoMatchActivity.class);
        // An empty photoUrl leaves no enrolled photo to show; the tests only look at the camera
        // request and the two buttons.
        intent.putExtra("photoUrl", "");
        return Robolectric.buildActivity(PhotoMatchActivity.class, intent).setup().get();
    }

    @Test
    public void guardConfirmsTheLivePhotoMatches() {
        PhotoMatchActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CameraWrapperActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Front", camera.getStringExtra("cameraFacing"));

        // Before the camera has returned a photo, the match button is expected to do nothing, so
        // the screen stays open.
        activity.findViewById(R.id.match_button).performClick();
        assertFalse(activity.isFinishing());

        // Once a file path comes back, even one for a file that does not exist, the same click is
        // expected to finish with a match.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", "/nonexistent/live.jpg"));
        activity.findViewById(R.id.match_button).performClick();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("photo_matched", false));
    }

    @Test
    public void noMatchIsReported() {
        PhotoMatchActivity activity = start();

        // A no-match needs no camera result: the button is expected to finish at once with OK and
        // photo_matched false.
        activity.findViewById(R.id.no_match_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("photo_matched", true));
    }
}
