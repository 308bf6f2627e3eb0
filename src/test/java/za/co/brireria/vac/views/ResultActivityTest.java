/*
 * ResultActivity shows the message and a status icon chosen by the "state" extra: "warn" gives the
 * warning drawable and "failure" gives the error drawable. The exit button finishes the activity.
 * With the "autoExit" extra it finishes on its own after a delay on the main looper, which the two
 * idle steps place after four seconds and no later than six.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * Builds the start intent with a state, a message and the module "vac".
     */
    private static Intent result(String state, String message) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ResultActivity.class);
        intent.putExtra("state", state);
        intent.putExtra("message", message);
        intent.putExtra("module", "vac");
        return intent;
    }

    @Test
    public void warnShowsTheMessageWithTheWarningAndExitCloses() {
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, result("warn", "Vehicle not on the list")).setup().get();

        assertEquals("Vehicle not on the list", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // getCreatedFromResId tells which resource the displayed drawable was loaded from.
        assertEquals(R.drawable.warning, shadowOf(((ImageView) activity.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failureShowsTheErrorAndAutoExitClosesAfterFiveSeconds() {
        Intent intent = result("failure", "Server unreachable");
        intent.putExtra("autoExit", true);
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();

        assertEquals(R.drawable.error, shadowOf(((ImageView) activity.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        // The paused main looper advances by virtual time: the activity is still open after 4 s,
        // closed after 2 s more (6 s in total), so the delay falls in (4 s, 6 s].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }
}
