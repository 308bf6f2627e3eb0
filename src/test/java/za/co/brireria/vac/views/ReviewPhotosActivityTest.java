/*
 * Drives ReviewPhotosActivity under Robolectric with real empty files in the app's files
 * directory, passed in as a comma-joined list of "photo:"-prefixed absolute paths. Each test
 * clicks a row's delete button in photo_list, then either confirms with done_button or presses
 * back, and checks the result code, the returned extras and which files remain on disk.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class ReviewPhotosActivityTest {

    @Test
    public void deletingAPhotoReturnsTheRestAndTheirCount() throws Exception {
        File dir = ApplicationProvider.getApplicationContext().getFilesDir();
        File first = new File(dir, "first.jpg");
        File second = new File(dir, "second.jpg");
        // The && short-circuits, so if the first file already exists, createNewFile returns false
        // and the second file is never created.
        assertTrue(first.createNewFile() && second.createNewFile());

        // as PhotoFragment sends its answer's photos for review
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ReviewPhotosActivity.class);
        // Two entries in "photo:path,photo:path" form, which is why photo_list is expected to hold
        // two rows.
        intent.putExtra("fileList", "photo:" + first.getAbsolutePath() + ",photo:" + second.getAbsolutePath());
        // Not changed by the review; it is expected back unchanged in the result.
        intent.putExtra("cameraFacing", "Back");
        // setup() runs the activity through create, start and resume, so its views exist before
        // findViewById.
        ReviewPhotosActivity activity = Robolectric.buildActivity(ReviewPhotosActivity.class, intent).setup().get();

        LinearLayout list = activity.findViewById(R.id.photo_list);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        assertEquals(1, list.getChildCount());
        activity.findViewById(R.id.done_button).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(result.getBooleanExtra("reviewComplete", false));
        // With row 0 deleted, only the second entry remains, in the same prefixed form and with no
        // trailing comma.
        assertEquals("photo:" + second.getAbsolutePath(), result.getStringExtra("fileList"));
        assertEquals(1, result.getIntExtra("fileCount", -1));
        assertEquals("Back", result.getStringExtra("cameraFacing"));
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void backAfterDeletingKeepsTheFileTheCallerStillLists() throws Exception {
        File photo = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "kept.jpg");
        assertTrue(photo.createNewFile());
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ReviewPhotosActivity.class);
        intent.putExtra("fileList", "photo:" + photo.getAbsolutePath());
        ReviewPhotosActivity activity = Robolectric.buildActivity(ReviewPhotosActivity.class, intent).setup().get();

        ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(0).findViewById(R.id.delete_button).performClick();
        // Backing out cancels, and the file the delete click targeted must still exist, since the
        // caller's list still names it.
        activity.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(photo.exists());
    }
}
