/*
 * Receives the outcome of the gate-command POST started by GalileoGateOpenActivity and moves the
 * user on to ResultActivity. On failure it checks connectivity first: with no network, the same
 * screen stays open and its submit button becomes a retry. Otherwise it reports failure, appending
 * the command text. On success the response body is not used. Instead, the activity's stored state
 * and message and its original print_object extra are forwarded.
 */
package za.co.brireria.vac.module.access;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import android.content.Intent;
import android.widget.Button;

import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.views.ResultActivity;

class GateCommandCallback implements JSONObjectRequestListener {
    final GalileoGateOpenActivity activity;
    final Button submitButton;

    GateCommandCallback(final GalileoGateOpenActivity activity, final Button submitButton) {
        this.activity = activity;
        this.submitButton = submitButton;
    }

    @Override
    public void onError(ANError anError) {
        // Only a missing network keeps the user on the screen; any other error, such as a server
        // rejection, ends the screen with an error result.
        if (!Util.isNetworkAvailable(this.activity)) {
            this.submitButton.setText(R.string.retry);
            this.submitButton.setEnabled(true);
        } else {
            Intent intent = new Intent(this.activity, ResultActivity.class);
            intent.putExtra("state", "error");
            intent.putExtra("message", this.activity.getString(R.string.gateCommandFailed) + GalileoGateOpenActivity.getCommand(this.activity));
            this.activity.startActivity(intent);
            this.activity.finish();
        }

    }

    @Override
    public void onResponse(JSONObject authResponse) {
        String TAG = Config.TAG;
        authResponse.toString();
        Intent i = new Intent(this.activity, ResultActivity.class);
        i.putExtra("state", GalileoGateOpenActivity.getState(this.activity));
        i.putExtra("message", GalileoGateOpenActivity.getMessage(this.activity));
        // print_object is copied straight from the intent that started the gate screen, not from
        // the response.
        i.putExtra("print_object", this.activity.getIntent().getStringExtra("print_object"));
        this.activity.startActivity(i);
        this.activity.finish();
    }
}
