/*
 * Fetches a JSON array of checklists from AppConfig.baseUrl plus the device checklist path and
 * shows each entry's title in a list. It also wires the screen's buttons. onCreate queues one
 * request. Its success listener collects titles and only then sets the list adapter. Its error
 * listener, like a JSON parse failure, writes text into the debug view instead. Tapping a row
 * opens the check log screen, exit closes this screen, and search starts a web search when a
 * handler exists.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistActivity extends Activity {
    JSONArray checklists;
    ArrayAdapter<String> checklistAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);
        final List<String> checklistArrayList = new ArrayList<>();

        final ListView listView = (ListView) findViewById(R.id.checklists);
        final TextView debug = (TextView) findViewById(R.id.debug);

        // The dialog is shown before the request is queued and is hidden in both listeners, so it
        // stays up until Volley reports back.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting checklists...");
        progressDialog.show();

        RequestQueue queue = Volley.newRequestQueue(this);
        String url = AppConfig.baseUrl + "api/v2/device/checklist.json";

        Request<String> checklistRequest = new ChecklistRequest(this, Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.hide();
                        // A JSONException, including a missing "title" key, stops the loop and
                        // skips setAdapter. Titles already added are then never shown, and the raw
                        // response body is displayed instead.
                        try {
                            JSONArray checklists = new JSONArray(response);
                            for (int i = 0; i < checklists.length(); i++) {
                                JSONObject checklist = (JSONObject) checklists.get(i);
                                checklistArrayList.add(checklist.getString("title"));
                            }
                            listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.listview_item_checklist, R.id.title, checklistArrayList));

                        } catch (JSONException e) {
                            debug.setText(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.hide();
                        if (error instanceof ServerError) {
                            debug.setText("Server error: " + error.getMessage());
                        } else {
                            debug.setText("Unknown error for getting checklists: " + error.getMessage());
                        }
                    }
                }
        );
        // With a retry limit of -1, Volley's retry counter becomes 1 after the first failure and
        // already exceeds the limit. A failed attempt therefore goes straight to the error
        // listener without being resent.
        checklistRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(checklistRequest);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The clicked position is not used: every row starts the same CheckLogActivity with no
            // extras.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(ChecklistActivity.this, CheckLogActivity.class);
                startActivity(intent);
            }

        });

        Button exitButton = (Button) findViewById(R.id.exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button searchButton = (Button) findViewById(R.id.search);
        // If either condition fails, the button keeps the visibility set in the layout, though its
        // click listener is attached either way.
        if (AppConfig.searchEnabled && AppConfig.level.equals("MEDIUM")) {
            searchButton.setVisibility(View.VISIBLE);
        }

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                // Starting the intent only when some activity resolves it avoids an
                // ActivityNotFoundException on devices with no web-search handler.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }

}
