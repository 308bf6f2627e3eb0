/*
 * Shows the checklist home menu as a themed list of four entries built from two parallel
 * string-resource arrays. Each row's title and description pass through a SimpleAdapter whose view
 * binder applies theme colours. Tapping a row starts the matching checklist screen by list
 * position and closes this menu, and Back simply closes it.
 */
package za.co.brireria.vac.module.checklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.theme.Theme;

public class ChecklistMenuActivity extends Activity {
    // titles of the menu items
    private final int[] labelIds = {
            R.string.start_checklist,
            R.string.saved_checklists,
            R.string.start_checklist_group,
            R.string.continue_checklist_group
    };

    // descriptions of the menu items
    private final int[] messageIds = {
            R.string.start_checklist_description,
            R.string.saved_checklists_description,
            R.string.start_checklist_group_description,
            R.string.continue_checklist_group_description
    };

    /**
     * Each map's "name" and "message" values fill the two text views of item_checklist_menu. The
     * binder returns true for those views after setting text and colour itself, and false for any
     * other view so SimpleAdapter's own binding handles it.
     */
    private SimpleAdapter createMenuAdapter(ArrayList<HashMap<String, String>> checklists) {
        String[] fromKeys = {"name", "message"};

        int[] toViews = {R.id.txt_menu_name, R.id.txt_menu_message};

        SimpleAdapter mc = new SimpleAdapter(this, checklists, R.layout.item_checklist_menu, fromKeys, toViews);
        mc.setViewBinder((view, data, TextRepresentation) -> {
            int id = view.getId();
            if ((id == R.id.txt_menu_name) && (view instanceof TextView)) {
                TextView titleView = (TextView) view;
                titleView.setText(TextRepresentation);
                Theme theme = Config.THEME;
                // Titles get the theme's secondary colour explicitly; descriptions below use
                // setTextColour without a colour argument.
                theme.setTextColour(this, titleView, theme.getSecondary());
                return true;
            } else if ((id == R.id.txt_menu_message) && (view instanceof TextView)) {
                TextView messageView = (TextView) view;
                messageView.setText(TextRepresentation);
                Config.THEME.setTextColour(this, messageView);
                return true;
            }
            return false;
        });
        return mc;
    }

    /**
     * Dispatches on the row position i, not the row id; each branch finishes this menu, so Back
     * from the next screen does not return here.
     */
    private void onMenuItemClick(AdapterView<?> a, View v, int i, long id) {
        switch (i) {
            case 0: // Start Checklist

                Intent nextActivity;
                if (Config.CHECKLIST_CATEGORIES) {
                    nextActivity = new Intent(ChecklistMenuActivity.this, NewCategoryActivity.class);
                } else {
                    nextActivity = new Intent(ChecklistMenuActivity.this, NewChecklistActivity.class);
                }
                startActivity(nextActivity);
                finish();
                break;
            case 2: // Start Checklist Group
                startActivity(new Intent(ChecklistMenuActivity.this, NewChecklistGroupActivity.class));
                finish();
                break;
            case 3: // Continue Checklist Group
                startActivity(new Intent(ChecklistMenuActivity.this, ContinueChecklistGroupActivity.class));
                finish();
                break;
            // Catches position 1 and any other index, so an extra menu entry without its own case
            // would open saved checklists.
            default: // Continue Checklist (item 1)
                startActivity(new Intent(ChecklistMenuActivity.this, SavedChecklistsActivity.class));
                finish();
                break;
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_menu);

        // populate the menu
        ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
        ListView menuListView = findViewById(R.id.list_checklist_menu);

        // Adds one map per entry in array order, so list position equals array index, which
        // onMenuItemClick relies on.
        for (int i = 0; i < labelIds.length; ++i) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("name", getString(labelIds[i]));
            item.put("message", getString(messageIds[i]));
            menuItems.add(item);
        }

        SimpleAdapter mc = createMenuAdapter(menuItems);
        menuListView.setAdapter(mc);

        menuListView.setOnItemClickListener((a, v, i, id) -> {
            onMenuItemClick(a, v, i, id);
        });

        TextView chklistTitle = findViewById(R.id.txt_checklist_title);
        Config.THEME.setTextColour(this, chklistTitle);

        Button backBtn = findViewById(R.id.btn_back);
        Config.THEME.setButtonState(this, backBtn, true);
        backBtn.setOnClickListener(v -> {
            onBackClicked(v);
        });
    }
}
