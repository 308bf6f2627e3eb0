/*
 * Lists the patrols that PatrolDatabase reports as active and opens the one the user taps.
 * getActivePatrols' JSON array is wrapped in an object under "patrols" and kept as a string. Each
 * entry becomes one row showing its name, formatted start time and status. On a tap the string is
 * parsed again, an overdue instance may be marked incomplete, and the user gets either a toast for
 * a finished patrol or PatrolDetailActivity with the patrol's ids, name, type and token.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatrolActivity extends Activity
{
  private PatrolDatabase patrolStore;
  /**
   * Parsed both when building the list and on every tap, so both passes see the same snapshot.
   */
  private String patrolsJson;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_patrol);

    Button exitButton = (Button) findViewById(R.id.exit);
    exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });

    patrolStore = new PatrolDatabase(this);

    // org.json's parser accepts the single-quoted key. A result of "[{...}]" becomes
    // "{'patrols':[{...}]}".
    patrolsJson = "{'patrols':" + patrolStore.getActivePatrols() + "}";

    // The patrol list holds access tokens, so only its presence is logged
    Log.d(AppConfig.TAG, "ACTIVE PATROLS loaded");

    ArrayList<String> listItems = new ArrayList<>();
    // rowIndexes.get(position) gives the array index of the entry shown at that list position.
    final ArrayList<Integer> rowIndexes = new ArrayList<>();

    ListView listView = (ListView) findViewById(R.id.patrol_list);

    try
    {
      JSONObject jsonParam = new JSONObject(patrolsJson);
      JSONArray jsonarray = jsonParam.getJSONArray("patrols");

      // A bad entry is skipped alone, so the list may have fewer rows than the array; each row's
      // array index is kept so taps map to the right entry.
      for(int i=0;i < jsonarray.length();i++)
      {
        try
        {
          JSONObject jsonPatrolObject = jsonarray.getJSONObject(i);
          String name = jsonPatrolObject.getString("name");
          String startedAt = jsonPatrolObject.getString("started_at");
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
          // started_at is read as epoch milliseconds and formatted in the device's default time
          // zone. A non-numeric value throws NumberFormatException, which the inner catch does not
          // take, so the outer catch ends the loop and later entries are not listed.
          Date date = new Date(Long.parseLong(startedAt));
          String text = format.format(date);
          listItems.add(name + "\nStarted at: " + text + "\nStatus: " + jsonPatrolObject.getString("status"));
          rowIndexes.add(i);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // If parsing fails before any row is added, the list is simply empty.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.fine_row, listItems);

    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try
        {
          // Parsed again on each tap; position is mapped to its array index.
          JSONObject jsonParam = new JSONObject(patrolsJson);
          JSONArray jsonarray = jsonParam.getJSONArray("patrols");
          JSONObject jsonPatrolObject = jsonarray.getJSONObject(rowIndexes.get(position));

          final String patrolId = jsonPatrolObject.getString("patrol_id");
          String instanceId = jsonPatrolObject.getString("instance_id");
          String name = jsonPatrolObject.getString("name");
          String type = jsonPatrolObject.getString("patrol_type");
          String jwt = jsonPatrolObject.getString("jwt");

          String status = jsonPatrolObject.getString("status");
          String endsAt = jsonPatrolObject.getString("ends_at");

          // Past the end time the stored instance is marked incomplete, unless it is completed or
          // missed.
          if (!"Completed".equals(status) && !"Missed".equals(status)
              && System.currentTimeMillis() > Long.parseLong(endsAt))
          {
            status = "Incomplete";

            patrolStore.markIncomplete(Integer.parseInt(instanceId));
          }

          switch (status)
          {
            case "Completed":
              Toast toast = Toast.makeText(PatrolActivity.this.getBaseContext(), name + " completed!", Toast.LENGTH_LONG);
              toast.show();
              break;

            case "Missed":
              Toast toast2 = Toast.makeText(PatrolActivity.this.getBaseContext(), name + " has been missed!", Toast.LENGTH_LONG);
              toast2.show();
              break;

            case "Incomplete":
              Toast toast3 = Toast.makeText(PatrolActivity.this.getBaseContext(), name + " time has been exceeded!", Toast.LENGTH_LONG);
              toast3.show();
              break;

            // Only patrols still in progress open the detail screen. Every finished state gets a
            // toast and the list stays open.
            default:
              Intent myIntent = new Intent(PatrolActivity.this, PatrolDetailActivity.class);

              myIntent.putExtra("patrol_id", patrolId);
              myIntent.putExtra("instance_id", instanceId);
              myIntent.putExtra("patrol_name", name);
              myIntent.putExtra("patrol_type", type);
              myIntent.putExtra("jwt", jwt);

              PatrolActivity.this.startActivity(myIntent);
              // Closing the list means returning from the detail screen does not show this list
              // again.
              finish();
          }
        }
        catch (Exception e)
        {
          // Any parse failure for the tapped entry leaves the screen unchanged.
          e.printStackTrace();
        }
      }
    });
  }
}
