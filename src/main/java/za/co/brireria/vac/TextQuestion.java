/*
 * Shows a free-text question and posts the typed answer, with device and location values from
 * AppConfig, to the server's answer endpoint. onCreate reads the question details from the
 * launching intent, requests a location update and wires the buttons. submitAnswer rejects an
 * empty field, otherwise queues the request, and its success listener returns the typed text to
 * the caller and closes the screen. A required question cannot be left with the back button.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.a.b.a.k;
import com.a.b.a.l;
import com.a.b.m;
import com.a.b.n;
import com.a.b.s;

import java.util.HashMap;
import java.util.Map;

public class TextQuestion extends Activity {
    private EditText responseField;
    private Button closeKeyboardButton;
    private String questionId;
    private String containerType;
    private String containerId;
    /**
     * Overwritten in onCreate from the "required" extra, which itself defaults to false.
     */
    private Boolean isRequired = false;

    /**
     * Call this method to submit the user's response to the URL defined in the AppConfig class
     */
    public void submitAnswer() {
        // Only an exactly empty field is rejected; a field holding only spaces passes and is sent
        // as typed.
        if (responseField.getText().toString().equals("")) {
            Toast toast = Toast.makeText(this,
                    "Please supply an answer", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Declared final so both listeners below can dismiss it, whichever outcome arrives.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Submitting...");
            progressDialog.show();

            m requestQueue = l.a(this);
            String url = AppConfig.serverUrl + "api/answer.json";
            k stringRequest = new k(1, url,
                    new n.b<String>() {
                        @Override
                        public void a(String response_from_server) {
                            // The answer is read from the field again here, so the returned text
                            // is what the field holds when the reply arrives.
                            progressDialog.dismiss();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("response", responseField.getText().toString());
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    },
                    new n.a_2() {
                        @Override
                        public void a(s error) {
                            // Only the dialog is dismissed, so the user stays on the screen with
                            // the answer intact and can tap submit to send it again.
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
                    params.put("response", responseField.getText().toString());

                    return params;
                }
            };

            stringRequest.a(new com.a.b.d(0, 1, 1.0F));

            // Finally when we call add, Volley strings up a network thread and gets the ball rolling
            requestQueue.a(stringRequest);
        }
    }

    /**
     * Writes each fix into the shared AppConfig coordinates that the form reads, so the posted
     * location is the latest fix stored before the form is built.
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
        setContentView(R.layout.activity_text_question);

        Intent thisIntent = getIntent();
        final String questionText = thisIntent.getStringExtra("question_text");
        questionId = thisIntent.getStringExtra("question_id");
        containerType = thisIntent.getStringExtra("container_type");
        containerId = thisIntent.getStringExtra("container_id");
        isRequired = thisIntent.getBooleanExtra("required", false);

        TextView questionTextView = (TextView) findViewById(R.id.question_text);
        Button submitButton = (Button) findViewById(R.id.submit);
        closeKeyboardButton = (Button) findViewById(R.id.close_keyboard);
        responseField = (EditText) findViewById(R.id.text_response);

        updateLocation(this);

        questionTextView.setText(questionText);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitAnswer();
            }
        });

        // On one device model the close-keyboard button is shown and raised above its sibling
        // views, and the text field is set to five lines.
        if (AppConfig.deviceModel.equals("RG310")) {
            closeKeyboardButton.setVisibility(View.VISIBLE);
            closeKeyboardButton.bringToFront();
            responseField.setLines(5);
        }

        closeKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
                // The button's own window token is used, as getCurrentFocus() returns null when
                // no view has focus.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }
}
