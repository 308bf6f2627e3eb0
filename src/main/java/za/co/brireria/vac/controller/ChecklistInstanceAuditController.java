/*
 * Keeps a local SQLite queue of checklist-instance audit events and syncs it with a server. create
 * adds a row with no remote id; process reads every row together with the remote id of its
 * checklist instance, posts unsent rows whose instance already has a remote id, and deletes rows
 * that already have one. A server reply arrives asynchronously and writes the returned id back
 * through updateRemoteId, so a posted row is only deleted on a later process pass. Each database
 * method opens and closes its own connection.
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
import za.co.brireria.vac.model.ChecklistInstanceAuditModel;

/**
 * getWritableDatabase, used by every database method here, is inherited from InstacomDB.
 */
public class ChecklistInstanceAuditController extends InstacomDB {

    public ChecklistInstanceAuditController(Context context) {
        super(context);
    }

    public long create(ChecklistInstanceAuditModel checklistInstanceAuditModel) {

        ContentValues values = new ContentValues();
        // The timestamp is stored as formatted text, and the same string is later sent unchanged
        // as the server's created_date.
        CharSequence createDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date());
        values.put("created_date", createDate.toString());
        // container_id holds the local checklist instance id; getAll maps it to that instance's
        // remote id through a join.
        values.put("container_id", checklistInstanceAuditModel.getChecklistInstanceId());
        values.put("event", checklistInstanceAuditModel.getEvent());
        values.put("note", checklistInstanceAuditModel.getNote());
        // error_count starts at zero, and nothing in this class changes it later.
        values.put("error_count", 0);
        // get writable database as we want to write data
        SQLiteDatabase db = this.getWritableDatabase();

        // insert row
        long created = db.insert("checklist_instance_audit", null, values);

        // close db connection
        db.close();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return created;
    }

    public List<ChecklistInstanceAuditModel> getAll() {

        List<ChecklistInstanceAuditModel> recordsList = new ArrayList<ChecklistInstanceAuditModel>();
        // The alias keeps the instance's remote_id apart from the audit row's own remote_id in
        // cia.*. The LEFT JOIN keeps audits whose instance row is gone, with remote_container_id
        // then NULL.
        String sql = "SELECT cia.*,ci.remote_id  as remote_container_id FROM checklist_instance_audit cia LEFT JOIN checklist_instance ci ON cia.container_id = ci.id";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // On an empty table moveToFirst is false, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                ChecklistInstanceAuditModel checklistInstanceAuditModel = new ChecklistInstanceAuditModel();

                checklistInstanceAuditModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                checklistInstanceAuditModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                checklistInstanceAuditModel.setChecklistInstanceId(cursor.getInt(cursor.getColumnIndex("container_id")));
                checklistInstanceAuditModel.setRemoteContainerId(cursor.getInt(cursor.getColumnIndex("remote_container_id")));
                checklistInstanceAuditModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                checklistInstanceAuditModel.setEvent(cursor.getString(cursor.getColumnIndex("event")));
                checklistInstanceAuditModel.setNote(cursor.getString(cursor.getColumnIndex("note")));
                checklistInstanceAuditModel.setErrorCount(cursor.getInt(cursor.getColumnIndex("error_count")));
                recordsList.add(checklistInstanceAuditModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return record list
        return recordsList;
    }

    /**
     * Called only from the network callback, after the server has accepted the row.
     */
    private boolean updateRemoteId(final ChecklistInstanceAuditModel checklistInstanceAuditModel, Integer remoteId) {

        ContentValues values = new ContentValues();
        values.put("remote_id", remoteId);

        String where = "id = ?";
        String[] whereArgs = {Integer.toString(checklistInstanceAuditModel.getId())};

        // updating row
        SQLiteDatabase db = this.getWritableDatabase();
        int affected = db.update("checklist_instance_audit", values, where, whereArgs);
        boolean updateSuccessful = true;
        // Zero affected rows means no row has this id any more, for example when it was deleted
        // between the post and the reply.
        if (affected <= 0) {
            updateSuccessful = false;
        }
        db.close();
        return updateSuccessful;
    }

    private void deleteOne(final int id) {


        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("checklist_instance_audit", "id ='" + id + "'", null);
        db.close(); // Closing database connection
    }

    public void process() {
        List<ChecklistInstanceAuditModel> checklistInstanceAuditModels = getAll();
        for (ChecklistInstanceAuditModel cia : checklistInstanceAuditModels) {
            Log.d(Config.TAG, "auditId: " + cia.getId() + " created: " + cia.getCreatedDate() + " event: " + cia.getEvent() + " container: " + cia.getChecklistInstanceId() + " remoteContainerID: " + cia.getRemoteContainerId() + " remoteId: " + cia.getRemoteId());
            // Example: remoteId 0 with remoteContainerId 17 is posted; remoteId 42 is deleted;
            // remoteId 0 with remoteContainerId 0 is left for a later pass, because the server
            // cannot be given a container id until the instance itself has one.
            if (cia.getRemoteId() == 0 && cia.getRemoteContainerId() > 0) {
                // The request is asynchronous and the row keeps remote_id 0 until the reply is
                // handled, so a process pass that runs before then selects it again.
                createOnServer(cia);
            } else {
                // already sent to the server, so the local copy can go
                if (cia.getRemoteId() > 0) {
                    Log.d(Config.TAG, "auditId: " + cia.getId() + " remoteId: " + cia.getRemoteId() + " to be deleted");
                    deleteOne(cia.getId());
                }
            }
        }
    }

    private void createOnServer(final ChecklistInstanceAuditModel checklistInstanceAuditModel) {
        // The body carries the remote container id rather than the local one, plus the device
        // IMEI; the device JWT goes in the Authorization header.
        AndroidNetworking.post(Config.BASE_URL + "api/v2/checklist-instance-audit")
                .addBodyParameter("container_id", String.valueOf(checklistInstanceAuditModel.getRemoteContainerId()))
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("created_date", checklistInstanceAuditModel.getCreatedDate())
                .addBodyParameter("event", checklistInstanceAuditModel.getEvent())
                .addBodyParameter("note", checklistInstanceAuditModel.getNote())
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {

                            // getInt throws JSONException when the reply has no integer id, and
                            // the catch below then leaves the row unsent.
                            int remoteId = jsonObject.getInt("id");
                            if (updateRemoteId(checklistInstanceAuditModel, remoteId)) {
                                Log.d(Config.TAG, "checklistInstance: " + checklistInstanceAuditModel.getId() + " updated with remoteId");
                            } else {
                                Log.e(Config.TAG, "checklistInstance: " + checklistInstanceAuditModel.getId() + " NOT updated with remoteId");
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // handle error

                        Util.resolveANError(anError, "PUT", Config.BASE_URL + "api/v2/device/checklist-instance-audit.json");
                    }
                });

    }
}
