/*
 * Lets the user capture a visitor code by scanning it through ScanWrapperActivity or by typing a
 * digit code into a dialog, or choose a tenant entry instead, and then opens DirectionActivity
 * with that code. The scan callback and the typed entry both write the shared visitorCode, and
 * Continue stays disabled until one of them stores a non-empty code. onCreate reads the staff_id,
 * handle and errorMessage extras first, and both forwarding paths pass staff_id and handle on. The
 * Exit button and the back gesture both finish the screen only after a confirm dialog.
 */
package za.co.brireria.vac.module.access

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.Util
import za.co.brireria.vac.device.ScanWrapperActivity
import za.co.brireria.vac.util.Dialog

class EstateVisitorCodeActivity : AppCompatActivity() {

    private var visitorCode: String? = null
    /**
     * Stays null unless the caller passes staff_id, and is forwarded unchanged to
     * DirectionActivity.
     */
    private var staffId: Int? = null
    /**
     * Only the value "Vehicle" changes what is forwarded; any other value, including null,
     * forwards handle "Person".
     */
    private var handleType: String? = null
    /**
     * Starts as an empty string so no error is shown by default; getStringExtra can still set it
     * to null, hence the null check before display.
     */
    private var errorMessage: String? = ""

    /**
     * These lazy lookups only work after setContentView in onCreate; the theme call is the first
     * to touch them.
     */
    private val btnExit by lazy { findViewById<Button>(R.id.btn_exit) }
    private val btnContinue by lazy { findViewById<Button>(R.id.btn_continue) }
    private val btnScan by lazy { findViewById<Button>(R.id.btn_scan) }
    private val btnEnterNumber by lazy { findViewById<Button>(R.id.btn_enter_number) }
    private val btnTenant by lazy { findViewById<Button>(R.id.btn_tenant) }
    private val txtError by lazy { findViewById<TextView>(R.id.txt_error) }

    // Receives the barcode read by the scanner screen
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val intent = result.data
            intent?.let {
                visitorCode = it.getStringExtra("barcode")

                // An empty or missing barcode still replaces visitorCode but leaves the button
                // label and the Continue state as they were.
                if (!android.text.TextUtils.isEmpty(visitorCode)) {
                    btnScan.text = visitorCode
                    btnContinue.isEnabled = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_estate_visitor_code)

        Config.THEME.setButtonStates(
            this,
            arrayOf(btnExit, btnContinue, btnScan, btnEnterNumber, btnTenant),
            true
        )

        if (intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0)
        }

        if (intent.hasExtra("handle")) {
            handleType = intent.getStringExtra("handle")
        }

        if (intent.hasExtra("errorMessage")) {
            errorMessage = intent.getStringExtra("errorMessage")
        }

        if (errorMessage != null && errorMessage!!.isNotEmpty()) {
            txtError.text = errorMessage
            txtError.setTextColor(Config.THEME.getError())
        }

        btnScan.setOnClickListener { onScanClicked(it) }
        btnEnterNumber.setOnClickListener { onEnterNumberClicked(it) }
        btnExit.setOnClickListener { onExitClicked(it) }
        // Continue only becomes enabled from a non-empty scan result or an all-digit typed code.
        btnContinue.isEnabled = false
        btnContinue.setOnClickListener { onContinueClicked(it) }
        btnTenant.setOnClickListener { onTenantClicked(it) }

        // Sends the back gesture through the same exit confirmation as the Exit button.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    showExitDialog()
                }
            }
        )
    }

    private fun onTenantClicked(view: View) {
        showTenantConfirm()
    }

    private fun showTenantConfirm() {
        Dialog.confirmDialog(
            this,
            getString(R.string.tenant_confirm_title),
            getString(R.string.tenant_confirm_message)
        ) { confirmed ->
            startDirectionsForTenant(confirmed)
        }
    }

    /**
     * The tenant path sends the literal "Tenant" as visitor_code, and finish removes this screen
     * so going back from DirectionActivity does not return here.
     */
    private fun startDirectionsForTenant(confirmed: Boolean) {
        if (!confirmed) return

        val intent = Intent(this, DirectionActivity::class.java)
        intent.putExtra("visitor_code", "Tenant")
        intent.putExtra("staff_id", staffId)

        // Example: handle "Vehicle" forwards mode=Standard and handle=Vehicle, while handle
        // "Person" or no handle forwards only handle=Person and no mode extra.
        if (handleType == "Vehicle") {
            intent.putExtra("mode", "Standard")
            intent.putExtra("handle", "Vehicle")
        } else {
            intent.putExtra("handle", "Person")
        }

        startActivity(intent)
        finish()
    }

    private fun onScanClicked(view: View) {
        // Resets the label and clears any error before scanning; the label only changes to the
        // code if the scan comes back OK with a non-empty barcode.
        btnScan.text = getText(R.string.scan_code)
        txtError.text = ""

        val intent = Intent(this, ScanWrapperActivity::class.java)
        scanLauncher.launch(intent)
    }

    private fun onEnterNumberClicked(view: View) {
        btnEnterNumber.text = getText(R.string.enter_code)
        txtError.text = ""
        showNumberEntryDialog()
    }

    private fun onExitClicked(view: View) {
        showExitDialog()
    }

    /**
     * visitorCode holds whichever source set it last, either the scanner or the typed entry.
     */
    private fun onContinueClicked(view: View) {
        val intent = Intent(this, DirectionActivity::class.java)
        intent.putExtra("visitor_code", visitorCode)
        intent.putExtra("staff_id", staffId)

        if (handleType == "Vehicle") {
            intent.putExtra("mode", "Standard")
            intent.putExtra("handle", "Vehicle")
        } else {
            intent.putExtra("handle", "Person")
        }

        startActivity(intent)
        finish()
    }

    private fun showExitDialog() {
        Dialog.confirmDialog(
            this,
            getString(R.string.exit_confirm_title),
            getString(R.string.exit_confirm_message)
        ) { confirmed ->
            finishOnConfirm(confirmed)
        }
    }

    private fun finishOnConfirm(confirmed: Boolean) {
        if (!confirmed) return
        finish()
    }

    private fun showNumberEntryDialog() {
        // Opens the dialog with the "number" input mode and an empty default, and passes the typed
        // text to onNumberEntered.
        Dialog.getText(
            this,
            getString(R.string.enter_code_title),
            getString(R.string.enter_code_hint),
            "number",
            ""
        ) { enteredCode ->
            onNumberEntered(enteredCode)
        }
    }

    // Accepts only digit codes typed by hand
    private fun onNumberEntered(enteredCode: String) {
        if (enteredCode.isEmpty()) {
            Util.toastie(this, getString(R.string.code_empty))
            return
        }

        // For example "12345" is accepted, while "12a45" or " 123" only shows the invalid toast
        // and keeps the earlier code, label and Continue state.
        if (enteredCode.matches(Regex("[0-9]+"))) {
            visitorCode = enteredCode
            btnEnterNumber.text = enteredCode
            btnContinue.isEnabled = true
        } else {
            Util.toastie(this, getString(R.string.code_invalid))
        }
    }
}
