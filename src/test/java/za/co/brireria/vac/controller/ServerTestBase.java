package za.co.brireria.vac.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.db.InstacomDB;

/**
 * Starts the stand-in server and logs the device in to it as the app does (BASE_URL, IMEI, JWT), and waits for
 * answers that the HTTP library delivers on the main looper.
 */
abstract class ServerTestBase {
    /**
     * The server must know this IMEI, or logIn can't find a device to sign a token for.
     */
    static final String IMEI = "356938035643809";

    StandInServer server;
    Application context;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        context = ApplicationProvider.getApplicationContext();
        // Config fields are static, so every test sets them again before any controller is built.
        Config.BASE_URL = server.baseUrl();
        // the sync job runs only with the network on
        Config.NETWORK_ON = true;
        logIn();
    }

    void logIn() throws Exception {
        Config.IMEI = IMEI;
        // The token is signed for the server's record of this IMEI.
        Config.DEVICE_JWT = server.makeJwt(server.deviceByImei(IMEI));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Makes the server refuse the device from now on (unknown IMEI, bad token). */
    void logOut() {
        // These are an IMEI and a token the server does not accept.
        Config.IMEI = "000000000000000";
        Config.DEVICE_JWT = "expired";
    }

    /** Idles the main looper until the condition holds (20 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // HTTP answers are posted to the main looper, so each round idles it. Without that, no
        // callback would run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more so a timeout fails here with "timed out" and not at a later assertion.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the given number of requests to a route, then for their answers to be handled. */
    void awaitRequests(String method, String path, int count) throws InterruptedException {
        // Uses >= because earlier requests to the same route are counted too.
        await(() -> server.requests(method, path).size() >= count);
        settle();
    }

    /** Lets answers in flight reach the main looper and be handled. */
    static void settle() throws InterruptedException {
        // About 200 ms: 20 rounds of 10 ms, each idling the looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The number of rows of a table of the app's database. */
    int count(String table, String where, String... args) {
        // A new helper is opened and closed on each call. It reads the same database the app
        // writes.
        try (InstacomDB db = new InstacomDB(context)) {
            SQLiteDatabase sql = db.getReadableDatabase();
            // The table and the where text are spliced in, and args bind its "?" placeholders.
            try (Cursor c = sql.rawQuery("SELECT * FROM " + table + (where == null ? "" : " WHERE " + where), args)) {
                return c.getCount();
            }
        }
    }

    /** One value of the first row that matches. */
    String value(String table, String column, String where, String... args) {
        try (InstacomDB db = new InstacomDB(context)) {
            SQLiteDatabase sql = db.getReadableDatabase();
            try (Cursor c = sql.rawQuery("SELECT " + column + " FROM " + table + " WHERE " + where, args)) {
                // Returns null when no row matches.
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }

    /** The last row the server stored in a table (the stand-in seeds some tables with rows of its own). */
    JSONObject sent(String table) throws Exception {
        JSONArray rows = server.table(table);
        // An empty table makes the index -1, and getJSONObject throws.
        return rows.getJSONObject(rows.length() - 1);
    }
}
