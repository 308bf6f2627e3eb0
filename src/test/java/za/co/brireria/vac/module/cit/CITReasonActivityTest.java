/*
 * Drives the CIT check-in dialogs on Robolectric with typed registrations and checks what the
 * server stores. siteEntry clicks through the site, already-checked-in and manual-entry dialogs,
 * types a registration and waits for the vac/is-registered request. The tests then follow the
 * registered path into the crew check, the refused path to an error result, and a re-prompt for an
 * empty registration. The Config flags changed in setup are static, so they are reset after each
 * test.
 */
package za.co.brireria.vac.module.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.module.ServerScreenTest;
import za.co.brireria.vac.views.ResultActivity;

/** CIT001 and its crew are in data/cit.json. */
@RunWith(RobolectricTestRunner.class)
public class CITReasonActivityTest extends ServerScreenTest {

    @Before
    public void typedRegistrations() {
        // Manual vehicle input makes the screens ask for the registration in a text dialog instead
        // of a scan. The biometric checks start switched off.
        Config.VAC_MANUAL_VEHICLE_INPUT = true;
        Config.PAC_REQUIRES_BIOMETRIC = Config.HAS_FINGERPRINT_READER = false;
        // Robolectric's media player needs media info for any data source it prepares, so every
        // source gets an empty one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void scannedRegistrations() {
        Config.VAC_MANUAL_VEHICLE_INPUT = false;
        // Static flags are reset after each test so later tests start from the same values.
        Config.PAC_REQUIRES_BIOMETRIC = Config.HAS_FINGERPRINT_READER = false;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void type(String text) {
        AlertDialog dialog = latest();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // The dialog's own view is taken as the text field, so this only works for dialogs whose
        // content is a single EditText.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Site vehicle, "has ID", typed registration: the answer of vac/is-registered decides. */
    private CITReasonActivity siteEntry(String registration) throws Exception {
        CITReasonActivity screen = Robolectric.buildActivity(CITReasonActivity.class).setup().get();
        screen.findViewById(R.id.c_site).performClick();
        latest().findViewById(R.id.already_check_in).performClick();
        latest().findViewById(R.id.magnetic_entry).performClick();
        type(registration);
        // The answer to this request decides whether the flow moves to the crew screen or to an
        // error result.
        awaitRequests("POST", "vac/is-registered", 1);
        return screen;
    }

    @Test
    public void registeredVehicleEntersAndItsCrewIsChecked() throws Exception {
        Intent crew = shadowOf(siteEntry("CIT001")).getNextStartedActivity();
        assertEquals(CheckRegisteredCrewActivity.class.getName(), crew.getComponent().getClassName());
        // A visit row is created for the typed registration before the crew is checked.
        assertEquals("CIT001", server.table("vac_visits").getJSONObject(0).getString("reg"));

        CheckRegisteredCrewActivity crewScreen = Robolectric.buildActivity(CheckRegisteredCrewActivity.class, crew).setup().get();
        crewScreen.findViewById(R.id.add_user_button).performClick();
        type("8502025009088");
        // Each crew member added is looked up by id number before Check is pressed.
        awaitRequests("POST", "pac/is-registered.json", 1);
        crewScreen.findViewById(R.id.check_button).performClick();
        awaitRequests("POST", "vac/verify-crew", 1);

        Intent result = shadowOf(crewScreen).getNextStartedActivity();
        assertEquals("success", result.getStringExtra("state"));
        JSONObject visit = server.table("vac_visits").getJSONObject(0);
        // Occupants are stored as the id number, a colon and the crew member's name from the
        // server data.
        assertEquals("8502025009088: Lerato Dube", visit.getString("occupants"));
    }

    @Test
    public void backingOutOfTheCrewFingerprintChecksNobody() throws Exception {
        // With a biometric requirement and a reader present, adding a crew member first opens the
        // fingerprint wrapper.
        Config.PAC_REQUIRES_BIOMETRIC = Config.HAS_FINGERPRINT_READER = true;
        Intent crew = shadowOf(siteEntry("CIT001")).getNextStartedActivity();
        CheckRegisteredCrewActivity crewScreen = Robolectric.buildActivity(CheckRegisteredCrewActivity.class, crew).setup().get();
        crewScreen.findViewById(R.id.add_user_button).performClick();
        type("8502025009088");
        settle();
        Intent fingerprint = shadowOf(crewScreen).getNextStartedActivityForResult().intent;
        assertEquals(FingerprintWrapperActivity.class.getName(), fingerprint.getComponent().getClassName());
        shadowOf(crewScreen).receiveResult(fingerprint, Activity.RESULT_CANCELED, null);

        // Cancelling the fingerprint keeps the crew screen open, and no registration lookup is
        // sent, so the lookup runs only after the fingerprint step.
        assertFalse(crewScreen.isFinishing());
        assertTrue(server.requests("POST", "pac/is-registered.json").isEmpty());
    }

    @Test
    public void unregisteredVehicleIsRefused() throws Exception {
        // An unregistered registration goes to an error result and stores no visit.
        Intent result = shadowOf(siteEntry("XYZ999")).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("error", result.getStringExtra("state"));
        assertEquals(0, server.table("vac_visits").length());
    }

    @Test
    public void tooShortRegistrationIsAskedForOnceMore() throws Exception {
        CITReasonActivity screen = Robolectric.buildActivity(CITReasonActivity.class).setup().get();
        screen.findViewById(R.id.c_site).performClick();
        latest().findViewById(R.id.already_check_in).performClick();
        latest().findViewById(R.id.magnetic_entry).performClick();
        int before = ShadowAlertDialog.getShownDialogs().size();
        // An empty registration is not sent; the count of shown dialogs rises by one because the
        // prompt is shown again.
        type("");
        settle();
        assertEquals(before + 1, ShadowAlertDialog.getShownDialogs().size());
    }
}
