package za.co.brireria.vac;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.util.Date;

/**
 * Panic screen: raises an SOS alert on the server with the device's position as soon as it opens
 * (extra "source" says what raised it), then closes at once when "closeASAP" is set.
 */
public class SOSActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);
        String source = getIntent().getStringExtra("source");
        // A start without a source is reported as from the menu.
        if (source == null) source = "Menu";

        TextView status = findViewById(R.id.sosStatus);
        // Util.sendAlert's request, with its answer shown: "SOS sent" once the server took the alert
        String url = Config.BASE_URL + "api/v2/alert";
        // Sent on every onCreate, so each re-creation of the screen raises another alert.
        AndroidNetworking.post(url)
            .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
            .addBodyParameter("gps_long", Config.GPS_LONG.toString())
            .addBodyParameter("alert_type_id", "1")
            .addBodyParameter("alarm_code", "401")
            .addBodyParameter("alert_text", Config.DEVICE_NAME + " SOS pressed (" + source + ")")
            .addBodyParameter("event_time", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString())
            .addBodyParameter("imei", Config.IMEI)
            .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    status.setText(getString(R.string.sos_sent));
                }

                @Override
                public void onError(ANError error) {
                    // The resolved error text replaces the status, so a failed alert is visible on
                    // the screen.
                    status.setText(Util.resolveANError(error, "POST", url, true));
                }
            });
        Button close = findViewById(R.id.buttonClose);
        close.setOnClickListener(v -> finish());
        // The alert has already been sent off before this check; closeASAP only skips staying open
        // to show its answer.
        if (getIntent().getBooleanExtra("closeASAP", false)) {
            finish();
        }
    }
}
