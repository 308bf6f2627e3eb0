/*
 * Runs checklists through DoChecklistActivity, which starts one question screen per question and
 * writes the run and its answers to the device database, read back through value and count. A
 * checklist is put either on the server, to be fetched on first visit, or straight on the device.
 * Each question fixture carries a text, a type, a required flag and an optional routing rule. The
 * runner advances only when the question screen it started is answered, so the order of answer
 * calls mirrors the order the questions are asked, through routed and resumed runs alike.
 */
package za.co.brireria.vac.module.checklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.module.questions.QuestionText;
import za.co.brireria.vac.module.questions.QuestionYesNo;
import za.co.brireria.vac.views.ResultActivity;

/** Checklists answered one question screen at a time. */
@RunWith(RobolectricTestRunner.class)
public class DoChecklistActivityTest extends ChecklistScreenTest {

    /**
     * Answers a yes/no question screen with Yes and submits it.
     */
    private static void yes(Activity question) {
        question.findViewById(R.id.yesRadio).performClick();
        question.findViewById(R.id.submitButton).performClick();
    }

    /**
     * Types the given text into a text question screen and submits it.
     */
    private static void text(Activity question, String text) {
        ((TextView) question.findViewById(R.id.answerField)).setText(text);
        question.findViewById(R.id.submitButton).performClick();
    }

    /**
     * Starts a fresh run of the slug in the Checklist container, not resumed and not attached, and
     * presses next with no subject so the first question screen is started.
     */
    private DoChecklistActivity start(String slug) {
        Intent intent = new Intent(context, DoChecklistActivity.class).putExtra("slug", slug)
                .putExtra("container", "Checklist").putExtra("resumed", false).putExtra("attached", false);
        DoChecklistActivity runner = Robolectric.buildActivity(DoChecklistActivity.class, intent).setup().get();
        runner.findViewById(R.id.next).performClick();
        return runner;
    }

    @Test
    public void startedFromTheMenuEachAnswerIsStoredAndTheRunCompletes() throws Exception {
        onServer(501, "gate-audit", "Gate audit", question(1, "Gate locked?", 1, true, ""), question(2, "Seal number", 6, false, ""));
        ChecklistMenuActivity menu = Robolectric.buildActivity(ChecklistMenuActivity.class).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.list_checklist_menu)).performItemClick(0);

        // the first visit finds no checklist on the device and fetches them
        next(menu, NewChecklistActivity.class);
        // The checklist exists only on the server, so opening the list fetches it by slug; a
        // second list screen is built afterwards to show what was stored.
        awaitRequests("GET", "api/v2/device/checklist.json/gate-audit", 1);
        NewChecklistActivity list = Robolectric.buildActivity(NewChecklistActivity.class).setup().get();
        ListView checklists = list.findViewById(R.id.item_list);
        assertEquals("Gate audit", checklists.getAdapter().getItem(0));
        shadowOf(checklists).performItemClick(0);

        DoChecklistActivity runner = next(list, DoChecklistActivity.class);
        ((EditText) runner.findViewById(R.id.subjectInput)).setText("Night round");
        runner.findViewById(R.id.next).performClick();
        answer(runner, QuestionYesNo.class, DoChecklistActivityTest::yes);
        answer(runner, QuestionText.class, q -> text(q, "A-123"));

        Intent result = shadowOf(runner).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("success", result.getStringExtra("state"));
        assertEquals("completed", value("checklist_instance", "status", "checklist_slug = ?", "gate-audit"));
        assertEquals("Night round", value("checklist_instance", "subject", "checklist_slug = ?", "gate-audit"));
        // Both answers are stored Complete under the Checklist container, and the run is completed
        // with the subject typed before next.
        assertEquals(2, count("answer", "status = 'Complete' AND container_type = 'Checklist'"));
        assertEquals("Yes", value("answer", "response", "question_id = 1001"));
        assertEquals("A-123", value("answer", "response", "question_id = 1002"));
    }

    @Test
    public void aQuestionOfATypeTheAppDoesNotKnowIsSkippedAndTheNextOneAsked() throws Exception {
        onDevice(551, "yard-check", "Yard check", question(5, "Drone sweep", 42, false, ""),
                question(6, "Yard gate locked?", 1, true, ""));
        // The first question's type is unknown to the app, so the first screen asked must already
        // be the second question, and answering it completes the run.
        DoChecklistActivity runner = start("yard-check");

        Activity asked = answer(runner, QuestionYesNo.class, DoChecklistActivityTest::yes);
        assertEquals("Yard gate locked?", asked.getIntent().getStringExtra("questionText"));
        assertEquals("completed", value("checklist_instance", "status", "checklist_slug = ?", "yard-check"));
    }

    @Test
    public void anAnswerRoutesToAnotherChecklistAndTheRunGoesOnAfterIt() throws Exception {
        // The routing rule sends a Yes on the first question into trailer-check, then returns to
        // this run's next question.
        onDevice(601, "vehicle-check", "Vehicle check",
                question(10, "Trailer attached?", 1, true, "Action:LaunchChecklistReturnNext,Yes:trailer-check"),
                question(11, "Exit gate", 6, false, ""));
        onDevice(602, "trailer-check", "Trailer check", question(20, "Trailer lights work?", 1, true, ""));
        DoChecklistActivity runner = start("vehicle-check");

        answer(runner, QuestionYesNo.class, DoChecklistActivityTest::yes);
        Activity routed = answer(runner, QuestionYesNo.class, DoChecklistActivityTest::yes);
        assertEquals("Trailer lights work?", routed.getIntent().getStringExtra("questionText"));
        Activity last = answer(runner, QuestionText.class, q -> text(q, "North"));
        assertEquals("Exit gate", last.getIntent().getStringExtra("questionText"));

        assertEquals("completed", value("checklist_instance", "status", "checklist_slug = ?", "vehicle-check"));
        // The routed question counts toward the run, so num_questions is 3 (two own questions plus
        // one routed), and all three answers are Complete.
        assertEquals("3", value("checklist_instance", "num_questions", "checklist_slug = ?", "vehicle-check"));
        assertEquals(3, count("answer", "status = 'Complete'"));
    }

    @Test
    public void aPausedRunIsListedAsSavedAndResumesAtTheQuestionItStoppedAt() throws Exception {
        // Saving is switched on so a run can be paused from a question screen.
        Config.CHECKLIST_ALLOW_SAVING = true;
        onDevice(701, "fire-check", "Fire check", question(30, "Extinguisher present?", 1, true, ""),
                question(31, "Hose reel working?", 1, true, ""));
        DoChecklistActivity runner = start("fire-check");
        answer(runner, QuestionYesNo.class, DoChecklistActivityTest::yes);
        // On the second question, the attach button and the dialog's positive button pause the run
        // instead of answering it. This leaves status Saved and one Checklist Paused audit row.
        answer(runner, QuestionYesNo.class, q -> {
            q.findViewById(R.id.attachButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertEquals("Saved", value("checklist_instance", "status", "checklist_slug = ?", "fire-check"));
        assertEquals(1, count("checklist_instance_audit", "event = 'Checklist Paused'"));

        SavedChecklistsActivity saved = Robolectric.buildActivity(SavedChecklistsActivity.class).setup().get();
        ListView rows = saved.findViewById(R.id.item_list);
        // The saved row shows the checklist name and progress: 1 of its 2 questions answered.
        assertEquals("Fire check - Saved 1 of 2", rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        DoChecklistActivity resumed = next(saved, DoChecklistActivity.class);

        // Resuming must ask the question the run stopped at, log Checklist Resumed once, and
        // finish with two Complete answers.
        Activity asked = answer(resumed, QuestionYesNo.class, DoChecklistActivityTest::yes);
        assertEquals("Hose reel working?", asked.getIntent().getStringExtra("questionText"));
        assertEquals(1, count("checklist_instance_audit", "event = 'Checklist Resumed'"));
        assertEquals("completed", value("checklist_instance", "status", "checklist_slug = ?", "fire-check"));
        assertEquals(2, count("answer", "status = 'Complete'"));
    }

    @Test
    public void aResumedRunStoresTheQuestionOrderOfTheQuestionItResumesAt() throws Exception {
        Config.CHECKLIST_ALLOW_SAVING = true;
        onDevice(702, "pump-check", "Pump check", question(32, "Pump running?", 1, true, ""),
                question(33, "Pressure normal?", 1, true, ""));
        DoChecklistActivity runner = start("pump-check");
        answer(runner, QuestionYesNo.class, DoChecklistActivityTest::yes);
        answer(runner, QuestionYesNo.class, q -> {
            q.findViewById(R.id.attachButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });

        SavedChecklistsActivity saved = Robolectric.buildActivity(SavedChecklistsActivity.class).setup().get();
        shadowOf((ListView) saved.findViewById(R.id.item_list)).performItemClick(0);
        answer(next(saved, DoChecklistActivity.class), QuestionYesNo.class, DoChecklistActivityTest::yes);

        // as a run that was never paused stores them: the second question asked is order 2
        assertEquals("checklist_question_id:32,question_order:1", value("answer", "meta_data", "question_id = 1032"));
        // The resumed question keeps order 2, as in a run never paused, instead of the count
        // restarting at the resume point.
        assertEquals("checklist_question_id:33,question_order:2", value("answer", "meta_data", "question_id = 1033"));
    }
}
