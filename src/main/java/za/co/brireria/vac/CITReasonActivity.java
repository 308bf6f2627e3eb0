/*
 * Lets the user pick entry, exit or loading bay check, then scans a vehicle licence barcode and
 * reports the scan to the server. Each of the three buttons opens a two-choice dialog that sets
 * checkType and starts ScanWrapperActivity. onActivityResult stores the barcode, and handleBarcode
 * splits it into the vehicle fields and calls one of six request methods chosen by checkType. Each
 * request method posts the vehicle fields, together with device, location and battery values from
 * ApiConstants, through Volley. The reply opens ResultActivity, CheckCrewActivity or
 * CheckRegisteredCrewActivity and usually finishes this activity, so checkType must be set before
 * the scan result arrives.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CITReasonActivity extends Activity {

    /**
     * Each of the three buttons is hidden as soon as any of them is clicked, and nothing in this
     * class makes them visible again.
     */
    private Button entryButton;
    private Button exitButton;
    private Button vaultCheckButton;

    /**
     * Holds one of the six strings set by the dialog buttons in onCreate, and is read only by
     * handleBarcode to pick the request method. While it is still null, or holds any other value,
     * a decoded barcode sends nothing.
     */
    private String checkType;
    /**
     * The vehicle fields below are filled from fixed positions of the split barcode in
     * handleBarcode. The request methods read them when they build the request parameters, so they
     * must be set before a request is queued.
     */
    private String expiry;
    private String registration;
    private String make;
    private String model;
    private String colour;
    private String vin;
    /**
     * Holds the raw scan text copied from the "barcode" extra of the scanner result.
     */
    private String barcode;


    /**
     * Sends a loading bay check-in to vac/is-registered with all six vehicle fields. The reply is
     * parsed for access_granted, and a Volley error shows the "Vehicle not registered" error
     * screen.
     */
    private void submitVaultCheckIn() {
        // A new RequestQueue is built for every call rather than shared across the activity.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiConstants.BASE_URL + "vac/is-registered",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ApiConstants.TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException when the key is absent, so a reply
                            // without access_granted goes to the catch block below.
                            String access_granted = jsonObject.getString("access_granted");
                            // Only an access_granted value of "2" moves on. Any other value
                            // leaves the user on this screen with nothing shown beyond the log;
                            // a missing key or JSON that does not parse shows the error screen.
                            if (access_granted.equals("2")) {
                                Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                                intent.putExtra("state", "success");
                                intent.putExtra("message", "Loading Bay Check in successful");
                                startActivity(intent);
                                finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                            intent.putExtra("state", "error");
                            intent.putExtra("message", "Could not read server response");
                            startActivity(intent);
                            finish();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any failure, with or without an HTTP status, ends here with the same
                        // fixed message. Unlike siteCheckOut, the status code is not examined.
                        Log.e(ApiConstants.TAG, "Could not do loading bay check-in");
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Vehicle not registered");
                        startActivity(intent);
                        finish();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                // The map is built when Volley asks for the request body, so it holds the field
                // and ApiConstants values current at that point.
                Map<String, String> params = new HashMap();
                params.put("scan_type", "vault_in");
                params.put("gps_long", ApiConstants.gpsLong.toString());
                params.put("gps_lat", ApiConstants.gpsLat.toString());
                params.put("imei", ApiConstants.imei);
                params.put("batt_lvl", ApiConstants.battLevel.toString());
                params.put("reg", registration);
                params.put("make", make);
                params.put("model", model);
                params.put("colour", colour);
                params.put("vin", vin);
                params.put("expiry", expiry);
                return params;
            }
        };

        // The retry policy sets a 0 ms initial timeout, at most one retry and a backoff multiplier
        // of 1.0. The same policy is used by all six request methods.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        queue.add(postRequest);
    }

    /**
     * Sends a loading bay check-out to vac/type-checkout with only the registration and device
     * values. Any successful reply counts as success without its body being parsed, and any Volley
     * error shows "Vehicle not checked out".
     */
    private void submitVaultCheckOut() {
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiConstants.BASE_URL + "vac/type-checkout",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ApiConstants.TAG, response);
                        // The body is only logged. An empty or unexpected body still opens the
                        // success screen.
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "success");
                        intent.putExtra("message", "Loading Bay Checkout successful");
                        startActivity(intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(ApiConstants.TAG, "Could not do loading bay check out");
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Vehicle not checked out");
                        startActivity(intent);
                        finish();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                // Unlike submitVaultCheckIn, the make, model, colour, VIN and expiry fields are
                // not sent here.
                Map<String, String> params = new HashMap();
                params.put("scan_type", "vault_in");
                params.put("gps_long", ApiConstants.gpsLong.toString());
                params.put("gps_lat", ApiConstants.gpsLat.toString());
                params.put("imei", ApiConstants.imei);
                params.put("batt_lvl", ApiConstants.battLevel.toString());
                params.put("reg", registration);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        queue.add(postRequest);
    }

    /**
     * Shows a prompt toast, then opens the scanner restricted to PDF417 codes. Request code 1 is
     * the only code that onActivityResult accepts as a scan.
     */
    private void startVehicleScan() {
        Toast toast = Toast.makeText(this, "Scan Vehicle License", Toast.LENGTH_LONG);
        // The toast is anchored to the top of the screen and shifted 20 px right and 400 px down.
        // The same placement is used by every toast in this class.
        toast.setGravity(Gravity.TOP, 20, 400);
        toast.show();
        Intent intent = new Intent(this, ScanWrapperActivity.class);
        intent.putExtra("pdf417_only", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Turns the stored barcode into the vehicle fields and sends the matching request. A barcode
     * that does not start with '%' is ignored, which leaves the screen with all buttons hidden and
     * no dialog.
     */
    private void handleBarcode() {

        if (barcode.startsWith("%")) {
            // The licence barcode holds its fields separated by '%'
            String temp[] = barcode.split("%");
            Log.d(ApiConstants.TAG, "BARCODE: " + barcode);
            // Index 14 is the highest position read below, so at least 15 elements are required. A
            // shorter split, including one shortened by dropped trailing empty fields, shows "Scan
            // Failed" and closes the activity.
            if (temp.length < 15) {
                Toast toast = Toast.makeText(this, "Scan Failed", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 20, 400);
                toast.show();
                finish();
                return;
            }
            // The fields are taken from indices 6, 9, 10, 11, 12 and 14. Other indices, such as
            // 13, are not used.
            registration = temp[6];
            make = temp[9];
            model = temp[10];
            colour = temp[11];
            vin = temp[12];
            expiry = temp[14];

            if (checkType != null) {
                // Each case matches one value assigned in onCreate. A value outside these six
                // falls through the switch and sends nothing.
                switch (checkType) {
                    case "vault_check_in":
                        submitVaultCheckIn();
                        break;
                    case "vault_check_out":
                        submitVaultCheckOut();
                        break;
                    case "visitor_check_in":
                        visitorCheckIn();
                        break;
                    case "visitor_check_out":
                        visitorCheckOut();
                        break;
                    case "site_check_in":
                        siteCheckIn();
                        break;
                    case "site_check_out":
                        siteCheckOut();
                        break;
                }
            }
        }
    }

    /**
     * Reached from the Exit dialog's own-vehicle choice, and posts to vac/is-registered with
     * scan_type "registered_with_crew" and all vehicle fields. When access_granted is "2", it
     * opens CheckRegisteredCrewActivity with the returned log_id, the registration and direction
     * "site_out".
     */
    public void siteCheckIn() {
        Log.d(ApiConstants.TAG, "Check in site vehicle -- LEAVING SITE");

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiConstants.BASE_URL + "vac/is-registered",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ApiConstants.TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String access_granted = jsonObject.getString("access_granted");
                            // log_id is read before access_granted is tested. A reply with no
                            // log_id therefore throws even when access is granted, and nothing
                            // opens.
                            String log_id = jsonObject.getString("log_id");
                            if (access_granted.equals("2")) {
                                Intent intent = new Intent(CITReasonActivity.this, CheckRegisteredCrewActivity.class);
                                intent.putExtra("log_id", log_id);
                                intent.putExtra("registration", registration);
                                intent.putExtra("direction", "site_out");
                                startActivity(intent);
                                finish();
                            }

                        } catch (JSONException e) {
                            // A parse failure is only printed, so the user stays on this screen
                            // with the buttons hidden. The same happens when access_granted is
                            // anything other than "2".
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(ApiConstants.TAG, "Could not do check in!");
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Vehicle not registered!");
                        startActivity(intent);
                        finish();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("scan_type", "registered_with_crew");
                params.put("gps_long", ApiConstants.gpsLong.toString());
                params.put("gps_lat", ApiConstants.gpsLat.toString());
                params.put("imei", ApiConstants.imei);
                params.put("batt_lvl", ApiConstants.battLevel.toString());
                params.put("reg", registration);
                params.put("make", make);
                params.put("model", model);
                params.put("colour", colour);
                params.put("vin", vin);
                params.put("expiry", expiry);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        queue.add(postRequest);
    }

    /**
     * Reached from the Entry dialog's own-vehicle choice, and posts to vac/pre-checkout with
     * scan_type "registered_with_crew". It reads "id" and "occupants" from the reply and passes
     * them, the registration and direction "checkout" to CheckCrewActivity.
     */
    public void siteCheckOut() {
        Log.d(ApiConstants.TAG, "Check in site vehicle -- RETURNING");

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiConstants.BASE_URL + "vac/pre-checkout",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ApiConstants.TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The server's "id" key is passed on under the extra name "log_id",
                            // the same name the other methods use for their "log_id" key.
                            String log_id = jsonObject.getString("id");
                            String occupants = jsonObject.getString("occupants");
                            Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                            intent.putExtra("log_id", log_id);
                            intent.putExtra("occupants", occupants);
                            intent.putExtra("registration", registration);
                            intent.putExtra("direction", "checkout");
                            startActivity(intent);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unlike visitorCheckOut, which shares this endpoint, a reply that
                            // cannot be parsed here shows an error screen instead of leaving the
                            // user on this activity.
                            Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                            intent.putExtra("state", "error");
                            intent.putExtra("message", "Could not read server response");
                            startActivity(intent);
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The message stays "Unknown error" unless a case below matches.
                        String errorMessage = "Unknown error";
                        // Without an HTTP response, only an exact TimeoutError or
                        // NoConnectionError class gets its own text, because getClass().equals is
                        // used rather than instanceof.
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMessage = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMessage = "Failed to connect server";
                            }
                        } else {
                            // Only 404, 401, 400 and 500 have their own text. For example, a 403
                            // reply keeps "Unknown error".
                            int status = error.networkResponse.statusCode;

                            if (status == 404) {
                                errorMessage = "Vehicle has not exited yet!";
                            } else if (status == 401) {
                                errorMessage = " Please login again";
                            } else if (status == 400) {
                                errorMessage = " Check your inputs";
                            } else if (status == 500) {
                                errorMessage = " Unknown error 500";
                            }
                        }
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", errorMessage);
                        startActivity(intent);
                        finish();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                // Only the registration and device values are sent here, not the other barcode
                // fields.
                Map<String, String> params = new HashMap();
                params.put("scan_type", "registered_with_crew");
                params.put("gps_long", ApiConstants.gpsLong.toString());
                params.put("gps_lat", ApiConstants.gpsLat.toString());
                params.put("imei", ApiConstants.imei);
                params.put("batt_lvl", ApiConstants.battLevel.toString());
                params.put("reg", registration);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        queue.add(postRequest);
    }

    /**
     * Reached from the Entry dialog's other-vehicle choice, and posts to
     * vac/is-registered-authorized with scan_type "registered_authorized" and all vehicle fields.
     * When access_granted is "2", it opens CheckCrewActivity with log_id, occupants, the
     * registration and direction "check in".
     */
    public void visitorCheckIn() {
        Log.d(ApiConstants.TAG, "Check in customer vehicle");

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiConstants.BASE_URL + "vac/is-registered-authorized",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ApiConstants.TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // All three keys are read before the check. If any one is missing, a
                            // JSONException skips navigation even when access would be granted.
                            String access_granted = jsonObject.getString("access_granted");
                            String log_id = jsonObject.getString("log_id");
                            String occupants = jsonObject.getString("occupants");
                            if (access_granted.equals("2")) {
                                Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                                intent.putExtra("log_id", log_id);
                                intent.putExtra("occupants", occupants);
                                intent.putExtra("registration", registration);
                                intent.putExtra("direction", "check in");
                                startActivity(intent);
                                finish();
                            }

                        } catch (JSONException e) {
                            // A parse failure is only printed, so the screen stays open with the
                            // buttons hidden. A value of access_granted other than "2" has the
                            // same result.
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(ApiConstants.TAG, "Could not do check in!");
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Vehicle not registered!");
                        startActivity(intent);
                        finish();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("scan_type", "registered_authorized");
                params.put("gps_long", ApiConstants.gpsLong.toString());
                params.put("gps_lat", ApiConstants.gpsLat.toString());
                params.put("imei", ApiConstants.imei);
                params.put("batt_lvl", ApiConstants.battLevel.toString());
                params.put("reg", registration);
                params.put("make", make);
                params.put("model", model);
                params.put("colour", colour);
                params.put("vin", vin);
                params.put("expiry", expiry);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        queue.add(postRequest);
    }

    /**
     * Reached from the Exit dialog's other-vehicle choice, and posts to vac/pre-checkout with
     * scan_type "registered_authorized". On success, it opens CheckCrewActivity with the returned
     * id as log_id, the occupants, the registration and direction "checkout".
     */
    public void visitorCheckOut() {
        Log.d(ApiConstants.TAG, "Check out customer vehicle");

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiConstants.BASE_URL + "vac/pre-checkout",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ApiConstants.TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String log_id = jsonObject.getString("id");
                            String occupants = jsonObject.getString("occupants");
                            Intent intent = new Intent(CITReasonActivity.this, CheckCrewActivity.class);
                            intent.putExtra("log_id", log_id);
                            intent.putExtra("occupants", occupants);
                            intent.putExtra("registration", registration);
                            intent.putExtra("direction", "checkout");
                            startActivity(intent);
                            finish();

                        } catch (JSONException e) {
                            // A reply missing "id" or "occupants", or one that is not JSON, is
                            // only printed, and the user stays on this screen.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley error, whatever its cause, shows "Vehicle not checked in!".
                        Log.e(ApiConstants.TAG, "Could not do authorized vehicle checkout");
                        Intent intent = new Intent(CITReasonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "error");
                        intent.putExtra("message", "Vehicle not checked in!");
                        startActivity(intent);
                        finish();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("scan_type", "registered_authorized");
                params.put("gps_long", ApiConstants.gpsLong.toString());
                params.put("gps_lat", ApiConstants.gpsLat.toString());
                params.put("imei", ApiConstants.imei);
                params.put("batt_lvl", ApiConstants.battLevel.toString());
                params.put("reg", registration);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        queue.add(postRequest);
    }

    /**
     * Receives the scanner result launched by startVehicleScan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK counts as a scan. A cancelled scan, or any other
        // code, shows "Scan Failed" and closes the activity.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The barcode is stored in the field before handleBarcode runs, because handleBarcode
            // reads the field rather than taking an argument.
            barcode = data.getStringExtra("barcode");
            handleBarcode();
        } else {
            Toast toast = Toast.makeText(this, "Scan Failed", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
            finish();
        }
    }

    /**
     * Wires the three buttons. Each button hides all three, then shows a dialog whose two buttons
     * set checkType and start the scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the entry, exit and vault_check IDs looked up below.
        setContentView(R.layout.activity_citreason);

        entryButton = (Button) findViewById(R.id.entry);
        exitButton = (Button) findViewById(R.id.exit);
        vaultCheckButton = (Button) findViewById(R.id.vault_check);

        entryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(ApiConstants.TAG, "Entry Clicked");
                // If the dialog is cancelled without a choice, the buttons stay hidden and the
                // screen has no way forward.
                entryButton.setVisibility(View.INVISIBLE);
                exitButton.setVisibility(View.INVISIBLE);
                vaultCheckButton.setVisibility(View.INVISIBLE);
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(CITReasonActivity.this);
                // A throwaway LinearLayout is passed only so the inflater can create layout
                // parameters. With attachToRoot false, the view is not added to it.
                View mView = layoutInflaterAndroid.inflate(R.layout.activity_direction, new LinearLayout(CITReasonActivity.this), false);
                // The dialog is created before the listeners so they can capture it and dismiss it
                // before starting the scan.
                final AlertDialog alertDialogBuilderUserInput = new AlertDialog.Builder(CITReasonActivity.this).create();
                Button checkin = (Button) mView.findViewById(R.id.check_in);
                Button checkout = (Button) mView.findViewById(R.id.check_out);
                // On this dialog, the check_in button is relabelled for another vehicle and the
                // check_out button for the user's own vehicle. On Entry, that maps another vehicle
                // to visitor_check_in and the user's own vehicle to site_check_out.
                checkin.setText(R.string.other_vehicle);
                checkout.setText(R.string.own_vehicle);
                checkin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogBuilderUserInput.dismiss();
                        checkType = "visitor_check_in";
                        startVehicleScan();
                    }
                });
                checkout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogBuilderUserInput.dismiss();
                        checkType = "site_check_out";
                        startVehicleScan();
                    }
                });

                alertDialogBuilderUserInput.setView(mView);
                alertDialogBuilderUserInput.show();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(ApiConstants.TAG, "Exit Clicked");
                entryButton.setVisibility(View.INVISIBLE);
                exitButton.setVisibility(View.INVISIBLE);
                vaultCheckButton.setVisibility(View.INVISIBLE);
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(CITReasonActivity.this);
                View mView = layoutInflaterAndroid.inflate(R.layout.activity_direction, new LinearLayout(CITReasonActivity.this), false);
                final AlertDialog alertDialogBuilderUserInput = new AlertDialog.Builder(CITReasonActivity.this).create();
                Button checkin = (Button) mView.findViewById(R.id.check_in);
                Button checkout = (Button) mView.findViewById(R.id.check_out);
                // The same relabelling is used on Exit, but the mapping is reversed: another
                // vehicle leads to visitor_check_out and the user's own vehicle to site_check_in.
                checkin.setText(R.string.other_vehicle);
                checkout.setText(R.string.own_vehicle);
                checkin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogBuilderUserInput.dismiss();
                        checkType = "visitor_check_out";
                        startVehicleScan();
                    }
                });
                checkout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogBuilderUserInput.dismiss();
                        checkType = "site_check_in";
                        startVehicleScan();
                    }
                });

                alertDialogBuilderUserInput.setView(mView);
                alertDialogBuilderUserInput.show();

            }
        });

        vaultCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(ApiConstants.TAG, "Loading Bay Check Clicked");
                entryButton.setVisibility(View.INVISIBLE);
                exitButton.setVisibility(View.INVISIBLE);
                vaultCheckButton.setVisibility(View.INVISIBLE);
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(CITReasonActivity.this);
                View mView = layoutInflaterAndroid.inflate(R.layout.activity_direction, new LinearLayout(CITReasonActivity.this), false);
                final AlertDialog alertDialogBuilderUserInput = new AlertDialog.Builder(CITReasonActivity.this).create();
                // No relabelling is done here, so both buttons keep their layout text. check_in
                // maps to vault_check_in and check_out to vault_check_out.
                Button checkin = (Button) mView.findViewById(R.id.check_in);
                Button checkout = (Button) mView.findViewById(R.id.check_out);
                checkin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogBuilderUserInput.dismiss();
                        checkType = "vault_check_in";
                        startVehicleScan();
                    }
                });
                checkout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogBuilderUserInput.dismiss();
                        checkType = "vault_check_out";
                        startVehicleScan();
                    }
                });

                alertDialogBuilderUserInput.setView(mView);
                alertDialogBuilderUserInput.show();
            }
        });


    }
}
