/*
 * Drives the enrolment app's USB-reader verify screen. The typed ID number is looked up first, and
 * a second click on the same button then reads a finger and sends it to the server to match.
 */
package za.co.brireria.vac.device.biorugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.module.ServerScreenTest;

/** The enrolment app's check of a person's finger on the USB reader: the server matches the finger sent. */
@RunWith(RobolectricTestRunner.class)
public class MSM8909VerifyEnrolTest extends ServerScreenTest {

    @Before
    public void loggedIn() throws Exception {
        Config.DEBUG = false;
        logInToEnrolApp();
    }

    @Test
    public void aTypedIdIsFetchedAndTheFingerSentToTheServer() throws Exception {
        MSM8909VerifyEnrolActivity screen = Robolectric.buildActivity(MSM8909VerifyEnrolActivity.class).setup().get();
        TextView result = screen.findViewById(R.id.result);
        ((EditText) screen.findViewById(R.id.id_number)).setText("8001015009087");
        // The first click looks up the typed ID; the screen shows ready_to_verify once the person
        // is found.
        screen.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().equals(screen.getString(R.string.ready_to_verify)));
        await(() -> screen.currentDevice != null); // the reader is taken on a thread of its own

        // The second click, with the reader open, reads a finger and sends it in a PUT to
        // api/v2/biometric-user.
        screen.findViewById(R.id.verify).performClick();
        await(() -> server.last("PUT", "api/v2/biometric-user") != null);
        // The request is awaited first, then the screen's text for the server's answer.
        await(() -> result.getText().toString().equals("Verified on server!"));
        // The finger value is compared ignoring case, so either letter case passes.
        assertEquals("verify_fingerprint", server.last("PUT", "api/v2/biometric-user").param("task"));
        assertTrue(server.last("PUT", "api/v2/biometric-user").param("finger")
                .equalsIgnoreCase("9bfb8f64c311b88708881a18b683d7a0fd9b731b8d807ed9d2c284e7f219d12f"));
    }
}
