package za.co.brireria.vac.module.checklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import model.ChecklistDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.CategoryController;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.util.TextFormatter;
import za.co.brireria.vac.views.StaffLoginActivity;

/**
 * Lists the checklists of one category, or all checklists when categories are off, and opens the
 * chosen one directly or through staff login.
 */
public class NewChecklistActivity extends Activity {
    private final ArrayList<String> itemNames = new ArrayList<>();
    private int categoryId;
    AutoCompleteTextView searchField;

    /**
     * Never returns null; if loading fails, the error is logged and an empty list comes back.
     */
    private List<ChecklistDefinition> loadChecklists() {
        Intent intent = this.getIntent();
        List<ChecklistDefinition> checklists = new ArrayList<>();

        try {
            CategoryController categoryController = new CategoryController(this);

            try {
                ChecklistController checklistController = new ChecklistController(this);

                try {
                    // Category mode reads by the id from the intent; 0 is used when the extra is
                    // missing.
                    if (AppConfig.useCategories) {
                        checklists = checklistController.getChecklistsForCategory(this.categoryId);
                    } else {
                        checklists = categoryController.getChecklists();
                        // An empty result triggers a refresh, but the empty list is still what is
                        // returned this time, so it shows only on a later visit.
                        if (checklists.isEmpty()) {
                            categoryController.refreshChecklists();
                        }
                    }
                } catch (Throwable checklistError) {
                    try {
                        checklistController.close();
                    } catch (Throwable checklistCloseError) {
                        checklistError.addSuppressed(checklistCloseError);
                    }

                    throw checklistError;
                }

                checklistController.close();
            } catch (Throwable categoryError) {
                try {
                    categoryController.close();
                } catch (Throwable categoryCloseError) {
                    categoryError.addSuppressed(categoryCloseError);
                }

                throw categoryError;
            }

            categoryController.close();
        } catch (Exception e) {
            Log.e(AppConfig.logTag, "Error closing controllers", e);
        }

        return checklists;
    }

    private void onSearchFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.searchField.showDropDown();
        }

    }

    private void onSearchClick(View view) {
        this.searchField.showDropDown();
    }

    /**
     * The search dropdown shares its adapter with the list, so picked text is the formatted name
     * and is matched the same way as a list tap.
     */
    private void onSearchItemClick(List checklists, AdapterView parent, View view, int position, long itemId) {
        String itemName = parent.getItemAtPosition(position).toString();
        Iterator iterator = checklists.iterator();

        // All checklists whose formatted names match are handled, not just the first one.
        while (true) {
            ChecklistDefinition checklist;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                checklist = (ChecklistDefinition) iterator.next();
            } while (!itemName.equals(TextFormatter.format(checklist.getName())));

            try {
                // With staff login required, the slug goes to the login screen, which takes the
                // module name in place of opening the checklist.
                if (AppConfig.requireStaffLogin) {
                    Intent intent = new Intent(this, StaffLoginActivity.class);
                    intent.putExtra("module", "Checklist");
                    intent.putExtra("slug", checklist.getSlug());
                    this.startActivity(intent);
                    this.finish();
                } else {
                    Intent intent = new Intent(this, DoChecklistActivity.class);
                    intent.putExtra("slug", checklist.getSlug());
                    intent.putExtra("container", "Checklist");
                    intent.putExtra("resumed", false);
                    intent.putExtra("attached", false);
                    this.startActivity(intent);
                    this.finish();
                }
            } catch (Exception e) {
                Log.e(AppConfig.logTag, "Could not get checklist details", e);
            }
        }
    }

    /**
     * Rows are matched by formatted name, not by position, because hidden checklists leave gaps
     * between list indices and positions.
     */
    private void onChecklistItemClick(List checklists, AdapterView parent, View view, int position, long itemId) {
        String currentItemName = parent.getAdapter().getItem(position).toString();
        Iterator iterator = checklists.iterator();

        while (true) {
            ChecklistDefinition checklist;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                checklist = (ChecklistDefinition) iterator.next();
            } while (!currentItemName.equals(TextFormatter.format(checklist.getName())));

            try {

                if (AppConfig.requireStaffLogin) {
                    Intent intent = new Intent(this, StaffLoginActivity.class);
                    intent.putExtra("module", "Checklist");
                    intent.putExtra("slug", checklist.getSlug());
                    this.startActivity(intent);
                    this.finish();
                } else {
                    Intent intent = new Intent(this, DoChecklistActivity.class);
                    intent.putExtra("slug", checklist.getSlug());
                    intent.putExtra("container", "Checklist");
                    intent.putExtra("resumed", false);
                    intent.putExtra("attached", false);
                    this.startActivity(intent);
                    this.finish();
                }
            } catch (Exception e) {
                Log.e(AppConfig.logTag, "Could not get checklist details", e);
            }
        }
    }

    private void onCloseClick(View view) {
        this.finish();
    }

    private void openSearch(View ignored) {
        Intent intent = new Intent(this, ChecklistSearchActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.checklist_search);
        ListView checklistListView = (ListView) this.findViewById(R.id.item_list);
        this.searchField = (AutoCompleteTextView) this.findViewById(R.id.checklist_search_field);
        Button searchButton = (Button) this.findViewById(R.id.b_search_toggle);
        // Read before loadChecklists, which relies on this field.
        this.categoryId = this.getIntent().getIntExtra("categoryId", 0);
        List<ChecklistDefinition> checklists = this.loadChecklists();
        Iterator checklistIterator = checklists.iterator();


        // Builds the names of the visible checklists; the adapter and listeners are wired up only
        // once the iterator runs out.
        while (true) {
            ChecklistDefinition checklist;
            do {
                if (!checklistIterator.hasNext()) {
                    ArrayAdapter<String> checklistAdapter = new ArrayAdapter<String>(this, R.layout.list_white_text, R.id.list_content_staff, this.itemNames) {
                        @Override
                        @NonNull
                        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView textView = (TextView) view.findViewById(R.id.list_content_staff);
                            if (textView != null) {
                                AppConfig.themeHelper.applyTextColor(NewChecklistActivity.this, textView, AppConfig.themeHelper.getListTextColor());
                            }

                            return view;
                        }
                    };
                    checklistListView.setAdapter(checklistAdapter);
                    checklistListView.requestFocus();
                    // A threshold of 1 makes suggestions show after one typed character.
                    this.searchField.setThreshold(1);
                    this.searchField.setAdapter(checklistAdapter);
                    this.searchField.setTextColor(AppConfig.themeHelper.getTextColor());
                    this.searchField.setOnFocusChangeListener((v, b) -> this.onSearchFocusChange(v, b));
                    this.searchField.setOnClickListener((view) -> this.onSearchClick(view));
                    // The full list, hidden entries included, is used for matching, though hidden
                    // names never appear as choices.
                    this.searchField.setOnItemClickListener((parent, view, position, id) -> this.onSearchItemClick(checklists, parent, view, position, id));
                    checklistListView.setOnItemClickListener((parent, view, position, id) -> this.onChecklistItemClick(checklists, parent, view, position, id));
                    Button closeButton = (Button) this.findViewById(R.id.close_button);
                    TextView searchTextView = (TextView) this.findViewById(R.id.header_text);
                    AppConfig.themeHelper.styleButtons(this, new View[]{closeButton}, true);
                    AppConfig.themeHelper.styleHeaders(this, new View[]{searchTextView, this.searchField});
                    closeButton.setOnClickListener((view) -> this.onCloseClick(view));

                    String logTag = AppConfig.logTag;
                    String version = AppConfig.appVersion;

                    searchButton.setOnClickListener((view) -> this.openSearch(view));
                    return;
                }

                checklist = (ChecklistDefinition) checklistIterator.next();
                if (AppConfig.debug) {
                    String tag = AppConfig.logTag;
                    checklist.getName();
                    checklist.getDescription();
                    checklist.getVersion();
                }
            // Checklists with status 2 are left out of the list
            } while (checklist.getStatus() == 2);

            String checklistTitle = TextFormatter.format(checklist.getName());
            this.itemNames.add(checklistTitle);
        }
    }
}
