/*
 * Checks ChecklistValidator.validate, whose arguments in these calls are whether the question
 * module is on, whether a random draw applies, whether a checklist is required, and the checklist
 * slug.
 */
package za.co.brireria.vac.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.util.ChecklistValidator.Result;

/** Whether a check-in runs its checklist, may go on without one, or is refused for want of one. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistValidatorTest {

    @Test
    public void withoutTheQuestionModuleOnlyARequiredChecklistRefuses() {
        assertEquals(Result.CHECKLIST_REQUIRED_INCOMPLETE_CHECK_IN, ChecklistValidator.validate(false, false, true, "gate-opening"));
        assertEquals(Result.SUCCESS_CHECK_IN_NO_CHECKLIST, ChecklistValidator.validate(false, false, false, "gate-opening"));
    }

    @Test
    public void aSlugRunsTheChecklistAndNoSlugRefusesOnlyWhenRequired() {
        assertEquals(Result.PROCEED_CHECK_IN_CHECKLIST, ChecklistValidator.validate(true, false, true, "gate-opening"));
        // A slug of one space counts as no slug, as null does.
        assertEquals(Result.CHECKLIST_REQUIRED_INCOMPLETE_CHECK_IN, ChecklistValidator.validate(true, false, true, " "));
        assertEquals(Result.SUCCESS_CHECK_IN_NO_CHECKLIST, ChecklistValidator.validate(true, false, false, null));
    }

    @Test
    public void aRandomDrawNeverWaivesARequiredChecklist() {
        // The random draw may go either way, so 200 calls check that neither outcome contradicts
        // the required flag: required never yields success without a checklist, and not required
        // never refuses.
        for (int i = 0; i < 200; i++) {
            assertNotEquals(Result.SUCCESS_CHECK_IN_NO_CHECKLIST, ChecklistValidator.validate(true, true, true, "gate-opening"));
            assertNotEquals(Result.CHECKLIST_REQUIRED_INCOMPLETE_CHECK_IN, ChecklistValidator.validate(true, true, false, "gate-opening"));
        }
    }
}
