/*
 * Drives GetNfcActivity under Robolectric the way a caller asking for a site tag would, then hands
 * it NFC discovery intents through the controller's newIntent. A tag whose MIME type matches the
 * required type and whose id is in the local table comes back as a RESULT_OK intent with its id,
 * name and notes. A tag of another type leaves the activity open and shows a status message.
 * NfcTags builds both the tag intents and the table rows.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class GetNfcActivityTest {

    /**
     * Required MIME type passed in the start intent; a tag must carry exactly this type to be
     * accepted.
     */
    private static final String SITE_TAG = "application/vnd.instacom.site_id";

    private static ActivityController<GetNfcActivity> start() {
        // as ScanNfcFragment asks for a site tag
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), GetNfcActivity.class);
        intent.putExtra("requiredMimeType", SITE_TAG);
        // setup() runs create, start and resume, so the activity is in the foreground and ready to
        // take newIntent calls.
        return Robolectric.buildActivity(GetNfcActivity.class, intent).setup();
    }

    @Test
    public void siteTagIsReturnedWithItsNameAndNotes() {
        // Seeds the local table so id 17 resolves to a name and notes; without the row there would
        // be nothing to put in nfcName and nfcNotes.
        NfcTags.known(ApplicationProvider.getApplicationContext(), 17, "North gate", "Gate house");
        ActivityController<GetNfcActivity> controller = start();

        controller.newIntent(NfcTags.tag(SITE_TAG, "17"));

        GetNfcActivity activity = controller.get();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("17", result.getStringExtra("nfcId"));
        assertEquals("North gate", result.getStringExtra("nfcName"));
        assertEquals("Gate house", result.getStringExtra("nfcNotes"));
    }

    @Test
    public void tagOfAnotherKindIsRefused() {
        ActivityController<GetNfcActivity> controller = start();

        // Same payload "17" as the success case with a user-id type, so only the MIME type differs
        // between the two tests.
        controller.newIntent(NfcTags.tag("application/vnd.instacom.user_id", "17"));

        GetNfcActivity activity = controller.get();
        // Still open, so the refusal did not end the activity and it keeps waiting for another
        // tag.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.incorrect_tag), ((TextView) activity.findViewById(R.id.nfc_status)).getText().toString());
    }
}
