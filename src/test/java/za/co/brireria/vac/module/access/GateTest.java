/*
 * Tests the gate screens that follow an entry or exit. siteGates writes a gates config into the
 * test server's site config and loads it through ConfigurationManager's private getVacConfig.
 * vehicleCheckedIn then completes a vehicle check-in, which starts the gate screen for that
 * config, and each test opens a gate there and confirms it in the dialog. The outcomes are checked
 * on the relay, in the server's tables and in the intent sent to ResultActivity.
 */
package za.co.brireria.vac.module.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import standin.gate.MqttBroker;
import standin.gate.ShellyRelay;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.ConfigurationManager;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.views.ResultActivity;

/** The gates that open after a successful entry or exit. */
@RunWith(RobolectricTestRunner.class)
public class GateTest extends AccessScreens {

    /**
     * The same id goes into the site config and into ShellyRelay, so the gate the app shows maps
     * to the relay listening on the test broker.
     */
    private static final String RELAY = "shellyplus1-a8032ab12345";

    /** The site's vehicle access config as the server sends it, read by the app's config loader. */
    private void siteGates(JSONObject gates) throws Exception {
        JSONObject device = server.deviceByImei(IMEI);
        // "modules" is set to empty and "gates" is stored as a JSON string, not an object, inside
        // the vac config of the device's site.
        server.site(device.getInt("site_id")).getJSONObject("config").getJSONObject("vac").put("modules", "").put("gates", gates.toString());
        // getVacConfig is private and static, so it is called by reflection with a null receiver.
        Method load = ConfigurationManager.class.getDeclaredMethod("getVacConfig", Context.class);
        load.setAccessible(true);
        load.invoke(null, context);
        // Waits for the site config request, so the gates are loaded before a check-in is made.
        awaitRequests("GET", "vac/site_config.json", 1);
    }

    private Intent vehicleCheckedIn() throws Exception {
        CheckInVehicleActivity checkIn = start(CheckInVehicleActivity.class, new Intent());
        // Answers the check-in screen's scan request with the DISC barcode, which completes the
        // check-in and starts the gate screen.
        answer(checkIn, Activity.RESULT_OK, new Intent().putExtra("barcode", DISC));
        return checkIn.getIntent();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Button firstButton(GridLayout grid) {
        // Each grid cell is a ViewGroup whose child 0 is the trigger button and whose child 1 is
        // its status text.
        return (Button) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void shellyRelayOfTheSiteIsPulsedAfterEntry() throws Exception {
        // Both the broker and the relay are closed when the test ends, even if it fails.
        try (MqttBroker broker = MqttBroker.start(); ShellyRelay relay = new ShellyRelay(RELAY, broker.port())) {
            siteGates(new JSONObject().put("mqttServer", broker.uri())
                    .put("shellyDevices", new JSONArray().put(new JSONObject().put("siteShellyId", RELAY)
                            .put("shellyName", "Main gate").put("modules", new JSONArray().put("VAC")))));
            // The loader copied the config's mqttServer into Config.MQTT_SERVER.
            assertEquals(broker.uri(), Config.MQTT_SERVER);
            vehicleCheckedIn();
            ShellyGateTriggerActivity gate = start(ShellyGateTriggerActivity.class, awaitNext(ShellyGateTriggerActivity.class));
            TextView status = (TextView) ((ViewGroup) ((GridLayout) gate.findViewById(R.id.triggerGrid)).getChildAt(0)).getChildAt(1);
            // Waits until the cell's status text is empty.
            await(() -> status.getText().length() == 0);

            firstButton(gate.findViewById(R.id.triggerGrid)).performClick();
            confirm();
            Intent result = awaitNext(ResultActivity.class);

            // Exactly one pulse: the confirmed click switched the relay once.
            assertEquals(1, relay.pulses());
            assertEquals("success", result.getStringExtra("state"));
            // "Gate opened" is put on a line of its own before the check-in message.
            assertEquals("Gate opened\nVehicle checked in successfully", result.getStringExtra("message"));
        }
    }

    @Test
    public void gallagherDoorIsOpenedThroughTheServer() throws Exception {
        siteGates(new JSONObject().put("gallagherDoors", new JSONArray().put(new JSONObject().put("id", "11").put("name", "Front door"))));
        vehicleCheckedIn();
        GallagherDoorActivity doors = start(GallagherDoorActivity.class, awaitNext(GallagherDoorActivity.class));
        firstButton(doors.findViewById(R.id.trigger_grid)).performClick();
        confirm();
        Intent result = awaitNext(ResultActivity.class);

        // The server recorded the trigger under the door's name.
        assertEquals("Front door", lastRow("door_triggers").getString("door_name"));
        assertEquals("success", result.getStringExtra("state"));
    }

    @Test
    public void refusedGallagherDoorIsNotReportedAsSent() throws Exception {
        siteGates(new JSONObject().put("gallagherDoors", new JSONArray().put(new JSONObject().put("id", "11").put("name", "Front door"))));
        vehicleCheckedIn();
        GallagherDoorActivity doors = start(GallagherDoorActivity.class, awaitNext(GallagherDoorActivity.class));
        // The device's credentials are changed only after the door screen opened, so the server
        // refuses the door request made with them.
        Config.DEVICE_JWT = "";
        Config.IMEI = "000000000000000";
        firstButton(doors.findViewById(R.id.trigger_grid)).performClick();
        confirm();
        TextView status = doors.findViewById(R.id.txt_status);
        await(() -> "The door could not be opened".contentEquals(status.getText()));

        // A refused door starts no result screen, and no door_triggers row exists.
        assertEquals(null, shadowOf(context).getNextStartedActivity());
        assertEquals(0, server.table("door_triggers").length());
    }

    @Test
    public void galileoCommandIsSentWithTheReceiptHandedOn() throws Exception {
        // The server offers a single gate command, so check-in leads to GalileoGateOpenActivity.
        server.data("access").put("galileo_commands", new JSONArray().put(new JSONObject().put("command", "Open boom 1")));
        vehicleCheckedIn();
        Intent gateIntent = awaitNext(GalileoGateOpenActivity.class);
        GalileoGateOpenActivity gate = start(GalileoGateOpenActivity.class, gateIntent);
        ((Spinner) gate.findViewById(R.id.gateSpinner)).setSelection(1);
        settle();
        gate.findViewById(R.id.submitButton).performClick();
        Intent result = awaitNext(ResultActivity.class);

        assertEquals("Open boom 1", lastRow("gate_commands").getString("command"));
        assertEquals("success", result.getStringExtra("state"));
        // The receipt passed on to ResultActivity still contains ND55555.
        assertTrue(result.getStringExtra("print_object").contains("ND55555"));
    }

    @Test
    public void gateCloseSendsTheChosenCommandAndShowsTheServersAnswer() throws Exception {
        server.data("access").put("galileo_commands", new JSONArray().put(new JSONObject().put("command", "Close boom 1")));
        GalileoGateCloseActivity gate = start(GalileoGateCloseActivity.class, new Intent());
        // Waits for the reasons request the close screen makes on opening.
        awaitRequests("GET", "vac/reasons.json", 1);
        AutoCompleteTextView commands = gate.findViewById(R.id.commandDropdown);
        TextView status = gate.findViewById(R.id.statusText);
        // Fills in the first command the adapter offers, loaded from the server.
        commands.setText((String) commands.getAdapter().getItem(0));
        gate.findViewById(R.id.closeGateButton).performClick();
        await(() -> status.getText().length() > 0);

        assertEquals("Gate command sent: Close boom 1", status.getText().toString());
        assertEquals("Close boom 1", lastRow("gate_commands").getString("command"));

        // A command the server does not know: its answer is shown after the command name.
        commands.setText("Open boom 9");
        gate.findViewById(R.id.closeGateButton).performClick();
        await(() -> status.getText().toString().startsWith("Gate command failed"));
        assertEquals("Gate command failed: Open boom 9\nUnknown gate command", status.getText().toString());
    }

    @Test
    public void gateCloseCommandFieldCanLoseFocusBeforeTheCommandsLoad() throws Exception {
        // With the server unreachable, the command list never loads, and the status shows
        // loadCommandsError.
        goOffline();
        GalileoGateCloseActivity gate = start(GalileoGateCloseActivity.class, new Intent());
        TextView status = gate.findViewById(R.id.statusText);
        await(() -> gate.getString(R.string.loadCommandsError).contentEquals(status.getText()));
        AutoCompleteTextView input = gate.findViewById(R.id.commandInput);
        input.setText("Close boom 1");
        // Focus moves from the typed field to the dropdown while no commands are loaded; the typed
        // command must survive the move.
        input.requestFocus();
        gate.findViewById(R.id.commandDropdown).requestFocus();
        settle();

        assertEquals("Close boom 1", input.getText().toString());
    }

    @Test
    public void galileoCommandsOfAVehicleDoNotOpenGatesForPeople() throws Exception {
        // Gate commands are configured, but an end with the "pac" handle must go straight to
        // ResultActivity; next() checks it is the screen started.
        Config.VAC_GALILEO_GATE_COMMANDS = new JSONArray().put(new JSONObject().put("command", "Open boom 1"));
        Activity screen = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        Util.accessEndActivity(screen, "pac", "success", "Checked in successfully", null);

        next(ResultActivity.class);
    }
}
