/*
 * Checks a vehicle in by scanning its licence disc barcode and posting the decoded fields,
 * together with device details held in ApiConstants, to the vac/check-in endpoint. onCreate shows
 * a hint and opens ScanWrapperActivity for a result. onActivityResult stores the returned text in
 * the barcode field and calls processBarcode, or closes this screen when the scan does not return
 * RESULT_OK. processBarcode splits the barcode into positional fields and builds a per-request key
 * from a salt, the source name, a random number and the current Johannesburg date. The anonymous
 * callback then picks the next screen from the returned log id and the ApiConstants feature flags,
 * or shows an error with retry and exit buttons.
 */
package za.co.brireria.vac;

import a.a.a.a.e_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity loads the camera view to read the vehicle barcode and processes the barcode to check the vehicle in
 * <p>The following parameters are sent:
 * <ol>
 * <li>{@code imei=string} the device imei number</li>
 * <li>{@code mobile=string} the mobile pn</li>
 * <li>{@code sim_card_id=string} the sim card serial number</li>
 * <li>{@code gps_long=string} the gps longitude</li>
 * <li>{@code gps_lat=string} the gps latitude</li>
 * <li>{@code batt_lvl=string} the battery level</li>
 * <li>{@code reg=string} the vehicle registration number</li>
 * <li>{@code make=string} the vehicle make</li>
 * <li>{@code model=string} the vehicle model</li>
 * <li>{@code colour=string} the vehicle colour</li>
 * <li>{@code vin=string} the vehicle identification number</li>
 * <li>{@code expiry=string} the vehicle disc expiry date</li>
 * <li>{@code source=string} the name of this calling app</li>
 * <li>{@code version=string} the version number of this calling app</li>
 * <li>{@code number=int} a random number</li>
 * <li>{@code require_registered} whether the vehicle has to be registered</li>
 * <li>{@code passed_key=string} hashed key comprising {@code saltValue + source + number + date}</li>
 * </ol>
 * The following are possible response requests
 * <p>{@code 200 Ok} for a successful request including the vehicle contact person details and the log id where
 * {@code null} implies error with data received</p>
 * <p>{@code 401 Unauthorised} with a description where vehicle has been banned</p>
 * <p>{@code 404 Not Found} where the vehicle has not been registered</p>
 * <p>{@code 403 Forbidden} where the device is not licensed</p>
 * <p>{@code 400 Bad Request} with a description when unable to create log entry</p>
 * <p>{@code 422 Unprocessable Entity} with a description when vehicle has not been checked out</p>
 */
public class CheckInVehicleActivity extends Activity {
    /**
     * Raw scanner text, written in onActivityResult and read only by processBarcode. It must be
     * non-null by then, because processBarcode's first step calls startsWith on it.
     */
    private String barcode;

    /**
     * Either sends a check-in request built from the barcode or, when the text fails the format
     * check, shows the invalid-disc message with retry and exit buttons. No request is made in
     * that case.
     */
    private void processBarcode() {
        // Needs at least 15 parts so that index 14 exists. String.split drops trailing empty
        // strings, so a disc whose last fields are blank can yield fewer parts and be rejected.
        if (barcode.startsWith("%MVL") && barcode.split("%").length > 14) {
            // Fields are positional after splitting on '%'. Because the text starts with '%',
            // index 0 is the empty string and index 1 holds "MVL". A shorter barcode that still
            // starts with "%MVL" is treated as an invalid disc.
            String[] temp = barcode.split("%");
            Log.d(ApiConstants.logTag, "BARCODE: " + barcode);
            // Only indexes 6, 9, 10, 11, 12 and 14 are read. The other positions are ignored here.
            final String registration = temp[6];
            final String make = temp[9];
            final String model = temp[10];
            final String colour = temp[11];
            final String vin = temp[12];
            final String expiry = temp[14];

            //Create passed_key
            TimeZone tz = TimeZone.getTimeZone("Africa/Johannesburg");
            // Uses a fixed time zone, so the date in the key follows Johannesburg time whatever
            // zone the device is set to.
            Calendar calendar = Calendar.getInstance(tz);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence the +1, and %02d pads to two digits: month index
            // 2 and day 5 give "-03-05". Locale.ENGLISH keeps the digits ASCII.
            String currentDate = year + "-" + String.format(Locale.ENGLISH, "%02d", month + 1) + "-"
                                    + String.format(Locale.ENGLISH, "%02d", day);
            // nextInt(1000) returns 0 to 999, so randomInt ranges from 1 to 1000. The same value
            // is sent as the number parameter below.
            int randomInt = 1 + new SecureRandom().nextInt(1000);
            // Joins the salt, the source literal, the number and the date with single spaces
            // before hashing, e.g. salt + " androidapp 417 " + date. The source literal matches
            // the value sent as source.
            String passedKey = Hasher.hash("YOUR_SALT_HERE" + " " + "androidapp" + " " + Integer.toString(randomInt)
                    + " " + currentDate);

            //Notification
            final TextView debug = (TextView) findViewById(R.id.debug);
            // Shows the registration on screen while the request is pending.
            debug.setText(getApplicationContext().getString(R.string.processing_vehicle, registration));

            //Check vehicle in
            com.e.a.a.a_2 client = new com.e.a.a.a_2();
            client.a(5,7500);

            //Pass parameters
            com.e.a.a.o params = new com.e.a.a.o();
            // Device values are read from the static ApiConstants fields at this moment, so
            // whatever they currently hold is what gets sent.
            params.a("imei", ApiConstants.imei);
            params.a("mobile", ApiConstants.mobileNumber);
            params.a("sim_card_id", ApiConstants.simCardId);
            params.a("gps_long", ApiConstants.gpsLongitude);
            params.a("gps_lat", ApiConstants.gpsLatitude);
            params.a("batt_lvl", ApiConstants.batteryLevel);
            params.a("reg", registration);
            params.a("make", make);
            params.a("model", model);
            params.a("colour", colour);
            params.a("vin", vin);
            params.a("expiry", expiry);
            params.a("passed_key", passedKey);
            params.a("source", "androidapp");
            params.a("version", ApiConstants.appVersion);
            // The only parameter passed as an int rather than a string.
            params.a("number", randomInt);
            params.a("require_registered", ApiConstants.requireRegistered);

            //Run
            client.a(20000);
            // No separator is added between the base URL and the path, so ApiConstants.baseUrl is
            // expected to end in a slash.
            client.a(ApiConstants.baseUrl + "vac/check-in", params, new com.e.a.a.c_2() {
                @Override
                public void a(int statusCode) {
                }

                @Override
                public void a(int statusCode, e_2[] headers, byte[] responseBody) {
                    // Looks up the same view as the outer debug variable, which the later branches
                    // use.
                    TextView debug = (TextView) findViewById(R.id.debug);
                    String responseString = new String(responseBody);
                    Log.d(ApiConstants.logTag, "RESPONSE STRING: " + responseString);
                    // Only bodies that start with "{" are parsed. Anything else goes to the
                    // invalid-response branch and is logged.
                    if (responseString.startsWith("{")) {
                        String contactName = null, logId = null, contactPhone = null, checklistLogId = null;
                        JSONObject jObj;
                        // getString throws when a key is missing, and the reads run in order. A
                        // body with log_id but no contact_name therefore leaves contactName,
                        // contactPhone and checklistLogId null while logId is set.
                        try {
                            jObj = new JSONObject(new String(responseBody));
                            logId = jObj.getString("log_id");
                            contactName = jObj.getString("contact_name");
                            contactPhone = jObj.getString("contact_phone");
                            checklistLogId = jObj.getString("checklist_log_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Without a log id this returns without touching the screen, so the
                        // processing text stays and the buttons remain hidden.
                        if (logId == null) {
                            return;
                        }
                        else if(logId.equals("0")) { //Registered vehicle
                            //Start attached checklist activity
                            if (checklistLogId != null && ApiConstants.checklistEnabled
                                    && ApiConstants.attachedQuestionsEnabled && ApiConstants.checkInChecklistEnabled) {
                                // Reached for log id "0" only when the server sent
                                // checklist_log_id and all three checklist flags are on.
                                boolean displayAttachedChecklist = false;

                                //Check for random number
                                int randomInt = 1 + new Random().nextInt(1000);
                                Log.d(ApiConstants.logTag, "Random number: " + randomInt  + " and " +
                                        ApiConstants.randomChecklist.toString());
                                // With randomChecklist on, values 1 to 499 skip the checklist,
                                // i.e. 499 of the 1000 possible values. With it off, the checklist
                                // is always shown.
                                if (ApiConstants.randomChecklist && randomInt < 500) {
                                    displayAttachedChecklist = false;
                                } else {
                                    displayAttachedChecklist = true;
                                }

                                if (displayAttachedChecklist) {
                                    Intent intent = new Intent(CheckInVehicleActivity.this,
                                            AttachedQuestionsActivity.class);
                                    intent.putExtra("container", "VACin");
                                    // Here the instance id is the server's checklist_log_id,
                                    // unlike the positive log id branch, which passes the log id
                                    // itself.
                                    intent.putExtra("instance_id", checklistLogId);
                                    intent.putExtra("slug", ApiConstants.checklistSlug);
                                    startActivity(intent);
                                } else {
                                    Intent enablerActivity = new Intent(CheckInVehicleActivity.this,
                                            ResultActivity.class);
                                    enablerActivity.putExtra("state", "success");
                                    enablerActivity.putExtra("message", "Vehicle checked in successfully");
                                    startActivity(enablerActivity);
                                }
                            } else {
                                // Without a checklist, the contact name and phone are formatted
                                // into the registered_vehicle string. Either may be null if its
                                // key was missing.
                                Intent enablerActivity = new Intent(CheckInVehicleActivity.this, ResultActivity.class);
                                enablerActivity.putExtra("state", "success");
                                enablerActivity.putExtra("message", getApplicationContext().getString(
                                        R.string.registered_vehicle, contactName, contactPhone));
                                startActivity(enablerActivity);
                            }
                            // Closing this activity means pressing back on the next screen does
                            // not return to the scanner result.
                            finish();
                            return;
                        } else if (logId.matches("0*[1-9]\\d*")) {

                            // Handles log ids that are positive integers, leading zeros allowed:
                            // "42" and "0042" match, while "-1", "abc" or "" fall to the
                            // invalid-response branch. Branch order sets priority: detail screen,
                            // extra screen, user input, checklist, then a plain access-granted
                            // display.
                            if (ApiConstants.showVehicleDetail || ApiConstants.showDetailOnCheckIn) {
                                //Pass parameters to the detail activity
                                Intent detailActivity = new Intent(CheckInVehicleActivity.this, DetailActivity.class);
                                detailActivity.putExtra("registration", registration);
                                detailActivity.putExtra("make", make);
                                detailActivity.putExtra("model", model);
                                detailActivity.putExtra("colour", colour);
                                detailActivity.putExtra("expiry", expiry);
                                detailActivity.putExtra("log_id", logId);
                                // finish only marks the activity to close, so the startActivity
                                // call after it still runs.
                                CheckInVehicleActivity.this.finish();
                                startActivity(detailActivity);
                                return;
                            }
                            else if (ApiConstants.extraScreenEnabled || ApiConstants.extraDetailsEnabled
                                    || ApiConstants.extraCaptureEnabled || ApiConstants.extraNotesEnabled) {
                                // The extra and user input screens receive only the log id, not
                                // the vehicle fields.
                                Intent intent = new Intent(CheckInVehicleActivity.this, ExtraActivity.class);
                                intent.putExtra("log_id", logId);
                                startActivity(intent);
                                finish();
                                return;
                            } else if (ApiConstants.userInputEnabled || ApiConstants.userInputRequired) {
                                Intent intent = new Intent(CheckInVehicleActivity.this, UserInputActivity.class);
                                intent.putExtra("log_id", logId);
                                startActivity(intent);
                                finish();
                                return;
                            }
                            else if (ApiConstants.checklistEnabled && ApiConstants.attachedQuestionsEnabled) {
                                boolean displayAttachedChecklist = false;

                                //Check for random number
                                int randomInt = 1 + new Random().nextInt(1000);
                                Log.d(ApiConstants.logTag, "Random number: " + randomInt  + " and " +
                                        ApiConstants.randomChecklist.toString());
                                if (ApiConstants.randomChecklist && randomInt < 500) {
                                    displayAttachedChecklist = false;
                                } else {
                                    displayAttachedChecklist = true;
                                }

                                if (displayAttachedChecklist) {
                                    Intent intent = new Intent(CheckInVehicleActivity.this,
                                            AttachedQuestionsActivity.class);
                                    intent.putExtra("container", "VACin");
                                    // The checklist instance id here is the check-in log id.
                                    intent.putExtra("instance_id", logId);
                                    intent.putExtra("slug", ApiConstants.checklistSlug);
                                    startActivity(intent);
                                } else {
                                    Intent enablerActivity = new Intent(CheckInVehicleActivity.this,
                                            ResultActivity.class);
                                    enablerActivity.putExtra("state", "success");
                                    enablerActivity.putExtra("message", "Vehicle checked in successfully");
                                    startActivity(enablerActivity);
                                }
                                finish();
                                return;
                            }
                            else {
                                // No follow-up screen is configured, so the result is shown in
                                // place: blue text, both buttons and the good image. The return
                                // skips the shared error tail below.
                                debug.setTextColor(Color.BLUE);
                                debug.setText(R.string.access_granted);

                                Button exit = (Button) findViewById(R.id.exit);
                                exit.setVisibility(View.VISIBLE);
                                Button retry = (Button) findViewById(R.id.reset);
                                retry.setVisibility(View.VISIBLE);

                                ImageView feedback = (ImageView) findViewById(R.id.feedback);
                                feedback.setImageResource(R.drawable.good);
                                return;
                            }
                        } //logId > 0
                        else {
                            // The log id is present but is neither "0" nor a positive integer.
                            debug.setTextColor(Color.RED);
                            debug.setText(R.string.invalid_response);
                        }
                    } //startsWith
                    else {
                        debug.setTextColor(Color.RED);
                        debug.setText(R.string.invalid_response);

                        Log.e(ApiConstants.logTag, "RESPONSE " + responseString);
                    }

                    // Shared tail reached only by the two invalid-response paths, since every
                    // other branch returns before it.
                    Button retry = (Button) findViewById(R.id.reset);
                    Button exit = (Button) findViewById(R.id.exit);
                    retry.setVisibility(View.VISIBLE);
                    exit.setVisibility(View.VISIBLE);

                    ImageView feedback = (ImageView) findViewById(R.id.feedback);
                    feedback.setImageResource(R.drawable.error);
                }

                // Maps the status code to a message, using the server's error_msg when the body is
                // JSON that contains it.
                @Override
                public void a(int statusCode, e_2[] headers, byte[] errorResponse, Throwable t) {
                    Log.e(ApiConstants.logTag, "Received error code:" + statusCode);
                    TextView debug = (TextView) findViewById(R.id.debug);
                    debug.setTextColor(Color.RED);
                    debug.setTextSize(20);

                    String responseBody = null;
                    String errorMsg = null;
                    JSONObject jObj = null;
                    // A null body leaves errorMsg null, and the 400 and 422 branches then fall
                    // back to fixed text.
                    if (errorResponse != null) {
                        responseBody = new String(errorResponse);
                        Log.d(ApiConstants.logTag, responseBody);

                        try {
                            jObj = new JSONObject(responseBody);
                            errorMsg = jObj.getString("error_msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // For 401 the server's error_msg is appended after the banned notice.
                    if(statusCode == 401) {
                        String message = " Vehicle Banned!\n" + errorMsg;
                        debug.setText("");
                        debug.append(message);
                    }
                    else if (statusCode == 404) {
                        String message = " Vehicle not registered!";
                        debug.setText(R.string.error);
                        debug.append(message);
                    }
                    else if (statusCode == 403) {
                        String message = " Device not licensed?";
                        debug.setText(R.string.error);
                        debug.append(message);
                    }
                    else if (statusCode == 400) {
                        // 400 and 422 prefer the server's error_msg and use a fixed explanation
                        // only when none was parsed.
                        String message = errorMsg;
                        if(message == null) {
                            message = "Unable to create VAC log entry\nIs you device registered?";
                        }
                        debug.setText(R.string.error);
                        debug.append(message);
                    }
                    else if (statusCode == 422) {
                        String message = errorMsg;
                        if (message == null) {
                            message = "Unable to create VAC log entry\nVehicle has previously not checked out?";
                        }
                        debug.setText(R.string.error);
                        debug.append(message);

                    }
                    else {
                        // Any code not listed above, including ones the server never documents,
                        // shows the connection timeout text.
                        debug.setText("ERROR: Connection Timeout" + "\n" + "Please check your network settings");
                    }

                    Button retry = (Button) findViewById(R.id.reset);
                    Button exit = (Button) findViewById(R.id.exit);
                    retry.setVisibility(View.VISIBLE);
                    exit.setVisibility(View.VISIBLE);

                    ImageView feedback = (ImageView) findViewById(R.id.feedback);
                    feedback.setImageResource(R.drawable.error);

                }

                @Override
                public void c() {
                    final TextView debug = (TextView) findViewById(R.id.debug);
                    debug.setText(getApplicationContext().getString(R.string.processing_vehicle, registration));
                }
            });
        } else { // No valid barcode
            // Reached when the text does not start with "%MVL" or splits into fewer than 15 parts.
            TextView debug = (TextView) findViewById(R.id.debug);
            debug.setTextColor(Color.RED);
            debug.setText(R.string.invalid_disk);

            //Show the reset button
            Button retry = (Button) findViewById(R.id.reset);
            retry.setVisibility(View.VISIBLE);
            Button exit = (Button) findViewById(R.id.exit);
            exit.setVisibility(View.VISIBLE);
        }

    }

    /**
     * requestCode is not checked, so any RESULT_OK result is read as a scan and its "barcode"
     * extra is processed. Any other result closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            barcode = data.getStringExtra("barcode");
            processBarcode();
        } else {
            finish();
        }
    }

    /**
     * Back closes this screen at once, even while a request is pending.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Sets up the buttons and hint, then immediately starts the scanner. The rest of the flow
     * continues in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_camera);
        Button btnReset = (Button) findViewById(R.id.reset);
        Button btnExit = (Button) findViewById(R.id.exit);
        Toast hint = Toast.makeText(CheckInVehicleActivity.this, "Scan Vehicle License", Toast.LENGTH_LONG);
        // Places the hint near the top, offset 20 px horizontally and 400 px down.
        hint.setGravity(Gravity.TOP, 20, 400);
        hint.show();
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // recreate rebuilds the activity and runs onCreate again, which reopens the
                // scanner for a fresh scan.
                CheckInVehicleActivity.this.recreate();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Open ScanWrapperActivity
        Intent intent = new Intent(this, ScanWrapperActivity.class);
        // Request code 1 is passed, and the scanner's reply arrives in onActivityResult.
        intent.putExtra("pdf417_only", true);
        startActivityForResult(intent, 1);
    }
}
