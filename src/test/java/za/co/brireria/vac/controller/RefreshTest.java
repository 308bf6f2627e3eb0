/*
 * Each test builds one controller on the context from ServerTestBase, calls its refresh or fetch
 * method, waits on a table count or a read because the work is asynchronous, and then checks what
 * was stored. Some tests then edit the server's data and refresh again, to show that the stored
 * rows follow the server. A checklist dropped from the server's list goes inactive, and incident
 * categories are replaced rather than added and survive a refresh after logOut(). Request counts
 * by path show when a second refresh has run.
 */
package za.co.brireria.vac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import za.co.brireria.vac.model.ChecklistCategoryModel;
import za.co.brireria.vac.model.ChecklistGroupModel;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.model.IncidentCategoryModel;

/**
 * The refresh of the site's data (ConfigurationManager.refreshDB and the site-config handlers): each controller
 * fills its tables from the stand-in server's data (stubs/server/data/data.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefreshTest extends ServerTestBase {

    @Test
    public void checklistRefreshStoresChecklistsQuestionsAndQuestionGroups() throws Exception {
        ChecklistController checklists = new ChecklistController(context);
        checklists.refresh();
        // Waits on the question_group table, since refresh() returns before its rows are written.
        await(() -> count("question_group", null) == 1);

        List<ChecklistModel> active = checklists.readActive();
        assertEquals(2, active.size());
        ChecklistModel gate = checklists.readOne("gate-opening");
        // The "gate-opening" checklist has id 11 and 3 questions.
        assertEquals(11, gate.getId());
        assertEquals(3, gate.getNumQuestions());
        assertTrue(gate.getQuestions().contains("Is the gate motor working?"));
        assertEquals("Perimeter walk", checklists.readGroupedQuestion("perimeter-walk").getName());

        // a checklist the server no longer lists is hidden on the next refresh
        server.data("data").getJSONArray("checklists").remove(1);
        checklists.refresh();
        // The second GET of api/v2/checklist shows that the refresh has run; the active count then
        // drops from 2 to 1.
        awaitRequests("GET", "api/v2/checklist", 2);
        assertEquals(1, checklists.readActive().size());
    }

    @Test
    public void categoryRefreshStoresCategoriesWithTheirChecklists() throws Exception {
        ChecklistCategoryController categories = new ChecklistCategoryController(context);
        categories.refresh();
        // readActive with an argument returns the checklists of category 2; active categories are
        // listed as Gate, then Vehicles.
        await(() -> categories.readActive(2).size() == 1);

        List<ChecklistCategoryModel> active = categories.readActive();
        assertEquals("Gate", active.get(0).getName());
        assertEquals("Vehicles", active.get(1).getName());
        assertEquals("vehicle-inspection", categories.readActive(2).get(0).getSlug());
    }

    @Test
    public void groupRefreshStoresGroupsWithTheirChecklists() throws Exception {
        ChecklistGroupController groups = new ChecklistGroupController(context);
        groups.refresh();
        // The null check comes first because readOne can return the group before its checklist
        // text is filled.
        await(() -> groups.readOne("night-shift").getChecklists() != null
                && groups.readOne("night-shift").getChecklists().contains("vehicle-inspection"));

        List<ChecklistGroupModel> active = groups.getActive();
        assertEquals(1, active.size());
        assertEquals("Night shift", active.get(0).getName());
        // readOne also reads by numeric id; group 21 counts two checklists.
        assertEquals(2, groups.readOne(21).getChecklistsTotal());
    }

    @Test
    public void incidentCategoriesAreReplacedAndKeptWhenTheServerRefuses() throws Exception {
        IncidentCategoryController categories = new IncidentCategoryController(context);
        categories.refresh();
        // The second category has id 32 and is tied to the "gate-opening" checklist.
        await(() -> categories.getAll().size() == 2);
        IncidentCategoryModel damage = categories.getAll().get(1);
        assertEquals(32, damage.getCategoryId());
        assertEquals("gate-opening", damage.getChecklistSlug());

        // a second refresh replaces, not adds
        categories.refresh();
        // After two refreshes there are still two categories, so a refresh replaces them rather
        // than appending.
        awaitRequests("GET", "incident/categories.json", 2);
        assertEquals(2, categories.getAll().size());

        // After logOut(), a third request still goes out, and the two stored categories remain.
        logOut();
        categories.refresh();
        awaitRequests("GET", "incident/categories.json", 3);
        assertEquals(2, categories.getAll().size());
    }

    @Test
    public void nfcRefreshStoresTagsAndAnUnknownTagIsFetchedOnItsFirstRead() throws Exception {
        NfcController nfc = new NfcController(context);
        nfc.refresh();
        await(() -> count("nfc_device", null) == 2);
        assertEquals("Thabo Mokoena", nfc.readOne(41).getName());

        // Tag 43 is added only on the server; the first readOne returns a model with a null name,
        // and the name appears once the fetch started by that read completes.
        server.data("data").getJSONArray("nfc_devices").put(new org.json.JSONObject()
                .put("id", 43).put("nfc_type_id", 2).put("name", "Clubhouse tag").put("id_number", "")
                .put("notes", "").put("user_photo", "").put("checklist_slug", ""));
        assertNull(nfc.readOne(43).getName());
        await(() -> "Clubhouse tag".equals(nfc.readOne(43).getName()));
    }

    @Test
    public void localityRefreshStoresNamesAndIds() throws Exception {
        LocalityController localities = new LocalityController(context);
        localities.refresh();
        await(() -> localities.getAllStrings().size() == 2);

        assertEquals("Clubhouse", localities.getAllStrings().get(0));
        // getLocalityId returns the stored id for a name, and -1 when no name matches.
        assertEquals(51, localities.getLocalityId("North gate"));
        assertEquals(-1, localities.getLocalityId("Nowhere"));
    }

    @Test
    public void patrolSchedulesAreStoredAndTheirPatrolsFetched() throws Exception {
        // Only getSchedules is called, yet the wait also needs patrol 71 and its two tags, so that
        // call fetches them too.
        new PatrolScheduleController(context).getSchedules();
        PatrolController patrols = new PatrolController(context);
        await(() -> patrols.exists(71) && count("patrol_tag", null) == 2);

        // The frequency is stored and read back as the text "120".
        assertEquals("120", value("patrol_schedule", "frequency", "patrol_id = ?", "71"));
        assertEquals("Perimeter patrol", patrols.getById(71).getName());
        assertEquals("manual_tag", patrols.getById(71).getPatrolTagType());
        assertEquals(2, new PatrolTagController(context).getByPatrolId(71).size());
    }
}
