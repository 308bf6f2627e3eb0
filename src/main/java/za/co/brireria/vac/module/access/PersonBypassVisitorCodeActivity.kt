/*
 * Collects a reason for a person who arrives without a visitor code, then sends them on to the
 * direction screen. onCreate binds the views, reads staff_id, starts loading the reasons from the
 * server and wires the listeners. Once the reasons arrive they fill the autocomplete drop-down,
 * and a second focus listener replaces the first one and also hides the keyboard. The reasons list
 * is shared by the focus handlers, which wipe typed text that matches no reason, and by item
 * selection. Back returns to PersonCodeActivity with the same staff_id.
 */
package za.co.brireria.vac.module.access

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.common.Priority
import org.json.JSONException
import org.json.JSONObject
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.AndroidNetworking
import za.co.brireria.vac.Config
import za.co.brireria.vac.Util
import za.co.brireria.vac.R
import za.co.brireria.vac.util.Html

class PersonBypassVisitorCodeActivity : AppCompatActivity() {
    private lateinit var confirmButton: Button
    private lateinit var backButton: Button
    private lateinit var reasonField: AutoCompleteTextView
    /**
     * Holds reasons already run through Html.decode, so lookups against typed text must
     * format the text the same way.
     */
    private var reasons: ArrayList<String> = ArrayList()
    /**
     * Set only when a drop-down item is picked, to that item's text; confirming needs it to be
     * non-null.
     */
    private var visitorCode: String? = null
    /**
     * Stays null when the launching intent has no staff_id extra.
     */
    private var staffId: Int? = null

    private fun findConfirmButton(): Button {
        return findViewById(R.id.continue_btn)
    }

    private fun findBackButton(): Button {
        return findViewById(R.id.bypass_back_btn)
    }

    private fun findReasonField(): AutoCompleteTextView {
        return findViewById(R.id.reason)
    }

    /**
     * Asks for this device's reason list in the configured language and authorises with the device
     * JWT; everything after that runs in the listener callbacks.
     */
    private fun loadReasons() {
        val url: String = (Config.BASE_URL + "api/v3/access-visitor-no-code-reason?imei=" + Config.IMEI
                + "&language_code=" + Config.LANGUAGE_CODE)
        AndroidNetworking.get(url)
            .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
            .setTag("GetReasons")
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    try {
                        val reasonArray = response.getJSONObject("data").getJSONArray("access_visitor_no_code_reason")
                        // An empty array is handled like a connection error and the activity is
                        // finished, though the adapter below is still installed.
                        if (reasonArray.length() > 0) {
                            for (i in 0 until reasonArray.length()) {
                                // Each "reason" string is decoded before it is added, so it is in
                                // the same form the focus handlers compare against.
                                val reasonName = reasonArray.getJSONObject(i).getString("reason")
                                reasons.add(Html.decode(reasonName))
                            }
                        } else {
                            Log.e(Config.TAG, "Failed to load reasons: " + response)
                            Util.toastie(this@PersonBypassVisitorCodeActivity, getString(R.string.connection_error))
                            finish()
                        }
                        // The adapter wraps the reasons list itself, and a threshold of 1 shows
                        // suggestions after one typed character.
                        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(this@PersonBypassVisitorCodeActivity, android.R.layout.select_dialog_item, reasons)
                        reasonField.setThreshold(1)
                        reasonField.setAdapter(adapter)
                        // Replaces the focus listener set in onCreate, so from now on focusing the
                        // field also hides the keyboard.
                        reasonField.setOnFocusChangeListener(View.OnFocusChangeListener { v: View?, hasFocus: Boolean -> onLoadedReasonFocusChanged(v, hasFocus) })
                        reasonField.setOnClickListener(View.OnClickListener { v: View? -> onReasonClick(v) })
                    } catch (ex: JSONException) {
                        Log.e(Config.TAG, "Exception occurred", ex)
                    }
                }

                override fun onError(error: ANError) {
                    Log.e(Config.TAG, "Error error: " + error.errorDetail)
                    Util.toastie(this@PersonBypassVisitorCodeActivity, getString(R.string.connection_error))
                    finish()
                }
            })
    }

    /**
     * Passes staff_id back and sets the handle to "Person"; finishing keeps this screen off the
     * back stack.
     */
    private fun openPersonCode() {
        val newIntent: Intent = Intent(this, PersonCodeActivity::class.java)
        newIntent.putExtra("staff_id", staffId)
        newIntent.putExtra("handle", "Person")
        startActivity(newIntent)
        finish()
    }

    private fun onConfirmClick(view: View?) {
        // If the field has focus, making it unfocusable drops that focus, so the focus-lost branch
        // can clear unmatched text before the check below reads it.
        reasonField.setFocusable(false)
        reasonField.setFocusableInTouchMode(false)
        // Both conditions must hold: an item picked from the drop-down and non-empty text. For
        // example, typing a valid reason without picking it leaves visitorCode null and shows the
        // error toast.
        if (visitorCode != null && reasonField.getText().toString() != "") {
            val newIntent: Intent = Intent(this, DirectionActivity::class.java)
            newIntent.putExtra("handle", "Person")
            newIntent.putExtra("visitor_code", visitorCode)
            newIntent.putExtra("staff_id", staffId)
            startActivity(newIntent)
            finish()
        } else {
            Util.toastie(this, getString(R.string.enter_valid_reason))
        }
    }

    private fun onBackClick(view: View?) {
        openPersonCode()
    }

    /**
     * Active only until the reasons load; when the field loses focus, text matching no decoded
     * reason is cleared, such as a half-typed word.
     */
    private fun onReasonFocusChanged(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            reasonField.showDropDown()
        } else {
            /* focus lost */
            if (!reasons.contains(Html.decode(reasonField.getText().toString()))) {
                reasonField.setText(null)
            }
        }
    }

    // Once the reasons are loaded, focusing shows the list and keeps the keyboard hidden
    private fun onLoadedReasonFocusChanged(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            reasonField.showDropDown()
            // Hides the soft keyboard so the field works as a pick list rather than as a text box.
            closeKeyboard(reasonField)
        } else {
            if (!reasons.contains(Html.decode(reasonField.getText().toString()))) {
                reasonField.setText("")
            }
        }
    }

    private fun onReasonClick(view: View?) {
        reasonField.showDropDown()
    }

    /**
     * Stores the picked item's text; the keyboard is hidden only when that text is in reasons,
     * which holds for items that come from this adapter.
     */
    private fun onReasonItemSelected(arg0: AdapterView<*>, view: View?, position: Int, id: Long) {
        visitorCode = arg0.getItemAtPosition(position).toString()
        if (reasons.contains(visitorCode)) {
            val inputManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(reasonField.getWindowToken(), 0)
        }
    }

    fun closeKeyboard(v: View) {
        // Hiding the keyboard needs the window token of a view that is attached to a window.
        val mgr: InputMethodManager = getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_bypass)
        confirmButton = findConfirmButton()
        backButton = findBackButton()
        reasonField = findReasonField()

        Config.THEME.setButtonStates(this, arrayOf(backButton, confirmButton), true)
        val intent: Intent = getIntent()
        // The hasExtra guard keeps staffId null, not 0, when no id was passed.
        if (intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0)
        }
        // The request runs asynchronously, so the listeners below are attached before any reasons
        // arrive.
        loadReasons()
        confirmButton.setOnClickListener(View.OnClickListener { v: View? -> this.onConfirmClick(v) })
        backButton.setOnClickListener(View.OnClickListener { v: View? -> this.onBackClick(v) })
        reasonField.setOnFocusChangeListener(View.OnFocusChangeListener { v: View?, hasFocus: Boolean -> this.onReasonFocusChanged(v, hasFocus) })
        // Picking an item is the only thing that sets visitorCode, and confirming requires it.
        reasonField.setOnItemClickListener(AdapterView.OnItemClickListener { arg0: AdapterView<*>?, arg1: View?, arg2: Int, arg3: Long ->
            this.onReasonItemSelected(
                arg0!!, arg1, arg2,
                arg3
            )
        })
    }
}
