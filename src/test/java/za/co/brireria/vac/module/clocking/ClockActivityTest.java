/*
 * Drives the clocking screens under Robolectric against the test server from ServerScreenTest.
 * Each test starts ClockActivity or StrictClockActivity with a direction extra, then feeds tag
 * intents through newIntent. It then checks what the server recorded, what the local clocking
 * table holds and what the screen shows. The tests expect the clock tag to come before the user
 * tag: the clock tag posts to clocking/new.json, the user tag to clocking/update.json, and the
 * strict screen sends both in one post. Clocking flags in Config are static, so @Before sets them
 * and @After clears the licence.
 */
package za.co.brireria.vac.module.clocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.ClockingController;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.module.ServerScreenTest;

@RunWith(RobolectricTestRunner.class)
public class ClockActivityTest extends ServerScreenTest {

    /**
     * MIME type passed to tag() to mark a tap as the clock's own tag; USER marks the card of the
     * person clocking.
     */
    private static final String CLOCK = "application/vnd.instacom.clock_id";
    private static final String USER = "application/vnd.instacom.user_id";

    @Before
    public void licensed() {
        Config.CLOCKING_LICENSE = true;
        Config.CLOCKING_PLUS_LICENSE = Config.CLOCKING_PRO_LICENSE = Config.HAS_FINGERPRINT_READER = false;
        Config.CLOCKING_PHOTO_IN = Config.CLOCKING_PHOTO_OUT = Config.CLOCKING_STICKY = Config.CLOCKING_REMOVE_CLOCK_TAG = false;
        Config.CLOCKING_STRICT_WORKFLOW = false;
    }

    @After
    public void unlicensed() {
        // Clears the one licence flag that licensed() turns on, so later test classes sharing the
        // static Config run without it.
        Config.CLOCKING_LICENSE = false;
    }

    /** As DirectionActivity opens it after "In" or "Out". */
    private <T extends android.app.Activity> ActivityController<T> start(Class<T> screen, String direction) {
        // setup() carries the activity through create, start and resume, so the screen is live
        // before the first tag arrives. A null direction is stored as a null extra, which the
        // strict test relies on.
        Intent intent = new Intent(context, screen).putExtra("direction", direction);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static String text(ActivityController<?> controller, int id) {
        // Reads the current text of a view on the live activity; the cast fails if the id is not a
        // TextView.
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void clocksInAndOutOnTheServer() throws Exception {
        // Both directions run against one server, so the second pass must offset its request
        // counts and row index by what the first pass sent.
        for (String direction : new String[]{"in", "out"}) {
            ActivityController<ClockActivity> clock = start(ClockActivity.class, direction);
            // Each pass adds one update post and one clocking row, so this count is both the base
            // for the awaits and the row index: 0 for "in", 1 for "out".
            int sent = server.requests("POST", "clocking/update.json").size();

            // newIntent hands the tag to the already running activity, which is the path a tap
            // takes while the screen is in front.
            clock.newIntent(tag(CLOCK, "42"));
            awaitRequests("POST", "clocking/new.json", sent + 1);
            clock.newIntent(tag(USER, "41"));
            awaitRequests("POST", "clocking/update.json", sent + 1);

            assertTrue(text(clock, R.id.instructions).contains("Thabo Mokoena, Day guard"));
            // Reads the row this pass created, not the first one, by using the count taken before
            // the taps.
            JSONObject row = server.table("clockings").getJSONObject(sent);
            assertEquals(direction, row.getString("direction"));
            assertEquals("42", row.getString("tag_id"));
            assertEquals("41", row.getString("user_tag_id"));
        }
    }

    @Test
    public void photoUploadThatFailsWhileTheNetworkIsUpShowsTheError() throws Exception {
        Config.CLOCKING_PHOTO_IN = true;
        Robolectric.setupContentProvider(PicassoProvider.class); // as the app's manifest starts it
        ActivityController<ClockActivity> clock = start(ClockActivity.class, "in");
        clock.newIntent(tag(CLOCK, "42"));
        awaitRequests("POST", "clocking/new.json", 1);
        clock.newIntent(tag(USER, "41"));
        awaitRequests("POST", "clocking/update.json", 1);
        clock.get().findViewById(R.id.take_photo).performClick();
        // Answers the camera request as if a photo were taken; the temp file exists but is empty.
        shadowOf(clock.get()).receiveResult(shadowOf(clock.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", File.createTempFile("clock", ".jpg").getAbsolutePath()));

        Config.BASE_URL = "http://127.0.0.1:9/"; // the server is out of reach; the device still has a network
        clock.get().findViewById(R.id.submit).performClick();
        await(() -> text(clock, R.id.txtDebug).equals(context.getString(R.string.record_creation)));
    }

    @Test
    public void offlineClockingIsStoredAndSentLater() throws Exception {
        // The device's tag data is fetched while still online, so the name shown for tag 41 after
        // going offline can only come from local data.
        new NfcController(context).refresh();
        awaitRequests("GET", "api/v2/device/nfc-device.json", 1);
        // Kept so the server can be reached again once the offline part is done.
        String serverUrl = Config.BASE_URL;
        goOffline();
        ActivityController<ClockActivity> clock = start(ClockActivity.class, "in");

        clock.newIntent(tag(CLOCK, "42"));
        // Offline, no request is made, so the test waits for the local row instead.
        await(() -> count("clocking", "clock_tag_id = 42") == 1);
        clock.newIntent(tag(USER, "41"));
        await(() -> count("clocking", "user_tag_id = 41") == 1);
        assertTrue(text(clock, R.id.instructions).contains("Thabo Mokoena"));

        Config.BASE_URL = serverUrl;
        try (ClockingController clockings = new ClockingController(context)) {
            // Each process() pass is awaited for one more stage: the first reaches new.json and
            // the second update.json, the same order as online.
            clockings.process();
            awaitRequests("POST", "clocking/new.json", 1);
            clockings.process();
            awaitRequests("POST", "clocking/update.json", 1);
        }
        JSONObject row = server.table("clockings").getJSONObject(0);
        assertEquals("42", row.getString("tag_id"));
        assertEquals("41", row.getString("user_tag_id"));
        assertEquals("in", row.getString("direction"));
    }

    @Test
    public void unknownUserTagIsRefusedAndTheNextTagClocks() throws Exception {
        ActivityController<ClockActivity> clock = start(ClockActivity.class, "in");
        clock.newIntent(tag(CLOCK, "42"));
        awaitRequests("POST", "clocking/new.json", 1);

        clock.newIntent(tag(USER, "99"));
        // An unknown user tag is still posted and refused by the server, and nothing is kept
        // locally, as the next two asserts check.
        awaitRequests("POST", "clocking/update.json", 1);
        assertEquals(context.getString(R.string.unknown_tag), text(clock, R.id.txtDebug));
        assertEquals(0, count("clocking", null));

        clock.newIntent(tag(USER, "41"));
        // The same clock session takes the next user tag without a new clock tap, so the second
        // update lands on row 0.
        awaitRequests("POST", "clocking/update.json", 2);
        assertEquals("41", server.table("clockings").getJSONObject(0).getString("user_tag_id"));
    }

    @Test
    public void failedBiometricVerifyStartsOverSoTheClockTagCanBeTappedAgain() throws Exception {
        Config.CLOCKING_PRO_LICENSE = Config.CLOCKING_USE_BIOMETRICS = true;
        ActivityController<ClockActivity> clock = start(ClockActivity.class, "in");
        clock.newIntent(tag(CLOCK, "42"));
        awaitRequests("POST", "clocking/new.json", 1);

        String serverUrl = Config.BASE_URL;
        // With the server unreachable, the biometric verification cannot succeed, which drives the
        // start-over path.
        Config.BASE_URL = "http://127.0.0.1:9/";
        clock.newIntent(tag(USER, "41"));
        await(() -> text(clock, R.id.instructions).equals(context.getString(R.string.verification_failed_start_over)));

        Config.BASE_URL = serverUrl;
        // After starting over, the clock tag is accepted again: a second new.json post, and the
        // prompt asks for the user card in the same direction.
        clock.newIntent(tag(CLOCK, "42"));
        awaitRequests("POST", "clocking/new.json", 2);
        assertEquals(context.getString(R.string.tap_user_card, "in"), text(clock, R.id.instructions));
    }

    @Test
    public void userTagBeforeClockTagIsRefused() throws Exception {
        ActivityController<ClockActivity> clock = start(ClockActivity.class, "out");
        clock.newIntent(tag(USER, "41"));
        // settle() lets any pending work run, so the absence of a post is not just a check made
        // too early.
        settle();
        assertEquals(context.getString(R.string.clock_tag_first), text(clock, R.id.txtDebug));
        assertEquals(0, server.requests("POST", "clocking/new.json").size());
    }

    @Test
    public void strictClockingSendsBothTagsInOnePost() throws Exception {
        new NfcController(context).refresh();
        awaitRequests("GET", "api/v2/device/nfc-device.json", 1);
        ActivityController<StrictClockActivity> clock = start(StrictClockActivity.class, "out");

        clock.newIntent(tag(CLOCK, "42"));
        // No await between the taps: the strict screen holds the clock tag and posts once, after
        // both are in.
        clock.newIntent(tag(USER, "41"));
        awaitRequests("POST", "api/v3/clocking-strict", 1);

        JSONObject row = server.table("strict_clockings").getJSONObject(0);
        assertEquals("42", row.getString("clock_tag_id"));
        assertEquals("41", row.getString("user_tag_id"));
        assertEquals("out", row.getString("direction"));
        assertTrue(text(clock, R.id.instructions).contains("Thabo Mokoena"));
    }

    @Test
    public void strictClockingWithoutDirectionAsksForIt() {
        ActivityController<StrictClockActivity> clock = start(StrictClockActivity.class, null);
        // Without a direction, the strict screen at once launches another screen, which carries
        // the handle "Clock".
        Intent next = org.robolectric.Shadows.shadowOf(clock.get()).getNextStartedActivity();
        assertEquals("Clock", next.getStringExtra("handle"));
    }
}
