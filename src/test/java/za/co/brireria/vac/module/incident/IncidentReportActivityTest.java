/*
 * Exercises the incident report flow. open() fetches categories, clicks the first entry of
 * IncidentMenu and builds IncidentReportActivity from the intent the menu started. fill() types
 * the subject and notes and picks a category through the autocomplete's click listener. Tests
 * first check the local incident row and its status, then call IncidentController.process() and
 * inspect the test server's incidents table. Checklist, required-field and voice-note settings
 * live in static Config, so @Before and @After put them back.
 */
package za.co.brireria.vac.module.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.IncidentCategoryController;
import za.co.brireria.vac.controller.IncidentController;
import za.co.brireria.vac.controller.LocalityController;
import za.co.brireria.vac.module.ServerScreenTest;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.views.ResultActivity;

@RunWith(RobolectricTestRunner.class)
public class IncidentReportActivityTest extends ServerScreenTest {

    @Before
    public void noChecklist() {
        // With the questions licence off, submitting goes straight to the result screen instead of
        // a checklist; one test turns it on.
        Config.QUESTIONS_LICENSE = false;
    }

    @After
    public void reset() throws Exception {
        // Clears the rules and flag that single tests set, so the next test sees no required
        // fields and no voice note.
        Config.INCIDENT_REQUIRED_FIELDS = null;
        Config.INCIDENT_VOICE_NOTE = false;
    }

    /** The incident menu's "New Incident", with the site's categories fetched. */
    private ActivityController<IncidentReportActivity> open() throws Exception {
        // Categories must be stored before the screen is built so its category adapter has
        // entries.
        new IncidentCategoryController(context).refresh();
        awaitRequests("GET", "incident/categories.json", 1);
        ActivityController<IncidentMenu> menu = Robolectric.buildActivity(IncidentMenu.class).setup();
        ListView list = menu.get().findViewById(R.id.menu_list);
        list.performItemClick(null, 0, 0);
        // The menu starts the report screen by intent, so the test builds the activity from that
        // intent and keeps whatever extras the menu adds.
        Intent next = shadowOf(menu.get()).getNextStartedActivity();
        return Robolectric.buildActivity(IncidentReportActivity.class, next).setup();
    }

    /**
     * category is an index into the category adapter as loaded from the fetched data.
     */
    private static void fill(IncidentReportActivity screen, String subject, String notes, int category) {
        ((TextView) screen.findViewById(R.id.edtSubject)).setText(subject);
        ((TextView) screen.findViewById(R.id.edtNotes)).setText(notes);
        AutoCompleteTextView categories = screen.findViewById(R.id.autoTxtCategory);
        // The click listener is called directly and no popup is shown, so a ListView sharing the
        // category adapter is passed to it as the parent it reads from.
        ListView dropDown = new ListView(screen);
        dropDown.setAdapter((ListAdapter) categories.getAdapter());
        categories.setText(categories.getAdapter().getItem(category).toString());
        // the typed name leaves only its category in the list
        categories.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
    }

    @Test
    public void reportIsStoredThenUploaded() throws Exception {
        IncidentReportActivity screen = open().get();
        fill(screen, "Gate left open", "Found the main gate open at 02:00", 0);
        screen.findViewById(R.id.btnSubmit).performClick();

        // The result screen reports success and the incident is already stored as completed before
        // any upload is made.
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("success", result.getStringExtra("state"));
        assertEquals(1, count("incident", "subject = ? AND status = 'completed'", "Gate left open"));

        // Upload is a separate step, run here by hand.
        new IncidentController(context).process();
        awaitRequests("POST", "incident/new.json", 1);
        JSONObject sent = server.table("incidents").getJSONObject(0);
        assertEquals("Gate left open", sent.getString("subject"));
        // Category index 0 in the fetched list has server id 31.
        assertEquals("31", sent.getString("category_id"));
        assertEquals("Found the main gate open at 02:00", sent.getString("note"));
    }

    @Test
    public void incidentChecklistClosedUnansweredLeavesTheIncidentUnsent() throws Exception {
        Config.QUESTIONS_LICENSE = true;
        IncidentReportActivity screen = open().get();
        fill(screen, "Gate hinge bent", "Hinge bent on the main gate", 1);
        screen.findViewById(R.id.btnSubmit).performClick();

        // With the licence on, submit opens the checklist instead of the result screen, and the
        // incident waits on it.
        Intent questions = shadowOf(screen).getNextStartedActivity();
        assertEquals(SinglePageChecklistActivity.class.getName(), questions.getComponent().getClassName());
        // Building and destroying the checklist without answering must leave the incident not
        // completed.
        Robolectric.buildActivity(SinglePageChecklistActivity.class, questions).setup().destroy();
        assertEquals(1, count("incident", "subject = ? AND status IS NOT 'completed'", "Gate hinge bent"));

        // The checklist is rebuilt from the same intent. settle() lets its fragments attach, and
        // "Fragment0" is the tag the checklist gives its first question.
        SinglePageChecklistActivity page = Robolectric.buildActivity(SinglePageChecklistActivity.class, questions).setup().get();
        settle();
        page.getSupportFragmentManager().findFragmentByTag("Fragment0").requireView().findViewById(R.id.radio_yes).performClick();
        page.findViewById(R.id.complete_button).performClick();
        assertEquals(1, count("incident", "subject = ? AND status = 'completed'", "Gate hinge bent"));
    }

    @Test
    public void localityPickedWhileItsBoxHasFocusIsStoredAndSent() throws Exception {
        // Localities are fetched first so the locality box has entries to match.
        new LocalityController(context).refresh();
        awaitRequests("GET", "api/v2/locality", 1);
        IncidentReportActivity screen = open().get();
        fill(screen, "Gate left open", "Found the main gate open at 02:00", 0);
        AutoCompleteTextView locality = screen.findViewById(R.id.autoTxtLocality);
        locality.requestFocus();
        // The name is set while the box has focus, and settle() lets its filter and selection run
        // before submitting.
        locality.setText("North gate");
        settle();
        screen.findViewById(R.id.btnSubmit).performClick();

        // The chosen locality's id, 51, must be in the local row and then in the uploaded one.
        assertEquals("51", value("incident", "locality_id", "subject = ?", "Gate left open"));
        new IncidentController(context).process();
        awaitRequests("POST", "incident/new.json", 1);
        assertEquals("51", server.table("incidents").getJSONObject(0).getString("locality_id"));
    }

    @Test
    public void requiredSubjectLeftShortStopsTheReport() throws Exception {
        // The subject needs at least 5 characters; "Gate" has 4, so the report must stop.
        Config.INCIDENT_REQUIRED_FIELDS = new JSONObject("{\"fields\":{\"subject\":{\"required\":true,\"min_length\":5},"
                + "\"notes\":{\"required\":false,\"min_length\":0},\"photos\":{\"required\":false,\"minimum\":0,\"maximum\":3},"
                + "\"voice_note\":{\"required\":false}}}");
        IncidentReportActivity screen = open().get();
        fill(screen, "Gate", "Found the main gate open at 02:00", 0);
        screen.findViewById(R.id.btnSubmit).performClick();

        // The screen stays open, no row is stored and the toast names the required length.
        assertFalse(screen.isFinishing());
        assertEquals(0, count("incident", null));
        assertEquals(context.getString(R.string.subject_requirement, "5"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceNoteButtonOnlyWhenTheSiteHasVoiceNotes() throws Exception {
        assertEquals(View.GONE, open().get().findViewById(R.id.btnVoiceNote).getVisibility());
        Config.INCIDENT_VOICE_NOTE = true;
        // The flag is set before the second open(), because each call builds a new screen.
        assertEquals(View.VISIBLE, open().get().findViewById(R.id.btnVoiceNote).getVisibility());
    }
}
