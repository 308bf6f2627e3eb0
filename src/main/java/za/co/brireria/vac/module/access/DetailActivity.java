package za.co.brireria.vac.module.access;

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

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.AppResources.LayoutIds;
import za.co.brireria.vac.AppResources.StringIds;
import za.co.brireria.vac.AppResources.ViewIds;
import za.co.brireria.vac.util.DialogUtils;
import za.co.brireria.vac.util.ErrorReporter;
import za.co.brireria.vac.util.TextFormatter;

public class DetailActivity extends Activity {


    private String overrideChecklistSlug = "";
    private AutoCompleteTextView destinationNumberField;
    private final HashMap<String, String> destinationNumberOptions = new HashMap<>();
    private Button submitButton;
    private ArrayList<String> areas;
    private ArrayList<String> destinations;
    private ArrayList<String> destinationNumbers;
    private String logId;
    private AutoCompleteTextView destinationField;
    private AutoCompleteTextView areaField;
    private Button exitButton;
    private Boolean initialSelection = true;
    private AutoCompleteTextView reasonField;
    private ArrayList<String> reasons;
    private Boolean skipExtra = false;
    private Boolean registered = false;
    JSONArray reasonsArray;
    private TextView noticeText;
    private JSONObject printObject = new JSONObject();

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

    public void showError(String errorMsg) {
        AppUtils.showToast(this, errorMsg);
        AppConfig.themeHelper.setViewEnabled(this, submitButton, true);
        submitButton.setText(StringIds.submit);
    }

    public void showSuccess(String apiMsg) {
        AppUtils.showResult(this, "vac", "success", apiMsg, printObject);
    }

    public void loadAreas() {

        final AlertDialog alert = DialogUtils.createProgressDialog(this, getString(StringIds.loading_areas));
        alert.show();
        // Get area
        v0.a_2.k(AppConfig.baseUrl + "vac/areas.json?imei=" + AppConfig.imei + "&language_code=" + AppConfig.languageCode)
                .d("Authorization", "Bearer " + AppConfig.accessToken)
                .n("DetailGetArea")
                .q(Priority.HIGH)
                .R()
                .B(new x0.g_2() {

            private void handleFocusChange(AutoCompleteTextView areaField, View view, boolean hasFocus) {
                if (hasFocus) {
                    areaField.showDropDown();
                    DetailActivity.this.closeKeyboard(areaField);
                } else if (!DetailActivity.getAreas(DetailActivity.this).contains(TextFormatter.normalize(areaField.getText().toString()))) {
                    areaField.setText("");
                }
            }

                    @Override
                    public void a(w0.a_2 error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(AppConfig.themeHelper.getErrorColor());
                        AppUtils.showToast(DetailActivity.this, DetailActivity.this.getString(StringIds.load_failed));
                        DetailActivity.this.finish();
                    }

                    @Override
                    public void b(JSONObject response) {
                        alert.dismiss();

                        try {
                            JSONArray jsonArray = response.getJSONArray("areas");
                            String[] area = new String[jsonArray.length()];
                            DetailActivity.setAreas(DetailActivity.this, new ArrayList<String>());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                area[i] = TextFormatter.normalize(jsonArray.getJSONObject(i).getString("area"));
                                String areaStr = TextFormatter.normalize(jsonArray.getJSONObject(i).getString("area"));
                                DetailActivity.getAreas(DetailActivity.this).add(areaStr);
                            }
                            final AutoCompleteTextView areaField = (AutoCompleteTextView) findViewById(ViewIds.area_field);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(DetailActivity.this, android.R.layout.select_dialog_item, area);
                            areaField.setThreshold(1);
                            areaField.setAdapter(adapter);
                            areaField.setOnFocusChangeListener((view, hasFocus) -> this.handleFocusChange(areaField, view, hasFocus));

                            areaField.setOnClickListener(v1 -> areaField.showDropDown());
                        } catch (JSONException e) {
                            Log.e(AppConfig.TAG, "Error parsing areas JSON", e);
                        }
                    }
                });
    }

    public void loadDestinationNumbers(String destination) {

        final AlertDialog alert = DialogUtils.createProgressDialog(this, getString(StringIds.loading_destinations));
        alert.show();
        try {
            destination = URLEncoder.encode(destination, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(AppConfig.TAG, "UnsupportedEncodingException");
        }
        destinationNumbers = new ArrayList<>();

        v0.a_2.k(AppConfig.baseUrl + "vac/destination_numbers.json?destination=" + (destination) + "&imei=" + AppConfig.imei + "&language_code=" + AppConfig.languageCode)
                .d("Authorization", "Bearer " + AppConfig.accessToken)
                .n("DetailGetDestinationNumber")
                .q(Priority.HIGH)
                .R()
                .B(new x0.g_2() {

            private void handleFocusChange(AutoCompleteTextView destinationNumberField, View view, boolean hasFocus) {
                if (hasFocus) {
                    destinationNumberField.showDropDown();
                    DetailActivity.this.closeKeyboard(destinationNumberField);
                } else if (!DetailActivity.getDestinationNumbers(DetailActivity.this).contains(TextFormatter.normalize(destinationNumberField.getText().toString()))) {
                    destinationNumberField.setText("");
                }
            }

                    @Override
                    public void a(w0.a_2 error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(AppConfig.themeHelper.getErrorColor());
                        DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.GONE);
                    }

                    @Override
                    public void b(JSONObject response) {
                        alert.dismiss();
                        Log.i(AppConfig.TAG, "loadDestinationNumber from api: " + response);
                        JSONArray jsonArray;
                        try {
                            jsonArray = response.getJSONArray("destination_numbers");
                            String[] destinationNumber = new String[jsonArray.length()]; // allocate array of the size of the response
                            if (jsonArray.length() > 0) {
                                DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.VISIBLE);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    destinationNumber[i] = TextFormatter.normalize(jsonArray.getJSONObject(i).getString("destination_number"));
                                    DetailActivity.getDestinationNumbers(DetailActivity.this).add(TextFormatter.normalize(jsonArray.getJSONObject(i).getString("destination_number")));

                                    try {
                                        String options = TextFormatter.normalize(jsonArray.getJSONObject(i).getString("options"));
                                        DetailActivity.getDestinationNumberOptions(DetailActivity.this).put(TextFormatter.normalize(jsonArray.getJSONObject(i).getString("destination_number")), options);
                                    } catch (JSONException e) {
                                        // ignore if no options
                                    }
                                }

                                final AutoCompleteTextView destinationNumberField = (AutoCompleteTextView) findViewById(ViewIds.destination_number_field);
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
                            ErrorReporter.report(DetailActivity.this, e, "DetailActivity.get_destination_numbers");
                        }
                    }
                });
    }

    public void loadDestinations(String area) {

        final AlertDialog alert = DialogUtils.createProgressDialog(this, getString(StringIds.loading_destinations));
        alert.show();
        try {
            area = URLEncoder.encode(area, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(AppConfig.TAG, "UnsupportedEncodingException");
        }
        destinations = new ArrayList<>();

        v0.a_2.k(AppConfig.baseUrl + "vac/destinations.json?area=" + (area) + "&imei=" + AppConfig.imei + "&language_code=" + AppConfig.languageCode)
                .d("Authorization", "Bearer " + AppConfig.accessToken)
                .n("DetailGetDestination")
                .q(Priority.HIGH)
                .R()
                .B(new x0.g_2() {

            private void handleFocusChange(AutoCompleteTextView destinationField, View view, boolean hasFocus) {
                if (hasFocus) {
                    destinationField.showDropDown();
                    DetailActivity.this.closeKeyboard(destinationField);
                } else if (!DetailActivity.getDestinations(DetailActivity.this).contains(TextFormatter.normalize(destinationField.getText().toString()))) {
                    destinationField.setText("");
                }
            }

                    @Override
                    public void a(w0.a_2 error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(AppConfig.themeHelper.getErrorColor());
                        DetailActivity.getDestinationField(DetailActivity.this).setVisibility(View.GONE);
                        DetailActivity.getDestinationNumberField(DetailActivity.this).setVisibility(View.GONE);
                    }

                    @Override
                    public void b(JSONObject response) {
                        alert.dismiss();

                        try {
                            Log.i(AppConfig.TAG, "loadDestinations from api: " + response);
                            JSONArray jsonArray = response.getJSONArray("destinations");
                            Log.i(AppConfig.TAG, "loadDestinations from api: " + jsonArray);
                            String[] destination = new String[jsonArray.length()];
                            if (jsonArray.length() > 0) {
                                DetailActivity.getDestinationField(DetailActivity.this).setVisibility(View.VISIBLE);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    destination[i] = TextFormatter.normalize(jsonArray.getJSONObject(i).getString("destination"));
                                    String destinationStr = TextFormatter.normalize(jsonArray.getJSONObject(i).getString("destination"));
                                    DetailActivity.getDestinations(DetailActivity.this).add(destinationStr);
                                }

                                final AutoCompleteTextView destinationField = (AutoCompleteTextView) findViewById(ViewIds.destination_field);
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
                            Log.e(AppConfig.TAG, "Error parsing destinations JSON", e);
                        }
                    }
                });
    }

    public void loadReasons() {

        final AlertDialog alert = DialogUtils.createProgressDialog(this, getString(StringIds.loading_reasons));
        alert.show();
        v0.a_2.k(AppConfig.baseUrl + "vac/reasons.json?imei=" + AppConfig.imei)
                .d("Authorization", "Bearer " + AppConfig.accessToken)
                .n("DetailGetReason")
                .q(Priority.HIGH)
                .R()
                .B(new x0.g_2() {

            private void handleFocusChange(AutoCompleteTextView reasonField, View view, boolean hasFocus) {
                if (hasFocus) {
                    reasonField.showDropDown();
                    DetailActivity.this.closeKeyboard(reasonField);
                } else if (!DetailActivity.getReasons(DetailActivity.this).contains(TextFormatter.normalize(reasonField.getText().toString()))) {
                    reasonField.setText("");
                }
            }

                    @Override
                    public void a(w0.a_2 error) {
                        alert.dismiss();

                        DetailActivity.getNoticeText(DetailActivity.this).setTextColor(AppConfig.themeHelper.getErrorColor());
                        AppUtils.showToast(DetailActivity.this, DetailActivity.this.getString(StringIds.load_failed));
                        DetailActivity.this.finish();
                    }

                    @Override
                    public void b(JSONObject response) {
                        alert.dismiss();

                        try {
                            if (AppConfig.debugMode)
                                Log.i(AppConfig.TAG, "loadReasons from api: " + response);
                            DetailActivity.this.reasonsArray = response.getJSONArray("reasons");
                            DetailActivity.setReasons(DetailActivity.this, new ArrayList<String>());
                            String[] reason = new String[DetailActivity.this.reasonsArray.length()];
                            for (int i = 0; i < DetailActivity.this.reasonsArray.length(); i++) {
                                reason[i] = TextFormatter.normalize(DetailActivity.this.reasonsArray.getJSONObject(i).getString("reason"));
                                DetailActivity.getReasons(DetailActivity.this).add(TextFormatter.normalize(DetailActivity.this.reasonsArray.getJSONObject(i).getString("reason")));
                            }
                            final AutoCompleteTextView reasonField = (AutoCompleteTextView) findViewById(ViewIds.reason_field);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(DetailActivity.this, android.R.layout.select_dialog_item, reason);
                            reasonField.setThreshold(1);
                            reasonField.setAdapter(adapter);
                            reasonField.setOnFocusChangeListener((view, hasFocus) -> this.handleFocusChange(reasonField, view, hasFocus));

                            reasonField.setOnClickListener(v1 -> reasonField.showDropDown());
                        } catch (JSONException e) {
                            Log.e(AppConfig.TAG, "Error parsing reasons JSON", e);
                        }
                    }
                });
    }

    public void closeKeyboard(View view) {
        Log.i(AppConfig.TAG, "closeKeyboard");
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        exitButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_detail);

        final TextView detailTextView = (TextView) findViewById(ViewIds.detail_text);
        noticeText = (TextView) findViewById(ViewIds.notice_text);

        View reasonTextView = (TextView) findViewById(ViewIds.reason_label);
        View areaTextView = (TextView) findViewById(ViewIds.area_label);
        reasonField = (AutoCompleteTextView) findViewById(ViewIds.reason_field);
        areaField = (AutoCompleteTextView) findViewById(ViewIds.area_field);
        destinationField = (AutoCompleteTextView) findViewById(ViewIds.destination_field);
        destinationNumberField = (AutoCompleteTextView) findViewById(ViewIds.destination_number_field);
        submitButton = (Button) findViewById(ViewIds.submit_button);
        exitButton = (Button) findViewById(ViewIds.exit_button);

        AppConfig.themeHelper.setViewsEnabled(this, new View[]{submitButton, exitButton}, true);
        AppConfig.themeHelper.styleInputs(this, new View[]{ reasonField, areaField, destinationField, destinationNumberField });
        AppConfig.themeHelper.styleViews(this, new View[]{ reasonTextView, areaTextView }, AppConfig.themeHelper.getDefaultColor());

        Intent intent = getIntent();
        String registration = intent.getStringExtra("registration");
        String make = intent.getStringExtra("make");
        String model = intent.getStringExtra("model");
        String colour = intent.getStringExtra("colour");
        String expiry = intent.getStringExtra("expiry");
        String printObjectString = intent.getStringExtra("print_object");
        Log.i(AppConfig.TAG, "onCreate printObjectString:" + printObjectString);
        if (printObjectString != null && !printObjectString.isEmpty()) {
            try {
                printObject = new JSONObject(printObjectString);
            } catch (JSONException e) {
                Log.e(AppConfig.TAG, "Error parsing print object JSON", e);
                printObject = new JSONObject();
            }
        }

        logId = intent.getStringExtra("log_id");
        skipExtra = intent.getBooleanExtra("skipExtra", false);
        registered = intent.getBooleanExtra("registered", false);

        DateFormat inputExpiryFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date = new Date();
        if (expiry != null) {
            try {
                if (date.after(inputExpiryFormat.parse(expiry))) {
                    detailTextView.setTextColor(AppConfig.themeHelper.getErrorColor());

                    final AlertDialog alert = DialogUtils.showAlert(DetailActivity.this, getString(StringIds.expired_title), getString(StringIds.expired_message));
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
                Log.e(AppConfig.TAG, "ParseException while parsing expiry date", e);
            }
        }

        String printObjectInfo = getApplicationContext().getString(StringIds.vehicle_details, registration, colour, make, model, expiry);

        detailTextView.setText(printObjectInfo);

        if (AppConfig.deviceType.equals(AppConfig.kioskType)) {
            noticeText.setVisibility(View.GONE);
            detailTextView.setMaxLines(1);
        }

        if (AppConfig.areaEnabled) {
            loadAreas();
        } else {
            areaTextView.setVisibility(View.GONE);
            areaField.setVisibility(View.GONE);
            destinationField.setVisibility(View.GONE);
            destinationNumberField.setVisibility(View.GONE);
        }

        if (AppConfig.reasonEnabled) {
            loadReasons();
        } else {
            reasonTextView.setVisibility(View.GONE);
            reasonField.setVisibility(View.GONE);
        }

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

    private void onReasonFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            reasonField.showDropDown();
        } else if (!reasons.contains(TextFormatter.normalize(reasonField.getText().toString()))) {
            reasonField.setText("");
        }
    }

    private void onReasonClicked(View v) {
        reasonField.showDropDown();
    }

    private void onReasonItemClicked(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager imm = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(reasonField.getWindowToken(), 0);
    }

    private void onAreaFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            areaField.showDropDown();
        } else if (!areas.contains(TextFormatter.normalize(areaField.getText().toString()))) {
            areaField.setText("");
            destinationField.setVisibility(View.GONE);
            destinationNumberField.setVisibility(View.GONE);
        }
    }

    private void onAreaClicked(View v) {
        areaField.showDropDown();
    }

    private void onAreaItemClicked(AdapterView<?> parent, View view, int position, long id) {
        Log.i(AppConfig.TAG, "area clicked");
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
        } else if (!destinations.contains(TextFormatter.normalize(destinationField.getText().toString()))) {
            destinationField.setText("");
            destinationNumberField.setVisibility(View.GONE);
        }
    }

    private void onDestinationClicked(View v) {
        destinationField.showDropDown();
    }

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
        } else if (!destinationNumbers.contains(TextFormatter.normalize(destinationNumberField.getText().toString()))) {
            destinationNumberField.setText("");
        }
    }

    private void onDestinationNumberClicked(View v) {
        destinationNumberField.showDropDown();
    }

    private void onDestinationNumberItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (initialSelection)
            initialSelection = false;
        String selectedOptions = destinationNumberOptions.get(destinationNumberField.getText().toString());
        Log.i(AppConfig.TAG, "destination number selected: " + destinationNumberField.getText().toString());
        InputMethodManager imm = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(destinationNumberField.getWindowToken(), 0);

        if (selectedOptions != null && !selectedOptions.equals("null") && !selectedOptions.isEmpty()) {
            String selectedOptionsReplaced = selectedOptions.replace(",", "\n\n");

            final SpannableString s = new SpannableString("\n" + selectedOptionsReplaced);
            Linkify.addLinks(s, Linkify.PHONE_NUMBERS);

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(StringIds.destination_options)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_input_get)
                    .setMessage(s)
                    .create();
            alert.show();

            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void onExitClicked(View v) {
        DetailActivity detailActivity = this;
        // stop detail activity
        final String appName = getString(StringIds.app_name);
        final String message = getString(StringIds.confirm_exit);
        DialogUtils.confirm(this, appName, message, (dialogResult) -> detailActivity.onExitConfirmed(dialogResult));
    }

    private void onExitConfirmed(boolean dialogResult) {
        if (dialogResult) {
            AppUtils.cancelLog("vac", logId, "vac_in");
            finish();
        }
    }

    private void onSubmitClicked(View v) {
        if (AppConfig.reasonEnabled) {
            if (reasonField == null || reasonField.getText().toString().isEmpty()) {
                AppUtils.showToast(DetailActivity.this, getString(StringIds.select_reason));
                return;
            }
        }

        if (AppConfig.areaEnabled) {

            if (areaField == null || areaField.getText().toString().isEmpty()) {
                AppUtils.showToast(DetailActivity.this, getString(StringIds.select_area));
                return;
            }
        }

        reasonField.setFocusable(false);
        destinationField.setFocusable(false);
        destinationNumberField.setFocusable(false);
        areaField.setFocusable(false);

        reasonField.setFocusableInTouchMode(true);
        destinationField.setFocusableInTouchMode(true);
        destinationNumberField.setFocusableInTouchMode(true);
        areaField.setFocusableInTouchMode(true);

        if (AppConfig.reasonEnabled) {
            int reasonPosition;
            reasonPosition = reasons.indexOf(TextFormatter.normalize(reasonField.getText().toString()));
            try {
                overrideChecklistSlug = reasonsArray.getJSONObject(reasonPosition).getString("entry_checklist_slug");
                if (AppConfig.debugMode) {
                    Log.i(AppConfig.TAG, "override checklist slug = " + overrideChecklistSlug);
                }
            } catch (JSONException e) {
                Log.e(AppConfig.TAG, "Error getting override checklist slug", e);
            }
        }

        AppConfig.themeHelper.setViewsEnabled(this, new View[]{submitButton}, false);
        submitButton.setText(StringIds.submitting);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
        final String salt = "SALT_PLACEHOLDER ";

        int randInt1 = new Random().nextInt(1000) + 1;

        String area = "";
        String destination = "";
        String destinationNumber = "";
        String reason = "";

        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String date = calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", + month + 1) + "-" + String.format(Locale.ENGLISH, "%02d", + day);
        String passedKey = AppUtils.hash(salt + randInt1 + " " + date);
        if (AppConfig.areaEnabled) {
            area = areaField.getText().toString();
            destination = destinationField.getText().toString();
            destinationNumber = destinationNumberField.getText().toString();

            if (area.isEmpty()) {
                showError(getString(StringIds.destination_required));
                return;
            }
            if (destinationField.isShown()) {
                if (destination.isEmpty()) {
                    showError(getString(StringIds.destination_required));
                    return;
                }
            } else {
                destination = "";
            }
            if (destinationNumberField.isShown()) {
                if (destinationNumber.isEmpty()) {
                    showError(getString(StringIds.destination_required));
                    return;
                }
            } else {
                destinationNumber = "";
            }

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
                Log.e(AppConfig.TAG, "Error adding destination to print object", e);
            }
        }

        if (AppConfig.reasonEnabled) {
            reason = reasonField.getText().toString();
            if(reason.isEmpty()){
                showError(getString(StringIds.reason_required));
                return;
            }

            try {
                printObject.put("reason", reason);
            } catch (JSONException e) {
                Log.e(AppConfig.TAG, "Error adding reason to print object", e);
            }
        }

        if(!AppConfig.country.equals("South Africa") && !AppConfig.country.equals("Namibia") && !AppConfig.country.equals("Eswatini")){
            AppConfig.extraRequired = false;
        }
        String accessGranted = "1";
        if (AppConfig.visitorRequired || AppConfig.extraRequired || AppConfig.secondaryRequired || AppConfig.restricted)
            accessGranted = "0";

        if(skipExtra && !AppConfig.visitorRequired)
            accessGranted = "1";

        if(registered) {
            accessGranted = "2";
        }


        v0.a_2.t(AppConfig.baseUrl + "vac/update")
                .d("Authorization", "Bearer " + AppConfig.accessToken)
                .N("log_id", logId)
                .N("imei", AppConfig.imei)
                .N("passed_key", passedKey)
                .N("source", "androidapp")
                .N("number", randInt1 + "")
                .N("version", AppConfig.appVersion)
                .N("area", area)
                .N("destination", destination.isEmpty() ? "None" : destination)
                .N("destination_number", destinationNumber.isEmpty() ? "None" : destinationNumber)
                .N("reason", reason)
                .N("access_granted", accessGranted)
                .N("language_code", AppConfig.languageCode)
                .n("VAC Update")
                .q(Priority.HIGH)
                .g0()
                .B(new UpdateCallback(this));
    }

    private void showWarningDialog() {
        printObject = null;
        AppUtils.showResult(this, "vac", "warn", getString(StringIds.checklist_warning) + "\n\n" + getString(StringIds.checklist_warning_detail), printObject);
    }
}
