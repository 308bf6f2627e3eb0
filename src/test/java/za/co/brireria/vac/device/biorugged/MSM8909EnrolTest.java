/*
 * Drives MSM8909EnrolActivity against the test server: it fills in a person, captures fingers and
 * a photo, and checks what is, or is not, posted to api/v2/biometric-user.
 */
package za.co.brireria.vac.device.biorugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.R;
import za.co.brireria.vac.module.ServerScreenTest;

/** Enrolment of a person's four fingers and photo on the USB reader: the server holds the templates. */
@RunWith(RobolectricTestRunner.class)
public class MSM8909EnrolTest extends ServerScreenTest {

    @Before
    public void loggedIn() throws Exception {
        // Every test starts logged in to the enrol app, so the enrol request can reach the server.
        logInToEnrolApp();
    }

    @Test
    public void aPersonIsEnrolledWithFourFingersAndAPhoto() throws Exception {
        MSM8909EnrolActivity screen = Robolectric.buildActivity(MSM8909EnrolActivity.class).setup().get();
        await(() -> screen.currentDevice != null); // the reader is taken on a thread of its own
        ((EditText) screen.findViewById(R.id.id_number)).setText("9002025009088");
        ((EditText) screen.findViewById(R.id.name)).setText("New Person");
        // Captures the two thumbs and two index fingers in turn; all four are needed before
        // enrolment is allowed.
        for (int button : new int[]{R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex}) {
            screen.findViewById(button).performClick();
        }
        takePhoto(screen);

        screen.findViewById(R.id.btnEnrol).performClick();
        // The screen finishes only after the enrol call has completed, and only then does the
        // server hold the person.
        await(screen::isFinishing);
        assertEnrolled("9002025009088", "New Person");
    }

    @Test
    public void enrolBeforeAllFourFingersAreCapturedAsksForThemAndSendsNothing() throws Exception {
        MSM8909EnrolActivity screen = Robolectric.buildActivity(MSM8909EnrolActivity.class).setup().get();
        await(() -> screen.currentDevice != null); // the reader is taken on a thread of its own
        ((EditText) screen.findViewById(R.id.id_number)).setText("9002025009088");
        ((EditText) screen.findViewById(R.id.name)).setText("New Person");
        // Only one of the four fingers is captured, so enrolling must be refused on the screen
        // itself.
        screen.findViewById(R.id.btnLeftThumb).performClick();
        takePhoto(screen);

        screen.findViewById(R.id.btnEnrol).performClick();
        // settle() lets any pending work run, so the check below would catch a late finish or a
        // late request.
        settle();
        assertFalse(screen.isFinishing());
        assertEquals("All four fingerprints are required",
                ((TextView) screen.findViewById(R.id.txtFeedback)).getText().toString());
        // The enrol button stays enabled, so the missing fingers can be captured and enrolment
        // tried again.
        assertTrue(screen.findViewById(R.id.btnEnrol).isEnabled());
        // No POST to api/v2/biometric-user: the check happens before anything is sent.
        assertTrue(server.requests("POST", "api/v2/biometric-user").isEmpty());
    }
}
