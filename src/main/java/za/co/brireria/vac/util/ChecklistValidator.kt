package za.co.brireria.vac.util

import android.util.Log
import za.co.brireria.vac.Config

object ChecklistValidator {

    enum class Result {
        PROCEED_CHECK_IN_CHECKLIST,
        CHECKLIST_REQUIRED_INCOMPLETE_CHECK_IN,
        SUCCESS_CHECK_IN_NO_CHECKLIST,
    }

    /**
     * Validate checklist requirement for this check-in.
     *
     * @param questionModuleEnabled   whether the question module is enabled
     * @param randomChecklistEnabled  whether checklists are only requested at random
     * @param requireSuccessfulChecklist  whether a completed checklist is required
     * @param slug                    slug of the checklist to run, if any
     * @return one of [Result]
     */
    @JvmStatic
    fun validate(
        questionModuleEnabled: Boolean,
        randomChecklistEnabled: Boolean,
        requireSuccessfulChecklist: Boolean,
        slug: String?
    ): Result {
        // FIRST check whether the question module is enabled
        if (!questionModuleEnabled) {
            // With the question module off, no checklist can run, so a required checklist counts
            // as incomplete.
            return if (requireSuccessfulChecklist) {
                Result.CHECKLIST_REQUIRED_INCOMPLETE_CHECK_IN
            } else {
                Result.SUCCESS_CHECK_IN_NO_CHECKLIST
            }
        }

        // SECOND check for randomChecklistEnabled and decide randomly (1..1000)
        if (randomChecklistEnabled) {
            // The range is inclusive, so 499 of 1000 values (1..499) skip the checklist, about
            // 49.9%.
            val chance = (1..1000).random()
            Log.d(Config.TAG, "Random number: $chance")

            // When a checklist is required, a skipped draw still fails the check-in. The random
            // draw never waives a requirement.
            if (chance < 500) {
                // No checklist this time; result depends on whether one is required
                return if (requireSuccessfulChecklist) {
                    Result.CHECKLIST_REQUIRED_INCOMPLETE_CHECK_IN
                } else {
                    Result.SUCCESS_CHECK_IN_NO_CHECKLIST
                }
            }
        }

        // THIRD: If a valid checklist slug already exists → proceed
        if (!slug.isNullOrBlank()) {
            return Result.PROCEED_CHECK_IN_CHECKLIST
        }

        // FOURTH: No checklist slug; result depends on whether one is required
        return if (requireSuccessfulChecklist) {
            Result.CHECKLIST_REQUIRED_INCOMPLETE_CHECK_IN
        } else {
            Result.SUCCESS_CHECK_IN_NO_CHECKLIST
        }
    }
}
