package za.co.brireria.vac.module.checklist;

import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/**
 * Handles the search reply: resets the search controls and rebuilds the result list.
 */
class SearchResultListener implements JSONObjectRequestListener {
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
        // The list is cleared before parsing, so a failed parse still leaves an empty result list
        // and no stale rows.
        results.clear();

        activity.resultAdapter = new ArrayAdapter<>(activity,
                R.layout.list_item_checklist_item, results);
        resultList.setAdapter(activity.resultAdapter);

        try {
            JSONArray data = resp.getJSONArray("data");
            activity.searchResults = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject checklist = data.getJSONObject(i);
                    String checklistCreatedString = checklist.getString("created_date");
                    String checklistName = checklist.getString("name");
                    // Each row shows the created date, then the checklist name.
                    String listItemString = checklistCreatedString + "\n" + checklistName;
                    results.add(listItemString);
                    activity.searchResults.put(checklist);
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Could not parse checklist item", e);
                }
            }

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
}
