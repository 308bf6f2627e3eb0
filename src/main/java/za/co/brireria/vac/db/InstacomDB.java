/*
 * Defines the on-device SQLite schema for checklists, answers, incidents, NFC devices, patrols,
 * videos, offline tracking and clockings, and manages its lifecycle through Android's
 * SQLiteOpenHelper. Table and column names are public constants, so code that reads and writes
 * rows builds its SQL from the same strings the CREATE statements use. The framework calls
 * onCreate the first time the file is opened, which builds 25 tables and stamps one row in the
 * created table with the local time. onUpgrade runs when DATABASE_VERSION is higher than the
 * stored version; it drops every table and rebuilds. truncate empties every data table but keeps
 * that stamp, getCreatedDate reads the stamp back, and backup copies the raw database file to the
 * app's external files directory.
 */
package za.co.brireria.vac.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import za.co.brireria.vac.Config;

/**
 * Opened lazily: no file is created or upgraded until getReadableDatabase or getWritableDatabase
 * is first called, for example by truncate or getCreatedDate.
 */
public class InstacomDB extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade here
     * drops every table, so each bump discards all stored rows. Lowering it hits the framework's
     * default onDowngrade, which is not overridden here and fails to open the database.
     */
    private final static int DATABASE_VERSION = 32;
    /**
     * The file lives in the app's database directory; backup resolves the same name through
     * getDatabasePath and reuses it for the backup file name.
     */
    private final static String DATABASE_NAME = "instacom.db";

    public final static String TABLE_ANSWER = "answer";
    /**
     * Holds a single timestamp row written by onCreate; truncate leaves it alone, so it survives
     * data wipes but not upgrades.
     */
    public final static String TABLE_CREATED = "created";
    public final static String TABLE_CHECKLIST = "checklist";
    public final static String TABLE_CHECKLIST_CATEGORY = "checklist_category";
    public final static String TABLE_CHECKLIST_CATEGORY_CHECKLISTS = "checklist_category_checklists";
    public final static String TABLE_CHECKLIST_GROUP = "checklist_group";
    public final static String TABLE_QUESTION_GROUP = "question_group";
    public final static String TABLE_CHECKLIST_INSTANCE = "checklist_instance";
    public final static String TABLE_CHECKLIST_INSTANCE_AUDIT = "checklist_instance_audit";
    public final static String TABLE_ATTACHED_CHECKLIST = "attached_checklist";
    public final static String TABLE_CHECKLIST_GROUP_INSTANCE = "checklist_group_instance";
    public final static String TABLE_LOCALITY = "locality";
    public final static String TABLE_INCIDENT = "incident";
    public final static String TABLE_INCIDENT_CATEGORY = "incident_category";
    public final static String TABLE_NFC_DEVICE = "nfc_device";

    /**
     * Patrol-related table names; each one must also appear in onCreate, onUpgrade and truncate,
     * or that table will be missed by creation, rebuild or wipe.
     */
    public final static String TABLE_PATROL = "patrol";
    public final static String TABLE_PATROL_TAG = "patrol_tag";
    public final static String TABLE_PATROL_SCHEDULE = "patrol_schedule";
    public final static String TABLE_PATROL_INSTANCE = "patrol_instance";
    public final static String TABLE_PATROL_INSTANCE_TAG = "patrol_instance_tag";
    public final static String TABLE_PATROL_INSTANCE_TAG_UNORDERED = "patrol_instance_tag_unordered";
    public final static String TABLE_VIDEO = "video";
    public final static String TABLE_OFFLINE_TRACKING = "offline_tracking";
    public final static String TABLE_PATROL_SCHEDULE_FREQUENCY = "patrol_schedule_frequency";

    public final static String TABLE_CLOCKING = "clocking";

    /**
     * Column names shared across many tables; changing one string renames that column in every
     * table whose CREATE statement uses the constant, and existing installs only see the change
     * after a version bump rebuilds the schema.
     */
    public final static String KEY_ID = "id";
    public final static String KEY_NAME = "name";
    public final static String KEY_STAFF_ID = "staff_id";
    public final static String KEY_DELETED = "deleted";
    public final static String KEY_CHECKLIST_SLUG = "checklist_slug";
    public final static String KEY_CHECKLIST_GROUP_SLUG = "checklist_group_slug";
    public final static String KEY_CREATED_DATE = "created_date";
    public final static String KEY_READONLY = "readonly";
    public final static String KEY_QUESTION_ID = "question_id";
    public final static String KEY_RESPONSE = "response";
    public final static String KEY_FILE_LIST = "file_list";
    public final static String KEY_QUESTIONS = "questions";
    public final static String KEY_NUM_QUESTIONS = "num_questions";
    public final static String KEY_CATEGORY_ID = "category_id";
    public final static String KEY_CATEGORY = "category";
    public final static String KEY_CONTAINER_TYPE = "container_type";
    public final static String KEY_CONTAINER_ID = "container_id";
    public final static String KEY_REMOTE_CONTAINER_ID = "remote_container_id";
    public final static String KEY_CHECKLIST_ID = "checklist_id";
    public final static String KEY_CHECKLIST_GROUP_ID = "checklist_group_id";
    public final static String KEY_CHECKLIST_GROUP_INSTANCE_ID = "checklist_group_id";
    public final static String KEY_ATTACHED_CHECKLIST = "attached_checklist";
    public final static String KEY_CHECKLIST_TYPE_ID = "checklist_type_id";
    public final static String KEY_CHECKLISTS = "checklists";
    public final static String KEY_MODIFIED = "modified";
    public final static String KEY_SLUG = "slug";
    public final static String KEY_UUID = "uuid";
    public final static String KEY_LAYOUT = "layout";
    public final static String KEY_EVENT = "event";
    public final static String KEY_NOTE = "note";
    public final static String KEY_SUBJECT = "subject";
    public final static String KEY_GPS_LAT = "gps_lat";
    public final static String KEY_GPS_LONG = "gps_long";
    public final static String KEY_END_TIME = "end_time";
    public final static String KEY_STATUS = "status";
    public final static String KEY_SEND_TO = "send_to";
    public final static String KEY_CURRENT_QUESTION = "current_question";
    public final static String KEY_CURRENT_CHECKLIST = "current_checklist";
    public final static String KEY_CHECKLISTS_TOTAL = "checklists_total";
    public final static String KEY_REMOTE_ID = "remote_id";
    public final static String KEY_REMOTE_SLUG = "remote_slug";
    public final static String KEY_REMOTE_STATUS = "remote_status";
    public final static String KEY_META_DATA = "meta_data";
    public final static String KEY_ERROR_COUNT = "error_count";
    public final static String KEY_MANUAL_RECIPIENTS = "manual_recipients";
    public final static String KEY_CHOOSE_RECIPIENTS = "choose_recipients";
    public static final String KEY_ID_NUMBER = "id_number";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_SUBTITLE_FILENAME = "subtitle_filename";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_QUALITY = "quality";
    public static final String KEY_TIME = "time";
    public final static String KEY_START_TIME = "start_time";
    public final static String KEY_SCHEDULED_TIME = "scheduled_time";
    public final static String KEY_SCHEDULED_DATE = "scheduled_date";
    public final static String KEY_SCHEDULED_DAY = "scheduled_day";
    public static final String KEY_TOO_SOON = "too_soon";
    public final static String KEY_TAG_ID = "tag_id";
    public static final String KEY_TOO_LATE = "id_number";
    public final static String KEY_FREQUENCY = "frequency";
    public final static String KEY_FIRST_PATROL = "first_patrol";
    public final static String KEY_LAST_PATROL = "last_patrol";
    public static final String KEY_MONDAY = "monday";
    public static final String KEY_TUESDAY = "tuesday";
    public static final String KEY_WEDNESDAY = "wednesday";
    public static final String KEY_THURSDAY = "thursday";
    public static final String KEY_FRIDAY = "friday";
    public static final String KEY_SATURDAY = "saturday";
    public static final String KEY_SUNDAY = "sunday";
    public static final String KEY_TOLERANCE = "tolerance";
    public final static String KEY_OI_GET_LOCALITY = "oi_get_locality_id";
    public final static String KEY_LOCALITY = "locality";
    public final static String KEY_LOCALITY_ID = "locality_id";
    public final static String KEY_OPTIONAL_RECIPIENTS = "optional_recipients";
    public final static String KEY_EMAIL_CSV = "email_csv";
    public final static String KEY_PATROL_INSTANCE_ID = "patrol_instance_id";
    public final static String KEY_PATROL_SCHEDULE_ID = "patrol_schedule_id";
    public final static String KEY_AUTO_RESTART = "auto_restart";
    public final static String KEY_PATROL_TYPE = "patrol_type";
    public final static String KEY_DEVICE_PRINTABLE = "device_printable";
    public final static String KEY_NOTES = "notes";
    public final static String KEY_USER_PHOTO = "user_photo";
    public final static String KEY_USER_TAG_ID = "user_tag_id";

    public final static String KEY_AUTO_RESTART_OFFSET = "auto_restart_offset";
    /**
     * Battery levels are stored as INTEGER columns: start and end on patrol_instance, and a single
     * level per row on patrol_instance_tag, offline_tracking and clocking.
     */
    public final static String KEY_START_BATTERY_LEVEL = "start_battery_level";
    public final static String KEY_END_BATTERY_LEVEL = "end_battery_level";
    public final static String KEY_BATTERY_LEVEL = "battery_level";
    public final static String KEY_PHOTO_LIST = "photo_list";
    public final static String KEY_VOICE_NOTE = "voice_note";
    public final static String KEY_TAGS = "tags";
    public final static String KEY_CLOCK_TAG_ID = "clock_tag_id";
    public final static String KEY_NFC_TYPE_ID = "nfc_type_id";
    public final static String KEY_PATROL_TAGS = "patrol_tags";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_OFFLINE = "offline";
    public static final String KEY_PATROL_TAG_TYPE = "patrol_tag_type";
    public static final String KEY_DEVICE_CHARGING = "device_charging";
    public static final String KEY_TAG_ORDER = "tag_order";

    public final static String KEY_PATROL_ID = "patrol_id";
    public final static String QUESTION_ORDER = "question_order";
    public static final String KEY_DIRECTION = "direction";

    /**
     * Kept for backup, which needs it to resolve both the database path and the external files
     * directory.
     */
    public Context mContext;

    /**
     * Passes a null CursorFactory, so queries return the framework's default cursor type.
     */
    public InstacomDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * The framework calls this only when no database file exists yet, and runs it inside a
     * transaction. If any statement below throws, everything rolls back and the next open tries
     * again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Has no key column; exactly one row is inserted at the end of onCreate and is read by
        // getCreatedDate.
        String CREATE_CREATED_TABLE = "CREATE TABLE " + TABLE_CREATED + "("
                + KEY_CREATED_DATE + " TEXT) ";

        // AUTOINCREMENT means a local id is never reused, even after its row is deleted. An answer
        // is tied to its owner through container_type plus container_id rather than a foreign key,
        // and question_order is an INTEGER for ordering answers within that owner.
        String CREATE_ANSWER_TABLE = "CREATE TABLE " + TABLE_ANSWER + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_GPS_LAT + " REAL, "
                + KEY_GPS_LONG + " REAL, "
                + KEY_QUESTION_ID + " INTEGER, "
                + KEY_CONTAINER_TYPE + " TEXT, "
                + KEY_CONTAINER_ID + " INTEGER, "
                + KEY_RESPONSE + " TEXT, "
                + KEY_MODIFIED + " INTEGER, "
                + KEY_READONLY + " INTEGER, "
                + KEY_META_DATA + " TEXT,"
                + KEY_FILE_LIST + " TEXT,"
                + KEY_STATUS + " TEXT,"
                + QUESTION_ORDER + " INTEGER,"
                + KEY_REMOTE_ID + " INTEGER)";

        // The id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so callers may supply it.
        // The UNIQUE slug makes a second insert with the same slug fail unless the caller picks a
        // conflict strategy. Questions are stored as a TEXT blob with num_questions as a separate
        // count.
        String CREATE_CHECKLIST_TABLE = "CREATE TABLE " + TABLE_CHECKLIST
                + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_DELETED + " INTEGER, "
                + KEY_CATEGORY_ID + " INTEGER, "
                + KEY_NAME + " TEXT, "
                + KEY_SLUG + " TEXT UNIQUE, "
                + KEY_QUESTIONS + " TEXT, "
                + KEY_CHECKLIST_TYPE_ID + " INTEGER, "
                + KEY_NUM_QUESTIONS + " INTEGER, "
                + KEY_AUTO_RESTART + " INTEGER, "
                + KEY_AUTO_RESTART_OFFSET + " INTEGER, "
                + KEY_MANUAL_RECIPIENTS + " INTEGER, "
                + KEY_CHOOSE_RECIPIENTS + " INTEGER, "
                + KEY_OI_GET_LOCALITY + " INTEGER, "
                + KEY_DEVICE_PRINTABLE + " INTEGER, "
                + KEY_OPTIONAL_RECIPIENTS + " TEXT, "
                + KEY_EMAIL_CSV + " TEXT, "
                + KEY_META_DATA + " TEXT)";

        // Mirrors the checklist pattern: a caller-settable id, a unique slug, and member
        // checklists kept as TEXT with a separate checklists_total count.
        String CREATE_CHECKLIST_GROUP_TABLE = "CREATE TABLE "
                + TABLE_CHECKLIST_GROUP + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_DELETED + " INTEGER, "
                + KEY_NAME + " TEXT, "
                + KEY_SLUG + " TEXT UNIQUE, "
                + KEY_CHECKLISTS + " TEXT, "
                + KEY_CHECKLISTS_TOTAL + " INTEGER, "
                + KEY_META_DATA + " TEXT)";

        // Only id, deleted flag and name; the checklists within a category are kept in
        // checklist_category_checklists.
        String CREATE_CHECKLIST_CATEGORY_TABLE = "CREATE TABLE "
                + TABLE_CHECKLIST_CATEGORY + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_DELETED + " INTEGER, "
                + KEY_NAME + " TEXT)";

        // Each instance carries its own name, questions, slug and num_questions columns, so
        // reading it needs no join against checklist. current_question, together with
        // num_questions, records how far the instance has progressed, and error_count is an
        // INTEGER counter kept per row.
        String CREATE_CHECKLIST_INSTANCE_TABLE = "CREATE TABLE "
                + TABLE_CHECKLIST_INSTANCE + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CHECKLIST_GROUP_ID + " INTEGER, "
                + KEY_REMOTE_ID + " INTEGER,"
                + KEY_LAYOUT + " TEXT, "
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_CHECKLIST_ID + " INTEGER, "
                + KEY_REMOTE_SLUG + " TEXT, "
                + KEY_CHECKLIST_SLUG + " TEXT, "
                + KEY_NAME + " TEXT, "
                + KEY_QUESTIONS + " TEXT, "
                + KEY_SUBJECT + " TEXT, "
                + KEY_GPS_LAT + " REAL, "
                + KEY_GPS_LONG + " REAL, "
                + KEY_END_TIME + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + KEY_SEND_TO + " TEXT, "
                + KEY_REMOTE_STATUS + " TEXT, "
                + KEY_META_DATA + " TEXT, "
                + KEY_CURRENT_QUESTION + " INTEGER, "
                + KEY_NUM_QUESTIONS + " INTEGER, "
                + KEY_STAFF_ID + " INTEGER, "
                + KEY_ERROR_COUNT + " INTEGER)";

        // Group-level counterpart of checklist_instance; current_checklist and checklists_total
        // track position through the group the way current_question and num_questions do for a
        // single checklist.
        String CREATE_CHECKLIST_GROUP_INSTANCE_TABLE = "CREATE TABLE "
                + TABLE_CHECKLIST_GROUP_INSTANCE + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_REMOTE_ID
                + " INTEGER,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_CHECKLIST_GROUP_ID + " INTEGER, "
                + KEY_REMOTE_SLUG + " TEXT, "
                + KEY_CHECKLIST_GROUP_SLUG + " TEXT, "
                + KEY_NAME + " TEXT, "
                + KEY_CHECKLISTS + " TEXT, "
                + KEY_SUBJECT + " TEXT, "
                + KEY_GPS_LAT + " REAL, "
                + KEY_GPS_LONG + " REAL, "
                + KEY_END_TIME + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + KEY_REMOTE_STATUS + " TEXT, "
                + KEY_META_DATA + " TEXT, "
                + KEY_CURRENT_CHECKLIST + " INTEGER, "
                + KEY_CHECKLISTS_TOTAL + " INTEGER, "
                + KEY_ERROR_COUNT + " INTEGER)";

        // Event rows point at their owner only through container_id, with no container_type
        // column, unlike answer and attached_checklist.
        String CREATE_CHECKLIST_INSTANCE_AUDIT_TABLE = "CREATE TABLE "
                + TABLE_CHECKLIST_INSTANCE_AUDIT + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_REMOTE_ID
                + " INTEGER," + KEY_CONTAINER_ID + " INTEGER,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_EVENT + " TEXT, "
                + KEY_NOTE + " TEXT, "
                + KEY_ERROR_COUNT + " INTEGER)";

        // Links a checklist slug to any owner via the container_type and container_id pair, and
        // keeps its own status, remote_status and send_to.
        String CREATE_ATTACHED_CHECKLIST_TABLE = "CREATE TABLE "
                + TABLE_ATTACHED_CHECKLIST + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_REMOTE_ID + " INTEGER,"
                + KEY_CONTAINER_ID + " INTEGER,"
                + KEY_CONTAINER_TYPE + " TEXT, "
                + KEY_CHECKLIST_SLUG + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + KEY_REMOTE_STATUS + " TEXT, "
                + KEY_SEND_TO + " TEXT, "
                + KEY_STAFF_ID + " INTEGER)";

        // photo_list and voice_note are TEXT columns, and attached_checklist is an INTEGER. The
        // category is stored both as text and as category_id, and locality_id is a plain INTEGER
        // column.
        String CREATE_INCIDENT_TABLE = "CREATE TABLE " + TABLE_INCIDENT + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_REMOTE_ID + " INTEGER,"
                + KEY_REMOTE_SLUG + " TEXT,"
                + KEY_CREATED_DATE + " TEXT,"
                + KEY_SUBJECT + " TEXT,"
                + KEY_GPS_LAT + " REAL, "
                + KEY_GPS_LONG + " REAL, "
                + KEY_CATEGORY + " TEXT,"
                + KEY_CATEGORY_ID + " INTEGER,"
                + KEY_NOTE + " TEXT,"
                + KEY_PHOTO_LIST + " TEXT,"
                + KEY_VOICE_NOTE + " TEXT,"
                + KEY_ATTACHED_CHECKLIST + " INTEGER,"
                + KEY_CHECKLIST_SLUG + " TEXT,"
                + KEY_STATUS + " TEXT,"
                + KEY_SEND_TO + " TEXT,"
                + KEY_STAFF_ID + " INTEGER,"
                + KEY_REMOTE_STATUS + " TEXT,"
                + KEY_LOCALITY_ID + " INTEGER)";

        // Has no primary key or UNIQUE constraint, so repeated inserts of the same category_id
        // produce duplicate rows; truncate is the only place here that clears them.
        String CREATE_INCIDENT_CATEGORY_TABLE = "CREATE TABLE " + TABLE_INCIDENT_CATEGORY + "("
                + KEY_CATEGORY_ID + " INTEGER,"
                + KEY_CATEGORY + " TEXT,"
                + KEY_CHECKLIST_SLUG + " TEXT,"
                + KEY_OI_GET_LOCALITY + " INTEGER)";

        // id is not a primary key, so nothing stops duplicate ids. id_number is TEXT here but
        // INTEGER in the patrol tag tables; SQLite's type affinity lets either column hold either
        // kind of value.
        String CREATE_NFC_DEVICE_TABLE = "CREATE TABLE " + TABLE_NFC_DEVICE + "("
                + KEY_ID + " INTEGER,"
                + KEY_NFC_TYPE_ID + " INTEGER,"
                + KEY_NAME + " TEXT,"
                + KEY_ID_NUMBER + " TEXT,"
                + KEY_NOTES + " TEXT,"
                + KEY_USER_PHOTO + " TEXT,"
                + KEY_CHECKLIST_SLUG + " TEXT)";

        // remote_slug is UNIQUE, so at most one local group exists per remote slug; the local id
        // comes from AUTOINCREMENT.
        String CREATE_QUESTION_GROUP_TABLE = "CREATE TABLE " + TABLE_QUESTION_GROUP + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_REMOTE_SLUG + " TEXT UNIQUE,"
                + KEY_NAME + " TEXT, "
                + KEY_QUESTIONS + " TEXT)";

        // locality_id is UNIQUE but not a primary key. A duplicate non-null id is rejected, while
        // SQLite allows any number of rows whose locality_id is NULL.
        String CREATE_LOCALITY_TABLE = "CREATE TABLE " + TABLE_LOCALITY + "("
                + KEY_LOCALITY_ID + " INTEGER UNIQUE,"
                + KEY_LOCALITY + " TEXT)";

        // Weekdays are seven separate INTEGER columns rather than one field. first_patrol and
        // last_patrol are TEXT, and frequency is an INTEGER.
        String CREATE_PATROL_SCHEDULE_TABLE = "CREATE TABLE " + TABLE_PATROL_SCHEDULE + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_PATROL_ID + " INTEGER,"
                + KEY_FIRST_PATROL + " TEXT, "
                + KEY_LAST_PATROL + " TEXT, "
                + KEY_FREQUENCY + " INTEGER, "
                + KEY_MONDAY + " INTEGER, "
                + KEY_TUESDAY + " INTEGER, "
                + KEY_WEDNESDAY + " INTEGER, "
                + KEY_THURSDAY + " INTEGER, "
                + KEY_FRIDAY + " INTEGER, "
                + KEY_SATURDAY + " INTEGER, "
                + KEY_SUNDAY + " INTEGER)";

        // tags is an INTEGER column, while patrol_tags and options hold TEXT; the slug is UNIQUE,
        // as in checklist.
        String CREATE_PATROL_TABLE = "CREATE TABLE " + TABLE_PATROL + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT, "
                + KEY_SLUG + " TEXT UNIQUE, "
                + KEY_PATROL_TYPE + " TEXT, "
                + KEY_PATROL_TAG_TYPE + " TEXT, "
                + KEY_OPTIONS + " TEXT, "
                + KEY_PATROL_TAGS + " TEXT, "
                + KEY_TAGS + " INTEGER, "
                + KEY_TIME + " INTEGER)";

        // GPS coordinates are TEXT here, unlike the REAL columns in answer, incident and clocking,
        // so numeric comparisons in SQL need a cast. tag_order gives a tag's place in the patrol.
        String CREATE_PATROL_TAG_TABLE = "CREATE TABLE " + TABLE_PATROL_TAG + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_PATROL_ID + " INTEGER, "
                + KEY_NAME + " TEXT, "
                + KEY_TAG_ID + " INTEGER, "
                + KEY_TIME + " INTEGER, "
                + KEY_TOLERANCE + " INTEGER, "
                + KEY_GPS_LAT + " TEXT,"
                + KEY_GPS_LONG + " TEXT,"
                + KEY_TAG_ORDER + " INTEGER, "
                + KEY_CHECKLIST_SLUG + " TEXT,"
                + KEY_ATTACHED_CHECKLIST + " INTEGER)";

        // Scheduled time, date and day are three separate TEXT columns. The start and end battery
        // levels bracket the run, and offline is an INTEGER column.
        String CREATE_PATROL_INSTANCE_TABLE = "CREATE TABLE " + TABLE_PATROL_INSTANCE + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_REMOTE_ID + " INTEGER, "
                + KEY_PATROL_ID + " INTEGER, "
                + KEY_REMOTE_SLUG + " TEXT, "
                + KEY_SCHEDULED_TIME + " TEXT, "
                + KEY_SCHEDULED_DATE + " TEXT, "
                + KEY_SCHEDULED_DAY + " TEXT, "
                + KEY_START_TIME + " TEXT, "
                + KEY_END_TIME + " TEXT, "
                + KEY_GPS_LAT + " TEXT, "
                + KEY_GPS_LONG + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + KEY_OFFLINE + " INTEGER, "
                + KEY_REMOTE_STATUS + " TEXT, "
                + KEY_PATROL_SCHEDULE_ID + " INTEGER, "
                + KEY_START_BATTERY_LEVEL + " INTEGER, "
                + KEY_END_BATTERY_LEVEL + " INTEGER, "
                + KEY_STAFF_ID + " INTEGER)";

        // Has no uniqueness constraint, so the same tag can be recorded any number of times for
        // one patrol instance; patrol_instance_tag_unordered does limit this.
        String CREATE_PATROL_INSTANCE_TAG_TABLE = "CREATE TABLE " + TABLE_PATROL_INSTANCE_TAG + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_PATROL_INSTANCE_ID + " INTEGER, "
                + KEY_TAG_ID + " INTEGER, "
                + KEY_GPS_LAT + " TEXT, "
                + KEY_GPS_LONG + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + KEY_TOO_SOON + " INTEGER, "
                + KEY_ID_NUMBER + " INTEGER, "
                + KEY_BATTERY_LEVEL + " INTEGER, "
                + KEY_REMOTE_ID + " INTEGER, "
                + KEY_TAG_ORDER + " INTEGER)";

        // The UNIQUE pair allows one row per tag per patrol instance. For example, after a row
        // with patrol_instance_id 7 and tag_id 3 exists, a second plain insert of 7 and 3 fails,
        // unless the caller asks for ignore or replace on conflict.
        String CREATE_PATROL_INSTANCE_TAG_UNORDERED_TABLE = "CREATE TABLE " + TABLE_PATROL_INSTANCE_TAG_UNORDERED + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_PATROL_INSTANCE_ID + " INTEGER, "
                + KEY_TAG_ID + " INTEGER, "
                + KEY_GPS_LAT + " TEXT, "
                + KEY_GPS_LONG + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + KEY_TOO_SOON + " INTEGER, "
                + KEY_ID_NUMBER + " INTEGER, "
                + KEY_BATTERY_LEVEL + " INTEGER, "
                + KEY_REMOTE_ID + " INTEGER, "
                + KEY_TAG_ORDER + " INTEGER, "
                + "UNIQUE(" + KEY_PATROL_INSTANCE_ID + ", " + KEY_TAG_ID + "))";

        // Repeats most checklist columns but adds checklist_id and leaves slug without UNIQUE, so
        // the same slug may appear in several rows, one per category link.
        String CREATE_CHECKLIST_CATEGORY_CHECKLIST_TABLE = "CREATE TABLE "
                + TABLE_CHECKLIST_CATEGORY_CHECKLISTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CHECKLIST_ID + " INTEGER,"
                + KEY_DELETED + " INTEGER, "
                + KEY_CATEGORY_ID + " INTEGER, "
                + KEY_NAME + " TEXT, "
                + KEY_SLUG + " TEXT, "
                + KEY_QUESTIONS + " TEXT, "
                + KEY_CHECKLIST_TYPE_ID + " INTEGER, "
                + KEY_NUM_QUESTIONS + " INTEGER, "
                + KEY_AUTO_RESTART + " INTEGER, "
                + KEY_AUTO_RESTART_OFFSET + " INTEGER, "
                + KEY_MANUAL_RECIPIENTS + " INTEGER, "
                + KEY_CHOOSE_RECIPIENTS + " INTEGER, "
                + KEY_OI_GET_LOCALITY + " INTEGER, "
                + KEY_OPTIONAL_RECIPIENTS + " TEXT, "
                + KEY_EMAIL_CSV + " TEXT, "
                + KEY_META_DATA + " TEXT)";

        // Rows hold file names and metadata for recordings; quality is TEXT and duration is an
        // INTEGER.
        String CREATE_VIDEO_TABLE = "CREATE TABLE " + TABLE_VIDEO + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_FILENAME + " TEXT, "
                + KEY_SUBTITLE_FILENAME + " TEXT, "
                + KEY_QUALITY + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + KEY_DURATION + " INTEGER)";

        // Position samples with a battery level and a device_charging INTEGER flag, each stamped
        // with created_date.
        String CREATE_OFFLINE_TRACKING_TABLE = "CREATE TABLE " + TABLE_OFFLINE_TRACKING + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_CREATED_DATE + " TEXT, "
                + KEY_NAME + " TEXT, "
                + KEY_GPS_LAT + " TEXT, "
                + KEY_GPS_LONG + " TEXT, "
                + KEY_BATTERY_LEVEL + " INTEGER, "
                + KEY_DEVICE_CHARGING + " INTEGER)";

        // The UNIQUE triple allows one row per patrol, schedule and last_patrol value. For
        // example, (patrol 2, schedule 5, last_patrol "08:00") can be stored once, while the same
        // patrol and schedule with "09:00" adds a new row.
        String CREATE_PATROL_SCHEDULE_FREQUENCY_TABLE = "CREATE TABLE " + TABLE_PATROL_SCHEDULE_FREQUENCY + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_PATROL_ID + " INTEGER,"
                + KEY_PATROL_SCHEDULE_ID + " INTEGER,"
                + KEY_FREQUENCY + " INTEGER, "
                + KEY_LAST_PATROL + " TEXT, "
                + KEY_STATUS + " TEXT, "
                + "UNIQUE(" + KEY_PATROL_ID + ", " + KEY_PATROL_SCHEDULE_ID + ", " + KEY_LAST_PATROL + "))";

        // uuid is stored alongside the local AUTOINCREMENT id and remote_id. clock_tag_id and
        // user_tag_id are separate INTEGER columns, and direction is TEXT.
        String CREATE_CLOCKING_TABLE = "CREATE TABLE " + TABLE_CLOCKING + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_UUID + " TEXT,"
                + KEY_REMOTE_ID + " INTEGER,"
                + KEY_CREATED_DATE + " TEXT,"
                + KEY_GPS_LAT + " REAL, "
                + KEY_GPS_LONG + " REAL, "
                + KEY_CLOCK_TAG_ID + " INTEGER,"
                + KEY_USER_TAG_ID + " INTEGER,"
                + KEY_DIRECTION + " TEXT,"
                + KEY_BATTERY_LEVEL + " INTEGER, "
                + KEY_FILE_LIST + " TEXT, "
                + KEY_STATUS + " TEXT)";

        // Statements are only logged in debug builds; the create calls below run either way.
        if (Config.DEBUG) {
            Log.d(Config.TAG, CREATE_CREATED_TABLE);
            Log.d(Config.TAG, CREATE_ANSWER_TABLE);
            Log.d(Config.TAG, CREATE_CHECKLIST_TABLE);
            Log.d(Config.TAG, CREATE_CHECKLIST_GROUP_TABLE);
            Log.d(Config.TAG, CREATE_CHECKLIST_INSTANCE_TABLE);
            Log.d(Config.TAG, CREATE_CHECKLIST_GROUP_INSTANCE_TABLE);
            Log.d(Config.TAG, CREATE_CHECKLIST_INSTANCE_AUDIT_TABLE);
            Log.d(Config.TAG, CREATE_ATTACHED_CHECKLIST_TABLE);
            Log.d(Config.TAG, CREATE_INCIDENT_TABLE);
            Log.d(Config.TAG, CREATE_INCIDENT_CATEGORY_TABLE);
            Log.d(Config.TAG, CREATE_NFC_DEVICE_TABLE);
            Log.d(Config.TAG, CREATE_QUESTION_GROUP_TABLE);
            Log.d(Config.TAG, CREATE_LOCALITY_TABLE);
            Log.d(Config.TAG, CREATE_PATROL_SCHEDULE_TABLE);
            Log.d(Config.TAG, CREATE_PATROL_TABLE);
            Log.d(Config.TAG, CREATE_PATROL_TAG_TABLE);
            Log.d(Config.TAG, CREATE_PATROL_INSTANCE_TABLE);
            Log.d(Config.TAG, CREATE_PATROL_INSTANCE_TAG_TABLE);
            Log.d(Config.TAG, CREATE_PATROL_INSTANCE_TAG_UNORDERED_TABLE);
            Log.d(Config.TAG, CREATE_CHECKLIST_CATEGORY_TABLE);
            Log.d(Config.TAG, CREATE_CHECKLIST_CATEGORY_CHECKLIST_TABLE);
            Log.d(Config.TAG, CREATE_VIDEO_TABLE);
            Log.d(Config.TAG, CREATE_OFFLINE_TRACKING_TABLE);
            Log.d(Config.TAG, CREATE_PATROL_SCHEDULE_FREQUENCY_TABLE);
            Log.d(Config.TAG, CREATE_CLOCKING_TABLE);
        }

        // There are no foreign keys, so the order of creation is not forced by constraints. None
        // of these use IF NOT EXISTS, so running onCreate against an existing table throws and
        // rolls back the whole transaction.
        db.execSQL(CREATE_CREATED_TABLE);
        db.execSQL(CREATE_ANSWER_TABLE);
        db.execSQL(CREATE_CHECKLIST_TABLE);
        db.execSQL(CREATE_CHECKLIST_GROUP_TABLE);
        db.execSQL(CREATE_CHECKLIST_INSTANCE_TABLE);
        db.execSQL(CREATE_CHECKLIST_GROUP_INSTANCE_TABLE);
        db.execSQL(CREATE_CHECKLIST_INSTANCE_AUDIT_TABLE);
        db.execSQL(CREATE_ATTACHED_CHECKLIST_TABLE);
        db.execSQL(CREATE_INCIDENT_TABLE);
        db.execSQL(CREATE_INCIDENT_CATEGORY_TABLE);
        db.execSQL(CREATE_NFC_DEVICE_TABLE);
        db.execSQL(CREATE_QUESTION_GROUP_TABLE);
        db.execSQL(CREATE_LOCALITY_TABLE);
        db.execSQL(CREATE_PATROL_SCHEDULE_TABLE);
        db.execSQL(CREATE_PATROL_TABLE);
        db.execSQL(CREATE_PATROL_TAG_TABLE);
        db.execSQL(CREATE_PATROL_INSTANCE_TABLE);
        db.execSQL(CREATE_PATROL_INSTANCE_TAG_TABLE);
        db.execSQL(CREATE_PATROL_INSTANCE_TAG_UNORDERED_TABLE);
        db.execSQL(CREATE_CHECKLIST_CATEGORY_TABLE);
        db.execSQL(CREATE_CHECKLIST_CATEGORY_CHECKLIST_TABLE);
        db.execSQL(CREATE_VIDEO_TABLE);
        db.execSQL(CREATE_OFFLINE_TRACKING_TABLE);
        db.execSQL(CREATE_PATROL_SCHEDULE_FREQUENCY_TABLE);
        db.execSQL(CREATE_CLOCKING_TABLE);
        // SQLite's datetime('now','localtime') yields text of the form YYYY-MM-DD HH:MM:SS in the
        // device's local zone. This single row is what getCreatedDate returns.
        db.execSQL("INSERT INTO " + TABLE_CREATED
                + " (" + KEY_CREATED_DATE + ") VALUES (datetime('now','localtime'))");
    }

    /**
     * Ignores oldVersion and newVersion: any upgrade, such as 31 to 32, drops all 25 tables and
     * recreates them empty, with no migration of rows. IF EXISTS keeps the drops from failing when
     * an older schema never had a given table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANSWER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST_CATEGORY_CHECKLISTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST_INSTANCE);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_CHECKLIST_GROUP_INSTANCE);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_CHECKLIST_INSTANCE_AUDIT);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_ATTACHED_CHECKLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INCIDENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INCIDENT_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NFC_DEVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTION_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCALITY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL_SCHEDULE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL_TAG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL_INSTANCE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL_INSTANCE_TAG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL_INSTANCE_TAG_UNORDERED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_TRACKING);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL_SCHEDULE_FREQUENCY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLOCKING);
        // Dropping created too means the recreated database carries the upgrade time as its
        // creation date, not the original install time.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CREATED);

        // Reuses onCreate inside the same framework transaction, so a failure here rolls back the
        // drops as well.
        onCreate(db);
    }

    /**
     * Reports its outcome as a string instead of throwing. The success text includes the full
     * output path, and any IOException leads to the fixed failure text.
     */
    public String backup() {
        try {
            File dbFile = mContext.getDatabasePath(DATABASE_NAME);
            FileInputStream fis = new FileInputStream(dbFile);

            // An empty type string asks for the root of the app-specific external files directory.
            File sd = mContext.getExternalFilesDir("");
            // Produces a path like <external files dir>/instacom.db.backup. FileOutputStream
            // truncates an existing file, so each call overwrites the previous backup.
            String outFileName = sd + File.separator + DATABASE_NAME + ".backup";

            // Open the backup file as the output stream
            OutputStream output = new FileOutputStream(outFileName);

            // Transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks, writing only the bytes actually read. A 2500-byte file,
            // for example, takes reads of 1024, 1024 and 452, then stops when read returns -1.
            int length;
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            fis.close();

            // Reached only after both streams are closed without error.
            return "InstacomDB backed up to: " + outFileName;

        } catch (IOException e) {
            // Only IOException is handled here: the message is logged and control falls through to
            // the failure return.
            Log.e(Config.TAG, Objects.requireNonNull(e.getMessage()));
        }
        // Returned for every path that caught an IOException above.
        return "InstacomDB backup failed";
    }

    /**
     * getWritableDatabase may first create or upgrade the file. Rows are deleted but the tables
     * stay, and each DELETE runs on its own with no enclosing transaction, so a failure partway
     * leaves earlier tables already empty. AUTOINCREMENT counters are not reset by DELETE, so new
     * ids continue past the old highest.
     */
    public void truncate() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_ANSWER);
        db.execSQL("DELETE FROM " + TABLE_CHECKLIST);
        db.execSQL("DELETE FROM " + TABLE_CHECKLIST_GROUP);
        db.execSQL("DELETE FROM " + TABLE_CHECKLIST_CATEGORY);
        db.execSQL("DELETE FROM " + TABLE_CHECKLIST_CATEGORY_CHECKLISTS);
        db.execSQL("DELETE FROM " + TABLE_CHECKLIST_INSTANCE);
        db.execSQL("DELETE FROM " + TABLE_CHECKLIST_GROUP_INSTANCE);
        db.execSQL("DELETE FROM " + TABLE_CHECKLIST_INSTANCE_AUDIT);
        db.execSQL("DELETE FROM " + TABLE_ATTACHED_CHECKLIST);
        db.execSQL("DELETE FROM " + TABLE_INCIDENT);
        db.execSQL("DELETE FROM " + TABLE_INCIDENT_CATEGORY);
        db.execSQL("DELETE FROM " + TABLE_NFC_DEVICE);
        db.execSQL("DELETE FROM " + TABLE_QUESTION_GROUP);
        db.execSQL("DELETE FROM " + TABLE_LOCALITY);
        db.execSQL("DELETE FROM " + TABLE_PATROL_SCHEDULE);
        db.execSQL("DELETE FROM " + TABLE_PATROL);
        db.execSQL("DELETE FROM " + TABLE_PATROL_TAG);
        db.execSQL("DELETE FROM " + TABLE_PATROL_INSTANCE);
        db.execSQL("DELETE FROM " + TABLE_PATROL_INSTANCE_TAG);
        db.execSQL("DELETE FROM " + TABLE_PATROL_INSTANCE_TAG_UNORDERED);
        db.execSQL("DELETE FROM " + TABLE_VIDEO);
        db.execSQL("DELETE FROM " + TABLE_OFFLINE_TRACKING);
        db.execSQL("DELETE FROM " + TABLE_PATROL_SCHEDULE_FREQUENCY);
        db.execSQL("DELETE FROM " + TABLE_CLOCKING);
        //do not delete created table.
    }

    /**
     * Returns null when the created table has no row or the query throws; otherwise it returns the
     * text stamped by onCreate.
     */
    public String getCreatedDate() {
        SQLiteDatabase db = this.getReadableDatabase();
        String createdDate = null;

        // try-with-resources closes the cursor on every path. LIMIT 1 reads only the first row if
        // more than one ever exists.
        try (Cursor cursor = db.rawQuery("SELECT " + KEY_CREATED_DATE + " FROM " + TABLE_CREATED + " LIMIT 1", null)) {
            if (cursor.moveToFirst()) {
                // Index 0 is created_date, the only column selected.
                createdDate = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "Error fetching created date: " + e.getMessage());
        }

        return createdDate;
    }
}
