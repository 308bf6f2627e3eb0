/*
 * Drives visitor-code flows across the access screens. A code screen or no-code-reason screen is
 * filled in and its button starts DirectionActivity, which the test builds itself from the
 * captured intent. That screen posts the code to the server's access, estate or campus visitor
 * route. The test then either confirms the answer dialog and checks what reaches the check-in
 * screen, or follows the refusal back to a code screen that shows the server's error. Each test
 * turns on one Config flag on top of the all-off state that AccessScreens sets.
 */
package za.co.brireria.vac.module.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.module.clocking.ClockActivity;

/** Visitor codes typed at the gate and verified by DirectionActivity. */
@RunWith(RobolectricTestRunner.class)
public class VisitorCodeTest extends AccessScreens {

    private Intent typedCode(String code) throws Exception {
        // Staff id 3 and the "Vehicle" handle travel in the intent; the first test checks that
        // staff id 3 arrives at check-in.
        VehicleVisitorCodeActivity codes = start(VehicleVisitorCodeActivity.class,
                new Intent().putExtra("staff_id", 3).putExtra("handle", "Vehicle"));
        typeCode(codes, R.id.btnEnterVisitorCode, code);
        codes.findViewById(R.id.btnNext4).performClick();
        return next(DirectionActivity.class);
    }

    /** Types a code in the dialog that the code screen's button opens. */
    private static void typeCode(android.app.Activity codes, int button, String code) {
        codes.findViewById(button).performClick();
        // The latest dialog is the one the button has just opened, so its text field takes the
        // code.
        AlertDialog typing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The field is found by searching the dialog's views, not by id, so the helper serves
        // every code screen's dialog.
        firstEditText(typing.getWindow().getDecorView()).setText(code);
        typing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive click before the test presses the screen's
        // next button.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first: the first EditText met wins, and null comes back if the tree holds none.
     */
    private static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void verifiedVehicleCodeHandsTheVisitOnToCheckIn() throws Exception {
        Config.VAC_VISITOR_CODES = true;
        DirectionActivity direction = start(DirectionActivity.class, typedCode("1234"));
        direction.findViewById(R.id.entryButton).performClick();
        // Waits for the POST and then lets its answer be handled, so the dialog this test reads
        // already exists.
        awaitRequests("POST", "api/v3/access-visitor-request", 1);
        // For code 1234 the server answers with the visitor's name, which the dialog shows for the
        // guard to confirm.
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("Anele Ndlovu"));
        confirm();

        Intent checkIn = next(CheckInVehicleActivity.class);
        // The code comes from the typed text, the reason "Meeting" from the server's answer, and
        // staff id 3 from the code screen's intent.
        assertEquals("1234", checkIn.getStringExtra("visitor_code"));
        assertEquals("Meeting", checkIn.getStringExtra("visitor_reason"));
        assertEquals(3, checkIn.getIntExtra("staff_id", 0));
        JSONObject sent = lastRow("visitor_verifications");
        // The entry button gives direction "in"; the server keeps one verification row for each
        // accepted code.
        assertEquals("VAC", sent.getString("module"));
        assertEquals("in", sent.getString("direction"));
    }

    @Test
    public void refusedVehicleCodeGoesBackToTheCodeScreenWithTheReason() throws Exception {
        Config.VAC_VISITOR_CODES = true;
        DirectionActivity direction = start(DirectionActivity.class, typedCode("9999"));
        direction.findViewById(R.id.exitButton).performClick();
        // The return to the code screen starts only when the server's refusal is handled, so the
        // test waits for it.
        Intent back = awaitNext(VehicleVisitorCodeActivity.class);

        assertEquals("Verification failed: Invalid visitor code", back.getStringExtra("errorMessage"));
        // The exit button sends direction "out" as a request parameter.
        assertEquals("out", server.last("POST", "api/v3/access-visitor-request").param("direction"));
        // A refused code leaves the verification table empty.
        assertEquals(0, server.table("visitor_verifications").length());
    }

    @Test
    public void personCodeIsVerifiedAndKeptWhenPersonCheckOutIsOff() throws Exception {
        Config.PAC_ESTATE_VISITOR_CODES = true;
        // The code is already in the intent, so the code screen is skipped, and the estate request
        // goes out without a button press; PAC_CHECKOUT_MODULE stays false from the base setup.
        start(DirectionActivity.class, new Intent().putExtra("handle", "Person").putExtra("visitor_code", "4455").putExtra("staff_id", 2));
        awaitRequests("POST", "api/v3/estate-visitor-request", 1);
        confirm();

        Intent checkIn = next(CheckInPersonActivity.class);
        assertEquals("4455", checkIn.getStringExtra("visitor_code"));
        // "Delivery" is the reason the server returns for code 4455.
        assertEquals("Delivery", checkIn.getStringExtra("visitor_reason"));
        assertEquals("PAC", lastRow("visitor_verifications").getString("module"));
    }

    @Test
    public void clockHandleFromStrictClockingOpensClocking() {
        // With the "clock" handle and every flag off, the exit button goes straight to clocking
        // with no server request.
        DirectionActivity direction = start(DirectionActivity.class, new Intent().putExtra("handle", "clock"));
        direction.findViewById(R.id.exitButton).performClick();

        assertEquals("out", next(ClockActivity.class).getStringExtra("direction"));
    }

    @Test
    public void noCodeReasonFromTheServerStandsAsTheVisitorCode() throws Exception {
        VehicleBypassVisitorCodeActivity bypass = start(VehicleBypassVisitorCodeActivity.class, new Intent().putExtra("staff_id", 3));
        // The bypass screen asks for its reasons on start; settling lets the answer fill the list.
        awaitRequests("GET", "api/v3/access-visitor-no-code-reason", 1);
        android.widget.AutoCompleteTextView reason = bypass.findViewById(R.id.etSelectReason);
        // The server offers three reasons.
        assertEquals(3, reason.getAdapter().getCount());
        reason.setText("Contractor");
        // onItemClick needs an AdapterView, so a ListView sharing the field's adapter stands in as
        // the parent; position 0 is clicked with "Contractor" already typed.
        android.widget.ListView list = new android.widget.ListView(context);
        list.setAdapter((android.widget.ListAdapter) reason.getAdapter());
        reason.getOnItemClickListener().onItemClick(list, null, 0, 0);
        // Choosing a reason sets the button's label to "Continue".
        assertEquals("Continue", text(bypass, R.id.btnNext4));
        bypass.findViewById(R.id.btnNext4).performClick();

        Intent direction = next(DirectionActivity.class);
        // With no code, the chosen reason is sent on as visitor_code.
        assertEquals("Contractor", direction.getStringExtra("visitor_code"));
        assertEquals("Vehicle", direction.getStringExtra("handle"));
    }

    @Test
    public void unknownPersonCodeComesBackWithTheServersErrorAndAKnownOneReachesCheckIn() throws Exception {
        Config.PAC_VISITOR_CODES = true;
        PersonCodeActivity codes = start(PersonCodeActivity.class, new Intent().putExtra("staff_id", 2).putExtra("handle", "Person"));
        typeCode(codes, R.id.num_code_btn, "9999");
        codes.findViewById(R.id.continue_btn).performClick();
        // DirectionActivity posts the code as it starts; its refusal restarts PersonCodeActivity
        // with the server's error, which that screen shows.
        start(DirectionActivity.class, next(DirectionActivity.class));
        codes = start(PersonCodeActivity.class, awaitNext(PersonCodeActivity.class));
        assertEquals("Verification failed: Invalid visitor code", text(codes, R.id.errorText));

        typeCode(codes, R.id.num_code_btn, "1234");
        codes.findViewById(R.id.continue_btn).performClick();
        start(DirectionActivity.class, next(DirectionActivity.class));
        // The count is 2 because the refused 9999 request also stays on the server's list.
        awaitRequests("POST", "api/v3/access-visitor-request", 2);
        confirm();

        Intent checkIn = next(CheckInPersonActivity.class);
        assertEquals("1234", checkIn.getStringExtra("visitor_code"));
        assertEquals(2, checkIn.getIntExtra("staff_id", 0));
    }

    @Test
    public void personNoCodeReasonChecksInWithTheReasonAsTheCode() throws Exception {
        Config.PAC_VISITOR_CODES = true;
        PersonBypassVisitorCodeActivity bypass = start(PersonBypassVisitorCodeActivity.class, new Intent().putExtra("staff_id", 2));
        awaitRequests("GET", "api/v3/access-visitor-no-code-reason", 1);
        AutoCompleteTextView reason = bypass.findViewById(R.id.reason);
        reason.setText("Delivery");
        ListView list = new ListView(context);
        list.setAdapter(reason.getAdapter());
        reason.getOnItemClickListener().onItemClick(list, null, 0, 0);
        bypass.findViewById(R.id.continue_btn).performClick();
        // No request is awaited and no dialog confirmed: the check-in screen is started during
        // DirectionActivity's setup.
        start(DirectionActivity.class, next(DirectionActivity.class));

        Intent checkIn = next(CheckInPersonActivity.class);
        assertEquals("Delivery", checkIn.getStringExtra("visitor_code"));
        assertEquals(2, checkIn.getIntExtra("staff_id", 0));
    }

    @Test
    public void refusedCampusCodeIsAskedForAgainAndTheNewOneReachesCheckIn() throws Exception {
        Config.PAC_CAMPUS_VISITOR_CODES = true;
        // Code 0000 is refused, and the refusal opens the campus code screen with the error shown.
        start(DirectionActivity.class, new Intent().putExtra("handle", "Person").putExtra("visitor_code", "0000").putExtra("staff_id", 2));
        CampusVisitorCodeActivity codes = start(CampusVisitorCodeActivity.class, awaitNext(CampusVisitorCodeActivity.class));
        assertEquals("Verification failed: Invalid visitor code", text(codes, R.id.campus_error_text));

        typeCode(codes, R.id.campus_enter_code_button, "7788");
        codes.findViewById(R.id.campus_proceed_button).performClick();
        start(DirectionActivity.class, next(DirectionActivity.class));
        // Two campus requests in all: the refused 0000 and the new 7788.
        awaitRequests("POST", "api/v3/campus-visitor-request", 2);
        confirm();

        Intent checkIn = next(CheckInPersonActivity.class);
        assertEquals("7788", checkIn.getStringExtra("visitor_code"));
        // "Lecture" is the reason the server returns for 7788.
        assertEquals("Lecture", checkIn.getStringExtra("visitor_reason"));
    }
}
