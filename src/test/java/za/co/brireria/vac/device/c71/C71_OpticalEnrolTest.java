/*
 * Drives the c71 optical reader's enrol and verify screens against the test server. The enrol test
 * waits for the reader to report on, fills in the person's details, takes four fingers and a
 * photo, and checks that the server stored the person. The verify test tries three ID numbers in
 * turn on one screen: one the server does not know, one added to the server's biometric data with
 * a different finger, and one known person, whose check lands in the server's
 * biometric_verifications table.
 */
package za.co.brireria.vac.device.c71;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.R;
import za.co.brireria.vac.module.ServerScreenTest;

/**
 * Enrolment on the c71's optical reader: the enrol button shows once four fingers are taken, the server holds
 * them; and a check of a person's finger, which the server matches.
 */
@RunWith(RobolectricTestRunner.class)
public class C71_OpticalEnrolTest extends ServerScreenTest {

    @Before
    public void loggedIn() throws Exception {
        logInToEnrolApp();
    }

    @Test
    public void aPersonIsEnrolledWithFourFingersAndAPhoto() throws Exception {
        C71_OpticalEnrolActivity screen = Robolectric.buildActivity(C71_OpticalEnrolActivity.class).setup().get();
        TextView feedback = screen.findViewById(R.id.txtFeedback);
        // The finger buttons are pressed only once the feedback text shows the on string.
        await(() -> feedback.getText().toString().equals(screen.getString(R.string.on)));
        ((EditText) screen.findViewById(R.id.id_number)).setText("9103035009089");
        ((EditText) screen.findViewById(R.id.name)).setText("Optical Person");
        for (int button : new int[]{R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex}) {
            screen.findViewById(button).performClick();
        }
        // The enrol button is expected to be visible once all four finger buttons have been
        // pressed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEnrol).getVisibility());
        takePhoto(screen);

        screen.findViewById(R.id.btnEnrol).performClick();
        // The test waits for the screen to finish before it checks the person stored on the
        // server.
        await(screen::isFinishing);
        assertEnrolled("9103035009089", "Optical Person");
    }

    @Test
    public void verifySendsTheFingerForTheServerToMatchAgainstTheIdsPerson() throws Exception {
        C71_OpticalVerifyEnrolActivity screen = Robolectric.buildActivity(C71_OpticalVerifyEnrolActivity.class).setup().get();
        TextView result = screen.findViewById(R.id.result);
        EditText idNumber = screen.findViewById(R.id.id_number);

        idNumber.setText("7001015009080");
        screen.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().equals(screen.getString(R.string.person_not_found)));

        // a person enrolled with other fingers is no match
        server.data("biometric").getJSONArray("biometric_users").put(new JSONObject().put("id", 2).put("name", "Other Person")
                .put("id_number", "7505055009085").put("left_index", "0b02").put("template_type", "iso_19794_2"));
        // The record added above makes this ID found, but the finger it holds differs from the one
        // taken, so the answer is no_match.
        idNumber.setText("7505055009085");
        screen.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().equals(screen.getString(R.string.no_match)));

        idNumber.setText("8001015009087");
        screen.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().equals("Verified on server!"));
        // The first row is expected to be this third attempt, so neither earlier attempt leaves a
        // row ahead of it.
        JSONObject check = server.table("biometric_verifications").getJSONObject(0);
        assertEquals("8001015009087", check.getString("id_number"));
        assertEquals("iso_19794_2", check.getString("template_type"));
    }
}
