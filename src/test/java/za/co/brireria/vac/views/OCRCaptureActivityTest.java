/*
 * Starts OCRCaptureActivity in number-plate mode and checks that setup launches
 * CameraWrapperActivity. Text in the captured field must be returned under "capturedText" in upper
 * case with spaces and hyphens removed. Text with nothing left after that cleanup must be refused
 * with a toast.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class OCRCaptureActivityTest {

    private static OCRCaptureActivity start() {
        // as ManualVehicleInputActivity and CheckOutVehicleActivity ask for a number plate
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), OCRCaptureActivity.class);
        intent.putExtra("LicensePlateMode", true);
        return Robolectric.buildActivity(OCRCaptureActivity.class, intent).setup().get();
    }

    @Test
    public void plateReadOffThePhotoIsReturnedInCapitalsWithoutSpaces() {
        OCRCaptureActivity activity = start();
        // setup() has already started the camera; it is never answered, so the test edits the text
        // field directly.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraWrapperActivity.class.getName(), camera.getComponent().getClassName());

        ((EditText) activity.findViewById(R.id.captured_text)).setText("ca 123-456");
        // Example: "ca 123-456" becomes "CA 123-456" in upper case, then "CA123456" once the space
        // and hyphen are dropped.
        activity.findViewById(R.id.done_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("CA123456", shadowOf(activity).getResultIntent().getStringExtra("capturedText"));
    }

    @Test
    public void noTextIsRefused() {
        OCRCaptureActivity activity = start();

        ((EditText) activity.findViewById(R.id.captured_text)).setText(" - ");
        activity.findViewById(R.id.done_button).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.no_text_captured), ShadowToast.getTextOfLatestToast());
    }
}
