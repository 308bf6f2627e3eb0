/*
 * Shows a two-entry menu built from parallel title and description arrays. Choosing "New Incident"
 * opens the incident report screen and closes the menu, while any other entry only shows a toast.
 */
package za.co.brireria.vac.module.incident;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class IncidentMenu extends Activity {

    /**
     * The two arrays are paired by index, so they must keep the same length and order, and
     * onMenuItemClick relies on the exact title text.
     */
    String[] menuTitles = new String[] {"New Incident", "Incomplete Incidents"};
    String[] menuDescriptions = new String[] {"Start a new incident", "Continue with a incident"};

    private void onMenuItemClick(AdapterView parent, View view, int position, long id)
    {
        // The choice is made by title text, not by position, so renaming "New Incident" in the
        // array would send every tap to the toast branch.
        if (menuTitles[position].equals("New Incident")) {
            Intent intent = new Intent(IncidentMenu.this, IncidentReportActivity.class);
            startActivity(intent);
            finish();
        } else {
            String title = this.getString(R.string.incomplete_incidents_message);
            Util.toastie(this, title);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incident_menu);

        // Each map holds "name" and "message", which the from and to arrays bind to the item
        // layout's two text views.
        ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();

        ListView menu = findViewById(R.id.menu_list);

        for (int i = 0; i < menuTitles.length; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", menuTitles[i]);
            item.put("message", menuDescriptions[i]);
            menuItems.add(item);
        }

        String[] from = { "name", "message" };
        int[] to = { R.id.item_name, R.id.item_message };

        SimpleAdapter adapter = new SimpleAdapter(this, menuItems, R.layout.menu_list_item, from, to);

        menu.setAdapter(adapter);

        menu.setOnItemClickListener((parent, view, position, id) -> onMenuItemClick(parent, view, position, id));

        Button backButton = findViewById(R.id.back_button);

        Config.THEME.setButtonState(this, backButton, true);

        backButton.setOnClickListener(v -> {
            onBackClicked(v);
        });
    }
}
