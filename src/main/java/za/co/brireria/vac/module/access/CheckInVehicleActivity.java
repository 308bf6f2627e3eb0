/*
 * Runs the vehicle part of an access check-in. It gets disk details from a barcode scan or a
 * manual input screen, posts them with device, visitor and signature data to the check-in
 * endpoint, and picks the next screen from the reply and the Config flags. onCreate reads the
 * visitor extras and starts the scanner or the manual screen, then onActivityResult fills the
 * vehicle fields and calls submitCheckIn. The response handler sets logId, the contact fields, the
 * checklist override and the flags that proceedToNextStep, continueCheckIn and updatePassengers
 * read later, so those only make sense after a parsed reply. Most routes end with finish() or
 * Util.accessEndActivity.
 */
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

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.AndroidNetworking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Util;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.helper.Pdf417Barcode;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;

/**
 * Handles vehicle check-in.
 * Manages barcode scanning, manual entry of vehicle details, and submission to the check-in API.
 */
public class CheckInVehicleActivity extends Activity {

  // --- Constants ---
  private static final int SCAN_REQUEST_CODE = 3;
  /**
   * Request code for ManualVehicleInputActivity. onActivityResult matches on it, so it must stay
   * different from SCAN_REQUEST_CODE (3).
   */
  public static int MANUAL_INPUT_REQUEST_CODE = 200;

  // --- UI Elements ---
  private TextView statusText;
  /**
   * Made visible together with passengersInput and continueButton only when the reply handler asks
   * for a passenger count.
   */
  private TextView infoView;
  private Button continueButton;
  private EditText passengersInput;

  // --- Application State ---
  private String vin, colour, make, model, registration, expiry, barcode;
  /**
   * Holds the reply's checklist_log_id, not its log_id. It stays empty until a response arrives,
   * and proceedToNextStep and continueCheckIn treat empty as having no checklist log.
   */
  private String logId = "";
  private String contactName = "";
  private String contactPhone = "";
  /**
   * Holds entry_checklist_override from the reply. continueCheckIn uses it instead of
   * Config.VAC_CHECKLIST_SLUG unless it is null, empty or the text "null".
   */
  private String overrideChecklistSlug = "";
  /**
   * Set from Config.VAC_REQUIRES_REGISTRATION at submit time and cleared for visitor codes other
   * than "Tenant". When it is false and no checklist is needed, the reply handler picks a module
   * screen instead of the registered-vehicle route.
   */
  private boolean requireRegistered;
  private String visitorReason = "";
  private String visitorCode = "";
  /**
   * Stays -1 until updatePassengers parses the input; only a parsed value is ever posted.
   */
  private int passengerCount = -1;
  /**
   * Set when the reply's log_id is "0". Visitor codes clear it again.
   */
  private boolean checklistRequired = false;
  private int staffId = 0;
  /**
   * Holds at most one file, taken from the signature extra. It is uploaded as a PNG list and
   * deleted once a check-in response is parsed.
   */
  private final ArrayList<File> signatureFiles = new ArrayList<>();
  /**
   * Collects print data, the Vehicle summary, which is passed on as a JSON string to later
   * screens. showWarning sets it to null.
   */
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
    setContentView(R.layout.activity_check_in_vehicle);

    Button scanButton = findViewById(R.id.btn_scan);
    Button cancelButton = findViewById(R.id.btn_cancel);
    statusText = findViewById(R.id.txt_status);
    continueButton = findViewById(R.id.btn_continue);
    ImageView closeIcon = findViewById(R.id.img_status);
    infoView = findViewById(R.id.txt_info);
    passengersInput = findViewById(R.id.input_passengers);

    Config.THEME.setButtonStates(this, new View[] { scanButton, cancelButton }, true);
    Config.THEME.setLogo(this, closeIcon, true);

    // Sets a global header label that outlives this screen, because Config fields are static.
    Config.CUSTOM_LABEL_HEADER = "vac";

    Intent intent = getIntent();
    // Missing extras keep the defaults (staff 0, empty visitor code and reason), and submitCheckIn
    // still sends these defaults.
    if (intent.hasExtra("staff_id")) {
      staffId = intent.getIntExtra("staff_id", 0);
    }
    if (intent.hasExtra("visitor_code")) {
      visitorCode = intent.getStringExtra("visitor_code");
    }
    if (intent.hasExtra("visitor_reason")) {
      visitorReason = intent.getStringExtra("visitor_reason");
    }
    // The extra is a file path. The file is only uploaded later in submitCheckIn.
    if (intent.hasExtra("signature")) {
      String signatureFilePath = intent.getStringExtra("signature");
      File signatureFile = new File(signatureFilePath);
      signatureFiles.add(signatureFile);
    }

    scanButton.setOnClickListener(this::onScanClick);
    cancelButton.setOnClickListener(this::onCancelClick);
    continueButton.setOnClickListener(this::onContinueClick);

    Util.toastie(this, getString(R.string.scan_vehicle_prompt));

    // Chooses the input route once at start. Devices that cannot scan, or the "Africa" custom
    // module, go straight to manual input. The manual-input flag or a setting outside South Africa
    // lets the user choose through a dialog. Otherwise the scanner opens directly.
    if (Config.THIS_DEVICE.cantScanVehicle() || "Africa".equals(Config.CUSTOM_MODULE)) {
      Intent manualIntent = new Intent(this, ManualVehicleInputActivity.class);
      startActivityForResult(manualIntent, MANUAL_INPUT_REQUEST_CODE);
    } else if (Config.VAC_MANUAL_VEHICLE_INPUT || Config.notInSouthAfrica()) {
      Dialog.scanOrManualDialog(this, this::openVehicleInput);
    } else {
      // Start scan activity
      Intent scanIntent = new Intent(this, ScanWrapperActivity.class);
      // Outside Eswatini the scanner is limited to PDF417 vehicle disks. In Eswatini any barcode
      // text may come back, and onActivityResult has a separate branch for it.
      if (!Config.COUNTRY.equals("Eswatini")) {
        scanIntent.putExtra("pdf417_only", true);
        scanIntent.putExtra("dataType", "vehicleDisk");
      }
      startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
    }
  }

  // soft back
  @Override
  public void onBackPressed() {
    // super is not called, so back never leaves this screen; the cancel button is the way out.
    Util.toastie(CheckInVehicleActivity.this, getString(R.string.vac_dont_proceed_back));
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
    // Any result that is not RESULT_OK, or an unknown request code, ends the activity. Backing out
    // of the scanner or the manual screen therefore closes the whole check-in.
    if (resultCode == RESULT_OK && requestCode == MANUAL_INPUT_REQUEST_CODE) {
      registration = data.getStringExtra("registration");
      make = data.getStringExtra("Vehicle_make");
      model = data.getStringExtra("Vehicle_model");
      colour = data.getStringExtra("Vehicle_color");
      vin = data.getStringExtra("Vehicle_vin");
      expiry = data.getStringExtra("expiry_date");
      // Network is checked before posting. When offline, showError brings back scan and cancel so
      // the user can retry.
      if (Util.isNetworkAvailable(this)) {
        submitCheckIn();
      } else {
        showError(getString(R.string.error_network));
      }
    } else if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
      barcode = data.getStringExtra("barcode");
      // A leading "%" marks disk data, which processBarcode decodes. Other text is accepted only
      // in Eswatini.
      if (barcode != null && barcode.startsWith("%")) {
        processBarcode();
      } else {
        if (Config.COUNTRY.equals("Eswatini")) {
          // The raw barcode text becomes the registration and the other fields start empty, so a
          // plain plate barcode still checks in. A valid disk parse overwrites all six fields.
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
          if (Util.isNetworkAvailable(this)) {
            submitCheckIn();
          } else {
            showError(getString(R.string.error_network));
          }
        } else {
          // Fallback to error if barcode doesn't start with % for non-Eswatini
          showError(getString(R.string.error_invalid_disk));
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
    // Any mode other than "manual" opens the scanner, with the same country rule as onCreate.
    if (mode.equals("manual")) {
      Intent manualIntent = new Intent(this, ManualVehicleInputActivity.class);
      startActivityForResult(manualIntent, MANUAL_INPUT_REQUEST_CODE);
    } else {
      Intent scanIntent = new Intent(this, ScanWrapperActivity.class);
      if (!Config.COUNTRY.equals("Eswatini")) {
        scanIntent.putExtra("pdf417_only", true);
        scanIntent.putExtra("dataType", "vehicleDisk");
      }
      startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
    }
  }

  // --- UI Click Handlers ---

  /** Handles click on the "Scan" button. Opens the barcode scanner. */
  private void onScanClick(View view) {
    // Retry scan from the error view. Unlike the start-up scan, it always restricts to PDF417,
    // whatever the country.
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
    // The button is only shown when a passenger count is asked for; all the work is in
    // updatePassengers.
    updatePassengers();
  }

  // --- Core Logic Methods ---

  /**
   * Extracts vehicle data from the scanned PDF417 barcode.
   * Populates vehicle fields and calls submitCheckIn if valid.
   */
  private void processBarcode() {
    Pdf417Barcode disk = new Pdf417Barcode(barcode);
    // An invalid disk shows the invalid-disk error and leaves the vehicle fields as they were.
    if (disk.isValid()) {
      registration = disk.getRegistration();
      make = disk.getMake();
      model = disk.getModel();
      colour = disk.getColour();
      vin = disk.getVin();
      expiry = disk.getExpiry();

      if (Util.isNetworkAvailable(this)) {
        submitCheckIn();
      } else {
        showError(getString(R.string.error_network));
      }
    } else {
      showError(getString(R.string.error_invalid_disk));
    }
  }

  /**
   * Sends the vehicle check-in request to the backend API.
   * Uses all collected vehicle and user data for submission.
   */
  private void submitCheckIn() {
    String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
    String date;
    // Calendar.MONTH is zero-based, so one is added. For example, 5 March gives month 2 and day 5,
    // which format as "-03-05"; Locale.ENGLISH keeps the digits ASCII.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    date = ""
        + calendar.get(Calendar.YEAR)
        + "-"
        + String.format(Locale.ENGLISH, "%02d", month + 1)
        + "-"
        + String.format(Locale.ENGLISH, "%02d", day);
    // num runs from 1 to 1000. The MD5 of the fixed prefix, num and the date becomes passed_key,
    // and num itself is sent as "number".
    int num = (new Random().nextInt(1000)) + 1;
    String secret = "YOUR_PASSED_KEY_SALT " + num + " " + date;
    String passedKey = Util.md5(secret);
    requireRegistered = Config.VAC_REQUIRES_REGISTRATION;
    String dataMsg = CheckInVehicleActivity.this.getApplicationContext().getString(R.string.checking_in_vehicle, registration);
    statusText.setText(dataMsg);
    // When estate or campus visitor codes are enabled, a visitor code drops the registration
    // requirement. An empty code or "Tenant" keeps it.
    if ((Config.VAC_ESTATE_VISITOR_CODES || Config.VAC_CAMPUS_VISITOR_CODES)
      && !visitorCode.isEmpty()
      && !visitorCode.equals("Tenant")) {
      requireRegistered = false;
    }

    // Multipart upload, so the signature PNGs travel with the fields. Config.GPS_LONG, GPS_LAT and
    // BATT_LVL must be non-null, since toString is called on each of them.
    AndroidNetworking.upload(Config.BASE_URL + "vac/check-in")
        .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
        .addMultipartParameter("imei", Config.IMEI)
        .addMultipartParameter("mobile", Config.MSISDN)
        .addMultipartParameter("sim_card_id", Config.SIM_ID)
        .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
        .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
        .addMultipartParameter("batt_lvl", Config.BATT_LVL.toString())
        .addMultipartParameter("reg", registration)
        .addMultipartParameter("make", make)
        .addMultipartParameter("model", model)
        .addMultipartParameter("colour", colour)
        .addMultipartParameter("vin", vin)
        .addMultipartParameter("expiry", expiry)
        .addMultipartParameter("passed_key", passedKey)
        .addMultipartParameter("source", "androidapp")
        .addMultipartParameter("version", Config.APP_VERSION)
        .addMultipartParameter("number", String.valueOf(num))
        .addMultipartParameter("require_registered", String.valueOf(requireRegistered))
        .addMultipartParameter("timestamp", timestamp)
        .addMultipartParameter("timezone", TimeZone.getDefault().getID())
        .addMultipartParameter("version", Config.APP_VERSION)
        .addMultipartParameter("staff_id", String.valueOf(staffId))
        .addMultipartParameter("visitor_code", visitorCode)
        .addMultipartParameter("visitor_reason", visitorReason)
        .addMultipartParameter("language_code", Config.LANGUAGE_CODE)
        .addMultipartFileList("signature", signatureFiles, "image/png")
        .setPriority(Priority.HIGH)
        .build()
        .getAsJSONObject(
            new JSONObjectRequestListener() {
              @Override
              public void onResponse(JSONObject response) {
                Log.e(Config.TAG, "RESPONSE:" + response.toString());

                // Signature files are deleted on any parsed response, before the access check
                // runs.
                Util.deleteFileList(signatureFiles);

                // Keeps only the first of several colours: "White / Silver" becomes "White".
                if (colour.contains("/")) {
                  colour = colour.split("/")[0].trim();
                }

                // Builds the print summary, for example "Red, MakeA - ModelB (AB12CD)".
                String reasonText = colour + ", " + make + " - " + model + " (" + registration + ")";
                try {
                  printObject.put("Vehicle", reasonText);
                } catch (JSONException e) {
                  Log.e(Config.TAG, "JSON Exception: " + e.getMessage());
                }

                // On devices that leave scan images in DCIM, the newest DCIM file is deleted. A
                // media-scanner broadcast then tells the gallery that the file is gone.
                if (Config.DEVICE_POLLUTES_DCIM) {
                  File latestFile = new File(Util.getLastFromDCIM());
                  Uri uri = Uri.fromFile(latestFile);
                  if (latestFile.delete()) {
                    Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(refreshIntent);
                  }
                }
                // A missing access_granted field is only logged and the flow goes on. A DENIED
                // value ends on an access-denied screen, and the return stops anything else from
                // running.
                int granted = 0;
                try {
                  granted = response.getInt("access_granted");
                  if (AccessGranted.DENIED == granted) {
                    Util.accessEndActivity(
                        CheckInVehicleActivity.this,
                        "vac",
                        "error",
                        CheckInVehicleActivity.this.getString(R.string.access_denied),
                        null);
                    return;
                  }
                } catch (JSONException e) {
                  Log.e(Config.TAG, "JSON Exception getting access_granted on CheckInVehicle: " + e.getMessage());
                }
                try {
                  // All five fields are required. If any is missing, the catch below shows the
                  // response error.
                  String log_id = response.getString("log_id");
                  logId = response.getString("checklist_log_id");
                  contactName = response.getString("contact_name");
                  contactPhone = response.getString("contact_phone");
                  overrideChecklistSlug = response.getString("entry_checklist_override");
                  // An empty commands string gives an empty array; otherwise the value must parse
                  // as a JSON array. The log ID and the VACin direction are stored globally only
                  // when commands are present, and otherwise the commands are reset to empty.
                  if (response.has("commands")) {
                    Config.VAC_GALILEO_GATE_COMMANDS =
                        response.getString("commands").isEmpty()
                            ? new JSONArray()
                            : response.getJSONArray("commands");
                    Config.VAC_LOG_ID = log_id;
                    Config.VAC_DIRECTION = "VACin";
                  } else Config.VAC_GALILEO_GATE_COMMANDS = new JSONArray();
                  // A log_id of "0" means a checklist is needed.
                  if (log_id.equals("0")) {
                    checklistRequired = true;
                  }
                  // A visitor code clears both flags, so these visitors always take the module
                  // route below.
                  if ((Config.VAC_ESTATE_VISITOR_CODES || Config.VAC_CAMPUS_VISITOR_CODES)
                      && !visitorCode.isEmpty()
                      && !visitorCode.equals("Tenant")) {
                    requireRegistered = false;
                    // (the first commit cleared an override of this flag too, read with it below; it
                    // has no counterpart here)
                    checklistRequired = false;
                  }
                  // Checklist route: ask for passengers first if that is configured, else open the
                  // trailer scan, else call proceedToNextStep. The passenger path resumes later
                  // from updatePassengers.
                  if (checklistRequired) {
                    if (Config.VAC_REGISTERED_REQUIRES_PASSENGERS) {
                      statusText.setTextColor(Config.THEME.getSecondary());
                      statusText.setText(R.string.enter_passengers);
                      infoView.setVisibility(View.VISIBLE);
                      passengersInput.setVisibility(View.VISIBLE);
                      continueButton.setVisibility(View.VISIBLE);
                    } else if (Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN) {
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
                    // Registered vehicles take the same three-way route as the checklist case.
                    if (requireRegistered) {
                      if (Config.VAC_REGISTERED_REQUIRES_PASSENGERS) {
                        statusText.setTextColor(Config.THEME.getSecondary());
                        statusText.setText(R.string.enter_passengers);
                        infoView.setVisibility(View.VISIBLE);
                        passengersInput.setVisibility(View.VISIBLE);
                        continueButton.setVisibility(View.VISIBLE);
                      } else if (Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN) {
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
                      if (Config.DESTINATIONS_MODULE || Config.REASONS_MODULE) {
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
                      } else if (Config.SADL_MODULE
                        || Config.PHOTO_MODULE
                        || Config.PASSENGER_IN_MODULE
                        || Config.VAC_BARCODE_MODULE) {
                        // go to Extra form
                        Intent intent =
                            new Intent(CheckInVehicleActivity.this, ExtraActivity.class);
                        intent.putExtra("print_object", printObject.toString());
                        intent.putExtra("log_id", log_id);
                        intent.putExtra("override_checklist_slug", overrideChecklistSlug);
                        startActivity(intent);
                        finish();
                      } else if (Config.USER_INPUT_MODULE || Config.VOICE_NOTE_MODULE) {
                        // go to user input form
                        Intent intent =
                            new Intent(CheckInVehicleActivity.this, UserInputActivity.class);
                        intent.putExtra("log_id", log_id);
                        intent.putExtra("override_checklist_slug", overrideChecklistSlug);
                        intent.putExtra("print_object", printObject.toString());
                        startActivity(intent);
                        finish();
                      } else if (Config.VAC_TRAILER_IN_MODULE) {
                        Intent trailerIntent =
                            new Intent(CheckInVehicleActivity.this, CheckInTrailerActivity.class);
                        trailerIntent.putExtra("log_id", log_id);
                        trailerIntent.putExtra("override_checklist_slug", overrideChecklistSlug);
                        trailerIntent.putExtra("vehicle_registered", "no");
                        trailerIntent.putExtra("print_object", printObject.toString());
                        startActivity(trailerIntent);
                        finish();
                      } else if (Config.VAC_QUESTION_MODULE) {
                        // The question module goes to continueCheckIn, which opens a checklist
                        // only if logId is set and a slug is found.
                        continueCheckIn();
                      } else if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                        showWarning();
                      } else {
                        String dataMsg =
                            CheckInVehicleActivity.this.getString(R.string.check_in_success);
                        Util.accessEndActivity(
                            CheckInVehicleActivity.this, "vac", "success", dataMsg, printObject);
                      }
                    }
                  } else {
                    showError(CheckInVehicleActivity.this.getString(R.string.error_response));
                  }

                } catch (JSONException e) {
                  showError(CheckInVehicleActivity.this.getString(R.string.error_response));
                  Log.e(Config.TAG, "JSON Exception: " + e.getMessage());
                }
              }

              @Override
              public void onError(ANError error) {
                try {
                  // A null error body becomes "", which fails to parse. It therefore ends in the
                  // network error, as does any non-JSON body or a body without an "error" field.
                  JSONObject errorResponse = new JSONObject(error.getErrorBody() == null ? "" : error.getErrorBody());
                  String errorMessage = errorResponse.getString("error");
                  // A 401 ends the flow. An error text containing "ALLOW ACCESS - YES" becomes a
                  // warning that keeps printObject, and any other text becomes a denial. Other
                  // codes show the error and allow a retry.
                  if (error.getErrorCode() == 401) {
                    if (errorMessage.contains("ALLOW ACCESS - YES")) {
                      Util.accessEndActivity(
                          CheckInVehicleActivity.this,
                          "vac",
                          "warn",
                          CheckInVehicleActivity.this.getString(R.string.access_warning_prefix) + errorMessage,
                          printObject);
                    } else {
                      Util.accessEndActivity(
                          CheckInVehicleActivity.this, "vac", "error", errorMessage, null);
                    }
                  } else {
                    showError(errorMessage);
                  }
                } catch (JSONException e) {
                  showError(CheckInVehicleActivity.this.getString(R.string.error_network));
                  Log.e(Config.TAG, "JSON Exception: " + e.getMessage());
                }
              }
            });
  }

  /**
   * Proceeds to the next step after successful check-in.
   * This could be showing a success message or moving to a checklist.
   */
  public void proceedToNextStep() {
    // A checklist opens only when there is a checklist log ID, a checklist or pro licence, and
    // registered-vehicle checklists are enabled. Otherwise this ends with the warning or a success
    // message that uses the contact name and phone from the reply.
    if (!logId.isEmpty()
        && (Config.CHECKLIST_LICENSE || Config.CHECKLIST_PRO_LICENSE)
        && Config.VAC_REGISTERED_CHECKLIST) {
      Util.toastie(this, getString(R.string.opening_checklist));
      continueCheckIn();
    } else {
      if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
        showWarning();
      } else {
        String dataMsg =
            this.getApplicationContext().getString(R.string.check_in_success_contact, contactName, contactPhone);
        Util.accessEndActivity(this, "vac", "success", dataMsg, printObject);
      }
    }
  }

  /**
   * Continues the check-in process, potentially to a checklist screen
   * if conditions are met.
   */
  private void continueCheckIn() {

    // An empty logId skips the checklist entirely.
    if (!logId.isEmpty()) {
      // Random sampling: num runs from 1 to 1000. With random checklists on, values 1 to 499 skip
      // the checklist and 500 to 1000 open it, about half of check-ins.
      int num = (new Random().nextInt(1000)) + 1;
      int inSample = 1;
      if (Config.VAC_RANDOM_CHECKLIST && num < 500) {
        inSample = 0;
      }

      String slug = null;
      // The override wins when it holds real text. A null, an empty string or the literal "null"
      // falls back to the configured slug.
      if (null != overrideChecklistSlug && !overrideChecklistSlug.isEmpty() && !"null".equals(overrideChecklistSlug)) {
        slug = overrideChecklistSlug;
      } else {
        slug = Config.VAC_CHECKLIST_SLUG;
      }
      // A "0" log ID gets no checklist unless registered-vehicle checklists are enabled.
      if (logId.equals("0") && !Config.VAC_REGISTERED_CHECKLIST) slug = null;
      if (inSample != 0 && null != slug && !slug.isEmpty()) {
        Log.e(Config.TAG, "Trying inSample 2 " + logId);
        Intent intent = new Intent(this, SinglePageChecklistActivity.class);
        intent.putExtra("container", "VACin");
        // logId must be numeric here, because it is parsed as a long to become the checklist
        // instance ID.
        intent.putExtra("instanceId", Long.parseLong(logId));
        intent.putExtra("slug", slug);
        intent.putExtra("attached", true);
        intent.putExtra("resumed", false);
        intent.putExtra("print_object", printObject.toString());
        // The chosen slug is recorded for this inbound log before the checklist opens.
        Util.accessUpdateChecklistSlug("vac", logId, "in", slug);
        startActivity(intent);
        finish();
      } else if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
        showWarning();
      } else {
        String dataMsg = this.getString(R.string.check_in_complete);
        Util.accessEndActivity(this, "vac", "success", dataMsg, printObject);
      }
    } else {
      if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
        showWarning();
      } else {
        String dataMsg =
            CheckInVehicleActivity.this
                .getApplicationContext()
                .getString(R.string.check_in_success_contact, contactName, contactPhone);
        Util.accessEndActivity(this, "vac", "success", dataMsg, printObject);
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
    // Brings scan and cancel back so the user can retry or leave. Scan then starts a fresh PDF417
    // scan through onScanClick.
    Button scanButton = findViewById(R.id.btn_scan);
    Button cancelButton = findViewById(R.id.btn_cancel);
    scanButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    scanButton.setClickable(true);
    cancelButton.setClickable(true);
    ImageView closeImageView = findViewById(R.id.img_status);
    closeImageView.setImageResource(R.drawable.ic_error);

    statusText.setTextColor(Config.THEME.getDefault());
    statusText.setText(error);
    Config.THEME.setButtonState(this, continueButton, true);
  }

  /**
   * Clears the print object and displays a warning message.
   */
  private void showWarning() {
    // printObject is nulled before ending, so the warning screen gets no print data.
    printObject = null;
    Util.accessEndActivity(
        CheckInVehicleActivity.this,
        "vac",
        "warn",
        getString(R.string.warning_title) + "\n\n" + getString(R.string.warning_message),
        printObject);
  }

  /**
   * Updates the number of passengers for the current check-in log on the backend.
   * Called from the UI when the "Continue" button is clicked.
   */
  private void updatePassengers() {
    try {
      // Empty or non-numeric input, or a number beyond the int range, is caught: a toast appears
      // and nothing is posted.
      passengerCount = Integer.parseInt(passengersInput.getText().toString());
    } catch (Exception e) {
      Util.toastie(this, getString(R.string.error_invalid_passengers));
      return;
    }

    // Updates the inbound log held in logId, which is the reply's checklist_log_id.
    AndroidNetworking.post(Config.BASE_URL + "vac/update-registered-passengers")
        .addBodyParameter("imei", Config.IMEI)
        .addBodyParameter("log_id", logId)
        .addBodyParameter("direction", "in")
        .addBodyParameter("passengers", String.valueOf(passengerCount))
        .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
        .setPriority(Priority.HIGH)
        .build()
        .getAsJSONObject(
            new JSONObjectRequestListener() {
              @Override
              public void onResponse(JSONObject response) {
                // After a successful update the trailer scan takes priority; otherwise
                // proceedToNextStep decides between checklist and end screen.
                if (Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN) {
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
              public void onError(ANError error) {
                // A failure is only logged to file. The screen stays as it is, so the user can
                // press continue again.
                Util.logToFile(Config.TAG, "Error updating vac log: " + logId + " with passengers " + passengerCount);
              }
            });
  }
}
