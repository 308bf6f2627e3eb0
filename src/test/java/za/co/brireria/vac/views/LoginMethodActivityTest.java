/*
 * Exercises password login on LoginMethodActivity against a local server from StandInServer, whose
 * address goes into Config.BASE_URL before the activity is built. A correct password opens
 * MainActivity and stores the site name, the IMEI source and the login IMEI. A different password
 * still opens MainActivity first, then leads to a restart through StartupActivity with the stored
 * password removed, and that restart ends back at the login screen. An empty field is refused
 * locally, with no server running. Each test first calls StartupActivityTest.resetConfig, because
 * Config's fields are static and shared by every test in the process.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.StartupActivity;
import za.co.brireria.vac.StartupActivityTest;
import za.co.brireria.vac.StringNames;

@RunWith(RobolectricTestRunner.class)
public class LoginMethodActivityTest {

    @Test
    public void passwordLoginKeepsTheLoginAndOpensTheMenuOfTheSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartupActivityTest.resetConfig(app);
        // try-with-resources closes the server even when an assertion fails.
        try (StandInServer server = StandInServer.start()) {
            // Must be set before the activity is built so the login request reaches this server.
            Config.BASE_URL = server.baseUrl();
            LoginMethodActivity login = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();

            ((EditText) login.findViewById(R.id.login_imei)).setText("356938035643809");
            ((EditText) login.findViewById(R.id.login_password)).setText("gate7pass");
            // The login completes asynchronously, so waitFor polls until the response has filled
            // in the site name.
            login.findViewById(R.id.password_login).performClick();
            StartupActivityTest.waitFor(() -> !Config.SITE_NAME.isEmpty());

            // getNextStartedActivity removes the intent from the queue, so each started activity
            // is checked only once.
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // The server records requests, so the typed password can be read back from the last
            // POST to the login path.
            assertEquals("gate7pass", server.last("POST", "api/v2/device/login.json").param("password"));
            assertEquals("Oakwood Estate", Config.SITE_NAME);
            assertEquals("password", Config.IMEI_SOURCE);
            // The IMEI is kept in the "AppPrefs" file under "loginIMEI".
            assertEquals("356938035643809", app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("loginIMEI", ""));
        }
    }

    @Test
    public void aWrongPasswordWipesTheLoginAndTheRestartOpensTheLoginScreenAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartupActivityTest.resetConfig(app);
        try (StandInServer server = StandInServer.start()) {
            Config.BASE_URL = server.baseUrl();
            // The address is also put into the default preferences under BASE_URL_LABEL, not only
            // into Config.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StringNames.BASE_URL_LABEL, server.baseUrl()).apply();
            LoginMethodActivity login = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();

            ((EditText) login.findViewById(R.id.login_imei)).setText("356938035643809");
            ((EditText) login.findViewById(R.id.login_password)).setText("gate8pass");
            login.findViewById(R.id.password_login).performClick();
            // MainActivity opens before the rejection arrives; taking it off the queue here lets
            // the following wait see only the restart.
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // peek leaves the intent in the queue, so the next line can still take it.
            StartupActivityTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
            // After the rejection, no password remains stored.
            assertFalse(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).contains("loginPassword"));
            shadowOf(app).declareActionUnbindable("MdmExecutor"); // no MDM agent: the IMEI is asked for
            // The restart intent is reused as-is, so StartupActivity gets whatever the app put on
            // it.
            Robolectric.buildActivity(StartupActivity.class, restart).setup();
            StartupActivityTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            // The loop closes: after the wiped login, startup sends the user back to the login
            // screen.
            assertEquals(LoginMethodActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void passwordLoginWithAnEmptyFieldIsRefused() {
        // No server is started, so the refusal must happen before any network call.
        Application app = RuntimeEnvironment.getApplication();
        StartupActivityTest.resetConfig(app);
        LoginMethodActivity login = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
        EditText imei = login.findViewById(R.id.login_imei);
        EditText password = login.findViewById(R.id.login_password);

        imei.setText("356938035643809");
        password.setText("");
        login.findViewById(R.id.password_login).performClick();

        // Only the empty password field gets an error, because the IMEI field is filled.
        assertEquals("Enter the IMEI and the password", ShadowToast.getTextOfLatestToast());
        assertNotNull(password.getError());
        assertNull(imei.getError());
        // Null means nothing was started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // A refused login stores nothing.
        assertFalse(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).contains("loginIMEI"));
    }
}
