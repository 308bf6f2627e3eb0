/*
 * Builds three device screens from explicit Intents under Robolectric and drives each one through
 * its main path. The first is a scan screen that hands a decoded code back as a string extra and
 * as UTF-8 bytes. The second is a fingerprint reader screen that opens its reader on a background
 * thread and replaces its scanner object after 3 s of looper time. The third is an enrol screen
 * that enrols a typed name and then verifies it. The two static helpers build each activity
 * through setup() and poll the main looper until work from another thread shows up.
 */
package za.co.brireria.vac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The device screens that nothing routes to, started by name as Android starts a declared screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensByNameTest {

    /**
     * The Intent names the screen's own class, so getIntent() inside it is non-null and looks like
     * a start by component; setup() then takes the activity through create, start, resume and
     * visible.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(ApplicationProvider.getApplicationContext(), type)).setup().get();
    }

    /**
     * Runs at most 500 rounds 10 ms apart, about 5 s, idling the main looper each round so work
     * posted from the reader's thread is delivered; the final assert fails the test if the
     * condition never held.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newlandReturnsTheEnginesReadOnTheScanButton() {
        NewlandScanActivity screen = start(NewlandScanActivity.class);
        // no decode runs before the trigger
        assertFalse(screen.scanner.decoded(1, "ignored"));

        // Once the scan button is pressed, the same decoded callback that refused a code before is
        // accepted and returns true.
        screen.findViewById(R.id.scan).performClick();
        assertTrue(screen.scanner.decoded(1, "N7000R-4201"));
        // Idling runs whatever the decode posted to the main looper before the finishing state and
        // the result are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("N7000R-4201", shadowOf(screen).getResultIntent().getStringExtra("barcode"));
        // The byte extra holds the same code encoded as UTF-8, so a reader of either extra gets
        // the same value.
        assertArrayEquals("N7000R-4201".getBytes(StandardCharsets.UTF_8),
                shadowOf(screen).getResultIntent().getByteArrayExtra("barcodeBytes"));
    }

    @Test
    public void biominiPowersAndOpensTheReader() throws Exception {
        BiominiInitActivity screen = start(BiominiInitActivity.class);
        // Before the reader is open, the debug view shows the initializing string.
        assertEquals(screen.getString(R.string.initializing_finger_print_scanner),
                ((TextView) screen.findViewById(R.id.debug)).getText().toString());
        idleUntil(() -> screen.currentDevice != null); // the reader is taken on a thread of its own

        // 3 s on, the reader is set up again and stays open
        b.l.f first = screen.scanner;
        // Advancing the looper clock by 3 s runs the delayed work; the scanner field must then
        // hold a different object, compared by identity, while the device stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(screen.scanner);
        assertTrue(first != screen.scanner);
        assertNotNull(screen.currentDevice);
    }

    @Test
    public void enrolScreenEnrolsTheFingerAndVerifiesIt() throws Exception {
        FingerprintEnrollActivity screen = start(FingerprintEnrollActivity.class);
        idleUntil(() -> screen.currentDevice != null); // the reader is taken on a thread of its own
        TextView status = screen.findViewById(R.id.status);

        ((EditText) screen.findViewById(R.id.editUsername)).setText("Guard One");
        // The status text is read straight after each click, so enrolment and the verify that
        // follows both finish on the main thread against the reader opened above.
        screen.findViewById(R.id.buttonEnroll).performClick();
        assertEquals("OK", status.getText().toString());

        screen.findViewById(R.id.buttonVerify).performClick();
        assertEquals("VERIFIED", status.getText().toString());
    }
}
