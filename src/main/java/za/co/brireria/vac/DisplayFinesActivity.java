/*
 * Lists traffic fines from the JSON string passed in the "json_data" extra. onCreate parses its
 * "fines" array into one row per fine (offence date, first offence description, total amount) and
 * adds up the totals for the summary label. Tapping a row parses the same stored string again and
 * shows that fine's notice number, three offences and total in a dialog.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayFinesActivity extends Activity {

    Button closeButton;
    TextView totalView;
    String finesJson;

    /**
     * position is used directly as an index into the fines array, so list rows must stay in the
     * same order as that array.
     */
    private void showFineDetails(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONArray finesArray = new JSONObject(finesJson).getJSONArray("fines");
            JSONObject fineObj = finesArray.getJSONObject(position);
            // getString throws if any of the ten keys is missing, and getInt throws on a
            // non-numeric total; either way the catch below only logs, and no dialog appears.
            String message =  fineObj.getString("notice_number") + "\n" +
                    fineObj.getString("offence1_description") + ": R" + fineObj.getString("offence1_amount") + "\n" +
                    fineObj.getString("offence2_description") + ": R" + fineObj.getString("offence2_amount") + "\n" +
                    fineObj.getString("offence3_description") + ": R" + fineObj.getString("offence3_amount") + "\n" + "R" + fineObj.getInt("total_amount");
            AlertDialog alertDialog = new AlertDialog.Builder(DisplayFinesActivity.this).create();
            alertDialog.setTitle(getString(R.string.fineDetailsTitle));
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            alertDialog.show();
        }
        catch(Exception e) {
            Log.e(Config.TAG, "Failed to display fine details: " + e.getMessage());
        }
    }

    private void closeScreen(View v) {
        finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_fines);
        closeButton = findViewById(R.id.buttonClose);
        totalView = findViewById(R.id.textTotal);
        totalView.setTextColor(Color.BLUE);
        ListView lvFines = (ListView)findViewById(R.id.listFines);
        // The caller must supply "json_data"; this string is kept so showFineDetails can read it
        // again later.
        finesJson = getIntent().getExtras().getString("json_data");
        List<String> finsLst = new ArrayList<>();
        int totalAmount = 0;
        try {
            JSONObject mainObj = new JSONObject(finesJson);
            JSONArray finesArray = mainObj.getJSONArray("fines");
            for (int i = 0; i < finesArray.length(); i++) {
                // A bad entry is logged and skipped, and the others are still listed and summed;
                // getInt throws before the add, so a failed entry adds nothing to the list or the
                // total.
                try {
                    JSONObject jo_inside = finesArray.getJSONObject(i);
                    String offenceDate = jo_inside.getString("offence_date");
                    String offenceDescription = jo_inside.getString("offence1_description");
                    int offenceAmount = jo_inside.getInt("total_amount");
                    // Totals of 500 and 250 give totalAmount 750, with rows ending "R500" and
                    // "R250".
                    totalAmount += offenceAmount;
                    finsLst.add(offenceDate + "\n" + offenceDescription + "\nR" + offenceAmount);
                }
                catch (JSONException e_s) {
                    Log.e(Config.TAG, "Failed to parse fine JSON: " + e_s.getMessage());
                }
            }
        }
        catch (Exception e) {
            Log.e(Config.TAG, "Failed to parse fines JSON: " + e.getMessage());
        }
        // Instantiating an array adapter to define how the list view
        // Should look like
        ArrayAdapter ad
                = new ArrayAdapter(
                DisplayFinesActivity.this,
                R.layout.fine_list_item,
                finsLst);
        // Setting the ArrayAdapter data on the ListView
        lvFines.setAdapter(ad);
        totalView.setText(getApplicationContext().getString(R.string.totalFinesFormat, totalAmount));
        lvFines.setOnItemClickListener((parent, view, position, id) -> {
            showFineDetails(parent, view, position, id);
        });
        closeButton.setOnClickListener((v) -> {
            closeScreen(v);
        });
    }

}
