/*
 * Shows the check-in disclaimer, captures the visitor's signature on a SignaturePad and saves it
 * as a PNG image file. The file path and the visitor details are then handed on to the next
 * check-in screen. onCreate reads the staff id, visitor code and reason from the Intent, looks up
 * the views into lateinit fields, themes the buttons and wires them to companion-object handlers
 * that act on the activity passed in. SignatureListener reacts to the pad's start, signed and
 * clear events by restyling the clear and submit buttons and updating the message lines. Back
 * presses are swallowed, so only the exit button or a successful submit closes the screen.
 */
package za.co.brireria.vac.module.access

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.github.gcacace.signaturepad.views.SignaturePad
import java.io.File
import java.io.FileOutputStream
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.Util
import za.co.brireria.vac.util.Html

/**
 * Disclaimer with signature
 */
class CheckInDisclaimerActivity : AppCompatActivity() {

    /**
     * These defaults hold when the launching Intent lacks the matching extra; all three values are
     * passed on unchanged after the signature is saved.
     */
    private var staffId: Int = 0
    private var visitorCode: String = ""
    private var visitorReason: String = ""
    /**
     * Assigned only inside saveSignatureAndProceed; as a lateinit property it throws if read
     * before that assignment.
     */
    private lateinit var signatureFile: File
    /**
     * Shows the failure text in the theme error colour and is blanked when signing starts or
     * completes.
     */
    private lateinit var debugView: TextView
    private lateinit var signaturePad: SignaturePad
    private lateinit var exitButton: Button
    private lateinit var clearButton: Button
    private lateinit var submitButton: Button

    companion object {

        private fun onExitClicked(activity: CheckInDisclaimerActivity, view: View) {
            activity.finish()
        }

        /**
         * Used by SignatureListener to reach the activity's views.
         */
        private fun getSubmitButton(activity: CheckInDisclaimerActivity): Button {
            return activity.submitButton
        }

        private fun getDebugView(activity: CheckInDisclaimerActivity): TextView {
            return activity.debugView
        }

        private fun getClearButton(activity: CheckInDisclaimerActivity): Button {
            return activity.clearButton
        }

        private fun onSubmitClicked(activity: CheckInDisclaimerActivity, view: View) {
            activity.saveSignatureAndProceed()
        }

        private fun onClearClicked(activity: CheckInDisclaimerActivity, view: View) {
            activity.signaturePad.clear()
        }
    }

    /**
     * Save signature as PNG and proceed to next page
     */
    private fun saveSignatureAndProceed() {
        // Only captured once the pad holds a signature.
        if (signaturePad.isEmpty) {
            debugView.setText(R.string.signature_failed)
            debugView.setTextColor(Config.THEME.getError())
            return
        }
        // The PNG keeps the bitmap's transparency, and the quality value of 100 is ignored for
        // this lossless format.
        val signatureBitmap = signaturePad.getTransparentSignatureBitmap()
        try {
            // Util.createImageFile is called with 999; any exception while creating or writing the
            // file shows the failure message and keeps the visitor on this screen.
            signatureFile = Util.createImageFile(this, 999)
            val fos = FileOutputStream(signatureFile)
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            Log.e(Config.TAG, "Exception occurred", e)
            debugView.setText(R.string.signature_failed)
            debugView.setTextColor(Config.THEME.getError())
            return
        }
        // signatureFile is assigned here, since any exception above returns early.
        if (signatureFile.absolutePath.isEmpty()) {
            debugView.setText(R.string.signature_failed)
            debugView.setTextColor(Config.THEME.getError())
            return
        }
        // The all-in-one flow is used only when it is enabled and the device is not "RG310";
        // otherwise check-in continues with the vehicle screen.
        val intent: Intent =
            if (Config.ALL_IN_ONE_ENABLED && Config.DEVICE != "RG310") Intent(this, AllInOneActivity::class.java
            ) else Intent(this, CheckInVehicleActivity::class.java)
        intent.putExtra("staff_id", staffId)
        intent.putExtra("visitor_code", visitorCode)
        intent.putExtra("visitor_reason", visitorReason)
        intent.putExtra("signature", signatureFile.absolutePath)
        // Finishing removes the disclaimer from the back stack once the signature has been handed
        // on.
        startActivity(intent)
        finish()
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_disclaimer)
        // Missing extras keep their defaults; a string extra that is present but null becomes the
        // text "null" through toString().
        if (intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0)
        }
        if (intent.hasExtra("visitor_code")) {
            visitorCode = intent.getStringExtra("visitor_code").toString()
        }
        if (intent.hasExtra("visitor_reason")) {
            visitorReason = intent.getStringExtra("visitor_reason").toString()
        }
        val disclaimerE1: TextView = findViewById(R.id.disclaimer_text)
        val signatureE1: TextView = findViewById(R.id.disclaimer_signature_text)
        val locationE1: TextView = findViewById(R.id.disclaimer_location_text)
        debugView = findViewById<TextView>(R.id.disclaimer_debug_text)
        signaturePad = findViewById<SignaturePad>(R.id.disclaimer_signature_pad)
        exitButton = findViewById<Button>(R.id.disclaimer_exit_button)
        clearButton = findViewById<Button>(R.id.disclaimer_clear_button)
        submitButton = findViewById<Button>(R.id.disclaimer_submit_button)
        // Before any signing happens, submit is styled with false, and exit and clear with true.
        Config.THEME.setButtonState(this, submitButton, false)
        Config.THEME.setButtonStates(
            this, arrayOf(
                exitButton, clearButton
            ), true
        )
        Config.THEME.setTextColours(
            this, arrayOf(
                locationE1, disclaimerE1, signatureE1
            )
        )
        // The text is replaced only when VAC_DISCLAIMER_IN is set: an empty configured message
        // falls back to R.string.default_disclaimer, otherwise the message goes through
        // Html.decode.
        if (Config.VAC_DISCLAIMER_IN) {
            if (Config.VAC_DISCLAIMER_IN_MESSAGE.isEmpty()) disclaimerE1.setText(getString(R.string.default_disclaimer))
            else disclaimerE1.text =
                Html.decode(
                    Config.VAC_DISCLAIMER_IN_MESSAGE
                )
        }

        exitButton.setOnClickListener { view -> onExitClicked(this, view) }

        submitButton.setOnClickListener { view -> onSubmitClicked(this, view) }

        clearButton.setOnClickListener { view -> onClearClicked(this, view) }

        // The listener gets signatureE1 as its message line, so the captured and cleared states
        // show there rather than in debugView.
        signaturePad.setOnSignedListener(SignatureListener(signatureE1, this))
        onBackPressedDispatcher.addCallback(this, ExitBackCallback())
    }

    class SignatureListener(
        private val messageView: TextView,
        private val activity: CheckInDisclaimerActivity
    ) : SignaturePad.OnSignedListener {
        /**
         * Passes true for clear and submit, the same flag onCreate gives exit and clear.
         */
        override fun onStartSigning() {
            Config.THEME.setButtonStates(
                activity, arrayOf(
                    getClearButton(activity), getSubmitButton(
                        activity
                    )
                ), true
            )
            getDebugView(activity).text = ""
        }

        /**
         * Passes false for clear and submit, then reports the capture on the message line.
         */
        override fun onSigned() {
            Config.THEME.setButtonStates(
                activity, arrayOf(
                    getClearButton(activity), getSubmitButton(
                        activity
                    )
                ), false
            )
            getDebugView(activity).text = ""
            messageView.setText(R.string.signature_captured)
        }

        /**
         * Clearing the pad only blanks the message line; button styling stays as the last start or
         * signed event left it.
         */
        override fun onClear() {
            messageView.text = ""
        }
    }

    /**
     * An enabled callback that consumes every back press, so only the exit button or a successful
     * submit leaves the screen.
     */
    class ExitBackCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back press is ignored on this screen
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clears the bundle after super has written to it, so nothing saved for this activity,
        // view state included, is kept for recreation.
        outState.clear()
    }
}
