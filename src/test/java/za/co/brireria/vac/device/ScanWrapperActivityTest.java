/*
 * Checks how the scan wrapper screen chooses a scanner from its extras, Config.ACCESS_LICENSE and
 * Config.DEVICE, and how it turns each scanner's answer into a single barcode result. Each test
 * starts the wrapper with some extras, reads the scanner intent it launched, then feeds back a
 * result as that scanner would. The licence flag is cleared before and after every test and the
 * device name is put back, because these static fields are shared across the run.
 */
package za.co.brireria.vac.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.microblink.activity.Pdf417ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MultiScanActivity;
import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class ScanWrapperActivityTest {

    /**
     * Read before any test changes it, so restore can put back the value the run started with.
     */
    private final String device = Config.DEVICE;

    @Before
    public void noLicence() {
        // Every test starts without the access licence; only the licensed-scanner test turns it
        // on.
        Config.ACCESS_LICENSE = false;
    }

    @After
    public void restore() {
        Config.ACCESS_LICENSE = false;
        Config.DEVICE = device;
    }

    /**
     * setup takes the wrapper through create, start and resume, which is when it is expected
     * either to launch a scanner or to refuse straight away.
     */
    private static ActivityController<ScanWrapperActivity> start(Intent extras) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ScanWrapperActivity.class);
        intent.putExtras(extras);
        return Robolectric.buildActivity(ScanWrapperActivity.class, intent).setup();
    }

    @Test
    public void cameraScanReturnsTheCodeZXingRead() {
        // as CheckInVehicleActivity asks for a licence disc
        ScanWrapperActivity activity = start(new Intent().putExtra("pdf417_only", true).putExtra("dataType", "vehicleDisk")).get();
        ShadowActivity shadow = shadowOf(activity);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // With pdf417_only the camera scan is limited to the PDF417 format through the
        // SCAN_FORMATS extra.
        assertEquals("PDF_417", scan.getStringExtra("SCAN_FORMATS"));

        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "%MVL1CC46%0158%4025T0GX%1%"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("%MVL1CC46%0158%4025T0GX%1%", shadow.getResultIntent().getStringExtra("barcode"));
    }

    @Test
    public void driverLicenceScanWithoutTheAccessLicenceIsRefused() {
        // sadl asks for a driver licence scan; without the licence the wrapper is expected to
        // launch nothing, cancel, and show the reason in a toast.
        ScanWrapperActivity activity = start(new Intent().putExtra("sadl", true).putExtra("pdf417_only", true)).get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.access_license_required_sadl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licensedCameraScannerRefusesTheKeySoTheScanIsCancelled() {
        Config.ACCESS_LICENSE = true;
        ScanWrapperActivity activity = start(new Intent().putExtra("sadl", true).putExtra("pdf417_only", true)).get();
        ShadowActivity shadow = shadowOf(activity);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Pdf417ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The licensed scanner gets the key from Config as an extra.
        assertEquals(Config.MICROBLINK_KEY, scan.getStringExtra("EXTRAS_LICENSE_KEY"));

        // Runs that scanner itself on the intent it was given: it finishes at once with a cancel,
        // which the test then hands to the wrapper.
        Pdf417ScanActivity scanner = Robolectric.buildActivity(Pdf417ScanActivity.class, scan).setup().get();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        shadow.receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }

    @Test
    public void multiScanJoinsTheCodesOnePerLineAndCountsThem() {
        ScanWrapperActivity activity = start(new Intent().putExtra("multi_scan", true)).get();
        ShadowActivity shadow = shadowOf(activity);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MultiScanActivity.class.getName(), scan.getComponent().getClassName());

        // the multi-scan screen runs on the licence-keyed scanner, which refuses the key
        MultiScanActivity scanner = Robolectric.buildActivity(MultiScanActivity.class, scan).setup().get();
        assertTrue(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.licenseKeyError), ShadowToast.getTextOfLatestToast());

        // what it hands back when it does scan
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXTRAS_RECOGNITION_RESULTS", new ArrayList<>(Arrays.asList("A1", "B2"))));

        // Each code is put after a newline, so the list A1, B2 gives "\nA1\nB2", with a leading
        // newline and none at the end; barcode_count is the list size, 2.
        assertEquals("\nA1\nB2", shadow.getResultIntent().getStringExtra("barcode"));
        assertEquals(2, shadow.getResultIntent().getIntExtra("barcode_count", 0));
    }

    @Test
    public void hardwareScannerIsPickedByModelAndItsReadIsRelayed() {
        // A hardware scanner's model name in Config.DEVICE is expected to send the scan to that
        // model's own screen, with dataType passed on.
        Config.DEVICE = "NLS-MT90";
        ScanWrapperActivity activity = start(new Intent().putExtra("dataType", "idDocument")).get();
        ShadowActivity shadow = shadowOf(activity);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals("za.co.brireria.vac.device.mt90.MT90ScanActivity", scan.getComponent().getClassName());
        assertEquals("idDocument", scan.getStringExtra("dataType"));

        byte[] bytes = {1, 2, 3};
        // Both the text and the raw bytes of the read are expected to come back unchanged.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "8001015009087").putExtra("barcodeBytes", bytes));

        assertEquals("8001015009087", shadow.getResultIntent().getStringExtra("barcode"));
        assertArrayEquals(bytes, shadow.getResultIntent().getByteArrayExtra("barcodeBytes"));
    }
}
