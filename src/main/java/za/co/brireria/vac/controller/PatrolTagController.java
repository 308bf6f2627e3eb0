/*
 * Stores and reads the checkpoints of each patrol in the SQLite table patrol_tag, using the
 * database helper it extends. addTags parses a JSON array given as text, turns each element into a
 * PatrolTag and inserts it through create. getByPatrolId, getTag and getTagByOrder read rows back
 * into PatrolTag objects, and the last two mark a miss with tag id -1. getTagByOrder also counts
 * rows in patrol_instance_tag through getTaggedCount to decide which position an ordered patrol
 * expects next. Each method opens its own database handle and closes it before returning.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.PatrolTag;

public class PatrolTagController extends InstacomDB {
    public PatrolTagController(Context context) {
        super(context);
    }

    /**
     * Maps every PatrolTag field to its column, with the order stored as tag_order and the
     * checklist flag as attached_checklist. It returns the row id from SQLiteDatabase.insert,
     * which is -1 when the insert fails.
     */
    public long create(PatrolTag patrolTag) {
        ContentValues values = new ContentValues();
        values.put("patrol_id", patrolTag.getPatrolId());
        values.put("tag_id", patrolTag.getTagId());
        values.put("name", patrolTag.getName());
        values.put("time", patrolTag.getTime());
        values.put("tolerance", patrolTag.getTolerance());
        values.put("gps_lat", patrolTag.getGpsLat());
        values.put("gps_long", patrolTag.getGpsLong());
        values.put("tag_order", patrolTag.getOrder());
        values.put("checklist_slug", patrolTag.getChecklistSlug());
        values.put("attached_checklist", patrolTag.getHasAttachedChecklist());

        SQLiteDatabase db = this.getWritableDatabase();

        long createdId = db.insert("patrol_tag", null, values);
        db.close();
        return createdId;
    }

    /**
     * Returns every patrol_tag row for the patrol in whatever order SQLite yields them, since the
     * query has no ORDER BY. An unknown patrol gives an empty list, not null.
     */
    public List<PatrolTag> getByPatrolId(int patrolId) {
        List<PatrolTag> recordsList = new ArrayList<>();

        String sql = "SELECT * FROM patrol_tag WHERE patrol_id=" + patrolId;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PatrolTag patrolTag = new PatrolTag();

                patrolTag.setPatrolId(cursor.getInt(cursor.getColumnIndex("patrol_id")));
                patrolTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
                patrolTag.setName(cursor.getString(cursor.getColumnIndex("name")));
                patrolTag.setTime(cursor.getInt(cursor.getColumnIndex("time")));
                patrolTag.setTolerance(cursor.getInt(cursor.getColumnIndex("tolerance")));
                patrolTag.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                patrolTag.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                patrolTag.setOrder(cursor.getInt(cursor.getColumnIndex("tag_order")));
                patrolTag.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
                // attached_checklist is read back as an int, matching the 0 or 1 that addTags
                // stores.
                patrolTag.setHasAttachedChecklist(cursor.getInt(cursor.getColumnIndex("attached_checklist")));

                // Adding to list
                recordsList.add(patrolTag);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return list
        return recordsList;
    }

    /**
     * Looks up one tag of a patrol by the pair of ids, and if several rows share the pair, only
     * the first row the cursor returns is used. A PatrolTag is always returned, so callers must
     * test getTagId() for -1 rather than test for null.
     */
    public PatrolTag getTag(int patrolId, int tagId) {

        String sql = "SELECT * FROM patrol_tag WHERE ";
        sql += "patrol_id=" + patrolId + " AND tag_id=" + tagId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        PatrolTag patrolTag = new PatrolTag();

        // first matching row, or tag id -1 when none
        if (cursor.moveToFirst()) {
            patrolTag.setPatrolId(cursor.getInt(cursor.getColumnIndex("patrol_id")));
            patrolTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
            patrolTag.setName(cursor.getString(cursor.getColumnIndex("name")));
            patrolTag.setTime(cursor.getInt(cursor.getColumnIndex("time")));
            patrolTag.setTolerance(cursor.getInt(cursor.getColumnIndex("tolerance")));
            patrolTag.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
            patrolTag.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
            patrolTag.setOrder(cursor.getInt(cursor.getColumnIndex("tag_order")));
            patrolTag.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
            patrolTag.setHasAttachedChecklist(cursor.getInt(cursor.getColumnIndex("attached_checklist")));
        } else {
            patrolTag.setTagId(-1);
        }
        cursor.close();
        db.close();
        return patrolTag;
    }

    /**
     * Counts the tags already recorded for a patrol instance by fetching all its rows from
     * patrol_instance_tag and taking the cursor's row count.
     */
    public int getTaggedCount(long id) {
        String countQuery = "SELECT  * FROM patrol_instance_tag WHERE patrol_instance_id=" + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Finds the scanned tag within the patrol, and for the type "ordered" it also requires the tag
     * to sit at the position given by how many tags the instance has recorded so far. For example,
     * with two tags recorded the order is 2, so only a row with tag_order 2 matches, and scanning
     * any other tag of the patrol yields tag id -1. Other patrol types accept the tag at any
     * position.
     */
    public PatrolTag getTagByOrder(long patrolInstanceId, String patrolType, int patrolId, int tagId) {

        long order = getTaggedCount(patrolInstanceId);

        Log.d(Config.TAG, "Tagged count: " + order + " patrol type: " + patrolType + " tag ID: " + tagId);
        String sql = "SELECT * FROM patrol_tag WHERE ";
        sql += "patrol_id=" + patrolId + " AND tag_id=" + tagId;

        // ordered patrols only match the tag at the next position
        if (patrolType.equals("ordered")) {
            sql += " AND tag_order=" + order;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        PatrolTag patrolTag = new PatrolTag();

        // first matching row, or tag id -1 when none
        if (cursor.moveToFirst()) {
            patrolTag.setPatrolId(cursor.getInt(cursor.getColumnIndex("patrol_id")));
            patrolTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
            patrolTag.setName(cursor.getString(cursor.getColumnIndex("name")));
            patrolTag.setTime(cursor.getInt(cursor.getColumnIndex("time")));
            patrolTag.setTolerance(cursor.getInt(cursor.getColumnIndex("tolerance")));
            patrolTag.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
            patrolTag.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
            patrolTag.setOrder(cursor.getInt(cursor.getColumnIndex("tag_order")));
            patrolTag.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
            patrolTag.setHasAttachedChecklist(cursor.getInt(cursor.getColumnIndex("attached_checklist")));
        } else {
            patrolTag.setTagId(-1);
        }
        cursor.close();
        db.close();

        return patrolTag;
    }

    /**
     * Removes every tag of the patrol, then writes the patrol id to the patrol log file through
     * Util.patrolLogToFile.
     */
    public void deleteByPatrolId(int patrolId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("patrol_tag", "patrol_id = " + patrolId, null);
        db.close();

        String data = "patrol id: " + patrolId;

        Util.patrolLogToFile("PatrolTagController - deleteByPatrolId - ", data);
    }

    /**
     * Expects tagArray to be a JSON array of objects with tag_id, name, time, tolerance, order and
     * checklist_slug. A missing key or malformed text raises JSONException, which ends the loop,
     * so tags inserted before the bad element stay and later ones are skipped.
     */
    public void addTags(int patrolId, String tagArray) {
        try {
            JSONArray tags = new JSONArray(tagArray);
            for (int i = 0; i < tags.length(); i++) {

                JSONObject tag = tags.getJSONObject(i);
                Log.d(Config.TAG, tag.toString());

                double gpsLat = 0;
                double gpsLong = 0;

                // Coordinates default to 0 when the keys are absent or null.
                if (tag.has("gps_lat") && !tag.isNull("gps_lat")) {
                    gpsLat = tag.getDouble("gps_lat");
                }
                if (tag.has("gps_long") && !tag.isNull("gps_long")) {
                    gpsLong = tag.getDouble("gps_long");
                }

                // A static_gps_lat key, when present, overrides gps_lat even if its value is null:
                // {"gps_lat": -26.1, "static_gps_lat": null} stores 0.
                if (tag.has("static_gps_lat")) {
                    gpsLat = tag.isNull("static_gps_lat") ? 0 : tag.getDouble("static_gps_lat");
                }

                if (tag.has("static_gps_long")) {
                    gpsLong = tag.isNull("static_gps_long") ? 0 : tag.getDouble("static_gps_long");
                }

                PatrolTag patrolTag = new PatrolTag();
                patrolTag.setPatrolId(patrolId);
                patrolTag.setTagId(tag.getInt("tag_id"));

                patrolTag.setName(tag.getString("name"));
                patrolTag.setTime(tag.getInt("time"));
                patrolTag.setTolerance(tag.getInt("tolerance"));
                patrolTag.setGpsLat(gpsLat);
                patrolTag.setGpsLong(gpsLong);

                patrolTag.setOrder(tag.getInt("order"));
                // The flag starts at 0 and is set to 1 only for a slug that is neither empty nor
                // the text "null", which org.json's getString returns for a JSON null.
                patrolTag.setHasAttachedChecklist(0);
                patrolTag.setChecklistSlug(tag.getString("checklist_slug"));

                String checklistSlug = tag.getString("checklist_slug");

                if (!checklistSlug.equals("") && !checklistSlug.equals("null")) {
                    patrolTag.setHasAttachedChecklist(1);
                }

                Log.i(Config.TAG, patrolTag.toString());
                Log.e(Config.TAG, "Patrol ID : " + patrolId + " TAG ID " + tag.getInt("tag_id"));

                // Each element becomes its own row through create, which opens and closes the
                // database once per tag, and the returned row id is discarded.
                this.create(patrolTag);
            }
        } catch (JSONException je) {
            Log.e(Config.TAG, "Exception occurred: " + je.getMessage());
        }
    }

}
