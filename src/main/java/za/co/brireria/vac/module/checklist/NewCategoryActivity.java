/*
 * Lists the active checklist categories and, when one is tapped, sends the user on to that
 * category's checklists. onCreate reads the categories once through a ChecklistCategoryController,
 * decodes their names for display, and hands the same category list and controller to the click
 * handler. The handler finds the category by its decoded name and reads the category's active
 * checklists. It then either opens them directly through openChecklist or passes the category id
 * on to NewChecklistActivity. Slugs to open are collected in an instance list that openChecklist
 * reads, so they must be added before it is called.
 */
package za.co.brireria.vac.module.checklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.ChecklistCategoryController;
import za.co.brireria.vac.model.ChecklistCategoryModel;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.util.Html;

public class NewCategoryActivity extends Activity {
    /**
     * Decoded category names in the order readActive returned them; the list shows exactly these
     * strings, which is why clicks are matched back by name.
     */
    private final ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Filled by onCategoryItemClick and read by openChecklist; nothing in this class clears it, so
     * it keeps slugs added by earlier clicks.
     */
    private final ArrayList<String> checklistSlugs = new ArrayList<>();

    /**
     * Matches the clicked row to a category by comparing its text with each decoded category name,
     * not by position. The loop keeps going after a match, so every category with that decoded
     * name is handled in turn, and it returns only when the iterator is exhausted. An exception
     * while reading or launching is logged and the loop moves on.
     */
    private void onCategoryItemClick(List categories, ChecklistCategoryController checklistController, AdapterView parent, View view, int position, long itemId) {
        final String currentCategoryName = parent.getAdapter().getItem(position).toString();
        Iterator iterator = categories.iterator();

        while(true) {
            ChecklistCategoryModel category;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                category = (ChecklistCategoryModel)iterator.next();
            } while(!currentCategoryName.equals(Html.decode(category.getName())));

            try {
                List<ChecklistModel> definitions = checklistController.readActive(category.getId());
                // All of the category's checklists are opened together only when both flags are
                // set; otherwise the number of checklists decides the route.
                if (Config.CHECKLIST_ALL_ONE_PAGE && Config.CHECKLIST_CATEGORIES) {
                    // Every checklist of the category is opened together
                    definitions.forEach((n) -> {
                        this.checklistSlugs.add(n.getSlug());
                    });
                    String tag = Config.TAG;
                    String slugList = this.checklistSlugs.toString();
                    // An empty category shows a message and closes the screen instead of calling
                    // openChecklist, which needs at least one slug.
                    if (this.checklistSlugs.isEmpty()) {
                        Util.toastie(this, NewCategoryActivity.this.getString(R.string.no_checklists_found));
                        this.finish();
                        continue;
                    }
                    this.openChecklist(true);
                    continue;
                }

                // A single checklist skips the chooser: its one slug goes into checklistSlugs, and
                // openChecklist then starts DoChecklistActivity.
                if (definitions.size() == 1) {
                    this.checklistSlugs.add(((ChecklistModel)definitions.stream().findFirst().get()).getSlug());
                    this.openChecklist(true);
                    continue;
                }

                ArrayList<String> names = new ArrayList<String>();
                definitions.forEach((n) ->
                {
                    names.add(n.getName());
                });


                // Zero checklists, or two or more, lead to NewChecklistActivity, which loads the
                // checklists itself from this category id.
                Intent listIntent = new Intent(this, NewChecklistActivity.class);
                listIntent.putExtra("categoryId", category.getId());
                this.startActivity(listIntent);
                this.finish();

            } catch (Exception e) {
                Log.e(Config.TAG, "Error opening category: " + e.getMessage());
            }
        }
    }

    private void onBackClick(View ignored) {
        this.finish();
    }

    /**
     * With two or more slugs, e.g. [a, b], the whole list goes to SinglePageChecklistActivity
     * under "slug"; with exactly one, only that string goes to DoChecklistActivity. An empty list
     * makes get(0) throw IndexOutOfBoundsException, and a null close would fail on unboxing.
     */
    private void openChecklist(Boolean close) {
        Intent intent;
        if (this.checklistSlugs.size() > 1) {
            intent = new Intent(this, SinglePageChecklistActivity.class);
            intent.putExtra("slug", this.checklistSlugs);
        } else {
            intent = new Intent(this, DoChecklistActivity.class);
            intent.putExtra("slug", this.checklistSlugs.get(0));
        }

        intent.putExtra("container", "Checklist");
        intent.putExtra("attached", false);
        intent.putExtra("resumed", false);
        intent.putExtra("staff_id", 0);
        this.startActivity(intent);
        if (close) {
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_checklist_staff_list);
        ListView listView = (ListView)this.findViewById(R.id.item_list);

        // A failed load logs the error, shows a toast and finishes the activity rather than
        // showing an empty list.
        try {
            ChecklistCategoryController checklistController = new ChecklistCategoryController(this);

            try {
                List<ChecklistCategoryModel> categories = checklistController.readActive();
                Iterator categoryIterator = categories.iterator();

                while(categoryIterator.hasNext()) {
                    ChecklistCategoryModel category = (ChecklistCategoryModel)categoryIterator.next();
                    String categoryName = Html.decode(category.getName());
                    this.categoryNames.add(categoryName);
                }

                // Each row's text takes the theme's default colour; the null check covers a row
                // view without the expected text id.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_white_text, R.id.list_content_staff, this.categoryNames) {
                    @Override
                    @NonNull
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = (TextView)view.findViewById(R.id.list_content_staff);
                        if (textView != null) {
                            Config.THEME.setTextColour(NewCategoryActivity.this, textView, Config.THEME.getDefault());
                        }

                        return view;
                    }
                };
                listView.setAdapter(adapter);
                listView.requestFocus();
                // The lambda captures the category list and the controller so that the click
                // handler can look up the category and read its checklists later.
                listView.setOnItemClickListener((parent, view, position, id) -> this.onCategoryItemClick(categories, checklistController, parent, view, position, id));
                Button button = (Button)this.findViewById(R.id.close_button);
                button.setOnClickListener((view) -> this.onBackClick(view));
                TextView headerTextView = (TextView)this.findViewById(R.id.header_text);
                Config.THEME.setButtonState(this, button, true);
                Config.THEME.setTextColour(this, headerTextView);
            } catch (Throwable error) {
                try {
                    checklistController.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }

            checklistController.close();
        } catch (Exception e) {
            Log.e(Config.TAG, "Error loading categories: " + e.getMessage());
            Util.toastie(this, this.getString(R.string.error_loading_categories));
            this.finish();
        }
    }
}
