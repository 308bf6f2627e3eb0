package za.co.brireria.vac;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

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
        if (source == null) source = "Menu";

        Util.sendAlert(Config.DEVICE_NAME + " SOS pressed (" + source + ")", "401", "1");

        TextView status = findViewById(R.id.sosStatus);
        status.setText(getString(R.string.sos_sent));
        Button close = findViewById(R.id.buttonClose);
        close.setOnClickListener(v -> finish());
        if (getIntent().getBooleanExtra("closeASAP", false)) {
            finish();
        }
    }
}
