/*
 * Checks that the fingerprint wrapper screen picks a verify screen from Config.DEVICE, passes the
 * ID number on to it, and hands that screen's answer back as its own result. Each test sets the
 * static device name before starting the wrapper, and it is put back afterwards because every test
 * in the run shares that field.
 */
package za.co.brireria.vac.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import za.co.brireria.vac.Config;

@RunWith(RobolectricTestRunner.class)
public class FingerprintWrapperActivityTest {

    /**
     * Read when the test instance is built, before the test body runs, so restore puts back the
     * value the run started with.
     */
    private final String device = Config.DEVICE;

    @After
    public void restore() {
        Config.DEVICE = device;
    }

    /**
     * setup runs the wrapper through its start-up, which is when the test expects it to launch the
     * verify screen for a result; the shadow then exposes that launched intent and the result the
     * wrapper sets.
     */
    private static ShadowActivity start() {
        // as CheckInPersonActivity asks to verify a visitor's fingerprint
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), FingerprintWrapperActivity.class);
        intent.putExtra("id_number", "8001015009087");
        return shadowOf(Robolectric.buildActivity(FingerprintWrapperActivity.class, intent).setup().get());
    }

    @Test
    public void builtInReaderVerifiesAndTheResultIsRelayed() {
        Config.DEVICE = "U9000";
        ShadowActivity shadow = start();
        Intent verify = shadow.getNextStartedActivityForResult().intent;
        assertEquals("za.co.brireria.vac.device.blovedream.U9000VerifyFPActivity", verify.getComponent().getClassName());
        assertEquals("8001015009087", verify.getStringExtra("id_number"));

        // Delivers the verify screen's answer to the wrapper as if that screen had just finished,
        // so the wrapper's result handling runs before the asserts.
        shadow.receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("verified", true)
                .putExtra("id_number", "8001015009087").putExtra("user_photo", "/photos/8001015009087.jpg"));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("verified", false));
        assertEquals("/photos/8001015009087.jpg", shadow.getResultIntent().getStringExtra("user_photo"));
    }

    @Test
    public void otherDevicesUseTheUsbReaderAndACancelIsNotVerified() {
        Config.DEVICE = "generic_x86";
        ShadowActivity shadow = start();
        Intent verify = shadow.getNextStartedActivityForResult().intent;
        assertEquals("za.co.brireria.vac.device.biorugged.MSM8909VerifyActivity", verify.getComponent().getClassName());

        // A cancel with no data is still expected to give a result intent, with verified false and
        // the ID number the wrapper was given.
        shadow.receiveResult(verify, Activity.RESULT_CANCELED, null);

        assertFalse(shadow.getResultIntent().getBooleanExtra("verified", true));
        assertEquals("8001015009087", shadow.getResultIntent().getStringExtra("id_number"));
    }
}
