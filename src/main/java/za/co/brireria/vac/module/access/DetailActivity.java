/*
 * Collects visit details for a vehicle and posts them to the server's update endpoint. onCreate
 * reads the vehicle and log data from the launching Intent, shows it, and warns if the expiry date
 * has passed. Depending on the module flags, it then fetches areas and reasons. Picking an area
 * loads its destinations, and picking a destination loads its numbers. Each fetch fills a dropdown
 * and a parallel list that decides whether typed text is kept when focus leaves. Submit validates
 * the fields, fills the print object, works out an access code and hands the server's reply to
 * UpdateCallback along with this activity.
 */
package za.co.brireria.vac.module.access;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import za.co.brireria.vac.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.common.Priority;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.DebugUtil;
import za.co.brireria.vac.util.Html;

public class DetailActivity extends Activity {


    /**
     * Empty until a submit looks up the chosen reason's entry_checklist_slug in reasonsArray.
     */
    private String overrideChecklistSlug = "";
    private AutoCompleteTextView destinationNumberField;
    /**
     * Maps a decoded destination number to its decoded options text. Only entries that carry
     * options get a key. The map is never cleared, so keys from earlier destinations stay.
     */
    private final HashMap<String, String> destinationNumberOptions = new HashMap<>();
    private Button submitButton;
    /**
     * The three lists hold the decoded names last loaded for each dropdown. The focus handlers use
     * them to decide whether typed text is kept or cleared. The destination and number lists are
     * recreated at the start of each load.
     */
    private ArrayList<String> areas;
    private ArrayList<String> destinations;
    private ArrayList<String> destinationNumbers;
    /**
     * Read from the "log_id" extra and sent both with the update and with the cancel on exit.
     */
    private String logId;
    private AutoCompleteTextView destinationField;
    private AutoCompleteTextView areaField;
    private Button exitButton;
    private Boolean initialSelection = true;
    private AutoCompleteTextView reasonField;
    private ArrayList<String> reasons;
    /**
     * Both flags default to false when the extra is absent, and both only feed the access_granted
     * value built on submit.
     */
    private Boolean skipExtra = false;
    private Boolean registered = false;
    /**
     * Raw reasons from the server, kept in the same order as reasons so that an index found in one
     * list addresses the other.
     */
    JSONArray reasonsArray;
    private TextView noticeText;
    /**
     * Starts empty, may be replaced from the "print_object" extra, gains "destination" and
     * "reason" keys on submit, and is set to null by showWarningDialog.
     */
    private JSONObject printObject = new JSONObject();

    /**
     * The static accessors below give other classes in this package access to private state of a
     * given activity instance.
     */
    static AutoCompleteTextView getDestinationField(DetailActivity activity) {
        return activity.destinationField;
    }

    static AutoCompleteTextView getDestinationNumberField(DetailActivity activity) {
        return activity.destinationNumberField;
    }

    static void setAreas(DetailActivity activity, ArrayList<String> areas) {
        activity.areas = areas;
    }

    static void setReasons(DetailActivity activity, ArrayList<String> reasons) {
        activity.reasons = reasons;
    }

    /**
     * Leaves the activity through the checklist-warning path, which discards the print object.
     */
    static void showWarning(DetailActivity activity) {
        activity.showWarningDialog();
    }

    static ArrayList<String> getAreas(DetailActivity activity) {
        return activity.areas;
    }

    static TextView getNoticeText(DetailActivity activity) {
        return activity.noticeText;
    }

    static ArrayList<String> getDestinations(DetailActivity activity) {
        return activity.destinations;
    }

    static String getLogId(DetailActivity activity) {
        return activity.logId;
    }

    static ArrayList<String> getDestinationNumbers(DetailActivity activity) {
        return activity.destinationNumbers;
    }

    static HashMap<String, String> getDestinationNumberOptions(DetailActivity activity) {
        return activity.destinationNumberOptions;
    }

    static String getOverrideChecklistSlug(DetailActivity activity) {
        return activity.overrideChecklistSlug;
    }

    static JSONObject getPrintObject(DetailActivity activity) {
        return activity.printObject;
    }

    static ArrayList<String> getReasons(DetailActivity activity) {
        return activity.reasons;
    }

    static Boolean getSkipExtra(DetailActivity activity) {
        return activity.skipExtra;
    }

    static Button getSubmitButton(DetailActivity activity) {
        return activity.submitButton;
    }

    /**
     * Undoes the disabled state and "submitting" label that onSubmitClicked sets, so the user can
     * correct the input and submit again.
     */
    public void showError(String errorMsg) {
        Util.toastie(this, errorMsg);
        Config.THEME.setButtonState(this, submitButton, true);
        submitButton.setText(R.string.submit);
    }

    /**
     * Ends the flow as a success, passing the server message and the print object as filled during
     * submit.
     */
    public void showSuccess(String apiMsg) {
        Util.accessEndActivity(this, "vac", "success", apiMsg, printObject);
    }

    /**
     * Shows a progress dialog and fetches the area list with the device JWT as a bearer token. The
     * request also carries the IMEI and language code. Both callbacks dismiss the dialog first.
     */
    public void loadAreas() {

        final AlertDialog alert = Dialog.progressDialog(this, getString(R.string.loading_areas));
        alert.show();
        // Get area
        AndroidNetworking.get(Config.BASE_URL + "vac/areas.json?imei=" + Config.IMEI + "&language_code=" + Config.LANGUAGE_CODE)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("DetailGetArea")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

            // Gaining focus opens the full suggestion list and hides the soft keyboard. Losing
            // focus clears any text that does not decode to a loaded area, so only listed values
            // survive.
            private void handleFocusChange(AutoCompleteTextView areaField, View view, boolean hasFocus) {
                if (hasFocus) {
                    areaField.showDropDown();
                    DetailActivity.this.closeKeyboard(areaField);
                } else if (!DetailActivity.getAreas(DetailActivity.this).contains(Html.decode(areaField.getText().toString()))) {
                    areaField.setText("");
                }
            }

                    // Areas are needed before anything else can be chosen, so a failed load shows
                    // a toast and closes the activity.
                    @Override
                    public void onError(ANError error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(Config.THEME.getError());
                        Util.toastie(DetailActivity.this, DetailActivity.this.getString(R.string.load_failed));
                        DetailActivity.this.finish();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        alert.dismiss();

                        try {
                            // A missing "areas" key throws here and jumps to the catch, which only
                            // logs. The progress dialog is already gone, and the field gets no
                            // adapter.
                            JSONArray jsonArray = response.getJSONArray("areas");
                            // The array feeds the adapter and the list answers membership checks.
                            // Both hold the same decoded values in the same order.
                            String[] area = new String[jsonArray.length()];
                            DetailActivity.setAreas(DetailActivity.this, new ArrayList<String>());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                area[i] = Html.decode(jsonArray.getJSONObject(i).getString("area"));
                                String areaStr = Html.decode(jsonArray.getJSONObject(i).getString("area"));
                                DetailActivity.getAreas(DetailActivity.this).add(areaStr);
                            }
                            final AutoCompleteTextView areaField = (AutoCompleteTextView) findViewById(R.id.area_field);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(DetailActivity.this, android.R.layout.select_dialog_item, area);
                            // A threshold of 1 starts suggesting after one typed character.
                            areaField.setThreshold(1);
                            areaField.setAdapter(adapter);
                            // This replaces the focus and click listeners set in onCreate. From
                            // here on, the helper above handles focus changes for this field.
                            areaField.setOnFocusChangeListener((view, hasFocus) -> this.handleFocusChange(areaField, view, hasFocus));

                            areaField.setOnClickListener(v1 -> areaField.showDropDown());
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing areas JSON", e);
                        }
                    }
                });
    }

    /**
     * Fetches the numbers for one destination. The value is URL-encoded first, so "Gate 2" is sent
     * as "Gate+2". The list is reset before the request, so numbers from a previous destination no
     * longer pass the focus check.
     */
    public void loadDestinationNumbers(String destination) {

        final AlertDialog alert = Dialog.progressDialog(this, getString(R.string.loading_destinations));
        alert.show();
        try {
            // The Java platform always supports UTF-8, so the catch only logs. If it ever ran, the
            // raw value would be used in the URL.
            destination = URLEncoder.encode(destination, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Config.TAG, "UnsupportedEncodingException");
        }
        destinationNumbers = new ArrayList<>();

        AndroidNetworking.get(Config.BASE_URL + "vac/destination_numbers.json?destination=" + (destination) + "&imei=" + Config.IMEI + "&language_code=" + Config.LANGUAGE_CODE)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("DetailGetDestinationNumber")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

            private void handleFocusChange(AutoCompleteTextView destinationNumberField, View view, boolean hasFocus) {
                if (hasFocus) {
                    destinationNumberField.showDropDown();
                    DetailActivity.this.closeKeyboard(destinationNumberField);
                } else if (!DetailActivity.getDestinationNumbers(DetailActivity.this).contains(Html.decode(destinationNumberField.getText().toString()))) {
                    destinationNumberField.setText("");
                }
            }

                    @Override
                    public void onError(ANError error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(Config.THEME.getError());
                        DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        alert.dismiss();
                        Log.i(Config.TAG, "loadDestinationNumber from api: " + response);
                        JSONArray jsonArray;
                        try {
                            jsonArray = response.getJSONArray("destination_numbers");
                            String[] destinationNumber = new String[jsonArray.length()]; // allocate array of the size of the response
                            // An empty list hides the field, which removes the number requirement
                            // on submit in the same way as a failed load.
                            if (jsonArray.length() > 0) {
                                DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.VISIBLE);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    destinationNumber[i] = Html.decode(jsonArray.getJSONObject(i).getString("destination_number"));
                                    DetailActivity.getDestinationNumbers(DetailActivity.this).add(Html.decode(jsonArray.getJSONObject(i).getString("destination_number")));

                                    // getString throws when "options" is absent, so only entries
                                    // that have options reach the map. The item-click handler also
                                    // rejects an empty value and the literal text "null".
                                    try {
                                        String options = Html.decode(jsonArray.getJSONObject(i).getString("options"));
                                        DetailActivity.getDestinationNumberOptions(DetailActivity.this).put(Html.decode(jsonArray.getJSONObject(i).getString("destination_number")), options);
                                    } catch (JSONException e) {
                                        // ignore if no options
                                    }
                                }

                                final AutoCompleteTextView destinationNumberField = (AutoCompleteTextView) findViewById(R.id.destination_number_field);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(DetailActivity.this, android.R.layout.select_dialog_item, destinationNumber);
                                destinationNumberField.setThreshold(1);
                                destinationNumberField.setAdapter(adapter);
                                destinationNumberField.setOnFocusChangeListener((view, hasFocus) -> this.handleFocusChange(destinationNumberField, view, hasFocus));

                                destinationNumberField.setOnClickListener(v1 -> destinationNumberField.showDropDown());
                            } else {
                                DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.GONE);
                                // No destinations numbers for destination
                            }
                        } catch (JSONException e) {
                            // A parse failure is written to a stack-trace file through DebugUtil.
                            // The field keeps whatever adapter it had before.
                            DebugUtil.saveStackTraceToFile(DetailActivity.this, e, "DetailActivity.get_destination_numbers");
                        }
                    }
                });
    }

    /**
     * Fetches the destinations for one area, URL-encoding the area and resetting the destination
     * list before the request. On failure, both the destination and number fields are hidden, so
     * submit requires neither.
     */
    public void loadDestinations(String area) {

        final AlertDialog alert = Dialog.progressDialog(this, getString(R.string.loading_destinations));
        alert.show();
        try {
            area = URLEncoder.encode(area, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Config.TAG, "UnsupportedEncodingException");
        }
        destinations = new ArrayList<>();

        AndroidNetworking.get(Config.BASE_URL + "vac/destinations.json?area=" + (area) + "&imei=" + Config.IMEI + "&language_code=" + Config.LANGUAGE_CODE)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("DetailGetDestination")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

            private void handleFocusChange(AutoCompleteTextView destinationField, View view, boolean hasFocus) {
                if (hasFocus) {
                    destinationField.showDropDown();
                    DetailActivity.this.closeKeyboard(destinationField);
                } else if (!DetailActivity.getDestinations(DetailActivity.this).contains(Html.decode(destinationField.getText().toString()))) {
                    destinationField.setText("");
                }
            }

                    @Override
                    public void onError(ANError error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(Config.THEME.getError());
                        DetailActivity.getDestinationField(DetailActivity.this).setVisibility(View.GONE);
                        DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        alert.dismiss();

                        try {
                            Log.i(Config.TAG, "loadDestinations from api: " + response);
                            JSONArray jsonArray = response.getJSONArray("destinations");
                            Log.i(Config.TAG, "loadDestinations from api: " + jsonArray);
                            String[] destination = new String[jsonArray.length()];
                            // With no destinations, both dependent fields are hidden. Submit then
                            // sends "None" for destination and destination number.
                            if (jsonArray.length() > 0) {
                                DetailActivity.getDestinationField(DetailActivity.this).setVisibility(View.VISIBLE);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    destination[i] = Html.decode(jsonArray.getJSONObject(i).getString("destination"));
                                    String destinationStr = Html.decode(jsonArray.getJSONObject(i).getString("destination"));
                                    DetailActivity.getDestinations(DetailActivity.this).add(destinationStr);
                                }

                                final AutoCompleteTextView destinationField = (AutoCompleteTextView) findViewById(R.id.destination_field);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(DetailActivity.this, android.R.layout.select_dialog_item, destination);
                                destinationField.setThreshold(1);
                                destinationField.setAdapter(adapter);
                                destinationField.setOnFocusChangeListener((view, hasFocus) -> this.handleFocusChange(destinationField, view, hasFocus));

                                destinationField.setOnClickListener(v1 -> destinationField.showDropDown());
                            } else {
                                DetailActivity.getDestinationField(DetailActivity.this).setVisibility(View.GONE);
                                DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing destinations JSON", e);
                        }
                    }
                });
    }

    /**
     * Fetches the reasons. Unlike the other lookups, the request carries no language code. A
     * failed load toasts and closes the activity, as for areas.
     */
    public void loadReasons() {

        final AlertDialog alert = Dialog.progressDialog(this, getString(R.string.loading_reasons));
        alert.show();
        AndroidNetworking.get(Config.BASE_URL + "vac/reasons.json?imei=" + Config.IMEI)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("DetailGetReason")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

            private void handleFocusChange(AutoCompleteTextView reasonField, View view, boolean hasFocus) {
                if (hasFocus) {
                    reasonField.showDropDown();
                    DetailActivity.this.closeKeyboard(reasonField);
                } else if (!DetailActivity.getReasons(DetailActivity.this).contains(Html.decode(reasonField.getText().toString()))) {
                    reasonField.setText("");
                }
            }

                    @Override
                    public void onError(ANError error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(Config.THEME.getError());
                        Util.toastie(DetailActivity.this, DetailActivity.this.getString(R.string.load_failed));
                        DetailActivity.this.finish();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        alert.dismiss();

                        try {
                            if (Config.DEBUG)
                                Log.i(Config.TAG, "loadReasons from api: " + response);
                            // Stored on the activity so that onSubmitClicked can read
                            // entry_checklist_slug at the position of the chosen reason. The loop
                            // below keeps both collections index-aligned.
                            DetailActivity.this.reasonsArray = response.getJSONArray("reasons");
                            DetailActivity.setReasons(DetailActivity.this, new ArrayList<String>());
                            String[] reason = new String[DetailActivity.this.reasonsArray.length()];
                            for (int i = 0; i < DetailActivity.this.reasonsArray.length(); i++) {
                                reason[i] = Html.decode(DetailActivity.this.reasonsArray.getJSONObject(i).getString("reason"));
                                DetailActivity.getReasons(DetailActivity.this).add(Html.decode(DetailActivity.this.reasonsArray.getJSONObject(i).getString("reason")));
                            }
                            final AutoCompleteTextView reasonField = (AutoCompleteTextView) findViewById(R.id.reason_field);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(DetailActivity.this, android.R.layout.select_dialog_item, reason);
                            reasonField.setThreshold(1);
                            reasonField.setAdapter(adapter);
                            reasonField.setOnFocusChangeListener((view, hasFocus) -> this.handleFocusChange(reasonField, view, hasFocus));

                            reasonField.setOnClickListener(v1 -> reasonField.showDropDown());
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing reasons JSON", e);
                        }
                    }
                });
    }

    /**
     * Hides the soft keyboard for the window that holds the given view. Flag 0 means no special
     * hide conditions.
     */
    public void closeKeyboard(View view) {
        Log.i(Config.TAG, "closeKeyboard");
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sends back presses through the exit button, so leaving always asks for confirmation and
     * cancels the log entry on confirm.
     */
    @Override
    public void onBackPressed() {
        exitButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        final TextView detailTextView = (TextView) findViewById(R.id.detail_text);
        noticeText = (TextView) findViewById(R.id.notice_text);

        View reasonTextView = (TextView) findViewById(R.id.reason_label);
        View areaTextView = (TextView) findViewById(R.id.area_label);
        reasonField = (AutoCompleteTextView) findViewById(R.id.reason_field);
        areaField = (AutoCompleteTextView) findViewById(R.id.area_field);
        destinationField = (AutoCompleteTextView) findViewById(R.id.destination_field);
        destinationNumberField = (AutoCompleteTextView) findViewById(R.id.destination_number_field);
        submitButton = (Button) findViewById(R.id.submit_button);
        exitButton = (Button) findViewById(R.id.exit_button);

        // Buttons start enabled. The fields and their labels get theme colours before any data
        // arrives.
        Config.THEME.setButtonStates(this, new View[]{submitButton, exitButton}, true);
        Config.THEME.setTextColours(this, new View[]{ reasonField, areaField, destinationField, destinationNumberField });
        Config.THEME.setTextColours(this, new View[]{ reasonTextView, areaTextView }, Config.THEME.getDefault());

        // Missing string extras come back as null. String formatting of the vehicle_details
        // resource then shows them as the text "null".
        Intent intent = getIntent();
        String registration = intent.getStringExtra("registration");
        String make = intent.getStringExtra("make");
        String model = intent.getStringExtra("model");
        String colour = intent.getStringExtra("colour");
        String expiry = intent.getStringExtra("expiry");
        String printObjectString = intent.getStringExtra("print_object");
        Log.i(Config.TAG, "onCreate printObjectString:" + printObjectString);
        // Bad JSON in the extra falls back to an empty object, so later puts on submit still have
        // a target.
        if (printObjectString != null && !printObjectString.isEmpty()) {
            try {
                printObject = new JSONObject(printObjectString);
            } catch (JSONException e) {
                Log.e(Config.TAG, "Error parsing print object JSON", e);
                printObject = new JSONObject();
            }
        }

        logId = intent.getStringExtra("log_id");
        skipExtra = intent.getBooleanExtra("skipExtra", false);
        registered = intent.getBooleanExtra("registered", false);

        // Parsing gives midnight at the start of the expiry day in the default zone. Any later
        // moment counts as expired, so a vehicle whose expiry is today is already flagged. An
        // unparseable date is only logged.
        DateFormat inputExpiryFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date = new Date();
        if (expiry != null) {
            try {
                if (date.after(inputExpiryFormat.parse(expiry))) {
                    detailTextView.setTextColor(Config.THEME.getError());

                    final AlertDialog alert = Dialog.infoDialog(DetailActivity.this, getString(R.string.expired_title), getString(R.string.expired_message));
                    // Dismisses the expiry dialog automatically after 30 seconds with one-second
                    // ticks. The dialog is only dismissed if it is still showing and the activity
                    // is not finishing.
                    new CountDownTimer(30000, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            if (alert.isShowing()) {
                                if (!isFinishing()) {
                                    alert.dismiss();
                                }
                            }
                        }
                    }.start();

                }
            } catch (ParseException e) {
                Log.e(Config.TAG, "ParseException while parsing expiry date", e);
            }
        }

        String printObjectInfo = getApplicationContext().getString(R.string.vehicle_details, registration, colour, make, model, expiry);

        detailTextView.setText(printObjectInfo);

        // Very small screens drop the notice and keep the vehicle details to one line.
        if (Config.SCREEN_SIZE.equals(Config.VERY_SMALL)) {
            noticeText.setVisibility(View.GONE);
            detailTextView.setMaxLines(1);
        }

        // With the destinations module off, all four destination views are hidden, and submit
        // skips their checks because the same flag guards them.
        if (Config.DESTINATIONS_MODULE) {
            loadAreas();
        } else {
            areaTextView.setVisibility(View.GONE);
            areaField.setVisibility(View.GONE);
            destinationField.setVisibility(View.GONE);
            destinationNumberField.setVisibility(View.GONE);
        }

        if (Config.REASONS_MODULE) {
            loadReasons();
        } else {
            reasonTextView.setVisibility(View.GONE);
            reasonField.setVisibility(View.GONE);
        }

        // These listeners apply until the matching load succeeds. After that, the focus and click
        // listeners are replaced, while the item-click listeners set here remain.
        DetailActivity detailActivity = this;

        reasonField.setOnFocusChangeListener(((v1, hasFocus) -> detailActivity.onReasonFocusChanged(v1, hasFocus)));
        reasonField.setOnItemClickListener((parent, view, position, id) -> detailActivity.onReasonItemClicked(parent, view, position, id));
        reasonField.setOnClickListener(v -> detailActivity.onReasonClicked(v));
        areaField.setOnFocusChangeListener(((v, hasFocus) -> detailActivity.onAreaFocusChanged(v, hasFocus)));
        areaField.setOnClickListener(v -> detailActivity.onAreaClicked(v));
        areaField.setOnItemClickListener((parent, view, position, id) -> detailActivity.onAreaItemClicked(parent, view, position, id));

        destinationField.setOnFocusChangeListener(((v12, hasFocus) -> detailActivity.onDestinationFocusChanged(v12, hasFocus)));
        destinationField.setOnClickListener(v -> detailActivity.onDestinationClicked(v));
        destinationField.setOnItemClickListener((parent, view, position, id) -> detailActivity.onDestinationItemClicked(parent, view, position, id));

        destinationNumberField.setOnFocusChangeListener(((v13, hasFocus) -> detailActivity.onDestinationNumberFocusChanged(v13, hasFocus)));
        destinationNumberField.setOnClickListener(v -> detailActivity.onDestinationNumberClicked(v));
        destinationNumberField.setOnItemClickListener((parent, view, position, id) -> detailActivity.onDestinationNumberItemClicked(parent, view, position, id));

        exitButton.setOnClickListener(v -> detailActivity.onExitClicked(v));

        submitButton.setOnClickListener((v14) -> detailActivity.onSubmitClicked(v14));

    }

    /**
     * Same keep-or-clear rule as the load helpers, but without hiding the keyboard. reasons stays
     * null until loadReasons succeeds.
     */
    private void onReasonFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            reasonField.showDropDown();
        } else if (!reasons.contains(Html.decode(reasonField.getText().toString()))) {
            reasonField.setText("");
        }
    }

    private void onReasonClicked(View v) {
        reasonField.showDropDown();
    }

    /**
     * Only hides the keyboard after a reason is picked. Nothing else depends on the choice until
     * submit.
     */
    private void onReasonItemClicked(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager imm = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(reasonField.getWindowToken(), 0);
    }

    /**
     * Invalid area text is cleared and both dependent fields are hidden, since their contents
     * belonged to some other area.
     */
    private void onAreaFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            areaField.showDropDown();
        } else if (!areas.contains(Html.decode(areaField.getText().toString()))) {
            areaField.setText("");
            destinationField.setVisibility(View.GONE);
            destinationNumberField.setVisibility(View.GONE);
        }
    }

    private void onAreaClicked(View v) {
        areaField.showDropDown();
    }

    /**
     * A new area invalidates both dependent selections, so their text is cleared before the
     * destinations for the picked area are loaded.
     */
    private void onAreaItemClicked(AdapterView<?> parent, View view, int position, long id) {
        Log.i(Config.TAG, "area clicked");
        String selectedArea = parent.getItemAtPosition(position).toString();
        destinationField.setText("");
        destinationNumberField.setText("");
        InputMethodManager imm = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(areaField.getWindowToken(), 0);
        loadDestinations(selectedArea);
    }

    private void onDestinationFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            destinationField.showDropDown();
        } else if (!destinations.contains(Html.decode(destinationField.getText().toString()))) {
            destinationField.setText("");
            destinationNumberField.setVisibility(View.GONE);
        }
    }

    private void onDestinationClicked(View v) {
        destinationField.showDropDown();
    }

    /**
     * The keyboard is hidden using the number field's window token. Any view in the same window
     * works for this.
     */
    private void onDestinationItemClicked(AdapterView<?> parent, View view, int position, long id) {
        String selectedDestination = parent.getItemAtPosition(position).toString();
        destinationNumberField.setText("");
        InputMethodManager imm = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(destinationNumberField.getWindowToken(), 0);
        loadDestinationNumbers(selectedDestination);
    }

    private void onDestinationNumberFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            destinationNumberField.showDropDown();
        } else if (!destinationNumbers.contains(Html.decode(destinationNumberField.getText().toString()))) {
            destinationNumberField.setText("");
        }
    }

    private void onDestinationNumberClicked(View v) {
        destinationNumberField.showDropDown();
    }

    /**
     * Right after an item click, the field text is the chosen adapter item. That item is decoded,
     * just like the map keys, so the lookup matches when options exist.
     */
    private void onDestinationNumberItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (initialSelection)
            initialSelection = false;
        String selectedOptions = destinationNumberOptions.get(destinationNumberField.getText().toString());
        Log.i(Config.TAG, "destination number selected: " + destinationNumberField.getText().toString());
        InputMethodManager imm = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(destinationNumberField.getWindowToken(), 0);

        if (selectedOptions != null && !selectedOptions.equals("null") && !selectedOptions.isEmpty()) {
            // Each comma becomes a blank line, so "a,b" shows as "a", an empty line, then "b"
            // under a leading newline. Phone numbers in the text are turned into links.
            String selectedOptionsReplaced = selectedOptions.replace(",", "\n\n");

            final SpannableString s = new SpannableString("\n" + selectedOptionsReplaced);
            Linkify.addLinks(s, Linkify.PHONE_NUMBERS);

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.destination_options)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_input_get)
                    .setMessage(s)
                    .create();
            // The message view exists only once the dialog is shown. Setting LinkMovementMethod on
            // it is what makes the phone links tappable.
            alert.show();

            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Asks for confirmation. The answer goes to onExitConfirmed.
     */
    private void onExitClicked(View v) {
        DetailActivity detailActivity = this;
        // stop detail activity
        final String appName = getString(R.string.app_name);
        final String message = getString(R.string.confirm_exit);
        Dialog.confirmDialog(this, appName, message, (dialogResult) -> detailActivity.onExitConfirmed(dialogResult));
    }

    /**
     * Only a positive answer cancels the access entry for this log id with the "vac_in" stage and
     * closes the screen. Otherwise nothing changes.
     */
    private void onExitConfirmed(boolean dialogResult) {
        if (dialogResult) {
            Util.accessCancel("vac", logId, "vac_in");
            finish();
        }
    }

    /**
     * The first checks run before any state changes. Returning early leaves the button enabled and
     * shows only a toast.
     */
    private void onSubmitClicked(View v) {
        if (Config.REASONS_MODULE) {
            if (reasonField == null || reasonField.getText().toString().isEmpty()) {
                Util.toastie(DetailActivity.this, getString(R.string.select_reason));
                return;
            }
        }

        if (Config.DESTINATIONS_MODULE) {

            if (areaField == null || areaField.getText().toString().isEmpty()) {
                Util.toastie(DetailActivity.this, getString(R.string.select_area));
                return;
            }
        }

        // Making a focused view non-focusable clears its focus. That fires the focus-loss
        // handlers, which blank any unlisted text before it is read below.
        // setFocusableInTouchMode(true) then makes the fields focusable again.
        reasonField.setFocusable(false);
        destinationField.setFocusable(false);
        destinationNumberField.setFocusable(false);
        areaField.setFocusable(false);

        reasonField.setFocusableInTouchMode(true);
        destinationField.setFocusableInTouchMode(true);
        destinationNumberField.setFocusableInTouchMode(true);
        areaField.setFocusableInTouchMode(true);

        if (Config.REASONS_MODULE) {
            int reasonPosition;
            // indexOf gives -1 when the text is not in the list. Reading position -1 from the JSON
            // array throws JSONException, which is logged, and the slug keeps its earlier value.
            reasonPosition = reasons.indexOf(Html.decode(reasonField.getText().toString()));
            try {
                overrideChecklistSlug = reasonsArray.getJSONObject(reasonPosition).getString("entry_checklist_slug");
                if (Config.DEBUG) {
                    Log.i(Config.TAG, "override checklist slug = " + overrideChecklistSlug);
                }
            } catch (JSONException e) {
                Log.e(Config.TAG, "Error getting override checklist slug", e);
            }
        }

        // Disabled from here. Each showError below re-enables the button before returning.
        Config.THEME.setButtonStates(this, new View[]{submitButton}, false);
        submitButton.setText(R.string.submitting);

        // Calendar months are zero-based, hence the +1. Month index 0 and day 5 format as "01" and
        // "05" after the year.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        final String salt = "SALT_PLACEHOLDER ";

        // nextInt(1000) + 1 yields 1 to 1000. The same number is sent as "number" next to the key
        // derived from it.
        int randInt1 = new Random().nextInt(1000) + 1;

        String area = "";
        String destination = "";
        String destinationNumber = "";
        String reason = "";

        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String date = calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", + month + 1) + "-" + String.format(Locale.ENGLISH, "%02d", + day);
        // The key is the MD5 of the salt, the number, a space and the date, so it changes with
        // both the number and the local date.
        String passedKey = Util.md5(salt + randInt1 + " " + date);
        if (Config.DESTINATIONS_MODULE) {
            area = areaField.getText().toString();
            destination = destinationField.getText().toString();
            destinationNumber = destinationNumberField.getText().toString();

            // Checked again here because the focus change above may have blanked invalid text
            // after the first check.
            if (area.isEmpty()) {
                showError(getString(R.string.destination_required));
                return;
            }
            // A field that is not on screen is not required, and its text is discarded. An empty
            // value is sent to the server as "None".
            if (destinationField.isShown()) {
                if (destination.isEmpty()) {
                    showError(getString(R.string.destination_required));
                    return;
                }
            } else {
                destination = "";
            }
            if (destinationNumberField.isShown()) {
                if (destinationNumber.isEmpty()) {
                    showError(getString(R.string.destination_required));
                    return;
                }
            } else {
                destinationNumber = "";
            }

            // The print text joins the non-empty parts with "|". Area "North" with destination
            // "Gate 2" and no number gives "North|Gate 2".
            String sarea = "";
            String sdestination = "";
            String sdestination_numer = "";
            if (!destination.isEmpty()) {
                sdestination = "|" + destination;
                sarea = area;
            } else {
                sdestination = "";
                sarea = area;
            }
            if (!destinationNumber.isEmpty()) {
                sdestination_numer = "|" + destinationNumber;
            }
            String strPrint = sarea + sdestination + sdestination_numer;
            try {
                printObject.put("destination", strPrint);
            } catch (JSONException e) {
                Log.e(Config.TAG, "Error adding destination to print object", e);
            }
        }

        if (Config.REASONS_MODULE) {
            reason = reasonField.getText().toString();
            if(reason.isEmpty()){
                showError(getString(R.string.reason_required));
                return;
            }

            try {
                printObject.put("reason", reason);
            } catch (JSONException e) {
                Log.e(Config.TAG, "Error adding reason to print object", e);
            }
        }

        // This turns the SADL module off on the shared Config for the rest of the app whenever the
        // country is not one of these three.
        if(!Config.COUNTRY.equals("South Africa") && !Config.COUNTRY.equals("Namibia") && !Config.COUNTRY.equals("Eswatini")){
            Config.SADL_MODULE = false;
        }
        // The default is "1". Any extra-capture module lowers it to "0". Skipping extras raises it
        // back to "1" unless user input is on. Being registered forces "2" regardless. With photos
        // on, skipExtra true and user input off, the result is "1".
        String accessGranted = "1";
        if (Config.USER_INPUT_MODULE || Config.SADL_MODULE || Config.PHOTO_MODULE || Config.VAC_BARCODE_MODULE)
            accessGranted = "0";

        if(skipExtra && !Config.USER_INPUT_MODULE)
            accessGranted = "1";

        if(registered) {
            accessGranted = "2";
        }


        // A form-encoded POST carrying the collected values and the derived key. The reply is
        // handled by UpdateCallback, which receives this activity.
        AndroidNetworking.post(Config.BASE_URL + "vac/update")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("log_id", logId)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("passed_key", passedKey)
                .addBodyParameter("source", "androidapp")
                .addBodyParameter("number", randInt1 + "")
                .addBodyParameter("version", Config.APP_VERSION)
                .addBodyParameter("area", area)
                .addBodyParameter("destination", destination.isEmpty() ? "None" : destination)
                .addBodyParameter("destination_number", destinationNumber.isEmpty() ? "None" : destinationNumber)
                .addBodyParameter("reason", reason)
                .addBodyParameter("access_granted", accessGranted)
                .addBodyParameter("language_code", Config.LANGUAGE_CODE)
                .setTag("VAC Update")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new UpdateCallback(this));
    }

    /**
     * The print object is dropped before ending, so this activity passes null to accessEndActivity
     * and keeps null for any later use.
     */
    private void showWarningDialog() {
        printObject = null;
        Util.accessEndActivity(this, "vac", "warn", getString(R.string.checklist_warning) + "\n\n" + getString(R.string.checklist_warning_detail), printObject);
    }
}
