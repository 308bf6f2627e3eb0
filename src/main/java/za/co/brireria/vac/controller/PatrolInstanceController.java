/*
 * Stores and queries patrol instances in the local patrol_instance table, records tag scans
 * against them, and sends instance creation and status changes to the server over HTTP. Most
 * database methods open a connection from the inherited helper, run one query or write, and close
 * it before returning. Tag scans enter through processTag, which picks the ordered or unordered
 * path from the parent patrol's type, checks the tag against patrol_tag and the tags already
 * recorded, and inserts into patrol_instance_tag or patrol_instance_tag_unordered; a rejection
 * leaves its reason in the shared errorMessage field. createOnServer posts a locally created
 * instance and, when the server replies, writes the returned id and slug back through
 * updateRemoteIds. cancel, deleteInstance, instanceExists and getPatrolInstanceId match on that
 * stored remote_id rather than on the local key, and sendStatus pushes status changes with timed
 * retries.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.Patrol;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.model.PatrolInstanceTag;

public class PatrolInstanceController extends InstacomDB {
    /**
     * Counts retries after the first request, so a status update that keeps failing at connection
     * level is sent at most four times in all.
     */
    private static final int MAX_RETRIES = 3; // Maximum number of retry attempts
    /**
     * processTag sets this to an empty string first and fills it with a localized message when it
     * rejects a scan. After processTag returns 0, callers can read it to tell a rejection from a
     * patrol type that matched neither branch, which leaves it empty.
     */
    public String errorMessage;

    public PatrolInstanceController(Context context) {
        super(context);
    }

    /**
     * Inserts a locally scheduled instance and returns the new row id, or -1 if SQLite rejects the
     * insert. Status is forced to "New" whatever the model holds, and remote_status starts empty.
     * remote_id and remote_slug are not written here; updateRemoteIds fills them after
     * createOnServer succeeds.
     */
    public long create(PatrolInstance p) {
        ContentValues values = new ContentValues();
        values.put("created_date", p.getCreatedDate());
        values.put("patrol_id", p.getPatrolId());
        values.put("scheduled_time", p.getScheduledTime());
        values.put("scheduled_date", p.getScheduledDate());
        values.put("scheduled_day", p.getScheduledDay());
        values.put("gps_lat", p.getGpsLat());
        values.put("gps_long", p.getGpsLong());
        values.put("status", "New");
        values.put("offline", p.getOffline());
        values.put("remote_status", "");
        values.put("start_time", p.getStartTime());
        values.put("end_time", p.getEndTime());
        values.put("patrol_schedule_id", p.getPatrolScheduleId());
        values.put("start_battery_level", p.getStartBatteryLevel());
        values.put("staff_id", p.getStaffId());

        SQLiteDatabase db = this.getWritableDatabase();
        long createdId = db.insert("patrol_instance", null, values);
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - create - ", "patrol id: " + p.getPatrolId() + " createdId: " + createdId);

        return createdId;
    }
    /**
     * Inserts an instance that already exists on the server, so remote_id and remote_slug are
     * stored at once and the status comes from the model instead of being forced to New. Schedule
     * id, day, GPS, battery, offline and staff columns are left out of this insert.
     */
    public long createFromPush(PatrolInstance p) {
        ContentValues values = new ContentValues();
        values.put("created_date", p.getCreatedDate());
        values.put("patrol_id", p.getPatrolId());
        values.put("status", p.getStatus());
        values.put("remote_id", p.getRemoteId());
        values.put("remote_slug", p.getRemoteSlug());
        values.put("start_time", p.getStartTime());
        values.put("scheduled_date", p.getScheduledDate());
        values.put("scheduled_time", p.getScheduledTime());
        values.put("end_time", p.getEndTime());

        SQLiteDatabase db = this.getWritableDatabase();
        long createdId = db.insert("patrol_instance", null, values);
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - createFromPush - ", "patrol id: " + p.getPatrolId() + " createdId: " + createdId);
        return createdId;
    }

    /**
     * Reports whether any row matches all four schedule fields. No column is read; only whether
     * the cursor has a first row matters. The two ids are bound as decimal strings, so patrolId 12
     * is compared as "12".
     */
    public boolean exists(int patrolId, int patrolScheduleId, String scheduledDate, String scheduledTime) {
        boolean exists = false;
        String sqlNumberOfRecords = "SELECT * FROM patrol_instance WHERE "
                + "patrol_id = ? AND "
                + "patrol_schedule_id = ? AND "
                + "scheduled_date = ? AND "
                + "scheduled_time = ?";
        String[] selectionArgs = new String[]{String.valueOf(patrolId), String.valueOf(patrolScheduleId), scheduledDate, scheduledTime};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursorCount = db.rawQuery(sqlNumberOfRecords, selectionArgs);
        if (cursorCount.moveToFirst()) {
            exists = true;
        }
        cursorCount.close();
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - exists - ", "patrol id: " + patrolId + " patrolScheduleId: " + patrolScheduleId + " scheduledDate: " + scheduledDate + " scheduledTime: " + scheduledTime + " exists: " + exists);

        return exists;
    }
    /**
     * Looks a row up by the server's id held in remote_id, not by the local primary key.
     */
    public boolean instanceExists(String instanceId) {
        boolean exists = false;
        String sqlNumberOfRecords = "SELECT * FROM patrol_instance WHERE "
                + "remote_id = ?";
        String[] selectionArgs = new String[]{instanceId};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursorCount = db.rawQuery(sqlNumberOfRecords, selectionArgs);
        if (cursorCount.moveToFirst()) {
            exists = true;
        }
        cursorCount.close();
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - instanceExists - ", "patrol instance id: " + instanceId + " exists: " + exists);

        return exists;
    }

    /**
     * Called only from the createOnServer success callback. It marks the row createdOnServer and
     * returns false when no row has p's local id, for example if the row was deleted before the
     * response arrived.
     */
    private boolean updateRemoteIds(PatrolInstance p, Integer remoteId, String remoteSlug) {
        ContentValues values = new ContentValues();
        boolean updateSuccessful = true;

        values.put("remote_id", remoteId);
        values.put("remote_slug", remoteSlug);
        values.put("remote_status", "createdOnServer");

        String where = "id = ?";
        String[] whereArgs = {Long.toString(p.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        if (db.update("patrol_instance", values, where, whereArgs) <= 0) {
            updateSuccessful = false;
        }
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - updateRemoteIds - ", "patrol instance id: " + p.getId() + " id: " + remoteId + " slug: " + remoteSlug + " updateSuccessful: " + updateSuccessful);

        return updateSuccessful;
    }

    /**
     * Writes the new status together with the battery level held in Config.BATT_LVL at the moment
     * of the call. An empty endTime leaves end_time unchanged, so updateStatus(p, "In Progress",
     * "") touches only status and end_battery_level, while a null endTime is written as NULL.
     */
    public boolean updateStatus(PatrolInstance p, String status, String endTime) {
        ContentValues values = new ContentValues();
        boolean updateSuccessful = true;

        values.put("status", status);
        if (!"".equals(endTime)) {
            values.put("end_time", endTime);
        }
        values.put("end_battery_level", Config.BATT_LVL);

        String where = "id = ?";
        String[] whereArgs = {Long.toString(p.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        if (db.update("patrol_instance", values, where, whereArgs) <= 0) {
            updateSuccessful = false;
        }
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - updateStatus - ", "Patrol Instance ID: " + p.getId() + " setting status to " + status + " updateSuccessful " + updateSuccessful);

        return updateSuccessful;
    }
    /**
     * Writes only staff_id for the row with p's local id. The success flag feeds the log line and
     * is not returned.
     */
    public void updateStaffId(PatrolInstance p) {
        ContentValues values = new ContentValues();
        boolean updateSuccessful = true;

        values.put("staff_id", p.getStaffId());

        String where = "id = ?";
        String[] whereArgs = {Long.toString(p.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        if (db.update("patrol_instance", values, where, whereArgs) <= 0) {
            updateSuccessful = false;
        }
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - updateStaffId - ", "patrol instance id: " + p.getId() + " updateSuccessful: " + updateSuccessful);
    }

    /**
     * Marks as Cancelled every row whose remote_id equals id and keeps the rows. The affected
     * count is not checked, so an unknown id only produces the log line.
     */
    public void cancel(String id) {
        ContentValues values = new ContentValues();
        values.put("status", "Cancelled");

        String where = "remote_id = ?";
        String[] whereArgs = {id};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("patrol_instance", values, where, whereArgs);
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - cancel - ", "patrol instance id: " + id + " setting status to Cancelled");
    }

    /**
     * Sets the status to Accepted and overwrites start_time with the given timestamp, matching the
     * row by its local id.
     */
    public void acceptPatrol(PatrolInstance pi, String timeStamp){
        ContentValues values = new ContentValues();
        values.put("status", "Accepted");
        values.put("start_time", timeStamp);

        String where = "id = ?";
        String[] whereArgs = new String[]{String.valueOf(pi.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("patrol_instance", values, where, whereArgs);
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - acceptPatrol - ", "Patrol Instance ID: " + pi.getId() + " setting status to Accepted");
    }

    /**
     * Returns a filled model, or an empty one whose id is -1 when no row has this id, so callers
     * must check getId() rather than null. NULL integer columns come back as 0 from Cursor.getInt.
     */
    public PatrolInstance getOne(long id) {
        PatrolInstance patrolInstance = new PatrolInstance();
        String sqlSingleRecord = "SELECT * FROM patrol_instance WHERE id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlSingleRecord, selectionArgs);
        if (cursor.moveToFirst()) {
            patrolInstance.setId(cursor.getInt(cursor.getColumnIndex("id")));
            patrolInstance.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            patrolInstance.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
            patrolInstance.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
            patrolInstance.setPatrolId(cursor.getInt(cursor.getColumnIndex("patrol_id")));
            patrolInstance.setScheduledTime(cursor.getString(cursor.getColumnIndex("scheduled_time")));
            patrolInstance.setScheduledDate(cursor.getString(cursor.getColumnIndex("scheduled_date")));
            patrolInstance.setScheduledDay(cursor.getString(cursor.getColumnIndex("scheduled_day")));
            patrolInstance.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
            patrolInstance.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
            patrolInstance.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
            patrolInstance.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
            patrolInstance.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            patrolInstance.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
            patrolInstance.setPatrolScheduleId(cursor.getInt(cursor.getColumnIndex("patrol_schedule_id")));
            patrolInstance.setStartBatteryLevel(cursor.getInt(cursor.getColumnIndex("start_battery_level")));
            patrolInstance.setEndBatteryLevel(cursor.getInt(cursor.getColumnIndex("end_battery_level")));
            patrolInstance.setOffline(cursor.getInt(cursor.getColumnIndex("offline")));
            patrolInstance.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
        } else {
            patrolInstance.setId(-1);
        }
        cursor.close();
        db.close(); // Closing database connection
        return patrolInstance;
    }

    /**
     * Maps every row of patrol_instance to a model in cursor order. An empty table yields an empty
     * list, never null.
     */
    public List<PatrolInstance> getAll() {
        List<PatrolInstance> recordsList = new ArrayList<PatrolInstance>();
        String sql = "SELECT * FROM patrol_instance";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                PatrolInstance p = new PatrolInstance();
                p.setId(cursor.getInt(cursor.getColumnIndex("id")));
                p.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                p.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                p.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
                p.setPatrolId(cursor.getInt(cursor.getColumnIndex("patrol_id")));
                p.setScheduledTime(cursor.getString(cursor.getColumnIndex("scheduled_time")));
                p.setScheduledDate(cursor.getString(cursor.getColumnIndex("scheduled_date")));
                p.setScheduledDay(cursor.getString(cursor.getColumnIndex("scheduled_day")));
                p.setScheduledDay(cursor.getString(cursor.getColumnIndex("scheduled_day")));
                p.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
                p.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                p.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
                p.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
                p.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                p.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
                p.setPatrolScheduleId(cursor.getInt(cursor.getColumnIndex("patrol_schedule_id")));
                p.setStartBatteryLevel(cursor.getInt(cursor.getColumnIndex("start_battery_level")));
                p.setEndBatteryLevel(cursor.getInt(cursor.getColumnIndex("end_battery_level")));
                p.setOffline(cursor.getInt(cursor.getColumnIndex("offline")));
                p.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
                recordsList.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection

        return recordsList;
    }
    /**
     * Active means one of the four statuses bound below, so Cancelled rows and any other status
     * are left out.
     */
    public List<PatrolInstance> getActive(){
        List<PatrolInstance> recordsList = new ArrayList<PatrolInstance>();
        String sql = "SELECT * FROM patrol_instance WHERE ";
        sql += "status = ?";
        sql += " OR status = ? OR status = ?";
        sql += " OR status = ?";
        String[] selectionArgs = new String[]{"New", "In Progress", "Accepted", "Received"};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                PatrolInstance p = new PatrolInstance();
                p.setId(cursor.getInt(cursor.getColumnIndex("id")));
                p.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                p.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                p.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
                p.setPatrolId(cursor.getInt(cursor.getColumnIndex("patrol_id")));
                p.setScheduledTime(cursor.getString(cursor.getColumnIndex("scheduled_time")));
                p.setScheduledDate(cursor.getString(cursor.getColumnIndex("scheduled_date")));
                p.setScheduledDay(cursor.getString(cursor.getColumnIndex("scheduled_day")));
                p.setScheduledDay(cursor.getString(cursor.getColumnIndex("scheduled_day")));
                p.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
                p.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                p.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
                p.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
                p.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                p.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
                p.setPatrolScheduleId(cursor.getInt(cursor.getColumnIndex("patrol_schedule_id")));
                p.setStartBatteryLevel(cursor.getInt(cursor.getColumnIndex("start_battery_level")));
                p.setEndBatteryLevel(cursor.getInt(cursor.getColumnIndex("end_battery_level")));
                p.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
                recordsList.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - getActive - ", "Patrol instances count: " + recordsList.size() + " where status New, In Progress, Accepted, Received");

        return recordsList;
    }
    /**
     * Uses the same four statuses as getActive but only counts the cursor's rows, so the two
     * status lists have to change together.
     */
    public int getActiveCount() {
        String countQuery = "SELECT  * FROM patrol_instance WHERE ";
        countQuery += "status = ? OR ";
        countQuery += "status = ? ";
        countQuery += " OR status = ?  OR status = ?";
        String[] selectionArgs = new String[]{"New", "In Progress", "Accepted", "Received"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, selectionArgs);
        int count = cursor.getCount();
        cursor.close();
        db.close(); // Closing database connection
        return count;
    }

    /**
     * Builds one readable line per instance in the form "Patrol: <name> (<slug>) <status>", using
     * the parent patrol's name. Each row opens its own PatrolController, and try-with-resources
     * closes it before the next row.
     */
    public List<String> getInstancesDebug() {
        List<String> patrols = new ArrayList<>();
        String countQuery = "SELECT  * FROM patrol_instance";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor.moveToFirst()) {
            do {
                try (PatrolController patrolController = new PatrolController(mContext)) {
                    Patrol p = patrolController.getById(cursor.getInt(cursor.getColumnIndex("patrol_id")));
                    String name = p.getName();
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    String slug = cursor.getString(cursor.getColumnIndex("remote_slug"));
                    patrols.add("Patrol: " + name + " (" + slug + ") " + status);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        return patrols;
    }

    /**
     * Deletes by local primary key and returns false when no row matched. Tag rows that refer to
     * the instance are not touched.
     */
    public Boolean deleteOne(int id) {
        boolean deleted = true;
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "id = ?";
        String[] whereArgs = {String.valueOf(id)};
        if (db.delete("patrol_instance", where, whereArgs) <= 0) {
            deleted = false;
        }
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - deleteOne - ", "patrol instance id: " + id + " deleted: " + deleted);

        return deleted;
    }

    /**
     * Deletes by remote_id, the server's id, unlike deleteOne, which uses the local key.
     */
    public void deleteInstance(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "remote_id = ?";
        String[] whereArgs = {id};
        db.delete("patrol_instance", where, whereArgs);
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - deleteInstance - ", "patrol instance id: " + id);
    }

    /**
     * Counts the tags already recorded for an instance in one of the two tag tables. getNextTagId
     * and checkTagOrder add 1 to this count to get the position of the next expected tag.
     */
    public int getTaggedCount(long id, String tableName) {
        // The table name is joined into the SQL text because identifiers cannot be bound as ?
        // parameters, so it is checked against the fixed list in isValidTableName first.
        if (!isValidTableName(tableName)) {
            throw new IllegalArgumentException("PatrolInstanceController -> getTaggedCount -> Invalid table name: " + tableName);
        }
        String countQuery = "SELECT  * FROM " + tableName + " WHERE patrol_instance_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, selectionArgs);
        int count = cursor.getCount();
        cursor.close();
        db.close(); // Closing database connection
        return count;
    }

    /**
     * Reads only patrol_instance_tag and returns its newest row by the stored created_date, or
     * null when the instance has no rows there.
     */
    public PatrolInstanceTag getLastTagged(long id) {
        PatrolInstanceTag patrolInstanceTag = new PatrolInstanceTag();
        String countQuery = "SELECT  * FROM patrol_instance_tag WHERE patrol_instance_id = ?";
        countQuery += " ORDER BY created_date DESC LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = db.rawQuery(countQuery, selectionArgs);
        if (cursor.moveToFirst()) {
            patrolInstanceTag.setPatrolInstanceId(cursor.getInt(cursor.getColumnIndex("patrol_instance_id")));
            patrolInstanceTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
            patrolInstanceTag.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
            patrolInstanceTag.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            patrolInstanceTag.setTooSoon(cursor.getInt(cursor.getColumnIndex("too_soon")));
            // The too-late flag is kept in the id_number column, which is where recordOrderedTag
            // and recordUnorderedTag write it, so this read must stay in step with those writes.
            patrolInstanceTag.setTooLate(cursor.getInt(cursor.getColumnIndex("id_number")));
            patrolInstanceTag.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        } else {
            patrolInstanceTag = null;
        }
        cursor.close();
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - getLastTagged - ", "patrol instance id: " + id + " patrol instance tag: " + patrolInstanceTag);

        return patrolInstanceTag;
    }

    /**
     * Returns true when the tag is already recorded for the instance. For type "ordered" the match
     * also needs the same tag_order, so the same tag at another position counts as untagged.
     * processTag calls it only for unordered patrols, with order 0.
     */
    public boolean isTagged(int instanceId, int tagId, int order, String type, String tableName) {
        if (!isValidTableName(tableName)) {
            throw new IllegalArgumentException("PatrolInstanceController -> isTagged -> Invalid table name: " + tableName);
        }
        String sql = "SELECT * FROM " + tableName;
        sql += " WHERE tag_id= ? AND patrol_instance_id = ?";
        // type must not be null, since equals is called on it.
        if (type.equals("ordered")) {
            sql += " AND tag_order = ?";
        }
        String[] selectionArgs = (type.equals("ordered"))
                ? new String[]{String.valueOf(tagId), String.valueOf(instanceId), String.valueOf(order)}
                : new String[]{String.valueOf(tagId), String.valueOf(instanceId)};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        int rows = cursor.getCount();
        cursor.close();

        return rows > 0;
    }

    /**
     * Checks only that the tag belongs to the patrol, ignoring tag_order, because an unordered
     * patrol needs nothing more.
     */
    private boolean validTag(int patrolId, int tagId) {
        String sql = "SELECT * FROM patrol_tag";
        sql += " WHERE tag_id = ? AND patrol_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(tagId), String.valueOf(patrolId)};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        int rows = cursor.getCount();
        cursor.close();
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - validTag - ", "Patrol ID: " + patrolId + " TagID: " + tagId + " Rows: " + rows);

        return rows > 0;
    }

    /**
     * Finds which tag should be scanned next in an ordered patrol. With 2 tags already recorded
     * for this instance, order is 3 and the method returns the tag_id whose tag_order is 3 for the
     * patrol. It returns 0 when no patrol_tag row has that order, for example after the last tag,
     * so any scan then fails the comparison in processTag.
     */
    int getNextTagId(int id, int patrolId, String table) {
        int returnVal = 0;
        long order = getTaggedCount(id, table) + 1;
        String sql = "SELECT tag_id FROM patrol_tag";

        sql += " WHERE patrol_id = ?";
        sql += " AND tag_order = ?";
        String[] selectionArgs = new String[]{String.valueOf(patrolId), String.valueOf(order)};
        Log.d(Config.TAG, sql);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        // If several patrol_tag rows share the order, only the first row the cursor returns is
        // used.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            returnVal = cursor.getInt(0);
        }
        cursor.close();
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - getNextTagId - ", "ID: " + id + " patrolID: " + patrolId + " returnVal: " + returnVal);

        return returnVal;
    }

    /**
     * Returns the position the scan would take, the recorded count plus 1, when tagId sits at that
     * position in the patrol, and 0 otherwise. processTag calls it only after getNextTagId
     * matched, so there it yields that same position; 2 recorded tags give 3.
     */
    int checkTagOrder(int id, int patrolId, int tagId, String table) {
        int returnVal = 0;
        long order = getTaggedCount(id, table) + 1;
        String sql = "SELECT tag_order FROM patrol_tag";

        sql += " WHERE tag_id = ? AND patrol_id = ?";
        sql += " AND tag_order = ?";
        String[] selectionArgs = new String[]{String.valueOf(tagId), String.valueOf(patrolId), String.valueOf(order)};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            returnVal = cursor.getInt(0);
        }
        cursor.close();
        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - checkTagOrder - ", "ID: " + id + " patrolID: " + patrolId + " tagID " + tagId + " returnVal: " + returnVal);

        return returnVal;
    }

    /**
     * Checks a scanned tag against the parent patrol and records it, returning the new tag row id
     * or 0 when the scan is rejected. For unordered patrols the tagOrder argument is stored as
     * given; for ordered ones it is replaced by the computed position. A patrol type other than
     * "ordered" or "unordered" falls through to 0 with errorMessage left empty.
     */
    public long processTag(PatrolInstance patrolInstance, int tagId, boolean tooSoon, boolean tooLate, int tagOrder, String tableName) {
        long row;
        // Reset first so that a message from an earlier scan is not reported for this one.
        errorMessage = "";
        Log.d(Config.TAG, "processTag: " + patrolInstance.getPatrolId() + " " + tagId + " " + tooSoon + " " + tooLate + " " + tagOrder);
        try (PatrolController patrolController = new PatrolController(mContext)) {
            Patrol patrol = patrolController.getById(patrolInstance.getPatrolId());
            Log.d(Config.TAG, "PATROL" + patrol.toString());
            if (patrol.getPatrolType().equals("ordered")) {
                int nextTag = getNextTagId(patrolInstance.getId(), patrol.getId(), tableName);
                // Any tag other than the expected next one is rejected, including one already
                // scanned earlier in the round.
                if (nextTag != tagId) {
                    errorMessage = mContext.getString(R.string.incorrect_tag);
                } else {
                    tagOrder = checkTagOrder(patrolInstance.getId(), patrol.getId(), tagId, tableName);
                    // The ordered path returns the insert result directly, so a failed insert
                    // comes back as -1 rather than 0 with a message.
                    return recordOrderedTag(patrolInstance.getId(), tagId, tooSoon, tooLate, tagOrder);
                }
            } else if (patrol.getPatrolType().equals("unordered")) {
                if (!validTag(patrol.getId(), tagId)) {
                    errorMessage = mContext.getString(R.string.incorrect_tag);
                } else if (isTagged(patrolInstance.getId(), tagId, 0, patrol.getPatrolType(), tableName)) {
                    errorMessage = mContext.getString(R.string.already_tagged);
                } else {
                    row = recordUnorderedTag(patrolInstance.getId(), tagId, tooSoon, tooLate, tagOrder);
                    // SQLiteDatabase.insert returns -1 instead of throwing when a constraint
                    // fails, which catches a duplicate that got past the isTagged check.
                    if (row <= 0) {
                        Util.patrolLogToFile("PatrolInstanceController - recordUnorderedTag - ", "patrol instance id: " + patrolInstance.getId() + " tagID: " + tagId + " duplicate tag due to UNIQUE constraint failed");
                        errorMessage = mContext.getString(R.string.already_tagged);
                    } else {
                        return row;
                    }
                }
            }
        }
        // Reached only on a rejection or an unmatched patrol type, and the message is logged only
        // when one was set.
        if (!errorMessage.equals("")) {
            Log.e(Config.TAG, errorMessage);
        }
        return 0;
    }

    /**
     * Stamps the tag with the current time and with the GPS and battery values held in Config when
     * the call runs, so those values must be current before a scan is processed. Returns the new
     * row id, or -1 on failure.
     */
    private long recordOrderedTag(int instanceId, int tagId, boolean tooSoon, boolean tooLate, int tagOrder) {
        Date currentDate = new Date();
        // The flags are stored as 1 or 0 because SQLite has no boolean type.
        int tooSoonInt = tooSoon?1:0;
        int tooLateInt = tooLate?1:0;

        ContentValues values = new ContentValues();
        values.put("created_date", Util.timestampFormatter.format(currentDate));
        values.put("patrol_instance_id", instanceId);
        values.put("tag_id", tagId);
        values.put("gps_lat", Config.GPS_LAT);
        values.put("gps_long", Config.GPS_LONG);
        values.put("status", "new");
        values.put("too_soon", tooSoonInt);
        // getLastTagged reads the too-late flag back from this same column.
        values.put("id_number", tooLateInt);
        values.put("battery_level", Config.BATT_LVL);
        values.put("tag_order", tagOrder);

        SQLiteDatabase db = this.getWritableDatabase();

        long createdId = db.insert("patrol_instance_tag", null, values);

        db.close(); // Closing database connection

        Util.patrolLogToFile("PatrolInstanceController - recordOrderedTag - ", "patrol instance id: " + instanceId + " tagID: " + tagId + " createdId: " + createdId);

        return createdId;
    }
    /**
     * Writes the same values as recordOrderedTag but into patrol_instance_tag_unordered. It writes
     * no log line; processTag logs the failure case itself.
     */
    private long recordUnorderedTag(int instanceId, int tagId, boolean tooSoon, boolean tooLate, int tagOrder) {
        Date currentDate = new Date();
        int tooSoonInt = tooSoon?1:0;
        int tooLateInt = tooLate?1:0;

        ContentValues values = new ContentValues();
        values.put("created_date", Util.timestampFormatter.format(currentDate));
        values.put("patrol_instance_id", instanceId);
        values.put("tag_id", tagId);
        values.put("gps_lat", Config.GPS_LAT);
        values.put("gps_long", Config.GPS_LONG);
        values.put("status", "new");
        values.put("too_soon", tooSoonInt);
        values.put("id_number", tooLateInt);
        values.put("battery_level", Config.BATT_LVL);
        values.put("tag_order", tagOrder);

        SQLiteDatabase db = this.getWritableDatabase();

        long createdId = db.insert("patrol_instance_tag_unordered", null, values);

        db.close(); // Closing database connection

        return createdId;
    }

    /**
     * Returns true if tableName is a valid, expected table name.
     *
     * @param tableName Input table name
     * @return true if tableName is a valid, expected table name.
     */
    private boolean isValidTableName(String tableName) {
        // A null tableName throws NullPointerException here, before any SQL is built.
        return tableName.equals("patrol_instance_tag") || tableName.equals("patrol_instance_tag_unordered");
    }

    /**
     * Posts the instance asynchronously and returns at once, so remote_id is not yet set when this
     * method returns. patrolInstance must carry its local id, because both callbacks use it to
     * find the row.
     */
    public void createOnServer(PatrolInstance patrolInstance) {
        Log.d(Config.TAG, patrolInstance.toString());
        String url = Config.BASE_URL + "api/v2/patrol-instance";
        AndroidNetworking.post(url)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("version", Config.APP_VERSION)
                .addBodyParameter("gps_lat", patrolInstance.getGpsLat())
                .addBodyParameter("gps_lng", patrolInstance.getGpsLong())
                .addBodyParameter("timestamp", patrolInstance.getCreatedDate())
                .addBodyParameter("patrol_id", String.valueOf(patrolInstance.getPatrolId()))
                .addBodyParameter("patrol_schedule_id", String.valueOf(patrolInstance.getPatrolScheduleId()))
                .addBodyParameter("scheduled_date", patrolInstance.getScheduledDate())
                .addBodyParameter("scheduled_day", patrolInstance.getScheduledDay())
                .addBodyParameter("scheduled_time", patrolInstance.getScheduledTime())
                .addBodyParameter("start_time", patrolInstance.getStartTime())
                .addBodyParameter("end_time", patrolInstance.getEndTime())
                .addBodyParameter("batt_lvl", String.valueOf(patrolInstance.getStartBatteryLevel()))
                .addBodyParameter("end_batt_lvl", String.valueOf(patrolInstance.getEndBatteryLevel()))
                .addBodyParameter("status", patrolInstance.getStatus())
                .addBodyParameter("timestamp", patrolInstance.getCreatedDate())
                .addBodyParameter("staff_id", String.valueOf(patrolInstance.getStaffId()))
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("CreatingPatrolInstance")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, "Create Patrol Instance: " + response);
                        Util.patrolLogToFile("PatrolInstanceController - createOnServer - ", "patrol instance id: " + patrolInstance.getId() + " status: " + patrolInstance.getStatus() + " Successful ");
                        // store the server's id and slug on the local record
                        try {
                            // A response without an id or slug key throws JSONException here, and
                            // the row then keeps its empty remote_status.
                            int remoteId = response.getInt("id");
                            String remoteSlug = response.getString("slug");
                            if (updateRemoteIds(patrolInstance, remoteId, remoteSlug)) {
                                Log.d(Config.TAG, "patrolInstance: " + patrolInstance.getId() + " updated with remoteIds " + remoteId + " " + remoteSlug);
                            } else {
                                Log.e(Config.TAG, "patrolInstance: " + patrolInstance.getId() + " NOT updated with remoteIds");
                            }
                        } catch (JSONException je) {
                            Log.e(Config.TAG, "Exception occurred: " + je.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Other errors leave the local row as it is, and nothing here repeats the
                        // post.
                        Util.patrolLogToFile("PatrolInstanceController - createOnServer - ", "patrol instance id: " + patrolInstance.getId() + " status: " + patrolInstance.getStatus() + " error: " + error.getErrorDetail() );
                        String errorMessage = Util.resolveANError(error, "POST", url);
                        if (errorMessage.equals("Conflict with Scheduled Patrols")) {
                            // Patrol instance conflicts with a scheduled one, delete it
                            deleteOne(patrolInstance.getId());
                        }
                    }
                });

    }

    /**
     * Starts a status push at attempt 0. It returns before the request completes and reports no
     * result to the caller.
     */
    public void sendStatus(int remoteId, String status, String comment, String timestamp) {
        sendStatusWithRetry(remoteId, status, comment, timestamp, 0);
    }

    private void sendStatusWithRetry(int remoteId, String status, String comment, String timestamp, int attempt) {
        // An empty timestamp is replaced with the device's current local time. The filled value is
        // passed to every later retry, so retries report the original moment.
        if (timestamp.isEmpty()) {
            timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        }

        // While offline the call schedules itself again every 30 seconds without raising attempt,
        // so a missing network never uses up the retry budget and keeps retrying for as long as
        // the device stays offline.
        if (!Util.isNetworkAvailable(mContext)) {
            Log.i(Config.TAG, "PIC - No network connection. Retrying in 30 seconds...");
            int delayMillis = 30000; // 30 seconds
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            // Copied because timestamp is reassigned above, and a lambda may capture only
            // effectively final locals.
            String finalTimestamp = timestamp;
            handler.postDelayed(() -> {
                sendStatusWithRetry(remoteId, status, comment, finalTimestamp, attempt);
            }, delayMillis);
            return;
        }

        // The remote id goes in the query string and the status fields in the form body. GPS and
        // battery are the current Config values, not those stored on the instance.
        ANRequest request = AndroidNetworking.put(Config.BASE_URL + "api/v2/patrol-instance?id=" + remoteId)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("status", status)
                .addBodyParameter("comment", comment)
                .addBodyParameter("batt_lvl", Config.BATT_LVL.toString())
                .addBodyParameter("timestamp", timestamp)
                .addBodyParameter("timezone", TimeZone.getDefault().getID())
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build();

        // Effectively final copies for use inside the anonymous listener and the delayed retry it
        // schedules.
        final int currentAttempt = attempt;
        String finalComment = comment;
        String finalTimestamp1 = timestamp;
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(Config.TAG, response.toString());
                Util.patrolLogToFile("PatrolInstanceController - sendStatus - ", "remote id: " + remoteId + " status: " + status);
            }

            @Override
            public void onError(ANError error) {
                // Only error code 0 leads to a retry, which is the case where the library got no
                // HTTP status back. A server reply with any status code is logged and dropped.
                if (error.getErrorCode() == 0) {
                    if (currentAttempt < MAX_RETRIES) {
                        // The delay doubles with each attempt: attempt 0 waits 1000 ms, 1 waits
                        // 2000 ms and 2 waits 4000 ms. At attempt 3 MAX_RETRIES is reached and no
                        // further request is sent.
                        int delayMillis = (int) Math.pow(2, currentAttempt) * 1000; // Exponential backoff
                        Log.e(Config.TAG, "Retrying in " + delayMillis + " ms... Attempt: " + (currentAttempt + 1));
                        new Handler().postDelayed(() -> {
                            sendStatusWithRetry(remoteId, status, finalComment, finalTimestamp1, currentAttempt + 1);
                        }, delayMillis);
                    } else {
                        Log.e(Config.TAG, "Max retries reached. Giving up.");
                    }
                }
                // These log lines run for every error, including errors that are being retried.
                Util.patrolLogToFile("PatrolInstanceController - sendStatus - ", "remote id: " + remoteId + " status: " + status + " error: " + error.getErrorDetail() );
                Log.d(Config.TAG, "Could not sent push acknowledgement: " + error.getErrorDetail());
                Util.logToFile("ERROR - ACK PUSHY", "Could not sent push acknowledgement");
            }
        });
    }

    /**
     * Empties patrol_instance only. Rows in the tag tables that refer to deleted instances stay in
     * place.
     */
    @Override
    public void truncate() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("patrol_instance", null, null);
        db.close();
    }

    /**
     * Maps a server id to the local primary key, returning 0 when no row has that remote_id. If
     * several rows share it, the first row the cursor returns is used.
     */
    public long getPatrolInstanceId(String remote_id) {
        long patrolInstanceId = 0;
        String sql = "SELECT * FROM patrol_instance";

        sql += " WHERE remote_id = ? ";

        String[] selectionArgs = new String[]{remote_id};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        if (cursor.moveToFirst()) {

            patrolInstanceId = cursor.getLong(cursor.getColumnIndex("id"));
        }

        cursor.close();
        db.close();

        return patrolInstanceId;
    }
}
