/*
 * Holds the app's shared runtime settings and session state as mutable static fields that any
 * class can read and overwrite. These cover server and push hosts, device and SIM identity,
 * device, user and staff tokens, location, battery and signal readings, licence flags, and feature
 * toggles for the VAC, PAC, clocking, incident and checklist flows. Fields initialised from other
 * fields, such as SCREEN_SIZE, PHOTO_QUALITY, TRACKING_INTERVAL_OLD, LOCATION_INTERVAL and
 * VIDEO_QUALITY, copy that value once when the class loads and do not follow later changes. Two
 * helper methods derive booleans from the current field values.
 */
package za.co.brireria.vac;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.brireria.vac.device.Device;
import za.co.brireria.vac.theme.Theme;

public class Config {

	/**
	 * Has no initialiser, so it is null until something assigns it, unlike the neighbouring
	 * strings, which start as empty strings.
	 */
	static String DATA_USAGE;

	/**
	 * BASE_URL and SOCKET_HOST start empty, while the push hosts carry defaults, in a regular pair
	 * and a _VODACOM pair.
	 */
	public static String
			BASE_URL = "",
			SOCKET_HOST = "",
			PUSHY_MQTT_HOST = "push-eu.example",
			PUSHY_REGISTER_HOST = "push-eu.example",
			PUSHY_MQTT_HOST_VODACOM = "push.carrier.example:443",
			PUSHY_REGISTER_HOST_VODACOM = "register.carrier.example",
			MODE = "PRODUCTION"
			;

	public static Theme THEME = new Theme();
	/**
	 * Built when Config first loads, from the same Build.DEVICE string that is later stored in
	 * DEVICE.
	 */
	public static Device THIS_DEVICE = new Device(Build.DEVICE);

	public static Boolean DEBUG = false;

	static Boolean STARTUP = true;
	static long STARTED = 0;

	public static int
			BACKGROUND_TASK_FREQUENCY = 60000,
			BOOT_DELAY = 10000
			;

	public static String
			LANGUAGE_CODE = "en",
			LANGUAGE_NAME = "English",
			MQTT_SERVER = "",
			MQTT_USER = "",
			MQTT_PASSWORD = "",
			CUSTOM_MODULE = "";

	public static int
			HAS_FRONT_CAMERA = -1;

	static boolean
			HAS_VOICE = true,
			HAS_NFC = false;

	public static boolean
			HAS_FINGERPRINT_READER = false,
			WIDE_SCREEN = false,
			NETWORK_ON = false,
			TIME_STAMP_PHOTOS = true,
			GPS_STAMP_PHOTOS = false;

	static boolean
			GPS_ON = false,
			NFC_ON = false;

	public static boolean
			BIO_RUGGED = false
			;

	/**
	 * Labels for SCREEN_SIZE; compare them with equals, because these are ordinary mutable String
	 * fields, not an enum.
	 */
	public static String
			VERY_SMALL = "VERY_SMALL",
			SMALL = "SMALL",
			MEDIUM = "MEDIUM",
			DEVICE = android.os.Build.DEVICE;

	static String
			ANDROID_VER = android.os.Build.VERSION.RELEASE;

	/**
	 * SCREEN_SIZE takes SMALL's value when the class loads, so reassigning SMALL afterwards leaves
	 * SCREEN_SIZE unchanged.
	 */
	public static String
			TAG = "FieldApp",
			APP_VERSION = "x",
			SCREEN_SIZE = SMALL,
			IMEI = "",
			IMEI_SOURCE = "",
			CUSTOM_LABEL_HEADER = "";

	static String
			PUSHY_ID = "";

	public static String
			MSISDN = "";

	static String
			MNO = "";

	public static String
			SIM_ID = "",
			DEVICE_NAME = "";

	/**
	 * Boxed Integer: compare it with equals, because == on Integer objects compares references
	 * once values fall outside the small cached range.
	 */
	public static Integer
			DEVICE_ID = 0;

	public static String
			DEVICE_JWT = "",
			USER_JWT = "";

	public static Boolean
			REQUIRE_STAFF_LOGIN = false,
			DISABLE_PTX_PIN = false,
			ALLOW_FACIAL_RECOGNITION = true
			;

	public static String
			STAFF_JWT = "",
			STAFF_NAME = "",
			// id of a biometric enrolment to finish before staff screens (none pending: "")
			PENDING_ENROLMENT_ID = "";

	public static Integer
			STAFF_ID = 0;

	/**
	 * Boxed Double with a default of 0.0, so a reading of 0.0, 0.0 cannot be told apart from a
	 * position that was never set.
	 */
	public static Double
			GPS_LONG = 0.0,
			GPS_LAT = 0.0;

	public static boolean
			MOVING = false,
			PATROLLING = false,
			LAST_MOVING_ALERT_SENT = false;

	public static long
			LAST_MOVING = 0;

	public static int
			LAST_SOS_ID = 0;

	static long
			LAST_LICENSE_REFRESH = 0;

	public static long
			GET_LICENSES_DEBOUNCE = 0;

	public static Integer
			BATT_LVL = 0,
			CHARGING = 0,
			SIGNAL_STR = 0;

	static String
			HAS_ERROR = "";

	static boolean
			REQUIRES_GPS = false,
			REQUIRES_NFC = false;

	/**
	 * Evaluated as int arithmetic, 15 * 60000 = 900000, then widened to long; it fits easily in an
	 * int.
	 */
	public static long
			STATIONARY_THRESHOLD = (15 * 60000); // 15 minutes

	/**
	 * notInSouthAfrica relies on COUNTRY as an exact, case-sensitive string.
	 */
	public static String
			COUNTRY = "South Africa",
			TIMEZONE = "Africa/Johannesburg";

	static String
			CLIENT_NAME = "";

	public static String
			ORG_NAME = "";

	public static int
			SITE_ID = 0;

	public static String
			SITE_SLUG = "";

	public static JSONArray
			SITE_PRINTERS = new JSONArray();

	public static String
			SITE_NAME = "",
			SITE_LOGO = "",
			MICROBLINK_KEY = "YOUR_MICROBLINK_LICENSE_KEY",
			// hints for the driving-licence decoder's licence screen (TrafficActivity)
			ACCOUNT_HINT = "",
			PASSWORD_HINT = "",
			EMAIL_HINT = "";

	public static Integer MAXIMUM_PHOTOS = 9;
	public static Integer PHOTO_QUALITY_LOW = 35;
	public static Integer PHOTO_QUALITY_MEDIUM = 70;
	public static Integer PHOTO_QUALITY_HIGH = 85;
	/**
	 * Copies 85 from PHOTO_QUALITY_HIGH when the class loads; changing PHOTO_QUALITY_HIGH later
	 * does not change PHOTO_QUALITY.
	 */
	public static Integer PHOTO_QUALITY = PHOTO_QUALITY_HIGH;
	public static Boolean DEVICE_POLLUTES_DCIM = false;

	public static Integer TRACKING_INTERVAL = 60;
	/**
	 * Both derived fields are evaluated once, in declaration order: TRACKING_INTERVAL_OLD becomes
	 * 60 and LOCATION_INTERVAL becomes 60 * 1000L = 60000 ms. A later change to TRACKING_INTERVAL
	 * updates neither field unless they are assigned too.
	 */
	public static Integer TRACKING_INTERVAL_OLD = TRACKING_INTERVAL;
	/** Minimum time (ms) and distance (m) between location updates. */
	public static long LOCATION_INTERVAL = TRACKING_INTERVAL * 1000L;
	public static float MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 10f;

	/**
	 * These and the other Boolean flags in this class are boxed; if one is ever set to null, using
	 * it in a condition throws NullPointerException when it unboxes.
	 */
	public static Boolean ACCESS_LICENSE = false;
	public static Boolean INCIDENTS_LICENSE = false;
	public static Boolean CLOCKING_LICENSE = false;
	public static Boolean CLOCKING_PLUS_LICENSE = false;
	public static Boolean CLOCKING_PRO_LICENSE = false;
	public static Boolean PATROL_LICENSE = false;
	static Boolean PATROL_PLUS_LICENSE = false;
	static Boolean PATROL_PRO_LICENSE = false;
	public static Boolean PANIC_LICENSE = false;
	public static Boolean CHECKLIST_LICENSE = false;
	public static Boolean CHECKLIST_PRO_LICENSE = false;
	public static Boolean QUESTIONS_LICENSE = false;
	public static Boolean TRACK_LICENSE = false;
	public static Boolean TEMPORARY_LOCATE = false;
	public static Boolean BIOMETRIC_LICENSE = false;
	public static Boolean VIDEO_LICENSE = false;

	public static Boolean
			DESTINATIONS_MODULE = false,
			REASONS_MODULE = false,

			PHOTO_MODULE = false,
			EXIT_PHOTO_MODULE = false,
			SADL_MODULE = false,
			VAC_REQUIRE_DRIVERS_LICENSE = false,
			SADL_OUT_MODULE = false,
			VAC_REQUIRE_DRIVERS_LICENSE_OUT = false,
			USER_INPUT_MODULE = false,
			VAC_NOTES_OUT_MODULE = false,
			VOICE_NOTE_MODULE = false,
			VAC_BARCODE_MODULE = false,
			VAC_BARCODE_OUT_MODULE = false,
			PASSENGER_IN_MODULE = false,
			PASSENGER_OUT_MODULE = false,

	VAC_QUESTION_MODULE = false;

	/**
	 * Starts as null, not "", unlike most strings here, so callers must check for null before
	 * calling methods on it.
	 */
	public static String VAC_CHECKLIST_SLUG = null;

	public static Boolean VAC_CO_QUESTION_MODULE = false;
	public static String VAC_CO_CHECKLIST_SLUG = null;

	public static Boolean VAC_RANDOM_CHECKLIST = false;
	public static Boolean VAC_REGISTERED_CHECKLIST = false;

	public static Boolean	VAC_REQUIRES_REGISTRATION = false,
			VAC_REQUIRES_REG_DRIVER = false,
			VAC_REGISTERED_REQUIRES_PASSENGERS = false,
			VAC_SCAN_PASSENGERS_IN = false,
			VAC_MANUAL_VEHICLE_INPUT = false,
			VAC_MANUAL_ID_INPUT = false,
			VAC_MANUAL_PASSPORT_INPUT = false;

	public static String VAC_CUSTOM_MODULE = "";

	public static Boolean  VAC_TEXT_NOTE_MANDATORY = false,
			VAC_SCAN_DRIVER_FIRST = false,
			VAC_TRAILER_IN_MODULE = false,
			VAC_TRAILER_OUT_MODULE = false,
			VAC_DISCLAIMER_IN = false;

	public static String VAC_DISCLAIMER_IN_MESSAGE = "";
	public static Boolean ALL_IN_ONE_ENABLED = false;
	public static String VAC_CUSTOM_LABEL_HEADER = "";
	public static Boolean VAC_CUSTOM_LABEL_HEADER_ENABLED = false,
			PAC_CUSTOM_LABEL_HEADER_ENABLED = false,
			VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN = false,
			VAC_REGISTERED_REQUIRES_TRAILER_EXIT_SCAN = false;

	public static String PAC_CUSTOM_LABEL_HEADER = "";

	/**
	 * A single shared JSONArray instance; changes made through any reference are seen by every
	 * reader of this field.
	 */
	public static JSONArray VAC_GALILEO_GATE_COMMANDS = new JSONArray();
	public static String VAC_LOG_ID = "", VAC_DIRECTION = "";
	public static Boolean VAC_USE_BIOMETRICS = false, VAC_VISITOR_CODES = false, VAC_ESTATE_VISITOR_CODES = false, VAC_CAMPUS_VISITOR_CODES = false;;;
	public static Boolean VAC_REQUIRE_SUCCESSFUL_CHECKLIST = false, PAC_REQUIRE_SUCCESSFUL_CHECKLIST = false;
	public static Boolean SITE_HAS_VAC_SHELLY_GATE_TRIGGERS = false, SITE_HAS_VAC_GALLAGHER_DOORS = false;;
	public static JSONArray VAC_SHELLY_GATE_TRIGGERS = new JSONArray();
	public static JSONArray VAC_GALLAGHER_DOORS = new JSONArray();


	public static Boolean PAC_ID_MODULE = false,
			PAC_TEXT_MODULE = false,
			PAC_BARCODE_MODULE = false,
			PAC_VOICE_MODULE = false,
			PAC_CHECKOUT_MODULE = false;

	/**
	 * Package-private, unlike most fields here, so only classes in za.co.brireria.vac can read or
	 * set these.
	 */
	static Boolean PAC_REGISTERED = false,
			PAC_DESTINATION_MODULE = false,
			PAC_REASON_MODULE = false;

	public static Boolean PAC_QUESTION_MODULE = false;

	/**
	 * Null by default, like VAC_CHECKLIST_SLUG, so it needs the same null check before use.
	 */
	public static String PAC_CHECKLIST_SLUG = null;

	public static Boolean PAC_CO_QUESTION_MODULE = false;
	public static String PAC_CO_CHECKLIST_SLUG = null;

	public static Boolean PAC_RANDOM_CHECKLIST = false;
	public static Boolean PAC_REGISTERED_CHECKLIST = false;

	public static Boolean PAC_CHECKOUT_PHOTOS = false,
			PAC_REQUIRES_REGISTRATION = false,
			PAC_REQUIRES_BIOMETRIC = false,
			PAC_MANUAL_ID_INPUT = false,
			PAC_MANUAL_PASSPORT_INPUT = false,
			PAC_CHECKOUT_NOTES = false,
			PAC_TEXT_NOTE_MANDATORY = false,
			PAC_USE_BIOMETRICS = false,
			PAC_VISITOR_CODES = false,
			PAC_ESTATE_VISITOR_CODES = false,
			PAC_CAMPUS_VISITOR_CODES = false;
	public static Boolean SITE_HAS_PAC_SHELLY_GATE_TRIGGERS = false, SITE_HAS_PAC_GALLAGHER_DOORS = false;;
	public static JSONArray PAC_SHELLY_GATE_TRIGGERS = new JSONArray();
	public static JSONArray PAC_GALLAGHER_DOORS = new JSONArray();


	public static Boolean CLOCKING_PHOTO_IN = false,
			CLOCKING_PHOTO_OUT = false,
			CLOCKING_STICKY = false,
			CLOCKING_PHOTOS_REQUIRED = false,
			CLOCKING_USER_PHOTO = false,
			CLOCKING_PHOTO_VERIFY = false,
			CLOCKING_REMOVE_CLOCK_TAG = false;

	/**
	 * Null when no tag is preset; check it before dereferencing.
	 */
	public static String PRESET_CLOCK_TAG = null;
	/** How long (ms) a tapped clock tag waits for the user card (Clocking). */
	public static long CLOCK_INTERVAL = Number.ONE_MINUTE_MS;

	public static Boolean CLOCKING_STRICT_WORKFLOW = false,
			CLOCKING_USE_BIOMETRICS = false;

	public static Boolean
			INCIDENT_QUESTIONS_MOD = false,
			INCIDENT_VOICE_NOTE = false;

	public static String INCIDENT_QUESTIONS_SLUG = "";

	public static Boolean INCIDENT_ALLOW_SAVING = false,
			INHERIT_CATEGORY = false,
			CHECKLIST_MODERATION = false,
			INHERIT_CHECKLIST = false,
			CHECKLIST_ALLOW_SAVING = false,
			CHECKLIST_ALL_ONE_PAGE = false,
			CHECKLIST_CATEGORIES = false,
			CHECKLIST_SEQUENTIAL_ORDER = false,
			PATROL_FRIENDLY_SOUND = false,
			PATROL_VOICE_PROMPT = false,
			PATROL_STRICT_TOLERANCE = false;


	public static Boolean
			CHECKLIST_SCAN_NFC = false,
			CHECKLIST_SCAN_BARCODE = false,
			INCIDENT_SCAN_NFC = false,
			INCIDENT_SCAN_BARCODE = false;

	/**
	 * Returns the negation of an exact equals on COUNTRY. The default "South Africa" gives false,
	 * while "south africa" or "South Africa " gives true; a null COUNTRY throws
	 * NullPointerException.
	 */
	public static boolean notInSouthAfrica(){
		return !COUNTRY.equals("South Africa");
	}

	/**
	 * VIDEO_QUALITY copies "LOW" from VIDEO_QUALITY_LOW when the class loads, and the other
	 * entries are fixed labels used as values and keys.
	 */
	public static String
			CONTAINER_CHECKLIST = "Checklist",
			CONTAINER_INCIDENT = "Incident",
			ACTION_STOP = "ACTION_STOP_FOREGROUND_SERVICE",
			VIDEO_QUALITY_HIGH = "HIGH",
			VIDEO_QUALITY_MEDIUM = "MEDIUM",
			VIDEO_QUALITY_LOW = "LOW",
			VIDEO_QUALITY = VIDEO_QUALITY_LOW
			;

	public static Integer VIDEO_MAX_MINUTES = 10;
	public static Boolean
			STAFF_MODULE_GUARD_PATROL = false,
			STAFF_MODULE_CHECKLIST = false,
			STAFF_MODULE_INCIDENT = false,
			STAFF_MODULE_ACCESS_PAC = false,
			STAFF_MODULE_ACCESS_VAC = false;

	/**
	 * ORs the five staff-module flags from left to right and stops at the first true one; a null
	 * flag that is reached throws NullPointerException when it unboxes.
	 */
	public static boolean usesStaffModule(){
		return STAFF_MODULE_GUARD_PATROL || STAFF_MODULE_CHECKLIST || STAFF_MODULE_INCIDENT || STAFF_MODULE_ACCESS_PAC || STAFF_MODULE_ACCESS_VAC;
	}

	/* GUARD PATROL INCIDENT*/

	public static JSONObject INCIDENT_REQUIRED_FIELDS;
}
