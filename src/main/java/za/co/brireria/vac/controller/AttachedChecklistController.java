/*
 * Keeps a local table of checklists attached to containers and reports each one to the server as
 * completed once its container has no unsent answers. process drives the cycle. It reads every row
 * with getAll and counts the container's answers still at remote_id 0. For qualifying rows it
 * sends a PUT through completeOnServer, whose success callback rewrites the row as completed on
 * the server, and a later process pass deletes that row. Patrol tag rows carry a server id in
 * their status column, set by updateTagRemoteId, which process copies into remote_id before
 * sending. Rows are matched by remote_id together with container_type, and each method opens and
 * closes its own database handle.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.AttachedChecklistModel;

public class AttachedChecklistController extends InstacomDB {

    public AttachedChecklistController(Context context) {
        super(context);
    }

    /**
     * Create a new attached checklist
     *
     * @param attachedChecklistModel
     */
    public void create(AttachedChecklistModel attachedChecklistModel) {
        // Inserts one row built from the model's fields; the SQLite row id returned by insert is
        // not kept, because the methods here find rows by remote_id and container_type instead.
        ContentValues contentValues = new ContentValues();

        contentValues.put("remote_id", attachedChecklistModel.getRemoteId());
        contentValues.put("container_type", attachedChecklistModel.getContainerType());
        contentValues.put("checklist_slug", attachedChecklistModel.getChecklistSlug());
        contentValues.put("status", attachedChecklistModel.getStatus());
        contentValues.put("remote_status", attachedChecklistModel.getRemoteStatus());
        contentValues.put("send_to", attachedChecklistModel.getSendTo());
        contentValues.put("staff_id", attachedChecklistModel.getStaffId());

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("attached_checklist", null, contentValues);
        db.close();
    }

    /**
     * Builds one new model per row of attached_checklist, in the table's own order; when the table
     * is empty moveToFirst is false and an empty list is returned.
     */
    public List<AttachedChecklistModel> getAll() {
        List<AttachedChecklistModel> recordsList = new ArrayList<AttachedChecklistModel>();

        String sql = "SELECT * FROM attached_checklist";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                AttachedChecklistModel attachedChecklistModel = new AttachedChecklistModel();
                attachedChecklistModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                attachedChecklistModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                attachedChecklistModel.setContainerType(cursor.getString(cursor.getColumnIndex("container_type")));
                attachedChecklistModel.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
                attachedChecklistModel.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
                attachedChecklistModel.setSendTo(cursor.getString(cursor.getColumnIndex("send_to")));
                attachedChecklistModel.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));

                // add to list
                recordsList.add(attachedChecklistModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    private int getPendingAnswerCount(AttachedChecklistModel attachedChecklistModel) {
        // Counts the answer rows for this checklist's container whose remote_id is still 0;
        // process treats a count of zero as nothing left to send. The number comes from the
        // cursor's row count rather than from a COUNT query.
        String countQuery = "SELECT  * FROM answer WHERE container_id = ? AND container_type = ? AND remote_id = 0";
        String[] queryArgs = {String.valueOf(attachedChecklistModel.getRemoteId()), String.valueOf(attachedChecklistModel.getContainerType())};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, queryArgs);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Called only from the success callback of completeOnServer. It sets status to completed and
     * remote_status to completedOnServer on the row with the model's remote_id and container_type,
     * which is the pair the delete step in process waits for.
     */
    private void markCompletedOnServer(AttachedChecklistModel acm) {
        final ContentValues values = new ContentValues();
        values.put("status", "completed");
        values.put("remote_status", "completedOnServer");

        String selection = "remote_id = ? AND container_type = ?";
        String[] selectionArgs = {String.valueOf(acm.getRemoteId()), acm.getContainerType()};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("attached_checklist", values, selection, selectionArgs);
        db.close();
    }

    /**
     * Poor man's foreign key. Stores the new id in the status column of the matching patrol tag row.
     */
    public void updateTagRemoteId(int currentRemoteId, String newRemoteId) {
        // Puts newRemoteId into status rather than remote_id and sets remote_status to completed;
        // process later checks that status is all digits and moves it into remote_id. Example: a
        // patrol tag row with remote_id 7 given "125" ends with status "125" and remote_id still
        // 7.
        ContentValues values = new ContentValues();

        values.put("remote_status", "completed");
        values.put("status", newRemoteId);

        String selection = "remote_id = ? AND container_type = 'PatrolTagInstance'";
        String[] selectionArgs = {String.valueOf(currentRemoteId)};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("attached_checklist", values, selection, selectionArgs);
        db.close();
    }

    /**
     * Poor man's foreign key. Update the old id of a patrol tag row to the new one.
     */
    public void switchRemoteId(int currentRemoteId, String newRemoteId) {
        // Rewrites remote_id of the patrol tag row from currentRemoteId to newRemoteId and leaves
        // status and remote_status alone; process calls it before sending, so the PUT, the later
        // update and the delete all match the same row.
        ContentValues values = new ContentValues();
        values.put("remote_id", newRemoteId);

        String selection = "remote_id = ? AND container_type = 'PatrolTagInstance'";
        String[] selectionArgs = {String.valueOf(currentRemoteId)};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("attached_checklist", values, selection, selectionArgs);
        db.close();
    }

    /**
     * Iterate the local attached_checklist rows.
     * If the matching instance has no answers waiting to be sent, then the AttachedChecklist is completed
     * and is sent to the server as such.
     */
    public void process() {
        // Works on a snapshot: status and remote_status are read once here, so a row marked
        // completed on the server by a callback during this pass is deleted only on a later pass.
        List<AttachedChecklistModel> attachedChecklistModels = getAll();

        for (AttachedChecklistModel acm : attachedChecklistModels) {
            int pendingAnswerCount = getPendingAnswerCount(acm);

            String status = acm.getStatus();
            String remoteStatus = acm.getRemoteStatus();
            Log.d(Config.TAG, acm.toString() + " pending answers: " + pendingAnswerCount);
            //special handling for patrol tag invocation
            if ("PatrolTagInstance".equals(acm.getContainerType())) {
                // The digit test tells a server id stored by updateTagRemoteId apart from words
                // such as completed. Example: status "125" with no pending answers moves remote_id
                // 7 to 125, updates the model too and sends container_id 125; once the callback
                // sets status to completed, the test fails and the row is not sent again.
                if(pendingAnswerCount==0 && status.matches("\\d+")) {
                    switchRemoteId(acm.getRemoteId(), status);
                    acm.setRemoteId(Integer.parseInt(status));
                    completeOnServer(acm);
                }
            } else {
                // Other rows are sent only when the local status is completed, nothing is pending
                // and the server has not yet confirmed; until a PUT succeeds, every pass sends the
                // row again.
                if (pendingAnswerCount == 0 && "completed".equals(status) && !"completedOnServer".equals(remoteStatus)) {
                    Log.d(Config.TAG, acm.getContainerType() + " attached checklist RemoteId: " + acm.getRemoteId() + " is completed, updating the server");
                    completeOnServer(acm);
                }
            }

            // Deletion needs both local completion and server confirmation, which for patrol tag
            // rows holds only after the PUT callback has rewritten status to completed.
            if ("completed".equals(status) && "completedOnServer".equals(remoteStatus)) {
                Log.d(Config.TAG, acm.getContainerType() + " attached checklist RemoteId: " + acm.getRemoteId() + " is complete on server, deleting");
                deleteOne(acm);
            }
        }
    }

    /**
     * Removes the row keyed by remote_id and container_type; after a switchRemoteId this is the
     * new id, which is the one the model holds.
     */
    private void deleteOne(AttachedChecklistModel acm) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "remote_id = ? AND container_type = ?";
        String[] whereArgs = {String.valueOf(acm.getRemoteId()), String.valueOf(acm.getContainerType())};
        db.delete("attached_checklist", where, whereArgs);
        db.close();
    }

    /**
     * Sends the row's fields as body parameters of an authorised PUT and returns at once, with
     * container_id taken from the model's remote_id. The outcome arrives in the listener, so
     * process moves on to the next row without waiting.
     */
    private void completeOnServer(final AttachedChecklistModel acm) {
        Log.d(Config.TAG, acm.toString());

        //attempt to set the complete status on server
        AndroidNetworking.put(Config.BASE_URL + "api/v2/attached-checklist")
                .addBodyParameter("status_id", "4")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("container_id", String.valueOf(acm.getRemoteId()))
                .addBodyParameter("container_type", acm.getContainerType())
                .addBodyParameter("checklist_slug", acm.getChecklistSlug())
                .addBodyParameter("send_to", acm.getSendTo())
                .addBodyParameter("staff_id", String.valueOf(acm.getStaffId()))
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    // Only a success marks the row; after a failure process sends it again.
                    @Override
                    public void onResponse(JSONObject response) {
                        markCompletedOnServer(acm);
                    }

                    @Override
                    public void onError(ANError error) {
                        // The error is only passed to Util.resolveANError, and the row keeps its
                        // current statuses.
                        Util.resolveANError(error, "PUT", Config.BASE_URL + "api/v2/attached-checklist");
                    }
                });
    }

}
