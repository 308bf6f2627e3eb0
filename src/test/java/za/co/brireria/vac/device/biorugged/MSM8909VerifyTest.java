/*
 * Runs the USB-reader fingerprint check through the wrapper screen, the way callers reach it. A
 * known ID's finger is expected to match and come back from the wrapper as verified, and an
 * unknown ID is reported as not found.
 */
package za.co.brireria.vac.device.biorugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.module.ServerScreenTest;

/** A fingerprint check on the USB reader of any device but the U9000, as the gate and clocking screens ask for it. */
@RunWith(RobolectricTestRunner.class)
public class MSM8909VerifyTest extends ServerScreenTest {

    /**
     * Kept and put back after each test, so a device name changed during a test does not reach
     * later tests.
     */
    private final String device = Config.DEVICE;

    @After
    public void restoreDevice() {
        Config.DEVICE = device;
    }

    @Test
    public void aKnownPersonsFingerMatches() throws Exception {
        MSM8909VerifyActivity screen = verifyThroughWrapper("msm8909", MSM8909VerifyActivity.class, "8001015009087");
        TextView result = screen.findViewById(R.id.result);
        await(() -> result.getText().toString().equals(screen.getString(R.string.ready_to_verify)));
        await(() -> screen.currentDevice != null); // the reader is taken on a thread of its own

        // With the reader open, verify is expected to set the result text during the click, since
        // it is checked straight after.
        screen.findViewById(R.id.verify).performClick();
        assertEquals("Known Person OK!", result.getText().toString());
        screen.findViewById(R.id.accept).performClick();

        // The verify screen's own result is handed to the wrapper that started it, so the answer
        // is checked as a caller would see it.
        shadowOf(wrapper.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        Intent answer = shadowOf(wrapper.get()).getResultIntent();
        assertTrue(answer.getBooleanExtra("verified", false));
        assertEquals("8001015009087", answer.getStringExtra("id_number"));
    }

    @Test
    public void anUnknownPersonIsNotFound() throws Exception {
        MSM8909VerifyActivity screen = verifyThroughWrapper("msm8909", MSM8909VerifyActivity.class, "0000000000000");
        TextView result = screen.findViewById(R.id.result);
        // No reader step is needed here: the lookup of the unknown ID alone ends with
        // person_not_found.
        await(() -> result.getText().toString().equals(screen.getString(R.string.person_not_found)));
    }
}
