/*
 * Shows a checklist group template, looked up by the slug passed in the intent, and starts a new
 * instance of it. onCreate parses the group's checklists JSON to list the names, count them and
 * keep the first checklist's slug. The start button then saves a new instance with the typed
 * subject, the current timestamp and the GPS values through ChecklistGroupInstanceController. It
 * then opens SinglePageChecklistActivity on the first checklist with the new local id.
 */
package za.co.brireria.vac.module.checklist

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.Util
import za.co.brireria.vac.controller.ChecklistGroupController
import za.co.brireria.vac.controller.ChecklistGroupInstanceController
import za.co.brireria.vac.model.ChecklistGroupInstanceModel

class DoChecklistGroup : AppCompatActivity() {
    private lateinit var debugText: TextView
    private lateinit var groupNameText: TextView
    private lateinit var subjectInput: EditText
    private lateinit var checklistsText: TextView
    private lateinit var checklistsHeading: TextView
    private lateinit var statusText: TextView
    private lateinit var startButton: Button
    private lateinit var exitButton: Button


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_do_checklist_group)

        debugText = findViewById(R.id.txtDebug)
        groupNameText = findViewById(R.id.txtChecklistGroupName)
        statusText = findViewById(R.id.txtStatus)
        subjectInput = findViewById(R.id.edtSubject)
        checklistsText = findViewById(R.id.txtChecklists)
        checklistsHeading = findViewById(R.id.txtChecklistsHeading)
        startButton = findViewById(R.id.btnStart)
        exitButton = findViewById(R.id.btnExit)

        Config.THEME.setTextColours(this, arrayOf(debugText, groupNameText, subjectInput, checklistsText))
        Config.THEME.setTextColours(this, arrayOf(checklistsHeading, statusText), Config.THEME.getSecondary())
        Config.THEME.setButtonStates(this, arrayOf(exitButton, startButton), true)

        exitButton.setOnClickListener {
            finish()
        }

        // Without a slug no group can be loaded, so the activity closes; the return keeps the rest
        // of onCreate from running after finish.
        val slug = intent.getStringExtra("checklistGroupSlug")
        if (slug == null) {
            Util.toastie(this, getString(R.string.checklistGroupSlugMissing))
            finish()
            return
        }

        val category = ChecklistGroupController(this).readOne(slug)

        // These keep their defaults if the checklists JSON fails to parse, so starting then saves
        // numChecklists 0 and passes an empty first slug.
        var numChecklists = 0
        var firstChecklistSlug = ""
        var checklistsList = ""
        try {
            // category.checklists must be a JSON array of objects that each have "slug" and "name"
            // keys, or the catch shows the parse error instead.
            val checklists = JSONArray(category.checklists)
            numChecklists = checklists.length()
            for ( i in 0 until checklists.length() ) {
                if (i == 0){
                    firstChecklistSlug = checklists.getJSONObject(i).getString("slug")
                }

                val checklistName = checklists.getJSONObject(i).getString("name")
                // Html.fromHtml turns markup and entities in each name into plain text, and every
                // name ends its own line.
                checklistsList += "${Html.fromHtml(checklistName).toString()} \n"
            }
            statusText.text = "Contains " + numChecklists + " checklists"
            checklistsText.text = checklistsList
        } catch (e: Exception) {
            checklistsText.text = "Error: ${e.message}"
        }

        // Zero checklists replaces the "Contains" text. Above four, the list is held to 6 visible
        // lines; e.g. 7 names show only 6 lines.
        if (numChecklists == 0){
            statusText.text = "No checklists found"
        } else if (numChecklists > 4){
            checklistsText.maxLines = 6
        }

        groupNameText.text = category.name

        startButton.setOnClickListener {
            val subject = subjectInput.text.toString().ifEmpty { "" }
            val subjectDate = Date()
            // createdDate is the device's local time in this pattern, formatted with the default
            // locale.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val controller = ChecklistGroupInstanceController(this)

            val checklistGroupInstance = ChecklistGroupInstanceModel().apply {
                this.checklistGroupSlug = category.slug
                this.checklistGroupId = category.id
                this.subject = subject
                this.status = "New"

                this.checklists = category.checklists
                this.createdDate = formatter.format(subjectDate)
                this.name = category.name
                // The GPS values are taken from Config at the moment start is pressed, not when
                // the screen opened.
                this.gpsLong = Config.GPS_LONG
                this.gpsLat = Config.GPS_LAT
                this.numChecklists = numChecklists
            }

            // create returns the local row id; the next screen uses it to find this instance.
            val checklistGroupInstanceLocalId = controller.create(checklistGroupInstance)

            val intent = Intent(
                this, SinglePageChecklistActivity::class.java).apply {
                putExtra("checklistGroupInstanceLocalId", checklistGroupInstanceLocalId)
                putExtra("slug", firstChecklistSlug)
                // A fresh start always sends these fixed container, attached and resumed values
                // along with the first checklist's slug.
                putExtra("container", "Checklist")
                putExtra("attached", false)
                putExtra("resumed", false)
            }
            startActivity(intent)
            // Finishing removes this screen from the back stack, so back from the checklist does
            // not return to the start button.
            finish()
        }
    }
}
