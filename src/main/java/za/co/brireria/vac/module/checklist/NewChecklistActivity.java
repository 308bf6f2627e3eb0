/*
 * Shows the active checklists, either those of one category or all of them, and starts the one
 * chosen. onCreate reads the category id from the intent, loads the checklists through
 * loadChecklists, and keeps the decoded names of those whose type id is not 2. Those names are
 * bound through one adapter to both the list and an autocomplete search field. A tap in either
 * place is matched back to a checklist by its decoded name and leads either to the staff login
 * screen or straight to DoChecklistActivity, depending on a configuration flag. The search button
 * hands over to ChecklistSearchActivity instead.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.ChecklistCategoryController;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.StaffLoginActivity;

public class NewChecklistActivity extends Activity {
    /**
     * Decoded names of the listed checklists, shared by the list and the search field through one
     * adapter.
     */
    private final ArrayList<String> itemNames = new ArrayList<>();
    /**
     * Set from the intent extra "categoryId" in onCreate before loadChecklists runs; it is 0 when
     * the extra is absent.
     */
    private int categoryId;
    AutoCompleteTextView searchField;

    /**
     * Returns the active checklists for categoryId when categories are enabled, or all active
     * checklists otherwise. The two controllers are closed in reverse order of opening, and a
     * failure closes those already open, with close errors attached as suppressed. Any exception
     * is only logged, and the method then returns whatever was assigned, which is an empty list if
     * reading failed.
     */
    private List<ChecklistModel> loadChecklists() {
        Intent intent = this.getIntent();
        List<ChecklistModel> checklists = new ArrayList<>();

        try {
            ChecklistController categoryController = new ChecklistController(this);

            try {
                ChecklistCategoryController checklistController = new ChecklistCategoryController(this);

                try {
                    if (Config.CHECKLIST_CATEGORIES) {
                        checklists = checklistController.readActive(this.categoryId);
                    } else {
                        checklists = categoryController.readActive();
                        // When nothing is stored, refresh is called, but checklists is not read
                        // again, so this call still returns the empty list.
                        if (checklists.isEmpty()) {
                            categoryController.refresh();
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
            Log.e(Config.TAG, "Error closing controllers", e);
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
     * Handles a pick from the search drop-down. The chosen text is compared with each checklist's
     * decoded name. The loop continues past a match, so each checklist with that name is launched
     * in turn, and it returns only when the iterator runs out.
     */
    private void onSearchItemClick(List checklists, AdapterView parent, View view, int position, long itemId) {
        String itemName = parent.getItemAtPosition(position).toString();
        Iterator iterator = checklists.iterator();

        while (true) {
            ChecklistModel checklist;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                checklist = (ChecklistModel) iterator.next();
            } while (!itemName.equals(Html.decode(checklist.getName())));

            try {
                // With the staff flag set, the login screen comes first and receives the module
                // name and slug; otherwise the checklist starts directly as a fresh, unattached
                // run.
                if (Config.STAFF_MODULE_CHECKLIST) {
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
                Log.e(Config.TAG, "Could not get checklist details", e);
            }
        }
    }

    /**
     * Same routing as onSearchItemClick, but for a tap on a list row, whose text is read through
     * the list's adapter.
     */
    private void onChecklistItemClick(List checklists, AdapterView parent, View view, int position, long itemId) {
        String currentItemName = parent.getAdapter().getItem(position).toString();
        Iterator iterator = checklists.iterator();

        while (true) {
            ChecklistModel checklist;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                checklist = (ChecklistModel) iterator.next();
            } while (!currentItemName.equals(Html.decode(checklist.getName())));

            try {

                if (Config.STAFF_MODULE_CHECKLIST) {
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
                Log.e(Config.TAG, "Could not get checklist details", e);
            }
        }
    }

    private void onCloseClick(View view) {
        this.finish();
    }

    /**
     * Replaces this screen with the full search screen; because it finishes here, going back does
     * not return to this list.
     */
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
        this.categoryId = this.getIntent().getIntExtra("categoryId", 0);
        List<ChecklistModel> checklists = this.loadChecklists();
        Iterator checklistIterator = checklists.iterator();


        // The do-while skips checklists until it finds one to show. The adapter and listeners are
        // set up only when the iterator is exhausted, after which onCreate returns.
        while (true) {
            ChecklistModel checklist;
            do {
                if (!checklistIterator.hasNext()) {
                    ArrayAdapter<String> checklistAdapter = new ArrayAdapter<String>(this, R.layout.list_white_text, R.id.list_content_staff, this.itemNames) {
                        @Override
                        @NonNull
                        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView textView = (TextView) view.findViewById(R.id.list_content_staff);
                            if (textView != null) {
                                Config.THEME.setTextColour(NewChecklistActivity.this, textView, Config.THEME.getDefault());
                            }

                            return view;
                        }
                    };
                    checklistListView.setAdapter(checklistAdapter);
                    checklistListView.requestFocus();
                    // A threshold of 1 offers suggestions after the first typed character.
                    this.searchField.setThreshold(1);
                    // ArrayAdapter filtering replaces the items the adapter exposes. Because the
                    // list view shares this adapter, typing in the search field also narrows the
                    // rows the list shows.
                    this.searchField.setAdapter(checklistAdapter);
                    this.searchField.setTextColor(Config.THEME.getDefault());
                    // Focusing or tapping the field opens the drop-down at once, not only after
                    // typing.
                    this.searchField.setOnFocusChangeListener((v, b) -> this.onSearchFocusChange(v, b));
                    this.searchField.setOnClickListener((view) -> this.onSearchClick(view));
                    // Both click listeners capture the full checklists list, including type 2
                    // entries, and find the target by name, so row positions need not line up with
                    // that list.
                    this.searchField.setOnItemClickListener((parent, view, position, id) -> this.onSearchItemClick(checklists, parent, view, position, id));
                    checklistListView.setOnItemClickListener((parent, view, position, id) -> this.onChecklistItemClick(checklists, parent, view, position, id));
                    Button closeButton = (Button) this.findViewById(R.id.close_button);
                    TextView searchTextView = (TextView) this.findViewById(R.id.header_text);
                    Config.THEME.setButtonStates(this, new View[]{closeButton}, true);
                    Config.THEME.setTextColours(this, new View[]{searchTextView, this.searchField});
                    closeButton.setOnClickListener((view) -> this.onCloseClick(view));

                    String logTag = Config.TAG;
                    String version = Config.APP_VERSION;

                    searchButton.setOnClickListener((view) -> this.openSearch(view));
                    return;
                }

                checklist = (ChecklistModel) checklistIterator.next();
                if (Config.DEBUG) {
                    String tag = Config.TAG;
                    checklist.getName();
                    checklist.getMetaData();
                    checklist.getSlug();
                }
            // Checklists with status 2 are left out of the list
            } while (checklist.getChecklistTypeId() == 2);

            String checklistTitle = Html.decode(checklist.getName());
            this.itemNames.add(checklistTitle);
        }
    }
}
