package za.co.brireria.vac.device.biorugged;

import android.widget.EditText;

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

    /**
     * The screen talks to the server as the enrolment app's user, so that user logs in before each
     * test.
     */
    @Before
    public void loggedIn() throws Exception {
        logInToEnrolApp();
    }

    @Test
    public void aPersonIsEnrolledWithFourFingersAndAPhoto() throws Exception {
        MSM8909EnrolActivity screen = Robolectric.buildActivity(MSM8909EnrolActivity.class).setup().get();
        await(() -> screen.currentDevice != null); // the reader is taken on a thread of its own
        ((EditText) screen.findViewById(R.id.id_number)).setText("9002025009088");
        ((EditText) screen.findViewById(R.id.name)).setText("New Person");
        // Each button takes the reader's simulated finger. Enrolment needs all four fingers and
        // the photo.
        for (int button : new int[]{R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex}) {
            screen.findViewById(button).performClick();
        }
        takePhoto(screen);

        screen.findViewById(R.id.btnEnrol).performClick();
        // The screen finishes only after the server has answered the enrolment, so its data can be
        // checked next.
        await(screen::isFinishing);
        assertEnrolled("9002025009088", "New Person");
    }
}
