package za.co.brireria.vac.module.checklist

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import model.ChecklistGroupInstance
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import za.co.brireria.vac.AppConfig
import za.co.brireria.vac.AppResources
import za.co.brireria.vac.AppUtils
import za.co.brireria.vac.controller.ChecklistGroupController
import za.co.brireria.vac.controller.ChecklistGroupInstanceController

/**
 * Shows one checklist group definition, looked up by slug, and starts a new local instance of it
 * on the first checklist.
 */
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
        setContentView(AppResources.LayoutIds.activityDoChecklistGroup)

        debugText = findViewById(AppResources.ViewIds.txtDebug)
        groupNameText = findViewById(AppResources.ViewIds.txtChecklistGroupName)
        statusText = findViewById(AppResources.ViewIds.txtStatus)
        subjectInput = findViewById(AppResources.ViewIds.edtSubject)
        checklistsText = findViewById(AppResources.ViewIds.txtChecklists)
        checklistsHeading = findViewById(AppResources.ViewIds.txtChecklistsHeading)
        startButton = findViewById(AppResources.ViewIds.btnStart)
        exitButton = findViewById(AppResources.ViewIds.btnExit)

        AppConfig.ThemeHelper.styleTextViews(this, arrayOf(debugText, groupNameText, subjectInput, checklistsText))
        AppConfig.ThemeHelper.styleTextViewsWithColor(this, arrayOf(checklistsHeading, statusText), AppConfig.ThemeHelper.headingColor())
        AppConfig.ThemeHelper.styleButtons(this, arrayOf(exitButton, startButton), true)

        exitButton.setOnClickListener {
            finish()
        }

        val slug = intent.getStringExtra("checklistGroupSlug")
        // Without a slug there is no group to load, so the screen closes with a message.
        if (slug == null) {
            AppUtils.showMessage(this, getString(AppResources.StringIds.checklistGroupSlugMissing))
            finish()
            return
        }

        val category = ChecklistGroupController(this).getChecklistGroupBySlug(slug)

        var numChecklists = 0
        var firstChecklistSlug = ""
        var checklistsList = ""
        try {
            // A malformed checklistsJson lands in the catch below; numChecklists then keeps the
            // count reached before the failure and may stay 0.
            val checklists = JSONArray(category.checklistsJson)
            numChecklists = checklists.length()
            for ( i in 0 until checklists.length() ) {
                // The first checklist's slug is kept as the entry point for the new instance; with
                // no checklists it stays empty.
                if (i == 0){
                    firstChecklistSlug = checklists.getJSONObject(i).getString("slug")
                }

                val checklistName = checklists.getJSONObject(i).getString("name")
                // Names may hold HTML, so they are reduced to plain text before listing.
                checklistsList += "${Html.fromHtml(checklistName).toString()} \n"
            }
            statusText.text = "Contains " + numChecklists + " checklists"
            checklistsText.text = checklistsList
        } catch (e: Exception) {
            checklistsText.text = "Error: ${e.message}"
        }

        if (numChecklists == 0){
            statusText.text = "No checklists found"
        } else if (numChecklists > 4){
            checklistsText.maxLines = 6
        }

        groupNameText.text = category.name

        startButton.setOnClickListener {
            // A blank subject is stored as an empty string.
            val subject = subjectInput.text.toString().ifEmpty { "" }
            val subjectDate = Date()
            // The created date is formatted in the device locale, for example "2024-03-01
            // 14:05:09" style.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val controller = ChecklistGroupInstanceController(this)

            val checklistGroupInstance = ChecklistGroupInstance().apply {
                this.formId = category.formId
                this.checklistGroupId = category.id
                this.subject = subject
                this.status = "New"

                this.checklistsJson = category.checklistsJson
                this.createdDate = formatter.format(subjectDate)
                this.groupName = category.name
                this.userId = AppConfig.userId
                this.deviceId = AppConfig.deviceId
                this.totalCount = numChecklists
            }

            // The returned local id links the new row to the checklist screen that opens next.
            val checklistGroupInstanceLocalId = controller.insert(checklistGroupInstance)

            val intent = Intent(
                this, SinglePageChecklistActivity::class.java).apply {
                putExtra("checklistGroupInstanceLocalId", checklistGroupInstanceLocalId)
                putExtra("slug", firstChecklistSlug)
                putExtra("container", "Checklist")
                // The checklist opens as a fresh, unattached and not resumed run of the new
                // instance.
                putExtra("attached", false)
                putExtra("resumed", false)
            }
            startActivity(intent)
            finish()
        }
    }
}
