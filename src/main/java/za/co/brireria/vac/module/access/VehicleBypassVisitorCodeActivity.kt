/*
 * Lets a vehicle entry go ahead without a visitor code: the operator picks a reason from a list
 * fetched from the server. onCreate wires the buttons and starts loadReasons, which fills the
 * shared reasons list in the background and binds it to the autocomplete field. Picking an item
 * stores that reason text in visitorCode. Next forwards it to DirectionActivity only when a reason
 * was picked and the field is not empty. Back returns to VehicleVisitorCodeActivity, passing
 * staff_id along.
 */
package za.co.brireria.vac.module.access

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import org.json.JSONException
import org.json.JSONObject
import za.co.brireria.vac.Config
import za.co.brireria.vac.Util
import za.co.brireria.vac.R
import za.co.brireria.vac.util.Html

class VehicleBypassVisitorCodeActivity : AppCompatActivity() {
    /**
     * Filled only by the loadReasons response; until then every focus check compares against an
     * empty list.
     */
    private var reasons: ArrayList<String> = ArrayList()
    /**
     * Holds the selected reason text, not a code, and is set only by picking a dropdown item.
     */
    private var visitorCode: String? = null
    private val backButton by lazy { findViewById<Button>(R.id.btnB2) }
    private val directionButton by lazy { findViewById<Button>(R.id.btnNext4) }
    private val reasonInput by lazy { findViewById<AutoCompleteTextView>(R.id.etSelectReason) }
    private var staffId: Int? = null

    private fun loadReasons() {
        // The query carries the device IMEI and language code; authorisation goes in the bearer
        // header below.
        val url = Config.BASE_URL + "api/v3/access-visitor-no-code-reason?imei=" + Config.IMEI + "&language_code=" + Config.LANGUAGE_CODE

        val request = AndroidNetworking.get(url)
            .addHeaders("Authorization", "Bearer ${Config.DEVICE_JWT}")
            .setTag("GetReasons") // Identify the request
            .setPriority(Priority.HIGH) // Set request priority
            .build()

        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {
                    val data = response.getJSONObject("data")
                    val reasonsArr = data.getJSONArray("access_visitor_no_code_reason")

                    // An empty array counts as a load failure, since no reason could ever be
                    // chosen, so the screen shows err002 and closes.
                    if (reasonsArr.length() > 0) {
                        for (i in 0 until reasonsArr.length()) {
                            val dataObj = reasonsArr.getJSONObject(i)
                            // Entries are stored decoded, which is why the focus checks decode the
                            // field text before comparing.
                            reasons.add(
                                Html.decode(dataObj.getString("reason"))
                            )
                        }
                    } else {
                        Log.e(Config.TAG, "Failed to load reasons: $response")
                        Util.toastie(this@VehicleBypassVisitorCodeActivity, getString(R.string.err002))
                        finish()
                    }

                    // The adapter is built over the same reasons list, so the dropdown offers
                    // exactly what the checks accept.
                    val adapter = ArrayAdapter(
                        this@VehicleBypassVisitorCodeActivity,
                        android.R.layout.select_dialog_item,
                        reasons
                    )
                    reasonInput.threshold = 1 // Allow dropdown to show after typing
                    reasonInput.setAdapter(adapter)

                    // Ensure the dropdown stays visible when the field is focused
                    reasonInput.setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            // Once the response arrives, this listener replaces the one set in
                            // onCreate and also hides the soft keyboard when the field gains
                            // focus.
                            reasonInput.showDropDown()
                            closeKeyboard(reasonInput)
                        } else {
                            if (!reasons.contains(
                                    Html.decode(reasonInput.text.toString())
                                )
                            ) {
                                // When focus leaves the field, free text that matches no full
                                // reason is wiped; a partial word such as "Del" is cleared.
                                reasonInput.setText("")
                            }
                        }
                    }

                    // Set the dropdown to show when the field is clicked
                    reasonInput.setOnClickListener {
                        reasonInput.showDropDown()
                    }

                } catch (e: JSONException) {
                    // A malformed response is only logged, so the screen stays open with no
                    // reasons and Next keeps showing err007.
                    Log.e(Config.TAG, "Exception occurred", e)
                }
            }

            // A network or HTTP failure shows err002 and closes the screen.
            override fun onError(error: ANError) {
                Log.e(Config.TAG, "Error error: " + error.errorDetail)
                Util.toastie(this@VehicleBypassVisitorCodeActivity, getString(R.string.err002))
                finish()
            }
        })

    }

    /**
     * Goes back with handle fixed to "Vehicle", and finishes this screen so it does not remain on
     * the back stack.
     */
    private fun openVisitorCodeScreen() {
        val intent = Intent(this, VehicleVisitorCodeActivity::class.java)
        intent.putExtra("staff_id", staffId)
        intent.putExtra("handle", "Vehicle")
        startActivity(intent)
        finish()
    }

    fun closeKeyboard(v: View) {
        val imm =
            applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_bypass_visitor_code)

        Config.THEME.setButtonStates(
            this,
            arrayOf(backButton, directionButton),
            true
        )

        // staffId stays null when the extra is absent.
        if (intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0)
        }

        // The request is asynchronous, so the listeners set below are in place before any response
        // is handled.
        loadReasons()

        // Set an OnClickListener for the back button
        backButton.setOnClickListener {
            openVisitorCodeScreen()
        }

        // Set a focus change listener for the reasonInput EditText
        reasonInput.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Show the dropdown when the field is focused
                reasonInput.showDropDown()
            } else {
                // Clear the input if it doesn't match the reasons list
                if (!reasons.contains(Html.decode(reasonInput.text.toString()))) {
                    // This listener is active only until the reasons load; while the list is still
                    // empty, any text is cleared on focus loss.
                    reasonInput.setText(null)
                }
            }
        }

        // Set an OnItemClickListener for the reasonInput AutoCompleteTextView
        reasonInput.setOnItemClickListener { arg0, _, arg2, _ ->
            visitorCode = arg0.getItemAtPosition(arg2).toString()
            // Items come from the adapter backed by reasons, so this normally holds, and the
            // keyboard is hidden after a pick.
            if (reasons.contains(visitorCode)) {
                val imm =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(reasonInput.windowToken, 0)
            }
        }

        // Set an OnClickListener for the directionButton button
        directionButton.setOnClickListener {
            // Making the field non-focusable drops its focus, which fires the focus-loss check, so
            // unmatched text is cleared before the test below.
            reasonInput.isFocusable = false
            reasonInput.isFocusableInTouchMode = false

            // Both checks are needed because visitorCode keeps an earlier pick even after the
            // field text has been cleared.
            if (visitorCode == null || reasonInput.text.toString() == "") {
                Util.toastie(this, getString(R.string.err007))
            } else {
                val intent = Intent(this, DirectionActivity::class.java)
                intent.putExtra("mode", "Standard")
                intent.putExtra("handle", "Vehicle")
                // The chosen reason travels under the "visitor_code" key.
                intent.putExtra("visitor_code", visitorCode)
                intent.putExtra("staff_id", staffId)
                startActivity(intent)
                finish()
            }
        }
    }
}
