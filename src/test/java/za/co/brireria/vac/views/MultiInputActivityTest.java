/*
 * Covers the three ways MultiInputActivity produces an answer under "inputText": text typed before
 * submit, a barcode returned by ScanWrapperActivity, and the option text of a known NFC location
 * tag. The activity is always started with no extras, the way its callers start it.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import za.co.brireria.vac.R;
import za.co.brireria.vac.device.ScanWrapperActivity;

@RunWith(RobolectricTestRunner.class)
public class MultiInputActivityTest {

    /**
     * Returns the controller rather than the activity so tests can deliver newIntent calls.
     */
    private static ActivityController<MultiInputActivity> start() {
        // as IncidentReportActivity and DoChecklistActivity start it: no extras
        return Robolectric.buildActivity(MultiInputActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), MultiInputActivity.class)).setup();
    }

    @Test
    public void typedAnswerIsReturned() {
        MultiInputActivity activity = start().get();

        ((EditText) activity.findViewById(R.id.input_edit_text)).setText("Broken window at gate 2");
        // Submit returns the typed text unchanged.
        activity.findViewById(R.id.submit_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Broken window at gate 2", shadowOf(activity).getResultIntent().getStringExtra("inputText"));
    }

    @Test
    public void scannedCodeIsReturned() {
        MultiInputActivity activity = start().get();
        // The scan button starts ScanWrapperActivity for a result; getNextStartedActivityForResult
        // gives back that intent.
        activity.findViewById(R.id.scan_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ScanWrapperActivity.class.getName(), scan.getComponent().getClassName());

        // receiveResult matches the request by its intent and feeds the "barcode" extra back as
        // the scanner's answer.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "6001234567890"));

        assertEquals("6001234567890", shadow.getResultIntent().getStringExtra("inputText"));
    }

    @Test
    public void tagGivesItsOptionTextAndAnUnknownTagKeepsTheScreen() {
        // Row id 4 with the option text as its name and empty notes.
        NfcTags.known(ApplicationProvider.getApplicationContext(), 4, "Fire extinguisher checked", "");
        ActivityController<MultiInputActivity> controller = start();

        // Id 99 has no row, so a toast appears and the activity stays open.
        controller.newIntent(NfcTags.tag("application/vnd.instacom.location_id", "99"));
        assertFalse(controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.tag_not_found), ShadowToast.getTextOfLatestToast());

        // The same controller delivers the second tag to the same instance after the refusal, and
        // the row's name becomes the answer.
        controller.newIntent(NfcTags.tag("application/vnd.instacom.location_id", "4"));
        assertEquals("Fire extinguisher checked", shadowOf(controller.get()).getResultIntent().getStringExtra("inputText"));
    }
}
