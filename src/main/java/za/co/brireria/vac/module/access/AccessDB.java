/*
 * Keeps a local SQLite store of reasons, areas, destinations and destination numbers, plus a log
 * table, under a single database name and version. Each add method opens a writable database,
 * inserts one row whose id comes from the supplied object, and closes the database again. The read
 * methods select a whole table and pass the cursor to json_result, which turns every row into a
 * JSON object of string values. Raising the version runs onUpgrade, which drops every table and
 * rebuilds the schema empty.
 */
package za.co.brireria.vac.module.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Reason;

class AccessDB extends SQLiteOpenHelper {
    /**
     * Changing this value makes SQLiteOpenHelper call onUpgrade on the next open, which discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "access_database";

    private static final String TABLE_LOG = "access_log";
    private static final String TABLE_REASON = "reason";
    private static final String TABLE_AREA = "area";
    private static final String TABLE_DEST = "destination";
    private static final String TABLE_NUM = "destination_number";

    private static final String KEY_ID = "id";
    private static final String KEY_AREA = "area";
    private static final String KEY_AREA_ID = "area_id";
    private static final String KEY_DEST = "destination";
    private static final String KEY_DEST_ID = "destination_id";
    private static final String KEY_NUMBER = "destination_number";
    private static final String KEY_REASON = "reason";
    private static final String KEY_RID = "remote_id";
    private static final String KEY_TYPE = "access_type";
    private static final String KEY_EXPIRY = "license_expiry";
    private static final String KEY_REG = "registration";
    private static final String KEY_MAKE = "make";
    private static final String KEY_MODEL = "model";
    private static final String KEY_VIN = "vin";
    private static final String KEY_COLOUR = "colour";
    private static final String KEY_LAT = "gps_lat";
    private static final String KEY_LONG = "gps_long";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CREATED = "created_date";

    AccessDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each table's id is an INTEGER PRIMARY KEY filled from the object being added. Adding an
        // id that already exists makes SQLiteDatabase.insert log the conflict and return -1,
        // leaving the existing row unchanged.
        String CREATE_REASON_TABLE = "CREATE TABLE " + TABLE_REASON + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_REASON + " TEXT" + ")";
        String CREATE_AREA_TABLE = "CREATE TABLE " + TABLE_AREA + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_AREA + "  TEXT" + ")";
        String CREATE_DEST_TABLE = "CREATE TABLE " + TABLE_DEST + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_AREA_ID + " INTEGER," + KEY_DEST + " TEXT" + ")";
        String CREATE_NUM_TABLE = "CREATE TABLE " + TABLE_NUM + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DEST_ID + " INTEGER," + KEY_NUMBER + " TEXT" + ")";
        String CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_LOG + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DEST_ID + " INTEGER," + KEY_NUMBER + " TEXT" + ")";

        db.execSQL(CREATE_REASON_TABLE);
        db.execSQL(CREATE_AREA_TABLE);
        db.execSQL(CREATE_DEST_TABLE);
        db.execSQL(CREATE_NUM_TABLE);
        db.execSQL(CREATE_LOG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All five tables are dropped before onCreate recreates them, so an upgrade keeps no data.
        // The drop order does not matter because no foreign keys are declared.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NUM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REASON);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        onCreate(db);
    }

    void addReason (Reason r) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, r.getId());
        values.put(KEY_REASON, r.getReason());
        // The row id or -1 returned by insert is not checked, so a failed insert goes unnoticed by
        // callers.
        db.insert(TABLE_REASON, null, values);
        db.close(); // Closing database connection
    }

    void addArea (Area a) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, a.getId());
        values.put(KEY_AREA, a.getArea());
        db.insert(TABLE_AREA, null, values);
        db.close(); // Closing database connection
    }

    void addDestination (Destination d) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, d.getId());
        values.put(KEY_AREA_ID, d.getAreaId());
        values.put(KEY_DEST, d.getDestination());
        db.insert(TABLE_DEST, null, values);
        db.close(); // Closing database connection
    }

    void addDestinationNumber (DestinationNumber dn) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, dn.getId());
        values.put(KEY_DEST_ID, dn.getDestinationId());
        values.put(KEY_NUMBER, dn.getDestinationNumber());
        db.insert(TABLE_NUM, null, values);
        db.close(); // Closing database connection
    }

    JSONArray getReasonsJSON() {
        // SELECT * returns columns in table order, so each JSON object carries "id" and "reason"
        // keys.
        String selectQuery = "SELECT  * FROM "+TABLE_REASON;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        JSONArray result_set = this.json_result(cursor);
        return result_set;
    }

    JSONArray getAreasJSON() {
        String selectQuery = "SELECT  * FROM "+TABLE_AREA;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        JSONArray result_set = this.json_result(cursor);
        return result_set;
    }

    /**
     * Every column is read as a string, and a SQL NULL becomes "", so a row with id 3 and a null
     * reason becomes {"id":"3","reason":""}. A JSON error on one column is logged and that column
     * is left out, but the row is still added. An empty cursor yields an empty array. The cursor
     * is closed here, so callers must not use it afterwards.
     */
    JSONArray json_result(Cursor cursor) {

        JSONArray result_set = new JSONArray(); // json result set

        // moveToFirst is false when the query found no rows, which skips the loop entirely.
        if (cursor.moveToFirst()) {

            int cols = cursor.getColumnCount();

            do {
                JSONObject row = new JSONObject(); // json representation of one row

                for (int i = 0; i < cols; i++) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            if (cursor.getString(i) != null) {
                                row.put(cursor.getColumnName(i), cursor.getString(i));
                            } else {
                                row.put(cursor.getColumnName(i), "");
                            }
                        } catch (Exception e) {
                            Log.d(Config.TAG, e.getMessage());
                        }
                    }
                }

                result_set.put(row);
            } while (cursor.moveToNext());
        }

        // The cursor is closed but the database handle from getWritableDatabase stays open.
        cursor.close();

        return result_set;
    }
}
