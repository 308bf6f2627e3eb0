/*
 * Tests the last sync steps, video, offline location and clocking uploads, against the local
 * server using the ServerTestBase helpers. Each test creates rows through a controller, runs
 * process(), and waits on local database state or on server requests. Refused or unreachable sends
 * leave rows stored for a later pass. Videos are deleted on success and marked failed on refusal,
 * offline fixes go up in one batch PUT, and clockings move through create, tag update and removal
 * over successive passes.
 */
package za.co.brireria.vac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.Clocking;
import za.co.brireria.vac.model.OfflineTracking;
import za.co.brireria.vac.model.VideoModel;

/**
 * The sync job's last steps (BackgroundTasks): videos, offline location fixes and clockings go to the stand-in
 * server; what the server refuses stays stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUploadTest extends ServerTestBase {

    /**
     * Writes a small temporary video file and subtitle file so the upload has two real files.
     * Returns the pending row's local id.
     */
    private long video(VideoController videos) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        File subtitles = File.createTempFile("video", ".srt");
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24});
        Files.write(subtitles.toPath(), "1\n00:00:00 --> 00:00:01\nGate\n".getBytes());
        VideoModel video = new VideoModel();
        video.setFilename(file.getAbsolutePath());
        video.setSubtitleFilename(subtitles.getAbsolutePath());
        video.setCreatedDate("2026-12-14 10:15:00");
        video.setQuality("720p");
        video.setDuration(12);
        video.setStatus("pending");
        return videos.create(video);
    }

    @Test
    public void videoIsUploadedWithItsSubtitlesAndAFailedOneKept() throws Exception {
        VideoController videos = new VideoController(context);
        video(videos);
        videos.process();
        await(() -> count("video", null) == 0);
        // Two files arrive on the server: the video and its subtitles.
        assertEquals(2, sent("videos").getInt("files"));
        assertEquals("720p", sent("videos").getString("quality"));

        long failed = video(videos);
        // While logged out the upload is refused, and the row is kept with status "failed" instead
        // of being deleted.
        logOut();
        videos.process();
        await(() -> "failed".equals(value("video", "status", "id = ?", String.valueOf(failed))));
    }

    @Test
    public void videoLeftUploadingWhenTheAppDiedIsUploadedOnTheNextStart() throws Exception {
        VideoController videos = new VideoController(context);
        long id = video(videos);
        // Forces the row into "uploading", as if the app had died mid-upload. try-with-resources
        // closes the database helper.
        try (InstacomDB db = new InstacomDB(context)) {
            ContentValues uploading = new ContentValues();
            uploading.put("status", "uploading");
            db.getWritableDatabase().update("video", uploading, "id = ?", new String[]{String.valueOf(id)});
        }
        // the app starts again: VideoController's statics are those of a new process
        ReflectionHelpers.<AtomicBoolean>getStaticField(VideoController.class, "staleUploadsReset").set(false);

        // With the reset flag false again, this pass must treat the uploading row as stale and
        // upload and delete it like a pending one.
        videos.process();
        await(() -> count("video", null) == 0);
        assertEquals("720p", sent("videos").getString("quality"));
    }

    @Test
    public void offlineFixesAreSentInOneBatchAndKeptWhenRefused() throws Exception {
        OfflineTrackingController tracking = new OfflineTrackingController(context);
        tracking.create(new OfflineTracking("2026-12-14 10:00:00", "Track", "-26.1", "28.0", 80, 0));
        tracking.create(new OfflineTracking("2026-12-14 10:01:00", "Track", "-26.2", "28.1", 79, 1));

        logOut();
        tracking.process();
        // The batch is refused while logged out, so both fixes stay pending.
        awaitRequests("PUT", "api/device.json", 1);
        assertEquals(2, tracking.getPendingCount());

        logIn();
        tracking.process();
        await(() -> tracking.getPendingCount() == 0);
        // Both fixes go in a single request marked batch-locations, and the last fix's latitude is
        // the latest stored.
        assertEquals(2, server.table("locations").length());
        assertEquals("-26.2", sent("locations").getString("lat"));
        assertEquals("batch-locations", server.last("PUT", "api/device.json").param("task"));
    }

    @Test
    public void clockingIsCreatedThenTaggedThenRemoved() throws Exception {
        ClockingController clockings = new ClockingController(context);
        Clocking clocking = new Clocking();
        clocking.setCreatedDate("2026-12-14 06:00:00");
        clocking.setClockId(42);
        clocking.setUserId(41);
        clocking.setDirection("in");
        long id = clockings.create(clocking);

        // First pass creates the clocking remotely: device_local_id is the model's UUID and tag_id
        // comes from clock id 42.
        clockings.process();
        await(() -> clockings.getClockingById(String.valueOf(id)).getRemoteId() > 0);
        assertEquals(clocking.getUuid(), sent("clockings").getString("device_local_id"));
        assertEquals("42", sent("clockings").getString("tag_id"));

        // Second pass sends the user tag 41 and marks the row completed; the third pass deletes it
        // after an update request.
        clockings.process();
        await(() -> "completed".equals(clockings.getClockingById(String.valueOf(id)).getStatus()));
        assertEquals("41", sent("clockings").getString("user_tag_id"));
        clockings.process();
        assertEquals(0, count("clocking", null));
        assertFalse(server.requests("POST", "clocking/update.json").isEmpty());
    }

    @Test
    public void clockingNotSentWhileTheServerIsUnreachableIsSentOnALaterPass() throws Exception {
        ClockingController clockings = new ClockingController(context);
        Clocking clocking = new Clocking();
        clocking.setCreatedDate("2026-12-14 06:00:00");
        clocking.setClockId(42);
        clocking.setDirection("in");
        long id = clockings.create(clocking);

        // Points at a loopback port with no server, so every request fails to connect.
        za.co.brireria.vac.Config.BASE_URL = "http://127.0.0.1:9/";
        clockings.process();
        // every try has failed: no request running, no answer waiting
        await(() -> AndroidNetworking.getClient().dispatcher().runningCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
        // Failed connections leave the clocking stored.
        assertEquals(1, count("clocking", null));

        // With the address restored, the next pass sends the same clocking with its original UUID.
        za.co.brireria.vac.Config.BASE_URL = server.baseUrl();
        clockings.process();
        await(() -> clockings.getClockingById(String.valueOf(id)).getRemoteId() > 0);
        assertEquals(clocking.getUuid(), sent("clockings").getString("device_local_id"));
        assertEquals("42", sent("clockings").getString("tag_id"));
    }
}
