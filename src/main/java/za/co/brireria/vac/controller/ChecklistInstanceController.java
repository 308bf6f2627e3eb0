/*
 * Keeps checklist instances in the local SQLite table checklist_instance and syncs them with the
 * portal server. The create, read and update methods each open the inherited database, run one
 * statement and close it again. process() walks every row and uses remote_id, status and
 * remote_status to choose a step: send the row, complete or cancel it remotely, map it into its
 * group, or delete it locally. The network callbacks write back remote_id, remote_slug or
 * remote_status, so each later process() call moves a row one stage further. Local status values
 * are 'In Progress', 'Saved', 'Cancelled' and 'completed'; remote_status moves through
 * 'createdOnServer', 'completedOnServer', 'cancelledOnServer' and 'groupUpdatedOnServer'.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.ChecklistGroupInstanceModel;
import za.co.brireria.vac.model.ChecklistInstanceModel;

/**
 * Gets its database handles from InstacomDB; every method opens its own handle and closes it
 * before returning.
 */
public class ChecklistInstanceController extends InstacomDB {
    /**
     * Kept so that process() and updateGroupInstance can open a ChecklistGroupInstanceController
     * on the same Context.
     */
    private Context context = null;

    public ChecklistInstanceController(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inserts a new row and returns the new row id, or -1 if SQLiteDatabase.insert fails. Columns
     * not put here are left to the table's defaults: remote_id, remote_slug, remote_status,
     * current_question and end_time. process() treats a remote_id of 0 as not yet sent to the
     * server.
     */
    public long create(ChecklistInstanceModel checklistInstanceModel) {
        ContentValues values = new ContentValues();

        values.put("checklist_group_id", checklistInstanceModel.getChecklistGroupInstanceId());
        values.put("layout", checklistInstanceModel.getLayout());
        values.put("created_date", checklistInstanceModel.getCreatedDate());
        values.put("checklist_id", checklistInstanceModel.getChecklistId());
        values.put("checklist_slug", checklistInstanceModel.getChecklistSlug());
        values.put("name", checklistInstanceModel.getName());
        values.put("questions", checklistInstanceModel.getQuestions());
        values.put("subject", checklistInstanceModel.getSubject());
        values.put("gps_lat", checklistInstanceModel.getGpsLat());
        values.put("gps_long", checklistInstanceModel.getGpsLong());
        values.put("num_questions", checklistInstanceModel.getNumQuestions());
        values.put("status", checklistInstanceModel.getStatus());
        values.put("send_to", checklistInstanceModel.getSendTo());
        values.put("meta_data", checklistInstanceModel.getMeta());
        values.put("staff_id", checklistInstanceModel.getStaffId());
        // Every new row starts with a zeroed error_count.
        values.put("error_count", 0);

        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        long created = db.insert("checklist_instance", null, values);

        // The handle is closed straight after the insert, so callers hold no open database between
        // calls.
        db.close();

        return created;
    }

    /**
     * The id is a long concatenated into the SQL, so no quoting is needed. Only the first matching
     * row is mapped into the model.
     */
    public ChecklistInstanceModel readOne(long checklistInstanceId) {
        String selectQuery = "SELECT * FROM checklist_instance WHERE id = " + checklistInstanceId;

        // The query only reads, even though it opens a writable handle.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        ChecklistInstanceModel checklistInstanceModel = new ChecklistInstanceModel();
        if (cursor.moveToFirst()) {

            checklistInstanceModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
            checklistInstanceModel.setChecklistGroupInstanceId(cursor.getInt(cursor.getColumnIndex("checklist_group_id")));
            checklistInstanceModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));

            checklistInstanceModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            checklistInstanceModel.setLayout(cursor.getString(cursor.getColumnIndex("layout")));
            checklistInstanceModel.setChecklistId(cursor.getInt(cursor.getColumnIndex("checklist_id")));
            checklistInstanceModel.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
            checklistInstanceModel.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
            checklistInstanceModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            checklistInstanceModel.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
            checklistInstanceModel.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
            checklistInstanceModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
            checklistInstanceModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
            checklistInstanceModel.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
            checklistInstanceModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            checklistInstanceModel.setSendTo(cursor.getString(cursor.getColumnIndex("send_to")));
            checklistInstanceModel.setCurrentQuestion(cursor.getInt(cursor.getColumnIndex("current_question")));
            checklistInstanceModel.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));

            checklistInstanceModel.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
            checklistInstanceModel.setMeta(cursor.getString(cursor.getColumnIndex("meta_data")));
            checklistInstanceModel.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));


        } else {
            // No matching row gives an empty model with id -1 instead of null, so callers must
            // check getId() before using any other field.
            checklistInstanceModel.setId(-1L);
        }

        // The cursor is closed before the database; the returned model holds plain copies of the
        // column values and needs neither.
        cursor.close();
        db.close();
        return checklistInstanceModel;
    }

    /**
     * Maps every row the same way readOne does. An empty table yields an empty list, never null.
     * process() depends on this snapshot.
     */
    public List<ChecklistInstanceModel> getAll() {
        List<ChecklistInstanceModel> recordsList = new ArrayList<>();

        String selectQuery = "SELECT * FROM checklist_instance";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst() is false on an empty cursor, so the do/while body never runs on a row that
        // does not exist.
        if (cursor.moveToFirst()) {
            do {
                ChecklistInstanceModel checklistInstanceModel = new ChecklistInstanceModel();
                checklistInstanceModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                checklistInstanceModel.setChecklistGroupInstanceId(cursor.getInt(cursor.getColumnIndex("checklist_group_id")));
                checklistInstanceModel.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                checklistInstanceModel.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                checklistInstanceModel.setLayout(cursor.getString(cursor.getColumnIndex("layout")));

                checklistInstanceModel.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
                checklistInstanceModel.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
                checklistInstanceModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                checklistInstanceModel.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
                checklistInstanceModel.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                checklistInstanceModel.setChecklistId(cursor.getInt(cursor.getColumnIndex("checklist_id")));
                checklistInstanceModel.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                checklistInstanceModel.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                checklistInstanceModel.setCurrentQuestion(cursor.getInt(cursor.getColumnIndex("current_question")));
                checklistInstanceModel.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));

                checklistInstanceModel.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                checklistInstanceModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                checklistInstanceModel.setSendTo(cursor.getString(cursor.getColumnIndex("send_to")));

                checklistInstanceModel.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
                checklistInstanceModel.setMeta(cursor.getString(cursor.getColumnIndex("meta_data")));
                checklistInstanceModel.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
                recordsList.add(checklistInstanceModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Returns only rows whose status is exactly 'Saved' or 'In Progress', the values written by
     * markPaused and updateProgress. 'Cancelled' and 'completed' rows are left out.
     */
    public List<ChecklistInstanceModel> getSaved() {
        List<ChecklistInstanceModel> recordsList = new ArrayList<>();

        // The match is exact and case-sensitive, so a status written with different casing would
        // not be listed.
        String selectQuery = "SELECT * FROM checklist_instance WHERE status = 'Saved' OR status = 'In Progress'";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ChecklistInstanceModel checklistInstance = new ChecklistInstanceModel();
                checklistInstance.setId(cursor.getInt(cursor.getColumnIndex("id")));
                checklistInstance.setChecklistGroupInstanceId(cursor.getInt(cursor.getColumnIndex("checklist_group_id")));
                checklistInstance.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                checklistInstance.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                checklistInstance.setLayout(cursor.getString(cursor.getColumnIndex("layout")));

                checklistInstance.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
                checklistInstance.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
                checklistInstance.setName(cursor.getString(cursor.getColumnIndex("name")));
                checklistInstance.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
                checklistInstance.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                checklistInstance.setChecklistId(cursor.getInt(cursor.getColumnIndex("checklist_id")));
                checklistInstance.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                checklistInstance.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                checklistInstance.setCurrentQuestion(cursor.getInt(cursor.getColumnIndex("current_question")));
                checklistInstance.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));

                checklistInstance.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                checklistInstance.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                checklistInstance.setSendTo(cursor.getString(cursor.getColumnIndex("send_to")));

                checklistInstance.setRemoteStatus(cursor.getString(cursor.getColumnIndex("remote_status")));
                checklistInstance.setMeta(cursor.getString(cursor.getColumnIndex("meta_data")));
                checklistInstance.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));

                recordsList.add(checklistInstance);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Records where the user stopped and sets status to 'Saved', which makes getSaved() return the
     * row. num_questions and end_time are left as they were.
     */
    public void markPaused(ChecklistInstanceModel checklistInstance) {

        ContentValues values = new ContentValues();
        values.put("current_question", checklistInstance.getCurrentQuestion());
        values.put("status", "Saved");

        String where = "id = ?";
        String whereArgs[] = {Long.toString(checklistInstance.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_instance", values, where, whereArgs);
        db.close();

    }

    /**
     * Stores end_time and current_question and sets status 'Cancelled'. The next process() call
     * then reports the cancel to the server and later deletes the row.
     */
    public void markCancelled(ChecklistInstanceModel checklistInstance) {

        ContentValues values = new ContentValues();
        values.put("end_time", checklistInstance.getEndTime());
        values.put("current_question", checklistInstance.getCurrentQuestion());
        values.put("status", "Cancelled");

        String where = "id = ?";
        String whereArgs[] = {Long.toString(checklistInstance.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_instance", values, where, whereArgs);
        db.close();

    }

    /**
     * Writes current_question and num_questions and sets status 'In Progress'. process() later
     * cancels such a row if it is still in progress more than 24 hours after creation.
     */
    public void updateProgress(ChecklistInstanceModel checklistInstance) {

        ContentValues values = new ContentValues();
        values.put("current_question", checklistInstance.getCurrentQuestion());
        values.put("num_questions", checklistInstance.getNumQuestions());
        values.put("status", "In Progress");

        String where = "id = ?";
        String whereArgs[] = {Long.toString(checklistInstance.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_instance", values, where, whereArgs);
        db.close();

    }


    /**
     * Changes only the questions column; num_questions keeps its old value.
     */
    public void updateQuestions(ChecklistInstanceModel checklistInstance) {

        ContentValues values = new ContentValues();
        values.put("questions", checklistInstance.getQuestions());

        String where = "id = ?";
        String whereArgs[] = {Long.toString(checklistInstance.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_instance", values, where, whereArgs);
        db.close();

    }

    /**
     * Takes the row id as a String, which goes straight into the where argument. questions and
     * num_questions are written in one update, so the count stays in step with the text.
     */
    public void saveUpdatedQuestions(String instanceId, String questions, int questionCount) {

        ContentValues values = new ContentValues();
        values.put("questions", questions);
        values.put("num_questions", questionCount);

        String where = "id = ?";
        String whereArgs[] = {instanceId};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_instance", values, where, whereArgs);
        db.close();

    }

    /**
     * Sets status to lowercase 'completed', together with end_time and the recipients. process()
     * compares against this exact lowercase string before calling completeOnServer.
     */
    public void markCompleted(ChecklistInstanceModel checklistInstance, String sendTo) {

        ContentValues values = new ContentValues();
        values.put("end_time", checklistInstance.getEndTime());
        values.put("status", "completed");
        values.put("send_to", sendTo);

        String where = "id = ?";
        String whereArgs[] = {Long.toString(checklistInstance.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_instance", values, where, whereArgs);
        db.close();
    }

    /**
     * Writes only remote_status. It returns true when at least one row matched the id, and false
     * when the row no longer exists, for example after a deleteOne. The callbacks use the result
     * only for logging.
     */
    private boolean updateRemoteStatus(ChecklistInstanceModel checklistInstance, String status) {

        ContentValues values = new ContentValues();
        values.put("remote_status", status);

        String where = "id = ?";
        String whereArgs[] = {Long.toString(checklistInstance.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated = db.update("checklist_instance", values, where, whereArgs);
        db.close();

        // Say whether record updated or not
        return (rowsUpdated > 0);
    }

    /**
     * Counts answer rows for this instance with container_type 'Checklist' and remote_id 0,
     * meaning answers that have not yet received a server id. process() holds back completion and
     * deletion until this count reaches 0.
     */
    private int getPendingAnswerCount(ChecklistInstanceModel checklistInstanceModel) {

        // The numeric id is wrapped in quotes here, so SQLite compares it against container_id
        // under its affinity rules.
        String selectAnswersQuery = "SELECT  * FROM answer WHERE container_id = '" + checklistInstanceModel.getId() + "' AND container_type = 'Checklist' AND remote_id = 0";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectAnswersQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Counts every row in checklist_instance, whatever its status or remote_status.
     */
    public int getPendingCount() {

        String selectAnswersQuery = "SELECT  * FROM checklist_instance";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectAnswersQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Stores the server's instance id and slug and sets remote_status to 'createdOnServer' in a
     * single update. This lets a later process() pass complete the row or cancel it as stale.
     */
    private boolean updateRemoteIds(ChecklistInstanceModel checklistInstance, Integer instanceId, String slug) {

        ContentValues values = new ContentValues();
        values.put("remote_id", instanceId);
        values.put("remote_slug", slug);
        values.put("remote_status", "createdOnServer");

        String where = "id = ?";
        String whereArgs[] = {Long.toString(checklistInstance.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated = db.update("checklist_instance", values, where, whereArgs);
        db.close();

        // Say whether record updated or not
        return (rowsUpdated > 0);
    }

    /**
     * Removes the row by its local id. Any matching answer rows are not touched here.
     */
    private void deleteOne(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("checklist_instance", "id ='" + id + "'", null);
        db.close();
    }

    public void process() {

        // get all checklistInstances, if they have remote ids, call complete, otherwise send the checklistInstance to the server
        List<ChecklistInstanceModel> checklistInstances = this.getAll();
        // The list is a snapshot read at the start. Network callbacks finish later and update the
        // table, but not these model objects, so their effects show up only on the next process()
        // call.
        for (ChecklistInstanceModel cim : checklistInstances) {

            // Computed once per row before any branch. A delete below does not change this value
            // for later branches in the same pass.
            int pendingTags = getPendingAnswerCount(cim);
            long id = cim.getId();
            String status = cim.getStatus();
            String remoteStatus = cim.getRemoteStatus();
            String meta = cim.getMeta();
            long checklistGroupInstanceId = cim.getChecklistGroupInstanceId();

            Log.d(Config.TAG, "ChecklistInstance: " + id
                    + " checklistSlug: " + cim.getChecklistSlug()
                    + " remoteId:" + cim.getRemoteId()
                    + " remoteSlug: " + cim.getRemoteSlug()
                    + " numQs: " + cim.getNumQuestions()
                    + " currentQ: " + cim.getCurrentQuestion()
                    + " status: " + status
                    + " remoteStatus: " + remoteStatus
                    + " meta: " + meta);

            // To start with, send new checklistInstance onto the server
            if (cim.getRemoteId() == 0) {
                Log.d(Config.TAG, "Sending checklistInstance: " + id + " to portal server");
                // The POST is asynchronous. remote_id stays 0 until the response reaches
                // updateRemoteIds, so every call made before then sends the row again.
                createOnServer(cim);
            }

            Log.d(Config.TAG, "Checklist Pending answers: " + pendingTags);

            // Complete checklistInstances on the portal server
            if (cim.getRemoteId() > 0 && pendingTags == 0 && "completed".equals(status) && !"completedOnServer".equals(remoteStatus)) {
                Log.d(Config.TAG, "ChecklistInstance: " + id + " RemoteId: " + cim.getRemoteId() + " is completed, updating the server");
                completeOnServer(cim);
            }

            // Cancel checklistInstances on the portal server
            if ("Cancelled".equals(status)) {
                // Tell the server of any cancelled instances
                if (!"cancelledOnServer".equals(remoteStatus)) {
                    // The row stays in the table until a later pass sees 'cancelledOnServer'.
                    cancelOnServer(cim);
                } else {
                    // Delete any pending & 'handled' ChecklistInstances, when all the pending readings are sent
                    if (pendingTags == 0) {
                        // Deletion waits until every answer for the row has a remote id, so unsent
                        // answers still have their parent row.
                        this.deleteOne(id);
                    }
                }
            }

            // Completed on the server and not part of a group, clean up
            if ("completed".equals(status) && "completedOnServer".equals(remoteStatus) && checklistGroupInstanceId == 0) {
                Log.d(Config.TAG, "ChecklistInstance: " + id + " RemoteId: " + cim.getRemoteId() + " is complete on the server, deleting");

                // Only rows outside a group (checklist_group_id 0) are deleted here. Grouped rows
                // must first be mapped into their group by updateGroupInstance.
                this.deleteOne(id);
            }

            if ("completedOnServer".equals(remoteStatus) && checklistGroupInstanceId > 0) {
                // Runs on each pass until the mapping response sets 'groupUpdatedOnServer'; the
                // branch below then deletes the row.
                updateGroupInstance(cim);
            }

            if ("groupUpdatedOnServer".equals(remoteStatus) && checklistGroupInstanceId > 0) {
                // The final stage for grouped rows: the server has both completion and group
                // mapping, so the local row is removed.
                this.deleteOne(id);
            }

            // Runs for every row, including rows whose group id is 0. The controller is closed
            // when the block ends.
            try (ChecklistGroupInstanceController cgic = new ChecklistGroupInstanceController(context)) {
                ChecklistGroupInstanceModel cgim = cgic.readOne(cim.getChecklistGroupInstanceId());

                // A remote slug longer than 5 characters is taken to mean the group already exists
                // on the server.
                if (cgim.getRemoteSlug() != null && cgim.getRemoteSlug().length() > 5) {

                    Log.v(Config.TAG, "cgim.getNumChecklists(): " + cgim.getNumChecklists() + " cgim.getCurrentChecklist() " + cgim.getCurrentChecklist());
                    // This holds when the group's current checklist counter has reached its
                    // checklist count, for example 3 and 3. The group's remote status is then
                    // updated and its local row deleted.
                    if (cgim.getNumChecklists() == (cgim.getCurrentChecklist())) {
                        Log.e(Config.TAG, "SENDING STATUS COMPLETED");
                        cgic.updateRemoteStatusId(cgim.getRemoteSlug(), 4);
                        cgic.deleteOne(cgim.getId());
                    }
                }
            }


            Date checklistInstanceCreated;
            try {
                // A created_date that does not parse throws a RuntimeException. That ends the
                // whole process() call, and rows later in the list are not handled on this pass.
                checklistInstanceCreated = Util.dateTimeFormatter.parse(cim.getCreatedDate());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            Date now = new Date();

            Calendar cal = Calendar.getInstance();
            if (checklistInstanceCreated == null) {
                throw new AssertionError();
            }
            cal.setTime(checklistInstanceCreated);
            // 1440 minutes is 24 hours. A row created at 09:15 becomes eligible for the stale
            // check at 09:15 the next day.
            cal.add(Calendar.MINUTE, 1440);
            Log.i(Config.TAG, "Checklist Instance Created: " + checklistInstanceCreated + " Safe to delete after: " + cal.getTime());
            Date safeEndTime = cal.getTime();

            if (now.after(safeEndTime)) {
                // More than a day since creation
                Log.d(Config.TAG, "Safe Delete - Checklist Instance Progress, with pending answers being " + pendingTags);
                // Cancel new & 'progress' checklistInstances
                if (cim.getRemoteId() > 0 && pendingTags == 0 && "In Progress".equals(status) && "createdOnServer".equals(remoteStatus)) {
                    Log.d(Config.TAG, "ChecklistInstance: " + id + " RemoteId: " + cim.getRemoteId() + " is NEW on server, cancelling");
                    // Cancel the checklistInstance
                    cim.setEndTime(DateFormat.format("yyyy-MM-dd HH:mm:ss", now).toString());
                    markCancelled(cim);
                }
            }
        }
    }

    /**
     * Posts the link between this instance and its group to the server, using both remote ids. If
     * the group has no usable remote slug yet, nothing is sent and the instance keeps
     * 'completedOnServer', so a later process() call retries.
     */
    private void updateGroupInstance(ChecklistInstanceModel checklistInstance) {
        try (ChecklistGroupInstanceController cgic = new ChecklistGroupInstanceController(context)) {
            final ChecklistGroupInstanceModel cgim = cgic.readOne(checklistInstance.getChecklistGroupInstanceId());

            if (cgim.getRemoteSlug() != null && cgim.getRemoteSlug().length() > 5) {
                Log.d(Config.TAG, "Updating ChecklistGroupInstance: " + cgim.getRemoteSlug() + " on the server");

                cgim.getNumChecklists();
                // checklist_order is sent 1-based: current checklist 0 is order 1, 1 is order 2.
                int completedCount = cgim.getCurrentChecklist() + 1;
                // here we attach the mapping from the checklist_instance to the group_instance
                if (completedCount == 0) {
                    completedCount = 1;
                }

                // Captured when the request is built, so a completed group's end_time is the send
                // time, not the time of the response.
                final String created_date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();

                ANRequest request = AndroidNetworking.post(Config.BASE_URL + "api/v3/checklist-group-checklist-instance")
                        .addBodyParameter("checklist_group_instance_id", "" + cgim.getRemoteId())
                        .addBodyParameter("checklist_instance_id", "" + checklistInstance.getRemoteId())
                        .addBodyParameter("checklist_order", "" + completedCount)
                        .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                        .setTag("CreatingGroupInstanceChecklistMapping").setPriority(Priority.HIGH).build();
                // The response is handled asynchronously, after process() may already have moved
                // on to other rows.
                request.getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(Config.TAG, "Create Checklist Instance: " + response);
                        int remoteId;
                        try {
                            // A response without an integer "id" throws JSONException, which skips
                            // every local update below. The instance then stays
                            // 'completedOnServer' and the mapping is posted again on a later pass.
                            remoteId = response.getInt("id");
                            Log.i(Config.TAG, "ChecklistGroupInstance: " + cgim.getId() + " added checklist mapping: " + remoteId);
                            updateRemoteStatus(checklistInstance, "groupUpdatedOnServer");
                            cgic.updateStatus(cgim.getId(), "Checklist Completed");
                            // Both counters are read before incrementCompletedCount. For example,
                            // with 3 checklists and current checklist 2, the test 3 == 2+1 passes
                            // and the group is marked completed.
                            int numChecklists = cgim.getNumChecklists();
                            int currentChecklist = cgim.getCurrentChecklist();
                            cgic.incrementCompletedCount(cgim);

                            if (numChecklists == (currentChecklist+1)) {
                                Log.i(Config.TAG, "I AM HERE");
                                cgim.setEndTime(created_date);
                                cgic.markCompleted(cgim);
                            }

                            Log.i(Config.TAG, "cgim.getNumChecklists(): " + cgim.getNumChecklists() + " cgim.getCurrentChecklist() " + cgim.getCurrentChecklist() + " checklistCount " + numChecklists);
                            // Sent after every successful mapping, whether or not the group was
                            // just marked completed.
                            cgic.updateRemoteStatusId(cgim.getRemoteSlug(), 11);

                            Log.v(Config.TAG, "cgim.getNumChecklists(): " + cgim.getNumChecklists() + " cgim.getCurrentChecklist() " + cgim.getCurrentChecklist());
                        } catch (JSONException je) {
                            Log.d(Config.TAG, "Error: " + je.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Nothing is written locally on failure, so the instance keeps
                        // 'completedOnServer' and process() posts the mapping again next time.
                        Util.resolveANError(error, "POST", Config.BASE_URL + "api/v3/checklist-group-checklist-instance");
                    }
                });

            } else {
                Log.d(Config.TAG, "ChecklistGroupInstance: " + cgim.getId() + " not yet created on the server");
            }
        }

    }

    /**
     * Sends a new row to the server. On success it stores the returned instance_id and slug
     * through updateRemoteIds.
     */
    private void createOnServer(final ChecklistInstanceModel checklistInstance) {
        String staff_id = "0";
        String subject = "";

        // A staff id of 0 or below is sent as "0"; a null subject is sent as an empty string.
        if (checklistInstance.getStaffId() > 0) {
            staff_id = String.valueOf(checklistInstance.getStaffId());
        }

        if (checklistInstance.getSubject() != null) {
            subject = checklistInstance.getSubject();
        }

        Log.e(Config.TAG, "Creating Checklist Instance: " + checklistInstance.toString());

        // created_date is the moment of sending, while the "date" parameter carries the row's own
        // stored creation time.
        String created_date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();

        AndroidNetworking.post(Config.BASE_URL + "api/v2/checklist-instance")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("slug", checklistInstance.getChecklistSlug())
                .addBodyParameter("version", Config.APP_VERSION)
                .addBodyParameter("gps_lat", String.valueOf(checklistInstance.getGpsLat()))
                .addBodyParameter("gps_long", String.valueOf(checklistInstance.getGpsLong()))
                .addBodyParameter("batt_lvl", Config.BATT_LVL.toString())
                .addBodyParameter("subject", subject)
                .addBodyParameter("date", checklistInstance.getCreatedDate())
                .addBodyParameter("meta_data", checklistInstance.getMeta())
                .addBodyParameter("staff_id", staff_id)
                .addBodyParameter("created_date", created_date)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("CreatingInstance.").setPriority(Priority.HIGH).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(Config.TAG, "Create Checklist Instance: " + response);
                        int remoteId;
                        String remoteSlug;

                        try {
                            // Both keys are required. If either is missing, JSONException skips
                            // updateRemoteIds and remote_id stays 0.
                            remoteId = response.getInt("instance_id");
                            remoteSlug = response.getString("slug");
                            if (updateRemoteIds(checklistInstance, remoteId, remoteSlug)) {
                                Log.d(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " updated with remoteIds");
                            } else {
                                Log.e(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " NOT updated with remoteIds");
                            }
                        } catch (JSONException je) {
                            Log.e(Config.TAG, "Error: " + je.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // No local change on failure: remote_id stays 0, so the next process()
                        // call sends the row again.
                        Util.resolveANError(error, "POST", Config.BASE_URL + "api/v2/checklist-instance");
                    }
                });

    }

    /**
     * Sends a PUT with status_id "4" for the row's remote id, using the stored end_time as
     * created_date. Success sets remote_status to 'completedOnServer'.
     */
    private void completeOnServer(final ChecklistInstanceModel checklistInstance) {

        if (Config.DEBUG) {
            Log.d(Config.TAG, checklistInstance.toString());
        }

        AndroidNetworking.put(Config.BASE_URL + "api/checklist-instance.json/" + checklistInstance.getRemoteId())
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("status_id", "4")
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("created_date", checklistInstance.getEndTime())
                .addBodyParameter("send_to", checklistInstance.getSendTo())
                .setPriority(Priority.HIGH).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (updateRemoteStatus(checklistInstance, "completedOnServer")) {
                            Log.d(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " marked complete on the portal.");
                        } else {
                            Log.e(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " NOT updated on the portal.");
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // An error whose resolved message is exactly "Checklist already completed"
                        // is treated as success, so the row does not keep retrying a completion
                        // the server already has.
                        if (Util.resolveANError(error, "PUT", Config.BASE_URL + "api/checklist-instance.json/" + checklistInstance.getRemoteId()).equals("Checklist already completed")) {
                            updateRemoteStatus(checklistInstance, "completedOnServer");
                            Log.e(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " already marked complete on the portal.");
                        }

                    }
                });

    }

    /**
     * Sends a PUT with status_id "3" and the stored end_time for the row's remote id. Success sets
     * remote_status to 'cancelledOnServer', which lets process() delete the row once no answers
     * are pending.
     */
    private void cancelOnServer(final ChecklistInstanceModel checklistInstance) {

        if (Config.DEBUG) {
            Log.d(Config.TAG, checklistInstance.toString());
        }

        AndroidNetworking.put(Config.BASE_URL + "api/checklist-instance.json/" + checklistInstance.getRemoteId())
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("status_id", "3")
                .addBodyParameter("end_time", checklistInstance.getEndTime())
                .addBodyParameter("imei", Config.IMEI)
                .setPriority(Priority.HIGH).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (updateRemoteStatus(checklistInstance, "cancelledOnServer")) {
                            Log.d(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " marked cancelled on the portal.");
                        } else {
                            Log.e(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " NOT cancelled on the portal.");
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Same pattern as completeOnServer: only the exact message "Checklist
                        // already cancelled" counts as success. Any other error leaves
                        // remote_status unchanged for the next pass.
                        if (Util.resolveANError(error, "PUT", Config.BASE_URL + "api/checklist-instance.json/" + checklistInstance.getRemoteId()).equals("Checklist already cancelled")) {
                            updateRemoteStatus(checklistInstance, "cancelledOnServer");
                            Log.e(Config.TAG, "checklistInstance: " + checklistInstance.getId() + " already marked cancelled on the portal.");
                        }
                    }
                });

    }

}
