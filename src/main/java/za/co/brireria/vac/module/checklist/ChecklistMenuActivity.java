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

import androidx.annotation.O_2;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources.LayoutIds;
import za.co.brireria.vac.AppResources.StringIds;
import za.co.brireria.vac.AppResources.ViewIds;
import za.co.brireria.vac.theme.ThemeHelper;

/**
 * The menu order here decides the click positions handled in onMenuItemClick.
 */
public class ChecklistMenuActivity extends Activity {
    // titles of the menu items
    private final int[] labelIds = {
            StringIds.start_checklist,
            StringIds.saved_checklists,
            StringIds.start_checklist_group,
            StringIds.continue_checklist_group
    };

    // descriptions of the menu items
    private final int[] messageIds = {
            StringIds.start_checklist_description,
            StringIds.saved_checklists_description,
            StringIds.start_checklist_group_description,
            StringIds.continue_checklist_group_description
    };

    @O_2
    private SimpleAdapter createMenuAdapter(ArrayList<HashMap<String, String>> checklists) {
        String[] fromKeys = {"name", "message"};

        int[] toViews = {ViewIds.txt_menu_name, ViewIds.txt_menu_message};

        SimpleAdapter mc = new SimpleAdapter(this, checklists, LayoutIds.item_checklist_menu, fromKeys, toViews);
        // Custom binding applies the theme's colours as each row is filled; returning false falls
        // back to default binding.
        mc.setViewBinder((view, data, TextRepresentation) -> {
            int id = view.getId();
            if ((id == ViewIds.txt_menu_name) && (view instanceof TextView)) {
                TextView titleView = (TextView) view;
                titleView.setText(TextRepresentation);
                ThemeHelper theme = AppConfig.theme;
                theme.applyTextColor(this, titleView, theme.getHeadingColor());
                return true;
            } else if ((id == ViewIds.txt_menu_message) && (view instanceof TextView)) {
                TextView messageView = (TextView) view;
                messageView.setText(TextRepresentation);
                AppConfig.theme.applyTextStyle(this, messageView);
                return true;
            }
            return false;
        });
        return mc;
    }

    /**
     * Positions follow labelIds: 0 start, 1 saved, 2 group start, 3 group continue; any other
     * position opens saved checklists.
     */
    private void onMenuItemClick(AdapterView<?> a, View v, int i, long id) {
        switch (i) {
            case 0: // Start Checklist

                Intent nextActivity;
                // With categories enabled, a category is picked before the checklist itself.
                if (AppConfig.useChecklistCategories) {
                    nextActivity = new Intent(ChecklistMenuActivity.this, NewCategoryActivity.class);
                } else {
                    nextActivity = new Intent(ChecklistMenuActivity.this, NewChecklistActivity.class);
                }
                startActivity(nextActivity);
                // Each choice closes the menu, so Back from the next screen does not return here.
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
        setContentView(LayoutIds.activity_checklist_menu);

        // populate the menu
        ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
        ListView menuListView = findViewById(ViewIds.list_checklist_menu);

        for (int i = 0; i < labelIds.length; ++i) {
            HashMap<String, String> item = new HashMap<String, String>();
            // The keys "name" and "message" must match fromKeys in createMenuAdapter.
            item.put("name", getString(labelIds[i]));
            item.put("message", getString(messageIds[i]));
            menuItems.add(item);
        }

        SimpleAdapter mc = createMenuAdapter(menuItems);
        menuListView.setAdapter(mc);

        menuListView.setOnItemClickListener((a, v, i, id) -> {
            onMenuItemClick(a, v, i, id);
        });

        TextView chklistTitle = findViewById(ViewIds.txt_checklist_title);
        AppConfig.theme.applyTextStyle(this, chklistTitle);

        Button backBtn = findViewById(ViewIds.btn_back);
        AppConfig.theme.styleButton(this, backBtn, true);
        backBtn.setOnClickListener(v -> {
            onBackClicked(v);
        });
    }
}
