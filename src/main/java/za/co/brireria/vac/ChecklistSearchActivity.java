/*
 * Searches checklists by a number the user types, using a POST to the search endpoint, and lists
 * each hit as its created date and name. Tapping a row opens ChecklistModerateActivity with that
 * checklist's slug and name, then closes this screen. Results are kept in two parallel lists:
 * checklists_arr feeds the ListView, and checklists holds the matching JSON objects for the click
 * handler.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistSearchActivity extends Activity {
    ArrayAdapter<String> listbox_adapter;
    /**
     * Rebuilt from scratch on each successful search that carries a "data" array.
     */
    JSONArray checklists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_search);

        final ArrayList<String> checklists_arr = new ArrayList<>();
        final ListView listbox = (ListView) findViewById(R.id.checklists);

        Button exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(v -> finish());

        listbox.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // The list rows are built in the same order as this array, so the row position can
                // be used as an index. An entry that fails to parse is left out of both.
                JSONObject oneObject = checklists.getJSONObject(position);
                String cl_slug = oneObject.getString("slug");
                String cl_name = oneObject.getString("name");

                Intent intent = new Intent(this, ChecklistModerateActivity.class);
                intent.putExtra("slug", cl_slug);
                intent.putExtra("name", cl_name);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        final EditText et = (EditText) findViewById(R.id.search_text);
        final Button search = (Button) findViewById(R.id.search);

        search.setOnClickListener(v -> {
            search.setText(R.string.busy);
            // The button is turned off until a reply comes back. onError turns it back on and
            // clears the field, as onResponse does.
            search.setClickable(false);
            // The typed text is read before the field is overwritten with the searching message;
            // it is sent as "number" along with the device IMEI.
            String text = et.getText().toString();
            et.setText(R.string.searching);

            String url = Config.BASE_URL + "api/v2/device/checklist-search.json/";

            AndroidNetworking.post(url)
                    .addBodyParameter("imei", Config.IMEI)
                    .addBodyParameter("number", text)
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .setTag("Checklist Search")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.d(Config.TAG, jsonObject.toString());
                            search.setText(R.string.search);
                            search.setClickable(true);
                            et.setText("");

                            // The list is cleared and shown empty first, so a reply without a
                            // "data" array leaves an empty list instead of the old results.
                            checklists_arr.clear();
                            listbox_adapter = new ArrayAdapter<>(ChecklistSearchActivity.this, R.layout.fine_row, checklists_arr);
                            listbox.setAdapter(listbox_adapter);

                            try {
                                JSONArray data = jsonObject.getJSONArray("data");
                                checklists = new JSONArray();
                                for(int i = 0; i < data.length(); i++) {
                                    try {
                                        JSONObject oneObject = data.getJSONObject(i);
                                        String created_date = oneObject.getString("created_date");
                                        String name = oneObject.getString("name");

                                        // The row text and the stored object are added in the same
                                        // step, which keeps the row positions and the array
                                        // indexes in line.
                                        checklists_arr.add(created_date + "\n" + name);
                                        checklists.put(oneObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                listbox_adapter = new ArrayAdapter<>(ChecklistSearchActivity.this, R.layout.fine_row, checklists_arr);
                                listbox.setAdapter(listbox_adapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // The list is left as it was; only the button and the field are reset
                            // so the user can search again.
                            Log.d(Config.TAG, "Could not search for checklists");
                            search.setText(R.string.search);
                            search.setClickable(true);
                            et.setText("");
                        }
                    });
        });
    }
}
