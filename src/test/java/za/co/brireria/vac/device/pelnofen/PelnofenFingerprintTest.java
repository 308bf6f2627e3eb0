/*
 * Runs the enrolment app's menu, enrol and verify screens, and the standalone fingerprint check,
 * with Config.DEVICE set to RuggboLite. Each test builds a fresh menu, clicks a button, and builds
 * the next screen itself from the intent that click fired. Enrolment goes from an ID barcode,
 * checked with the server, through four fingers and a photo to the person stored on the server.
 * Verify looks up a typed ID after a pause in typing, fetches the person's templates into the
 * local biometric database, and records a check on the server. The shared static config fields are
 * set before each test and put back after it.
 */
package za.co.brireria.vac.device.pelnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.device.ruggbolite31.RuggboLiteEnrolActivity;
import za.co.brireria.vac.device.ruggbolite31.RuggboLiteVerifyEnrolActivity;
import za.co.brireria.vac.module.ServerScreenTest;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;
import za.co.brireria.vac.module.biometrics.EnrolAppActivity;

/**
 * The fingerprint terminal's screens on its module's stand-in: the enrolment app's enrol and verify
 * (which a RuggboLite opens under its own names) and the fingerprint check of a known ID.
 */
@RunWith(RobolectricTestRunner.class)
public class PelnofenFingerprintTest extends ServerScreenTest {

    /**
     * Read before loggedIn changes it, so restore can put back the value the run started with.
     */
    private final String device = Config.DEVICE;

    @Before
    public void loggedIn() throws Exception {
        Config.DEVICE = "RuggboLite";
        // BIO_RUGGED starts off; only the verify test turns it on, and restore clears it again.
        Config.BIO_RUGGED = false;
        Config.DEBUG = false;
        logInToEnrolApp();
    }

    @After
    public void restore() {
        Config.DEVICE = device;
        Config.BIO_RUGGED = false;
    }

    /**
     * Returns the plain intent the clicked button fired; the caller builds the next screen from
     * it.
     */
    private Intent fromMenu(int button) {
        EnrolAppActivity menu = Robolectric.buildActivity(EnrolAppActivity.class).setup().get();
        menu.findViewById(button).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void aScannedIdIsEnrolledWithFourFingersAndAPhoto() throws Exception {
        Intent next = fromMenu(R.id.btn_enrol_id);
        assertEquals(RuggboLiteEnrolActivity.class.getName(), next.getComponent().getClassName());
        RuggboLiteEnrolActivity enrol = Robolectric.buildActivity(RuggboLiteEnrolActivity.class, next).setup().get();

        enrol.findViewById(R.id.scanID).performClick();
        // The ID number is the fifth of the pipe-separated fields, which is the value the test
        // later expects in the ID field.
        String card = "MOKOENA|THABO|M|ZA|9002025009088|RSA|02 FEB 1990";
        // The scan request is answered with the text and its ASCII bytes, in the barcode and
        // barcodeBytes extras.
        shadowOf(enrol).receiveResult(shadowOf(enrol).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("barcode", card).putExtra("barcodeBytes", card.getBytes(StandardCharsets.US_ASCII)));
        EditText idNumber = enrol.findViewById(R.id.id_number);
        await(() -> idNumber.getText().toString().equals("9002025009088")); // after the server's check
        ((EditText) enrol.findViewById(R.id.name)).setText("Thabo Mokoena");
        // After each press the test waits for that button to be disabled before pressing the next
        // one.
        for (int finger : new int[]{R.id.btnLeftThumb, R.id.btnLeftIndex, R.id.btnRightThumb, R.id.btnRightIndex}) {
            enrol.findViewById(finger).performClick();
            await(() -> !enrol.findViewById(finger).isEnabled());
        }
        takePhoto(enrol);

        enrol.findViewById(R.id.btnEnrol).performClick();
        await(enrol::isFinishing);
        assertEnrolled("9002025009088", "Thabo Mokoena");
    }

    @Test
    public void verifyFindsNoUnknownIdAndReportsAKnownPersonsMatchingFinger() throws Exception {
        // Turned on for this test only; the menu is still expected to open the RuggboLite verify
        // screen.
        Config.BIO_RUGGED = true;
        Intent next = fromMenu(R.id.btn_verify);
        assertEquals(RuggboLiteVerifyEnrolActivity.class.getName(), next.getComponent().getClassName());
        RuggboLiteVerifyEnrolActivity verify = Robolectric.buildActivity(RuggboLiteVerifyEnrolActivity.class, next).setup().get();
        EditText idNumber = verify.findViewById(R.id.id_number);
        TextView result = verify.findViewById(R.id.result);

        idNumber.setText("7001015009080");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // the lookup waits for typing to pause
        await(() -> result.getText().toString().equals(verify.getString(R.string.person_not_found)));

        idNumber.setText("8001015009087");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The test opens the app's local biometric database itself and polls it, so verify is
        // clicked only once the fetched templates are stored.
        BiometricDatabase stored = new BiometricDatabase(context);
        await(() -> stored.getById("8001015009087").getCount() == 1); // the person's templates are fetched
        verify.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().endsWith("Verified on server!"));
        // The result text has one line per stage: the local match, the finger that matched, then
        // the server's answer.
        assertEquals("Known Person OK!\nleft_index\nVerified on server!", result.getText().toString());
        JSONObject check = server.table("biometric_verifications").getJSONObject(0);
        assertEquals("8001015009087", check.getString("id_number"));
        // The server's record names the same finger, left_index, that the screen shows.
        assertEquals("left_index", check.getString("finger"));
    }

    @Test
    public void aKnownIdsFingerIsAcceptedAsVerified() throws Exception {
        // Started directly with an ID number extra, as a caller would, not from the menu.
        VerifyFingerprint verify = Robolectric.buildActivity(VerifyFingerprint.class,
                new Intent(context, VerifyFingerprint.class).putExtra("id_number", "8001015009087")).setup().get();
        TextView result = verify.findViewById(R.id.result);
        await(() -> verify.findViewById(R.id.verify).isEnabled()); // the person's templates are stored

        verify.findViewById(R.id.verify).performClick();
        await(() -> result.getText().toString().startsWith("Known Person OK!"));
        // Accept is expected to finish the screen at once, with verified true and the ID number in
        // the result.
        verify.findViewById(R.id.accept).performClick();
        assertTrue(verify.isFinishing());
        Intent answer = shadowOf(verify).getResultIntent();
        assertTrue(answer.getBooleanExtra("verified", false));
        assertEquals("8001015009087", answer.getStringExtra("id_number"));
    }
}
