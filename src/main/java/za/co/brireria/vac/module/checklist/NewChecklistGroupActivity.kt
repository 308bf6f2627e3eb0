package za.co.brireria.vac.module.checklist

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.controller.ChecklistGroupController
import za.co.brireria.vac.util.Html

/**
 * Lists all available checklist groups to be selected.
 * <p>
 * Displays all available checklist groups for user selection.
 * It fetches the list of checklist groups from ChecklistController2, populates the ListView,
 * and configures an AutoCompleteTextView for search autofill.
 * <p>
 * Upon selecting a group from the list or autocomplete suggestions, the activity navigates to DoChecklistGroup,
 * passing the selected group's slug. It also includes a back button to exit the activity.
 */

class NewChecklistGroupActivity : AppCompatActivity() {

    // Group names
    private val groupNames = mutableListOf<String>()

    // Widgets
    private lateinit var checklistGroups: ListView
    private lateinit var searchText: AutoCompleteTextView
    private lateinit var exitButton: Button
    private lateinit var heading: TextView

    /**
     * Builds the list and search once from the groups fetched here; later changes to the groups
     * are not shown until the activity is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Set layout
        setContentView(R.layout.new_checklist_group)

        // Initialize widgets
        searchText = findViewById(R.id.searchText)
        checklistGroups = findViewById(R.id.checklistGroups)
        exitButton = findViewById(R.id.exitButton)
        heading = findViewById(R.id.heading)

        Config.THEME.setButtonState(this, exitButton, true)
        Config.THEME.setTextColours(this, arrayOf(searchText, heading))


        // Fetch list of all checklist groups
        val groups = ChecklistGroupController(this).getActive()

        // Populate groupNames
        for (item in groups) {
            // Names are added in fetch order, so a list position matches the same index in groups.
            groupNames.add(Html.decode(item.name))
        }

        // Customize list adapter colors
        val adapter = object : ArrayAdapter<String>(
           this, R.layout.checklist_group_item, R.id.checklistGroupName, groupNames
        ) {
            // Recolours each row as it is shown, because recycled rows pass through here again and
            // must keep the theme colour.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(R.id.checklistGroupName)?.let {
                    Config.THEME.setTextColour(context, it, Config.THEME.getDefault())
                }
                return view
            }
        }

        checklistGroups.adapter = adapter
        // Focus goes to the list so the search field does not gain focus on start and open its
        // dropdown straight away.
        checklistGroups.requestFocus()

        // Set up autocomplete
        searchText.setThreshold(1) // Start suggesting after typing 1 character
        // Sharing the adapter means typing in the search filters it, which can change what the
        // list shows too.
        searchText.setAdapter(adapter) // Use the same adapter for autocomplete

        // Show suggestions immediately on focus
        searchText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Opens the full suggestion list on focus even before the one character the
                // threshold needs is typed.
                searchText.showDropDown()
            }
        }

        // Handle clicks to show all suggestions
        searchText.setOnClickListener {
            searchText.showDropDown()
        }

        // Handle selection from autocomplete
        searchText.setOnItemClickListener { parent, _, position, _ ->
            val selectedName = parent.getItemAtPosition(position).toString()
            // Every group whose formatted name equals the chosen text starts the next activity, so
            // duplicate names can start it more than once.
            groups.forEach { group ->
                if (Html.decode(group.name) == selectedName) {
                    // Reuses the incoming intent, so any extras this activity received are passed
                    // on with the slug.
                    val activityIntent = intent
                    activityIntent.setClass(this, DoChecklistGroup::class.java)
                    activityIntent.putExtra("checklistGroupSlug", group.slug)
                    // Start DoChecklistGroup activity
                    startActivity(activityIntent)
                    // Closing here keeps this picker out of the back stack once a group is chosen.
                    finish()
                }
            }
        }

        // Add ListView item click listener
        checklistGroups.setOnItemClickListener { parent, _, position, _ ->
            val selectedName = parent.adapter.getItem(position).toString()
            // Same matching rule as the search dropdown; the text compared is the adapter item at
            // the tapped position.
            groups.forEach { group ->
                if (Html.decode(group.name) == selectedName) {
                    val activityIntent = intent
                    activityIntent.setClass(this, DoChecklistGroup::class.java)
                    activityIntent.putExtra("checklistGroupSlug", group.slug)

                    // Start DoChecklistGroup activity
                    startActivity(activityIntent)
                    finish()
                }
            }
        }

        // Add button listener for the exit button
        exitButton.setOnClickListener {
            finish()
        }
    }
}
