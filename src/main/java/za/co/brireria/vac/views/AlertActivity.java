/*
 * Clears the notification that opened the screen, then takes one of two paths. A patrol event is
 * forwarded to the next screen with its module, patrol instance id and server id, and this screen
 * closes without showing anything. Any other event shows its title and message until the close
 * button finishes the screen.
 */
package za.co.brireria.vac.views;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.module.patrol.PatrolStartingActivity;

/**
 * Target of the full-screen notifications (notifications.FullScreenAlert). It clears the
 * notification, then hands a patrol on to the staff login choice or the accept screen; any other
 * event is shown with its message until closed.
 */
public class AlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.configureWindow(this);
        Intent intent = getIntent();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing notification_id extra gives 0, so the cancel then targets notification 0.
        manager.cancel(intent.getIntExtra("notification_id", 0));

        if ("Patrol".equals(intent.getStringExtra("module"))) {
            // With the staff patrol setting on, the patrol goes to the staff screen, named here by
            // a class-name string. Otherwise it goes straight to the patrol start screen.
            Intent next = new Intent().setClassName(this, Config.STAFF_MODULE_GUARD_PATROL
                    ? "za.co.brireria.vac.views.StaffByPassActivity" : PatrolStartingActivity.class.getName());
            next.putExtra("module", "Patrol");
            next.putExtra("patrolInstanceId", intent.getLongExtra("patrolInstanceId", 0));
            next.putExtra("serverId", intent.getStringExtra("serverId"));
            startActivity(next);
            // Finishing and returning here keeps this screen's layout from being set for a patrol,
            // and keeps the alert off the back stack.
            finish();
            return;
        }

        setContentView(R.layout.activity_alert);
        TextView event = findViewById(R.id.txtEvent);
        TextView message = findViewById(R.id.txtMessage);
        Button close = findViewById(R.id.btnClose);
        event.setText(intent.getStringExtra("event"));
        message.setText(intent.getStringExtra("message"));
        // The event title is drawn in the theme's error colour.
        Config.THEME.setTextColour(this, event, Config.THEME.getError());
        Config.THEME.setButtonState(this, close, true);
        close.setOnClickListener(v -> finish());
    }
}
