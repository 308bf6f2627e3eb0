/*
 * Tests the one-page checklist question fragments on their own. add() mounts a fragment in a bare
 * FragmentActivity with the argument bundle the checklist passes. stored() reads the answer row
 * back through AnswerController, keyed by container 12, type "Checklist", question id and order.
 * The yes/no test checks that the row is written on attach, updated on click and reused when the
 * question is reopened. The barcode tests feed scan results through receiveResult and check the
 * stored response. ACCESS_LICENSE is static and turned on by the scan tests, so @After turns it
 * off.
 */
package za.co.brireria.vac.module.questions.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.model.AnswerModel;

/** One-page checklist fragments as SinglePageChecklistActivity.populateFragments() adds them and reads them back. */
@RunWith(RobolectricTestRunner.class)
public class QuestionFragmentsTest {

    @After
    public void resetLicence() {
        Config.ACCESS_LICENSE = false;
    }

    /** The arguments populateFragments() passes. */
    private static <T extends Fragment> T add(FragmentActivity host, T fragment, String questionId, String options, int order) {
        Bundle args = new Bundle();
        args.putString("oddOrEven", "even");
        args.putString("question", "Gate closed?");
        args.putString("question_id", questionId);
        args.putString("question_options", options);
        // Stored with ",question_order:<order>" appended, as the yes/no test checks.
        args.putString("meta_data", "section:A,checklist_question_id:31");
        args.putBoolean("newGroup", false);
        args.putString("backgroundColour", "none");
        args.putString("questionGroup", "");
        args.putString("container_id", "12");
        args.putString("container_type", "Checklist");
        // The order is both part of the answer key and the suffix of the fragment tag, so
        // "Fragment0" is the question with order 0.
        args.putInt("question_order", order);
        args.putBoolean("required", true);
        fragment.setArguments(args);
        // commitNow attaches the fragment and builds its view before returning, so callers can use
        // getView() at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "Fragment" + order).commitNow();
        return fragment;
    }

    private static AnswerModel stored(int questionId, int order) {
        // Looks up by the same container id and type that add() puts in the arguments.
        return new AnswerController(ApplicationProvider.getApplicationContext()).getAnswer(12, "Checklist", questionId, order);
    }

    @Test
    public void yesNoWritesItsRowAtOnceAndRestoresIt() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        YesNoFragment fragment = add(host, new YesNoFragment(), "101", "", 0);
        // Attaching alone creates the row as In Progress and Not Answered.
        assertEquals("In Progress", stored(101, 0).getStatus());
        assertEquals("Not Answered", stored(101, 0).getResponse());
        assertEquals("section:A,checklist_question_id:31,question_order:0", stored(101, 0).getMetaData());

        fragment.getView().findViewById(R.id.radio_no).performClick();
        assertEquals("No", fragment.getResponse());
        assertEquals("No", stored(101, 0).getResponse());

        // The latitude recorded when the answer was given. Moving Config.GPS_LAT before reopening
        // shows whether reopening writes the answer again.
        double answeredAt = stored(101, 0).getGpsLat();
        Config.GPS_LAT = answeredAt + 1; // the guard has moved on: reopening is not answering again
        FragmentActivity reopened = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        YesNoFragment again = add(reopened, new YesNoFragment(), "101", "", 0);
        // Restored right after the reopen so later tests see the original position.
        Config.GPS_LAT = answeredAt;
        assertEquals(answeredAt, stored(101, 0).getGpsLat(), 0);
        assertEquals("No", again.getResponse());
        assertTrue(((android.widget.RadioButton) again.getView().findViewById(R.id.radio_no)).isChecked());
        // Reopening restores the answer from the existing row and adds no second row.
        assertEquals(1, new AnswerController(ApplicationProvider.getApplicationContext()).getAll().size());
    }

    @Test
    public void shortVehicleDiscScanLeavesTheQuestionUnanswered() {
        Config.ACCESS_LICENSE = true;
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScanBarcodeFragment fragment = add(host, new ScanBarcodeFragment(), "103", "VEHICLE", 2);
        fragment.getView().findViewById(R.id.btnScanBarcode).performClick();
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        // This vehicle-disc barcode is too short to decode, so the question stays unanswered.
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "%MVL1CC%0129%ND55555%"));

        assertEquals("Not Answered", stored(103, 2).getResponse());
    }

    @Test
    public void idDocumentScanStoresTheDecodedNameAndNumber() throws InterruptedException {
        Config.ACCESS_LICENSE = true;
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScanBarcodeFragment fragment = add(host, new ScanBarcodeFragment(), "102", "ID_DOCUMENT", 1);
        fragment.getView().findViewById(R.id.btnScanBarcode).performClick();

        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ScanWrapperActivity.class.getName(), scan.getComponent().getClassName());
        // The ID_DOCUMENT option asks the scanner for the "sadl" mode.
        assertTrue(scan.getBooleanExtra("sadl", false));
        // Pipe-separated fields; the expected result joins the second and first fields, then the
        // fifth.
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "SMITH|JOHN|M|ZA|8001015009087|x"));

        TextView status = fragment.getView().findViewById(R.id.txtStatus);
        // The decoded text arrives asynchronously, so the loop sleeps 10 ms and drains the main
        // looper up to 200 times, about two seconds, until the number appears.
        for (int i = 0; i < 200 && !status.getText().toString().contains("8001015009087"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("JOHN SMITH, 8001015009087", status.getText().toString());
        assertEquals("JOHN SMITH, 8001015009087", stored(102, 1).getResponse());
    }
}
