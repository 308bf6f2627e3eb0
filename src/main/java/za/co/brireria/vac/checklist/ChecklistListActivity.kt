/*
 * Lets the user pick an active checklist template to start a new checklist, or resume or cancel an
 * existing checklist instance. Compose state fields drive which screen is drawn. onResume reloads
 * templates and instances off the main thread and clears the loading flag, which switches the UI
 * from the template screen to the instance list when instances exist. Starting or resuming a
 * checklist opens DoChecklistActivity with the instance id and finishes this activity.
 */
package za.co.brireria.vac.checklist

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import common.R
import common.Toasts
import dialog.Dialogs
import j.b_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.AppTheme
import za.co.brireria.vac.VAC

/**
 * List active and available checklists, allowing the creation of a new active checklist from a
 * template or resume a checklist that is partly completed.
 */
class ChecklistListActivity : b_2() {

    /**
     * Resolved on first use, so the application object is read only once onCreate touches it.
     */
    private val vac: VAC by lazy { application as VAC }

    /**
     * Holds only templates whose isActive is true, filtered in onResume.
     */
    private var templates by mutableStateOf<List<ChecklistTemplate>>(emptyList())

    private var instances by mutableStateOf<List<ChecklistInstance>>(emptyList())

    /**
     * Set by the instance screen's callback or after the last instance is cancelled, and cleared
     * by back navigation.
     */
    private var showTemplates by mutableStateOf(false)

    /**
     * Starts true, so the first frame shows the template screen with its loading flag set until
     * onResume's load completes.
     */
    private var loading by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val theme = vac.preferences.theme

        setContent {
            AppTheme(theme) {
                if (loading) {
                    ChecklistTemplateScreen(
                        theme,
                        templates,
                        loading,
                        { template -> run { selectTemplate(template) } },
                        { finish() }
                    )
                } else {
                    // With no instances there is nothing to resume, so the template screen is
                    // shown even if showTemplates is false.
                    if (instances.isEmpty() || showTemplates) {
                        ChecklistTemplateScreen(
                            theme,
                            templates,
                            loading,
                            { template -> run { selectTemplate(template) } },
                            { finish() }
                        )
                    } else {
                        ChecklistInstanceScreen(
                            theme,
                            instances,
                            { instance -> run { resume(instance) } },
                            { instance -> run { confirmCancel(instance) } },
                            { showTemplates = true },
                            { finish() }
                        )
                    }
                }
            }
        }

        onBackPressedDispatcher.addCallback(this) {
            // Back from the template screen returns to the instance list only when instances
            // exist; otherwise it closes the activity.
            if (showTemplates && instances.isNotEmpty()) {
                // stay on this activity but switch back to instance list
                showTemplates = false
            } else {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so both lists are refreshed whenever the activity returns to the
        // foreground.
        lifecycleScope.launch {
            val active = withContext(Dispatchers.IO) {
                vac.checklistTemplates.all().filter { t -> t.isActive } to vac.checklistInstances.all()
            }
            templates = active.first
            instances = active.second
            loading = false
        }
    }

    private fun confirmCancel(instance: ChecklistInstance) {
        Dialogs.confirm(
            this,
            getString(R.string.cancel_checklist_title),
            getString(R.string.cancel_checklist_message, instance.name)
        ) { confirmed ->
            if (!confirmed) return@confirm
            lifecycleScope.launch {
                val result =
                    withContext(Dispatchers.IO) { runCatching { vac.checklistInstances.cancel(instance) } }
                if (result.isSuccess) {
                    // The cancelled instance is removed locally by id instead of reloading both
                    // lists.
                    instances = instances.filter { it.id != instance.id }
                    // Cancelling the last instance switches to templates so the user does not see
                    // an empty instance list.
                    if (instances.isEmpty()) {
                        showTemplates = true
                    }
                }
                result.exceptionOrNull()?.let {
                    Log.e(
                        "AcmeChecklistList",
                        "Unable to cancel checklist ${instance.id}",
                        it
                    )
                    Toasts.show(this@ChecklistListActivity, getString(R.string.cancel_checklist_failed))
                }
            }
        }
    }

    private fun resume(instance: ChecklistInstance) {
        val intent = Intent(this, DoChecklistActivity::class.java)
        // DoChecklistActivity reads the instance under this key; selectTemplate uses the same key.
        intent.putExtra("checklistInstanceId", instance.id)
        startActivity(intent)
        // Finishing here means leaving the checklist does not return to this list.
        finish()
    }

    private fun selectTemplate(template: ChecklistTemplate) {
        Log.i("AcmeChecklistList", "Checklist selected: ${template.name}")

        // create a new active checklist and pass the id on
        val instance = vac.checklistInstances.create(template)

        val intent = Intent(this, DoChecklistActivity::class.java)
        intent.putExtra("checklistInstanceId", instance.id)
        startActivity(intent)

        finish()
    }

    companion object
}
