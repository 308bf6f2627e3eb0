/*
 * Runs the vehicle gate flows on Robolectric against the test server and checks both the screen
 * the user is sent to and the rows the server stored. Each test opens a check-in, check-out,
 * detail, extras or trailer screen and answers its scan requests with barcode intents built by
 * scanned. It then waits for the next screen or for server requests, because the screens reach the
 * server asynchronously. Static Config flags switch modules on per test, and the assertions read
 * the vac_visits table and the logged requests.
 */
package za.co.brireria.vac.module.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.device.PhotoMatchActivity;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.views.ResultActivity;

/** Vehicles in and out at the gate, through the screens as DirectionActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class VehicleAccessTest extends AccessScreens {

    /**
     * Follows the real entry path: DirectionActivity is given the vehicle handle, standard mode
     * and staff id 5. Its entry button opens the check-in screen, which must ask the scan wrapper
     * for a PDF417-only scan.
     */
    private CheckInVehicleActivity checkInFromDirection() throws Exception {
        DirectionActivity direction = start(DirectionActivity.class, new Intent()
                .putExtra("handle", "Vehicle").putExtra("mode", "Standard").putExtra("staff_id", 5));
        direction.findViewById(R.id.entryButton).performClick();
        // The check-in screen is built from the intent that DirectionActivity started, so the
        // extras it passes on are what the screen sees.
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, next(CheckInVehicleActivity.class));
        Intent scan = shadowOf(checkIn).peekNextStartedActivityForResult().intent;
        assertEquals(ScanWrapperActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("pdf417_only", false));
        return checkIn;
    }

    /**
     * Shapes a scan result the way the scan wrapper returns it, with the code under "barcode".
     */
    private static Intent scanned(String barcode) {
        return new Intent().putExtra("barcode", barcode);
    }

    @Test
    public void vehicleInIsStoredAndShownAsSuccess() throws Exception {
        CheckInVehicleActivity checkIn = checkInFromDirection();
        // The disc scan goes back as if the scan wrapper had answered. With the registration flag
        // not set in this test, the visit is stored with require_registered "false".
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("success", result.getStringExtra("state"));
        assertEquals("Vehicle checked in successfully", result.getStringExtra("message"));
        JSONObject visit = lastRow("vac_visits");
        assertEquals("ND55555", visit.getString("reg"));
        assertEquals("TOYOTA", visit.getString("make"));
        // Staff id 5 came from the DirectionActivity extras and was carried through to the stored
        // row.
        assertEquals("5", visit.getString("staff_id"));
        assertEquals("false", visit.getString("require_registered"));
        assertEquals("in", visit.getString("status"));
    }

    @Test
    public void unregisteredVehicleIsRefusedWhereRegistrationIsRequired() throws Exception {
        // With registration required, the same disc is refused by the server. The request shows
        // the flag was sent, and no visit row is created.
        Config.VAC_REQUIRES_REGISTRATION = true;
        CheckInVehicleActivity checkIn = checkInFromDirection();
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("error", result.getStringExtra("state"));
        assertEquals("Vehicle ND55555 is not registered", result.getStringExtra("message"));
        assertEquals("true", server.last("POST", "vac/check-in").param("require_registered"));
        assertEquals(0, server.table("vac_visits").length());
    }

    @Test
    public void estateVisitorCodeDoesNotClearTheSiteRegistrationFlag() throws Exception {
        Config.VAC_REQUIRES_REGISTRATION = true;
        Config.VAC_ESTATE_VISITOR_CODES = true;
        // With estate visitor codes on and a visitor code given, the request goes out with
        // require_registered "false". The assertion on Config checks that this override stays with
        // the single visit and does not clear the site-wide flag.
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, new Intent().putExtra("visitor_code", "4455"));
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        awaitNext(ResultActivity.class);

        assertEquals("false", server.last("POST", "vac/check-in").param("require_registered"));
        assertTrue(Config.VAC_REQUIRES_REGISTRATION);
    }

    @Test
    public void registeredVehicleIsCheckedInAtOnceWithItsContact() throws Exception {
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, new Intent());
        // A disc the server knows as registered goes straight to the result screen, and the
        // message names its contact.
        answer(checkIn, Activity.RESULT_OK, scanned(REGISTERED_DISC));
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("success", result.getStringExtra("state"));
        assertTrue(result.getStringExtra("message").contains("Thandi Mokoena"));
        assertTrue(lastRow("vac_visits").getBoolean("registered"));
    }

    @Test
    public void detailStepSendsAreaDestinationAndReasonForTheVisit() throws Exception {
        // With both modules on, check-in stops at DetailActivity instead of the result screen.
        Config.DESTINATIONS_MODULE = true;
        Config.REASONS_MODULE = true;
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, new Intent());
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        Intent detailIntent = awaitNext(DetailActivity.class);
        String logId = detailIntent.getStringExtra("log_id");
        // The detail screen gets the local id of the visit row just stored, so its answers update
        // that row.
        assertEquals(String.valueOf(lastRow("vac_visits").getInt("id")), logId);

        DetailActivity detail = start(DetailActivity.class, detailIntent);
        // Reasons and areas are fetched when the screen starts; waiting for them keeps the typed
        // values from racing the lists.
        awaitRequests("GET", "vac/reasons.json", 1);
        awaitRequests("GET", "vac/areas.json", 1);
        ((AutoCompleteTextView) detail.findViewById(R.id.area_field)).setText("North");
        // Each choice loads the next list: an area loads its destinations, and a destination loads
        // its numbers. The test calls the loaders directly and waits for each request before going
        // on.
        detail.loadDestinations("North");
        awaitRequests("GET", "vac/destinations.json", 1);
        ((AutoCompleteTextView) detail.findViewById(R.id.destination_field)).setText("Block B");
        detail.loadDestinationNumbers("Block B");
        awaitRequests("GET", "vac/destination_numbers.json", 1);
        ((AutoCompleteTextView) detail.findViewById(R.id.reason_field)).setText("Visit");
        detail.findViewById(R.id.submit_button).performClick();
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("success", result.getStringExtra("state"));
        JSONObject visit = lastRow("vac_visits");
        assertEquals("North", visit.getString("area"));
        assertEquals("Block B", visit.getString("destination"));
        assertEquals("Visit", visit.getString("reason"));
        assertEquals("1", visit.getString("access_granted"));
    }

    @Test
    public void cancelledPhotoMatchOfTheDriverLeavesTheExtrasSubmitOff() throws Exception {
        // SADL and biometrics are on without a fingerprint reader. Giving the biometric user a
        // thumbnail on the server makes the driver check fall to a photo match.
        Config.SADL_MODULE = true;
        Config.VAC_USE_BIOMETRICS = true;
        Config.HAS_FINGERPRINT_READER = false;
        StandInServer.find(server.data("biometric").getJSONArray("biometric_users"), "id_number", "8001015009087")
                .put("thumbnail", server.baseUrl() + "api/v2/biometric-user/photo/1");
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, new Intent());
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        ExtraActivity extra = start(ExtraActivity.class, awaitNext(ExtraActivity.class));
        extra.findViewById(R.id.scanLicenseCard).performClick();
        // The licence barcode carries the id number of that biometric user. Its lookup leads the
        // extras screen to start PhotoMatchActivity.
        answer(extra, Activity.RESULT_OK, scanned("MOKOENA|THABO|M|ZA|8001015009087|RSA|01 JAN 1980"));
        awaitRequests("GET", "api/v2/biometric-user", 1);
        assertEquals(PhotoMatchActivity.class.getName(), shadowOf(extra).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Cancelling the photo match must leave submit disabled.
        answer(extra, Activity.RESULT_CANCELED, null);

        assertFalse(extra.findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void checkoutStaysOffUntilTheDriversPhotoIsMatched() throws Exception {
        Config.VAC_USE_BIOMETRICS = true;
        Config.HAS_FINGERPRINT_READER = false;
        StandInServer.find(server.data("biometric").getJSONArray("biometric_users"), "id_number", "8001015009087")
                .put("thumbnail", server.baseUrl() + "api/v2/biometric-user/photo/1");
        CheckOutVehicleActivity checkOut = start(CheckOutVehicleActivity.class, new Intent());
        // Takes the pending disc scan off the started-activity list without answering it, so that
        // the next peek sees the photo match.
        shadowOf(checkOut).getNextStartedActivityForResult(); // the disc scan, left open
        checkOut.findViewById(R.id.scan_license).performClick();
        answer(checkOut, Activity.RESULT_OK, scanned("MOKOENA|THABO|M|ZA|8001015009087|RSA|01 JAN 1980"));
        // The licence lookup is asynchronous, so the test waits until the screen starts its next
        // activity.
        await(() -> shadowOf(checkOut).peekNextStartedActivityForResult() != null);

        assertEquals(PhotoMatchActivity.class.getName(), shadowOf(checkOut).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Check-out stays disabled until the photo match comes back with photo_matched true.
        assertFalse(checkOut.findViewById(R.id.check_out).isEnabled());
        answer(checkOut, Activity.RESULT_OK, new Intent().putExtra("photo_matched", true));
        assertTrue(checkOut.findViewById(R.id.check_out).isEnabled());
    }

    @Test
    public void flaggedTrailerShowsItsWarningAboveTheScannedList() throws Exception {
        // Builds a trailer disc from the vehicle disc with another registration and a past expiry
        // date, which the server flags.
        String expiredTrailer = DISC.replace("ND55555", "TR001").replace("2030-05-31", "2020-01-31");
        Intent extras = new Intent().putExtra("log_id", "1").putExtra("vehicle_registered", "yes");
        Activity in = start(CheckInTrailerActivity.class, extras);
        in.findViewById(R.id.vac_gate_in_first_scan_btn).performClick();
        Activity out = start(CheckOutTrailerActivity.class, extras);
        out.findViewById(R.id.vac_gate_out_first_scan_btn).performClick();
        // The check-in and check-out trailer screens get the same scan. Both show the warning line
        // first and the scanned registrations under it, read from the same status view id.
        for (Activity trailer : java.util.List.of(in, out)) {
            answer(trailer, Activity.RESULT_OK, scanned(expiredTrailer));

            String status = ((TextView) trailer.findViewById(R.id.vac_gate_in_status_text)).getText().toString();
            assertEquals("Trailer TR001: TOYOTA COROLLA - BLACKLISTED\nTR001", status);
        }
    }

    @Test
    public void vehicleOutClosesTheOpenVisit() throws Exception {
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, new Intent());
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        awaitNext(ResultActivity.class);

        // Check-out runs after a check-in of the same disc, so an open visit exists. Staff id 5 is
        // stored as the out staff id.
        CheckOutVehicleActivity checkOut = start(CheckOutVehicleActivity.class, new Intent().putExtra("staff_id", 5));
        answer(checkOut, Activity.RESULT_OK, scanned(DISC));
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("success", result.getStringExtra("state"));
        JSONObject visit = lastRow("vac_visits");
        assertEquals("out", visit.getString("status"));
        assertEquals("5", visit.getString("out_staff_id"));
    }

    @Test
    public void vehicleOutWithoutAVisitShowsTheServerError() throws Exception {
        // No visit was opened for this disc, so the server's error text is passed through to the
        // result screen.
        CheckOutVehicleActivity checkOut = start(CheckOutVehicleActivity.class, new Intent());
        answer(checkOut, Activity.RESULT_OK, scanned(DISC));
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("error", result.getStringExtra("state"));
        assertEquals("Vehicle ND55555 is not checked in", result.getStringExtra("message"));
    }

    @Test
    public void cancelledBarcodeScanOnTheExitFormIsNotACheckOut() throws Exception {
        // With the barcode exit module on, a cancelled scan must not post a check-out. settle lets
        // pending work finish before the checks.
        Config.VAC_BARCODE_OUT_MODULE = true;
        CheckOutVehicleActivity checkOut = start(CheckOutVehicleActivity.class, new Intent());
        checkOut.findViewById(R.id.scan_barcode).performClick();
        answer(checkOut, Activity.RESULT_CANCELED, null);
        settle();

        // No activity is started, the screen stays open and no checkout request reaches the
        // server.
        assertNull(shadowOf(context).getNextStartedActivity());
        assertFalse(checkOut.isFinishing());
        assertEquals(0, server.requests("POST", "vac/checkout").size());
    }

    @Test
    public void serverErrorOnCheckInIsShownAndNothingIsStored() throws Exception {
        // With the device token and IMEI replaced, the server answers "Not Authorized". The error
        // screen shows that text, and no visit row exists.
        Config.DEVICE_JWT = "";
        Config.IMEI = "000000000000000";
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, new Intent());
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("error", result.getStringExtra("state"));
        assertEquals("Not Authorized", result.getStringExtra("message"));
        assertEquals(0, server.table("vac_visits").length());
    }

    @Test
    public void unreachableServerOnCheckInShowsTheNetworkError() throws Exception {
        CheckInVehicleActivity checkIn = checkInFromDirection();
        // The base URL is changed only after the check-in screen has opened, so the scan result
        // triggers a request the client cannot complete.
        Config.BASE_URL = "http://127.0.0.1:9/";
        answer(checkIn, Activity.RESULT_OK, scanned(DISC));
        TextView status = checkIn.findViewById(R.id.txt_status);

        // The network error comes back asynchronously and is shown on the check-in screen itself
        // rather than on a result screen.
        await(() -> checkIn.getString(R.string.error_network).contentEquals(status.getText()));
    }
}
