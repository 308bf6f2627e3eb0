/*
 * Runs a patrol through its life under Robolectric against the test server. dueNow() rewrites the
 * first server schedule so it is due at the current minute on every day. scheduleAndRun() fetches
 * the schedules and lets PatrolManager create and post one instance. acceptFromAlarm() follows the
 * alarm notification through AlertActivity and PatrolStartingActivity to DoPatrolActivity. Tests
 * then tap location tags, run PatrolManager again to upload, and compare the local patrol tables
 * with the server's patrol_instances and patrol_instance_tags. Patrol flags in Config are static,
 * so @Before and @After set and clear them.
 */
package za.co.brireria.vac.module.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.PatrolInstanceController;
import za.co.brireria.vac.controller.PatrolScheduleController;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.module.ServerScreenTest;
import za.co.brireria.vac.service.AlertSoundService;
import za.co.brireria.vac.service.PatrolManager;
import za.co.brireria.vac.views.AlertActivity;

/** Perimeter patrol (data.json): ordered, tag 42 due at the start, tag 43 fifteen minutes later, 5 minutes either side. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest extends ServerScreenTest {

    /**
     * MIME type passed to tag() to mark a tap as a patrol location tag.
     */
    private static final String LOCATION = "application/vnd.instacom.location_id";

    @Before
    public void dueNow() throws Exception {
        Config.PATROL_LICENSE = true;
        // Guard patrol, voice prompts and strict timing are off, so only the plain ordered flow
        // runs unless a test turns strict timing on.
        Config.STAFF_MODULE_GUARD_PATROL = Config.PATROL_VOICE_PROMPT = Config.PATROL_STRICT_TOLERANCE = false;
        // Gives every media source a default MediaInfo, so the shadow player accepts whatever
        // alarm sound the screens load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Formats the current time with a fixed locale so the HH:mm string does not depend on the
        // machine's settings.
        String now = new SimpleDateFormat("HH:mm", Locale.UK).format(new Date());
        JSONObject schedule = server.data("data").getJSONArray("patrol_schedules").getJSONObject(0);
        // First and last patrol both at the current minute, with frequency 0, make a single patrol
        // due now.
        schedule.put("first_patrol", now).put("last_patrol", now).put("frequency", 0);
        // Every weekday is switched on so the schedule is due whichever day the test runs.
        for (String day : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            schedule.put(day, 1);
        }
    }

    @After
    public void unlicensed() {
        Config.PATROL_LICENSE = false;
        Config.PATROL_STRICT_TOLERANCE = false;
    }

    /** The schedules as the patrol configuration fetches them, then one background pass. */
    private void scheduleAndRun() throws Exception {
        new PatrolScheduleController(context).getSchedules();
        awaitRequests("GET", "api/v2/patrol", 1);
        // One background pass turns the due schedule into a local instance and posts it to the
        // server.
        new PatrolManager(context).runPatrols();
        awaitRequests("POST", "api/v2/patrol-instance", 1);
    }

    /** From the alarm's notification to the patrol screen, accepting on the way. */
    private ActivityController<DoPatrolActivity> acceptFromAlarm() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The first notification is the alarm. Its full-screen PendingIntent is unwrapped to the
        // saved intent so the alert screen can be built by hand.
        Notification alarm = shadowOf(manager).getAllNotifications().get(0);
        Intent alert = shadowOf(alarm.fullScreenIntent).getSavedIntent();
        Activity alertScreen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        Intent starting = shadowOf(alertScreen).getNextStartedActivity();
        assertEquals(PatrolStartingActivity.class.getName(), starting.getComponent().getClassName());

        Activity startingScreen = Robolectric.buildActivity(PatrolStartingActivity.class, starting).setup().get();
        startingScreen.findViewById(R.id.acceptButton).performClick();
        // Accepting sends the status to the server with a PUT before the patrol screen starts.
        awaitRequests("PUT", "api/v2/patrol-instance", 1);
        Intent patrol = shadowOf(startingScreen).getNextStartedActivity();
        assertEquals(DoPatrolActivity.class.getName(), patrol.getComponent().getClassName());
        return Robolectric.buildActivity(DoPatrolActivity.class, patrol).setup();
    }

    /** The patrol screen refuses a tag read within 5 s of the last one, by the wall clock. */
    private static void later(int seconds) throws InterruptedException {
        // Both clocks must move: the sleep moves the wall clock that the tag gap is measured on,
        // and idleFor runs main-looper work posted with delays.
        Thread.sleep(seconds * 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String status(ActivityController<DoPatrolActivity> patrol) {
        return ((TextView) patrol.get().findViewById(R.id.textviewStatus)).getText().toString();
    }

    @Test
    public void dueScheduleBecomesOneInstanceWithItsAlarm() throws Exception {
        scheduleAndRun();
        // A second pass at the same minute must not create a second instance or a second server
        // row.
        new PatrolManager(context).runPatrols();

        assertEquals(1, count("patrol_instance", "status = 'Received' AND remote_id > 0"));
        assertEquals(1, server.table("patrol_instances").length());
        assertEquals("71", server.table("patrol_instances").getJSONObject(0).getString("patrol_id"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The alarm also starts the sound service along with the notification.
        assertEquals(AlertSoundService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void acceptedPatrolTaggedInOrderEndsCompletedOnTheServer() throws Exception {
        scheduleAndRun();
        ActivityController<DoPatrolActivity> patrol = acceptFromAlarm();
        assertEquals("Accepted", server.table("patrol_instances").getJSONObject(0).getString("status"));

        // Each tap comes six seconds after the last event, one second past the five-second gap the
        // screen enforces.
        later(6);
        patrol.newIntent(tag(LOCATION, "42"));
        later(6);
        patrol.newIntent(tag(LOCATION, "43"));
        // Tagging the last location completes the patrol, returns to the main screen and marks the
        // instance Completed locally.
        Intent main = shadowOf(patrol.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, count("patrol_instance", "status = 'Completed'"));

        // The first pass uploads both tags. The second reports the completed status, which arrives
        // asynchronously, hence the polling.
        new PatrolManager(context).runPatrols();
        awaitRequests("POST", "api/v2/patrol-instance-tag", 2);
        new PatrolManager(context).runPatrols();
        await(() -> {
            try {
                return "Completed".equals(server.table("patrol_instances").getJSONObject(0).getString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        // both tags reach the server; their uploads run at once, so in either order
        JSONArray tags = server.table("patrol_instance_tags");
        assertEquals(2, tags.length());
        assertEquals(Set.of("42", "43"), Set.of(tags.getJSONObject(0).getString("tag_id"), tags.getJSONObject(1).getString("tag_id")));
        // The local row records that the server now holds the Completed status.
        assertEquals(1, count("patrol_instance", "remote_status = 'Completed'"));
    }

    @Test
    public void wrongOrEarlyTagIsRefusedWithItsReason() throws Exception {
        scheduleAndRun();
        ActivityController<DoPatrolActivity> patrol = acceptFromAlarm();

        later(6);
        // In an ordered patrol, tag 43 before tag 42 is refused as the wrong tag.
        patrol.newIntent(tag(LOCATION, "43"));
        assertEquals(context.getString(R.string.incorrect_tag), status(patrol));
        Config.PATROL_STRICT_TOLERANCE = true; // tag 43 is due 15 minutes after tag 42
        later(6);
        // Under strict timing, tag 42 is taken and tag 43 follows about 6 s later. Tag 43 is due
        // 15 minutes after tag 42, give or take 5 minutes, so only a read between 10 and 20
        // minutes counts, and this one is refused as out of sequence.
        patrol.newIntent(tag(LOCATION, "42"));
        later(6);
        patrol.newIntent(tag(LOCATION, "43"));
        assertEquals(context.getString(R.string.OutOfSequenceTagging), status(patrol));
        // Only tag 42 was kept, and the patrol screen stays open for further taps.
        assertEquals(1, count("patrol_instance_tag", null));
        assertFalse(patrol.get().isFinishing());
    }

    @Test
    public void listOpensTheOnlyActivePatrolAtOnce() throws Exception {
        scheduleAndRun();
        try (PatrolInstanceController instances = new PatrolInstanceController(context)) {
            // A finished instance of the same patrol 71 is added, so the list holds one completed
            // and one active instance.
            PatrolInstance done = new PatrolInstance();
            done.setPatrolId(71);
            done.setEndTime("2020-01-01 10:00");
            // create() returns a long row id, which the model stores as an int.
            done.setId((int) instances.create(done));
            instances.updateStatus(done, "Completed", "");
        }

        Activity list = Robolectric.buildActivity(PatrolListActivity.class).setup().get();

        // With only one active instance, the list skips itself and opens its starting screen at
        // once, leaving the completed one untouched.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PatrolStartingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, count("patrol_instance", "status = 'Completed'"));
    }

    /** The only instance of the due schedule, on its alarm screen as the alert opens it. */
    private ActivityController<PatrolStartingActivity> startingScreen(boolean alreadyAccepted) throws Exception {
        try (PatrolInstanceController instances = new PatrolInstanceController(context)) {
            // The first stored instance is the one scheduleAndRun() created. alreadyAccepted tells
            // the screen whether acceptance happened before it opened.
            long id = instances.getAll().get(0).getId();
            return Robolectric.buildActivity(PatrolStartingActivity.class, new Intent()
                    .putExtra("patrolInstanceId", id).putExtra("alreadyAccepted", alreadyAccepted)).setup();
        }
    }

    @Test
    public void acceptingBeforeTheAlarmStartsKeepsItSilent() throws Exception {
        scheduleAndRun();
        PatrolStartingActivity screen = startingScreen(false).get();
        screen.findViewById(R.id.acceptButton).performClick();
        // One second of looper time lets any delayed alarm start run. The private mediaPlayer
        // field staying null shows no sound was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(ReflectionHelpers.getField(screen, "mediaPlayer"));
    }

    @Test
    public void patrolExpiredBeforeTheStaffLoginReturnsIsNotAccepted() throws Exception {
        scheduleAndRun();
        try (PatrolInstanceController instances = new PatrolInstanceController(context)) {
            // Setting an end time long past makes the instance expired while still Received.
            instances.updateStatus(instances.getAll().get(0), "Received", "2020-01-01 10:00");
        }
        PatrolStartingActivity screen = startingScreen(true).get();
        // The sleep gives background work time to finish, and idle() then runs what it posted to
        // the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(1, count("patrol_instance", "status = 'Missed'"));
        // An expired patrol is marked Missed locally and never sends the acceptance PUT.
        assertTrue(server.requests("PUT", "api/v2/patrol-instance").isEmpty());
    }

    @Test
    public void patrolPastItsEndIsMissed() throws Exception {
        scheduleAndRun();
        try (PatrolInstanceController instances = new PatrolInstanceController(context)) {
            PatrolInstance pi = instances.getAll().get(0);
            // An end time long past makes the next background pass treat the instance as expired.
            instances.updateStatus(pi, "Received", "2020-01-01 10:00");
        }
        new PatrolManager(context).runPatrols();
        await(() -> {
            try {
                return "Missed".equals(server.table("patrol_instances").getJSONObject(0).getString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, count("patrol_instance", "status = 'Missed'"));
        // A missed patrol reports its status without uploading any tag reads.
        assertTrue(server.requests("POST", "api/v2/patrol-instance-tag").isEmpty());
    }
}
