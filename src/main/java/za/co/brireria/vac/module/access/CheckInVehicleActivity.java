package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.common.Priority;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import neterror.ApiError;
import netlistener.ResponseListener;
import netrequest.HttpRequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.AppResources.LayoutIds;
import za.co.brireria.vac.AppResources.StringIds;
import za.co.brireria.vac.AppResources.ViewIds;
import za.co.brireria.vac.helper.Pdf417Barcode;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.DialogUtils;

/**
 * Handles vehicle check-in.
 * Manages barcode scanning, manual entry of vehicle details, and submission to the check-in API.
 */
public class CheckInVehicleActivity extends Activity {

  // --- Constants ---
  private static final int SCAN_REQUEST_CODE = 3;
  public static int MANUAL_INPUT_REQUEST_CODE = 200;

  // --- UI Elements ---
  private TextView statusText;
  private TextView infoView;
  private Button continueButton;
  private EditText passengersInput;

  // --- Application State ---
  private String vin, colour, make, model, registration, expiry, barcode;
  private String logId = "";
  private String contactName = "";
  private String contactPhone = "";
  private String overrideChecklistSlug = "";
  private String visitorReason = "";
  private String visitorCode = "";
  private int passengerCount = -1;
  private boolean checklistRequired = false;
  private int staffId = 0;
  private final ArrayList<File> signatureFiles = new ArrayList<>();
  private JSONObject printObject = new JSONObject();

  // --- Lifecycle Methods ---

  /**
   * Initializes the activity, sets up the UI, and handles incoming intent data.
   *
   * @param savedInstanceState The previously saved state of the activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_check_in_vehicle);

    Button scanButton = findViewById(ViewIds.btn_scan);
    Button cancelButton = findViewById(ViewIds.btn_cancel);
    statusText = findViewById(ViewIds.txt_status);
    continueButton = findViewById(ViewIds.btn_continue);
    ImageView closeIcon = findViewById(ViewIds.img_status);
    infoView = findViewById(ViewIds.txt_info);
    passengersInput = findViewById(ViewIds.input_passengers);

    AppConfig.themeHelper.applyButtonStyles(this, new View[] { scanButton, cancelButton }, true);
    AppConfig.themeHelper.applyImageStyle(this, closeIcon, true);

    AppConfig.moduleName = "vac";

    Intent intent = getIntent();
    if (intent.hasExtra("staff_id")) {
      staffId = intent.getIntExtra("staff_id", 0);
    }
    if (intent.hasExtra("visitor_code")) {
      visitorCode = intent.getStringExtra("visitor_code");
    }
    if (intent.hasExtra("visitor_reason")) {
      visitorReason = intent.getStringExtra("visitor_reason");
    }
    if (intent.hasExtra("signature")) {
      String signatureFilePath = intent.getStringExtra("signature");
      File signatureFile = new File(signatureFilePath);
      signatureFiles.add(signatureFile);
    }

    scanButton.setOnClickListener(this::onScanClick);
    cancelButton.setOnClickListener(this::onCancelClick);
    continueButton.setOnClickListener(this::onContinueClick);

    AppUtils.showToast(this, getString(StringIds.scan_vehicle_prompt));

    if (AppConfig.deviceInfo.isTablet() || "Africa".equals(AppConfig.region)) {
      Intent manualIntent = new Intent(this, ManualVehicleInputActivity.class);
      startActivityForResult(manualIntent, MANUAL_INPUT_REQUEST_CODE);
    } else if (AppConfig.manualScanOnly || AppConfig.isScannerAvailable()) {
      DialogUtils.showOptionDialog(this, this::openVehicleInput);
    } else {
      // Start scan activity
      Intent scanIntent = new Intent(this, ScanWrapperActivity.class);
      if (!AppConfig.country.equals("Eswatini")) {
        scanIntent.putExtra("pdf417_only", true);
        scanIntent.putExtra("dataType", "vehicleDisk");
        startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
      }
    }
  }

  // soft back
  @Override
  public void onBackPressed() {
    AppUtils.showToast(CheckInVehicleActivity.this, getString(StringIds.vac_dont_proceed_back));
  }

  /**
   * Handles the result from activities started for result (e.g., ScanWrapperActivity,
   * ManualVehicleInputActivity).
   *
   * @param requestCode The request code originally supplied to
   *                    startActivityForResult().
   * @param resultCode  The result code returned by the child activity.
   * @param data        An Intent object carrying returned data.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK && requestCode == MANUAL_INPUT_REQUEST_CODE) {
      registration = data.getStringExtra("registration");
      make = data.getStringExtra("Vehicle_make");
      model = data.getStringExtra("Vehicle_model");
      colour = data.getStringExtra("Vehicle_color");
      vin = data.getStringExtra("Vehicle_vin");
      expiry = data.getStringExtra("expiry_date");
      if (AppUtils.isNetworkAvailable(this)) {
        submitCheckIn();
      } else {
        showError(getString(StringIds.error_network));
      }
    } else if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
      barcode = data.getStringExtra("barcode");
      if (barcode != null && barcode.startsWith("%")) {
        processBarcode();
      } else {
        if (AppConfig.country.equals("Eswatini")) {
          registration = barcode;
          make = "";
          model = "";
          colour = "";
          vin = "";
          expiry = "";
          Pdf417Barcode disk = new Pdf417Barcode(barcode);
          if (disk.isValid()) {
            registration = disk.getRegistration();
            make = disk.getMake();
            model = disk.getModel();
            colour = disk.getColour();
            vin = disk.getVin();
            expiry = disk.getExpiry();
          }
          if (AppUtils.isNetworkAvailable(this)) {
            submitCheckIn();
          } else {
            showError(getString(StringIds.error_network));
          }
        } else {
          // Fallback to error if barcode doesn't start with % for non-Eswatini
          showError(getString(StringIds.error_invalid_disk));
        }
      }
    } else {
      finish();
    }
  }

  /**
   * Opens a screen depending on user input
   *
   * @param mode "manual" for manual entry, anything else for scanning
   */
  private void openVehicleInput(String mode) {
    if (mode.equals("manual")) {
      Intent manualIntent = new Intent(this, ManualVehicleInputActivity.class);
      startActivityForResult(manualIntent, MANUAL_INPUT_REQUEST_CODE);
    } else {
      Intent scanIntent = new Intent(this, ScanWrapperActivity.class);
      if (!AppConfig.country.equals("Eswatini")) {
        scanIntent.putExtra("pdf417_only", true);
        scanIntent.putExtra("dataType", "vehicleDisk");
        startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
      }
    }
  }

  // --- UI Click Handlers ---

  /** Handles click on the "Scan" button. Opens the barcode scanner. */
  private void onScanClick(View view) {
    Intent intent = new Intent(this, ScanWrapperActivity.class);
    intent.putExtra("pdf417_only", true);
    intent.putExtra("scan_type", SCAN_REQUEST_CODE);
    startActivityForResult(intent, SCAN_REQUEST_CODE);
  }

  /** Handles click on the "Cancel" button. Closes the activity. */
  private void onCancelClick(View view) {
    finish();
  }

  /** Handles click on the "Continue" button. Updates the passenger count. */
  private void onContinueClick(View view) {
    updatePassengers();
  }

  // --- Core Logic Methods ---

  /**
   * Extracts vehicle data from the scanned PDF417 barcode.
   * Populates vehicle fields and calls submitCheckIn if valid.
   */
  private void processBarcode() {
    Pdf417Barcode disk = new Pdf417Barcode(barcode);
    if (disk.isValid()) {
      registration = disk.getRegistration();
      make = disk.getMake();
      model = disk.getModel();
      colour = disk.getColour();
      vin = disk.getVin();
      expiry = disk.getExpiry();

      if (AppUtils.isNetworkAvailable(this)) {
        submitCheckIn();
      } else {
        showError(getString(StringIds.error_network));
      }
    } else {
      showError(getString(StringIds.error_invalid_disk));
    }
  }

  /**
   * Sends the vehicle check-in request to the backend API.
   * Uses all collected vehicle and user data for submission.
   */
  private void submitCheckIn() {
    String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
    String date;
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    date = ""
        + calendar.get(Calendar.YEAR)
        + "-"
        + String.format(Locale.ENGLISH, "%02d", month + 1)
        + "-"
        + String.format(Locale.ENGLISH, "%02d", day);
    int num = (new Random().nextInt(1000)) + 1;
    String secret = "YOUR_PASSED_KEY_SALT " + num + " " + date;
    String passedKey = AppUtils.hashString(secret);
    String dataMsg = CheckInVehicleActivity.this.getApplicationContext().getString(StringIds.checking_in_vehicle, registration);
    statusText.setText(dataMsg);
    if ((AppConfig.tenantCheckEnabled || AppConfig.tenantCheckAlt)
      && !visitorCode.isEmpty()
      && !visitorCode.equals("Tenant")) {
      AppConfig.requireRegistered = false;
    }

    HttpRequestBuilder.upload(AppConfig.baseUrl + "vac/check-in")
        .addHeader("Authorization", "Bearer " + AppConfig.accessToken)
        .addParam("imei", AppConfig.imei)
        .addParam("mobile", AppConfig.mobile)
        .addParam("sim_card_id", AppConfig.simCardId)
        .addParam("gps_long", AppConfig.gpsLong.toString())
        .addParam("gps_lat", AppConfig.gpsLat.toString())
        .addParam("batt_lvl", AppConfig.batteryLevel.toString())
        .addParam("reg", registration)
        .addParam("make", make)
        .addParam("model", model)
        .addParam("colour", colour)
        .addParam("vin", vin)
        .addParam("expiry", expiry)
        .addParam("passed_key", passedKey)
        .addParam("source", "androidapp")
        .addParam("version", AppConfig.appVersion)
        .addParam("number", String.valueOf(num))
        .addParam("require_registered", AppConfig.requireRegistered.toString())
        .addParam("timestamp", timestamp)
        .addParam("timezone", TimeZone.getDefault().getID())
        .addParam("version", AppConfig.appVersion)
        .addParam("staff_id", String.valueOf(staffId))
        .addParam("visitor_code", visitorCode)
        .addParam("visitor_reason", visitorReason)
        .addParam("language_code", AppConfig.languageCode)
        .addFile("signature", signatureFiles, "image/png")
        .setPriority(Priority.HIGH)
        .build()
        .getAsJson(
            new ResponseListener() {
              @Override
              public void onResponse(JSONObject response) {
                Log.e(AppConfig.logTag, "RESPONSE:" + response.toString());

                AppUtils.deleteFiles(signatureFiles);

                if (colour.contains("/")) {
                  colour = colour.split("/")[0].trim();
                }

                String reasonText = colour + ", " + make + " - " + model + " (" + registration + ")";
                try {
                  printObject.put("Vehicle", reasonText);
                } catch (JSONException e) {
                  Log.e(AppConfig.logTag, "JSON Exception: " + e.getMessage());
                }

                if (AppConfig.saveMediaEnabled) {
                  File latestFile = new File(AppUtils.getLatestFilePath());
                  Uri uri = Uri.fromFile(latestFile);
                  if (latestFile.delete()) {
                    Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(refreshIntent);
                  }
                }
                int granted = 0;
                try {
                  granted = response.getInt("access_granted");
                  if (AccessCodes.DENIED == granted) {
                    AppUtils.showMessage(
                        CheckInVehicleActivity.this,
                        "vac",
                        "error",
                        CheckInVehicleActivity.this.getString(StringIds.access_denied),
                        null);
                    return;
                  }
                } catch (JSONException e) {
                  Log.e(AppConfig.logTag, "JSON Exception getting access_granted on CheckInVehicle: " + e.getMessage());
                }
                try {
                  String log_id = response.getString("log_id");
                  logId = response.getString("checklist_log_id");
                  contactName = response.getString("contact_name");
                  contactPhone = response.getString("contact_phone");
                  overrideChecklistSlug = response.getString("entry_checklist_override");
                  if (response.has("commands")) {
                    AppConfig.commands =
                        response.getString("commands").isEmpty()
                            ? new JSONArray()
                            : response.getJSONArray("commands");
                    AppConfig.commandsLogId = log_id;
                    AppConfig.commandsContainer = "VACin";
                  }
                  if (log_id.equals("0")) {
                    checklistRequired = true;
                  }
                  if ((AppConfig.tenantCheckEnabled || AppConfig.tenantCheckAlt)
                      && !visitorCode.isEmpty()
                      && !visitorCode.equals("Tenant")) {
                    AppConfig.requireRegistered = false;
                    AppConfig.requireRegisteredOverride = false;
                    checklistRequired = false;
                  }
                  if (checklistRequired) {
                    if (AppConfig.vehicleDetailsVisible) {
                      statusText.setTextColor(AppConfig.themeHelper.getAccentColor());
                      statusText.setText(StringIds.enter_passengers);
                      infoView.setVisibility(View.VISIBLE);
                      passengersInput.setVisibility(View.VISIBLE);
                      continueButton.setVisibility(View.VISIBLE);
                    } else if (AppConfig.trailerEnabled) {
                      Intent trailerIntent =
                          new Intent(CheckInVehicleActivity.this, CheckInTrailerActivity.class);
                      trailerIntent.putExtra("log_id", logId);
                      trailerIntent.putExtra("vehicle_registered", "yes");
                      trailerIntent.putExtra("override_checklist_slug", overrideChecklistSlug);
                      trailerIntent.putExtra("print_object", printObject.toString());
                      startActivity(trailerIntent);
                      finish();
                    } else {
                      proceedToNextStep();
                    }
                  } else if (!checklistRequired) {
                    if (AppConfig.requireRegistered && AppConfig.requireRegisteredOverride) {
                      if (AppConfig.vehicleDetailsVisible) {
                        statusText.setTextColor(AppConfig.themeHelper.getAccentColor());
                        statusText.setText(StringIds.enter_passengers);
                        infoView.setVisibility(View.VISIBLE);
                        passengersInput.setVisibility(View.VISIBLE);
                        continueButton.setVisibility(View.VISIBLE);
                      } else if (AppConfig.trailerEnabled) {
                        Intent trailerIntent =
                            new Intent(CheckInVehicleActivity.this, CheckInTrailerActivity.class);
                        trailerIntent.putExtra("log_id", logId);
                        trailerIntent.putExtra("vehicle_registered", "yes");
                        trailerIntent.putExtra("override_checklist_slug", overrideChecklistSlug);
                        trailerIntent.putExtra("print_object", printObject.toString());
                        startActivity(trailerIntent);
                        finish();
                      } else {
                        proceedToNextStep();
                      }
                    } else {
                      // go to Detail form
                      if (AppConfig.detailEnabled || AppConfig.detailEnabledAlt) {
                        Intent intent =
                            new Intent(CheckInVehicleActivity.this, DetailActivity.class);
                        intent.putExtra("registration", registration);
                        intent.putExtra("make", make);
                        intent.putExtra("model", model);
                        intent.putExtra("colour", colour);
                        intent.putExtra("expiry", expiry);
                        intent.putExtra("print_object", printObject.toString());
                        intent.putExtra("log_id", log_id);
                        startActivity(intent);
                        finish();
                      } else if (AppConfig.extraEnabled
                        || AppConfig.extraEnabledAlt
                        || AppConfig.extraEnabledB
                        || AppConfig.extraEnabledC) {
                        // go to Extra form
                        Intent intent =
                            new Intent(CheckInVehicleActivity.this, ExtraActivity.class);
                        intent.putExtra("print_object", printObject.toString());
                        intent.putExtra("log_id", log_id);
                        startActivity(intent);
                        finish();
                      } else if (AppConfig.userInputEnabled || AppConfig.userInputEnabledAlt) {
                        // go to user input form
                        Intent intent =
                            new Intent(CheckInVehicleActivity.this, UserInputActivity.class);
                        intent.putExtra("log_id", log_id);
                        intent.putExtra("print_object", printObject.toString());
                        startActivity(intent);
                        finish();
                      } else if (AppConfig.trailerRegistrationEnabled) {
                        Intent trailerIntent =
                            new Intent(CheckInVehicleActivity.this, CheckInTrailerActivity.class);
                        trailerIntent.putExtra("log_id", log_id);
                        trailerIntent.putExtra("vehicle_registered", "no");
                        trailerIntent.putExtra("print_object", printObject.toString());
                        startActivity(trailerIntent);
                        finish();
                      } else if (AppConfig.skipToSuccess) {
                        continueCheckIn();
                      } else if (AppConfig.showWarningEnabled) {
                        showWarning();
                      } else {
                        String dataMsg =
                            CheckInVehicleActivity.this.getString(StringIds.check_in_success);
                        AppUtils.showMessage(
                            CheckInVehicleActivity.this, "vac", "success", dataMsg, printObject);
                      }
                    }
                  } else {
                    showError(CheckInVehicleActivity.this.getString(StringIds.error_response));
                  }

                } catch (JSONException e) {
                  showError(CheckInVehicleActivity.this.getString(StringIds.error_response));
                  Log.e(AppConfig.logTag, "JSON Exception: " + e.getMessage());
                }
              }

              @Override
              public void onError(ApiError error) {
                try {
                  JSONObject errorResponse = new JSONObject(error.getBody());
                  String errorMessage = errorResponse.getString("error");
                  if (error.getCode() == 401) {
                    if (errorMessage.contains("ALLOW ACCESS - YES")) {
                      AppUtils.showMessage(
                          CheckInVehicleActivity.this,
                          "vac",
                          "warn",
                          CheckInVehicleActivity.this.getString(StringIds.access_warning_prefix) + errorMessage,
                          printObject);
                    } else {
                      AppUtils.showMessage(
                          CheckInVehicleActivity.this, "vac", "error", errorMessage, null);
                    }
                  } else {
                    showError(errorMessage);
                  }
                } catch (JSONException e) {
                  showError(CheckInVehicleActivity.this.getString(StringIds.error_network));
                  Log.e(AppConfig.logTag, "JSON Exception: " + e.getMessage());
                }
              }
            });
  }

  /**
   * Proceeds to the next step after successful check-in.
   * This could be showing a success message or moving to a checklist.
   */
  public void proceedToNextStep() {
    if (!logId.isEmpty()
        && (AppConfig.printOnSuccess || AppConfig.printOnSuccessAlt)
        && AppConfig.checklistOptional) {
      AppUtils.showToast(this, getString(StringIds.opening_checklist));
      continueCheckIn();
    } else {
      if (AppConfig.showWarningEnabled) {
        showWarning();
      } else {
        String dataMsg =
            this.getApplicationContext().getString(StringIds.check_in_success_contact, contactName, contactPhone);
        AppUtils.showMessage(this, "vac", "success", dataMsg, printObject);
      }
    }
  }

  /**
   * Continues the check-in process, potentially to a checklist screen
   * if conditions are met.
   */
  private void continueCheckIn() {

    if (!logId.isEmpty()) {
      int num = (new Random().nextInt(1000)) + 1;
      int inSample = 1;
      if (AppConfig.sampleEnabled && num < 500) {
        inSample = 0;
      }

      String slug = null;
      if (null != overrideChecklistSlug && !overrideChecklistSlug.isEmpty() && !"null".equals(overrideChecklistSlug)) {
        slug = overrideChecklistSlug;
      } else {
        slug = AppConfig.defaultChecklistSlug;
      }
      if (logId.equals("0") && !AppConfig.checklistOptional) slug = null;
      if (inSample != 0 && null != slug && !slug.isEmpty()) {
        Log.e(AppConfig.logTag, "Trying inSample 2 " + logId);
        Intent intent = new Intent(this, SinglePageChecklistActivity.class);
        intent.putExtra("container", "VACin");
        intent.putExtra("instanceId", Long.parseLong(logId));
        intent.putExtra("slug", slug);
        intent.putExtra("attached", true);
        intent.putExtra("resumed", false);
        intent.putExtra("print_object", printObject.toString());
        AppUtils.logEntry("vac", logId, "in", slug);
        startActivity(intent);
        finish();
      } else if (AppConfig.showWarningEnabled) {
        showWarning();
      } else {
        String dataMsg = this.getString(StringIds.check_in_complete);
        AppUtils.showMessage(this, "vac", "success", dataMsg, printObject);
      }
    } else {
      if (AppConfig.showWarningEnabled) {
        showWarning();
      } else {
        String dataMsg =
            CheckInVehicleActivity.this
                .getApplicationContext()
                .getString(StringIds.check_in_success_contact, contactName, contactPhone);
        AppUtils.showMessage(this, "vac", "success", dataMsg, printObject);
      }
    }
  }

  // --- UI Helper Methods ---

  /**
   * Displays an error message in the UI and updates UI elements to show
   * retry/cancel options.
   *
   * @param error The error message to display.
   */
  private void showError(String error) {
    Button scanButton = findViewById(ViewIds.btn_scan);
    Button cancelButton = findViewById(ViewIds.btn_cancel);
    scanButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    scanButton.setClickable(true);
    cancelButton.setClickable(true);
    ImageView closeImageView = findViewById(ViewIds.img_status);
    closeImageView.setImageResource(AppResources.DrawableIds.ic_error);

    statusText.setTextColor(AppConfig.themeHelper.getTextColor());
    statusText.setText(error);
    AppConfig.themeHelper.applyButtonStyle(this, continueButton, true);
  }

  /**
   * Clears the print object and displays a warning message.
   */
  private void showWarning() {
    printObject = null;
    AppUtils.showMessage(
        CheckInVehicleActivity.this,
        "vac",
        "warn",
        getString(StringIds.warning_title) + "\n\n" + getString(StringIds.warning_message),
        printObject);
  }

  /**
   * Updates the number of passengers for the current check-in log on the backend.
   * Called from the UI when the "Continue" button is clicked.
   */
  private void updatePassengers() {
    try {
      passengerCount = Integer.parseInt(passengersInput.getText().toString());
    } catch (Exception e) {
      AppUtils.showToast(this, getString(StringIds.error_invalid_passengers));
      return;
    }

    HttpRequestBuilder.post(AppConfig.baseUrl + "/vac/update-registered-passengers")
        .addBodyParam("imei", AppConfig.imei)
        .addBodyParam("log_id", logId)
        .addBodyParam("direction", "in")
        .addBodyParam("passengers", String.valueOf(passengerCount))
        .addHeader("Authorization", "Bearer " + AppConfig.accessToken)
        .setPriority(Priority.HIGH)
        .build()
        .getAsJson(
            new ResponseListener() {
              @Override
              public void onResponse(JSONObject response) {
                if (AppConfig.trailerEnabled) {
                  Intent intent =
                      new Intent(CheckInVehicleActivity.this, CheckInTrailerActivity.class);
                  intent.putExtra("log_id", logId);
                  intent.putExtra("vehicle_registered", "yes");
                  intent.putExtra("override_checklist_slug", overrideChecklistSlug);
                  intent.putExtra("print_object", printObject.toString());
                  startActivity(intent);
                  finish();
                } else {
                  proceedToNextStep();
                }
              }

              @Override
              public void onError(ApiError error) {
                AppUtils.logError(AppConfig.logTag, "Error updating vac log: " + logId + " with passengers " + passengerCount);
              }
            });
  }
}
