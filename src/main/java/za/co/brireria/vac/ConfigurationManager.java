/*
 * Logs the device in to the configured server and loads the site licences and per-module settings
 * into the static fields of Config, which the rest of the app reads. getLicenses is the entry
 * point: inside a 24-hour window it rebuilds Config from the "AppPrefs" shared preferences;
 * otherwise it starts deviceLogin or passwordLogin. Both login calls end in handleLoginResponse.
 * That method clears the licence flags, sets them again from the "services" array, persists them,
 * and then starts one asynchronous config fetch per licensed module. Each fetch resets its
 * module's flags before setting new ones from a comma-separated "modules" string. Results arrive
 * on network callbacks in any order and are written straight into Config, so readers may see
 * partly updated state until every callback has run.
 */
package za.co.brireria.vac;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.controller.ChecklistCategoryController;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.controller.ChecklistGroupController;
import za.co.brireria.vac.controller.IncidentCategoryController;
import za.co.brireria.vac.controller.LocalityController;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.controller.PatrolScheduleController;
import za.co.brireria.vac.helper.JWT;
import za.co.brireria.vac.helper.MySharedPreference;
import za.co.brireria.vac.service.ForegroundService;
import za.co.brireria.vac.util.ConfigUtil;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.LoginMethodActivity;

/**
 * Holds one Context plus one shared-preferences editor so the instance methods can persist login
 * state. The static fetch and reset methods open their own "AppPrefs" editors, so a caller can use
 * them without creating an instance.
 */
public class ConfigurationManager {

	private final Context context;
	/**
	 * Always the private "AppPrefs" file. Every static method in this class opens that same file
	 * by name, so cached values and freshly fetched values share one store.
	 */
	SharedPreferences app_prefs;
	/**
	 * A single editor kept for the object's lifetime. deviceLogin's error callback and
	 * resetAndNavigateToLogin write through it, so a clear() on it affects later puts made on the
	 * same editor.
	 */
	SharedPreferences.Editor editor;
	
	public ConfigurationManager(Context context) {
		this.context = context;
		this.app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		this.editor = app_prefs.edit();
	}

	/**
	 *  Get all configurations as well as licenses
	 */
	public void getLicenses(String imeiSource, Boolean force) {
		// Debounce check - prevent rapid successive calls
		long currentTime = System.currentTimeMillis();
		// Example: if the last accepted call was at 10_000 ms, a call at 12_000 ms is dropped
		// because 12_000 < 13_000, while a call at 13_000 ms goes through. Zero means no call has
		// been accepted yet. The stamp lives in a static field, so the window applies across all
		// ConfigurationManager instances.
		if (Config.GET_LICENSES_DEBOUNCE != 0 && currentTime < Config.GET_LICENSES_DEBOUNCE + 3000) { // 3 second debounce
			Log.d(Config.TAG, "Debouncing license request");
			return;
		}
		// The stamp is written before the empty-source check below, so even a call that returns
		// early for an empty source starts a new 3-second window.
		Config.GET_LICENSES_DEBOUNCE = System.currentTimeMillis();
		
		// Written at the end of handleLoginResponse and also by deviceLogin's error path; 0 when
		// no login has ever finished, which makes the 24-hour test below fail.
		long final_time = app_prefs.getLong("last_license_update", 0);
		// An empty source means neither login path can run, so nothing is loaded and no
		// ENABLE_BUTTONS broadcast is sent.
		if (imeiSource.isEmpty()) {
			return;
		}

		// Copied into Config before any branch because both login requests send it as a Bearer
		// header, even when it is empty.
		Config.DEVICE_JWT = app_prefs.getString("jwt", "");
		// The cached path needs three things: a stored token, no force flag, and a last update
		// within 86_400_000 ms. For example, a last update at T allows cache use until T +
		// 86_400_000 inclusive. A stored value of "NOT_REGISTERED" from a failed device login also
		// counts as non-empty, so the cached path is taken until the window runs out or force is
		// set.
		if (!Config.DEVICE_JWT.isEmpty() && !force && (System.currentTimeMillis() <= 24 * 60 * 60 * 1000 + final_time)) {
			// Already logged in and less than 24 hrs have passed, no re-login required, pick up configuration from shared prefs

			Log.d(Config.TAG, "Last license checked recently, setting modules from shared prefs");
			// Only the identity, site, licence and staff-login fields are restored here. The
			// per-module settings fetched by getVacConfig and the others are not re-read on this
			// path. The two exceptions are the values startup code reads through
			// setChecklistConfiguration or the stored CLOCKING_CONFIG, PATROL_CONFIG and
			// VIDEO_CONFIG strings.
			Config.DEVICE_NAME = app_prefs.getString("device_name", "");
			Config.DEVICE_ID = app_prefs.getInt("device_id", 0);
			Config.CLIENT_NAME = Html.decode(app_prefs.getString("client", ""));
			Config.ORG_NAME = Html.decode(app_prefs.getString("organization", ""));
			Config.SITE_NAME = Html.decode(app_prefs.getString("site", ""));
			Config.SITE_LOGO = app_prefs.getString("site_logo", "");
			Config.SITE_ID = app_prefs.getInt("site_id", 0);
			Config.SITE_SLUG = app_prefs.getString("site_slug", "");
			Config.GPS_STAMP_PHOTOS = app_prefs.getBoolean("GPS_STAMP_PHOTOS", false);
			// The licences and staff logins stored by handleLoginResponse
			Config.ACCESS_LICENSE = app_prefs.getBoolean("ACCESS_LICENSE", false);
			Config.INCIDENTS_LICENSE = app_prefs.getBoolean("INCIDENTS_LICENSE", false);
			Config.CLOCKING_LICENSE = app_prefs.getBoolean("CLOCKING_LICENSE", false);
			Config.CLOCKING_PLUS_LICENSE = app_prefs.getBoolean("CLOCKING_PLUS_LICENSE", false);
			Config.CLOCKING_PRO_LICENSE = app_prefs.getBoolean("CLOCKING_PRO_LICENSE", false);
			Config.PATROL_LICENSE = app_prefs.getBoolean("PATROL_LICENSE", false);
			Config.PATROL_PLUS_LICENSE = app_prefs.getBoolean("PATROL_PLUS_LICENSE", false);
			Config.PATROL_PRO_LICENSE = app_prefs.getBoolean("PATROL_PRO_LICENSE", false);
			Config.PANIC_LICENSE = app_prefs.getBoolean("PANIC_LICENSE", false);
			Config.CHECKLIST_LICENSE = app_prefs.getBoolean("CHECKLIST_LICENSE", false);
			Config.CHECKLIST_PRO_LICENSE = app_prefs.getBoolean("CHECKLIST_PRO_LICENSE", false);
			Config.QUESTIONS_LICENSE = app_prefs.getBoolean("QUESTIONS_LICENSE", false);
			// The preference key for this flag is "LOCATE_LICENSE", not "TRACK_LICENSE";
			// resetLicenses and handleLoginResponse use the same key.
			Config.TRACK_LICENSE = app_prefs.getBoolean("LOCATE_LICENSE", false);
			Config.VIDEO_LICENSE = app_prefs.getBoolean("VIDEO_LICENSE", false);
			Config.STAFF_MODULE_GUARD_PATROL = app_prefs.getBoolean("staff_module_guard_patrol", false);
			Config.STAFF_MODULE_CHECKLIST = app_prefs.getBoolean("staff_module_checklist", false);
			Config.STAFF_MODULE_INCIDENT = app_prefs.getBoolean("staff_module_incident", false);
			Config.STAFF_MODULE_ACCESS_PAC = app_prefs.getBoolean("staff_module_access_pac", false);
			Config.STAFF_MODULE_ACCESS_VAC = app_prefs.getBoolean("staff_module_access_vac", false);
			// The default "[]" gives an empty printer list when nothing was ever stored. If the
			// stored text fails to parse, SITE_PRINTERS is replaced with an empty array instead of
			// keeping an earlier value.
			try {
				ConfigUtil.processPrinterConfig(app_prefs.getString("site_printers", "[]"));
			} catch (JSONException e) {
				Log.e(Config.TAG, "Error parsing site printers from shared preferences: " + e.getMessage());
				Config.SITE_PRINTERS = new JSONArray();
			}

			// Broadcast so the buttons get enabled
			Intent i = new Intent();
			// The intent is limited to this app's own package, so only its receivers get it. This
			// path sends it at once, while the login path waits 1 second.
			i.setAction("za.co.brireria.vac.ENABLE_BUTTONS");
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			
		} else if (imeiSource.equals("device")) {
			// No current login for device, log in with the device IMEI
			deviceLogin();
		} else if (imeiSource.equals("password")) {
			// Log in with the stored IMEI and password
			Config.IMEI = app_prefs.getString("loginIMEI", "");
			// Both the IMEI and the password come from preferences, not from the caller. The IMEI
			// is also copied into Config.IMEI, which the later config URLs append as a query
			// parameter.
			String password = app_prefs.getString("loginPassword", "");
			// If either stored credential is empty, the login-method screen opens instead of a
			// network call, and no ENABLE_BUTTONS broadcast is sent from here.
			if (!Config.IMEI.isEmpty() && !password.isEmpty()) {
				passwordLogin(Config.IMEI, password);
			}else{
				// Started from whatever Context was passed in. When that context is not an
				// Activity, Android requires FLAG_ACTIVITY_NEW_TASK, and this intent does not set
				// it.
				Intent loginType = new Intent(context, LoginMethodActivity.class);
				context.startActivity(loginType);
			}
		}
	}

	/**
	 * Get People Access configuration modules
	 */
	static void getPacConfig() {
		// Uses Config.IMEI and Config.DEVICE_JWT as they are when the request is built. It is
		// called from handleLoginResponse after the JWT has been updated. Any other caller must
		// make sure both are already set.
		AndroidNetworking.get(Config.BASE_URL + "pac/site_config.json?imei=" + Config.IMEI)
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.i(Config.TAG, "PAC modules: " + response.toString());
					// A missing "modules" key throws before the reset below runs, so a malformed
					// response leaves the previous PAC flags unchanged.
					String modules = response.getString("modules");
					// Start resetting the global constants to default state

					resetPACConfig();

					// Each flag is switched on by a case-insensitive substring test on the raw
					// modules text. A key that is a prefix of a longer one, such as "Registered"
					// within "RegisteredRequiresChecklist", therefore also matches when only the
					// longer entry is present.
					if (modules.toLowerCase().contains("Identification".toLowerCase())) {
						Config.PAC_ID_MODULE = true;
					}
					if (modules.toLowerCase().contains("Text Note".toLowerCase())) {
						Config.PAC_TEXT_MODULE = true;
					}
					if (modules.toLowerCase().contains("Exit Note".toLowerCase())) {
						Config.PAC_CHECKOUT_NOTES = true;
					}
					if (modules.toLowerCase().contains("Barcode".toLowerCase())) {
						Config.PAC_BARCODE_MODULE = true;
					}
					if (modules.toLowerCase().contains("Voice Note".toLowerCase())) {
						Config.PAC_VOICE_MODULE = true;
					}
					// Check-out is also forced on when CUSTOM_MODULE is "CIT". CUSTOM_MODULE is
					// set by the VAC callback, so the result depends on which of the two responses
					// arrives first; getVacConfig also sets this flag itself in its CIT branch.
					if (modules.toLowerCase().contains("Check Out".toLowerCase()) || "CIT".equals(Config.CUSTOM_MODULE)) {
						Config.PAC_CHECKOUT_MODULE = true;
					}
					if (modules.toLowerCase().contains("PhotoOnExit".toLowerCase())) {
						Config.PAC_CHECKOUT_PHOTOS = true;
					}
					if (modules.toLowerCase().contains("Registered".toLowerCase())) {
						Config.PAC_REGISTERED = true;
					}
					if (modules.toLowerCase().contains("ManualIDSADL".toLowerCase())) {
						Config.PAC_MANUAL_ID_INPUT = true;
					}
					if (modules.toLowerCase().contains("ManualPassport".toLowerCase())) {
						Config.PAC_MANUAL_PASSPORT_INPUT = true;
					}
					if(modules.toLowerCase().contains("RandomizeChecklist".toLowerCase())){
						Config.PAC_RANDOM_CHECKLIST = true;
					}
					if (modules.toLowerCase().contains("RegisteredRequiresChecklist".toLowerCase())) {
						Config.PAC_REGISTERED_CHECKLIST = true;
					}
					if (modules.toLowerCase().contains("RequiresRegistration".toLowerCase())) {
						Config.PAC_REQUIRES_REGISTRATION = true;
					}
					if(modules.toLowerCase().contains("Questions".toLowerCase())){
						Config.PAC_QUESTION_MODULE = true;
						// Example: for modules "Photo,QuestionsSlug:gate-in,Text", the text after
						// the 14-character prefix is "gate-in,Text", and cutting at the first
						// comma leaves "gate-in". The slug must be the last thing in its entry,
						// because everything up to the next comma is taken.
						int slug_start = modules.indexOf("QuestionsSlug:");
						slug_start += "QuestionsSlug:".length();
						Config.PAC_CHECKLIST_SLUG = modules.substring(slug_start);
						if (Config.PAC_CHECKLIST_SLUG.contains(","))
							Config.PAC_CHECKLIST_SLUG = Config.PAC_CHECKLIST_SLUG.substring(0, Config.PAC_CHECKLIST_SLUG.indexOf(","));
						Log.d(Config.TAG, "PAC Questions: " + Config.PAC_CHECKLIST_SLUG);
					}
					if(modules.toLowerCase().contains("ChecklistExit".toLowerCase())){
						Config.PAC_CO_QUESTION_MODULE = true;
						int slug_start = modules.indexOf("ChecklistExitSlug:");
						slug_start += "ChecklistExitSlug:".length();
						Config.PAC_CO_CHECKLIST_SLUG = modules.substring(slug_start);
						if (Config.PAC_CO_CHECKLIST_SLUG.contains(","))
							Config.PAC_CO_CHECKLIST_SLUG = Config.PAC_CO_CHECKLIST_SLUG.substring(0, Config.PAC_CO_CHECKLIST_SLUG.indexOf(","));
						Log.d(Config.TAG, "PAC Checkout Questions: " + Config.PAC_CO_CHECKLIST_SLUG);
					}
					if (modules.toLowerCase().contains("TextNoteMandatory".toLowerCase())) {
						Config.PAC_TEXT_NOTE_MANDATORY = true;
					}
					if (modules.toLowerCase().contains("UseBiometrics".toLowerCase())) {
						Config.PAC_USE_BIOMETRICS = true;
					}
					if (modules.toLowerCase().contains("UseVisitorCodes".toLowerCase())) {
						Config.PAC_VISITOR_CODES = true;
					}
					if (modules.toLowerCase().contains("UseEstateCodes".toLowerCase())) {
						Config.PAC_ESTATE_VISITOR_CODES = true;
					}
					if (modules.toLowerCase().contains("UseCampusCodes".toLowerCase())) {
						Config.PAC_CAMPUS_VISITOR_CODES = true;
					}
					if(modules.toLowerCase().contains("RequireSuccessfulChecklist".toLowerCase())){
						Config.PAC_REQUIRE_SUCCESSFUL_CHECKLIST = true;
					}
					// Unlike the tests above, this one is case-sensitive. It also needs a
					// top-level "CustomLabelMessage" string; if that key is missing, the
					// JSONException ends the remaining parsing.
					if(modules.contains("CustomLabel")){
						Config.PAC_CUSTOM_LABEL_HEADER_ENABLED = true;
						Config.PAC_CUSTOM_LABEL_HEADER = response.getString("CustomLabelMessage");
						Log.d(Config.TAG, "CustomLabelMessage Msg pac: " + Config.PAC_CUSTOM_LABEL_HEADER);
					}

				} catch (JSONException e) {
					Log.e(Config.TAG, "Could not parse PEOPLE access configuration: " + e.getMessage(), e);
				}
			}

			@Override
			public void onError(ANError error) {
				Log.e(Config.TAG, "Could not get PEOPLE access configuration");
				Config.HAS_ERROR = "Can't get people access configuration";
				// A code of 0 means no HTTP response was received, so there is no body worth
				// logging. In both cases HAS_ERROR has already been set to a readable message.
				if (error.getErrorCode() != 0) {
					Log.e(Config.TAG, "PAC Config errorCode : " + error.getErrorCode());
					Log.e(Config.TAG, "PAC Config errorBody : " + error.getErrorBody());
					Log.e(Config.TAG, "PAC Config errorDetail : " + error.getErrorDetail());
				} else {
					Log.e(Config.TAG, "PAC Config errorDetail : " + error.getErrorDetail());
				}
			}
		});
	}

	/**
	 * Get Vehicle Access configuration
	 */
	static void getVacConfig(Context context) {
		// Loads the vehicle-access modules and the gate/door device lists for this device. Like
		// the PAC fetch, it reads Config.IMEI and Config.DEVICE_JWT at call time.
		String url = Config.BASE_URL + "vac/site_config.json?imei=" + Config.IMEI;
		
		AndroidNetworking.get(url)
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(Config.TAG, "VAC modules: " + response.toString());

				try {
					// The reset runs before the modules key is read, so here a response without
					// "modules" leaves all VAC flags false. It also clears CUSTOM_MODULE and
					// VAC_CUSTOM_MODULE, which the custom-module block below sets again.
					resetVACConfig();
					Log.i(Config.TAG, response.toString());
					String modules = response.getString("modules");

					// "gates" holds a JSON object encoded as a string. When the key is missing or
					// the string is empty, all device arrays and the SITE_HAS_* flags keep their
					// values from the previous load.
					if (response.has("gates")) {
						String gates = response.getString("gates");
						if (!gates.isEmpty()) {
							JSONObject gatesObj = new JSONObject(gates);

							// Device matching compares strings, so the IDs in "checkedDeviceIds"
							// must be JSON strings or numbers that getString renders the same way.
							// DEVICE_ID is 0 until it has been read from the JWT or from
							// preferences.
							String deviceIdString = String.valueOf(Config.DEVICE_ID);
							Log.d(Config.TAG, "Device ID: " + deviceIdString + " from config, checking gates permission...");

							// Clear shelly and gallagher device arrays

							Config.PAC_GALLAGHER_DOORS = new JSONArray();
							Config.PAC_SHELLY_GATE_TRIGGERS = new JSONArray();
							Config.VAC_GALLAGHER_DOORS = new JSONArray();
							Config.VAC_SHELLY_GATE_TRIGGERS = new JSONArray();

							// Reset site level boolean
							Config.SITE_HAS_PAC_SHELLY_GATE_TRIGGERS = false;
							// These flags become true only further down, and only when at least
							// one entry passes the filters for that module.
							Config.SITE_HAS_VAC_SHELLY_GATE_TRIGGERS = false;
							Config.SITE_HAS_PAC_GALLAGHER_DOORS = false;
							Config.SITE_HAS_VAC_GALLAGHER_DOORS = false;

							// The MQTT broker that the Shelly gate relays listen on
							Config.MQTT_SERVER = gatesObj.optString("mqttServer", "");
							// optString with an empty default lets a gates object without broker
							// settings still load its device lists; the MQTT fields just become
							// empty strings.
							Config.MQTT_USER = gatesObj.optString("mqttUser", "");
							Config.MQTT_PASSWORD = gatesObj.optString("mqttPassword", "");

							// Filtering rules for each gate-trigger entry: with
							// "checkedDeviceIds", the entry counts only if this device's ID is
							// listed. Its "modules" array then decides VAC and/or PAC, and without
							// that array it goes to both. Without "checkedDeviceIds", every device
							// gets it, again split by "modules" or given to both.
							if (gatesObj.has("shellyDevices")) {
								JSONArray shellyDevices = gatesObj.getJSONArray("shellyDevices");
								JSONArray allowedVacShellyDevices = new JSONArray();
								JSONArray allowedPacShellyDevices = new JSONArray();

								// With an empty array both allowed lists stay empty, so the
								// cleared arrays and false flags set above remain.
								if (shellyDevices.length() > 0) {
									for (int shellyIndex = 0; shellyIndex < shellyDevices.length(); shellyIndex++) {
										JSONObject shellyDevice = shellyDevices.getJSONObject(shellyIndex);

										// Example: entry
										// {"checkedDeviceIds":["7","9"],"modules":["PAC"]} with
										// DEVICE_ID 9 ends up only in the PAC list. With DEVICE_ID
										// 8 it ends up in neither list.
										if (shellyDevice.has("checkedDeviceIds")) {
											JSONArray checkedDevices = shellyDevice.getJSONArray("checkedDeviceIds");

											for (int checkedIndex = 0; checkedIndex < checkedDevices.length(); checkedIndex++) {
												// At most one match is needed: the break below stops
												// the scan, so a duplicated ID cannot add the same
												// entry twice.
												if (checkedDevices.getString(checkedIndex).equals(deviceIdString)) {

													// Module names are compared ignoring case. Names
													// other than VAC and PAC are ignored, so an entry
													// whose "modules" lists neither ends up in no list.
													if(shellyDevice.has("modules")) {
														JSONArray access_modules = shellyDevice.getJSONArray("modules");
														for(int moduleIndex = 0; moduleIndex < access_modules.length(); moduleIndex++) {
															if(access_modules.getString(moduleIndex).equalsIgnoreCase("VAC")) {
																allowedVacShellyDevices.put(shellyDevice);
															}
															if(access_modules.getString(moduleIndex).equalsIgnoreCase("PAC")) {
																allowedPacShellyDevices.put(shellyDevice);
															}
														}
													}else {
														// A matched entry with no "modules" key may open
														// gates for both access types.
														allowedVacShellyDevices.put(shellyDevice);
														allowedPacShellyDevices.put(shellyDevice);
													}
													// Only the inner ID loop is left; the outer loop
													// moves on to the next device entry.
													break; // Break the checked ones loop
												}
											}
										}else if(shellyDevice.has("modules")){
											// Entries not restricted to particular devices apply
											// to every device and are split only by their module
											// list.
											JSONArray access_modules = shellyDevice.getJSONArray("modules");
											for(int moduleIndex = 0; moduleIndex < access_modules.length(); moduleIndex++) {
												if(access_modules.getString(moduleIndex).equalsIgnoreCase("VAC")) {
													allowedVacShellyDevices.put(shellyDevice);
												}
												if(access_modules.getString(moduleIndex).equalsIgnoreCase("PAC")) {
													allowedPacShellyDevices.put(shellyDevice);
												}
											}
										} else {
											// An entry with neither key applies to every device
											// and to both modules.
											allowedVacShellyDevices.put(shellyDevice);
											allowedPacShellyDevices.put(shellyDevice);

										}
									}

									// The new list replaces the cleared array only when it has
									// entries; otherwise the empty array from the reset above
									// stays in place.
									if (allowedVacShellyDevices.length() > 0) {
										Config.VAC_SHELLY_GATE_TRIGGERS = allowedVacShellyDevices;
										Config.SITE_HAS_VAC_SHELLY_GATE_TRIGGERS = true;
										Log.d(Config.TAG, "VAC Shelly devices allowed: " + Config.VAC_SHELLY_GATE_TRIGGERS);
									}

									if(allowedPacShellyDevices.length() > 0){
										Config.PAC_SHELLY_GATE_TRIGGERS = allowedPacShellyDevices;
										Config.SITE_HAS_PAC_SHELLY_GATE_TRIGGERS = true;
										Log.d(Config.TAG, "PAC Shelly devices allowed: " + Config.PAC_SHELLY_GATE_TRIGGERS);
									}
								}
							}

							// Door devices follow exactly the same device-ID and module rules as
							// the gate triggers above, writing to the *_GALLAGHER_DOORS lists and
							// their site flags.
							if (gatesObj.has("gallagherDoors")) {
								JSONArray gallagherDevices = gatesObj.getJSONArray("gallagherDoors");
								JSONArray allowedVacDoorDevices = new JSONArray();
								JSONArray allowedPacDoorDevices = new JSONArray();

								if (gallagherDevices.length() > 0) {
									for (int gallagherIndex = 0; gallagherIndex < gallagherDevices.length(); gallagherIndex++) {
										Log.d(Config.TAG, "Checking Shelly device: " + gallagherIndex);
										JSONObject gallagherDevice = gallagherDevices.getJSONObject(gallagherIndex);

										// Example: an entry with no "checkedDeviceIds" and
										// "modules":["vac","pac"] matches both names ignoring
										// case, so it is added to both door lists for every
										// device.
										if (gallagherDevice.has("checkedDeviceIds")) {
											JSONArray checkedDevices = gallagherDevice.getJSONArray("checkedDeviceIds");

											for (int checkedIndex = 0; checkedIndex < checkedDevices.length(); checkedIndex++) {
												if (checkedDevices.getString(checkedIndex).equals(deviceIdString)) {
													if(gallagherDevice.has("modules")) {
														JSONArray access_modules = gallagherDevice.getJSONArray("modules");
														for(int moduleIndex = 0; moduleIndex < access_modules.length(); moduleIndex++) {
															if(access_modules.getString(moduleIndex).equalsIgnoreCase("VAC")) {
																allowedVacDoorDevices.put(gallagherDevice);
															}
															if(access_modules.getString(moduleIndex).equalsIgnoreCase("PAC")) {
																allowedPacDoorDevices.put(gallagherDevice);
															}
														}
													}else {
														allowedVacDoorDevices.put(gallagherDevice);
														allowedPacDoorDevices.put(gallagherDevice);
													}
													break; // Break the checked ones loop
												}
											}
										} else if(gallagherDevice.has("modules")){
											JSONArray access_modules = gallagherDevice.getJSONArray("modules");
											for(int moduleIndex = 0; moduleIndex < access_modules.length(); moduleIndex++) {
												if(access_modules.getString(moduleIndex).equalsIgnoreCase("VAC")) {
													allowedVacDoorDevices.put(gallagherDevice);
												}
												if(access_modules.getString(moduleIndex).equalsIgnoreCase("PAC")) {
													allowedPacDoorDevices.put(gallagherDevice);
												}
											}
										} else {
											allowedVacDoorDevices.put(gallagherDevice);
											allowedPacDoorDevices.put(gallagherDevice);
										}
									}

									// As with gate triggers, a module's door list and flag are set
									// only when at least one entry passed the filters.
									if (allowedVacDoorDevices.length() > 0) {
										Config.VAC_GALLAGHER_DOORS = allowedVacDoorDevices;
										Config.SITE_HAS_VAC_GALLAGHER_DOORS = true;
										Log.d(Config.TAG, "VAC gallagher doors allowed: " + Config.VAC_GALLAGHER_DOORS);
									}

									if(allowedPacDoorDevices.length() > 0) {
										Config.PAC_GALLAGHER_DOORS = allowedPacDoorDevices;
										Config.SITE_HAS_PAC_GALLAGHER_DOORS = true;
										Log.d(Config.TAG, "PAC gallagher devices allowed: " + Config.PAC_GALLAGHER_DOORS);
									}
								}
							}
						}
					}

					Log.d("Scan Test", "VAC modules: " + modules);
					List<String> moduleList;
					// The list holds the exact comma-separated parts, so the tests below need an
					// exact, case-sensitive entry. A single entry with no comma still becomes a
					// one-element list. Any spaces around commas stay part of the entries, so
					// "Photo, Text" yields "Photo" and " Text", and " Text" does not match "Text".
					if (modules.contains(",")) {
						moduleList = new ArrayList<>(Arrays.asList(modules.split(",")));
					} else {
						moduleList = new ArrayList<>(Arrays.asList(modules));
					}
					// Because list membership is exact, "Photo" does not match "Exit Photo" and
					// "Barcode" does not match "Exit Barcode". Each of these pairs sets its own
					// flag.
					if (moduleList.contains("SADL")) {
						Config.SADL_MODULE = true;
					}
					// The required variants also turn on the base scanning module, so a site that
					// lists only "RequiredSADLIn" still gets SADL scanning.
					if (moduleList.contains("RequiredSADLIn")) {
						Config.SADL_MODULE = true;
						Config.VAC_REQUIRE_DRIVERS_LICENSE = true;
					}
					if(moduleList.contains("DriverFirst")){
						Config.VAC_SCAN_DRIVER_FIRST = true;
					}
					if (moduleList.contains("SADL Out")) {
						Config.SADL_OUT_MODULE = true;
					}
					if (moduleList.contains("RequiredSADLOut")) {
						Config.SADL_OUT_MODULE = true;
						Config.VAC_REQUIRE_DRIVERS_LICENSE_OUT = true;
					}
					if (moduleList.contains("Photo")) {
						Config.PHOTO_MODULE = true;
					}
					if (moduleList.contains("Text")) {
						Config.USER_INPUT_MODULE = true;
					}
					if (moduleList.contains("Voice Note")) {
						Config.VOICE_NOTE_MODULE = true;
					}
					if (moduleList.contains("Exit Note")) {
						Config.VAC_NOTES_OUT_MODULE = true;
					}
					if (moduleList.contains("Barcode")) {
						Config.VAC_BARCODE_MODULE = true;
					}
					if (moduleList.contains("Exit Barcode")) {
						Config.VAC_BARCODE_OUT_MODULE = true;
					}
					if (moduleList.contains("Passengers In")) {
						Config.PASSENGER_IN_MODULE = true;
					}
					if (moduleList.contains("Passengers Out")) {
						Config.PASSENGER_OUT_MODULE = true;
					}
					// This flag is set explicitly in both branches, though resetVACConfig does not
					// clear it; either way it always matches the current response.
					if(moduleList.contains("ScanPassengers")){
						Config.VAC_SCAN_PASSENGERS_IN = true;
					}else{
						Config.VAC_SCAN_PASSENGERS_IN = false;
					}
					if (moduleList.contains("Exit Photo")) {
						Config.EXIT_PHOTO_MODULE = true;
					}
					if (moduleList.contains("Destinations")) {
						Config.DESTINATIONS_MODULE = true;
					}
					if (moduleList.contains("Reasons")) {
						Config.REASONS_MODULE = true;
					}
					if(moduleList.contains("RandomizeChecklist")){
						Config.VAC_RANDOM_CHECKLIST = true;
					}
					if(moduleList.contains("RegisteredRequiresChecklist")){
						Config.VAC_REGISTERED_CHECKLIST = true;
					}
					if(moduleList.contains("RequirePassengerRegistration")){
						Config.VAC_REGISTERED_REQUIRES_PASSENGERS = true;
					}
					if(moduleList.contains("RequiresRegistration")){
						Config.VAC_REQUIRES_REGISTRATION = true;
					}
					if(moduleList.contains("RequiresRegisteredDriver")){
						Config.VAC_REQUIRES_REG_DRIVER = true;
					}
					if(moduleList.contains("ManualInput")){
						Config.VAC_MANUAL_VEHICLE_INPUT = true;
					}
					if(moduleList.contains("ManualIDSADL")){
						Config.VAC_MANUAL_ID_INPUT = true;
					}
					if(moduleList.contains("TrailerCheckIn")){
						Config.VAC_TRAILER_IN_MODULE = true;
					}
					if(moduleList.contains("TrailerCheckOut")){
						Config.VAC_TRAILER_OUT_MODULE = true;
					}
					if (moduleList.contains("RequiresRegisteredTrailerScanEntry")) {
						Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN = true;
					}
					if (moduleList.contains("RequiresRegisteredTrailerScanExit")) {
						Config.VAC_REGISTERED_REQUIRES_TRAILER_EXIT_SCAN = true;
					}
					if(moduleList.contains("ManualPassport")){
						Config.VAC_MANUAL_PASSPORT_INPUT = true;
					}
					if (moduleList.contains("TextNoteMandatory")) {
						Config.VAC_TEXT_NOTE_MANDATORY = true;
					}
					// This test runs on the raw string instead of the list, because the slug entry
					// has the form "QuestionsSlug:<slug>" and is not an exact "Questions" element.
					// Example: "QuestionsSlug:veh-in,Photo" gives slug "veh-in".
					if (modules.contains("Questions")) {
						Config.VAC_QUESTION_MODULE = true;
						int slug_start = modules.indexOf("QuestionsSlug:");
						slug_start += "QuestionsSlug:".length();
						Config.VAC_CHECKLIST_SLUG = modules.substring(slug_start);
						if (Config.VAC_CHECKLIST_SLUG.contains(","))
							Config.VAC_CHECKLIST_SLUG = Config.VAC_CHECKLIST_SLUG.substring(0, Config.VAC_CHECKLIST_SLUG.indexOf(","));
						Log.d(Config.TAG, "VAC Questions: " + Config.VAC_CHECKLIST_SLUG);
					}
					// Needs an exact "ChecklistExit" element in addition to the
					// "ChecklistExitSlug:<slug>" entry; the slug is cut at the next comma, the
					// same way as for the entry checklist.
					if(moduleList.contains("ChecklistExit")){
						Config.VAC_CO_QUESTION_MODULE = true;
						int slug_start = modules.indexOf("ChecklistExitSlug:");
						slug_start += "ChecklistExitSlug:".length();
						Config.VAC_CO_CHECKLIST_SLUG = modules.substring(slug_start);
						if (Config.VAC_CO_CHECKLIST_SLUG.contains(","))
							Config.VAC_CO_CHECKLIST_SLUG = Config.VAC_CO_CHECKLIST_SLUG.substring(0, Config.VAC_CO_CHECKLIST_SLUG.indexOf(","));
						Log.d(Config.TAG, "VAC CO Questions: " + Config.VAC_CO_CHECKLIST_SLUG);
					}
					// The message text comes from a separate top-level "DisclaimerMessage" key. If
					// it is missing, the JSONException stops the rest of this callback, so the
					// later flags (custom module, photo quality, biometrics, codes) are not set.
					if(moduleList.contains("Disclaimer")){
						Config.VAC_DISCLAIMER_IN = true;
						Config.VAC_DISCLAIMER_IN_MESSAGE = response.getString("DisclaimerMessage");
						Log.d(Config.TAG, "Disclaimer Msg: " + Config.VAC_DISCLAIMER_IN_MESSAGE);
					}
					if(moduleList.contains("CustomLabel")){
						Config.VAC_CUSTOM_LABEL_HEADER_ENABLED = true;
						Config.VAC_CUSTOM_LABEL_HEADER = response.getString("CustomLabelMessage");
						Log.d(Config.TAG, "CustomLabelMessage Msg vac: " + Config.VAC_CUSTOM_LABEL_HEADER);
					}
					// Example: "Photo,CustomModule:CIT" gives VAC_CUSTOM_MODULE "CIT". Only the
					// values "CIT" and "Africa" have effects here; any other value is stored in
					// VAC_CUSTOM_MODULE but changes nothing else.
					if (modules.toLowerCase().contains("CustomModule".toLowerCase())) {
						int slug_start = modules.indexOf("CustomModule:");
						slug_start += "CustomModule:".length();
						Config.VAC_CUSTOM_MODULE = modules.substring(slug_start);
						if (Config.VAC_CUSTOM_MODULE.contains(","))
							Config.VAC_CUSTOM_MODULE = Config.VAC_CUSTOM_MODULE.substring(0, Config.VAC_CUSTOM_MODULE.indexOf(","));
						// CIT forces PAC check-out and registration on, and requires biometrics
						// when the device has a fingerprint reader. These writes can be undone by
						// resetPACConfig if the PAC response is handled after this one.
						if ("CIT".equals(Config.VAC_CUSTOM_MODULE)) {
							Config.CUSTOM_MODULE = "CIT";

							// Override some config properties
							Config.PAC_CHECKOUT_MODULE = true;
							// The custom module is persisted so it survives a restart. An editor
							// on the same "AppPrefs" file is used, so the stored value sits beside
							// the login data.
							SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = app_prefs.edit();
							editor.putString("CUSTOM_MODULE", "CIT");
							editor.apply();

							Config.PAC_REQUIRES_REGISTRATION = true;

							if (Config.HAS_FINGERPRINT_READER) {
								Config.PAC_REQUIRES_BIOMETRIC = true;
							}

						}else if ("Africa".equals(Config.VAC_CUSTOM_MODULE)) {
							// "Africa" only persists its name and turns on manual vehicle entry,
							// overriding the absence of "ManualInput".
							Config.CUSTOM_MODULE = "Africa";
							SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = app_prefs.edit();
							editor.putString("CUSTOM_MODULE", "Africa");
							editor.apply();

							// Special override to allow users to put in vehicle info manually.
							Config.VAC_MANUAL_VEHICLE_INPUT = true;
						}
					} else {

						// A response with no custom module stores an empty string, so a module
						// persisted earlier does not carry over.
						SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = app_prefs.edit();
						editor.putString("CUSTOM_MODULE", "");
						editor.apply();
					}
					if (moduleList.contains("TextNoteMandatory")) {
						Config.VAC_TEXT_NOTE_MANDATORY = true;
					}

					// The first match wins in the order HIGH, MEDIUM, LOW. If none is listed,
					// PHOTO_QUALITY is left unchanged, because resetVACConfig does not reset it.
					if (moduleList.contains("Photo Quality HIGH")) {
						Config.PHOTO_QUALITY = Config.PHOTO_QUALITY_HIGH;
					} else if (moduleList.contains("Photo Quality MEDIUM")) {
						Config.PHOTO_QUALITY = Config.PHOTO_QUALITY_MEDIUM;
					} else if (moduleList.contains("Photo Quality LOW")) {
						Config.PHOTO_QUALITY = Config.PHOTO_QUALITY_LOW;
					}
					if (moduleList.contains("UseBiometrics")) {
						Config.VAC_USE_BIOMETRICS = true;
					}
					if(moduleList.contains("UseVisitorCodes")) {
						Config.VAC_VISITOR_CODES = true;
					}
					if(moduleList.contains("UseEstateCodes")) {
						Config.VAC_ESTATE_VISITOR_CODES = true;
					}
					if(moduleList.contains("UseCampusCodes")) {
						Config.VAC_CAMPUS_VISITOR_CODES = true;
					}
					if(moduleList.contains("RequireSuccessfulChecklist")) {
						Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST = true;
					}
				} catch (JSONException e) {
					// Flags set before the failing key stay set, and the ones after it keep the
					// false values from resetVACConfig.
					Log.e(Config.TAG, "Could not parse VAC configuration: " + e.getMessage(), e);
				}
			}

			@Override
			public void onError(ANError error) {
				Log.e(Config.TAG, "Could not get VEHICLE access configuration");
				Config.HAS_ERROR = "Can't get vehicle access configuration";
				if (error.getErrorCode() != 0) {
					Log.e(Config.TAG, "VAC Config errorCode : " + error.getErrorCode());
					Log.e(Config.TAG, "VAC Config errorBody : " + error.getErrorBody());
					Log.e(Config.TAG, "VAC Config errorDetail : " + error.getErrorDetail());
				} else {
					Log.e(Config.TAG, "VAC Config errorDetail : " + error.getErrorDetail());
				}
			}
		});
	}

	/**
	 * Get Clocking modules
	 */
	static void getClockingConfig(Context context) {
		// Fetches the clocking modules string, persists it as CLOCKING_CONFIG and applies it
		// through setClockingConfig. Startup code can pass the stored string to the same method
		// without a network call.
		AndroidNetworking.get(Config.BASE_URL + "clocking/site_config.json?imei=" + Config.IMEI)
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(Config.TAG, "CLOCKING CONFIG: " + response.toString());
				try {
					// Read first so that a response without "modules" leaves both the stored
					// string and the in-memory flags unchanged.
					String modules = response.getString("modules");

					// The reset must come before setClockingConfig, because that method only
					// switches flags on; without the reset, options the server removed would stay
					// enabled.
					resetClockingConfig();
					SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = app_prefs.edit();
					// apply() writes in the background. Because the in-memory flags are set right
					// after, they are in effect before the write reaches disk.
					editor.putString("CLOCKING_CONFIG", modules);
					editor.apply();
					setClockingConfig(modules);

				} catch (JSONException e) {
					Log.e(Config.TAG, "Could not parse Clocking configuration: " + e.getMessage(), e);
				}
			}

			@Override
			public void onError(ANError error) {
				Log.e(Config.TAG, "Could not get Clocking configuration");
				Config.HAS_ERROR = "Can't get clocking configuration";
				if (error.getErrorCode() != 0) {
					Log.e(Config.TAG, "CLOCKING Config errorCode : " + error.getErrorCode());
					Log.e(Config.TAG, "CLOCKING Config errorBody : " + error.getErrorBody());
					Log.e(Config.TAG, "CLOCKING Config errorDetail : " + error.getErrorDetail());
				} else {
					Log.e(Config.TAG, "CLOCKING Config errorDetail : " + error.getErrorDetail());
				}
			}
		});
	}

	/**
	 * Get details of checklist configuration modules
	 */
	static void getChecklistConfigurationModules(Context context) {
		// Runs only for checklist licences. The flags are written both to Config and to
		// preferences, so setChecklistConfiguration can rebuild them at the next start without
		// this request.
		AndroidNetworking.get(Config.BASE_URL + "checklist/site_config.json?imei=" + Config.IMEI)
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(Config.TAG, response.toString());
				try {
					String modules = response.getString("modules");

					// Writes false for every checklist key in memory and in preferences, through
					// its own editor, before this callback's editor adds the true values.
					resetChecklistConfig(context);
					SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = app_prefs.edit();

					// Every option uses the same case-insensitive substring test on the raw
					// modules text, so option names may appear anywhere in any case.
					if (modules.toLowerCase().contains("AllowModeration".toLowerCase())) {
						Config.CHECKLIST_MODERATION = true;
						editor.putBoolean("CHECKLIST_MODERATION", true);
					}
					if (modules.toLowerCase().contains("AllowSaveChecklist".toLowerCase())) {
						Config.CHECKLIST_ALLOW_SAVING = true;
						editor.putBoolean("CHECKLIST_ALLOW_SAVING", true);
					}
					if (modules.toLowerCase().contains("ScanNFC".toLowerCase())) {
						Config.CHECKLIST_SCAN_NFC = true;
						editor.putBoolean("CHECKLIST_SCAN_NFC", true);
					}
					if (modules.toLowerCase().contains("ScanBarcode".toLowerCase())) {
						Config.CHECKLIST_SCAN_BARCODE = true;
						editor.putBoolean("CHECKLIST_SCAN_BARCODE", true);
					}
					if (modules.toLowerCase().contains("InheritChecklist".toLowerCase())) {
						Config.INHERIT_CHECKLIST = true;
						editor.putBoolean("INHERIT_CHECKLIST", true);
					}
					if (modules.toLowerCase().contains("AllOnOnePage".toLowerCase())) {
						Config.CHECKLIST_ALL_ONE_PAGE = true;
						editor.putBoolean("CHECKLIST_ALL_ONE_PAGE", true);
					}
					if (modules.toLowerCase().contains("UseChecklistCategory".toLowerCase())) {
						Config.CHECKLIST_CATEGORIES = true;
						editor.putBoolean("CHECKLIST_CATEGORIES", true);
						// The two controllers are refreshed inside try-with-resources, so each is
						// closed right after its refresh. refreshDB also reloads them, without
						// closing them, when CHECKLIST_CATEGORIES was already set at login.
						try (ChecklistController checklistController = new ChecklistController(context)) {
							checklistController.refresh();
						}
						try (ChecklistCategoryController checklistCategoryController = new ChecklistCategoryController(context)) {
							checklistCategoryController.refresh();
						}
					}
					if (modules.toLowerCase().contains("SequentialOrder".toLowerCase())) {
						Config.CHECKLIST_SEQUENTIAL_ORDER = true;
						editor.putBoolean("CHECKLIST_SEQUENTIAL_ORDER", true);
					}

					// A single apply writes every true flag. The false values were already written
					// by resetChecklistConfig, and this later apply replaces them for the keys set
					// here.
					editor.apply();

				} catch (JSONException e) {
					Log.e(Config.TAG, "Could not parse Checklist configuration: " + e.getMessage(), e);
				}
			}

			@Override
			public void onError(ANError error) {
				Log.e(Config.TAG, "Could not get Checklist configuration");
				Config.HAS_ERROR = "Can't get Checklist configuration";
				if (error.getErrorCode() != 0) {
					Log.e(Config.TAG, "Checklist Config errorCode : " + error.getErrorCode());
					Log.e(Config.TAG, "Checklist Config errorBody : " + error.getErrorBody());
					Log.e(Config.TAG, "Checklist Config errorDetail : " + error.getErrorDetail());
				} else {
					Log.e(Config.TAG, "Checklist Config errorDetail : " + error.getErrorDetail());
				}
			}
		});
	}

	/**
	 * Get details of incident configuration
	 */
	static void getIncidentConfig(Context context) {
		// Loads incident options, then the optional required-fields object, then always refreshes
		// incident categories through IncidentCategoryController when the request succeeds, even
		// if module parsing failed.
		AndroidNetworking.get(Config.BASE_URL + "incident/site_config.json?imei=" + Config.IMEI)
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(Config.TAG, "INCIDENT CONFIG: " + response.toString());
				try {
					String modules = response.getString("modules");

					// resetIncidentConfig clears saving, NFC, barcode and category inheritance.
					// The next lines also clear the question and voice-note settings, so every
					// incident option starts from false or empty.
					resetIncidentConfig();
					Config.INHERIT_CATEGORY = false;
					Config.INCIDENT_QUESTIONS_MOD = false;
					Config.INCIDENT_VOICE_NOTE = false;
					Config.INCIDENT_QUESTIONS_SLUG = "";
					if (modules.toLowerCase().contains("VoiceNote".toLowerCase())) {
						Config.INCIDENT_VOICE_NOTE = true;
					}
					// Example: "VoiceNote,QuestionsSlug:inc-q" turns on both options and sets the
					// slug to "inc-q". The slug runs to the next comma, or to the end of the
					// string when there is none.
					if (modules.toLowerCase().contains("Questions".toLowerCase())) {
						Config.INCIDENT_QUESTIONS_MOD = true;
						int slug_start = modules.indexOf("QuestionsSlug:");
						slug_start += "QuestionsSlug:".length();
						Config.INCIDENT_QUESTIONS_SLUG = modules.substring(slug_start);
						if (Config.INCIDENT_QUESTIONS_SLUG.contains(","))
							Config.INCIDENT_QUESTIONS_SLUG = Config.INCIDENT_QUESTIONS_SLUG.substring(0, Config.INCIDENT_QUESTIONS_SLUG.indexOf(","));
						Log.d(Config.TAG, "Incident Questions: " + Config.INCIDENT_QUESTIONS_SLUG);
					}
					if (modules.toLowerCase().contains("AllowSaveChecklist".toLowerCase())) {
						Config.INCIDENT_ALLOW_SAVING = true;
					}
					if (modules.toLowerCase().contains("ScanNFC".toLowerCase())) {
						Config.INCIDENT_SCAN_NFC = true;
					}
					if (modules.toLowerCase().contains("ScanBarcode".toLowerCase())) {
						Config.INCIDENT_SCAN_BARCODE = true;
					}
					if (modules.toLowerCase().contains("InheritCategory".toLowerCase())) {
						Config.INHERIT_CATEGORY = true;
					}

				} catch (JSONException e) {
					Log.e(Config.TAG, "Could not parse Incident module configuration: " + e.getMessage(), e);
				}

				// Nested try catch to avoid failing too fast on configuration required fields
				if(response.has("RequiredFields")) {
					// Kept in its own try so that a bad "RequiredFields" value cannot undo the
					// module flags above, and a bad "modules" value cannot stop this block.
					try {

						// The value must be a JSON object in string form. On a parse failure the
						// previous INCIDENT_REQUIRED_FIELDS is kept, because the assignment never
						// happens.
						Config.INCIDENT_REQUIRED_FIELDS = new JSONObject(response.getString("RequiredFields"));

					}catch(JSONException e) {
						Log.e(Config.TAG, "Could not parse Incident required fields configuration: " + e.getMessage(), e);
					}
				}
				// The controller is closed automatically after refresh.
				try (IncidentCategoryController incidentCategoryController = new IncidentCategoryController(context)) {
					incidentCategoryController.refresh();
				}

			}

			@Override
			public void onError(ANError error) {
				Log.e(Config.TAG, "Could not get Incident configuration");
				Config.HAS_ERROR = "Can't get incident configuration";
				if (error.getErrorCode() != 0) {
					Log.e(Config.TAG, "Incident Config errorCode : " + error.getErrorCode());
					Log.e(Config.TAG, "Incident Config errorBody : " + error.getErrorBody());
					Log.e(Config.TAG, "Incident Config errorDetail : " + error.getErrorDetail());
				} else {
					Log.e(Config.TAG, "Incident Config errorDetail : " + error.getErrorDetail());
				}
			}
		});
	}

	/**
	 * Get details of Patrol configuration
	 */
	static void getPatrolConfig(Context context) {
		// Unlike the other fetches, this URL carries no IMEI query; the device is identified only
		// by the Bearer token.
		AndroidNetworking.get(Config.BASE_URL + "api/v2/patrol-config/")
		
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.i(Config.TAG, response.toString());
					String modules = response.getString("modules");

					resetPatrolConfig();
					SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = app_prefs.edit();
					// Stored so that startup code can call setPatrolConfig with the saved string
					// while offline.
					editor.putString("PATROL_CONFIG", modules);
					editor.apply();
					setPatrolConfig(modules);
					// The schedules are fetched only after a response has been parsed. On a JSON
					// error or a network error they are not requested.
					PatrolScheduleController patrolScheduleController = new PatrolScheduleController(context);
					patrolScheduleController.getSchedules();
				} catch (JSONException e) {
					Log.e(Config.TAG, "Could not parse PATROL configuration: " + e.getMessage(), e);
				}
			}

			@Override
			public void onError(ANError error) {

				// Errors here are only logged at debug level and, unlike the other fetches, do not
				// set HAS_ERROR.
				if (error.getErrorCode() != 0) {
					Log.d(Config.TAG, "GET PATROL config errorCode : " + error.getErrorCode());
					Log.d(Config.TAG, "GET PATROL config errorBody : " + error.getErrorBody());
					Log.d(Config.TAG, "GET PATROL config errorDetail : " + error.getErrorDetail());
				} else {
					Log.d(Config.TAG, "GET PATROL config errorDetail : " + error.getErrorDetail());
				}
			}
		});
	}

	/**
	 * Get details of Video configuration
	 */
	static void getVideoConfig(Context context) {
		// Same pattern as the patrol fetch: the device is identified by its token, the modules
		// string is persisted as VIDEO_CONFIG, and the result is applied through setVideoConfig
		// after a reset.
		AndroidNetworking.get(Config.BASE_URL + "api/v3/video-config/")
		
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.i(Config.TAG, response.toString());
					String modules = response.getString("modules");

					resetVideoConfig();
					SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = app_prefs.edit();
					editor.putString("VIDEO_CONFIG", modules);
					editor.apply();
					setVideoConfig(modules);
				} catch (JSONException e) {
					Log.e(Config.TAG, "Could not parse Video configuration: " + e.getMessage(), e);
				}
			}

			@Override
			public void onError(ANError error) {
				// Failures are passed to Util.resolveANError together with the method and URL.
				Util.resolveANError(error, "GET", Config.BASE_URL + "api/v3/video-config/");
			}
		});
	}

	/* RESET FUNCTIONS */
	/**
	 * Reset licenses in shared prefs and global booleans
	 */
	public static void resetLicenses(Context context) {
		// Clears every licence flag in memory and in preferences through its own editor, which is
		// applied before handleLoginResponse's editor. handleLoginResponse's final apply therefore
		// decides which licences end up true.
		SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_prefs.edit();
		
		// Reset Access
		Config.ACCESS_LICENSE = false;
		editor.putBoolean("ACCESS_LICENSE", false);
		// Reset Incident/Clocking/Patrol/Panic
		Config.INCIDENTS_LICENSE = false;
		editor.putBoolean("INCIDENTS_LICENSE", false);
		Config.CLOCKING_LICENSE = false;
		editor.putBoolean("CLOCKING_LICENSE", false);
		Config.CLOCKING_PRO_LICENSE = false;
		editor.putBoolean("CLOCKING_PRO_LICENSE", false);
		Config.CLOCKING_PLUS_LICENSE = false;
		editor.putBoolean("CLOCKING_PLUS_LICENSE", false);
		Config.PATROL_LICENSE = false;
		editor.putBoolean("PATROL_LICENSE", false);
		Config.PATROL_PLUS_LICENSE = false;
		editor.putBoolean("PATROL_PLUS_LICENSE", false);
		Config.PATROL_PRO_LICENSE = false;
		editor.putBoolean("PATROL_PRO_LICENSE", false);
		Config.PANIC_LICENSE = false;
		editor.putBoolean("PANIC_LICENSE", false);
		// Reset Checklist
		Config.CHECKLIST_LICENSE = false;
		editor.putBoolean("CHECKLIST_LICENSE", false);
		Config.CHECKLIST_PRO_LICENSE = false;
		editor.putBoolean("CHECKLIST_PRO_LICENSE", false);
		Config.QUESTIONS_LICENSE = false;
		editor.putBoolean("QUESTIONS_LICENSE", false);
		// Reset Locate
		Config.TRACK_LICENSE = false;
		// Stored under "LOCATE_LICENSE", the same key getLicenses reads back into TRACK_LICENSE.
		editor.putBoolean("LOCATE_LICENSE", false);
		// Reset Video
		Config.VIDEO_LICENSE = false;
		editor.putBoolean("VIDEO_LICENSE", false);
		editor.apply();
	}

	/** 
	 * Reset vac options in app - used before setting currently selected ones. 
	 */
	private static void resetVACConfig() {
		// Reset location constants
		Config.DESTINATIONS_MODULE = false;
		// Clears every VAC option that the callback can set, so an option the server no longer
		// lists ends up off. The device arrays and PHOTO_QUALITY are not touched here; the
		// callback handles the arrays itself.
		Config.REASONS_MODULE = false;
		Config.PHOTO_MODULE = false;
		Config.EXIT_PHOTO_MODULE = false;
		// Reset global constants
		Config.SADL_MODULE = false;
		Config.VAC_REQUIRE_DRIVERS_LICENSE = false;
		Config.SADL_OUT_MODULE = false;
		Config.VAC_REQUIRE_DRIVERS_LICENSE_OUT = false;
		Config.USER_INPUT_MODULE = false;
		Config.VOICE_NOTE_MODULE = false;
		Config.VAC_NOTES_OUT_MODULE = false;
		Config.VAC_BARCODE_MODULE = false;
		Config.VAC_BARCODE_OUT_MODULE = false;
		Config.PASSENGER_IN_MODULE = false;
		Config.PASSENGER_OUT_MODULE = false;
		Config.VAC_QUESTION_MODULE = false;
		// Slugs become null rather than empty, so readers of these fields must null-check them
		// when the question modules are off.
		Config.VAC_CHECKLIST_SLUG = null;
		Config.VAC_CO_QUESTION_MODULE = false;
		Config.VAC_CO_CHECKLIST_SLUG = null;


		Config.VAC_RANDOM_CHECKLIST = false;

		Config.VAC_REGISTERED_CHECKLIST = false;

		Config.VAC_REQUIRES_REGISTRATION = false;

		Config.VAC_REGISTERED_REQUIRES_PASSENGERS = false;

		Config.VAC_REQUIRES_REG_DRIVER = false;

		// Clearing CUSTOM_MODULE here also clears what the PAC callback's "CIT" test reads, until
		// the custom-module block sets it again.
		Config.VAC_CUSTOM_MODULE = "";
		Config.CUSTOM_MODULE = "";

		Config.VAC_MANUAL_VEHICLE_INPUT = false;
		Config.VAC_MANUAL_ID_INPUT = false;
		Config.VAC_MANUAL_PASSPORT_INPUT = false;

		Config.VAC_TEXT_NOTE_MANDATORY = false;

		Config.VAC_SCAN_DRIVER_FIRST = false;

		Config.VAC_TRAILER_IN_MODULE = false;
		Config.VAC_TRAILER_OUT_MODULE = false;

		Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN = false;
		Config.VAC_REGISTERED_REQUIRES_TRAILER_EXIT_SCAN = false;

		Config.VAC_DISCLAIMER_IN = false;
		Config.VAC_DISCLAIMER_IN_MESSAGE = "";

		Config.VAC_USE_BIOMETRICS = false;

		Config.VAC_VISITOR_CODES = false;

		Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST = false;

		Config.VAC_CUSTOM_LABEL_HEADER_ENABLED = false;

		Config.VAC_ESTATE_VISITOR_CODES = false;
		Config.VAC_CAMPUS_VISITOR_CODES = false;
	}

	/** 
	 * Reset pac options in app - used before setting currently selected ones. 
	 */
	private static void resetPACConfig() {
		// Reset pac options
		Config.PAC_ID_MODULE = false;
		// Run at the start of each PAC response, so flags only reflect the latest modules string.
		// PAC_DESTINATION_MODULE and PAC_REASON_MODULE are cleared here but nothing in this class
		// sets them true.
		Config.PAC_TEXT_MODULE = false;
		Config.PAC_BARCODE_MODULE = false;
		Config.PAC_VOICE_MODULE = false;
		Config.PAC_CHECKOUT_MODULE = false;
		Config.PAC_REGISTERED = false;
		Config.PAC_DESTINATION_MODULE = false;
		Config.PAC_REASON_MODULE = false;
		Config.PAC_QUESTION_MODULE = false;
		// As in the VAC reset, disabled question modules leave null slugs.
		Config.PAC_CHECKLIST_SLUG = null;
		Config.PAC_CO_QUESTION_MODULE = false;
		Config.PAC_CO_CHECKLIST_SLUG = null;
		Config.PAC_RANDOM_CHECKLIST = false;
		Config.PAC_REGISTERED_CHECKLIST = false;
		Config.PAC_CHECKOUT_PHOTOS = false;
		Config.PAC_CHECKOUT_NOTES = false;
		Config.PAC_MANUAL_ID_INPUT = false;
		Config.PAC_MANUAL_PASSPORT_INPUT = false;
		Config.PAC_TEXT_NOTE_MANDATORY = false;
		Config.PAC_USE_BIOMETRICS = false;
		Config.PAC_VISITOR_CODES = false;
		Config.PAC_ESTATE_VISITOR_CODES = false;
		Config.PAC_CAMPUS_VISITOR_CODES = false;
		Config.PAC_REQUIRE_SUCCESSFUL_CHECKLIST = false;
		Config.PAC_CUSTOM_LABEL_HEADER_ENABLED = false;
	}

	/** 
	 * Reset patrol options in app - used before setting currently selected ones. 
	 */
	private static void resetPatrolConfig() {
		// Reset patrol options
		Config.PATROL_FRIENDLY_SOUND = false;
		// These three flags are the only ones setPatrolConfig can switch on.
		Config.PATROL_VOICE_PROMPT = false;
		Config.PATROL_STRICT_TOLERANCE = false;
	}

	/**
	 * Defaults used before setVideoConfig: empty quality, meaning none selected, and a 1-minute
	 * limit.
	 */
	private static void resetVideoConfig() {
		Config.VIDEO_QUALITY = "";
		// This default stays when the modules string has no MaxTime or a value of 0 or less.
		Config.VIDEO_MAX_MINUTES = 1;
	}

	/**
	 * Clears every option setClockingConfig can set, including the preset clock tag, so a removed
	 * HardCodedClockId entry no longer fixes the tag.
	 */
	private static void resetClockingConfig() {
		Config.CLOCKING_PHOTO_IN = false;
		Config.CLOCKING_PHOTO_OUT = false;
		Config.CLOCKING_STICKY = false;
		Config.CLOCKING_PHOTOS_REQUIRED = false;
		Config.CLOCKING_PHOTO_VERIFY = false;
		Config.CLOCKING_REMOVE_CLOCK_TAG = false;
		Config.CLOCKING_STRICT_WORKFLOW = false;
		Config.CLOCKING_USE_BIOMETRICS = false;
		Config.PRESET_CLOCK_TAG = "";
	}

	/* SET CONFIG OPTIONS */
	/**
	 * Set JSON response patrol options in app for global use.
	 */
	public static void setPatrolConfig(String modules) {

		// Only ever switches flags on, so callers must run resetPatrolConfig first for removed
		// options to turn off; getPatrolConfig does this.
		if (modules.toLowerCase().contains("FriendlyAlert".toLowerCase())) {
			Config.PATROL_FRIENDLY_SOUND = true;
		}
		if (modules.toLowerCase().contains("VoicePrompt".toLowerCase())) {
			Config.PATROL_VOICE_PROMPT = true;
		}
		if (modules.toLowerCase().contains("StrictTolerance".toLowerCase())) {
			Config.PATROL_STRICT_TOLERANCE = true;
		}
	}

	/**
	 * Parses "Quality:<level>" and "MaxTime:<minutes>" entries from a comma-separated string.
	 * Example: "Quality:HIGH,MaxTime:5" selects VIDEO_QUALITY_HIGH and a 5-minute limit.
	 */
	public static void setVideoConfig(String modules) {
		if (modules.toLowerCase().contains("Quality:".toLowerCase())) {
			int pos = modules.indexOf("Quality:");
			pos = pos + "Quality:".length();
			String quality = modules.substring(pos);
			if (quality.contains(",")) {
				quality = quality.substring(0, quality.indexOf(","));
			}
			// Levels must be upper case exactly. Any other value leaves VIDEO_QUALITY as it was,
			// which is empty after resetVideoConfig.
			switch (quality) {
				case "HIGH" -> Config.VIDEO_QUALITY = Config.VIDEO_QUALITY_HIGH;
				case "MEDIUM" -> Config.VIDEO_QUALITY = Config.VIDEO_QUALITY_MEDIUM;
				case "LOW" -> Config.VIDEO_QUALITY = Config.VIDEO_QUALITY_LOW;
			}
		}
		if (modules.toLowerCase().contains("MaxTime:".toLowerCase())) {
			int pos = modules.indexOf("MaxTime:");
			pos = pos + "MaxTime:".length();
			String minutes = modules.substring(pos);
			if (minutes.contains(",")) {
				minutes = minutes.substring(0, minutes.indexOf(","));
			}
			// Integer.parseInt throws NumberFormatException on a non-numeric value such as
			// "MaxTime:5m". That is not a JSONException, so getVideoConfig's catch does not cover
			// it.
			if (Integer.parseInt(minutes) > 0) {
				Config.VIDEO_MAX_MINUTES = Integer.parseInt(minutes);
			}
		}
	}

	/**
	 *  Set JSON response Clocking options in app for global use.
	 */
	public static void setClockingConfig(String modules) {
		// Static allowed options
		if (modules.toLowerCase().contains("PhotoIn".toLowerCase())) {
			// Every option is a case-insensitive substring test and only switches flags on.
			// resetClockingConfig must come first when the string replaces an earlier one.
			Config.CLOCKING_PHOTO_IN = true;
		}
		if (modules.toLowerCase().contains("PhotoOut".toLowerCase())) {
			Config.CLOCKING_PHOTO_OUT = true;
		}
		if (modules.toLowerCase().contains("StickySession".toLowerCase())) {
			Config.CLOCKING_STICKY = true;
		}
		if (modules.toLowerCase().contains("RequirePhotos".toLowerCase())) {
			Config.CLOCKING_PHOTOS_REQUIRED = true;
		}
		if (modules.toLowerCase().contains("VerifyPhotos".toLowerCase())) {
			Config.CLOCKING_PHOTO_VERIFY = true;
		}
		if (modules.toLowerCase().contains("StrictWorkflow".toLowerCase())) {
			Config.CLOCKING_STRICT_WORKFLOW = true;
		}
		if (modules.toLowerCase().contains("UseBiometrics".toLowerCase())) {
			Config.CLOCKING_USE_BIOMETRICS = true;
		}
		// If statement to do some work to process the HardCoded option
		if (modules.toLowerCase().contains("HardCodedClockId:".toLowerCase())) {
			// Having a preset tag also turns on CLOCKING_REMOVE_CLOCK_TAG, so the two settings
			// always come from the same entry.
			Config.CLOCKING_REMOVE_CLOCK_TAG = true;
			int slug_start = modules.indexOf("HardCodedClockId:");
			slug_start += "HardCodedClockId:".length();
			// Unlike the slug parsing elsewhere, the comma is searched from the slug start.
			// Example: "HardCodedClockId:A12,PhotoIn" gives "A12"; with no later comma the tag
			// runs to the end of the string.
			int slug_end = modules.indexOf(",", slug_start);
			if (slug_end == -1) {
				Config.PRESET_CLOCK_TAG = modules.substring(slug_start);
			} else {
				Config.PRESET_CLOCK_TAG = modules.substring(slug_start, slug_end);
			}
			// Only the part before the first colon is kept. Example: "A12:main" becomes "A12".
			if (Config.PRESET_CLOCK_TAG.contains(":"))
				Config.PRESET_CLOCK_TAG = Config.PRESET_CLOCK_TAG.substring(0, Config.PRESET_CLOCK_TAG.indexOf(":"));
			Log.d(Config.TAG, "HardCoded ClockId: " + Config.PRESET_CLOCK_TAG);
		}

	}

	/** 
	 * Reset checklist options in app - used before setting currently selected ones. 
	 */
	private static void resetChecklistConfig(Context context) {
		// Writes false to every checklist key in memory and in preferences, so the stored copy
		// matches a server response that omits an option.
		SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_prefs.edit();
		Config.CHECKLIST_ALLOW_SAVING = false;
		editor.putBoolean("CHECKLIST_ALLOW_SAVING", false);
		Config.CHECKLIST_MODERATION = false;
		editor.putBoolean("CHECKLIST_MODERATION", false);
		Config.CHECKLIST_SCAN_NFC = false;
		editor.putBoolean("CHECKLIST_SCAN_NFC", false);
		Config.CHECKLIST_SCAN_BARCODE = false;
		editor.putBoolean("CHECKLIST_SCAN_BARCODE", false);
		Config.INHERIT_CHECKLIST = false;
		editor.putBoolean("INHERIT_CHECKLIST", false);
		Config.CHECKLIST_ALL_ONE_PAGE = false;
		editor.putBoolean("CHECKLIST_ALL_ONE_PAGE", false);
		Config.CHECKLIST_CATEGORIES = false;
		editor.putBoolean("CHECKLIST_CATEGORIES", false);
		Config.CHECKLIST_SEQUENTIAL_ORDER = false;
		editor.putBoolean("CHECKLIST_SEQUENTIAL_ORDER",false);
		editor.apply();
	}
	/** 
	 * When application starts up, set the global static preferences for checklist. 
	 */
	public static void setChecklistConfiguration(Context context) {
		// Meant for startup: it rebuilds the checklist flags from preferences without a network
		// call.
		SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		// Each flag is only ever raised, never lowered. It works as a full restore only while the
		// in-memory flags are still at their false state.
		if (app_prefs.getBoolean("CHECKLIST_ALLOW_SAVING", false)) {
			Config.CHECKLIST_ALLOW_SAVING = true;
		}
		if (app_prefs.getBoolean("CHECKLIST_MODERATION", false)) {
			Config.CHECKLIST_MODERATION = true;
		}
		if (app_prefs.getBoolean("CHECKLIST_SCAN_NFC", false)) {
			Config.CHECKLIST_SCAN_NFC = true;
		}
		if (app_prefs.getBoolean("CHECKLIST_SCAN_BARCODE", false)) {
			Config.CHECKLIST_SCAN_BARCODE = true;
		}
		if (app_prefs.getBoolean("INHERIT_CHECKLIST", false)) {
			Config.INHERIT_CHECKLIST = true;
		}
		if (app_prefs.getBoolean("CHECKLIST_ALL_ONE_PAGE", false)) {
			Config.CHECKLIST_ALL_ONE_PAGE = true;
		}
		if (app_prefs.getBoolean("CHECKLIST_CATEGORIES", false)) {
			Config.CHECKLIST_CATEGORIES = true;
		}
		if (app_prefs.getBoolean("CHECKLIST_SEQUENTIAL_ORDER", false)) {
			Config.CHECKLIST_SEQUENTIAL_ORDER = true;
		}
	}

	/** 
	 * Reset incident options in app - used before setting currently selected ones. 
	 */
	private static void resetIncidentConfig() {
		// Covers only four fields. getIncidentConfig clears the question and voice-note fields
		// itself.
		Config.INCIDENT_ALLOW_SAVING = false;
		Config.INCIDENT_SCAN_NFC = false;
		Config.INCIDENT_SCAN_BARCODE = false;
		Config.INHERIT_CATEGORY = false;
	}

	/* REFRESH DATABASE LOCALLY WITH CURRENTLY SAVED LICENSES */

	/**
	 * Refresh checklists, checklist groups, incident categories, NFC tags and localities for the site
	 */
	private void refreshDB(Context context) {
		// Uses the licence flags and CHECKLIST_CATEGORIES as they are when handleLoginResponse
		// calls it. The category setting fetched in the same login may not have arrived yet, in
		// which case the value from before the login decides here.
		if (Config.CHECKLIST_LICENSE || Config.QUESTIONS_LICENSE) {
			// If there are categories, instantiate the respective ones, else refresh normally.
			if (Config.CHECKLIST_CATEGORIES) {
				ChecklistController checklistController = new ChecklistController(context);
				checklistController.refresh();
				ChecklistCategoryController checklistCategoryController = new ChecklistCategoryController(context);
				checklistCategoryController.refresh();
			} else {
				ChecklistController checklistController = new ChecklistController(context);
				checklistController.refresh();
			}
			// Refresh the checklist groups - for questions too
			ChecklistGroupController checklistGroupController = new ChecklistGroupController(context);
			checklistGroupController.refresh();
		}
		if (Config.INCIDENTS_LICENSE) {
			IncidentCategoryController incidentCategoryController = new IncidentCategoryController(context);
			incidentCategoryController.refresh();
		}
		// NFC tags are reloaded for any module that can scan tags, a wider set than the checklist
		// branch.
		if (Config.PATROL_LICENSE || Config.CHECKLIST_LICENSE || Config.INCIDENTS_LICENSE || Config.QUESTIONS_LICENSE || Config.CLOCKING_LICENSE) {
			NfcController nfcController = new NfcController(context);
			nfcController.refresh();
		}
		if (Config.CHECKLIST_LICENSE || Config.QUESTIONS_LICENSE || Config.INCIDENTS_LICENSE) {
			// Only this controller is closed after its refresh; the others in this method are not.
			try (LocalityController localityController = new LocalityController(context)) {
				localityController.refresh();
			}
		}
	}
	
	/* HANDLE THE RESPONSE FROM LOGIN TO THE API */
	/**
	 * Handle server response after POST to AUTHENTICATE DEVICE on Portal
	 */
	private void handleLoginResponse(JSONObject response) {
		// Applies a successful login response. It first clears licences and staff logins, then
		// sets identity, site data and licences from the response, broadcasts ENABLE_BUTTONS after
		// 1 second, starts the per-module fetches, refreshes local data and finally stores
		// everything with a timestamp.
		Context context = this.context;
		SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_prefs.edit();
		// Set at entry, before any parsing, so it records the time a response arrived even if
		// parsing later fails.
		Config.LAST_LICENSE_REFRESH = System.currentTimeMillis();
		// Only the keys are logged, the response carries the device JWT
		Log.d(Config.TAG, "CONFIGURATION: " + response.names());
		// Both resets apply their own editors at once. The true values gathered below go through
		// this method's editor, which is applied last and so takes precedence for the keys it
		// writes.
		resetLicenses(context);
		resetConfigModules(context);
		// Cleared in advance so that, when parsing stops before "site_logo", no logo from an
		// earlier site is shown.
		Config.SITE_LOGO = "";
		// Every getString below throws when its key is missing. That skips all later fields and
		// the services loop, but the broadcast, fetches, refresh and timestamp after the catch
		// still run with whatever was set.
		try {
			Config.DEVICE_NAME = response.getString("device_name");
			editor.putString("device_name", Config.DEVICE_NAME);
			Config.DEVICE_JWT = response.getString("jwt");
			editor.putString("jwt", Config.DEVICE_JWT);
			Log.d(Config.TAG, "JWT has been updated");
			Config.PUSHY_ID = response.getString("pushy_id");
			Config.CLIENT_NAME = Html.decode(response.getString("client"));
			editor.putString("client", Config.CLIENT_NAME);
			Config.ORG_NAME = Html.decode(response.getString("organization"));
			editor.putString("organization", Config.ORG_NAME);
			Config.SITE_NAME = Html.decode(response.getString("site"));
			editor.putString("site", Config.SITE_NAME);
			Config.COUNTRY = response.getString("country");
			editor.putString("country", Config.COUNTRY);
			Config.TIMEZONE = response.getString("timezone");
			editor.putString("timezone", Config.TIMEZONE);
			Config.SITE_LOGO = response.getString("site_logo");
			editor.putString("site_logo", Config.SITE_LOGO);
			String force_nfc = response.getString("force_nfc");
			String force_gps = response.getString("force_gps");

			// When "site_id" or "site_slug" is absent, the value already in Config is written
			// back, so a previous site's ID or slug can be persisted again.
			if (response.has("site_id")) 
				Config.SITE_ID = response.getInt("site_id");
			editor.putInt("site_id", Config.SITE_ID);
			if (response.has("site_slug")) 
				Config.SITE_SLUG = response.getString("site_slug");
			editor.putString("site_slug", Config.SITE_SLUG);

			// Set stationary threshold, given in minutes
			if (response.has("Device stationary threshold")) {
				// Minutes become milliseconds: a threshold of 5 is stored as 300_000. The L suffix
				// keeps the multiplication in long arithmetic.
				Config.STATIONARY_THRESHOLD = response.getInt("Device stationary threshold") * 60_000L;
				editor.putLong("stationary_threshold", Config.STATIONARY_THRESHOLD);
			}

			if (response.has("Staff logins")) {
				String staff_modules = response.getString("Staff logins");
				// A list with commas is split and each part matched exactly; a single value is
				// matched directly. Parts with spaces after commas, such as " Checklist", match
				// nothing.
				if (staff_modules.contains(",")) {
					String[] modules = staff_modules.split(",");
					for (String module : modules) {
						switch (module) {
							case "Guard patrol" -> {
								Config.STAFF_MODULE_GUARD_PATROL = true;
								editor.putBoolean("staff_module_guard_patrol", true);
							}
							case "Checklist" -> {
								Config.STAFF_MODULE_CHECKLIST = true;
								editor.putBoolean("staff_module_checklist", true);
							}
							case "Incidents" -> {
								Config.STAFF_MODULE_INCIDENT = true;
								editor.putBoolean("staff_module_incident", true);
							}
							case "Access PAC" -> {
								Config.STAFF_MODULE_ACCESS_PAC = true;
								editor.putBoolean("staff_module_access_pac", true);
							}
							case "Access VAC" -> {
								Config.STAFF_MODULE_ACCESS_VAC = true;
								editor.putBoolean("staff_module_access_vac", true);
							}
						}
					}
				} else {
					switch (staff_modules) {
						case "Guard patrol" -> {
							Config.STAFF_MODULE_GUARD_PATROL = true;
							editor.putBoolean("staff_module_guard_patrol", true);
						}
						case "Checklist" -> {
							Config.STAFF_MODULE_CHECKLIST = true;
							editor.putBoolean("staff_module_checklist", true);
						}
						case "Incidents" -> {
							Config.STAFF_MODULE_INCIDENT = true;
							editor.putBoolean("staff_module_incident", true);
						}
						case "Access PAC" -> {
							Config.STAFF_MODULE_ACCESS_PAC = true;
							editor.putBoolean("staff_module_access_pac", true);
						}
						case "Access VAC" -> {
							Config.STAFF_MODULE_ACCESS_VAC = true;
							editor.putBoolean("staff_module_access_vac", true);
						}
					}
				}
			}

			if(response.has("Add coordinates to photos")) {
				// Any value other than the exact text "on" turns stamping off and stores false.
				Config.GPS_STAMP_PHOTOS = response.getString("Add coordinates to photos").equals("on");
				editor.putBoolean("GPS_STAMP_PHOTOS", Config.GPS_STAMP_PHOTOS);
			}

			
			// Add site printer configuration support
			if(response.has("Site Printers")) {
				String site_printers = response.getString("Site Printers");
				
				// A JSONException from the printer text ends parsing the same way a missing
				// required key does.
				ConfigUtil.processPrinterConfig(site_printers);
				
				// Store in shared preferences for persistence
				editor.putString("site_printers", site_printers);
			}
			
			// Reset before the check, so a response without this key turns the option off in
			// memory but leaves the stored preference as it was.
			Config.DISABLE_PTX_PIN = false;
			if(response.has("Disable PTX pin")) {
				if(response.getString("Disable PTX pin").equals("on")) {
					Config.DISABLE_PTX_PIN = true;
				}
				editor.putBoolean("DISABLE_PTX_PIN", Config.DISABLE_PTX_PIN);
			}
			// Only the exact text "1" turns a requirement on; "0", "true" or an empty string all
			// give false.
			Config.REQUIRES_NFC = force_nfc.equals("1");
			Config.REQUIRES_GPS = force_gps.equals("1");
			Log.d(Config.TAG, "Requires GPS: " + Config.REQUIRES_GPS + " Requires NFC: " + Config.REQUIRES_NFC);
			// The device ID comes from the token's "data" claim, not from the response body. Any
			// failure while reading it is logged and caught here, so licence parsing still runs.
			JWT jwt = new JWT(Config.DEVICE_JWT);
			jwt.logDetails();
			try {
				JSONObject json = jwt.getBodyObject("data");
				if (json.has("id")) {
					Config.DEVICE_ID = json.getInt("id");  
					editor.putInt("device_id", Config.DEVICE_ID);
				} else {
					Log.e(Config.TAG, "JWT does not contain device id");
				}
			} catch (Exception e) {
				Log.e(Config.TAG, "Error processing JWT: " + e.getLocalizedMessage());
			}
			// "services" is a JSON array in string form. Each entry's "name" turns on one or more
			// licences, and higher tiers also imply the lower ones.
			JSONArray services = new JSONArray(response.getString("services"));
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.getJSONObject(i);
				String name = service.getString("name");
				switch (name) {
					case "Access" -> {
						Config.ACCESS_LICENSE = true;
						editor.putBoolean("ACCESS_LICENSE", true);
					}
					case "Incidents" -> {
						Config.INCIDENTS_LICENSE = true;
						editor.putBoolean("INCIDENTS_LICENSE", true);
						String last_updated = service.getString("last_updated");
						editor.putString("last_incident_config", last_updated);
					}
					case "Clocking" -> {
						Config.CLOCKING_LICENSE = true;
						editor.putBoolean("CLOCKING_LICENSE", true);
						// The plain Clocking case switches the pro flag off. If a pro entry comes
						// earlier in the array, the final pro flag depends on the order of
						// entries.
						Config.CLOCKING_PRO_LICENSE = false;
						editor.putBoolean("CLOCKING_PRO_LICENSE", false);
					}
					case "Clocking Plus" -> {
						Config.CLOCKING_LICENSE = true;
						editor.putBoolean("CLOCKING_LICENSE", true);
						Config.CLOCKING_PLUS_LICENSE = true;
						editor.putBoolean("CLOCKING_PLUS_LICENSE", true);
					}
					case "Clocking Pro" -> {
						Config.CLOCKING_LICENSE = true;
						editor.putBoolean("CLOCKING_LICENSE", true);
						Config.CLOCKING_PLUS_LICENSE = true;
						editor.putBoolean("CLOCKING_PLUS_LICENSE", true);
						Config.CLOCKING_PRO_LICENSE = true;
						editor.putBoolean("CLOCKING_PRO_LICENSE", true);
						// Biometric clocking is set in memory only; it is neither persisted nor
						// restored by getLicenses' cached path.
						Config.CLOCKING_USE_BIOMETRICS = true;
					}
					case "Guard Patrol" -> {
						Config.PATROL_LICENSE = true;
						editor.putBoolean("PATROL_LICENSE", true);
					}
					case "Guard Patrol Lite Plus" -> {
						Config.PATROL_PLUS_LICENSE = true;
						editor.putBoolean("PATROL_PLUS_LICENSE", true);
						Config.PATROL_LICENSE = true;
						editor.putBoolean("PATROL_LICENSE", true);
						Config.QUESTIONS_LICENSE = true;
						editor.putBoolean("QUESTIONS_LICENSE", true);
					}
					case "Guard Patrol Pro" -> {
						Config.PATROL_PRO_LICENSE = true;
						editor.putBoolean("PATROL_PRO_LICENSE", true);
						Config.PATROL_LICENSE = true;
						editor.putBoolean("PATROL_LICENSE", true);
						Config.INCIDENTS_LICENSE = true;
						editor.putBoolean("INCIDENTS_LICENSE", true);
						Config.QUESTIONS_LICENSE = true;
						editor.putBoolean("QUESTIONS_LICENSE", true);
						Config.CHECKLIST_LICENSE = true;
						editor.putBoolean("CHECKLIST_LICENSE", true);
					}
					case "Checklists" -> {
						Config.CHECKLIST_LICENSE = true;
						editor.putBoolean("CHECKLIST_LICENSE", true);
						Config.QUESTIONS_LICENSE = true;
						editor.putBoolean("QUESTIONS_LICENSE", true);
					}
					case "Checklists Pro" -> {
						Config.CHECKLIST_PRO_LICENSE = true;
						editor.putBoolean("CHECKLIST_PRO_LICENSE", true);
						Config.CHECKLIST_LICENSE = true;
						editor.putBoolean("CHECKLIST_LICENSE", true);
						Config.QUESTIONS_LICENSE = true;
						editor.putBoolean("QUESTIONS_LICENSE", true);
						// The one-page checklist layout is set in memory only here and is not
						// written to preferences in this case.
						Config.CHECKLIST_ALL_ONE_PAGE = true;
					}
					case "Questions" -> {
						Config.QUESTIONS_LICENSE = true;
						editor.putBoolean("QUESTIONS_LICENSE", true);
					}
					case "Panic" -> {
						Config.PANIC_LICENSE = true;
						editor.putBoolean("PANIC_LICENSE", true);  
					}
					case "Track" -> {
						Config.TRACK_LICENSE = true;
						editor.putBoolean("LOCATE_LICENSE", true);
					}
					case "Push to Video"-> {
						Config.VIDEO_LICENSE = true;
						editor.putBoolean("VIDEO_LICENSE", true);
					}
				}
			}
		} catch (JSONException e) {
			// Reached for missing keys or malformed JSON anywhere above, not only in the services
			// section. requireNonNull throws if the exception has no message.
			Log.e(Config.TAG, "Error understanding services section of license.json");
			Log.e(Config.TAG, Objects.requireNonNull(e.getLocalizedMessage()));
		}

		// The delay gives the fetches started below a 1-second head start before the UI enables
		// its buttons. The Handler is bound to the calling thread's Looper, so that thread must
		// have one.
		new Handler().postDelayed(() -> {
			Intent i = new Intent("za.co.brireria.vac.ENABLE_BUTTONS");
			i.setPackage(context.getPackageName());
			Log.i(Config.TAG + "Broadcast", "SENDING MAIN ENABLE BUTTONS");
			context.sendBroadcast(i);
		}, 1000);

		/*
			 * Once modules have been accepted boolean variables have been set then get and set their configurations where neccessary
			 */

		if (Config.ACCESS_LICENSE) {
			// These requests run asynchronously and their callbacks can finish in any order. Code
			// reading Config after ENABLE_BUTTONS may still see default values for modules whose
			// response has not arrived.
			getVacConfig(context);
			getPacConfig();
		}
		if (Config.CLOCKING_LICENSE) {
			getClockingConfig(context);
		}

		if (Config.CHECKLIST_LICENSE || Config.CHECKLIST_PRO_LICENSE) {
			getChecklistConfigurationModules(context);
		}

		if (Config.PATROL_LICENSE) {
			getPatrolConfig(context);
		}
		if (Config.INCIDENTS_LICENSE) {
			getIncidentConfig(context);
		}
		if (Config.VIDEO_LICENSE) {
			getVideoConfig(context);
		}
		// Runs at once, using the licence flags just set and whatever checklist category flag is
		// already in memory.
		refreshDB(context);
		/*
			 * Store time with the licenses as newest license configuration
			 */
		editor.putLong("last_license_update", System.currentTimeMillis());
		// last_license_update is written only here, after all else, so getLicenses' 24-hour cache
		// starts from the end of a login that produced a response.
		editor.apply();
	}

	/**
	 * Clears the five staff-login modules in memory and in preferences. handleLoginResponse then
	 * sets those listed under "Staff logins" again.
	 */
	private static void resetConfigModules(Context context) {

		SharedPreferences app_prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_prefs.edit();
		Config.STAFF_MODULE_GUARD_PATROL = false;
		editor.putBoolean("staff_module_guard_patrol", false);
		Config.STAFF_MODULE_CHECKLIST = false;
		editor.putBoolean("staff_module_checklist", false);
		Config.STAFF_MODULE_INCIDENT = false;
		editor.putBoolean("staff_module_incident", false);
		Config.STAFF_MODULE_ACCESS_PAC = false;
		editor.putBoolean("staff_module_access_pac", false);
		Config.STAFF_MODULE_ACCESS_VAC = false;
		editor.putBoolean("staff_module_access_vac", false);
		editor.apply();
		
	}

	// Configuration Methods
	/**
	 * Login via a unique IMEI value and store JWT to global config.
	 */
	private void deviceLogin() {
		// Get the date and generate a key based on this
		String date_str;
		// The date is taken in a fixed time zone, independent of the device's own zone, which is
		// sent separately as "timezone".
		java.util.TimeZone tz_now = java.util.TimeZone.getTimeZone("Africa/Johannesburg");
		Calendar cal_now = Calendar.getInstance(tz_now);
		int this_month = cal_now.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0, so 1 is added: month index 2 becomes "03". Together with
		// the zero-padded day this gives a yyyy-MM-dd string.
		this_month = this_month + 1;
		int this_day = cal_now.get(Calendar.DAY_OF_MONTH);
		date_str = cal_now.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", this_month) + "-" + String.format(Locale.ENGLISH, "%02d", this_day);
		Random r = new Random();
		// nextInt(1000) returns 0 to 999, so roll ranges from 1 to 1000. It is sent as "number"
		// alongside the hash.
		int roll = r.nextInt(1000) + 1;
		// The hash input is the fixed prefix, the roll and the date, separated by single spaces;
		// the MD5 of this string is sent as "passed_key".
		String pre_hash_key = "LICENSE_SALT_PLACEHOLDER " + roll + " " + date_str;
		String key = Util.md5(pre_hash_key);
		String url = Config.BASE_URL + "api/v2/device/license.json";
		Log.d(Config.TAG, "APP STARTED: " + Config.STARTED + " now: " + System.currentTimeMillis() + " Calling: " + url);
		
		// kk is the 1-24 hour field in Android's DateFormat, so midnight is written as 24, and the
		// time is in the device's default zone.
		String created_date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

		AndroidNetworking.post(url)
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.addBodyParameter("imei", Config.IMEI)
		.addBodyParameter("lat", Config.GPS_LAT.toString())
		.addBodyParameter("lng", Config.GPS_LONG.toString())
		.addBodyParameter("version", Config.APP_VERSION)
		.addBodyParameter("sim_serial", Config.SIM_ID)
		.addBodyParameter("device", Config.DEVICE)
		.addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
		.addBodyParameter("timezone", java.util.TimeZone.getDefault().getID())
		.addBodyParameter("number", Integer.toString(roll))
		.addBodyParameter("passed_key", key)
		.addBodyParameter("source", "androidapp")
		.addBodyParameter("created_date", created_date)
		.addBodyParameter("charging", String.valueOf(Config.CHARGING))
		.addBodyParameter("signal_strength", String.valueOf(Config.SIGNAL_STR))
		.setPriority(Priority.MEDIUM)
		.build().getAsJSONObject(new JSONObjectRequestListener() {

			@Override
			public void onResponse(JSONObject response) {
				// Runs on the networking library's callback, then goes through the same path as a
				// password login.
				handleLoginResponse(response);
			}

			@Override
			public void onError(ANError error) {

				Log.d(Config.TAG, "Login error response did not get anything from device login " + error.getErrorBody());
				// On 404 the app data is wiped and the startup screen opens, but the lines below
				// still run: they log the error, then write the marker token and timestamp through
				// the cleared editor and broadcast.
				if (error.getErrorCode() == 404)
					resetAndNavigateToLogin();
				if (error.getErrorCode() != 0) {
					Log.e(Config.TAG, "GET License errorCode : " + error.getErrorCode());
					Log.e(Config.TAG, "GET License errorBody : " + error.getErrorBody());
					Log.e(Config.TAG, "GET License errorDetail : " + error.getErrorDetail());
				} else {
					Log.e(Config.TAG, "GET License errorDetail : " + error.getErrorDetail());
				}
				
				// Mark the device as not registered
				Config.DEVICE_JWT = "NOT_REGISTERED";
				// Storing a non-empty marker with a fresh timestamp makes getLicenses take the
				// cached path for the next 24 hours unless force is true.
				editor.putString("jwt", Config.DEVICE_JWT);
				editor.putLong("last_license_update", System.currentTimeMillis());
				editor.apply();
				

				Intent i = new Intent();
				i.setAction("za.co.brireria.vac.ENABLE_BUTTONS");
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}
		});
	}

	/**
	 * Get and log into the portal using IMEI and Password
	 *
	 * @param imei,     entered unique IMEI value
	 * @param password, entered unique device password to authenticate device login
	 */
	private void passwordLogin(String imei, String password) {

		// Same timestamp format as deviceLogin. This request carries the user's password and is
		// tagged "Login" with high priority.
		String created_date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

		AndroidNetworking.post(Config.BASE_URL + "api/v2/device/login.json")
		.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
		.addBodyParameter("imei", imei)
		.addBodyParameter("password", password)
		.addBodyParameter("lat", Config.GPS_LAT.toString())
		.addBodyParameter("lng", Config.GPS_LONG.toString())
		.addBodyParameter("version", Config.APP_VERSION)
		.addBodyParameter("sim_serial", Config.SIM_ID)
		.addBodyParameter("device", Config.DEVICE)
		.addBodyParameter("created_date", created_date)
		.addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
		.setTag("Login")
		.setPriority(Priority.HIGH)
		.build().getAsJSONObject(new JSONObjectRequestListener() {


			@Override
			public void onResponse(JSONObject response) {
				 
				handleLoginResponse(response);
			}

			@Override
			public void onError(ANError error) {

				Log.d(Config.TAG, "Login error response ");
				// A 501 response wipes local data and returns to the startup screen. Any other
				// failure only re-enables the buttons, so the user can try again with the current
				// state.
				if (error.getErrorCode() == 501) {
					resetAndNavigateToLogin();
				} else {
					Intent i = new Intent("za.co.brireria.vac.ENABLE_BUTTONS");
					i.setPackage(context.getPackageName());
					context.sendBroadcast(i);
				}

			}
		});
	}

	/**
	 * Helper method to perform proper cleanup when authentication errors occur.
	 * Kills background services, clears data, and navigates to login screen.
	 */
	private void resetAndNavigateToLogin() {
		// Wipes both preference stores, blanks the connection and identity fields in Config, stops
		// the foreground service, cancels pending requests and opens the startup screen as a fresh
		// task.
		try {
			// Clear stored data
			MySharedPreference sharedPreference = new MySharedPreference(context);
			sharedPreference.clearAll();
			// Uses the editor created in the constructor. Any later put on that same editor, as in
			// deviceLogin's error path, writes into the now empty file.
			editor.clear().apply();
			Config.IMEI_SOURCE = "";
			Config.BASE_URL = "";
			Config.IMEI = "";
			Config.SITE_LOGO = "";
			Intent i = new Intent(context, ForegroundService.class);
			i.setAction(Config.ACTION_STOP);
			// The service is sent the ACTION_STOP intent through stopService on the stored
			// context.
			this.context.stopService(i);

			// Cancel any pending network requests
			AndroidNetworking.cancelAll();

			// Remove any pending handlers
			new Handler().removeCallbacksAndMessages(null);

			Log.d(Config.TAG, "Killed background tasks, navigating to login");

			// Navigate to login
			Intent loginIntent = new Intent(context, StartupActivity.class);
			// NEW_TASK is needed because the context may not be an Activity. Together with
			// CLEAR_TASK, it replaces the whole back stack with the startup screen.
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(loginIntent);

		} catch (Exception e) {
			Log.e(Config.TAG, "Error during cleanup and navigation: " + e.getMessage());
		}
	}
}
