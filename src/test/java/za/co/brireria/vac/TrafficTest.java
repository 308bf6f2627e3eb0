/*
 * Drives the traffic-fine screen against the server set up by ServerScreenTest. Each test first
 * passes the decoder's licence screen, which refuses. Then a disc barcode is scanned or a
 * registration is typed, the lookup calls traffic/fines.json, and any fines open the fines screen.
 * The scanner started depends on the static Config.DEVICE, which a test may change and
 * restoreDevice sets back. The helpers take started intents off the list in order, so each
 * assertion reads the intent it expects.
 */
package za.co.brireria.vac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.microblink.activity.Pdf417ScanActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.brireria.vac.device.bh84.BH84ScanActivity;
import za.co.brireria.vac.module.ServerScreenTest;
import za.co.exid.exidlicense.ExIdLicenseStartupActivity;

/** The traffic-fine lookup: a disc scanned or a registration typed, the server's fines listed. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest extends ServerScreenTest {

    /**
     * Captured when the test instance is built, before any test changes the static field.
     */
    private final String device = Config.DEVICE;

    /**
     * A percent-separated disc barcode; the lookup test expects its "CA123456" field to land in
     * the registration box.
     */
    private static final String DISC = "%MVL1CC%0129%4025T0EC%1%4025034NC2KM%CA123456%ABC123X%Hatchback%TOYOTA%COROLLA%Silver%VIN123%ENG456%2030-05-31%";

    private TrafficActivity traffic() {
        // Every test starts here, so the licence screen's intent is taken off the list before any
        // scan intent is read.
        TrafficActivity traffic = Robolectric.buildActivity(TrafficActivity.class).setup().get();
        // the decoder's licence screen starts first; its stand-in refuses and the driver's row stays hidden
        Intent licence = shadowOf(context).getNextStartedActivity();
        assertEquals(ExIdLicenseStartupActivity.class.getName(), licence.getComponent().getClassName());
        Robolectric.buildActivity(ExIdLicenseStartupActivity.class, licence).setup();
        assertEquals(View.GONE, traffic.findViewById(R.id.scan_drivers).getVisibility());
        return traffic;
    }

    /** Scans a disc on a BH84, whose scan screen hands it back as a plain "barcode"; its request is taken off the list of started screens too. */
    private static void scanDisc(TrafficActivity traffic, String barcode) {
        traffic.findViewById(R.id.scan_disk).performClick();
        Intent scan = shadowOf(traffic).getNextStartedActivityForResult().intent;
        assertEquals(BH84ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(traffic).getNextStartedActivity();
        // receiveResult delivers the result to the screen's onActivityResult, matched to the
        // recorded request.
        shadowOf(traffic).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", barcode));
    }

    private Intent awaitFines() throws InterruptedException {
        // Waits for any started screen without taking it off the list, then requires that screen
        // to be the fines screen.
        await(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent next = shadowOf(context).getNextStartedActivity();
        assertEquals(DisplayFinesActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @After
    public void restoreDevice() {
        Config.DEVICE = device;
    }

    @Test
    public void scannedDiscLooksUpAndListsTheVehiclesFines() throws Exception {
        // With this model, the disc scan starts the scan screen that scanDisc checks for.
        Config.DEVICE = "BH84";
        TrafficActivity traffic = traffic();
        scanDisc(traffic, DISC);
        assertEquals("CA123456", ((EditText) traffic.findViewById(R.id.registration)).getText().toString());

        traffic.findViewById(R.id.lookup).performClick();
        Intent fines = awaitFines();
        // query reads the registration parameter off the most recent GET to the fines path.
        assertEquals("CA123456", server.last("GET", "traffic/fines.json").query("registration"));

        DisplayFinesActivity display = Robolectric.buildActivity(DisplayFinesActivity.class, fines).setup().get();
        ListView list = display.findViewById(R.id.listFines);
        assertEquals(2, list.getAdapter().getCount());
        // Each row joins the date, the description and the amount with newlines.
        assertEquals("2026-11-02\nSpeeding\nR1000", list.getAdapter().getItem(0));
        assertEquals("Total fines: R1300", ((TextView) display.findViewById(R.id.textTotal)).getText().toString());

        // Clicking the first row opens a dialog with the notice number and its charges; 750 + 250
        // = 1000 matches that row's R1000.
        list.performItemClick(null, 0, 0);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(details);
        String message = shadowOf(details).getMessage().toString();
        assertTrue(message, message.startsWith("NTC-1001\nSpeeding: R750\nNo seatbelt: R250"));
    }

    @Test
    public void cameraScanIsRefusedItsLicenceAndATypedVehicleWithoutFinesIsSaidSo() throws Exception {
        // Config.DEVICE keeps its captured value here, which leads to the camera scan path.
        TrafficActivity traffic = traffic();
        // on other models the camera SDK's scan screen starts; its licence check refuses the key
        traffic.findViewById(R.id.scan_disk).performClick();
        Intent scan = shadowOf(traffic).getNextStartedActivityForResult().intent;
        assertEquals(Pdf417ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(traffic).getNextStartedActivity();
        Pdf417ScanActivity scanner = Robolectric.buildActivity(Pdf417ScanActivity.class, scan).setup().get();
        // The scan screen sets RESULT_CANCELED itself; the same result is then handed to the
        // traffic screen by hand.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(traffic).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Scan was Cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) traffic.findViewById(R.id.registration)).getText().toString());

        traffic.findViewById(R.id.lookup).performClick();
        // With nothing typed, the lookup shows the empty-lookup text in the results view.
        assertEquals(traffic.getString(R.string.trafficLookupEmpty), ((TextView) traffic.findViewById(R.id.results)).getText().toString());

        ((EditText) traffic.findViewById(R.id.registration)).setText("ND55555");
        traffic.findViewById(R.id.lookup).performClick();
        // Waits on the request count rather than a started screen, because no fines means no fines
        // screen, as the last assert confirms.
        awaitRequests("GET", "traffic/fines.json", 1);
        assertEquals(traffic.getString(R.string.trafficNoFines), ((TextView) traffic.findViewById(R.id.results)).getText().toString());
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
