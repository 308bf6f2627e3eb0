/*
 * Lets the user pick check-in or check-out for the item type named by the "handle" extra, with
 * "mode" read alongside. For people, when person check-out is disabled, it skips the choice and
 * opens the person check-in screen directly.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import za.co.brireria.vac.module.access.CheckInPersonActivity;

public class DirectionActivity extends Activity {
    String handle, mode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction);

        Intent intent = getIntent();
        handle = intent.getStringExtra("handle");
        mode = intent.getStringExtra("mode");

        Button checkInBtn = (Button) findViewById(R.id.check_in),
            checkOutBtn = (Button) findViewById(R.id.check_out);

        // people go straight to check in when person check out is off
        if (handle.equals("Person") && !Globals.personCheckOutEnabled) {
            // The activity finishes here, but the button listeners below are still attached.
            checkOutBtn.setVisibility(View.GONE);
            Intent nextManuIntent = new Intent(DirectionActivity.this, CheckInPersonActivity.class);
            startActivity(nextManuIntent);
            finish();
        }

        checkInBtn.setOnClickListener(new DirectionCheckInClickListener(this));
        checkOutBtn.setOnClickListener(new DirectionCheckOutClickListener(this));
    }
}
