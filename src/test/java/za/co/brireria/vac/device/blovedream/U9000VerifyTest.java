/*
 * Drives the fingerprint verify screen under Robolectric against the test server. One test matches
 * a known person and checks that the result passes back through the wrapper screen that started
 * the verify screen. The other checks that an unknown id number is reported as not found.
 */
package za.co.brireria.vac.device.blovedream;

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

/** A fingerprint check on the U9000's reader, as the gate and clocking screens ask for it. */
@RunWith(RobolectricTestRunner.class)
public class U9000VerifyTest extends ServerScreenTest {

    /**
     * Config.DEVICE is static. The value seen when the test object is built is written back after
     * each test, so a change made during one test does not leak into the next.
     */
    private final String device = Config.DEVICE;

    @After
    public void restoreDevice() {
        Config.DEVICE = device;
    }

    @Test
    public void aKnownPersonsFingerMatches() throws Exception {
        U9000VerifyFPActivity screen = verifyThroughWrapper("U9000", U9000VerifyFPActivity.class, "8001015009087");
        TextView status = screen.findViewById(R.id.result);
        // Verify is pressed only after the screen reports it is ready. The sleep then gives the
        // template time to load before the reader is used.
        await(() -> status.getText().toString().equals(screen.getString(R.string.ready_to_verify)));
        Thread.sleep(1000); // the downloaded template goes into the reader on a thread of its own

        screen.findViewById(R.id.verify).performClick();
        await(() -> status.getText().toString().equals("Known Person OK!\n")); // the reader is polled on a thread of its own
        screen.findViewById(R.id.accept).performClick();

        // The screen's result is handed to the wrapper by hand. The wrapper's own result is the
        // one that carries verified and the id number back to its caller.
        Intent answer = shadowOf(screen).getResultIntent();
        shadowOf(wrapper.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), answer);
        Intent result = shadowOf(wrapper.get()).getResultIntent();
        assertTrue(result.getBooleanExtra("verified", false));
        assertEquals("8001015009087", result.getStringExtra("id_number"));
    }

    @Test
    public void anUnknownPersonIsNotFound() throws Exception {
        // This id number is not known to the server, so the screen never reaches the ready state.
        U9000VerifyFPActivity screen = verifyThroughWrapper("U9000", U9000VerifyFPActivity.class, "0000000000000");
        TextView status = screen.findViewById(R.id.result);
        await(() -> status.getText().toString().equals(screen.getString(R.string.person_not_found)));
    }
}
