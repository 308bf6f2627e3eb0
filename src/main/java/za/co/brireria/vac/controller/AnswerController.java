/*
 * Keeps question answers in a local SQLite table named answer and uploads them to the portal
 * server. The insert and update methods write answer rows, and the query methods read rows per
 * container type, joined to the container tables to get each container's server id. process()
 * collects the pending rows and resolves server ids for patrol tag answers. It then hands each
 * complete, unsent answer to createAttachOnServer, which sends a multipart request with the
 * answer's files. When the server replies with an id, that method deletes the sent files, stores
 * the id, and removes the local row. Most methods open a database connection and close it before
 * they return.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.model.PatrolInstanceTag;

/**
 * Database access goes through the inherited getWritableDatabase and getReadableDatabase. The
 * mContext used for network checks, broadcasts and the patrol tag controller is also inherited.
 */
public class AnswerController extends InstacomDB
{
    private static final int MAX_RETRIES = 3;

    public AnswerController(Context context)
    {
        super(context);
    }

    /**
     * Copies every model field except id into a new row and returns the row id from
     * SQLiteDatabase.insert, which is -1 if the insert fails. A row stored with remote_id 0 is
     * what the unprocessed queries later pick up for upload.
     */
    public long create(AnswerModel answerModel)
    {
        ContentValues values = new ContentValues();
        values.put("created_date", answerModel.getCreatedDate());
        values.put("gps_lat", answerModel.getGpsLat());
        values.put("gps_long", answerModel.getGpsLong());
        values.put("question_id", answerModel.getQuestionId());
        values.put("container_type", answerModel.getContainerType());
        values.put("container_id", answerModel.getContainerId());
        values.put("response", answerModel.getResponse());
        values.put("modified", answerModel.getModified());
        values.put("readonly", answerModel.getReadonly());
        values.put("meta_data", answerModel.getMetaData());
        values.put("file_list", answerModel.getFileList());
        values.put("status", answerModel.getStatus());
        values.put("question_order", answerModel.getQuestionOrder());
        values.put("remote_id", answerModel.getRemoteId());

        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        long createdId = db.insert("answer", null, values);
        db.close(); // Closing database connection

        return createdId;
    }

    /**
     * Reads every answer row regardless of status or remote_id. Fields that are not read here,
     * such as the modified flag and the remote container id, keep whatever defaults AnswerModel
     * gives them.
     */
    public List<AnswerModel> getAll()
    {
        List<AnswerModel> recordsList = new ArrayList<>();
        String sql = "SELECT * FROM answer";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // On an empty table moveToFirst returns false, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                AnswerModel answerModel = new AnswerModel();
                answerModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                answerModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                answerModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                answerModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                answerModel.setContainerType(cursor.getString(cursor.getColumnIndex("container_type")));
                answerModel.setContainerId(cursor.getInt(cursor.getColumnIndex("container_id")));
                answerModel.setQuestionId(cursor.getInt(cursor.getColumnIndex("question_id")));
                answerModel.setResponse(cursor.getString(cursor.getColumnIndex("response")));
                answerModel.setReadonly(cursor.getInt(cursor.getColumnIndex("readonly")));
                answerModel.setFileList(cursor.getString(cursor.getColumnIndex("file_list")));
                answerModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
                answerModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                answerModel.setQuestionOrder(cursor.getInt(cursor.getColumnIndex("question_order")));
                answerModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                recordsList.add(answerModel);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return recordsList;
    }

    /**
     * Get all of the checklist answers where remote_id == 0
     *
     * @return
     */
    public List<AnswerModel> getChecklistUnprocessed()
    {
        List<AnswerModel> recordsList = new ArrayList<>();
        // The LEFT JOIN keeps answers whose checklist_instance row is missing, with
        // remote_container_id NULL. The alias lets the loop below read the container's server id
        // under one name, the same name the incident and attached queries use.
        String sql = "SELECT a.*,ci.remote_id as remote_container_id";
        sql += " FROM answer a ";
        sql += " LEFT JOIN checklist_instance ci ";
        sql += " ON a.container_id= ci.id";
        // Only answers never accepted by the server, marked by remote_id 0, are returned; a
        // successful upload sets it to the server id.
        sql += " WHERE a.remote_id= 0";
        sql += " AND a.container_type = 'Checklist'";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                AnswerModel answerModel = new AnswerModel();
                answerModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                answerModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                answerModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                answerModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                answerModel.setContainerType(cursor.getString(cursor.getColumnIndex("container_type")));
                answerModel.setContainerId(cursor.getInt(cursor.getColumnIndex("container_id")));
                // This holds the checklist instance's server id and not the local container id;
                // process() uploads only when this value is above 0.
                answerModel.setRemoteContainerId(cursor.getInt(cursor.getColumnIndex("remote_container_id")));
                answerModel.setQuestionId(cursor.getInt(cursor.getColumnIndex("question_id")));
                answerModel.setResponse(cursor.getString(cursor.getColumnIndex("response")));
                answerModel.setFileList(cursor.getString(cursor.getColumnIndex("file_list")));
                answerModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
                answerModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                answerModel.setQuestionOrder(cursor.getInt(cursor.getColumnIndex("question_order")));
                answerModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                recordsList.add(answerModel);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return recordsList;
    }

    /**
     * Same as the checklist query, but the container's server id comes from the incident table for
     * answers whose container_type is Incident.
     */
    private List<AnswerModel> getIncidentUnprocessed()
    {
        List<AnswerModel> recordsList = new ArrayList<>();
        String sql = "SELECT a.*,i.remote_id as remote_container_id";
        sql += " FROM answer a ";
        sql += " LEFT JOIN incident i ";
        // An incident that has no server id yet leaves remote_container_id without a positive
        // value, which makes process() skip its answers until the incident itself has been
        // uploaded.
        sql += " ON a.container_id= i.id";
        sql += " WHERE a.remote_id= 0";
        sql += " AND a.container_type='Incident'";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                AnswerModel answerModel = new AnswerModel();
                answerModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                answerModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                answerModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                answerModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                answerModel.setContainerType(cursor.getString(cursor.getColumnIndex("container_type")));
                answerModel.setContainerId(cursor.getInt(cursor.getColumnIndex("container_id")));
                answerModel.setRemoteContainerId(cursor.getInt(cursor.getColumnIndex("remote_container_id")));
                answerModel.setQuestionId(cursor.getInt(cursor.getColumnIndex("question_id")));
                answerModel.setResponse(cursor.getString(cursor.getColumnIndex("response")));
                answerModel.setFileList(cursor.getString(cursor.getColumnIndex("file_list")));
                answerModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
                answerModel.setQuestionOrder(cursor.getInt(cursor.getColumnIndex("question_order")));
                answerModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                answerModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                recordsList.add(answerModel);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return recordsList;
    }

    /**
     * Returns answers attached to the five container types listed below. For these types the local
     * container_id is aliased as remote_container_id, because there is no join to a container
     * table.
     */
    public List<AnswerModel> getAttachedUnprocessed()
    {
        List<AnswerModel> recordsList = new ArrayList<>();
        String sql = "SELECT a.*, a.container_id as remote_container_id";
        sql += " FROM answer a ";
        // This query does not filter on remote_id, so it returns rows of these types whatever
        // their remote_id. process() skips any row whose remote_id is not 0 before uploading.
        sql += " WHERE a.container_type='VACin' ";
        sql += " OR a.container_type='VACout'";
        sql += " OR a.container_type='PatrolTagInstance'";
        sql += " OR a.container_type='PACin'";
        sql += " OR a.container_type='PACout'";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                AnswerModel answerModel = new AnswerModel();
                answerModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                answerModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                answerModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                answerModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                answerModel.setContainerType(cursor.getString(cursor.getColumnIndex("container_type")));
                answerModel.setContainerId(cursor.getInt(cursor.getColumnIndex("container_id")));
                // For PatrolTagInstance rows process() overwrites this value with a resolved
                // server id. The other four types are uploaded with the value read here.
                answerModel.setRemoteContainerId(cursor.getInt(cursor.getColumnIndex("remote_container_id")));
                answerModel.setQuestionId(cursor.getInt(cursor.getColumnIndex("question_id")));
                answerModel.setResponse(cursor.getString(cursor.getColumnIndex("response")));
                answerModel.setFileList(cursor.getString(cursor.getColumnIndex("file_list")));
                answerModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
                answerModel.setQuestionOrder(cursor.getInt(cursor.getColumnIndex("question_order")));
                answerModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                answerModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                recordsList.add(answerModel);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return recordsList;
    }

    /**
     * Check if answer already exists.
     *
     * @param containerId
     * @param containerType
     * @param questionId
     * @param questionOrder
     * @return
     */
    public AnswerModel getAnswer(long containerId, String containerType, int questionId, int questionOrder)
    {
        // Looks up at most one answer by the full key of container id, container type, question id
        // and question order. If several rows match, only the first is used.
        String sql = "SELECT a.* ";
        sql += " FROM answer a ";
        sql += " WHERE a.container_id= ?";
        sql += " AND a.container_type= ?";
        sql += " AND a.question_id= ?";
        sql += " AND a.question_order= ?";

        // The SQL text is logged at error level every time this method is called.
        Log.e(Config.TAG, sql);

        SQLiteDatabase db = this.getWritableDatabase();
        // All four values are bound as string arguments. For example, containerId 12, type
        // Checklist, question 5 and order 0 become {"12","Checklist","5","0"}, so no value is
        // spliced into the SQL.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(containerId), containerType, String.valueOf(questionId), String.valueOf(questionOrder)});

        // Callers tell the not-found case apart by checking getId() == -1, not by checking for
        // null.
        AnswerModel answerModel = new AnswerModel();
        if (cursor.moveToFirst()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, unlike
            // getColumnIndex in the other readers, which returns -1.
            answerModel.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            answerModel.setCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("created_date")));
            answerModel.setGpsLat(cursor.getDouble(cursor.getColumnIndexOrThrow("gps_lat")));
            answerModel.setGpsLong(cursor.getDouble(cursor.getColumnIndexOrThrow("gps_long")));
            answerModel.setContainerType(cursor.getString(cursor.getColumnIndexOrThrow("container_type")));
            answerModel.setContainerId(cursor.getInt(cursor.getColumnIndexOrThrow("container_id")));
            answerModel.setQuestionId(cursor.getInt(cursor.getColumnIndexOrThrow("question_id")));
            answerModel.setResponse(cursor.getString(cursor.getColumnIndexOrThrow("response")));
            answerModel.setFileList(cursor.getString(cursor.getColumnIndexOrThrow("file_list")));
            answerModel.setMetaData(cursor.getString(cursor.getColumnIndexOrThrow("meta_data")));
            answerModel.setQuestionOrder(cursor.getInt(cursor.getColumnIndexOrThrow("question_order")));
            answerModel.setRemoteId(cursor.getInt(cursor.getColumnIndexOrThrow("remote_id")));
            answerModel.setReadonly(cursor.getInt(cursor.getColumnIndexOrThrow("readonly")));
            answerModel.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
        } else {
            // No results.
            answerModel.setId(-1);
        }

        cursor.close();

        return answerModel;
    }

    /**
     * Overwrites the date, response, file list and GPS fields of one row and returns true only if
     * a row with that id was changed. answerId is unboxed by Long.toString, so a null id throws a
     * NullPointerException. A null Double is stored as SQL NULL.
     */
    public boolean updateResponse(String date, Long answerId, String response, String fileList, Double gpsLat, Double gpsLong)
    {
        ContentValues values = new ContentValues();
        values.put("created_date", date);
        values.put("response", response);
        values.put("file_list", fileList);
        values.put("gps_lat", gpsLat);
        values.put("gps_long", gpsLong);

        String where = "id = ?";
        String[] whereArgs = {Long.toString(answerId)};
        SQLiteDatabase db = this.getWritableDatabase();
        boolean updateSuccessful = db.update("answer", values, where, whereArgs) > 0;
        db.close();
        return updateSuccessful;
    }

    /**
     * Sets readonly to 1 for one row and returns true only if that id existed.
     */
    public boolean setReadonly(Long answerId)
    {
        ContentValues values = new ContentValues();
        values.put("readonly", 1);

        String where = "id = ?";
        String[] whereArgs = {Long.toString(answerId)};
        SQLiteDatabase db = this.getWritableDatabase();
        boolean updateSuccessful = db.update("answer", values, where, whereArgs) > 0;
        db.close();
        return updateSuccessful;
    }

    /**
     * Replaces the row's file_list. That string is later parsed by createAttachOnServer as
     * comma-separated entries, each either type:path or a bare path.
     */
    public boolean updateFileList(Long answerId, String fileList)
    {
        ContentValues values = new ContentValues();
        values.put("file_list", fileList);

        String where = "id = ?";
        String[] whereArgs = {Long.toString(answerId)};
        SQLiteDatabase db = this.getWritableDatabase();
        boolean updateSuccessful = db.update("answer", values, where, whereArgs) > 0;
        db.close();
        return updateSuccessful;
    }

    /**
     * Mark all answers of the given container as complete.
     *
     * @param container
     * @param containerId
     */
    public boolean markComplete(String container, long containerId)
    {
        // Every answer of the container gets status Complete, which process() requires before it
        // uploads anything. The method returns false when the container has no answers.
        ContentValues values = new ContentValues();
        values.put("status", "Complete");

        String where = "container_type = ? AND container_id = ?";
        String[] whereArgs = new String[]{container, String.valueOf(containerId)};
        SQLiteDatabase db = this.getWritableDatabase();

        int dbUpdates = db.update("answer", values, where, whereArgs);
        boolean updateSuccessful = dbUpdates > 0;
        db.close();

        if (Config.DEBUG) {
            // dbUpdates is the number of rows changed, for example 4 for a checklist with four
            // answers.
            Log.d(Config.TAG, "Container Type: " + container
                    + " Container ID: " + containerId
                    + " Mark as complete. success: " + dbUpdates);
        }

        return updateSuccessful;
    }

    /**
     * Stores the remote_id of the answer after successfully sending it to the portal server.
     *
     * @param answerModel
     * @param remoteId    value returned from the server when submitting answer
     * @return
     */
    private boolean updateRemoteId(AnswerModel answerModel, int remoteId)
    {
        // Called only from the upload success callback, with the id the server returned. It
        // changes the row whose id matches the model's local id.
        ContentValues values = new ContentValues();
        values.put("remote_id", remoteId);

        String where = "id = ?";
        String[] whereArgs = {Integer.toString(answerModel.getId())};
        SQLiteDatabase db = this.getWritableDatabase();
        boolean updateSuccessful = db.update("answer", values, where, whereArgs) > 0;
        db.close();
        return updateSuccessful;
    }

    /**
     * Delete single row
     *
     * @param id
     */
    public void deleteOne(long id)
    {
        // The id is written into the WHERE clause as a quoted literal, so deleteOne(7) runs the
        // clause id ='7'.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("answer", "id =" + "\'" + id + "\'", null);
        db.close();
    }

    /**
     * Get the number of answers yet to be submitted to the server.
     *
     * @return
     */
    public int getPendingCount()
    {
        // Counts every row in the answer table, whatever its status or remote_id. Rows are removed
        // only after a successful upload, so the count is the number of rows still stored locally.
        String countQuery = "SELECT  * FROM answer";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

    /**
     * Get the number of answers of a patrol tag instance yet to be submitted to the server.
     *
     * @return
     */
    public int getPatrolPendingCount(int id)
    {
        // Counts the rows of one patrol tag instance by local container_id. The int id is appended
        // directly into the query text.
        String countQuery = "SELECT  * FROM answer";
        countQuery += " WHERE container_type='PatrolTagInstance'";
        countQuery += " AND container_id=" + id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

    /**
     * Process answers that have not been uploaded yet (ie. whos remote_id is still 0) and upload to portal. If successful change remote_id to the value that was returned from server
     */
    public void process()
    {
        // Gathers checklist, incident and attached answers into one list, in that order. The list
        // returned by getChecklistUnprocessed is modified in place by addAll.
        List<AnswerModel> answers = getChecklistUnprocessed();
        answers.addAll(getIncidentUnprocessed());
        answers.addAll(getAttachedUnprocessed());

        PatrolInstanceTagController patrolInstanceTagController = new PatrolInstanceTagController(mContext);

        for (AnswerModel answer : answers) {

            if (Config.DEBUG) {
                Log.d(Config.TAG, answer.toString());
            }

            // For patrol tag answers the local container id read by the query is not a server id.
            // The value is reset to 0 so the answer is sent only if a patrol tag record with a
            // server id is found.
            if (answer.getContainerType().equals("PatrolTagInstance")) {
                answer.setRemoteContainerId(0);
                // first try unordered list
                PatrolInstanceTag patrolInstanceTag = patrolInstanceTagController.getOneUnordered(answer.getContainerId());
                Log.i(Config.TAG, "Unordered - PatrolInstanceTag ID: " + patrolInstanceTag.getPatrolInstanceId() + " Remote ID: " + patrolInstanceTag.getRemoteId() + " Container ID: " + patrolInstanceTag.getId() + "Answer ID: " + answer.getContainerId());
                // A returned id of -1 means no matching tag. A remote id of 0 means the tag itself
                // has not reached the server yet.
                if (patrolInstanceTag.getId() != -1 && patrolInstanceTag.getRemoteId() > 0) {
                    answer.setRemoteContainerId(patrolInstanceTag.getRemoteId());
                    answer.setContainerType("PatrolTagInstance");
                }

                // now try ordered list
                PatrolInstanceTag patrolInstanceTagOrdered = patrolInstanceTagController.getOne(answer.getContainerId());
                Log.i(Config.TAG, "Ordered - PatrolInstanceTag ID: " + patrolInstanceTagOrdered.getPatrolInstanceId() + " Remote ID: " + patrolInstanceTagOrdered.getRemoteId() + " Container ID: " + patrolInstanceTag.getId() + "Answer ID: " + answer.getContainerId());
                if (patrolInstanceTagOrdered.getId() != -1 && patrolInstanceTagOrdered.getRemoteId() > 0) {
                    answer.setRemoteContainerId(patrolInstanceTagOrdered.getRemoteId());
                    answer.setContainerType("PatrolTagInstance");
                }
            }

            // Only upload answers not sent yet, whose container is known on the server and that are complete.
            if (answer.getRemoteId() == 0 && answer.getRemoteContainerId() > 0 && answer.getStatus().equals("Complete")) {
                Log.d(Config.TAG, "Sending Answer: " + answer.getId() + " to portal server: " + answer.getRemoteContainerId());
                // The upload is asynchronous and the loop does not wait for it. remote_id is only
                // written in the response callback, so the local row keeps remote_id 0 until the
                // reply arrives.
                this.createAttachOnServer(answer);
            }
        }

    }

    /**
     * Posts the answer to the server.
     * When answer is uploaded successfully change the remote_id
     * to the new id that is returned from the server.
     *
     * @param answer
     */
    public void createAttachOnServer(final AnswerModel answer)
    {
        // Without a network the method returns at once and leaves the row as it is, so a later
        // process() call picks it up again.
        if (!Util.isNetworkAvailable(mContext)) {
            Log.w(Config.TAG, "AC - No network connection.");
            return;
        }

        // Files are sorted into one list per multipart field by the type prefix of each file_list
        // entry.
        final ArrayList<File> attachedPhotos = new ArrayList<>();
        final ArrayList<File> driversLicensePhoto = new ArrayList<>();
        final ArrayList<File> voiceNote = new ArrayList<>();
        final ArrayList<File> photos = new ArrayList<>();
        final ArrayList<File> signature = new ArrayList<>();
        final ArrayList<File> overlays = new ArrayList<>();

        // A null file list throws at the contains call. An empty string becomes a single empty
        // entry, which matches no existing file and adds no attachments.
        String fileList = answer.getFileList();
        String[] files;
        if (fileList.contains(",")) {
            files = fileList.split(",");
        } else {
            files = new String[]{fileList};
        }

        long fileSize = 0;
        for (String file : files) {
            // An entry such as photo:/sdcard/a.jpg splits into the type photo and the path
            // /sdcard/a.jpg. An entry whose path itself contains a colon splits into more than two
            // parts, which leaves the path empty and the file skipped.
            if (file.contains(":")) {
                String[] fileDetails = file.split(":");
                String type = fileDetails[0];
                String path = "";
                if (fileDetails.length == 2) {
                    path = fileDetails[1];
                }

                File upload = new File(path);
                // Only files that still exist are attached and counted, so entries for deleted
                // files drop out without an error.
                if (upload.exists()) {
                    switch (type) {
                        case "driver_photo":
                            driversLicensePhoto.add(upload);
                            fileSize += upload.length();
                            break;
                        case "attached_images":
                            attachedPhotos.add(upload);
                            fileSize += upload.length();
                            break;
                        case "voice_note":
                            voiceNote.add(upload);
                            fileSize += upload.length();
                            break;
                        case "photo":
                            photos.add(upload);
                            fileSize += upload.length();
                            break;
                        case "signature":
                            signature.add(upload);
                            fileSize += upload.length();
                            break;
                        case "overlay_image":
                            overlays.add(upload);
                            fileSize += upload.length();
                            break;
                        // An entry whose type is not listed is ignored, even when its file exists.
                        default:
                            break;
                    }
                }
            } else {
                // Entries without a type are sent as attached images.
                File upload = new File(file);
                if (upload.exists()) {
                    attachedPhotos.add(upload);
                    fileSize += upload.length();
                }
            }
        }

        Log.d(Config.TAG, " FILE Size: " + fileSize);
        // Integer division truncates twice. 15,728,639 bytes gives 15359 KB and 14 MB, so it is
        // sent; 15,728,640 bytes gives 15360 KB and 15 MB, so it is refused.
        long fileSizeInKB = fileSize / 1024;
        long fileSizeInMB = fileSizeInKB / 1024;
        Log.d(Config.TAG, " FILE fileSizeInMB: " + fileSizeInMB);
        // A refused answer stays in the table with remote_id 0, so every later process() call logs
        // the same refusal again.
        if (fileSizeInMB < 15) {

            if (Config.DEBUG) {
                Log.d(Config.TAG, "UPLOADING Answer: " + answer);
            }

            // container_id is sent as the server id resolved earlier, not the local one. A null
            // meta_data is sent as an empty string, and file fields whose list is empty add no
            // parts.
            AndroidNetworking.upload(Config.BASE_URL + "api/answer.json")
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .addMultipartParameter("created_date", answer.getCreatedDate())
                    .addMultipartParameter("gps_lat", String.valueOf(answer.getGpsLat()))
                    .addMultipartParameter("gps_long", String.valueOf(answer.getGpsLong()))
                    .addMultipartParameter("container_type", answer.getContainerType())
                    .addMultipartParameter("container_id", String.valueOf(answer.getRemoteContainerId()))
                    .addMultipartParameter("question_id", String.valueOf(answer.getQuestionId()))
                    .addMultipartParameter("response", answer.getResponse())
                    .addMultipartParameter("meta_data", answer.getMetaData() == null ? "" : answer.getMetaData())
                    .addMultipartParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                    .addMultipartParameter("language_code", Config.LANGUAGE_CODE)
                    .addMultipartParameter("imei", Config.IMEI)
                    .addMultipartFileList("attached_images[]", attachedPhotos, "image/jpeg")
                    .addMultipartFileList("driver_photo", driversLicensePhoto, "image/jpeg")
                    .addMultipartFileList("photo[]", photos, "image/jpeg")
                    .addMultipartFileList("signature", signature, "image/png")
                    .addMultipartFileList("overlay_image", overlays, "image/png")
                    .addMultipartFileList("voice_note[]", voiceNote, "application/octet-stream")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            try {
                                // If the reply has no integer id, getInt throws JSONException
                                // before anything is deleted. The files and the row then stay in
                                // place for another attempt.
                                int remoteId = response.getInt("id");
                                // The attachment files are deleted before the row is updated. If
                                // updateRemoteId then fails, the row stays eligible for upload,
                                // but its files are gone and a later upload skips them.
                                Util.deleteFileList(attachedPhotos);
                                Util.deleteFileList(driversLicensePhoto);
                                Util.deleteFileList(voiceNote);
                                Util.deleteFileList(photos);
                                Util.deleteFileList(signature);
                                Util.deleteFileList(overlays);

                                // When Config.DEVICE_POLLUTES_DCIM is set, the file that
                                // Util.getLastFromDCIM names is deleted. A media scanner broadcast
                                // for its URI then lets the gallery index drop the deleted file.
                                if (Config.DEVICE_POLLUTES_DCIM) {
                                    Log.d(Config.TAG, "This device is polluting DCIM");
                                    String deleteFile = Util.getLastFromDCIM();
                                    File deleteMe = new File(deleteFile);
                                    Uri deletePhotoUri = Uri.fromFile(deleteMe);
                                    if (deleteMe.delete()) {
                                        Log.d(Config.TAG, deleteMe.getAbsolutePath() + " DELETED");
                                        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, deletePhotoUri));
                                    }
                                }

                                // The server id is written first and the row is deleted only if
                                // that write succeeded. A row whose write failed keeps its local
                                // record.
                                if (updateRemoteId(answer, remoteId)) {
                                    Log.i(Config.TAG, "Answer: " + answer.getId() + " updated with remoteId: " + remoteId + " deleting from local DB");
                                    deleteOne(answer.getId());
                                } else {
                                    Log.e(Config.TAG, "Answer: " + answer.getId() + " NOT updated with remoteIds");
                                }

                            } catch (JSONException je) {
                                Log.e(Config.TAG, "Exception occurred: " + je.getMessage());
                                Util.logToFile("ERROR - ", "Invalid JSON - AnswerController - createOnServer");
                            }
                        }

                        @Override
                        public void onError(ANError error)
                        {
                            // On a failed request nothing local changes, so the answer is tried
                            // again on the next process() call.
                            Util.resolveANError(error, "POST", Config.BASE_URL + "api/answer.json");
                        }
                    });
        } else {
            Log.e(Config.TAG, "Not submitting answer, attachments greater than 15mb");
        }
    }
}
