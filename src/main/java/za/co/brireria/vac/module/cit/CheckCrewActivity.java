package za.co.brireria.vac.module.cit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import za.co.brireria.vac.R;

/**
 * Crew check of a vehicle whose crew the server sent with its answer (CITReasonActivity: site and
 * vault entry, checkout): the crew on record is listed and can be confirmed as it stands or added
 * to, then sent as for a registered vehicle.
 */
public class CheckCrewActivity extends CheckRegisteredCrewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String occupants = getIntent().getStringExtra("occupants");
        // With no crew sent, or an empty one, the list and check button are left as the parent set
        // them.
        if (occupants != null && !occupants.isEmpty()) {
            ((TextView) findViewById(R.id.occupants_text)).setText(occupants + "\n");
            // The confirm button shows only when there is a crew on record to confirm.
            findViewById(R.id.check_button).setVisibility(View.VISIBLE);
        }
    }
}
