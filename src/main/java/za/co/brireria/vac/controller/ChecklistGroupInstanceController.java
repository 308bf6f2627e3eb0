/*
 * Keeps checklist group instances as rows of the checklist_group_instance table in the local
 * SQLite database and keeps them in step with a remote API over HTTP. Writes build ContentValues
 * keyed by column name. Reads copy each column of a row into a ChecklistGroupInstanceModel, and
 * the single-row lookups set the id to -1 when nothing matches. process walks a snapshot of every
 * row: it posts rows that have no remote id, reports finished rows with a PUT, and deletes rows
 * the server has confirmed as completed. Server replies arrive later through callbacks that write
 * remote_id, remote_slug and remote_status, so their effect is only seen on a later call to
 * process.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.ChecklistGroupInstanceModel;

/**
 * getWritableDatabase comes from InstacomDB. Each database method here opens a handle, does its
 * one query or change, and closes the handle before returning.
 */
public class ChecklistGroupInstanceController extends InstacomDB {

    /**
     * Passes the context to InstacomDB, which supplies the database that every query in this class
     * uses.
     */
    public ChecklistGroupInstanceController(Context context) {
        super(context);
    }

    /**
     * Inserts a new row and returns the id that SQLiteDatabase.insert gives back, which is -1 if
     * the insert fails. Neither end_time nor remote_status is written, so both start at the
     * table's defaults. markCompleted, updateRemoteIds and updateRemoteStatus fill them in later.
     */
    public long create(ChecklistGroupInstanceModel checklistGroupInstance) {
        ContentValues cv = new ContentValues();

        cv.put("created_date", checklistGroupInstance.getCreatedDate());
        cv.put("checklist_group_id", checklistGroupInstance.getChecklistGroupId());
        cv.put("checklist_group_slug", checklistGroupInstance.getChecklistGroupSlug());
        cv.put("remote_id", checklistGroupInstance.getRemoteId());
        cv.put("remote_slug", checklistGroupInstance.getRemoteSlug());
        cv.put("name", checklistGroupInstance.getName());
        cv.put("checklists", checklistGroupInstance.getChecklists());
        cv.put("subject", checklistGroupInstance.getSubject());
        cv.put("gps_lat", checklistGroupInstance.getGpsLat());
        cv.put("gps_long", checklistGroupInstance.getGpsLong());
        // The model's count of checklists is stored as checklists_total. process compares it with
        // current_checklist to decide whether the group is finished.
        cv.put("checklists_total", checklistGroupInstance.getNumChecklists());
        cv.put("current_checklist", checklistGroupInstance.getCurrentChecklist());
        cv.put("status", checklistGroupInstance.getStatus());
        cv.put("meta_data", checklistGroupInstance.getMeta());

        SQLiteDatabase db = this.getWritableDatabase();
        // insert returns the new local row id, which is the id later passed to readOne,
        // updateStatus and deleteOne.
        long created = db.insert("checklist_group_instance", null, cv);
        db.close();
        return created;
    }

    /**
     * Looks up one row by its local id and copies every column into a new model. When no row
     * matches, only the id is set, to -1, and every other field keeps its default. Callers detect
     * a missing row by testing getId() against -1.
     */
    public ChecklistGroupInstanceModel readOne(long checklistGroupInstanceId) {
        ChecklistGroupInstanceModel checklistGroupInstanceModel = new ChecklistGroupInstanceModel();
        String sql = "SELECT * FROM checklist_group_instance WHERE id = " + checklistGroupInstanceId;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);
        // moveToFirst returns false on an empty result, which sends control to the -1 branch. Only
        // the first row is ever read.
        if (cursor.moveToFirst()) {
            checklistGroupInstanceModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
            checklistGroupInstanceModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
            checklistGroupInstanceModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            checklistGroupInstanceModel.setChecklistGroupId(cursor.getInt(cursor.getColumnIndex("checklist_group_id")));
            checklistGroupInstanceModel.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
            checklistGroupInstanceModel.setChecklistGroupSlug(cursor.getString(cursor.getColumnIndex("checklist_group_slug")));
            checklistGroupInstanceModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            checklistGroupInstanceModel.setChecklists(cursor.getString(cursor.getColumnIndex("checklists")));
            checklistGroupInstanceModel.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
            checklistGroupInstanceModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
            checklistGroupInstanceModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
            // end_time and remote_status are read here even though create never writes them. They
            // stay at the table default until markCompleted or one of the remote-status updates
            // sets them.
            checklistGroupInstanceModel.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
            checklistGroupInstanceModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            checklistGroupInstanceModel.setCurrentChecklist(cursor.getInt(cursor.getColumnIndex("current_checklist")));
            checklistGroupInstanceModel.setNumChecklists(cursor.getInt(cursor.getColumnIndex("checklists_total")));
            checklistGroupInstanceModel.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
            checklistGroupInstanceModel.setMeta(cursor.getString(cursor.getColumnIndex("meta_data")));
        } else {
            // -1 is the not-found marker, because no inserted row gets that id.
            checklistGroupInstanceModel.setId(-1L);
        }
        cursor.close();
        db.close();
        return checklistGroupInstanceModel;
    }

    /**
     * Uses the same column-to-model mapping as readOne but matches on the server-assigned
     * remote_id. If several rows share that value, only the first one the query returns is used.
     * When none match, the id is -1.
     */
    public ChecklistGroupInstanceModel getByRemoteId(int remoteId) {
        ChecklistGroupInstanceModel checklistGroupInstanceModel = new ChecklistGroupInstanceModel();
        String sql = "SELECT * FROM checklist_group_instance WHERE remote_id = " + remoteId;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            checklistGroupInstanceModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
            checklistGroupInstanceModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
            checklistGroupInstanceModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            checklistGroupInstanceModel.setChecklistGroupId(cursor.getInt(cursor.getColumnIndex("checklist_group_id")));
            checklistGroupInstanceModel.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
            checklistGroupInstanceModel.setChecklistGroupSlug(cursor.getString(cursor.getColumnIndex("checklist_group_slug")));
            checklistGroupInstanceModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            checklistGroupInstanceModel.setChecklists(cursor.getString(cursor.getColumnIndex("checklists")));
            checklistGroupInstanceModel.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
            checklistGroupInstanceModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
            checklistGroupInstanceModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
            checklistGroupInstanceModel.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
            checklistGroupInstanceModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            checklistGroupInstanceModel.setCurrentChecklist(cursor.getInt(cursor.getColumnIndex("current_checklist")));
            checklistGroupInstanceModel.setNumChecklists(cursor.getInt(cursor.getColumnIndex("checklists_total")));
            checklistGroupInstanceModel.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
            checklistGroupInstanceModel.setMeta(cursor.getString(cursor.getColumnIndex("meta_data")));
        } else {
            checklistGroupInstanceModel.setId(-1L);
        }
        cursor.close();
        db.close();
        return checklistGroupInstanceModel;
    }

    /**
     * Returns every row of the table as a model, or an empty list when the table has no rows.
     * process uses this list as its snapshot.
     */
    public List<ChecklistGroupInstanceModel> getAll() {
        List<ChecklistGroupInstanceModel> recordsList = new ArrayList<ChecklistGroupInstanceModel>();
        String sql = "SELECT * FROM checklist_group_instance";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // The do-while reads the current row before calling moveToNext, so the moveToFirst guard
        // is needed to skip the loop when there are no rows.
        if (cursor.moveToFirst()) {
            do {
                ChecklistGroupInstanceModel checklistGroupInstanceModel = new ChecklistGroupInstanceModel();
                checklistGroupInstanceModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                checklistGroupInstanceModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                checklistGroupInstanceModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                checklistGroupInstanceModel.setChecklistGroupId(cursor.getInt(cursor.getColumnIndex("checklist_group_id")));
                checklistGroupInstanceModel.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
                checklistGroupInstanceModel.setChecklistGroupSlug(cursor.getString(cursor.getColumnIndex("checklist_group_slug")));
                checklistGroupInstanceModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                checklistGroupInstanceModel.setChecklists(cursor.getString(cursor.getColumnIndex("checklists")));
                checklistGroupInstanceModel.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                checklistGroupInstanceModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                checklistGroupInstanceModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                checklistGroupInstanceModel.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                checklistGroupInstanceModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                checklistGroupInstanceModel.setCurrentChecklist(cursor.getInt(cursor.getColumnIndex("current_checklist")));
                checklistGroupInstanceModel.setNumChecklists(cursor.getInt(cursor.getColumnIndex("checklists_total")));
                checklistGroupInstanceModel.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
                checklistGroupInstanceModel.setMeta(cursor.getString(cursor.getColumnIndex("meta_data")));
                recordsList.add(checklistGroupInstanceModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Returns only rows whose status is exactly 'Saved' or 'In Progress'. SQLite's default =
     * comparison is case-sensitive. Rows marked 'completed' or 'Checklist Completed' are left out.
     */
    public List<ChecklistGroupInstanceModel> getSaved() {
        List<ChecklistGroupInstanceModel> recordsList = new ArrayList<ChecklistGroupInstanceModel>();
        String sql = "SELECT * FROM checklist_group_instance WHERE status = 'Saved' OR "
                + "status = 'In Progress'";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                ChecklistGroupInstanceModel checklistGroupInstanceModel = new ChecklistGroupInstanceModel();
                checklistGroupInstanceModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                checklistGroupInstanceModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                checklistGroupInstanceModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                checklistGroupInstanceModel.setChecklistGroupId(cursor.getInt(cursor.getColumnIndex("checklist_group_id")));
                checklistGroupInstanceModel.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
                checklistGroupInstanceModel.setChecklistGroupSlug(cursor.getString(cursor.getColumnIndex("checklist_group_slug")));
                checklistGroupInstanceModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                checklistGroupInstanceModel.setChecklists(cursor.getString(cursor.getColumnIndex("checklists")));
                checklistGroupInstanceModel.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                checklistGroupInstanceModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                checklistGroupInstanceModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                checklistGroupInstanceModel.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                checklistGroupInstanceModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                checklistGroupInstanceModel.setCurrentChecklist(cursor.getInt(cursor.getColumnIndex("current_checklist")));
                checklistGroupInstanceModel.setNumChecklists(cursor.getInt(cursor.getColumnIndex("checklists_total")));
                checklistGroupInstanceModel.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
                checklistGroupInstanceModel.setMeta(cursor.getString(cursor.getColumnIndex("meta_data")));
                recordsList.add(checklistGroupInstanceModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Stores the model's end time and sets status to lower-case 'completed'. That is one of the
     * two values process treats as finished, and the only one that lets process delete the row
     * after the server confirms. The end time written here is later sent as completed_time, and
     * process skips the completion call while it is null.
     */
    public void markCompleted(ChecklistGroupInstanceModel checklistGroupInstance) {
        ContentValues newValues = new ContentValues();
        newValues.put("end_time", checklistGroupInstance.getEndTime());
        newValues.put("status", "completed");

        String where = "id = ?";
        // The id is bound to the ? placeholder, so update touches only the row with this local id.
        String[] whereArgs = {
                Long.toString(checklistGroupInstance.getId())
        };
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_group_instance", newValues, where, whereArgs);
        db.close();
    }

    /**
     * Sets remote_status on the model's row and reports whether any row changed. It returns false
     * when no row has that local id any more, for example after deleteOne. It is called only from
     * the completeOnServer callbacks.
     */
    private boolean updateRemoteStatus(ChecklistGroupInstanceModel checklistGroupInstance, String remoteStatus) {
        boolean updateSuccessful = false;
        ContentValues newValues = new ContentValues();
        newValues.put("remote_status", remoteStatus);

        String where = "id = ?";
        String[] whereArgs = {
                Long.toString(checklistGroupInstance.getId())
        };
        SQLiteDatabase db = this.getWritableDatabase();
        // update returns the number of rows changed, so any value above zero counts as success.
        int i = db.update("checklist_group_instance", newValues, where, whereArgs);
        if (i > 0) {
            updateSuccessful = true;
        }
        db.close();
        return updateSuccessful;
    }

    /**
     * Writes any status string as given. process reacts only to 'completed' and 'Checklist
     * Completed', and getSaved only to 'Saved' and 'In Progress', so other values take no part in
     * sync.
     */
    public void updateStatus(long checklistGroupInstanceLocalId, String status) {
        ContentValues newValues = new ContentValues();
        newValues.put("status", status);

        String where = "id = ?";
        String[] whereArgs = {
                Long.toString(checklistGroupInstanceLocalId)
        };
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_group_instance", newValues, where, whereArgs);
        db.close();
    }

    /**
     * Sets current_checklist to an absolute value instead of adding to it. process compares this
     * value with checklists_total to decide whether to report completion.
     */
    public void updateCurrentChecklistCount(long checklistGroupInstanceLocalId, int currentCount) {
        ContentValues newValues = new ContentValues();
        newValues.put("current_checklist", currentCount);

        String where = "id = ?";
        String[] whereArgs = {
                Long.toString(checklistGroupInstanceLocalId)
        };
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_group_instance", newValues, where, whereArgs);
        db.close();
    }

    /**
     * Sends a PUT with the slug and status id in the query string and returns at once, before any
     * reply arrives. No local row is changed. A successful response is only logged, and errors go
     * to Util.resolveANError.
     */
    public void updateRemoteStatusId(String slug, int statusId) {
        final String url = Config.BASE_URL + "api/v3/checklist-group-instance" + "?task=updateStatus&slug=" + slug + "&status_id=" + statusId;
        AndroidNetworking.put(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("UpdateStatus")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("UpdateStatus", "Response: " + response);
                    }

                    @Override
                    public void onError(ANError error) {
                        Util.resolveANError(error, "PUT", url);
                    }
                });
    }

    /**
     * Writes the model's current_checklist plus one. The value comes from the model in memory, not
     * from the stored row. For example, a model holding 2 writes 3, and a second call with that
     * same model writes 3 again.
     */
    public void incrementCompletedCount(ChecklistGroupInstanceModel checklistGroupInstance) {
        ContentValues newValues = new ContentValues();
        newValues.put("current_checklist", checklistGroupInstance.getCurrentChecklist() + 1);

        String where = "id = ?";
        String[] whereArgs = {
                Long.toString(checklistGroupInstance.getId())
        };
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_group_instance", newValues, where, whereArgs);
        db.close();
    }

    /**
     * Stores the server's id and slug and sets remote_status to 'createdOnServer' in one update,
     * so all three change together. Once remote_id is non-zero, process stops posting the row.
     */
    private boolean updateRemoteIds(ChecklistGroupInstanceModel checklistGroupInstance, Integer id, String slug) {
        boolean updateSuccessful = false;
        ContentValues newValues = new ContentValues();
        newValues.put("remote_id", id);
        newValues.put("remote_slug", slug);
        newValues.put("remote_status", "createdOnServer");

        String where = "id = ?";
        String[] whereArgs = {
                Long.toString(checklistGroupInstance.getId())
        };
        SQLiteDatabase db = this.getWritableDatabase();
        int i = db.update("checklist_group_instance", newValues, where, whereArgs);
        if (i > 0) {
            updateSuccessful = true;
        }
        db.close();
        return updateSuccessful;
    }

    /**
     * Removes the row with this local id. If no row matches, nothing is removed and no error is
     * raised.
     */
    public void deleteOne(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("checklist_group_instance", "id ='" + id + "'", null);
        db.close();
    }

    /**
     * Runs one sync pass over a snapshot taken by getAll. Rows deleted during the pass, and
     * callbacks that update rows, do not change the models in the list. Each row goes through four
     * checks in order: drop it if it has no checklist group, post it if it has no remote id,
     * report it if it is finished, and delete it if the server has confirmed completion.
     */
    public void process() {
        List<ChecklistGroupInstanceModel> checklistGroupInstances = getAll();

        for (ChecklistGroupInstanceModel checklistGroupInstanceModel : checklistGroupInstances) {
            long id = checklistGroupInstanceModel.getId();
            String status = checklistGroupInstanceModel.getStatus();
            String remoteStatus = checklistGroupInstanceModel.getRemoteStatus();
            String meta = checklistGroupInstanceModel.getMeta();
            // A checklist group id of 0 marks a row as belonging to no group, so it is removed
            // locally.
            if (checklistGroupInstanceModel.getChecklistGroupId() == 0) {
                deleteOne(id);
            }


            // Logs every field of each row at error level, whatever its state.
            Log.e(Config.TAG, "ChecklistGroupInstance: " + id +
                    " checklistGroupSlug: " + checklistGroupInstanceModel.getChecklistGroupSlug() +
                    " remoteId:" + checklistGroupInstanceModel.getRemoteId() +
                    " remoteSlug: " + checklistGroupInstanceModel.getRemoteSlug() +
                    " num Checklists: " + checklistGroupInstanceModel.getNumChecklists() +
                    " current Checklists: " + checklistGroupInstanceModel.getCurrentChecklist() +
                    " status: " + status +
                    " remoteStatus: " + remoteStatus +
                    " meta: " + meta +
                    " end date " + checklistGroupInstanceModel.getEndTime());

            // Send to server if not done so
            if (checklistGroupInstanceModel.getRemoteId() == 0) {
                // A remote id of 0 means the server has not yet given this row an id. The reply to
                // createOnServer fills it in through updateRemoteIds, but only after this pass has
                // moved on.
                Log.d(Config.TAG, "Sending checklist Group Instance: " + id + " to portal server");
                createOnServer(checklistGroupInstanceModel);
            }

            // Report completion to the server once all checklists are done
            if (checklistGroupInstanceModel.getNumChecklists() == checklistGroupInstanceModel.getCurrentChecklist()
                    && ("Checklist Completed".equals(status) || "completed".equals(status))) {
                // Reached when both counts are equal and the status is either completed value. For
                // example, total 3, current 3 and status 'completed' reaches this point, while
                // total 3 with current 2 does not.
                Log.e(Config.TAG, "ChecklistGroupInstanceModel: " + id + " RemoteId: " + checklistGroupInstanceModel.getRemoteId() + " is completed, updating the server");
                // end_time is sent as completed_time, so the report waits until markCompleted has
                // stored it.
                if (checklistGroupInstanceModel.getEndTime() != null) {
                    completeOnServer(checklistGroupInstanceModel);
                }
            }

            // If is completed on portal delete locally after
            Log.v(Config.TAG, "Group Instance Status: " + status + " to portal remoteStatus " + remoteStatus);
            // Deletes only when the status is exactly 'completed', not 'Checklist Completed', and
            // remote_status is 'completedOnServer'. That value is written by the completeOnServer
            // callback, which arrives after this snapshot was taken. So a row reported in this
            // pass is deleted on a later pass at the earliest.
            if ("completed".equals(status) && "completedOnServer".equals(remoteStatus)) {
                Log.d(Config.TAG, "ChecklistInstance: " + id + " RemoteId: " + checklistGroupInstanceModel.getRemoteId() + " is complete on the server, deleting");
                deleteOne(id);
            }

        }

    }

    /**
     * Posts the row's fields as form parameters to create it on the server. On a reply it reads
     * the server's id and slug and stores them through updateRemoteIds. If the reply lacks either
     * key or the request fails, the row keeps a remote id of 0, and the next process call posts it
     * again.
     */
    private void createOnServer(final ChecklistGroupInstanceModel checklistGroupInstance) {
        Log.e(Config.TAG, "Creating Checklist Group Instance: " + checklistGroupInstance.toString());
        DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

        // Sends the checklist group slug under the name slug, and sends meta_data as an empty
        // string whatever the model holds.
        AndroidNetworking.post(Config.BASE_URL + "api/v3/checklist-group-instance")
                .addBodyParameter("slug", checklistGroupInstance.getChecklistGroupSlug())
                .addBodyParameter("gps_lat", String.valueOf(checklistGroupInstance.getGpsLat()))
                .addBodyParameter("gps_long", String.valueOf(checklistGroupInstance.getGpsLong()))
                .addBodyParameter("subject", checklistGroupInstance.getSubject())
                .addBodyParameter("created_date", checklistGroupInstance.getCreatedDate())
                .addBodyParameter("checklist_group_id", "" + checklistGroupInstance.getChecklistGroupId())
                .addBodyParameter("meta_data", "")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("CreatingGroupInstance.")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(Config.TAG, "Create Checklist Instance: " + response);
                        try {
                            // getInt and getString throw JSONException when a key is missing or
                            // cannot be converted. The catch below then logs the error and leaves
                            // the row unchanged.
                            int remoteId = response.getInt("id");
                            String remoteSlug = response.getString("slug");
                            // updateRemoteIds matches on the model's local id. It returns false,
                            // and the else branch logs, when that row has been deleted since the
                            // snapshot.
                            if (updateRemoteIds(checklistGroupInstance, remoteId, remoteSlug)) {
                                Log.d(Config.TAG, "checklistInstance: " + checklistGroupInstance.getId() + " updated with remoteIds");
                            } else {
                                Log.e(Config.TAG, "checklistInstance: " + checklistGroupInstance.getId() + " NOT updated with remoteIds");
                            }

                        } catch (JSONException je) {
                            Log.e(Config.TAG, "Error parsing JSON: " + je.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Request errors are passed to Util.resolveANError, and the local row
                        // stays untouched.
                        Util.resolveANError(error, "POST", Config.BASE_URL + "api/v3/checklist-group-instance");
                    }
                });

    }

    /**
     * Reports completion with a PUT that names the server's id in the query string and sends
     * status_id 4, the task name and the stored end time in the body. Success sets remote_status
     * to 'completedOnServer', which allows process to delete the row on a later pass. An error
     * does the same only for one specific message. Any other error leaves remote_status as it was,
     * so the next process call sends the report again.
     */
    private void completeOnServer(final ChecklistGroupInstanceModel checklistGroupInstance) {
        Log.i(Config.TAG, checklistGroupInstance.toString());
        final String url = Config.BASE_URL + "api/v3/checklist-group-instance" + "?checklist_group_instance_id=" + checklistGroupInstance.getRemoteId();

        AndroidNetworking.put(url)
                .addBodyParameter("status_id", "4")
                .addBodyParameter("task", "updateStatus")
                .addBodyParameter("completed_time", checklistGroupInstance.getEndTime())
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(Config.TAG, "Response: " + response.toString());
                        // Any parsed JSON response counts as success. The body is logged but not
                        // inspected.
                        if (updateRemoteStatus(checklistGroupInstance, "completedOnServer")) {
                            Log.v(Config.TAG, "checklistInstance: " + checklistGroupInstance.getId() + " marked complete on the portal.");
                        } else {
                            Log.e(Config.TAG, "checklistInstance: " + checklistGroupInstance.getId() + " NOT updated on the portal.");
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, "Error completing checklistInstance: " + checklistGroupInstance.getId() + " on the portal. " + error.getErrorDetail());
                        String message = Util.resolveANError(error, "PUT", Config.BASE_URL + "api/v3/checklist-group-instance" + " ->" + checklistGroupInstance.getRemoteId());
                        // The text returned by Util.resolveANError must match this message
                        // exactly. When it does, the row is treated as completed on the server
                        // just as if the PUT had succeeded.
                        if (message.equals("Checklist already completed")) {
                            updateRemoteStatus(checklistGroupInstance, "completedOnServer");
                            Log.e(Config.TAG, "checklistInstance: " + checklistGroupInstance.getId() + " already marked complete on the portal.");
                        }
                    }
                });
    }
}
