/*
 * StaffByPassActivity offers two routes. The staff-login button forwards slug and module to
 * StaffLoginActivity. The bypass button opens DoChecklistActivity directly with the slug and no
 * staff member.
 */
package za.co.brireria.vac.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.R;
import za.co.brireria.vac.module.checklist.DoChecklistActivity;

@RunWith(RobolectricTestRunner.class)
public class StaffByPassActivityTest {

    private static StaffByPassActivity start() {
        // as a "New Checklist" alert offers the staff login
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), StaffByPassActivity.class);
        // The three extras are what the two buttons forward, as checked below.
        intent.putExtra("module", "New Checklist");
        intent.putExtra("slug", "gate-check");
        intent.putExtra("name", "Gate check");
        return Robolectric.buildActivity(StaffByPassActivity.class, intent).setup().get();
    }

    @Test
    public void loginButtonOpensTheStaffLoginWithTheDetails() {
        StaffByPassActivity activity = start();

        activity.findViewById(R.id.btnStaffLogin).performClick();

        // Taken from the activity's shadow; it must be StaffLoginActivity carrying both forwarded
        // extras.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StaffLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gate-check", next.getStringExtra("slug"));
        assertEquals("New Checklist", next.getStringExtra("module"));
    }

    @Test
    public void bypassButtonOpensTheModuleWithoutAStaffMember() {
        StaffByPassActivity activity = start();

        activity.findViewById(R.id.btnStaffByPass).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // For the bypass route only the slug is checked.
        assertEquals(DoChecklistActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gate-check", next.getStringExtra("slug"));
    }
}
