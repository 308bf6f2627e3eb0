/*
 * Shows the patrols in a Compose list, reloading them whenever the screen resumes. Loading runs on
 * an IO thread: it drops expired patrols that never started locally and deletes them from
 * LocalPatrolStore, then sorts the rest by status rank. The Compose state fields patrols and
 * isLoading redraw the list. A tap, or a single active patrol found on refresh, opens the alert or
 * patrol screen and closes this one. The back button and exit ask for confirmation unless the list
 * is empty.
 */
package za.co.brireria.vac.patrol

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import dialogs.ConfirmDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import patrols.PatrolRepository
import patrols.isActive
import patrols.isFinished
import patrols.patrolList
import store.LocalPatrolStore
import theme.AppTheme
import za.co.brireria.vac.R
import za.co.brireria.vac.VAC
import za.co.brireria.vac.views.AlertActivity

class PatrolListActivity : AppCompatActivity() {

    /**
     * Holds the slug last opened automatically, so a later refresh does not reopen the same lone
     * active patrol.
     */
    private var selectedPatrolSlug: String? = null
    private val appComponent by lazy { (application as VAC).b() }

    /**
     * Compose state, so each assignment redraws patrolList.
     */
    private var patrols: List<Patrol> by mutableStateOf(emptyList())
    private var isLoading: Boolean by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val theme = appComponent.f()
        setContent {
            AppTheme(theme) {
                patrolList(
                    theme = theme,
                    patrols = patrols,
                    isLoading = isLoading,
                    onPatrolClick = ::openPatrol,
                    onExit = ::exitActivity
                )
            }
        }

        onBackPressedDispatcher.addCallback(this){
            exitActivity()
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only in onCreate, so the list is re-read whenever the screen
        // returns to the foreground.
        refreshPatrols()
    }

    private fun refreshPatrols() {
        lifecycleScope.launch {
            // The repository read and the deletes run on IO; the result is assigned back on the
            // lifecycleScope dispatcher.
            patrols = withContext(Dispatchers.IO) {
                val allPatrols = PatrolRepository.patrols()
                Log.d(TAG,"Found ${allPatrols.size} patrols")
                // The filter also deletes from the store. sortedBy is stable, so patrols with the
                // same rank keep repository order.
                allPatrols.filter { patrol ->
                    // Auto-delete expired patrols that never started locally
                    if (patrol.isExpired && !patrol.hasStartedLocally) {
                        Log.i(TAG, "Deleting expired patrol: ${patrol.slug} - never started locally")
                        LocalPatrolStore.delete(patrol.slug)
                        false
                    }else{
                        Log.i(TAG, "Patrol: ${patrol.slug} - $patrol")
                        true
                    }
                }.sortedBy { patrol -> statusRank(patrol) }
            }
            isLoading = false

            // If exactly one patrol is active and it wasn't opened already, open it
            val active = patrols.filter { it.isActive() }
            // For example, two active patrols open nothing, and one already opened is skipped.
            if (active.size == 1 && selectedPatrolSlug != active[0].slug) {
                selectedPatrolSlug = active[0].slug
                openPatrol(active[0])
            }
        }
    }

    private fun exitActivity() {
        // With no patrols there is nothing to confirm, so it finishes at once.
        if(patrols.isEmpty()) {
            finish()
            return
        }
        ConfirmDialog.show(this, getString(R.string.exit_confirm_title), getString(R.string.exit_confirm_message)) { confirmed ->
            if (confirmed) finish()
        }
    }

    private fun openPatrol(patrol: Patrol) = when {
        // Finished patrols are ignored: no screen opens and this activity stays.
        patrol.isFinished() -> {}
        else -> {
            // "new" or "RECEIVED" also match, because the comparison ignores case.
            val isAlert = patrol.status.equals("New", ignoreCase = true)
                    || patrol.status.equals("Received", ignoreCase = true)
            val targetClass = if (isAlert) AlertActivity::class.java else DoPatrolActivity::class.java
            Intent(this, targetClass).apply {
                putExtra("slug", patrol.slug)
                if (isAlert) {
                    putExtra("event", "Patrol Starting")
                    putExtra("serverId", patrol.serverId)
                    putExtra("patrol_slug", patrol.slug)
                    putExtra("name", patrol.name)
                    putExtra("module", "Patrol")
                    putExtra("play_sound", false)
                }
            }.also(::startActivity)
            // Finishing after the start keeps this list off the back stack.
            finish()
        }
    }

    companion object {
        private const val TAG = "NorthwindPatrolListAct"

        /**
         * "In Progress" is checked first, so it ranks 0 even if isActive is true. Unknown statuses
         * rank 1 alongside active ones.
         */
        private fun statusRank(p: Patrol): Int = when {
            p.status.equals("In Progress", ignoreCase = true) -> 0
            p.isActive() -> 1
            p.isFinished() -> 2
            else -> 1
        }
    }
}
