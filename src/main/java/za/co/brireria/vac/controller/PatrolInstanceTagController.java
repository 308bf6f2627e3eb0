/*
 * Records patrol tag scans in two local SQLite tables, one for ordered patrols and one for
 * unordered ones, and uploads each scan to the server. createOnServer posts a scan, then writes
 * the returned server id back into the local row through updateRemoteId and into attached
 * checklist records; when the matching patrol tag has a checklist, it also saves that checklist
 * against the server id. On an HTTP 409 the row's remote_id becomes -1 for a device mismatch, or
 * takes the id parsed from the error message if the row has no remote id yet. Each database method
 * opens a connection and closes it before returning, so callers get plain lists and models that
 * are no longer tied to a cursor.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.model.Patrol;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.model.PatrolInstanceTag;
import za.co.brireria.vac.model.PatrolTag;

public class PatrolInstanceTagController extends InstacomDB
{
    private static final int MAX_RETRIES = 3;
    public PatrolInstanceTagController(Context context)
    {
        super(context);
    }

    /**
     * Deletes one scan row by local id. Only the exact string "ordered" selects
     * patrol_instance_tag; any other value, including a different case or a typo, selects the
     * unordered table, and a null patrolType throws NullPointerException at equals.
     */
    public Boolean deleteOne(int id, String patrolType)
    {
        String tableName;
        if (patrolType.equals("ordered"))
        {
            tableName = "patrol_instance_tag";
        }
        else
        {
            tableName = "patrol_instance_tag_unordered";
        }

        SQLiteDatabase db = this.getWritableDatabase();
        // delete returns the number of rows removed, so an id with no row gives 0 and the method
        // returns false instead of failing.
        boolean deleteSuccessful = db.delete(tableName, "id = " + id, null) > 0;
        db.close();

        Util.patrolLogToFile("PatrolInstanceTagController - deleteOne - ", "Patrol Instance tag ID: " + id + " deleted Successful: " + deleteSuccessful + " Table Name: " + tableName);

        return deleteSuccessful;
    }

    /**
     * Stores the server id of a scan in its local row; both the success and the error paths of
     * createOnServer call it. A remote_id of 0 is read by onError as "not yet linked", and -1 is
     * written for a device mismatch. The table is chosen by the same "ordered" rule as deleteOne.
     */
    private boolean updateRemoteId(long pitId, int remoteId, String patrolType)
    {
        String tableName;
        if (patrolType.equals("ordered"))
        {
            tableName = "patrol_instance_tag";
        }
        else
        {
            tableName = "patrol_instance_tag_unordered";
        }

        ContentValues values = new ContentValues();
        values.put("remote_id", remoteId);

        String whereClause = "id = ?";
        // The local id is bound as a string argument, so the long pitId needs no SQL quoting.
        String[] whereArgs = new String[] { String.valueOf(pitId) };

        SQLiteDatabase db = this.getWritableDatabase();
        boolean updateSuccessful = db.update(tableName, values, whereClause, whereArgs) > 0;
        db.close();

        Util.patrolLogToFile("PatrolInstanceTagController - updateRemoteId - ", "Patrol Instance tag ID: " + pitId + " Patrol instance ID: " + remoteId + " Update Successful: " + updateSuccessful);

        return updateSuccessful;
    }

    /**
     * Reads every row of the ordered table only, mapping each column onto a new model; unlike
     * getTagged it does not fill tagOrder.
     */
    public List<PatrolInstanceTag> getAll()
    {
        List<PatrolInstanceTag> recordsList = new ArrayList<PatrolInstanceTag>();
        String sql = "SELECT * FROM patrol_instance_tag";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
        // returned rather than null.
        if (cursor.moveToFirst())
        {
            do
            {
                PatrolInstanceTag patrolInstanceTag = new PatrolInstanceTag();
                patrolInstanceTag.setId(cursor.getInt(cursor.getColumnIndex("id")));
                patrolInstanceTag.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                patrolInstanceTag.setPatrolInstanceId(cursor.getInt(cursor.getColumnIndex("patrol_instance_id")));
                patrolInstanceTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
                patrolInstanceTag.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
                patrolInstanceTag.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
                patrolInstanceTag.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                patrolInstanceTag.setTooSoon(cursor.getInt(cursor.getColumnIndex("too_soon")));
                patrolInstanceTag.setTooLate(cursor.getInt(cursor.getColumnIndex("id_number")));
                patrolInstanceTag.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
                patrolInstanceTag.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                recordsList.add(patrolInstanceTag);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Returns every scan of one patrol instance from the table the caller names. tableName goes
     * straight into the SQL text, so it must be an exact table name such as patrol_instance_tag or
     * patrol_instance_tag_unordered. This is the only reader here that also fills tagOrder from
     * the tag_order column.
     */
    public List<PatrolInstanceTag> getTagged(int patrolInstanceId, String tableName)
    {
        List<PatrolInstanceTag> recordsList = new ArrayList<PatrolInstanceTag>();
        String sql = "SELECT * FROM " + tableName + " WHERE patrol_instance_id=" + patrolInstanceId;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            do
            {
                PatrolInstanceTag patrolInstanceTag = new PatrolInstanceTag();
                patrolInstanceTag.setId(cursor.getInt(cursor.getColumnIndex("id")));
                patrolInstanceTag.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                patrolInstanceTag.setPatrolInstanceId(cursor.getInt(cursor.getColumnIndex("patrol_instance_id")));
                patrolInstanceTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
                patrolInstanceTag.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
                patrolInstanceTag.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
                patrolInstanceTag.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                patrolInstanceTag.setTooSoon(cursor.getInt(cursor.getColumnIndex("too_soon")));
                patrolInstanceTag.setTooLate(cursor.getInt(cursor.getColumnIndex("id_number")));
                patrolInstanceTag.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
                patrolInstanceTag.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                patrolInstanceTag.setTagOrder(cursor.getInt(cursor.getColumnIndex("tag_order")));
                recordsList.add(patrolInstanceTag);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // The log records the row count per instance and table, e.g. 4 rows for instance 12 from
        // the unordered table.
        Util.patrolLogToFile("PatrolInstanceTagController - getTagged - ", "Patrol Instance ID: " + patrolInstanceId + " Tagged Count: " + recordsList.size() + " Table Name: " + tableName);

        return recordsList;
    }

    /**
     * Looks up one row of the ordered table by local id. When no row matches it returns a model
     * with id -1 instead of null, so callers check the id rather than testing for null.
     */
    public PatrolInstanceTag getOne(long id)
    {
        String sql = "SELECT * FROM patrol_instance_tag WHERE id=" + id;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        PatrolInstanceTag patrolInstanceTag = new PatrolInstanceTag();
        if (cursor.moveToFirst())
        {
            patrolInstanceTag.setId(cursor.getInt(cursor.getColumnIndex("id")));
            patrolInstanceTag.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            patrolInstanceTag.setPatrolInstanceId(cursor.getInt(cursor.getColumnIndex("patrol_instance_id")));
            patrolInstanceTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
            patrolInstanceTag.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
            patrolInstanceTag.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
            patrolInstanceTag.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            patrolInstanceTag.setTooSoon(cursor.getInt(cursor.getColumnIndex("too_soon")));
            patrolInstanceTag.setTooLate(cursor.getInt(cursor.getColumnIndex("id_number")));
            patrolInstanceTag.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
            patrolInstanceTag.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
        }
        else
        {
            patrolInstanceTag.setId(-1);
        }
        cursor.close();
        db.close();

        Util.patrolLogToFile("PatrolInstanceTagController - getOne - ", "Patrol Instance tag ID: " + id + " patrolInstanceTag model: " + patrolInstanceTag);

        return patrolInstanceTag;
    }

    /**
     * Same lookup as getOne but on the unordered table, with the same -1 id when nothing matches.
     */
    public PatrolInstanceTag getOneUnordered(long id)
    {
        String sql = "SELECT * FROM patrol_instance_tag_unordered WHERE id=" + id;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        PatrolInstanceTag patrolInstanceTag = new PatrolInstanceTag();
        if (cursor.moveToFirst())
        {
            patrolInstanceTag.setId(cursor.getInt(cursor.getColumnIndex("id")));
            patrolInstanceTag.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            patrolInstanceTag.setPatrolInstanceId(cursor.getInt(cursor.getColumnIndex("patrol_instance_id")));
            patrolInstanceTag.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
            patrolInstanceTag.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
            patrolInstanceTag.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
            patrolInstanceTag.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            patrolInstanceTag.setTooSoon(cursor.getInt(cursor.getColumnIndex("too_soon")));
            patrolInstanceTag.setTooLate(cursor.getInt(cursor.getColumnIndex("id_number")));
            patrolInstanceTag.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
            patrolInstanceTag.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
        }
        else
        {
            patrolInstanceTag.setId(-1);
        }
        cursor.close();
        db.close();

        Util.patrolLogToFile("PatrolInstanceTagController - getOneUnordered - ", "Patrol Instance tag ID: " + id + " patrolInstanceTag model: " + patrolInstanceTag);

        return patrolInstanceTag;
    }

    /**
     * Uploads one scan as a form POST. tagOrder and offline are sent as text, and patrolType both
     * goes to the server and later picks the local table to update. The network check happens
     * first, so nothing is sent while the device is offline.
     */
    public void createOnServer(final PatrolInstanceTag patrolInstanceTag, final String remoteSlug, final String patrolType, final int tagOrder, final int offline)
    {
        Log.e("Tagged", "" + tagOrder);
        if (!Util.isNetworkAvailable(mContext))
        {
            Log.i(Config.TAG, "PITC - No network connection. Retrying in 30 seconds...");
            // With no network the method reschedules itself 30000 ms (30 seconds) later with the
            // same arguments, and repeats this until the check passes. The no-argument Handler
            // binds to the calling thread's Looper, so the call must come from a thread that has
            // one.
            new Handler().postDelayed(() -> createOnServer(patrolInstanceTag, remoteSlug, patrolType, tagOrder, offline), 30000L);
            return;
        }

        Log.e(Config.TAG, "NETWORK CONNECTION SEND DATA: ");
        // Both the request and the error resolution in onError use this URL.
        final String url = Config.BASE_URL + "api/v2/patrol-instance-tag";

        // Sends the device identifier, the slug, the scan time, the position, the timing flags and
        // the battery level, with the device JWT as a bearer token. The request tag lets the
        // networking library cancel this group of requests by name.
        AndroidNetworking.post(url)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("slug", remoteSlug)
                .addBodyParameter("timestamp", patrolInstanceTag.getCreatedDate())
                .addBodyParameter("tag_id", String.valueOf(patrolInstanceTag.getTagId()))
                .addBodyParameter("lat", patrolInstanceTag.getGpsLat())
                .addBodyParameter("lng", patrolInstanceTag.getGpsLong())
                .addBodyParameter("too_soon", String.valueOf(patrolInstanceTag.getTooSoon()))
                .addBodyParameter("too_late", String.valueOf(patrolInstanceTag.getTooLate()))
                .addBodyParameter("offline", String.valueOf(offline))
                .addBodyParameter("order", String.valueOf(tagOrder))
                .addBodyParameter("patrol_type", patrolType)
                .addBodyParameter("batt_lvl", String.valueOf(patrolInstanceTag.getBatteryLevel()))
                .addBodyParameter("version", Config.APP_VERSION)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("CreatingPatrolInstance")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            Log.e(Config.TAG, "Create Patrol Instance Tag: " + response);
                            Util.patrolLogToFile("PatrolInstanceTagController - createOnServer - ", "Patrol Instance tag ID: " + patrolInstanceTag.getTagId() + " uploaded successful");
                            // If the response has no "id", getInt throws JSONException, which the
                            // catch below logs, and no local row is updated.
                            int remoteId = response.getInt("id");

                            // Update the remote ID in the local database
                            boolean updateRemoteId = updateRemoteId(patrolInstanceTag.getId(), remoteId, patrolType);
                            // lets a checklist answered at this tag be completed on the server
                            try (AttachedChecklistController attachedChecklistController = new AttachedChecklistController(mContext)) {
                                // This runs before, and regardless of, the result of the local
                                // update on the line above. The controller is closed by
                                // try-with-resources.
                                attachedChecklistController.updateTagRemoteId(patrolInstanceTag.getId(), String.valueOf(remoteId));
                            }

                            // The checklist chain below runs only when the local row was updated.
                            if (updateRemoteId)
                            {
                                // Check if the tag has a checklist attached
                                try (PatrolInstanceController patrolInstanceController = new PatrolInstanceController(mContext))
                                {
                                    // Walks from scan to patrol instance to patrol to patrol tag,
                                    // to find out whether the scanned tag carries a checklist.
                                    // Each controller is closed when its block ends, innermost
                                    // first.
                                    PatrolInstance patrolInstance = patrolInstanceController.getOne(patrolInstanceTag.getPatrolInstanceId());
                                    try (PatrolController patrolController = new PatrolController(mContext))
                                    {
                                        Patrol patrol = patrolController.getById(patrolInstance.getPatrolId());
                                        try (PatrolTagController patrolTagController = new PatrolTagController(mContext))
                                        {
                                            PatrolTag patrolTag = patrolTagController.getTag(patrol.getId(), patrolInstanceTag.getTagId());
                                            // A value of 1 marks a tag with an attached checklist;
                                            // any other value skips the checklist save.
                                            if (patrolTag.getHasAttachedChecklist() == 1)
                                            {
                                                try (ChecklistController checklistController = new ChecklistController(mContext))
                                                {
                                                    // The checklist is found by the slug stored on the
                                                    // patrol tag, and its local id is saved against the
                                                    // server id of this scan.
                                                    ChecklistModel checklistModel = checklistController.readOne(patrolTag.getChecklistSlug());
                                                    // Save the attached checklist against the server id
                                                    Util.attachedChecklistSave(checklistModel.getId(), "PatrolTagInstance", remoteId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.e(Config.TAG, "Exception occurred: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error)
                    {
                        // getTagId is logged here, not the local row id, so log lines identify the
                        // physical tag.
                        Util.patrolLogToFile("PatrolInstanceTagController - createOnServer - ", "Patrol Instance tag ID: " + patrolInstanceTag.getTagId() + " Error: " + error.getErrorBody());

                        // The resolved message is compared as text below to tell the kinds of 409
                        // apart.
                        String errorMessage = Util.resolveANError(error, "POST", url);

                        // Read HTTP status code (409)
                        if (error.getErrorCode() == 409 && errorMessage.equals("Device ID mismatch"))
                        {
                            // -1 marks the row as refused because of a device mismatch. Since it
                            // is not 0, a later 409 that carries an id will not replace it.
                            updateRemoteId(patrolInstanceTag.getId(), -1, patrolType);
                        }
                        else if (error.getErrorCode() == 409)
                        {
                            // Other 409 messages are expected as "text: number". For example,
                            // "Already tagged: 1542" splits into two parts, and the trimmed second
                            // part gives 1542. A message with no colon or more than one is
                            // ignored, and a second part that is not numeric makes parseInt throw
                            // NumberFormatException.
                            String[] errorMessageArray = errorMessage.split(":");
                            if (errorMessageArray.length == 2)
                            {
                                int taggedId = Integer.parseInt(errorMessageArray[1].trim());
                                if (patrolType.equals("ordered"))
                                {
                                    // The row is read again so that a server id already stored is
                                    // kept; the server's id is written only when remote_id is
                                    // still 0.
                                    PatrolInstanceTag localTagged = getOne(patrolInstanceTag.getId());
                                    if (localTagged.getRemoteId() == 0)
                                    {
                                        updateRemoteId(patrolInstanceTag.getId(), taggedId, patrolType);
                                    }
                                }
                                else
                                {
                                    // This is the same check for unordered patrols, read from the
                                    // unordered table so it matches the table that updateRemoteId
                                    // writes to.
                                    PatrolInstanceTag localTagged = getOneUnordered(patrolInstanceTag.getId());
                                    if (localTagged.getRemoteId() == 0)
                                    {
                                        updateRemoteId(patrolInstanceTag.getId(), taggedId, patrolType);
                                    }
                                }
                            }
                        }
                    }
                });
    }
}
