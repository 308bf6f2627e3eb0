/*
 * First step of a person's entry: it gets a visitor code either by scanning through
 * ScanWrapperActivity or by typing digits into a dialog. Both paths write the shared visitorCode
 * and enable the continue button. Continue goes to DirectionActivity with the code, handle and
 * staff_id, or, when no code is set, to PersonBypassVisitorCodeActivity to choose a reason
 * instead. An errorMessage extra is shown in the theme's error colour, and both the exit button
 * and the system back action ask for confirmation before finishing.
 */
package za.co.brireria.vac.module.access

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import za.co.brireria.vac.Config
import za.co.brireria.vac.Util
import za.co.brireria.vac.R
import za.co.brireria.vac.device.ScanWrapperActivity
import za.co.brireria.vac.util.Dialog

class PersonCodeActivity : AppCompatActivity() {
    private lateinit var exitButton: Button
    private lateinit var continueButton: Button
    private lateinit var scanButton: Button
    private lateinit var manualButton: Button

    /**
     * Resolved on first use, which must come after setContentView in onCreate.
     */
    private val errorText: TextView by lazy {
        findViewById(R.id.errorText)
    }

    private var staffId: Int? = null
    private var visitorCode: String? = null
    /**
     * Starts empty, so nothing is shown unless the intent carries a non-empty errorMessage.
     */
    private var errorMessage: String? = ""
    /**
     * Forwarded unchanged to DirectionActivity; null when the launching intent had no handle.
     */
    private var handle: String? = null

    private fun findScanButton(): Button {
        return findViewById(R.id.qr_code_btn)
    }

    private fun findManualButton(): Button {
        return findViewById(R.id.num_code_btn)
    }

    private fun findContinueButton(): Button {
        return findViewById(R.id.continue_btn)
    }

    private fun findExitButton(): Button {
        return findViewById(R.id.back_btn)
    }

    /**
     * Registered while the activity is being constructed, which the activity result API requires
     * before the activity starts. Only RESULT_OK with a non-empty "barcode" extra updates the
     * code.
     */
    private var scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            data?.let {
                visitorCode = it.getStringExtra("barcode")
                if (!TextUtils.isEmpty(visitorCode)) {
                    scanButton.text = visitorCode
                    continueButton.isEnabled = true
                }
            }
        }
    }

    private fun showExitDialog() {
        Dialog.confirmDialog(
            this,
            getString(R.string.leave_vac_title),
            getString(R.string.ok)
        ) { isConfirmed ->
            if (isConfirmed) {
                finish()
            }
        }
    }

    /**
     * Only digits are accepted: "0042" is stored as it is, while "12a" triggers the numeric
     * warning and keeps the earlier code.
     */
    private fun promptForNumber() {
        Dialog.getText(
            this,
            getString(R.string.enter_code),
            getString(R.string.enter_code_hint),
            "number",
            ""
        ) { inputCode ->
            when {
                inputCode.isEmpty() -> Util.toastie(this, getString(R.string.enter_valid_code))
                inputCode.matches("[0-9]+".toRegex()) -> {
                    visitorCode = inputCode
                    manualButton.text = visitorCode
                    continueButton.isEnabled = true
                }
                else -> Util.toastie(this, getString(R.string.numeric_code))
            }
        }
    }

    private fun onScanClick(view: View?) {
        // Resets the label while scanning; visitorCode keeps its old value until a new scan
        // succeeds.
        scanButton.text = getText(R.string.camera_scanner)
        errorText.text = ""

        val intent = Intent(this, ScanWrapperActivity::class.java)
        scanLauncher.launch(intent)
    }

    private fun onManualClick(view: View?) {
        manualButton.text = getText(R.string.manual_entry)
        errorText.text = ""
        promptForNumber()
    }


    private fun onExitClick(view: View?) {
        showExitDialog()
    }

    private fun onContinueClick(view: View?) {
        // With no code set, continuing opens the reason screen instead, so a person without a code
        // can still proceed.
        if (visitorCode != null && visitorCode!!.isNotEmpty()) {
            val newIntent = Intent(this, DirectionActivity::class.java)
            newIntent.putExtra("handle", handle)
            newIntent.putExtra("visitor_code", visitorCode)
            newIntent.putExtra("staff_id", staffId)
            startActivity(newIntent)
            finish()
        } else {
            // Only staff_id is passed; the bypass screen sets the handle to "Person" itself.
            val newIntent = Intent(this, PersonBypassVisitorCodeActivity::class.java)
            newIntent.putExtra("staff_id", staffId)
            startActivity(newIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_direction)

        scanButton = findScanButton()
        manualButton = findManualButton()
        exitButton = findExitButton()
        continueButton = findContinueButton()

        Config.THEME.setButtonStates(this, arrayOf(exitButton, continueButton, scanButton, manualButton), true)

        val intent: Intent = getIntent()
        // The hasExtra guard keeps staffId null rather than 0 when no id was passed.
        if (intent.hasExtra( "staff_id")){
            staffId = intent.getIntExtra("staff_id", 0)
        }
        if (intent.hasExtra( "handle")){
            handle = intent.getStringExtra("handle")
        }
        if (intent.hasExtra("errorMessage")) {
            errorMessage = intent.getStringExtra("errorMessage")
        }
        if (errorMessage?.isNotEmpty() == true) {
            errorText.text = errorMessage
            errorText.setTextColor(Config.THEME.getError())
        }

        scanButton.setOnClickListener { onScanClick(it) }
        manualButton.setOnClickListener { onManualClick(it) }
        exitButton.setOnClickListener { onExitClick(it) }
        continueButton.setOnClickListener { onContinueClick(it) }

        // Sends the back action through the same confirmation dialog as the exit button instead of
        // closing at once.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitDialog()
            }
        })
    }
}
