/*
 * Checks MultipleQuestionsActivity, which loads a question group by its slug from the
 * question_group table and shows one fragment per question. Each test inserts the group's JSON
 * straight into the checklist database and starts the screen with the intent ask builds. It then
 * idles the main looper, answers through the fragments' views and presses confirm. Confirm is
 * refused with a toast while a required question is unanswered. Once confirm passes, one answer
 * row is stored per shown question, and an unknown slug ends the screen with an error result
 * instead.
 */
package za.co.brireria.vac.module.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.brireria.vac.module.questions.QuestionScreensTest.ask;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.model.AnswerModel;

/** A question group (type 99) as DoChecklistActivity starts it: one fragment per question, one row per answer. */
@RunWith(RobolectricTestRunner.class)
public class MultipleQuestionsActivityTest {

    /**
     * Five questions: yes/no, photo, a two-item drop-down, free text and yes/no with comment, of
     * which 101 and 104 are required. The photo gets no fragment, so Fragment0 to Fragment3 hold
     * 101, 103, 104 and 105.
     */
    private static final String GROUP = "[" +
            "{\"question\":\"Gate closed?\",\"question_id\":\"101\",\"options\":\"\",\"required\":\"1\",\"question_type_id\":\"1\"}," +
            "{\"question\":\"Photo of the gate\",\"question_id\":\"102\",\"options\":\"\",\"required\":\"0\",\"question_type_id\":\"4\"}," +
            "{\"question\":\"Colour\",\"question_id\":\"103\",\"options\":\"Red, Blue\",\"required\":\"0\",\"question_type_id\":\"3\"}," +
            "{\"question\":\"Remarks\",\"question_id\":\"104\",\"options\":\"\",\"required\":\"1\",\"question_type_id\":\"6\"}," +
            "{\"question\":\"Fence intact?\",\"question_id\":\"105\",\"options\":\"NO_REQUIRES_COMMENT\",\"required\":\"0\",\"question_type_id\":\"9\"}]";

    @Test
    public void groupSavesOneRowPerQuestionItShowsOnceTheRequiredOnesAreAnswered() {
        Context context = ApplicationProvider.getApplicationContext();
        ContentValues group = new ContentValues();
        group.put("remote_slug", "gate-group");
        group.put("name", "Gate");
        group.put("questions", GROUP);
        // The row is keyed by remote_slug, and the intent below names the same slug so the screen
        // finds it.
        new ChecklistController(context).getWritableDatabase().insert("question_group", null, group);

        MultipleQuestionsActivity screen = Robolectric.buildActivity(MultipleQuestionsActivity.class,
                ask(MultipleQuestionsActivity.class, "Gate checks", "gate-group", "Checklist", true)).setup().get();
        // Pending main-thread work is run before the fragments are looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // the photo question has no group fragment: four fragments, in question order
        assertTrue(screen.getFragmentManager().findFragmentByTag("Fragment3") instanceof QuestionFragmentYesNoComment);

        // Only 101 is answered, so required 104 is still empty and confirm must be refused.
        screen.getFragmentManager().findFragmentByTag("Fragment0").getView().findViewById(R.id.radio_yes).performClick();
        screen.findViewById(R.id.confirmButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.answerRequired), ShadowToast.getTextOfLatestToast());

        ((TextView) screen.getFragmentManager().findFragmentByTag("Fragment2").getView().findViewById(R.id.response)).setText("All good");
        screen.findViewById(R.id.confirmButton).performClick();

        assertEquals(3000, shadowOf(screen).getResultCode());
        // Four rows are stored, none for the photo, in question order. Untouched optional
        // questions are saved with the response Not Answered.
        List<AnswerModel> rows = new AnswerController(context).getAll();
        assertEquals(4, rows.size());
        String[][] expected = {{"101", "Yes"}, {"103", "Not Answered"}, {"104", "All good"}, {"105", "Not Answered"}};
        for (int i = 0; i < 4; i++) {
            AnswerModel row = rows.get(i);
            assertEquals(Integer.parseInt(expected[i][0]), row.getQuestionId());
            assertEquals(expected[i][1], row.getResponse());
            assertEquals("Checklist", row.getContainerType());
            assertEquals(12, row.getContainerId());
            assertEquals("Complete", row.getStatus());
            // Only group-order changes between rows, counting 1 to 4. Container type, container id
            // and the checklist part of the metadata are shared by all rows.
            assertEquals("question-group:gate-group,group-order:" + (i + 1) + ",checklist_question_id:31,question_order:2", row.getMetaData());
        }
    }

    @Test
    public void aRequiredDropdownLeftAtNotAnsweredIsRefused() {
        Context context = ApplicationProvider.getApplicationContext();
        ContentValues group = new ContentValues();
        group.put("remote_slug", "colour-group");
        group.put("name", "Colour");
        // The same drop-down as 103, but marked required.
        group.put("questions", "[{\"question\":\"Colour\",\"question_id\":\"103\",\"options\":\"Red, Blue\",\"required\":\"1\",\"question_type_id\":\"3\"}]");
        new ChecklistController(context).getWritableDatabase().insert("question_group", null, group);

        MultipleQuestionsActivity screen = Robolectric.buildActivity(MultipleQuestionsActivity.class,
                ask(MultipleQuestionsActivity.class, "Colour check", "colour-group", "Checklist", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.getFragmentManager().findFragmentByTag("Fragment0").getView().findViewById(R.id.response).performClick();
        // Item 0 of the list is Not Answered, so this pick leaves the required question unanswered
        // and nothing is stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screen.findViewById(R.id.confirmButton).performClick();

        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.answerRequired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new AnswerController(context).getAll().size());
    }

    @Test
    public void unknownGroupEndsWithAnError() {
        // No group row is inserted, so the slug matches nothing. The screen finishes at once with
        // result code 4000 and the missingChecklistQuestion text as errorMessage.
        MultipleQuestionsActivity screen = Robolectric.buildActivity(MultipleQuestionsActivity.class,
                ask(MultipleQuestionsActivity.class, "Gate checks", "no-such-group", "Checklist", true)).setup().get();

        assertTrue(screen.isFinishing());
        assertEquals(4000, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.missingChecklistQuestion), shadowOf(screen).getResultIntent().getStringExtra("errorMessage"));
        assertEquals(0, new AnswerController(ApplicationProvider.getApplicationContext()).getAll().size());
    }
}
