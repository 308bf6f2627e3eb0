/*
 * Runs StartupActivity against a local server from StandInServer, reached through the "baseURL"
 * preference, with READ_PHONE_STATE granted and the phone's IMEI set in each test. A known IMEI
 * logs in and the menu shows the site. An unknown IMEI wipes the stored login and restarts into
 * the login-method screen. An NFC site tag moves the device, and the relaunch shows the new site.
 * A start within a day reuses the stored licences without any request. resetConfig and waitFor are
 * public and static so other test classes can share them; setUp and tearDown give each test a
 * server of its own.
 */
package za.co.brireria.vac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * The IMEI the server's data recognises; the other IMEI used below is treated as unknown.
     */
    static final String KNOWN_IMEI = "356938035643809";

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetConfig(app);
        // A new server per test, so recorded requests and edits to its data never carry over to
        // the next test.
        server = StandInServer.start();
        // apply() updates the in-memory preferences at once, so the activity sees the server
        // address even before the disk write.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(StringNames.BASE_URL_LABEL, server.baseUrl()).apply();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Static settings outlive a test: start each one as a fresh process would. */
    public static void resetConfig(Context context) {
        ConfigurationManager.resetLicenses(context);
        Config.IMEI = "";
        Config.IMEI_SOURCE = "";
        Config.DEVICE_JWT = "";
        Config.SITE_NAME = "";
        Config.DEVICE_NAME = "";
        Config.BASE_URL = "";
        // Reset with the other static fields, so a licence call made in one test cannot change
        // timing in the next.
        Config.GET_LICENSES_DEBOUNCE = 0;
        Config.STAFF_MODULE_ACCESS_VAC = false;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time and advances the looper clock by 100 ms, so 10 s of
        // real time gives up to 500 rounds, about 50 s of looper time; on timeout it returns
        // quietly and the caller's asserts decide.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void setImei(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(imei);
    }

    @Test
    public void knownImeiLogsInAndTheMenuShowsTheSite() throws Exception {
        setImei(KNOWN_IMEI);

        // With a known IMEI, the next started screen is read without waiting, so setup() has
        // already started MainActivity.
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView site = main.findViewById(R.id.site_name);
        // The site name is filled in after a server call, so the test waits for the text to
        // appear.
        waitFor(() -> site.getText().length() > 0);

        assertEquals("Oakwood Estate", site.getText().toString());
        assertEquals("Main Gate Tablet", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
        // server.last gives the most recent matching request; the IMEI went up as a parameter of
        // the licence POST.
        assertEquals(KNOWN_IMEI, server.last("POST", "api/v2/device/license.json").param("imei"));
        // the login is kept for the next start
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        assertEquals("Oakwood Estate", prefs.getString("site", ""));
        assertFalse(prefs.getString("jwt", "").isEmpty());
    }

    @Test
    public void unknownImeiWipesTheLoginAndTheRestartOpensTheLoginScreen() throws Exception {
        setImei("490154203237518");
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // a login from before, too old to be used without asking the server
        prefs.edit().putString("jwt", "old.login.token").putLong("last_license_update", 0)
                .putString("site", "Old Site").putBoolean("ACCESS_LICENSE", true).apply();

        // A last_license_update of 0 makes the stored login too old to use, so the server is asked
        // and refuses the IMEI.
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        List<Intent> started = new ArrayList<>();
        // Each round drains every started intent into the list, because the restart can come after
        // other screens; it is found by class name.
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(i);
            return started.stream().anyMatch(i2 -> StartupActivity.class.getName().equals(i2.getComponent().getClassName()));
        });

        Intent back = started.stream()
                .filter(i -> StartupActivity.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
        assertNotNull(back);
        // The restart intent clears the task, so no earlier screen is left behind it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // After the refusal, the stored site and licence flag are gone and the static IMEI source
        // and base URL are empty.
        assertFalse(prefs.contains("site"));
        assertFalse(prefs.getBoolean("ACCESS_LICENSE", false));
        assertEquals("", Config.IMEI_SOURCE);
        assertEquals("", Config.BASE_URL);

        // the restart, within the 3 s of the login call
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, back).setup().get();

        // The restarted screen starts the login-method screen at once and finishes itself, with
        // the IMEI source switched to "password".
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("za.co.brireria.vac.views.LoginMethodActivity", next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
        assertEquals("password", Config.IMEI_SOURCE);
    }

    @Test
    public void aSiteTagMovesTheDeviceAndTheRelaunchShowsTheNewSite() throws Throwable {
        setImei(KNOWN_IMEI);
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Waits until the first login has set the site, so the move starts from a logged-in
        // device.
        waitFor(() -> "Oakwood Estate".equals(Config.SITE_NAME));
        // Site 4 copies server.site(3) with a new id and name; parsing its text gives a separate
        // object, so site 3 is left unchanged.
        server.data("site").getJSONArray("sites").put(new JSONObject(server.site(3).toString()).put("id", 4).put("name", "Riverside Depot"));
        // The tag's MIME record carries the site id as the ASCII text "4", delivered in an
        // NDEF_DISCOVERED intent.
        NdefRecord record = NdefRecord.createMime("application/vnd.instacom.site_id", "4".getBytes(StandardCharsets.US_ASCII));
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});

        // once the site is changed the screen schedules the relaunch and exits the process: not this JVM
        System.setSecurityManager(new SecurityManager() {
            // Every permission check is allowed, so only exits are refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            // An exit call becomes a SecurityException on whichever thread made it.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Robolectric.buildActivity(DeviceConfigurationActivity.class, tag).create();
            // A condition that never holds keeps the looper running for up to 10 s; the exit
            // thrown from posted work comes out of idleFor, and assertThrows expects that.
            assertThrows(Throwable.class, () -> waitFor(() -> false));
        } finally {
            // Removed in finally, so the manager never outlives this test even when an assert
            // fails.
            System.setSecurityManager(null);
        }
        // The server's record for this device now holds site_id 4.
        assertEquals(4, server.deviceByImei(KNOWN_IMEI).getInt("site_id"));

        // the relaunch, in a new process
        resetConfig(app);
        // Drops intents left from the first start, so the next one read is the relaunch's.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView site = main.findViewById(R.id.site_name);
        waitFor(() -> site.getText().length() > 0);
        assertEquals("Riverside Depot", site.getText().toString());
    }

    @Test
    public void aStartWithinADayKeepsTheStoredLicencesWithoutAskingTheServer() throws Exception {
        setImei(KNOWN_IMEI);
        // last_license_update set to now is within a day, so licences load from the preferences
        // alone.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("jwt", "stored.login.token").putLong("last_license_update", System.currentTimeMillis())
                .putString("site", "Oakwood Estate").putBoolean("PATROL_LICENSE", true).putBoolean("LOCATE_LICENSE", true).apply();

        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertTrue(Config.PATROL_LICENSE);
        // The stored LOCATE_LICENSE key sets Config.TRACK_LICENSE; the key and the field have
        // different names.
        assertTrue(Config.TRACK_LICENSE);
        assertEquals("Oakwood Estate", Config.SITE_NAME);
        // Not a single request reached the server.
        assertTrue(server.requests().isEmpty());
    }
}
