package za.co.brireria.vac.module.checklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.androidnetworking.common.Priority;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/**
 * Finds checklist instances by number and opens the chosen one for moderation.
 */
public class ChecklistSearchActivity extends Activity {
    /**
     * Replaced on every successful search; row positions index into it.
     */
    JSONArray searchResults;
    ArrayAdapter<String> resultAdapter;

    private void onBackClick(View v) {
        finish();
    }

    private void onResultItemClick(AdapterView parent, View view, int position, long id) {
        try {
            JSONObject checklist = searchResults.getJSONObject(position);

            String slug = checklist.getString("slug");
            String name = checklist.getString("name");

            Intent intent = new Intent(ChecklistSearchActivity.this, ChecklistModerateActivity.class);
            intent.putExtra("slug", slug);
            intent.putExtra("name", name);
            startActivity(intent);

            // The search screen closes, so going back from moderation does not return here.
            finish();
        } catch (Exception e) {
            Log.e(Config.TAG, "Could not get checklist details", e);
        }
    }

    /**
     * Disables the button and shows a loading text until the reply comes in; SearchResultListener
     * restores both.
     */
    private void performSearch(Button btnSubmitNumber, EditText inputNumber, ArrayList<String> list, ListView listView, View v) {
        btnSubmitNumber.setText(R.string.searching);
        btnSubmitNumber.setClickable(false);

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
}
