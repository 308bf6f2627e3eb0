/*
 * Loads the gate commands from the server once and fills an auto-complete dropdown with their
 * decoded text, keeping the same strings in commandList for membership checks. onCreate wires the
 * views and listeners, then loadCommands runs asynchronously. Its success callback attaches the
 * adapter and replacement listeners to the commandDropdown view, which is also the view the close
 * button reads. Pressing close posts that view's current text as the command. Both the load and
 * send callbacks report into statusText, using the theme's error or success colour.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Html;

/**
 * Lets the operator choose a gate command from a list loaded from the server; the close button sends
 * the chosen one and shows the outcome.
 */
public class GalileoGateCloseActivity extends Activity {

    /**
     * Bound to R.id.commandInput. The focus, item-click and click listeners set in onCreate sit on
     * this view, not on the commandDropdown view that loadCommands fills.
     */
    private AutoCompleteTextView commandInput;
    /**
     * Stays null until loadCommands succeeds, so the focus handler skips its check until the list
     * arrives.
     */
    private ArrayList<String> commandList;
    /**
     * Shared by the load and send callbacks; each result overwrites the previous text and colour.
     */
    TextView statusText;
    /**
     * Raw array from the last successful load, kept alongside the decoded commandList.
     */
    JSONArray commands;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galileo_gate_close_activity);

        Button closeGateButton = (Button)findViewById(R.id.closeGateButton);
        statusText = (TextView)findViewById(R.id.statusText);
        commandInput = (AutoCompleteTextView) findViewById(R.id.commandInput);


        Config.THEME.setButtonStates(this, new View[]{closeGateButton}, true);
        loadCommands();

        commandInput.setOnFocusChangeListener((v, hasFocus) -> onCommandFocusChanged(v, hasFocus));

        commandInput.setOnItemClickListener((parent, view, position, id) -> onCommandItemClick(parent, view, position, id));

        commandInput.setOnClickListener(v -> onCommandInputClick(v));

        closeGateButton.setOnClickListener(v -> {
            // Read when the button is pressed and captured, so both callbacks report the same
            // string. It is the decoded text as shown, and may be empty if the focus check cleared
            // it; the request is sent even then.
            String command = ((AutoCompleteTextView) findViewById(R.id.commandDropdown)).getText().toString();
            AndroidNetworking.post(Config.BASE_URL + "vac/trigger_gate_command")
                    .addBodyParameter("imei", Config.IMEI)
                    .addBodyParameter("command", command)
                    .addBodyParameter("language_code", Config.LANGUAGE_CODE)
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .setTag("Galileo Close Gate")
                    .setPriority(com.androidnetworking.common.Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onError(ANError error) {
                            statusText.setTextColor(Config.THEME.getError());
                            // The failure text is followed by Util.resolveANError's description of
                            // the failed POST.
                            statusText.setText(getString(R.string.gateCommandFailed) + command + "\n"
                                    + Util.resolveANError(error, "POST", Config.BASE_URL + "vac/trigger_gate_command", false));
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            statusText.setTextColor(Config.THEME.getSuccess());
                            statusText.setText(getString(R.string.gateCommandSent) + command);
                        }
                    });
        });
    }

    /**
     * Checks against the formatted form of the input, because commandList stores each command
     * after Html.decode.
     */
    private void onCommandFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            commandInput.showDropDown();
        } else {
            // On focus loss, clear input that isn't one of the loaded commands
            if (commandList != null && !commandList.contains(Html.decode(commandInput.getText().toString()))) {
                commandInput.setText("");
            }
        }
    }

    private void onCommandItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When an item is clicked, hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commandInput.getWindowToken(), 0);
    }
    private void onCommandInputClick(View v) {
        commandInput.showDropDown();
    }

    /**
     * Uses the application context's input service. The dropdown focus listener calls it so the
     * list, not the keyboard, takes input when the field gains focus.
     */
    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs once from onCreate. Until onResponse completes, commandList stays null and the dropdown
     * has no adapter.
     */
    public void loadCommands() {

        AndroidNetworking.get(Config.BASE_URL + "vac/reasons.json?imei=" + Config.IMEI + "&language_code=" + Config.LANGUAGE_CODE)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("DetailGetReason")
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        statusText.setTextColor(Config.THEME.getError());
                        statusText.setText(R.string.loadCommandsError);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Each element must be an object with a "command" string. A missing
                            // array leaves commandList null; a bad element leaves it partly
                            // filled. Either way the dropdown gets no adapter and the error is
                            // only logged.
                            commands = response.getJSONArray("commands");
                            commandList = new ArrayList<>();
                            String[] commandStrings = new String[commands.length()];

                            for (int i = 0; i < commands.length(); i++) {

                                // Both collections hold the decoded text, so the focus check
                                // compares like with like. For an empty array the list is empty,
                                // and any text is cleared when the field loses focus.
                                commandStrings[i] = Html.decode(commands.getJSONObject(i).getString("command"));
                                commandList.add(Html.decode(commands.getJSONObject(i).getString("command")));
                            }

                            // This local shadows the commandInput field and refers to the
                            // commandDropdown view.
                            AutoCompleteTextView commandInput = (AutoCompleteTextView) findViewById(R.id.commandDropdown);

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(GalileoGateCloseActivity.this,
                                    android.R.layout.select_dialog_item,
                                    commandStrings
                            );

                            // A threshold of 1 shows matching suggestions after one typed
                            // character.
                            commandInput.setThreshold(1);
                            commandInput.setAdapter(adapter);

                            commandInput.setOnFocusChangeListener((v, hasFocus) ->{
                                if (hasFocus) {
                                    commandInput.showDropDown();
                                    closeKeyboard(v);
                                } else {
                                    // Unlike onCommandFocusChanged there is no null check, since
                                    // commandList was assigned above before this listener was
                                    // attached.
                                    if (!commandList.contains(Html.decode(commandInput.getText().toString()))) {
                                        commandInput.setText("");
                                    }
                                }
                            });

                            commandInput.setOnClickListener(v -> commandInput.showDropDown());

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "JSON Exception", e);
                        }
                    }
                });
    }
}
