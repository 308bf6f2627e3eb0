/*
 * Drives GetSignatureActivity by dispatching touch events straight to its SignaturePad. The
 * question text must appear above the pad. A drawn stroke must be saved as a PNG whose path comes
 * back in "fileList" behind a "signature:" prefix. An untouched pad must be refused with a toast.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class GetSignatureActivityTest {

    /**
     * Only the question text is passed, so the activity has to run with no other extras.
     */
    private static GetSignatureActivity start() {
        // as SignatureFragment asks for a signature
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), GetSignatureActivity.class);
        intent.putExtra("questionText", "Driver's signature");
        // visible() attaches the window so the pad is laid out before it receives touches.
        return Robolectric.buildActivity(GetSignatureActivity.class, intent).setup().visible().get();
    }

    @Test
    public void signatureIsSavedAsAPngInTheFileList() {
        GetSignatureActivity activity = start();
        assertEquals("Driver's signature", ((TextView) activity.findViewById(R.id.signature_question)).getText().toString());
        SignaturePad pad = activity.findViewById(R.id.signature_pad);
        // One down-move-move-up gesture from (10,10) to (150,50), with event times 0, 20, 40 and
        // 60 ms after t, so the pad holds a drawn path.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 150, 50, 0));

        activity.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The value is "signature:" followed by a file path; cutting off the prefix by its length
        // (10 characters) leaves the path.
        String fileList = shadowOf(activity).getResultIntent().getStringExtra("fileList");
        assertTrue(fileList.startsWith("signature:"));
        File png = new File(fileList.substring("signature:".length()));
        // The .png suffix and a non-zero length show the bitmap was really written.
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
    }

    @Test
    public void emptyPadIsNotSaved() {
        // No touch events, so the pad stays empty.
        GetSignatureActivity activity = start();

        activity.findViewById(R.id.save_button).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.signature_required), ShadowToast.getTextOfLatestToast());
    }
}
