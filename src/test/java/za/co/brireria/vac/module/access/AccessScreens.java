/*
 * Gives the access-screen tests a common starting state and a few helpers. Before each test it
 * runs ConfigurationManager's VAC and PAC reset methods, forces each public Boolean Config field
 * named VAC_ or PAC_ to false, and sets the country and site options by hand, so a test turns on
 * only the flags it needs. The helpers build a screen from an intent, take the next started screen
 * and check its class, answer a screen started for a result, and read the last row of a server
 * table.
 */
package za.co.brireria.vac.module.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.ConfigurationManager;
import za.co.brireria.vac.module.ServerScreenTest;

/** The access screens against the stand-in server: every access flag off, then set by each test. */
abstract class AccessScreens extends ServerScreenTest {

    static final String DISC = "%MVL1CC%0129%4025T0EC%1%4025034NC2KM%ND55555%ABC123X%Hatchback%TOYOTA%COROLLA%Silver%VIN123%ENG456%2030-05-31%";
    /**
     * The same text with the field "ND55555" swapped for "CA123456"; nothing else differs.
     */
    static final String REGISTERED_DISC = DISC.replace("ND55555", "CA123456");

    @Before
    public void accessFlagsOff() throws Exception {
        for (String name : new String[]{"resetVACConfig", "resetPACConfig"}) {
            // getDeclaredMethod with setAccessible reaches the reset methods whatever their
            // visibility; invoke(null) works only because they are static.
            Method reset = ConfigurationManager.class.getDeclaredMethod(name);
            reset.setAccessible(true);
            reset.invoke(null);
        }
        for (java.lang.reflect.Field flag : Config.class.getFields()) {
            // A primitive field's type is boolean.class, not Boolean.class, so such a field is not
            // touched by this loop and must be set by name, as below.
            if (flag.getType() == Boolean.class && (flag.getName().startsWith("VAC_") || flag.getName().startsWith("PAC_"))) {
                flag.set(null, false);
            }
        }
        Config.COUNTRY = "South Africa";
        Config.CHECKLIST_LICENSE = false;
        Config.PAC_CHECKOUT_MODULE = false;
        Config.SITE_HAS_VAC_SHELLY_GATE_TRIGGERS = false;
        Config.SITE_HAS_PAC_SHELLY_GATE_TRIGGERS = false;
        Config.SITE_HAS_VAC_GALLAGHER_DOORS = false;
        Config.SITE_HAS_PAC_GALLAGHER_DOORS = false;
        Config.VAC_GALILEO_GATE_COMMANDS = new JSONArray();
    }

    static <A extends Activity> A start(Class<A> screen, Intent intent) {
        // setClass points the intent at this screen, so an intent captured from another screen's
        // start can be replayed here as the real launch.
        return Robolectric.buildActivity(screen, intent.setClass(context(), screen)).setup().get();
    }

    static android.content.Context context() {
        return androidx.test.core.app.ApplicationProvider.getApplicationContext();
    }

    /** The screen that was started next, checked by class. */
    Intent next(Class<?> screen) {
        // Taking the intent off the list also removes it, so two calls in a row check two
        // different starts.
        Intent next = shadowOf(context).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Answers the screen that the activity started for a result. */
    static void answer(Activity activity, int resultCode, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the request stands in the list of started screens too: take it off
        for (int i = 0; i < 5; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null || started.filterEquals(request)) break;
        }
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /** Waits until the activity starts another screen, and returns its intent. */
    Intent awaitNext(Class<?> screen) throws InterruptedException {
        // peek leaves the intent on the list, so next can still take it and check its class.
        await(() -> shadowOf(context).peekNextStartedActivity() != null);
        return next(screen);
    }

    JSONObject lastRow(String table) throws Exception {
        JSONArray rows = server.table(table);
        // The newest row is the last one; an empty table gives index -1, and getJSONObject throws.
        return rows.getJSONObject(rows.length() - 1);
    }
}
