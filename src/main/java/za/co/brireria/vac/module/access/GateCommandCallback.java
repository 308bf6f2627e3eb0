package za.co.brireria.vac.module.access;

import android.content.Intent;
import android.widget.Button;

import org.json.JSONObject;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.views.ResultActivity;

/**
 * Handles the gate request result and always either re-arms the button or finishes the activity
 * with a result screen.
 */
class GateCommandCallback implements x0.g_2 {
    final GalileoGateOpenActivity activity;
    final Button submitButton;

    GateCommandCallback(final GalileoGateOpenActivity activity, final Button submitButton) {
        this.activity = activity;
        this.submitButton = submitButton;
    }

    @Override
    public void a(w0.a_2 anError) {
        // When the device is offline, the user stays on the screen and can retry. When online, the
        // failure is final and reported together with the attempted command.
        if (!AppUtils.isOnline(this.activity)) {
            this.submitButton.setText(AppResources.StringIds.retry);
            this.submitButton.setEnabled(true);
        } else {
            Intent intent = new Intent(this.activity, ResultActivity.class);
            intent.putExtra("state", "error");
            intent.putExtra("message", this.activity.getString(AppResources.StringIds.gateCommandFailed) + GalileoGateOpenActivity.getCommand(this.activity));
            this.activity.startActivity(intent);
            this.activity.finish();
        }

    }

    /**
     * Any success response is enough; the body is not inspected, and the state and message passed
     * in by the launching intent are forwarded unchanged.
     */
    @Override
    public void b(JSONObject authResponse) {
        String TAG = AppConfig.logTag;
        authResponse.toString();
        Intent i = new Intent(this.activity, ResultActivity.class);
        i.putExtra("state", GalileoGateOpenActivity.getState(this.activity));
        i.putExtra("message", GalileoGateOpenActivity.getMessage(this.activity));
        this.activity.startActivity(i);
        this.activity.finish();
    }
}
