/*
 * Records with VideoActivity under Robolectric, advancing the main looper's clock by hand, and
 * checks the database row and subtitle file a recording leaves. The first test follows a recording
 * from the pending row through VideoController.process to the upload seen by the inherited server;
 * the second checks that cancelling removes both. Each test allows recordings of up to ten
 * minutes.
 */
package za.co.brireria.vac.module.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.VideoController;
import za.co.brireria.vac.module.ServerScreenTest;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest extends ServerScreenTest {

    @Before
    public void tenMinutes() {
        Config.VIDEO_MAX_MINUTES = 10;
    }

    @Test
    public void recordingIsQueuedWithItsSubtitlesThenUploaded() throws Exception {
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
        screen.findViewById(R.id.startStopButton).performClick();
        // Advancing 61 seconds of looper time gives the screen one subtitle cue per elapsed
        // second; cue 60 covers 00:00:59 to 00:01:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        screen.findViewById(R.id.startStopButton).performClick();

        assertTrue(screen.isFinishing());
        String video = value("video", "filename", "status = 'pending'");
        String subtitles = value("video", "subtitle_filename", "status = 'pending'");
        String srt = new String(Files.readAllBytes(new File(subtitles).toPath()), StandardCharsets.UTF_8);
        // Each cue is its number, then start --> end as hours:minutes:seconds,milliseconds.
        assertTrue(srt.startsWith("1\n00:00:00,000 --> 00:00:01,000\n"));
        assertTrue(srt.contains("\n60\n00:00:59,000 --> 00:01:00,000\n"));

        // Four bytes are written to the video file so that process has a file with content to
        // upload.
        Files.write(new File(video).toPath(), new byte[]{0, 0, 0, 24}); // what the camera recorded
        try (VideoController videos = new VideoController(context)) {
            videos.process();
            // Waits until the server has seen one POST to api/v3/video before the controller is
            // closed.
            awaitRequests("POST", "api/v3/video", 1);
        }
        JSONObject sent = server.table("videos").getJSONObject(0);
        // The upload counts two files, the video and its subtitles, and a duration of at least the
        // 60 seconds recorded; the video row is gone afterwards.
        assertEquals(2, sent.getInt("files"));
        assertTrue(sent.getInt("duration") >= 60);
        assertEquals(0, count("video", null));
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
        screen.findViewById(R.id.startStopButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        screen.findViewById(R.id.cancelButton).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(0, count("video", null));
        // listFiles gives null when the folder does not exist, which counts as no files.
        File[] subtitles = screen.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals(0, subtitles == null ? 0 : subtitles.length);
    }
}
