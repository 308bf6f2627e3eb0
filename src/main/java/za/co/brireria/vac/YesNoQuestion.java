/*
 * Shows a yes/no question as a radio group and posts the chosen answer, with device and location
 * values from AppConfig, to the server's answer endpoint. Checking a radio button records "Yes" or
 * "No" in selectedAnswer and makes the submit button visible; submit then queues the request, and
 * its success listener returns the same answer to the caller and closes the screen. A required
 * question cannot be left with the back button.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.a.b.a.k;
import com.a.b.a.l;
import com.a.b.m;
import com.a.b.n;
import com.a.b.s;

import java.util.HashMap;
import java.util.Map;

public class YesNoQuestion extends Activity {
    /**
     * Null until a radio button is checked; read both when the form is built and in the success
     * listener.
     */
    private String selectedAnswer;
    private Button submitButton;
    private String questionId;
    private String containerType;
    private String containerId;
    private Boolean isRequired = false;

    /**
     * Call this method to submit the user's response to the URL defined in the AppConfig class
     */
    public void submitAnswer() {
        // No answer check is made here; the radio listener is what makes the submit button
        // visible, once an option is checked.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting...");
        progressDialog.show();

        m requestQueue = l.a(this);
        String url = AppConfig.serverUrl + "api/answer.json";
        k stringRequest = new k(1, url,
                new n.b<String>() {
                    @Override
                    public void a(String response_from_server) {
                        progressDialog.dismiss();
                        Intent returnIntent = new Intent();
                        // Returns the stored answer, so the caller gets the same "Yes" or "No"
                        // that was posted, unless the selection changed in between.
                        returnIntent.putExtra("response", selectedAnswer);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                },
                new n.a_2() {
                    @Override
                    public void a(s error) {
                        // Only the dialog is dismissed, so the user stays on the screen with the
                        // selection intact and can tap submit again.
                        progressDialog.dismiss();
                        // Uh-oh. TODO: Error
                    }
                }) {
            @Override
            protected Map<String, String> l() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("imei", AppConfig.imei);
                params.put("batt_lvl", AppConfig.batteryLevel.toString());
                params.put("version", AppConfig.appVersion);
                params.put("device", AppConfig.deviceModel);
                params.put("gps_lat", AppConfig.gpsLatitude.toString());
                params.put("gps_long", AppConfig.gpsLongitude.toString());
                params.put("question_id", questionId);
                params.put("container_type", containerType);
                params.put("container_id", containerId);
                params.put("response", selectedAnswer);

                return params;
            }
        };

        stringRequest.a(new com.a.b.d(0, 1, 1.0F));

        // Finally when we call add, Volley strings up a network thread and gets the ball rolling
        requestQueue.a(stringRequest);
}

    /**
     * Writes each fix into the shared AppConfig coordinates that the form reads; a submit before
     * any fix sends whatever AppConfig already held.
     */
    public void updateLocation(Context context) {
        LocationHelper.requestLocation(context, new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(LocationHelper.LocationFix fix) {
                AppConfig.gpsLatitude = (double) fix.latitude;
                AppConfig.gpsLongitude = (double) fix.longitude;

                Log.d(AppConfig.logTag, "GPS Lat:" + AppConfig.gpsLatitude + " long: " + AppConfig.gpsLongitude);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed with a toast for a required question; the success listener is the only
        // place this class calls finish.
        if (isRequired) {
            Toast toast = Toast.makeText(this,
                    "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yes_no_question);

        Intent thisIntent = getIntent();
        String questionText = thisIntent.getStringExtra("question_text");
        questionId = thisIntent.getStringExtra("question_id");
        containerType = thisIntent.getStringExtra("container_type");
        containerId = thisIntent.getStringExtra("container_id");
        isRequired = thisIntent.getBooleanExtra("required", false);

        RadioGroup radioGroupYesNo = (RadioGroup) findViewById(R.id.radio_yes_no);
        TextView questionTextView = (TextView) findViewById(R.id.question_text);
        submitButton = (Button) findViewById(R.id.submit);

        questionTextView.setText(questionText);

        updateLocation(this);

        radioGroupYesNo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // This will get the radiobutton in the radiogroup that is checked
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Visibility is set on every change, so the button appears with the first
                // selection and stays visible after later changes.
                submitButton.setVisibility(View.VISIBLE);

                switch (checkedId) {
                    case R.id.radio_yes:
                        selectedAnswer = "Yes";
                        break;
                    case R.id.radio_no:
                        selectedAnswer =  "No";
                        break;
                    // An id other than the two known buttons leaves the previous answer in place.
                    default:
                        break;
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitAnswer();
            }
        });
    }

}
