package za.co.brireria.vac.device.c71;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import za.co.brireria.vac.Config;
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
        await(() -> feedback.getText().toString().equals(screen.getString(R.string.on)));
        ((EditText) screen.findViewById(R.id.id_number)).setText("9103035009089");
        ((EditText) screen.findViewById(R.id.name)).setText("Optical Person");
        for (int button : new int[]{R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex}) {
            screen.findViewById(button).performClick();
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEnrol).getVisibility());
        screen.findViewById(R.id.takePhoto).performClick();
        File photo = File.createTempFile("person", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", photo.getAbsolutePath()));

        screen.findViewById(R.id.btnEnrol).performClick();
        await(screen::isFinishing);
        JSONArray people = server.data("biometric").getJSONArray("biometric_users");
        JSONObject person = people.getJSONObject(people.length() - 1);
        assertEquals("9103035009089", person.getString("id_number"));
        assertEquals("9bfb8f64c311b88708881a18b683d7a0fd9b731b8d807ed9d2c284e7f219d12f", person.getString("right_thumb"));
        assertTrue(person.getInt("photo_bytes") > 0);
    }

    @Test
    public void verifySendsTheFingerForTheServerToMatch() throws Exception {
        C71_OpticalVerifyEnrolActivity screen = Robolectric.buildActivity(C71_OpticalVerifyEnrolActivity.class).setup().get();
        TextView result = screen.findViewById(R.id.result);
        EditText idNumber = screen.findViewById(R.id.id_number);

        idNumber.setText("7001015009080");
        screen.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().equals(screen.getString(R.string.person_not_found)));

        idNumber.setText("8001015009087");
        screen.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().equals("Verified on server!"));
        JSONObject check = server.table("biometric_verifications").getJSONObject(0);
        assertEquals("8001015009087", check.getString("id_number"));
        assertEquals("iso_19794_2", check.getString("template_type"));
    }
}
