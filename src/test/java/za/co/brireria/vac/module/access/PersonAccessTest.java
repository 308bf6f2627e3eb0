/*
 * Tests people coming in and going out through the PAC screens against the test server. personForm
 * opens CheckInPersonActivity for staff 9, waits for the reason and destination lists, and fills
 * in the form. Tests then check the pac_visits rows, the requests sent and the intent passed to
 * ResultActivity. Config flags set in each test decide which fields and checks apply.
 */
package za.co.brireria.vac.module.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.ConfigurationManager;
import za.co.brireria.vac.R;
import za.co.brireria.vac.views.ResultActivity;

/** People in and out at the gate. */
@RunWith(RobolectricTestRunner.class)
public class PersonAccessTest extends AccessScreens {

    private CheckInPersonActivity personForm(String name, String notes) throws Exception {
        // Turns on the text module, which the free_text notes field is part of.
        Config.PAC_TEXT_MODULE = true;
        CheckInPersonActivity checkIn = start(CheckInPersonActivity.class, new Intent().putExtra("staff_id", 9));
        // Both dropdown lists must have been requested before typing, so a late load cannot
        // overwrite the chosen values.
        awaitRequests("GET", "pac/reasons.json", 1);
        awaitRequests("GET", "pac/destinations.json", 1);
        ((AutoCompleteTextView) checkIn.findViewById(R.id.reason)).setText("Interview");
        ((AutoCompleteTextView) checkIn.findViewById(R.id.destination)).setText("Finance");
        ((EditText) checkIn.findViewById(R.id.visitor_name)).setText(name);
        ((EditText) checkIn.findViewById(R.id.free_text)).setText(notes);
        return checkIn;
    }

    @Test
    public void personInIsStoredAndShownAsSuccess() throws Exception {
        CheckInPersonActivity checkIn = personForm("Zanele Mthembu", "Here for the 10:00 interview");
        checkIn.findViewById(R.id.submit).performClick();
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("success", result.getStringExtra("state"));
        assertEquals("Checked in successfully", result.getStringExtra("message"));
        JSONObject visit = lastRow("pac_visits");
        // The visit is stored with the name in visitor_name_m, and staff_id comes from the
        // starting intent.
        assertEquals("Zanele Mthembu", visit.getString("visitor_name_m"));
        assertEquals("Here for the 10:00 interview", visit.getString("notes"));
        assertEquals("Interview", visit.getString("reason"));
        assertEquals("Finance", visit.getString("destination"));
        assertEquals("9", visit.getString("staff_id"));
        // Stored as "0" because registration is not required here.
        assertEquals("0", visit.getString("requires_reg"));
    }

    @Test
    public void emptyRequiredNoteIsRefusedBeforeAnythingIsSent() throws Exception {
        // With notes made mandatory, an empty note must stop the submit on the device.
        Config.PAC_TEXT_NOTE_MANDATORY = true;
        CheckInPersonActivity checkIn = personForm("Zanele Mthembu", "");
        checkIn.findViewById(R.id.submit).performClick();
        settle();

        assertEquals("Notes is a required field", ShadowToast.getTextOfLatestToast());
        // The refusal happens before any request: there is no POST to pac/new and no next screen.
        assertEquals(0, server.requests("POST", "pac/new").size());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void unregisteredPersonIsRefusedWhereRegistrationIsRequired() throws Exception {
        // personForm leaves notes empty, but the refusal tested here is the registration one,
        // returned as an error result.
        Config.PAC_REQUIRES_REGISTRATION = true;
        CheckInPersonActivity checkIn = personForm("Zanele Mthembu", "");
        checkIn.findViewById(R.id.submit).performClick();
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("error", result.getStringExtra("state"));
        assertEquals("Person banned: Person is not registered", result.getStringExtra("message"));
        // A refused person leaves no visit row.
        assertEquals(0, server.table("pac_visits").length());
    }

    @Test
    public void personOutByIdScanClosesTheVisit() throws Exception {
        // An open visit for the ID number that the scan will return.
        server.insert("pac_visits", new JSONObject().put("id_number", "8001015009087").put("status", "in"));
        Config.PAC_ID_MODULE = true;
        Config.PAC_CHECKOUT_MODULE = true;
        // The "Person" handle with both ID and checkout modules on makes the exit button lead to
        // CheckOutPersonActivity.
        DirectionActivity direction = start(DirectionActivity.class, new Intent().putExtra("handle", "Person").putExtra("staff_id", 9));
        direction.findViewById(R.id.exitButton).performClick();
        CheckOutPersonActivity checkOut = start(CheckOutPersonActivity.class, next(CheckOutPersonActivity.class));

        checkOut.findViewById(R.id.scan_id_license).performClick();
        // Answers the ID scan request with the seeded ID number.
        answer(checkOut, Activity.RESULT_OK, new Intent().putExtra("barcode", "8001015009087"));
        checkOut.findViewById(R.id.submit).performClick();
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("success", result.getStringExtra("state"));
        assertEquals("Checked out successfully", result.getStringExtra("message"));
        JSONObject visit = lastRow("pac_visits");
        assertEquals("out", visit.getString("status"));
        // The checkout request carries the staff id from the direction screen.
        assertEquals("9", server.last("POST", "pac/checkout").param("staff_id"));
    }

    @Test
    public void citSiteKeepsPersonExitWhenTheVehicleConfigAnswersFirst() throws Exception {
        JSONObject config = server.site(server.deviceByImei(IMEI).getInt("site_id")).getJSONObject("config");
        // The site has the CIT module in its vehicle config and Identification in its person
        // config.
        config.getJSONObject("vac").put("modules", "CustomModule:CIT");
        config.getJSONObject("pac").put("modules", "Identification");
        Method vac = ConfigurationManager.class.getDeclaredMethod("getVacConfig", Context.class);
        vac.setAccessible(true);
        vac.invoke(null, context);
        // The vehicle config is loaded and its request awaited before the person config is asked
        // for, which fixes the order in which the two answers arrive.
        awaitRequests("GET", "vac/site_config.json", 1);
        Method pac = ConfigurationManager.class.getDeclaredMethod("getPacConfig");
        pac.setAccessible(true);
        pac.invoke(null);
        awaitRequests("GET", "pac/site_config.json", 1);

        DirectionActivity direction = start(DirectionActivity.class, new Intent().putExtra("handle", "Person").putExtra("staff_id", 9));
        // Whichever config answers first, the exit button must stay visible and lead to
        // CheckOutPersonActivity.
        assertEquals(View.VISIBLE, direction.findViewById(R.id.exitButton).getVisibility());
        direction.findViewById(R.id.exitButton).performClick();
        next(CheckOutPersonActivity.class);
    }
}
