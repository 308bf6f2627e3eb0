/*
 * Starts each one-question screen with the extras built by ask, taps its widgets under Robolectric
 * and checks what it returns: the result code and the response extra of the result Intent, or the
 * refusal shown when the answer is not acceptable. Every screen gets the same ids, question order
 * and container id, and a question text holding an HTML bold tag, which the yes/no test shows is
 * rendered without markup. The options string carries each screen's settings, such as ALLOW_NA,
 * NO_REQUIRES_COMMENT or NUMERIC, or the list of choices for the checkbox and drop-down screens.
 * The saving flags some tests change are reset after each test.
 */
package za.co.brireria.vac.module.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/** The one-question screens as DoChecklistActivity.askQuestion() starts them, and what they return. */
@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest {

    /** The extras DoChecklistActivity.askQuestion() sends. */
    static Intent ask(Class<? extends Activity> screen, String text, String options, String container, boolean required) {
        // Ids, order and container id are fixed for every test; only text, options, container and
        // required vary.
        Intent i = new Intent(ApplicationProvider.getApplicationContext(), screen);
        i.putExtra("checklist_question_id", 31);
        i.putExtra("question_order", 2);
        i.putExtra("question_id", 7);
        i.putExtra("questionText", text);
        i.putExtra("question_options", options);
        i.putExtra("container_type", container);
        i.putExtra("container_id", 12L);
        i.putExtra("required", required);
        // False here; the pause test sets it to true to show the pause button stays hidden on an
        // attached question.
        i.putExtra("attached", false);
        return i;
    }

    /**
     * Builds, creates and shows the screen; tests that need to change an extra call ask and build
     * the activity themselves.
     */
    static <T extends Activity> T start(Class<T> screen, String options, String container, boolean required) {
        return Robolectric.buildActivity(screen, ask(screen, "Is the <b>gate</b> closed?", options, container, required)).setup().get();
    }

    @After
    public void resetFlags() {
        // Config flags are static and outlive each activity, so they are put back to false here or
        // later tests would run with saving allowed.
        Config.CHECKLIST_ALLOW_SAVING = false;
        Config.INCIDENT_ALLOW_SAVING = false;
    }

    @Test
    public void yesNoOffersNaOnlyWhenAllowedAndReturnsTheChoice() {
        QuestionYesNo plain = start(QuestionYesNo.class, "", "Checklist", true);
        // With an empty options string the N/A choice is hidden; ALLOW_NA in the options makes it
        // available.
        assertEquals(View.GONE, plain.findViewById(R.id.naRadio).getVisibility());

        QuestionYesNo screen = start(QuestionYesNo.class, "ALLOW_NA", "Checklist", true);
        // The title reads without the b tags, so they were turned into formatting rather than
        // shown as text.
        assertEquals("Is the gate closed?", ((TextView) screen.findViewById(R.id.questionTitle)).getText().toString());
        screen.findViewById(R.id.naRadio).performClick();
        screen.findViewById(R.id.submitButton).performClick();

        // Submit finishes the screen with RESULT_OK and the chosen label, N/A, as the response.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("N/A", shadowOf(screen).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void yesNoCommentNeedsACommentAfterNoAndReturnsBothParts() {
        QuestionYesNoComment screen = start(QuestionYesNoComment.class, "NO_REQUIRES_COMMENT", "Checklist", true);
        EditText comment = screen.findViewById(R.id.commentField);
        // After No, NO_REQUIRES_COMMENT demands a comment; the two-character ok is refused with an
        // error on the field and the screen stays open.
        screen.findViewById(R.id.noRadio).performClick();
        comment.setText("ok");
        screen.findViewById(R.id.submitButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.msgCommentTooShort), comment.getError().toString());

        comment.setText("broken lid");
        screen.findViewById(R.id.submitButton).performClick();
        // The accepted result joins choice and comment as No - broken lid in response and keeps
        // the bare choice, No, in responseRaw.
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("No - broken lid", result.getStringExtra("response"));
        assertEquals("No", result.getStringExtra("responseRaw"));
    }

    @Test
    public void checkboxReturnsTheTickedOptionsInOrder() {
        // The options are split on commas into three boxes despite the uneven spacing.
        QuestionCheckbox screen = start(QuestionCheckbox.class, "Gate, Fence,Roof", "Checklist", true);
        LinearLayout boxes = screen.findViewById(R.id.container);
        assertEquals(3, boxes.getChildCount());
        // Submitting with nothing ticked is refused with the select-one toast.
        screen.findViewById(R.id.submitButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.selectOneOption), ShadowToast.getTextOfLatestToast());

        ((CheckBox) boxes.getChildAt(2)).performClick();
        ((CheckBox) boxes.getChildAt(0)).performClick();
        // Boxes are ticked third then first, yet the response lists them in option order, Gate
        // then Roof, joined by a comma and space.
        screen.findViewById(R.id.submitButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Gate, Roof", shadowOf(screen).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void dropDownAcceptsOnlyOneOfItsOptions() {
        QuestionDropDown screen = start(QuestionDropDown.class, "Red, Green, Blue", "Checklist", true);
        android.widget.AutoCompleteTextView field = screen.findViewById(R.id.dropDown);
        // An empty field is not one of the options, so submit is refused as an invalid selection.
        screen.findViewById(R.id.submitButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.invalidSelection), ShadowToast.getTextOfLatestToast());

        // a tap on the second row of the drop-down list
        android.widget.ListView list = new android.widget.ListView(screen);
        list.setAdapter((android.widget.ListAdapter) field.getAdapter());
        // onItemClick gets position 1 on a list holding the field's own adapter, so the value
        // picked is the second option, Green, returned without its leading space.
        field.getOnItemClickListener().onItemClick(list, null, 1, 1);
        screen.findViewById(R.id.submitButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Green", shadowOf(screen).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void informationShowsItsOptionsAndReturnsYesOrNo() {
        // For this screen the options string is shown as the subtitle, and the question is not
        // required.
        QuestionInformation screen = start(QuestionInformation.class, "Wear a hard hat", "Checklist", false);
        assertEquals("Wear a hard hat", ((TextView) screen.findViewById(R.id.subtitle)).getText().toString());
        screen.findViewById(R.id.noOption).performClick();
        screen.findViewById(R.id.submitButton).performClick();
        // Choosing No returns the plain label No.
        assertEquals("No", shadowOf(screen).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void textTakesTheNumberTypedInItsDialogAndRefusesABlankRequiredAnswer() {
        // A NUMERIC text question shows its editing dialog as soon as the screen is set up;
        // cancelling it leaves the answer blank.
        QuestionText screen = start(QuestionText.class, "NUMERIC", "Checklist", true);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Blank and required, so submit is refused with the field-required toast.
        screen.findViewById(R.id.submitButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.msgFieldRequired), ShadowToast.getTextOfLatestToast());

        // getLatestAlertDialog is read again so the dialog used is the one shown last, and its
        // view is taken to be the EditText the number goes into.
        editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(editor).getView()).setText("42.5");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.submitButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The typed text comes back unchanged as 42.5, decimal point included.
        assertEquals("42.5", shadowOf(screen).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void backIsRefusedOnARequiredQuestionAndAnswersNotAnsweredOtherwise() {
        QuestionYesNo required = start(QuestionYesNo.class, "", "Checklist", true);
        // Back on a required question is refused with the same toast as a blank submit, and the
        // screen stays open.
        required.onBackPressed();
        assertFalse(required.isFinishing());
        assertEquals(required.getString(R.string.msgFieldRequired), ShadowToast.getTextOfLatestToast());

        QuestionYesNo optional = start(QuestionYesNo.class, "", "Checklist", false);
        optional.onBackPressed();
        // On an optional question back ends with RESULT_OK and the response Not Answered, not with
        // a cancelled result.
        assertTrue(optional.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(optional).getResultCode());
        assertEquals("Not Answered", shadowOf(optional).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void pauseButtonFollowsTheSavingFlagsAndPausesWith5000() {
        // With checklist saving off the pause button is hidden; with it on, an attached question
        // still hides it.
        assertEquals(View.GONE, start(QuestionYesNo.class, "", "Checklist", true).findViewById(R.id.attachButton).getVisibility());
        Config.CHECKLIST_ALLOW_SAVING = true;
        Intent attached = ask(QuestionYesNo.class, "Q", "", "Checklist", true).putExtra("attached", true);
        QuestionYesNo attachedScreen = Robolectric.buildActivity(QuestionYesNo.class, attached).setup().get();
        assertEquals(View.GONE, attachedScreen.findViewById(R.id.attachButton).getVisibility());

        // incident reports name their container "Incident"
        Config.INCIDENT_ALLOW_SAVING = true;
        // Both saving flags are now on and the container is Config.CONTAINER_INCIDENT, and the
        // pause button is shown.
        QuestionYesNo screen = start(QuestionYesNo.class, "", Config.CONTAINER_INCIDENT, true);
        View pause = screen.findViewById(R.id.attachButton);
        assertEquals(View.VISIBLE, pause.getVisibility());
        screen.findViewById(R.id.yesRadio).performClick();
        pause.performClick();
        // Confirming the pause dialog finishes the screen with the result code 5000 instead of
        // RESULT_OK, still carrying the answer given so far.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(5000, shadowOf(screen).getResultCode());
        assertEquals("Yes", shadowOf(screen).getResultIntent().getStringExtra("response"));
        // The paused result carries no fileList extra.
        assertNull(shadowOf(screen).getResultIntent().getStringExtra("fileList"));
    }
}
