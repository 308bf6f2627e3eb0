/*
 * Lists the patrols stored locally, or goes straight to the patrol screen when there is only one.
 * With exactly one patrol, the cursor row's columns become extras for PatrolDetailActivity and
 * this activity finishes. Otherwise the repository's JSON is parsed into one display row per
 * patrol, with a blank row for each completed patrol, and the list gets an adapter and a click
 * listener holding this activity. Parsing also sets hasInProgress when any patrol is "In
 * Progress".
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatrolListActivity extends Activity {

    String patrolsJson;
    PatrolRepository patrolRepository;
    /**
     * Starts false and is only ever set to true while building the list.
     */
    Boolean hasInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patrol_list);

        //bind exit button
        Button exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(new ExitButtonListener(this));

        //get patrol database repository
        patrolRepository = new PatrolRepository(this);

        // A count of 0 takes the list branch too and shows an empty list.
        int patrolCount = patrolRepository.getPatrolCount();
        if (patrolCount == 1)
        {
            // Columns 0 to 4 and 8 of each row are passed on; the other columns are not used here.
            Cursor patrolCursor = patrolRepository.getPatrolCursor();

            //go directly to patrol
            while (patrolCursor != null && patrolCursor.moveToNext())
            {
                Intent directIntent = new Intent(this, PatrolDetailActivity.class);
                directIntent.putExtra("instance_id", patrolCursor.getString(0));
                directIntent.putExtra("patrol_name", patrolCursor.getString(1));
                directIntent.putExtra("patrol_type", patrolCursor.getString(2));
                directIntent.putExtra("jwt", patrolCursor.getString(3));
                directIntent.putExtra("patrol_id", patrolCursor.getString(4));
                directIntent.putExtra("patrol_time", patrolCursor.getString(8));
                startActivity(directIntent);
                finish();
            }

        } else {

            //get the patrols in string format (json)
            patrolsJson = "{'patrols':" + patrolRepository.getPatrolsJson() + "}";
            // The wrapper uses single quotes, which org.json's lenient parser accepts, turning
            // "[...]" into an object with a "patrols" array.
            Log.d(AppConfig.TAG, "ACTIVE PATROLS " + patrolsJson);
            ArrayList<String> patrolNames = new ArrayList<String>();
            // Completed rows are only counted in the log below; they are never shown.
            ArrayList<String> completedPatrolNames = new ArrayList<String>();

            //display data in list
            ListView patrolList = (ListView) findViewById(R.id.patrol_list);

            try {
                //turn string into json so can get length
                JSONObject patrolJsonObject = new JSONObject(patrolsJson);
                // A missing "patrols" key throws into the outer catch, leaving the list empty.
                JSONArray patrolJsonArray = patrolJsonObject.getJSONArray("patrols");

                for (int i = 0; i < patrolJsonArray.length(); i++) {
                    try {
                        JSONObject patrolJson = patrolJsonArray.getJSONObject(i);

                        String patrolName = patrolJson.getString("name");
                        // Times are epoch milliseconds held as strings; a value that isn't a
                        // number throws NumberFormatException, which the inner catch does not
                        // handle, so the outer catch ends the loop and keeps only the rows already
                        // built.
                        String startedAt = patrolJson.getString("started_at");
                        String endsAt = patrolJson.getString("ends_at");

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                        // A start time of "0" marks a patrol not yet started; it is still
                        // formatted, but that text is then left unused.
                        Date netDate = (new Date(Long.parseLong(startedAt)));
                        String startedAtFormatted = sdf.format(netDate);

                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        netDate = (new Date(Long.parseLong(endsAt)));
                        endsAt = sdf.format(netDate);

                        String instanceStatus = patrolJson.getString("status");
                        if (instanceStatus.equals("In Progress"))
                        {
                            this.hasInProgress = true;
                        }

                        // Any other status counts as completed and adds a blank row, so row i
                        // stays patrol i of the array; a patrol skipped by the inner catch adds no
                        // row and shifts later positions.
                        if (instanceStatus.equals("New") || instanceStatus.equals("In Progress"))
                        {
                            //open now - adjust copy accordingly
                            if (startedAt.equals("0")) {
                                // Each row is three lines: the name, the end time and the status,
                                // with a start line only once the patrol has begun.
                                patrolNames.add(patrolName + "\nEnds at: " + endsAt + "\nStatus: " + instanceStatus);
                            } else {
                                patrolNames.add(patrolName + "\nStarted at: " + startedAtFormatted + "\nEnds at: " + endsAt + "\nStatus: " + instanceStatus);
                            }
                        } else {
                            patrolNames.add("");
                            //completed
                            if (startedAt.equals("0")) {
                                completedPatrolNames.add(patrolName + "\nEnds at: " + endsAt + "\nStatus: " + instanceStatus);
                            } else {
                                completedPatrolNames.add(patrolName + "\nStarted at: " + startedAtFormatted + "\nEnds at: " + endsAt + "\nStatus: " + instanceStatus);
                            }

                        }

                    } catch (JSONException e) {
                        //(skip) there was a problem getting a patrol object
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                //there was an error parsing the json

                e.printStackTrace();
            }

            if (completedPatrolNames.size() > 0)
            {
                Log.d(AppConfig.TAG, "Patrols in DB (completed statuses):"
                    + completedPatrolNames.size() + " Active: " + patrolNames.size());
            }
            // Only patrolNames feeds the adapter, so completed patrols show as blank fine_row
            // entries.
            ArrayAdapter<String> patrolAdapter = new ArrayAdapter<String>(this, R.layout.fine_row, patrolNames);


            //handle clicks on the list items
            patrolList.setAdapter(patrolAdapter);
            // Gets this activity, whose fields hold the patrol JSON and the in-progress flag.
            patrolList.setOnItemClickListener(new PatrolItemClickListener(this));

        }


    }


}
