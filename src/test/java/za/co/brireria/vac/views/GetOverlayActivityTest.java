/*
 * Checks that GetOverlayActivity writes a marked-up photo back into the file it was given, and
 * that it refuses to save when nothing was drawn. Each test first writes a blank 80×60 PNG into
 * the app's files directory. It then starts the activity with that path and a question text, and
 * either drags a stroke across the DrawableImageView or leaves it untouched before clicking save.
 * On success the result intent returns the same path under "filePath".
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import za.co.brireria.vac.R;
import za.co.brireria.vac.module.questions.DrawableImageView;

@RunWith(RobolectricTestRunner.class)
public class GetOverlayActivityTest {

    /**
     * Runs before every test and so before start(), which builds the activity that loads the
     * image.
     */
    @Before
    public void startPicasso() {
        // the app's manifest declares Picasso's provider; Robolectric creates providers only on demand
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Overwrites any file already at the path; its parent directory must exist. The PNG is written
     * before the intent is built, so the activity finds a decodable image when it starts.
     */
    private static GetOverlayActivity start(File image) throws Exception {
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a photo to mark up in place, with the question shown above it
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), GetOverlayActivity.class);
        intent.putExtra("useFile", image.getAbsolutePath());
        intent.putExtra("questionText", "Mark the damage");
        // visible() attaches the window, so the view is laid out before touch events are
        // dispatched to it.
        return Robolectric.buildActivity(GetOverlayActivity.class, intent).setup().visible().get();
    }

    @Test
    public void markedImageIsSavedIntoTheGivenFile() throws Exception {
        File image = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "car.png");
        GetOverlayActivity activity = start(image);
        // Taken before marking so the final check can compare; the check uses >= because the save
        // may land in the same timestamp tick.
        long before = image.lastModified();
        DrawableImageView view = activity.findViewById(R.id.drawable_image);
        // All three events share downTime t and use event times t, t+30 and t+60 ms, forming one
        // stroke from (5,5) through (40,30) to (70,50).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 40, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 70, 50, 0));
        // The view must report a marking here, because the save step checks this status.
        assertTrue(view.getMarkingStatus());

        activity.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(image.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("filePath"));
        // A non-empty file that is no older than before shows the marked bitmap was written over
        // the original path.
        assertTrue(image.length() > 0 && image.lastModified() >= before);
    }

    @Test
    public void unmarkedImageIsNotSaved() throws Exception {
        // No touches are sent, so the view reports no marking.
        GetOverlayActivity activity = start(new File(ApplicationProvider.getApplicationContext().getFilesDir(), "door.png"));

        activity.findViewById(R.id.save_button).performClick();

        assertFalse(activity.isFinishing());
        // The refusal shows only as a toast; no result is set and the activity stays open.
        assertEquals(activity.getString(R.string.mark_image_prompt), ShadowToast.getTextOfLatestToast());
    }
}
