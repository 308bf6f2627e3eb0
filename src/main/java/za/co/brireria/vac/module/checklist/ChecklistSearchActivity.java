/*
 * Searches checklists by a number the user types, then opens the moderation screen for the result
 * the user taps. performSearch posts the device IMEI and the number, and disables the button until
 * SearchResultListener restores it on success or error. On success the listener refills the shared
 * row list and rebuilds searchResults in the same order. Tapping a row passes that entry's slug
 * and name to ChecklistModerateActivity and closes the search screen.
 */
package za.co.brireria.vac.module.checklist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.androidnetworking.common.Priority;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.theme.Theme;

public class ChecklistSearchActivity extends Activity {
    /**
     * Holds only the entries that parsed, in row order, so a row's position indexes directly into
     * it.
     */
    JSONArray searchResults;
    ArrayAdapter<String> resultAdapter;

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Sends "slug" and "name" as the extras ChecklistModerateActivity reads on start. finish()
     * removes this screen from the back stack. A missing field is logged and the tap does nothing.
     */
    private void onResultItemClick(AdapterView parent, View view, int position, long id) {
        try {
            JSONObject checklist = searchResults.getJSONObject(position);

            String slug = checklist.getString("slug");
            String name = checklist.getString("name");

            Intent intent = new Intent(ChecklistSearchActivity.this, ChecklistModerateActivity.class);
            intent.putExtra("slug", slug);
            intent.putExtra("name", name);
            startActivity(intent);

            finish();
        } catch (Exception e) {
            Log.e(Config.TAG, "Could not get checklist details", e);
        }
    }

    /**
     * Relabels and disables the button until the listener restores it on either outcome. The input
     * field shows a loading text while the request runs.
     */
    private void performSearch(Button btnSubmitNumber, EditText inputNumber, ArrayList<String> list, ListView listView, View v) {
        btnSubmitNumber.setText(R.string.searching);
        btnSubmitNumber.setClickable(false);

        // The number is read before the next line overwrites the field with the loading text.
        final String number = inputNumber.getText().toString();
        inputNumber.setText(R.string.loading);

        AndroidNetworking.post(Config.BASE_URL + "api/v2/device/checklist-search.json/")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("number", number)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("Checklist Search")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new SearchResultListener(this, btnSubmitNumber, inputNumber, list, listView));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checklist_search);

        // This list is shared with SearchResultListener, which clears and refills it on each
        // successful response.
        ArrayList<String> list = new ArrayList<>();

        ListView listView = findViewById(R.id.listView_checklist_search);
        Button btnBack = findViewById(R.id.button_moderate_checklist_back);
        EditText inputNumber = findViewById(R.id.checklist_search_number);
        Button btnSubmitNumber = findViewById(R.id.btn_checklist_search_submit);

        Config.THEME.setTextColour(this, inputNumber);

        btnBack.setOnClickListener(v -> onBackClick(v));

        listView.setOnItemClickListener((parent, view, position, id) -> onResultItemClick(parent, view, position, id));

        btnSubmitNumber.setOnClickListener(v -> performSearch(btnSubmitNumber, inputNumber, list, listView, v));
    }

    /**
     * Restores the search controls and rebuilds the result rows. It is static and holds explicit
     * references to the activity and its views.
     */
    static class SearchResultListener implements JSONObjectRequestListener {
        final ChecklistSearchActivity activity;
        final Button searchButton;
        final EditText searchInput;
        final ArrayList<String> results;
        final ListView resultList;

        SearchResultListener(ChecklistSearchActivity activity, Button searchButton, EditText searchInput, ArrayList<String> results, ListView resultList) {
            this.activity = activity;
            this.searchButton = searchButton;
            this.searchInput = searchInput;
            this.results = results;
            this.resultList = resultList;
        }

        @Override
        public void onResponse(JSONObject resp) {
            searchButton.setText(R.string.search);
            searchButton.setClickable(true);
            searchInput.setText("");
            // The rows are cleared and a plain adapter is bound first, so a response whose data
            // array cannot be read leaves an empty list rather than stale rows.
            results.clear();

            activity.resultAdapter = new ArrayAdapter<>(activity,
                    R.layout.list_item_checklist_item, results);
            resultList.setAdapter(activity.resultAdapter);

            try {
                JSONArray data = resp.getJSONArray("data");
                activity.searchResults = new JSONArray();
                // A malformed item is skipped in both results and searchResults, which keeps them
                // aligned. For example, if items 0 and 2 parse and item 1 fails, the two rows map
                // to searchResults 0 and 1.
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject checklist = data.getJSONObject(i);
                        String checklistCreatedString = checklist.getString("created_date");
                        String checklistName = checklist.getString("name");
                        String listItemString = checklistCreatedString + "\n" + checklistName;
                        results.add(listItemString);
                        activity.searchResults.put(checklist);
                    } catch (JSONException e) {
                        Log.e(Config.TAG, "Could not parse checklist item", e);
                    }
                }

                // Replaces the plain adapter with one that applies the theme's default text colour
                // to each row.
                activity.resultAdapter = new SearchResultAdapter(this, activity,
                        R.layout.list_item_checklist_item,
                        R.id.label,
                        results
                );
                resultList.setAdapter(activity.resultAdapter);
            } catch (JSONException e) {
                Log.e(Config.TAG, "Could not parse checklists", e);
            }
        }

        @Override
        public void onError(ANError error) {
            searchButton.setText(R.string.search);
            searchButton.setClickable(true);
            searchInput.setText("");
        }

        /**
         * Colours each row label with the theme default every time a row view is created or
         * reused; views without a label are left as they are.
         */
        static class SearchResultAdapter extends ArrayAdapter<String> {
            final SearchResultListener listener;

            SearchResultAdapter(SearchResultListener listener, Context context, int resource, int textViewResourceId, List<String> objects) {
                super(context, resource, textViewResourceId, objects);
                this.listener = listener;
            }

            @Override
            @NonNull public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView tv = view.findViewById(R.id.label);
                if (tv != null) {
                    Theme h = Config.THEME;
                    h.setTextColour(listener.activity, tv, h.getDefault());
                }

                return view;
            }
        }
    }
}
