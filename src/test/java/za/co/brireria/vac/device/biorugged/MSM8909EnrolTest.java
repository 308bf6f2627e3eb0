package za.co.brireria.vac.device.biorugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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

/** Enrolment of a person's four fingers and photo on the USB reader: the server holds the templates. */
@RunWith(RobolectricTestRunner.class)
public class MSM8909EnrolTest extends ServerScreenTest {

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
        for (int button : new int[]{R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex}) {
            screen.findViewById(button).performClick();
        }
        screen.findViewById(R.id.takePhoto).performClick();
        File photo = File.createTempFile("person", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", photo.getAbsolutePath()));

        screen.findViewById(R.id.btnEnrol).performClick();
        await(screen::isFinishing);
        JSONArray people = server.data("biometric").getJSONArray("biometric_users");
        JSONObject person = people.getJSONObject(people.length() - 1);
        assertEquals("9002025009088", person.getString("id_number"));
        assertEquals("9bfb8f64c311b88708881a18b683d7a0fd9b731b8d807ed9d2c284e7f219d12f", person.getString("left_index"));
        assertTrue(person.getInt("photo_bytes") > 0);
    }
}
