/*
 * StaffLoginActivity reads staff NFC tags in two modes chosen by extras. With "returnValue" set to
 * "NFCId" it returns the tag id as "nfc_device_id", with no table lookup. With module and slug
 * extras it logs the staff member in and opens DoChecklistActivity with the slug and staff_id.
 * Logging in sets Config.STAFF_ID and STAFF_NAME and stores STAFF_ID in "AppPrefs". Tags of
 * another type are ignored.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.module.checklist.DoChecklistActivity;

@RunWith(RobolectricTestRunner.class)
public class StaffLoginActivityTest {

    private static final String STAFF_TAG = "application/vnd.instacom.user_id";

    /**
     * Config fields are static, so resetting them after each test keeps the next test from
     * starting logged in.
     */
    @After
    public void logOut() {
        Config.STAFF_ID = 0;
        Config.STAFF_NAME = "";
    }

    /**
     * Copies the extras of a plain Intent, so each test chooses its own mode.
     */
    private static ActivityController<StaffLoginActivity> start(Intent extras) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), StaffLoginActivity.class);
        intent.putExtras(extras);
        return Robolectric.buildActivity(StaffLoginActivity.class, intent).setup();
    }

    @Test
    public void clockingGetsTheStaffTagId() {
        // as ClockActivity asks for the staff member's tag
        ActivityController<StaffLoginActivity> controller = start(new Intent().putExtra("returnValue", "NFCId"));

        // A site tag with the same id is not accepted, and the activity keeps waiting.
        controller.newIntent(NfcTags.tag("application/vnd.instacom.site_id", "42"));
        assertFalse(controller.get().isFinishing());
        // No row was seeded for 42, so in this mode the id is returned without a table lookup.
        controller.newIntent(NfcTags.tag(STAFF_TAG, "42"));

        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("42", shadowOf(controller.get()).getResultIntent().getStringExtra("nfc_device_id"));
    }

    @Test
    public void staffTagLogsInAndOpensTheModule() {
        // Seeds the row that resolves id 42 to the staff name.
        NfcTags.known(ApplicationProvider.getApplicationContext(), 42, "T. Mokoena", "");
        ActivityController<StaffLoginActivity> controller = start(new Intent().putExtra("module", "Checklist").putExtra("slug", "gate-check"));

        controller.newIntent(NfcTags.tag(STAFF_TAG, "42"));

        assertEquals(42, (int) Config.STAFF_ID);
        assertEquals("T. Mokoena", Config.STAFF_NAME);
        assertEquals(42, controller.get().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getInt("STAFF_ID", 0));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DoChecklistActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gate-check", next.getStringExtra("slug"));
        // The staff id travels to the module as an int extra.
        assertEquals(42, next.getIntExtra("staff_id", 0));
    }
}
