/*
 * Collects a visitor code for a campus check-in and forwards it to DirectionActivity. The code
 * comes either from ScanWrapperActivity's "barcode" result or from typed entry, which must be all
 * digits. onCreate reads the staff id, handle type and an optional error message from the
 * launching Intent, and wires each button to a companion-object handler that receives the activity
 * explicitly. Either capture path stores visitorCode, shows it on the button used and enables
 * proceed. The no-code path sends the fixed code "Tenant" after confirmation instead, and both the
 * exit button and back press must be confirmed before the screen finishes.
 */
package za.co.brireria.vac.module.access

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.Util
import za.co.brireria.vac.device.ScanWrapperActivity
import za.co.brireria.vac.util.Dialog

class CampusVisitorCodeActivity : AppCompatActivity() {

    /**
     * Set only when the "staff_id" extra is present; otherwise it stays null and is forwarded as
     * is to DirectionActivity.
     */
    private var staffId: Int? = null
    /**
     * Compared against "Vehicle" when forwarding; any other value, including null, is sent on as
     * handle "Person".
     */
    private var handleType: String? = null

    private val exitButton: Button by lazy { findViewById(R.id.campus_exit_button) }
    private val proceedButton: Button by lazy { findViewById(R.id.campus_proceed_button) }
    private val scanButton: Button by lazy { findViewById(R.id.campus_scan_button) }
    private val enterCodeButton: Button by lazy { findViewById(R.id.campus_enter_code_button) }
    private val noCodeButton: Button by lazy { findViewById(R.id.campus_no_code_button) }
    private val errorView: TextView by lazy { findViewById(R.id.campus_error_text) }

    /**
     * Last code captured by either the scanner or typed entry; onProceedClicked forwards it as
     * "visitor_code".
     */
    private var visitorCode: String? = null
    /**
     * Starts empty, so the error line stays blank unless the launching Intent supplies a non-empty
     * "errorMessage".
     */
    private var errorMessage: String? = ""

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires; results arrive in onScanResult.
     */
    private val scannerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onScanResult(this, result) }

    companion object {

        private fun onScanResult(
            activity: CampusVisitorCodeActivity,
            result: ActivityResult
        ) {
            // A cancelled scan, or a result without data, leaves the proceed button and its label
            // as they were.
            if (result.resultCode == Activity.RESULT_OK) {
                val biometricIntent = result.data
                if (biometricIntent != null) {
                    activity.visitorCode = biometricIntent.getStringExtra("barcode")
                    // A blank or missing "barcode" extra does not enable proceed or change the
                    // button label.
                    if (!TextUtils.isEmpty(activity.visitorCode)) {
                        activity.scanButton.text = activity.visitorCode
                        activity.proceedButton.isEnabled = true
                    }
                }
            }
        }

        private fun onScanClicked(activity: CampusVisitorCodeActivity, v: View) {
            // Restores the scan label and clears any error before launching, so an earlier scanned
            // code is no longer shown.
            activity.scanButton.text = activity.getText(R.string.scan_code)
            activity.errorView.text = ""
            activity.scannerLauncher.launch(
                Intent(
                    activity, ScanWrapperActivity::class.java
                )
            )
        }

        private fun onEnterCodeClicked(activity: CampusVisitorCodeActivity, v: View) {
            activity.enterCodeButton.text = activity.getText(R.string.enter_code)
            activity.errorView.text = ""
            activity.showEnterCodeDialog()
        }

        private fun onEnteredCodeSubmitted(
            activity: CampusVisitorCodeActivity,
            code: String
        ) {
            // An empty submission only shows a toast; the proceed button keeps its previous state.
            if (code.isEmpty()) {
                Util.toastie(
                    activity, activity.getString(
                        R.string.code_required
                    )
                )
                return
            }

            // The whole string must be digits: "0123" is accepted, while "12a", "-5" or " 12" are
            // rejected with a toast.
            if (Regex("[0-9]+").matches(code)) {
                activity.visitorCode = code
                activity.enterCodeButton.text = code
                activity.proceedButton.isEnabled = true
            } else {
                Util.toastie(
                    activity, activity.getString(
                        R.string.code_invalid
                    )
                )
            }
        }

        private fun onExitClicked(activity: CampusVisitorCodeActivity, v: View) {
            activity.showExitDialog()
        }

        private fun onExitConfirmed(
            activity: CampusVisitorCodeActivity,
            exit: Boolean
        ) {
            // Declining the dialog leaves the screen open with its current code.
            if (exit) {
                activity.finish()
            }
        }

        private fun onProceedClicked(activity: CampusVisitorCodeActivity, v: View) {
            val intent = Intent(activity, DirectionActivity::class.java)
            intent.putExtra("visitor_code", activity.visitorCode)
            intent.putExtra("staff_id", activity.staffId)
            intent.putExtra("config", "campus")
            // Vehicle handling also adds mode "Standard"; finishing afterwards removes this screen
            // from the back stack.
            if (activity.handleType == "Vehicle") {
                intent.putExtra("mode", "Standard")
                intent.putExtra("handle", "Vehicle")
            } else {
                intent.putExtra("handle", "Person")
            }
            activity.startActivity(intent)
            activity.finish()
        }

        private fun onNoCodeClicked(activity: CampusVisitorCodeActivity, v: View) {
            activity.showContinueWithoutCodeDialog()
        }

        private fun onContinueDecision(
            activity: CampusVisitorCodeActivity,
            proceed: Boolean
        ) {
            // Sends the literal code "Tenant" in place of a visitor code; unlike onProceedClicked,
            // no "config" extra is added.
            if (proceed) {
                val intent = Intent(activity, DirectionActivity::class.java)
                intent.putExtra("visitor_code", "Tenant")
                intent.putExtra("staff_id", activity.staffId)
                if (activity.handleType == "Vehicle") {
                    intent.putExtra("mode", "Standard")
                    intent.putExtra("handle", "Vehicle")
                } else {
                    intent.putExtra("handle", "Person")
                }
                activity.startActivity(intent)
                activity.finish()
            }
        }

        /**
         * Back press never finishes the screen directly; it asks for the same confirmation as the
         * exit button.
         */
        private fun handleBackPressed(activity: CampusVisitorCodeActivity) {
            activity.showExitDialog()
        }
    }

    private fun showContinueWithoutCodeDialog() {
        Dialog.confirmDialog(
            this,
            getString(R.string.no_visitor_code_title),
            "Do you wish to continue without entering a visitor code?"
        ) { proceed ->
            onContinueDecision(this, proceed)
        }
    }

    private fun showExitDialog() {
        Dialog.confirmDialog(
            this,
            getString(R.string.exit_title),
            getString(R.string.exit_message)
        ) { exit ->
            onExitConfirmed(this, exit)
        }
    }

    private fun showEnterCodeDialog() {
        Dialog.getText(
            this,
            getString(R.string.enter_code_title),
            getString(R.string.enter_code_message),
            "number",
            "",
        ) { code ->
            onEnteredCodeSubmitted(this, code)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campus_visitor_code)

        // Passes true for all five buttons; proceed is then disabled separately below.
        Config.THEME.setButtonStates(
            this, arrayOf(
                exitButton, proceedButton, scanButton, enterCodeButton, noCodeButton
            ), true
        )

        val intent = intent
        // Each extra is read only when present, so absent ones keep the field defaults.
        if (intent.hasExtra("staff_id")) staffId = intent.getIntExtra("staff_id", 0)
        if (intent.hasExtra("handle")) handleType = intent.getStringExtra("handle")
        if (intent.hasExtra("errorMessage")) errorMessage =
            intent.getStringExtra("errorMessage")
        // Null-safe check: a null or empty message leaves the error line blank.
        if (errorMessage?.isNotEmpty() == true) {
            errorView.text = errorMessage
            errorView.setTextColor(Color.RED)
        }

    scanButton.setOnClickListener { v -> onScanClicked(this, v) }
    enterCodeButton.setOnClickListener { v -> onEnterCodeClicked(this, v) }
    exitButton.setOnClickListener { v -> onExitClicked(this, v) }

    // Proceed stays disabled until onScanResult or onEnteredCodeSubmitted stores a code.
    proceedButton.isEnabled = false
    proceedButton.setOnClickListener { v -> onProceedClicked(this, v) }

        noCodeButton.setOnClickListener { v -> onNoCodeClicked(this, v) }

        // An enabled callback tied to this activity's lifecycle, so it handles every back press
        // while the screen is shown.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPressed(this@CampusVisitorCodeActivity)
            }
        })
    }
}
