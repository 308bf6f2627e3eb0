/*
 * Alerts the user to a newly assigned patrol and lets them accept it. onCreate at once sends a
 * "Received" acknowledgement for the patrol instance and, when a patrol id is present, loops an
 * alarm sound. Accepting stops the alarm and sends a second PUT. Success opens
 * PatrolDetailActivity with the patrol extras, while failure shows the server's message and an
 * exit button. The static visible flag and finishReceiver follow the resume/pause cycle: both are
 * set up in onResume and torn down in onPause, so a "finish_activity" broadcast can close the
 * screen only while it is in front.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPatrolActivity extends Activity
{

  private MediaPlayer alarmPlayer;
  private Button exitButton;
  private BroadcastReceiver finishReceiver;
  /**
   * Public and static, so other code can tell whether this screen is currently showing. It is true
   * from onCreate/onResume until onPause.
   */
  public static Boolean visible = false;


  /**
   * Back is disabled. The screen can be left only by accepting, by the exit button after a failed
   * accept, or by the finish broadcast.
   */
  @Override
  public void onBackPressed()
  {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_patrol);

    visible = true;
    Log.e(AppConfig.TAG, "New Patrol IS VISIBLE? " + visible.toString());

    Intent intent = getIntent();

    final String instanceId = intent.getStringExtra("instance_id");
    final String patrolId = intent.getStringExtra("patrol_id");
    final String patrolName = intent.getStringExtra("patrol_name");
    final String patrolType = intent.getStringExtra("patrol_type");
    // Used as the bearer token in the Authorization header of both PUT requests.
    final String jwt = intent.getStringExtra("jwt");

    final TextView instructions = (TextView) findViewById(R.id.instructions);

    exitButton = (Button) findViewById(R.id.exit);
    // Hidden until an accept attempt fails.
    exitButton.setVisibility(View.GONE);
    exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });

    // Send a push acknowledgement to the server
    // Update the patrol instance in server with new status
    final StringRequest sendPushAcknowledgementRequest = new StringRequest(Request.Method.PUT, AppConfig.baseUrl + "api/patrol-instance.json/" + instanceId,
            new Response.Listener<String>()
            {
              @Override
              public void onResponse(String response)
              {
                Log.d(AppConfig.TAG, response);
              }
            },
            new Response.ErrorListener()
            {
              @Override
              public void onErrorResponse(VolleyError volleyError)
              {
                Log.d(AppConfig.TAG, "Could not sent push acknowledgement");
              }
            })
    {
      @Override
      public Map<String, String> getHeaders()
      {
        Map<String, String> params = new HashMap<>();

        params.put("Authorization", "Bearer " + jwt);

        return params;
      }

      // Volley calls getParams when the body is built, so the coordinates sent are AppConfig's
      // values at send time.
      @Override
      public Map<String, String> getParams()
      {
        Map<String, String> params = new HashMap<>();

        params.put("status", "Received");
        params.put("gps_long", AppConfig.longitude.toString());
        params.put("gps_lat", AppConfig.latitude.toString());
        params.put("imei", AppConfig.imei);

        return params;
      }

    };

    // Sent without waiting for the user. Its result is only logged and has no effect on the
    // screen.
    Volley.newRequestQueue(this).add(sendPushAcknowledgementRequest);

    // The alarm only plays when a patrol id was passed; the accept and finish handlers check for
    // the player.
    if (patrolId != null)
    {
      instructions.setText(getApplicationContext().getString(R.string.patrol_starting, patrolName));

      alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
      alarmPlayer.start();
      // Looping keeps the alarm sounding until the user accepts or the finish broadcast arrives.
      alarmPlayer.setLooping(true);
    }

    final Button button = (Button) findViewById(R.id.accept);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The player is null when no patrol id was passed, because no alarm was created.
        if (alarmPlayer != null)
        {
          alarmPlayer.stop();
          alarmPlayer.release();
        }

        // Disabling the button stops repeat taps from sending duplicate accept requests while one
        // is pending.
        button.setEnabled(false);

        instructions.setTextColor(Color.BLUE);
        instructions.setText(R.string.accepting_patrol);

        // Update the patrol instance in server with new status
        final StringRequest postRequest = new StringRequest(Request.Method.PUT, AppConfig.baseUrl + "api/patrol-instance.json/" + instanceId,
                new Response.Listener<String>()
                {
                  // Any success response counts as accepted, since the body is only logged.
                  @Override
                  public void onResponse(String response)
                  {
                    Log.d(AppConfig.TAG, response);

                    Intent myIntent = new Intent(NewPatrolActivity.this, PatrolDetailActivity.class);
                    myIntent.putExtra("patrol_name", patrolName);
                    myIntent.putExtra("patrol_type", patrolType);
                    myIntent.putExtra("patrol_id", patrolId);
                    myIntent.putExtra("instance_id", instanceId);
                    myIntent.putExtra("jwt", jwt);
                    // The time of acceptance in epoch milliseconds, passed to the detail screen.
                    myIntent.putExtra("current_time", System.currentTimeMillis());

                    NewPatrolActivity.this.startActivity(myIntent);
                    finish();
                  }
                },
                new Response.ErrorListener()
                {
                  @Override
                  public void onErrorResponse(VolleyError volleyError)
                  {
                    Log.e(AppConfig.TAG, "Could not accept patrol: " + volleyError.getMessage());
                    // The accept button is removed, so this screen cannot retry. The user can only
                    // exit.
                    button.setVisibility(View.GONE);
                    exitButton.setVisibility(View.VISIBLE);
                    instructions.setTextColor(Color.RED);

                    // When the error has no response body, the "accepting" text stays on screen,
                    // now in red.
                    if (volleyError.networkResponse != null && volleyError.networkResponse.data != null)
                    {
                      try
                      {
                        String json = new String(volleyError.networkResponse.data);

                        JSONObject obj = new JSONObject(json);
                        // A body such as {"message": "..."} puts that message in the instructions.
                        String message  = obj.getString("message");

                        instructions.setText(message);

                      } catch (JSONException e)
                      {
                        e.printStackTrace();
                        // If the body is not JSON, or has no "message" key, the generic error
                        // string is shown.
                        instructions.setText(R.string.accepting_patrol_error);
                      }
                    }
                  }
                })
        {
          @Override
          public Map<String, String> getHeaders()
          {
            Map<String, String> params = new HashMap<>();

            params.put("Authorization", "Bearer " + jwt);

            return params;
          }

          @Override
          public Map<String, String> getParams()
          {
            Map<String, String> params = new HashMap<>();

            params.put("imei", AppConfig.imei);
            params.put("version", AppConfig.appVersion);
            params.put("gps_lat", String.valueOf(AppConfig.latitude));
            params.put("gps_long", String.valueOf(AppConfig.longitude));

            return params;
          }

        };

        Volley.newRequestQueue(NewPatrolActivity.this).add(postRequest);
      }
    });
  }


  @Override
  protected void onPause()
  {
    visible = false;
    // This unregisters the receiver that onResume registered, so every registration has a matching
    // removal.
    unregisterReceiver(finishReceiver);
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Closes this screen when a finish_activity broadcast arrives
    finishReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // The filter already limits delivery to this action. The check compares the action again
        // before closing.
        if (intent.getAction().equals("finish_activity"))
        {
          Log.d(AppConfig.TAG, "finish_activity received ");
          // The player exists only when an alarm was started, hence the null check.
          if (alarmPlayer != null) alarmPlayer.release();
          finish();
        }
      }
    };

    // Start listening
    registerReceiver(finishReceiver,
            new IntentFilter("finish_activity"));

    // Set again here because onPause cleared it.
    visible = true;
  }
}
