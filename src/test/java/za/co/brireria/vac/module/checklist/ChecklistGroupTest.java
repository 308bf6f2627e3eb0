/*
 * Tests checklist groups from both ends. In one test a group stored on the device by @Before is
 * chosen in NewChecklistGroupActivity, started with a subject, and sent to the server by the
 * instance controller's process call, after which it appears in the in-progress list. In the
 * other, a group the server already has in progress, remote id 8001, is opened: its runs are
 * listed, a finished run is shown read-only with the server's answers, and the next unstarted
 * checklist is started and reported to the server.
 */
package za.co.brireria.vac.module.checklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.ChecklistGroupController;
import za.co.brireria.vac.controller.ChecklistGroupInstanceController;
import za.co.brireria.vac.model.ChecklistGroupModel;

/** Groups of checklists: started on the device, continued from the server's list of groups in progress. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistGroupTest extends ChecklistScreenTest {

    @Before
    public void nightShiftOnDevice() throws Exception {
        ChecklistGroupModel group = new ChecklistGroupModel();
        group.setId(21);
        group.setName("Night shift");
        group.setSlug("night-shift");
        // The checklists are kept as JSON text in order; the first entry is the one a new instance
        // starts on.
        group.setChecklists(new JSONArray()
                .put(new JSONObject().put("slug", "gate-opening").put("name", "Gate opening"))
                .put(new JSONObject().put("slug", "vehicle-inspection").put("name", "Vehicle inspection")).toString());
        // Matches the array's two entries and gives the screen's "Contains 2 checklists" and the
        // list's "0 of 2".
        group.setChecklistsTotal(2);
        group.setMetaData("");
        new ChecklistGroupController(context).create(group);
    }

    @Test
    public void aChosenGroupStartsALocalInstanceOnItsFirstChecklist() throws Exception {
        NewChecklistGroupActivity groups = Robolectric.buildActivity(NewChecklistGroupActivity.class).setup().get();
        ListView list = groups.findViewById(R.id.checklistGroups);
        // The new-group list shows each stored group by name.
        assertEquals("Night shift", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);

        DoChecklistGroup group = next(groups, DoChecklistGroup.class);
        assertEquals("Contains 2 checklists", ((TextView) group.findViewById(R.id.txtStatus)).getText().toString());
        ((EditText) group.findViewById(R.id.edtSubject)).setText("1 December");
        group.findViewById(R.id.btnStart).performClick();

        Intent first = shadowOf(group).getNextStartedActivity();
        assertEquals(SinglePageChecklistActivity.class.getName(), first.getComponent().getClassName());
        // Start opens the first checklist in the stored order, gate-opening.
        assertEquals("gate-opening", first.getStringExtra("slug"));
        // Start has created a local instance row, and its id travels in the intent; the next lines
        // check that row by id.
        long local = first.getLongExtra("checklistGroupInstanceLocalId", 0);
        assertEquals("New", value("checklist_group_instance", "status", "id = " + local));
        assertEquals("1 December", value("checklist_group_instance", "subject", "id = " + local));
        assertEquals("2", value("checklist_group_instance", "checklists_total", "id = " + local));

        // once on the server, it is a group in progress
        ChecklistGroupInstanceController instances = new ChecklistGroupInstanceController(context);
        // process sends local instances to the server; the row gets a remote id when the answer is
        // handled.
        instances.process();
        await(() -> instances.readOne(local).getRemoteId() > 0);
        ContinueChecklistGroupActivity inProgress = Robolectric.buildActivity(ContinueChecklistGroupActivity.class).setup().get();
        ListView listed = inProgress.findViewById(R.id.checklistGroups);
        await(() -> listed.getAdapter() != null);
        // Position 1 because position 0 holds the group the server already had in progress; the
        // label is name, remote slug and "Completed: 0 of 2".
        assertEquals("Night shift\n" + instances.readOne(local).getRemoteSlug() + "\nCompleted: 0 of 2", listed.getAdapter().getItem(1));
    }

    @Test
    public void aGroupInProgressOnTheServerShowsItsRunsAndStartsTheNextChecklist() throws Exception {
        ContinueChecklistGroupActivity inProgress = Robolectric.buildActivity(ContinueChecklistGroupActivity.class).setup().get();
        ListView groups = inProgress.findViewById(R.id.checklistGroups);
        await(() -> groups.getAdapter() != null);
        assertEquals("Night shift\ncgi-8001\nCompleted: 1 of 2", groups.getAdapter().getItem(0));
        shadowOf(groups).performItemClick(0);
        // Choosing a group from the server keeps a local row for it with its remote slug.
        assertEquals("cgi-8001", value("checklist_group_instance", "remote_slug", "remote_id = 8001"));

        ViewChecklistGroupActivity view = next(inProgress, ViewChecklistGroupActivity.class);
        ListView runs = view.findViewById(R.id.lstChecklists);
        await(() -> runs.getAdapter() != null);
        // A finished run shows its instance slug, a run not yet begun shows "Not started".
        assertEquals("Gate opening\nci-1001", runs.getAdapter().getItem(0));
        assertEquals("Vehicle inspection\nNot started", runs.getAdapter().getItem(1));

        // a done run opens read-only, with its answers from the server
        shadowOf(runs).performItemClick(0);
        ViewChecklistInstance done = next(view, ViewChecklistInstance.class);
        RecyclerView answers = done.findViewById(R.id.recyclerView);
        await(() -> answers.getAdapter() != null);
        assertEquals("Vehicle inspection", ((TextView) done.findViewById(R.id.txtHeading)).getText().toString());
        // The four rows are the answers the server holds for that run.
        assertEquals(4, answers.getAdapter().getItemCount());

        // Start next picks the checklist not yet begun and passes the group's remote slug along.
        view.findViewById(R.id.btnStartNext).performClick();
        Intent nextRun = shadowOf(view).getNextStartedActivity();
        assertEquals(SinglePageChecklistActivity.class.getName(), nextRun.getComponent().getClassName());
        assertEquals("vehicle-inspection", nextRun.getStringExtra("slug"));
        assertEquals("cgi-8001", nextRun.getStringExtra("checklistGroupInstanceRemoteSlug"));
        awaitRequests("PUT", "api/v3/checklist-group-instance", 1);
        // The group instance is updated on the server with a PUT whose status_id is 10.
        assertEquals("10", server.last("PUT", "api/v3/checklist-group-instance").param("status_id"));
    }
}
