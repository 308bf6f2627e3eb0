/*
 * Checks how the main menu follows licence flags held in static Config fields. A licensed module's
 * entry is visible and its click starts that module's screen. Vehicle access goes through the
 * staff-login screen first when the site flag asks for it. A start with an empty IMEI source hands
 * over to StartupActivity and finishes. setUp resets the static settings and sets the IMEI source
 * to "device", so the menu opens normally instead of redirecting.
 */
package za.co.brireria.vac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartupActivityTest.resetConfig(app);
        Config.IMEI_SOURCE = "device";
    }

    @Test
    public void aLicensedModuleShowsItsEntryWhichStartsItsScreen() {
        // Only the checklist licence is set, so the patrol entry must stay GONE.
        Config.CHECKLIST_LICENSE = true;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View checklists = main.findViewById(R.id.checklists);
        assertEquals(View.VISIBLE, checklists.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.patrol).getVisibility());
        checklists.performClick();
        // getNextStartedActivity removes the recorded intent from the list; the target is checked
        // by its class-name string.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("za.co.brireria.vac.module.checklist.ChecklistMenuActivity", next.getComponent().getClassName());
    }

    @Test
    public void staffLoginComesFirstWhereTheSiteAsksForIt() {
        Config.ACCESS_LICENSE = true;
        Config.STAFF_MODULE_ACCESS_VAC = true;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.vehicle_access).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("za.co.brireria.vac.views.StaffLoginActivity", next.getComponent().getClassName());
        // The login intent carries "VAC" in its "module" extra.
        assertEquals("VAC", next.getStringExtra("module"));
    }

    @Test
    public void aStartWithoutTheStartUpLogsInFirst() {
        Config.IMEI_SOURCE = "";

        // Only create() runs, so the redirect and finish must already happen during onCreate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
