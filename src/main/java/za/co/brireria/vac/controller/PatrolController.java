/*
 * Stores patrol definitions in the patrol table and keeps each patrol's tags in step through
 * PatrolTagController. A patrol arrives either from push data through createFromPush or from the
 * server through getFromServer. Both replace any stored row by deleting it before create inserts
 * the new one, then delete the patrol's tags and add them again from the patrol_tags JSON. getById
 * and exists read single rows, and create, exists and delete record their outcomes with
 * Util.patrolLogToFile.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.Patrol;

public class PatrolController extends InstacomDB {

    public PatrolController(Context context) { super(context); }

    /**
     * The id comes from the patrol itself, and the tags column holds the tag count rather than the
     * tag list, which lives in patrol_tags. Returns the row id from insert, or -1 on failure, and
     * logs both ids so a failed insert shows in the patrol log.
     */
    public long create(Patrol patrol) {
        ContentValues values = new ContentValues();
        values.put("id", patrol.getId());
        values.put("name", patrol.getName());
        values.put("patrol_type", patrol.getPatrolType());
        values.put("patrol_tag_type", patrol.getPatrolTagType());
        values.put("options", patrol.getOptions());
        values.put("patrol_tags", patrol.getPatrolTags());
        values.put("tags", patrol.getTagCount());
        values.put("time", patrol.getTime());

        final SQLiteDatabase db = this.getWritableDatabase();

        long createdId = db.insert("patrol",null, values);

        db.close();

        Util.patrolLogToFile("PatrolController - create - ", "patrol id: " + patrol.getId() + " createdId: " + createdId);

        return createdId;
    }

    /**
     * Returns a filled Patrol for a stored id, or a blank Patrol with id -1 when no row matches,
     * so callers check the id instead of testing for null.
     */
    public Patrol getById(int id) {
        Patrol patrol = new Patrol();

        String SELECT = "SELECT * FROM patrol WHERE id=" +  id;
        final SQLiteDatabase db = this.getWritableDatabase();
        final Cursor cursor = db.rawQuery(SELECT, null);

        if (cursor.moveToFirst()) {
            patrol.setId(cursor.getInt(cursor.getColumnIndex("id")));
            patrol.setName(cursor.getString(cursor.getColumnIndex("name")));
            patrol.setPatrolType(cursor.getString(cursor.getColumnIndex("patrol_type")));
            patrol.setPatrolTagType(cursor.getString(cursor.getColumnIndex("patrol_tag_type")));
            patrol.setPatrolTags(cursor.getString(cursor.getColumnIndex("patrol_tags")));
            patrol.setOptions(cursor.getString(cursor.getColumnIndex("options")));
            patrol.setTime(cursor.getInt(cursor.getColumnIndex("time")));
            patrol.setTagCount(cursor.getInt(cursor.getColumnIndex("tags")));
        } else {
            patrol.setId(-1);
        }

        cursor.close();
        db.close();
        return patrol;
    }

    /**
     * True when at least one row has this id; only moveToFirst is used, so the row's contents are
     * never read.
     */
    public boolean exists(int id) {
        String SELECT = "SELECT * FROM patrol WHERE id = " + id;
        final SQLiteDatabase db = this.getWritableDatabase();
        final Cursor cursor = db.rawQuery(SELECT, null);

        boolean exists = cursor.moveToFirst();

        cursor.close();
        db.close();

        Util.patrolLogToFile("PatrolController - exists - ", "patrol id: " + id + " exists: " + exists);

        return exists;
    }

    /**
     * Reports true only when the delete removed one or more rows; an id that was not stored gives
     * false.
     */
    public Boolean delete(int patrolId) {
        boolean isDeleted = false;
        final SQLiteDatabase db = this.getWritableDatabase();

        //Delete a single row of data
        if (db.delete("patrol", "id = " + patrolId, null) > 0) {
            isDeleted = true;
        }
        db.close();

        Util.patrolLogToFile("PatrolController - delete - ", "patrol id: " + patrolId + " deleted: " + isDeleted);

        return isDeleted;
    }

    /**
     * Replaces the stored patrol with the pushed values. The tag count is the length of the
     * patrol_tags JSON array, so a list of three tag objects gives 3. If patrol_tags is not a
     * valid JSON array, the error is logged and the count stays 0, yet the patrol is still saved
     * with that raw string.
     */
    public void createFromPush(final int id, final String name, final String patrolType, final String patrolTagType, final String options, final String patrolTags, final int patrolTime) {
        Log.d(Config.TAG, id+" "+name+" "+patrolType+" "+patrolTagType+" "+options+" "+patrolTags+" "+patrolTime);
        if (exists(id)) {
            delete(id);
        }

        int tagCount = 0;
        try {
            JSONArray tagsArray = new JSONArray(patrolTags);
            tagCount = tagsArray.length();
        } catch (JSONException je) {
            Log.e(Config.TAG, "Exception occurred: " + je.getMessage());
        }

        final Patrol patrol = new Patrol();
        patrol.setId(id);
        patrol.setName(name);
        patrol.setPatrolType(patrolType);
        patrol.setPatrolTagType(patrolTagType);
        patrol.setOptions(options);
        patrol.setPatrolTags(patrolTags);
        patrol.setTagCount(tagCount);
        patrol.setTime(patrolTime);

        // finally create the patrol
        create(patrol);

        // now replace all existing patrol tags for this patrol id
        try (PatrolTagController patrolTagController = new PatrolTagController(mContext)) {
            // Deleting before adding means tags from an older version of the patrol do not remain.
            // The try block closes the tag controller once both calls finish, even if one of them
            // throws.
            patrolTagController.deleteByPatrolId(id);
            patrolTagController.addTags(id, patrolTags);
        }
    }

    /**
     * Fetches one patrol by id and saves it with the same replace-then-retag steps as
     * createFromPush. Unlike that path, patrol_tag_type is read from inside the options JSON, and
     * the tag count is taken from the server's tags field instead of being counted. Every field is
     * read before anything is deleted, so a missing field, or an options value that is not a JSON
     * object, throws JSONException and leaves the stored patrol and its tags unchanged.
     */
    public void getFromServer(final Integer id){
        final String url = Config.BASE_URL + "api/v2/patrol?id="+id;
        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer "+ Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, "PATROL: " + response.toString());
                        try {
                            JSONObject optionsJson = new JSONObject(response.getString("options"));

                            final Patrol patrol = new Patrol();
                            patrol.setId(id);
                            patrol.setName(response.getString("name"));
                            patrol.setPatrolType(response.getString("patrol_type"));
                            patrol.setPatrolTagType(optionsJson.getString("patrol_tag_type"));
                            patrol.setOptions(response.getString("options"));
                            patrol.setPatrolTags(response.getString("patrol_tags"));
                            patrol.setTagCount(response.getInt("tags"));
                            patrol.setTime(response.getInt("time"));

                            // As in createFromPush, any existing row is deleted first so this
                            // insert replaces it before the tags are replaced below.
                            if (exists(id)) {
                                delete(id);
                            }
                            create(patrol);

                            final PatrolTagController patrolTagController = new PatrolTagController(mContext);
                            patrolTagController.deleteByPatrolId(id);
                            patrolTagController.addTags(id, response.getString("patrol_tags"));
                        } catch (JSONException e){
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Network or HTTP errors are passed to Util.resolveANError, and nothing
                        // stored locally changes.
                        Util.resolveANError(error, "GET", url);
                    }
                });
    }
}
