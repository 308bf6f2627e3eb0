/*
 * VoiceNoteActivity records through its record and stop buttons. Save returns the recording's path
 * under "voiceNotePath", inside the app's files directory with an .m4a suffix. Saving before
 * anything was recorded is refused with a toast, and the activity stays open.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteActivityTest {

    private static VoiceNoteActivity start() {
        Application app = ApplicationProvider.getApplicationContext();
        // Granted before the activity is built, so the permission is in place for any check made
        // during setup.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // as IncidentReportActivity and VoiceNoteFragment start it: no extras
        return Robolectric.buildActivity(VoiceNoteActivity.class, new Intent(app, VoiceNoteActivity.class)).setup().get();
    }

    @Test
    public void recordedNoteIsReturnedByItsPath() {
        VoiceNoteActivity activity = start();

        activity.findViewById(R.id.record_button).performClick();
        // Save stays disabled while recording is in progress.
        assertFalse(activity.findViewById(R.id.save_button).isEnabled());
        activity.findViewById(R.id.stop_button).performClick();
        // Stop must come before save for the recording to be returned.
        activity.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("voiceNotePath");
        assertTrue(path.startsWith(activity.getFilesDir().getAbsolutePath()) && path.endsWith(".m4a"));
    }

    @Test
    public void nothingRecordedCannotBeSaved() {
        VoiceNoteActivity activity = start();

        // Nothing was recorded, so save shows a toast instead of returning a path.
        activity.findViewById(R.id.save_button).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.record_voice_note_first), ShadowToast.getTextOfLatestToast());
    }
}
