/*
 * Drives SinglePageChecklistActivity under Robolectric against checklists seeded on the device by
 * the inherited onDevice helper, then checks both the screen and the database rows it writes. Each
 * test opens the page through start, which sends the extras the page reads, and show, which builds
 * the activity and drains the main looper so work queued during setup has run. Questions are found
 * as fragments tagged by their index, and yes taps a question's Yes radio. The tests cover refusal
 * of an incomplete run, routing that adds another checklist's questions, and a run saved on exit
 * and resumed from the saved list.
 */
package za.co.brireria.vac.module.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.views.ResultActivity;

/** Checklists answered with every question on one page. */
@RunWith(RobolectricTestRunner.class)
public class SinglePageChecklistActivityTest extends ChecklistScreenTest {

    /**
     * Extras of a fresh run: the slug of a checklist already on the device, container Checklist,
     * and resumed and attached both false.
     */
    private SinglePageChecklistActivity start(String slug) {
        Intent intent = new Intent(context, SinglePageChecklistActivity.class).putExtra("slug", slug)
                .putExtra("container", "Checklist").putExtra("resumed", false).putExtra("attached", false);
        return show(intent);
    }

    private static SinglePageChecklistActivity show(Intent intent) {
        SinglePageChecklistActivity page = Robolectric.buildActivity(SinglePageChecklistActivity.class, intent).setup().get();
        // Idling the main looper lets posted work, such as fragment transactions, finish before
        // the test looks up question fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static Fragment fragment(SinglePageChecklistActivity page, int index) {
        // Gives null when no fragment has that tag, which the routing test uses to show a question
        // is not yet on the page.
        return page.getSupportFragmentManager().findFragmentByTag("Fragment" + index);
    }

    private static void yes(SinglePageChecklistActivity page, int index) {
        fragment(page, index).requireView().findViewById(R.id.radio_yes).performClick();
    }

    @Test
    public void requiredQuestionsAreRefusedUntilAnsweredThenTheRunCompletes() throws Exception {
        onDevice(801, "fence", "Fence", question(40, "Fence intact?", 1, true, ""), question(41, "Lights on?", 1, false, ""));
        SinglePageChecklistActivity page = start("fence");

        // Completing with the required first question unanswered must show the toast and leave the
        // instance In Progress.
        page.findViewById(R.id.complete_button).performClick();
        assertEquals(page.getString(R.string.answer_required_questions), ShadowToast.getTextOfLatestToast());
        assertEquals("In Progress", value("checklist_instance", "status", "checklist_slug = ?", "fence"));

        yes(page, 0);
        page.findViewById(R.id.complete_button).performClick();
        Intent result = shadowOf(page).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("completed", value("checklist_instance", "status", "checklist_slug = ?", "fence"));
        assertEquals("singlePage", value("checklist_instance", "layout", "checklist_slug = ?", "fence"));
        // The answer row's question_id is 1040 because the question helper sets question_id to id
        // + 1000, here 40 + 1000.
        assertEquals("Yes", value("answer", "response", "question_id = 1040"));
        // Every answer row stored for the finished run must be marked Complete.
        assertEquals(0, count("answer", "status <> 'Complete'"));
    }

    @Test
    public void aRoutingQuestionEndsThePageUntilItsAnswerAddsTheRoutedQuestions() throws Exception {
        // The routing string of question 50 is Action:LaunchChecklistReturn,Yes:incident-detail,
        // so a Yes should bring in the questions of the checklist with slug incident-detail,
        // seeded on the next line.
        onDevice(901, "patrol-end", "Patrol end", question(50, "Incident seen?", 1, true, "Action:LaunchChecklistReturn,Yes:incident-detail"),
                question(51, "Handover done?", 1, false, ""));
        onDevice(902, "incident-detail", "Incident detail", question(60, "Suspect seen?", 1, true, ""));
        SinglePageChecklistActivity page = start("patrol-end");
        // Before the routing question is answered only index 0 is shown; the optional question 51
        // has no fragment yet.
        assertNull(fragment(page, 1));

        yes(page, 0);
        page.findViewById(R.id.complete_button).performClick();
        // Complete on an answered routing question does not finish the run; the idle lets the
        // routed question be added as a new fragment.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Suspect seen?", ((TextView) fragment(page, 1).requireView().findViewById(R.id.question_text)).getText().toString());
        // The instance's stored questions now include the routed checklist's text as well.
        assertTrue(value("checklist_instance", "questions", "checklist_slug = ?", "patrol-end").contains("Suspect seen?"));
        // No screen was started, so the run has not completed.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void exitSavesTheRunWhichResumesOnOnePage() throws Exception {
        // Saving is on for this test only; licensed in the base class sets it back to false before
        // each test.
        Config.CHECKLIST_ALLOW_SAVING = true;
        onDevice(803, "lights", "Lights", question(70, "Car park lit?", 1, true, ""), question(71, "Entrance lit?", 1, true, ""));
        SinglePageChecklistActivity page = start("lights");
        yes(page, 0);
        page.findViewById(R.id.exit_button).performClick();
        // Confirming the exit dialog finishes the page; with only the first of two questions
        // answered, current_question ends as 1 and the saved list later shows 1 of 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals("1", value("checklist_instance", "current_question", "checklist_slug = ?", "lights"));

        // A click on the saved row must start the single-page screen again, with the Intent
        // checked below.
        SavedChecklistsActivity saved = Robolectric.buildActivity(SavedChecklistsActivity.class).setup().get();
        ListView rows = saved.findViewById(R.id.item_list);
        assertEquals("Lights - In Progress 1 of 2", rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        Intent resume = shadowOf(saved).getNextStartedActivity();
        assertEquals(SinglePageChecklistActivity.class.getName(), resume.getComponent().getClassName());

        // The resumed page keeps the saved first answer, so only index 1 needs a Yes before
        // Complete, and both Yes answers then end as Complete rows.
        SinglePageChecklistActivity resumed = show(resume);
        yes(resumed, 1);
        resumed.findViewById(R.id.complete_button).performClick();
        assertEquals("completed", value("checklist_instance", "status", "checklist_slug = ?", "lights"));
        assertEquals(2, count("answer", "response = 'Yes' AND status = 'Complete'"));
    }
}
