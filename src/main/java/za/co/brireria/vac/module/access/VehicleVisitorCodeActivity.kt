/*
 * First step of a vehicle visitor entry: the operator either scans a code through
 * ScanWrapperActivity or types a numeric code into a dialog. Both paths write the shared
 * visitorCode field, which the Continue button reads. With a code, Continue opens
 * DirectionActivity, forwarding handle and staff_id. Without one, it opens
 * VehicleBypassVisitorCodeActivity so a reason can be picked instead. An optional errorMessage
 * extra is shown in the theme's error colour, and both Exit and system Back ask for confirmation
 * before closing.
 */
package za.co.brireria.vac.module.access

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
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

class VehicleVisitorCodeActivity : AppCompatActivity() {
    private var visitorCode: String? = null
    private var handle: String? = null
    private var staffId: Int? = null
    private val exitButton by lazy { findViewById<Button>(R.id.btnExit) }
    private val continueButton by lazy { findViewById<Button>(R.id.btnNext4) }
    private val scanButton by lazy { findViewById<Button>(R.id.btnVisitorCode) }
    private val enterCodeButton by lazy { findViewById<Button>(R.id.btnEnterVisitorCode) }
    private val errorText by lazy { findViewById<TextView>(R.id.tvErrorMessage) }
    /**
     * Starts empty; getStringExtra can return null, hence the null check before it is displayed.
     */
    private var errorMessage: String? = ""

    /**
     * Registered as a field initialiser so the launcher exists before the activity starts, as the
     * result API requires.
     */
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            data?.let {
                // An OK result without a barcode sets visitorCode to null, which sends Continue
                // down the bypass path.
                visitorCode = data.getStringExtra("barcode")
                if (!TextUtils.isEmpty(visitorCode)) {
                    // Only a non-empty scan relabels the button and highlights Continue; otherwise
                    // the label set before launch stays.
                    scanButton.text = visitorCode
                    // Change theme color on successful scan
                    Config.THEME.setButtonState(this, continueButton, true)
                }
            }
        }
    }

    private fun showExitDialog() {
        // The screen closes only when the user confirms; declining leaves it as it was.
        Dialog.confirmDialog(
            this,
            getString(R.string.t005),
            getString(R.string.t0000001)
        ) { confirmed ->
            if (confirmed) {
                finish()
            }
        }
    }

    private fun showEnterCodeDialog() {
        Dialog.getText(
            this,
            getString(R.string.t002),
            getString(R.string.t000008),
            "number",
            ""
        ) { inputCode ->
            if (inputCode.isEmpty()) {
                Util.toastie(this, getString(R.string.err008))
            } else {
                // matches requires the whole input to be digits: "0123" is accepted, while "12a"
                // or "-5" get err006.
                val regex = Regex("[0-9]+")

                if (regex.matches(inputCode)) {
                    // A typed code replaces any scanned one, but the scan button's label is not
                    // reset.
                    visitorCode = inputCode
                    enterCodeButton.text = inputCode
                    Config.THEME.setButtonState(this, continueButton, true)
                } else {
                    Util.toastie(this, getString(R.string.err006))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_visitor_code)

        Config.THEME.setButtonStates(
            this,
            arrayOf(exitButton, continueButton, scanButton, enterCodeButton),
            true
        )

        if (intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0)
        }

        // handle is forwarded only on the DirectionActivity path and stays null if the extra is
        // missing.
        if (intent.hasExtra("handle")) {
            handle = intent.getStringExtra("handle")
        }

        // Get error message if it exists
        if (intent.hasExtra("errorMessage")) {
            errorMessage = intent.getStringExtra("errorMessage")
        }

        if ((errorMessage != null) && errorMessage!!.isNotEmpty()) {
            errorText.text = errorMessage
            // Change theme color on error text
            errorText.setTextColor(
                Config.THEME.getError()
            )
        }

        // Set an OnClickListener for the scanButton button
        scanButton.setOnClickListener {
            // A placeholder label is shown while scanning; a cancelled scan leaves it and keeps
            // the previous visitorCode.
            scanButton.text = getText(R.string.msg013)
            errorText.text = ""
            val cameraIntent = Intent(this, ScanWrapperActivity::class.java)
            scanLauncher.launch(cameraIntent)
        }

        enterCodeButton.setOnClickListener {
            // The placeholder stays if the dialog yields empty or non-numeric input.
            enterCodeButton.text = getText(R.string.msg016)
            errorText.text = ""
            showEnterCodeDialog()
        }

        // Set an OnClickListener for the exitButton button
        exitButton.setOnClickListener {
            showExitDialog()
        }

        // Set an OnClickListener for the continueButton button
        continueButton.setOnClickListener {
            // Without a code, only staff_id is passed on; the bypass screen sets its own handle.
            if (visitorCode == null || visitorCode!!.isEmpty()) {
                val intent = Intent(
                    this, VehicleBypassVisitorCodeActivity::class.java
                )
                intent.putExtra("staff_id", staffId)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, DirectionActivity::class.java)
                intent.putExtra("mode", "Standard")
                intent.putExtra("handle", handle)
                intent.putExtra("visitor_code", visitorCode)
                intent.putExtra("staff_id", staffId)
                startActivity(intent)
                finish()
            }
        }

        // System Back is routed through the same confirmation as Exit instead of closing the
        // screen at once.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitDialog()
            }
        })
    }
}
