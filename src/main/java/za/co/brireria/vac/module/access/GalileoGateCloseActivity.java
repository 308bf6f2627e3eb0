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

import v0.HttpRequestBuilder;
import w0.ApiError;
import x0.ResponseListener;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.util.TextFormatter;

/**
 * Lets the operator choose a gate command from a list loaded from the server; the close button has
 * no action yet.
 */
public class GalileoGateCloseActivity extends Activity {

    private AutoCompleteTextView commandInput;
    /**
     * Stays null until loadCommands succeeds, so the focus handler would fail if focus leaves the
     * field before the list arrives.
     */
    private ArrayList<String> commandList;
    TextView statusText;
    JSONArray commands;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.galileoGateCloseActivity);

        Button closeGateButton = (Button)findViewById(AppResources.ViewIds.closeGateButton);
        statusText = (TextView)findViewById(AppResources.ViewIds.statusText);
        commandInput = (AutoCompleteTextView) findViewById(AppResources.ViewIds.commandInput);


        AppConfig.ThemeHelper.styleButtons(this, new View[]{closeGateButton}, true);
        loadCommands();

        commandInput.setOnFocusChangeListener((v, hasFocus) -> onCommandFocusChanged(v, hasFocus));

        commandInput.setOnItemClickListener((parent, view, position, id) -> onCommandItemClick(parent, view, position, id));

        commandInput.setOnClickListener(v -> onCommandInputClick(v));

        closeGateButton.setOnClickListener(v -> {
        });
    }

    /**
     * Checks against the formatted form of the input, because commandList stores each command
     * after TextFormatter.format.
     */
    private void onCommandFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            commandInput.showDropDown();
        } else {
            // On focus loss, clear input that isn't one of the loaded commands
            if (!commandList.contains(TextFormatter.format(commandInput.getText().toString()))) {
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

    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fetches the command list and binds it to the commandDropdown view. That is a separate lookup
     * from the commandInput field that onCreate set up, and it gets its own focus and click
     * listeners.
     */
    public void loadCommands() {

        HttpRequestBuilder.get(AppConfig.baseUrl + "vac/reasons.json?imei=" + AppConfig.imei + "&language_code=" + AppConfig.languageCode)
                .addHeaders("Authorization", "Bearer " + AppConfig.accessToken)
                .setTag("DetailGetReason")
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .getAsJSONObject(new ResponseListener() {
                    @Override
                    public void onError(ApiError error) {
                        statusText.setTextColor(AppConfig.ThemeHelper.getErrorColor());
                        statusText.setText(AppResources.StringIds.loadCommandsError);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            commands = response.getJSONArray("commands");
                            commandList = new ArrayList<>();
                            String[] commandStrings = new String[commands.length()];

                            // The array and the list hold the same formatted strings; the array
                            // feeds the adapter and the list is used for membership checks.
                            for (int i = 0; i < commands.length(); i++) {

                                commandStrings[i] = TextFormatter.format(commands.getJSONObject(i).getString("command"));
                                commandList.add(TextFormatter.format(commands.getJSONObject(i).getString("command")));
                            }

                            AutoCompleteTextView commandInput = (AutoCompleteTextView) findViewById(AppResources.ViewIds.commandDropdown);

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(GalileoGateCloseActivity.this,
                                    android.R.layout.select_dialog_item,
                                    commandStrings
                            );

                            // A threshold of 1 starts suggestions after a single typed character.
                            commandInput.setThreshold(1);
                            commandInput.setAdapter(adapter);

                            commandInput.setOnFocusChangeListener((v, hasFocus) ->{
                                if (hasFocus) {
                                    commandInput.showDropDown();
                                    // Hides the keyboard while the dropdown opens on focus, so
                                    // selection is by tapping.
                                    closeKeyboard(v);
                                } else {
                                    if (!commandList.contains(TextFormatter.format(commandInput.getText().toString()))) {
                                        commandInput.setText("");
                                    }
                                }
                            });

                            commandInput.setOnClickListener(v -> commandInput.showDropDown());

                        } catch (JSONException e) {
                            Log.e(AppConfig.logTag, "JSON Exception", e);
                        }
                    }
                });
    }
}
