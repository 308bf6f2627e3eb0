/*
 * Exercises the enrolment app against the server. logIn fills the login screen and waits until the
 * server has seen the login POST and the screen has either finished or shows its button, so one
 * helper serves both right and wrong passwords. The enrolment test goes from the menu into
 * U9000EnrolActivity, captures four fingers and a photo, checks what the server holds, then runs a
 * person check-in that looks up the same number and shows the enrolled photo. Config's fields are
 * static and outlive a test, so @Before and @After reset the ones these tests change.
 */
package za.co.brireria.vac.module.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.device.PhotoMatchActivity;
import za.co.brireria.vac.device.blovedream.U9000EnrolActivity;
import za.co.brireria.vac.module.ServerScreenTest;
import za.co.brireria.vac.module.access.CheckInPersonActivity;
import za.co.brireria.vac.views.ResultActivity;

/** The biometric enrolment app: its login, its menu and an enrolment. */
@RunWith(RobolectricTestRunner.class)
public class EnrolAppTest extends ServerScreenTest {

    private final String device = Config.DEVICE;

    @After
    public void restoreDevice() {
        Config.DEVICE = device;
        Config.PAC_USE_BIOMETRICS = false;
    }

    @Before
    public void loggedOut() {
        // A token left by an earlier test would skip the login, so each test starts logged out.
        Config.USER_JWT = "";
        Config.BIO_RUGGED = false;
        Config.DEBUG = false;
    }

    private LoginActivity logIn(String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText("enrol@example.com");
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Success finishes the login screen and failure keeps it open with its button shown;
        // requiring the POST first means neither check is met before the server has answered.
        await(() -> server.last("POST", "api/login.json") != null
                && (login.isFinishing() || login.findViewById(R.id.btn_login).isShown()));
        return login;
    }

    @Test
    public void logInReachesTheMenu() throws Exception {
        LoginActivity login = logIn("secret");

        assertTrue(login.isFinishing());
        assertFalse(Config.USER_JWT.isEmpty());
        // A successful login starts the menu screen.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EnrolAppActivity.class.getName(), next.getComponent().getClassName());

        EnrolAppActivity menu = Robolectric.buildActivity(EnrolAppActivity.class, next).setup().get();
        assertFalse(menu.isFinishing());
        assertTrue(menu.findViewById(R.id.btn_enrol_id).isShown());
        assertTrue(menu.findViewById(R.id.btn_verify).isShown());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = logIn("wrong");

        assertFalse(login.isFinishing());
        assertTrue(Config.USER_JWT.isEmpty());
        // A failed login starts no screen and leaves only the feedback text.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_failed),
                ((TextView) login.findViewById(R.id.txt_feedback)).getText().toString());
    }

    @Test
    public void enrolByPassportSendsTheTemplates() throws Exception {
        logIn("secret");
        // With device "U9000" the passport button opens U9000EnrolActivity.
        Config.DEVICE = "U9000";
        EnrolAppActivity menu = Robolectric.buildActivity(EnrolAppActivity.class).setup().get();
        menu.findViewById(R.id.btn_enrol_passport).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(U9000EnrolActivity.class.getName(), next.getComponent().getClassName());

        U9000EnrolActivity enrol = Robolectric.buildActivity(U9000EnrolActivity.class, next).setup().get();
        ((EditText) enrol.findViewById(R.id.id_number)).setText("p1234567");
        ((EditText) enrol.findViewById(R.id.name)).setText("New Person");
        // assertEnrolled compares each of these four fingers with the left_index template of the
        // server's first stored person.
        for (int finger : new int[]{R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex}) {
            enrol.findViewById(finger).performClick();
        }
        takePhoto(enrol);
        // The enrol button is enabled once number, name, four fingers and photo are all given.
        assertTrue(enrol.findViewById(R.id.btnEnrol).isEnabled());

        enrol.findViewById(R.id.btnEnrol).performClick();
        // The screen finishes after the upload is handled, so assertEnrolled runs once the server
        // has the data.
        await(enrol::isFinishing);
        assertEnrolled("P1234567", "New Person");

        // a person check-in of that number shows the enrolled photo to match the visitor to
        Config.PAC_USE_BIOMETRICS = true;
        CheckInPersonActivity checkIn = Robolectric.buildActivity(CheckInPersonActivity.class).setup().get();
        while (shadowOf(checkIn).getNextStartedActivityForResult() != null) continue; // the enrolment's screens
        checkIn.findViewById(R.id.scan_id_license).performClick();
        // The scanner's answer gives the check-in screen the enrolled number to look up.
        shadowOf(checkIn).receiveResult(shadowOf(checkIn).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("barcode", "P1234567"));
        // The photo-match screen starts only after the server's lookup is answered.
        await(() -> shadowOf(checkIn).peekNextStartedActivityForResult() != null);
        Intent match = shadowOf(checkIn).getNextStartedActivityForResult().intent;
        assertEquals(PhotoMatchActivity.class.getName(), match.getComponent().getClassName());
        Robolectric.setupContentProvider(PicassoProvider.class); // as the app's manifest starts it
        ImageView enrolled = Robolectric.buildActivity(PhotoMatchActivity.class, match).setup().get().findViewById(R.id.record_photo);
        // At most 300 rounds, each 10 ms of real sleep plus 50 ms of looper time: about 3 s of
        // sleep and 15 s of simulated time before the assertion.
        for (int i = 0; i < 300 && enrolled.getDrawable() == null; i++) { // Picasso hands its result on after a delay
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(enrolled.getDrawable());
    }

    @Test
    public void aTokenTheServerRefusesLogsTheUserOut() throws Exception {
        // A token the server does not accept.
        Config.USER_JWT = "expired";
        EnrolAppActivity menu = Robolectric.buildActivity(EnrolAppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu checks its token after 1 s
        // Once the delayed check has run, the server's refusal clears the token; the wait ends
        // there.
        await(() -> Config.USER_JWT.isEmpty());

        Intent next = shadowOf(menu).getNextStartedActivity();
        // After clearing the token the menu opens the result screen and finishes itself.
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
