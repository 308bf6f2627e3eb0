package za.co.brireria.vac.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.module.biometrics.LoginActivity;

/**
 * The screens of a module against the stand-in server: the device logged in to it as the app does
 * (BASE_URL, IMEI, JWT), NFC on, and waits for the answers the HTTP library hands to the main looper.
 */
public abstract class ServerScreenTest {
    /**
     * The same IMEI goes into Config and selects the server's device record behind the JWT, so the
     * two must match.
     */
    protected static final String IMEI = "356938035643809";

    protected StandInServer server;
    protected Application context;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        context = ApplicationProvider.getApplicationContext();
        // Config's fields are statics shared by every test, so each test points them at its own
        // server.
        Config.BASE_URL = server.baseUrl();
        Config.IMEI = IMEI;
        // The device JWT is made for the device the server holds under IMEI.
        Config.DEVICE_JWT = server.makeJwt(server.deviceByImei(IMEI));
        // The NFC feature must be set before the adapter is reset and fetched again, or the
        // adapter reads the old features.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NfcAdapter keeps its first look at the device's features in statics for the whole JVM
        ReflectionHelpers.setStaticField(NfcAdapter.class, "sIsInitialized", false);
        // An enabled adapter lets screens take tag intents.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Logs in to the biometric enrolment app as its user, as its login screen does (Config.USER_JWT). */
    protected static void logInToEnrolApp() throws InterruptedException {
        // Cleared so that the wait below sees this login's token and not one left over from an
        // earlier test.
        Config.USER_JWT = "";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText("enrol@example.com");
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> !Config.USER_JWT.isEmpty());
    }

    /**
     * Kept for tests that feed the reader screen's result back to the wrapper.
     */
    protected ActivityController<FingerprintWrapperActivity> wrapper;
    protected ShadowActivity.IntentForResult started;

    /**
     * Asks the fingerprint wrapper on this device to verify idNumber, as the gate and clocking screens do, and
     * opens the reader screen it starts once that screen has asked the server for the person.
     */
    protected <T extends Activity> T verifyThroughWrapper(String device, Class<T> screenType, String idNumber)
            throws InterruptedException {
        // Config.DEVICE decides which reader screen the wrapper starts. Callers put it back after
        // the test.
        Config.DEVICE = device;
        wrapper = Robolectric.buildActivity(FingerprintWrapperActivity.class,
                new Intent().putExtra("id_number", idNumber)).setup();
        started = shadowOf(wrapper.get()).getNextStartedActivityForResult();
        assertEquals(screenType.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(screenType, started.intent).setup().get();
        // Returns only once the screen has asked the server for the person, so the screen's state
        // follows from the server's answer.
        await(() -> server.last("GET", "api/v2/biometric-user") != null);
        return screen;
    }

    /** Answers the screen's photo button as the camera screen does, with a tiny JPEG. */
    protected static void takePhoto(Activity screen) throws IOException {
        screen.findViewById(R.id.takePhoto).performClick();
        // A real 8 by 8 JPEG on disk, so the screen can read the photo from the path it is given.
        File photo = File.createTempFile("person", ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", photo.getAbsolutePath()));
    }

    /** The server holds the person enrolled under idNumber: the simulated finger for all four fingers, and the photo. */
    protected void assertEnrolled(String idNumber, String name) throws JSONException {
        JSONArray people = server.data("biometric").getJSONArray("biometric_users");
        JSONObject person = StandInServer.find(people, "id_number", idNumber);
        assertEquals(name, person.getString("name"));
        // The server's first person holds the simulated finger, and serves as the reference. All
        // four of the new person's templates must equal it once lower-cased.
        String template = people.getJSONObject(0).getString("left_index");
        for (String finger : new String[]{"left_thumb", "left_index", "right_thumb", "right_index"}) {
            assertEquals(template, person.getString(finger).toLowerCase());
        }
        // A photo counts as stored only if it has at least one byte.
        assertTrue(person.getInt("photo_bytes") > 0);
    }

    /** No network: the server is out of reach and the device says so. */
    protected void goOffline() {
        // A loopback address on port 9, so requests fail without reaching the test's server.
        Config.BASE_URL = "http://127.0.0.1:9/";
        // With no active network, the device itself reports that it is offline.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Builds the intent a discovered NDEF tag delivers: one MIME record holding the payload as
     * ASCII.
     */
    protected static Intent tag(String mimeType, String payload) {
        NdefRecord record = NdefRecord.createMime(mimeType, payload.getBytes(StandardCharsets.US_ASCII));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.setType(mimeType);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
        return intent;
    }

    /** Idles the main looper until the condition holds (20 s at most). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s. The closing assert fails with "timed out" rather than letting a
        // test go on with the condition unmet.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives background threads time to post their answers before the looper runs
            // them.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the given number of requests to a route, then for their answers to be handled. */
    protected void awaitRequests(String method, String path, int count) throws InterruptedException {
        await(() -> server.requests(method, path).size() >= count);
        settle();
    }

    /** Lets answers in flight reach the main looper and be handled. */
    protected static void settle() throws InterruptedException {
        // 30 rounds of 10 ms give answers about 300 ms to arrive and be handled.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The number of rows of a table of the app's database. */
    protected int count(String table, String where, String... args) {
        try (InstacomDB db = new InstacomDB(context)) {
            SQLiteDatabase sql = db.getReadableDatabase();
            // A null where counts the whole table. The args fill the "?" marks in where.
            try (Cursor c = sql.rawQuery("SELECT * FROM " + table + (where == null ? "" : " WHERE " + where), args)) {
                return c.getCount();
            }
        }
    }

    /** One value of the first row that matches. */
    protected String value(String table, String column, String where, String... args) {
        try (InstacomDB db = new InstacomDB(context)) {
            SQLiteDatabase sql = db.getReadableDatabase();
            try (Cursor c = sql.rawQuery("SELECT " + column + " FROM " + table + " WHERE " + where, args)) {
                // Null when no row matches.
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }
}
