/*
 * Covers finding a completed checklist run by its number and lowering its answers on
 * ChecklistModerateActivity, with the StandInServer supplying search results and an answers table.
 * Saving follows a fixed order: an answer is changed through a number picker dialog, and pressing
 * save only arms the screen. The post to the checklist instance goes out only when a user tag
 * arrives as a new intent, and it carries that tag's id.
 */
package za.co.brireria.vac.module.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import za.co.brireria.vac.R;
import za.co.brireria.vac.views.ResultActivity;

/** A completed checklist found by its number and its answers lowered, saved after a supervisor's tag. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistModerationTest extends ChecklistScreenTest {

    /**
     * Enters the number, submits, and returns once exactly one search post has reached the server,
     * so the result list is filled.
     */
    private ChecklistSearchActivity search(String number) throws Exception {
        ChecklistSearchActivity search = Robolectric.buildActivity(ChecklistSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.checklist_search_number)).setText(number);
        search.findViewById(R.id.btn_checklist_search_submit).performClick();
        awaitRequests("POST", "api/v2/device/checklist-search.json", 1);
        return search;
    }

    @Test
    public void aFoundRunsLoweredAnswerIsSavedOnceASupervisorTagIsRead() throws Exception {
        onDevice(501, "gate-audit", "Gate audit");
        NewChecklistActivity list = Robolectric.buildActivity(NewChecklistActivity.class).setup().get();
        list.findViewById(R.id.b_search_toggle).performClick();
        // The search toggle on the checklist list must lead to the search screen.
        next(list, ChecklistSearchActivity.class);

        ChecklistSearchActivity search = search("1001");
        ListView found = search.findViewById(R.id.listView_checklist_search);
        // Each found run is listed as its timestamp and checklist name on two lines.
        assertEquals("2026-12-01 08:00:00\nVehicle inspection", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        Intent moderate = shadowOf(search).getNextStartedActivity();
        ActivityController<ChecklistModerateActivity> controller = Robolectric.buildActivity(ChecklistModerateActivity.class, moderate).setup();
        ChecklistModerateActivity screen = controller.get();
        ListView answers = screen.findViewById(R.id.listView_checklist_moderate);
        // Answers load asynchronously, so the adapter is polled for instead of being read right
        // after setup.
        await(() -> answers.getAdapter() != null);
        assertEquals("Damage?\nNot editable", answers.getAdapter().getItem(2));

        // the fuel level (7) is lowered to 4
        shadowOf(answers).performItemClick(0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberpicker)).setValue(4);
        picker.findViewById(R.id.button_set).performClick();
        Button save = screen.findViewById(R.id.btn_submit_details);
        // Save alone only asks for a supervisor tag: the status line shows the tag prompt and
        // nothing is posted yet.
        save.performClick();
        assertEquals(screen.getString(R.string.msg_nfc_save_taged), ((TextView) screen.findViewById(R.id.textView_status_nfc_details)).getText().toString());
        assertEquals(0, server.requests("POST", "api/v2/device/checklist-instance.json/ci-1001").size());

        // The user tag, delivered as a new intent to the running screen, triggers the save post
        // with user_tag 41. Answer 9101 is then stored as "4", and success passes to
        // ResultActivity.
        controller.newIntent(tag("application/vnd.instacom.user_id", "41"));
        awaitRequests("POST", "api/v2/device/checklist-instance.json/ci-1001", 1);
        assertEquals("4", StandInServer.find(server.table("answers"), "id", 9101).getString("response"));
        assertEquals("41", server.last("POST", "api/v2/device/checklist-instance.json/ci-1001").param("user_tag"));
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("success", result.getStringExtra("state"));
    }

    @Test
    public void aNonNumericAnswerIsNotEditable() throws Exception {
        Intent intent = new Intent(context, ChecklistModerateActivity.class).putExtra("slug", "ci-1001").putExtra("name", "Vehicle inspection");
        ChecklistModerateActivity screen = Robolectric.buildActivity(ChecklistModerateActivity.class, intent).setup().get();
        ListView answers = screen.findViewById(R.id.listView_checklist_moderate);
        await(() -> answers.getAdapter() != null);
        // Answer 2 is not numeric, so clicking it shows a toast instead of opening the picker.
        shadowOf(answers).performItemClick(2);
        assertEquals(screen.getString(R.string.checklist_moderate_not_editable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOptionAnswerLeftEmptyIsSetToItsLowestOptionWithoutACrash() throws Exception {
        // Answer 9102 gets an empty response and options 0,1,2,5, so the picker has no current
        // value to start from.
        StandInServer.find(server.table("answers"), "id", 9102).put("response", "").put("options", "0,1,2,5");
        Intent intent = new Intent(context, ChecklistModerateActivity.class).putExtra("slug", "ci-1001").putExtra("name", "Vehicle inspection");
        ChecklistModerateActivity screen = Robolectric.buildActivity(ChecklistModerateActivity.class, intent).setup().get();
        ListView answers = screen.findViewById(R.id.listView_checklist_moderate);
        await(() -> answers.getAdapter() != null);

        shadowOf(answers).performItemClick(1);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Pressing set without moving the picker must close the dialog and record the lowest
        // option, "0" out of 0,1,2,5, in the screen's answers map under the answer id.
        picker.findViewById(R.id.button_set).performClick();
        assertFalse(picker.isShowing());
        assertEquals("0", screen.answers.get("9102"));
    }

    @Test
    public void aServerErrorWhileSearchingGivesTheSearchBack() throws Exception {
        // With the server unreachable the search fails, and the screen must give back the button
        // with its search label and clear the number so a new search can be typed.
        goOffline();
        ChecklistSearchActivity search = Robolectric.buildActivity(ChecklistSearchActivity.class).setup().get();
        EditText number = search.findViewById(R.id.checklist_search_number);
        Button submit = search.findViewById(R.id.btn_checklist_search_submit);
        number.setText("1001");
        submit.performClick();
        await(() -> submit.isClickable());
        assertEquals(search.getString(R.string.search), submit.getText().toString());
        assertEquals("", number.getText().toString());
    }
}
