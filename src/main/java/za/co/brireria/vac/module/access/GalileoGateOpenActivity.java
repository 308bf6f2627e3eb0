/*
 * Lets the user pick a gate from the command list held in Config.VAC_GALILEO_GATE_COMMANDS and
 * posts the chosen command to the vac/trigger_gate_command endpoint. The state and message extras
 * this screen was started with are kept in fields. GateCommandCallback reads those fields through
 * the static accessors and forwards them to ResultActivity once the request succeeds. Pressing
 * back does not close the screen directly but opens a yes/no dialog. Confirming it clears the
 * shared command list, calls Util.accessCancel for the current direction and shows ResultActivity
 * in an error state.
 */
package za.co.brireria.vac.module.access;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.androidnetworking.common.Priority;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.ResultActivity;

public class GalileoGateOpenActivity extends Activity
{
    /**
     * Holds the decoded text of the selected spinner entry, which is sent unchanged as the
     * "command" body parameter. It is null until the spinner reports a first selection, and "Not
     * Answered" when the selection is cleared.
     */
    private String command;
    private String message;
    private String state;

    // Accessors used by GateCommandCallback
    static String getMessage(GalileoGateOpenActivity activity)
    {
        return activity.message;
    }

    static String getCommand(GalileoGateOpenActivity activity)
    {
        return activity.command;
    }

    /**
     * The state and message read here reach ResultActivity unchanged when the gate request
     * succeeds.
     */
    static String getState(GalileoGateOpenActivity activity)
    {
        return activity.state;
    }

    /**
     * Serves both buttons of the back-press dialog and branches on which button was pressed.
     * Choosing no only closes the dialog and leaves the user on the gate screen.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                // Replacing the shared array with an empty one means any later build of this
                // screen shows only the placeholder entry until something refills
                // Config.VAC_GALILEO_GATE_COMMANDS.
                Config.VAC_GALILEO_GATE_COMMANDS = new JSONArray();
                // Only "VACout" and "VACin" trigger a cancel call, with "checkout" and "vac_in"
                // respectively as the third argument; any other direction skips both calls.
                if (Config.VAC_DIRECTION.equals("VACout"))
                {
                    Util.accessCancel("vac", Config.VAC_LOG_ID, "checkout");
                }
                if (Config.VAC_DIRECTION.equals("VACin"))
                {
                    Util.accessCancel("vac", Config.VAC_LOG_ID, "vac_in");
                }
                Intent i = new Intent(GalileoGateOpenActivity.this, ResultActivity.class);
                i.putExtra("state", "error");
                i.putExtra("message", this.getString(R.string.gateCancelled));
                startActivity(i);
                // Finishing removes this screen from the back stack, so leaving ResultActivity
                // does not return to gate selection.
                finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }

    private void sendGateCommand(Button gateButton, View view)
    {
        // Disabling the button stops repeated taps from sending duplicate requests while one is in
        // flight. GateCommandCallback re-enables it only when the network is unavailable; every
        // other outcome finishes the activity.
        gateButton.setEnabled(false);
        AndroidNetworking.post(Config.BASE_URL + "vac/trigger_gate_command")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("command", this.command)
                .addBodyParameter("language_code", Config.LANGUAGE_CODE)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("Galileo Open Gate")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new za.co.brireria.vac.module.access.GateCommandCallback(this, gateButton));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.galileo_gate_open);

        Intent intent = this.getIntent();
        this.message = intent.getStringExtra("message");
        this.state = intent.getStringExtra("state");

        Button gateButton = (Button) findViewById(R.id.submitButton);
        Spinner imeiSpinner = (Spinner) findViewById(R.id.gateSpinner);

        // --- Load gate list ---
        JSONArray jsonArray = Config.VAC_GALILEO_GATE_COMMANDS;
        ArrayList<String> imeiList = new ArrayList<>();
        // The placeholder takes index 0 and is the spinner's initial selection, so the send button
        // stays hidden until a real gate is picked. For example, two commands give a three-entry
        // list.
        imeiList.add("Select gate");

        Config.THEME.setButtonStates(this, new View[]{gateButton}, true);

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                // Each array element must be an object with a "command" key; anything else raises
                // JSONException, which is rethrown unchecked and aborts onCreate.
                imeiList.add(Html.decode(jsonArray.getJSONObject(i).getString("command")));
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, imeiList);
        imeiSpinner.setAdapter(adapter);

        // --- Spinner listener ---
        imeiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // The displayed, HTML-decoded string is itself the value sent, so no separate id
                // is kept per gate.
                GalileoGateOpenActivity.this.command = imeiSpinner.getSelectedItem().toString();
                if (GalileoGateOpenActivity.this.command.equals("Select gate") || GalileoGateOpenActivity.this.command.isEmpty())
                {
                    gateButton.setVisibility(View.GONE);
                }
                else
                {
                    gateButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
                GalileoGateOpenActivity.this.command = "Not Answered";
            }
        });

        // --- Button click listener ---
        gateButton.setOnClickListener(view -> sendGateCommand(gateButton, view));
    }

    @Override
    public void onBackPressed()
    {

        // A single listener serves both buttons. super.onBackPressed is never called, so back can
        // only leave this screen through the positive dialog button.
        DialogInterface.OnClickListener dialogClickListener = this::onLeaveConfirmed;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirmLeave)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();

    }


}
