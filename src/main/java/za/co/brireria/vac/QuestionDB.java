/*
 * Stores question answers, checklist completion states, checklist instances with their outstanding
 * questions, and group answers in SQLite, and pushes answers and completed checklists to a server.
 * New rows enter through the add methods with status "New". processQuestions reads the answer
 * table as JSON via getJSON, marks each eligible row "Pending" and posts it; its asynchronous
 * callbacks then set "Success" or "Failed" and delete sent rows. Answering strips a question from
 * an instance's questions JSON through removeQuestion or removeQuestionGroup. isChecklistComplete
 * marks instances whose list is empty as completed, and processChecklists reports completed
 * checklists once no unsent answers remain.
 */
package za.co.brireria.vac;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method fetches the database from the helper on demand instead of keeping a handle in a
 * field, and the Android helper caches the open connection, so repeated calls share it. Writes are
 * not wrapped in transactions, so multi-step changes such as the repeated questions rewrites in
 * removeQuestion are applied one statement at a time.
 */
public class QuestionDB extends SQLiteOpenHelper {

    // All Static variables
// Database Version
    private static final int DATABASE_VERSION = 11;
    // Database Name
    private static final String DATABASE_NAME = "answers";
    // Table names
    private static final String TABLE_ANSWER = "answer";
    /**
     * Holds one row per checklist container with its completion state. container_id is unique
     * here, which addChecklist relies on to overwrite a row rather than duplicate it.
     */
    private static final String TABLE_CL_STATUS = "checklist_status";
    /**
     * Holds each checklist instance with its remaining questions as a JSON array string. It is
     * public so other classes can pass it to getJSON.
     */
    public static final String TABLE_CLI = "checklist_instance";       // From Checklist Instance
    /**
     * Has the same column layout as the answer table. It is written by addResponseGroup and
     * updateChecklistGroupAnswers but is not uploaded by processQuestions, which reads only the
     * answer table.
     */
    public static final String TABLE_CLI_GROUP = "checklist_instance_group_answers";       // From Checklist Instance Group
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_ID = "id";
    private static final String KEY_CREATED_DATE = "created_date";
    private static final String KEY_GPS_LAT = "gps_lat";
    private static final String KEY_GPS_LONG = "gps_long";
    private static final String KEY_CONTAINER_TYPE = "container_type";
    private static final String KEY_CONTAINER_ID = "container_id";
    private static final String KEY_L_CONTAINER_ID = "local_container_id";
    private static final String KEY_QUESTION_TYPE = "question_type";
    private static final String KEY_QUESTION_ID = "question_id";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_FILE_LIST = "file_list";
    /**
     * Resolves to the same column name as KEY_META_DATA, so both constants address one meta_data
     * column.
     */
    private static final String KEY_QUESTION_NUMBER = "meta_data";
    private static final String KEY_META_DATA = "meta_data";
    private static final String KEY_STATUS = "status";
    private static final String KEY_REMOTE_ID = "remote_id";
    private static final String KEY_CHECKLIST_SLUG = "slug";

    /**
     * This column stores the autoStart argument of addChecklistInstance, and the next constant's
     * column stores the offset. Both are declared TEXT, so the ints passed in are kept with text
     * affinity.
     */
    private static final String KEY_AUTO_START = "auto_restart";
    private static final String KEY_OFF_SET = "auto_restart_offset";
    private static final String KEY_QUESTIONS = "questions";

    /**
     * Kept for opening PatrolDB in processQuestions and for the text of error log lines.
     */
    private Context mContext;

    /**
     * Nothing is opened here; the file is created or upgraded lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public QuestionDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid on insert. That value is
        // what addResponse returns and what processQuestions later passes to the status, remote-id
        // and delete helpers. container_id may be empty when an answer is stored before its
        // container has a server id; setContainerID fills it in by the local container id.
        String CREATE_ANSWER_TABLE = "CREATE TABLE " + TABLE_ANSWER + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CREATED_DATE + " TEXT, " + KEY_GPS_LAT + " TEXT, " + KEY_GPS_LONG + " TEXT, "
                + KEY_CONTAINER_TYPE + " TEXT, " + KEY_CONTAINER_ID + " TEXT, " + KEY_L_CONTAINER_ID + " TEXT, "
                + KEY_QUESTION_TYPE + " TEXT, " + KEY_QUESTION_ID + " TEXT, "
                + KEY_RESPONSE + " TEXT, " + KEY_STATUS + " TEXT, " + KEY_REMOTE_ID + " TEXT, "
                + KEY_FILE_LIST + " TEXT, " + KEY_META_DATA + " TEXT" + ")";
        Log.d(Config.TAG, CREATE_ANSWER_TABLE);
        db.execSQL(CREATE_ANSWER_TABLE);

        // container_id and meta_data are UNIQUE. SQLite lets several NULLs coexist under UNIQUE,
        // and addChecklist never sets meta_data, so in practice only container_id constrains these
        // rows.
        String CREATE_CL_STATUS_TABLE = "CREATE TABLE " + TABLE_CL_STATUS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CREATED_DATE + " TEXT, " + KEY_GPS_LAT + " TEXT, " + KEY_GPS_LONG + " TEXT, "
                + KEY_CONTAINER_TYPE + " TEXT, " + KEY_CONTAINER_ID + " TEXT UNIQUE, " + KEY_CHECKLIST_SLUG + " TEXT, "
                + KEY_META_DATA + " TEXT UNIQUE, " + KEY_STATUS + " TEXT" + ")";
        Log.d(Config.TAG, CREATE_CL_STATUS_TABLE);
        db.execSQL(CREATE_CL_STATUS_TABLE);

        // questions is NOT NULL and container_id is UNIQUE, so insert returns -1 for a null
        // questions string or a repeated container id. The questions column holds a JSON array
        // whose objects carry question_id, question_type_id and, for group checklists, options.
        String CREATE_CL_TABLE = "CREATE TABLE " + TABLE_CLI + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SUBJECT + " TEXT, " + KEY_CONTAINER_ID + " TEXT UNIQUE, " + KEY_AUTO_START + " TEXT, "
                + KEY_OFF_SET + " TEXT, "
                + KEY_QUESTIONS + " STRING NOT NULL,"
                + KEY_STATUS + " TEXT, " + KEY_CONTAINER_TYPE + " TEXT" + ")";
        Log.d(Config.TAG, CREATE_CL_TABLE);
        db.execSQL(CREATE_CL_TABLE);

        // Mirrors the answer table. updateChecklistGroupAnswers finds rows here by the pair
        // container_id and question_id, which the schema does not make unique.
        String CREATE_GROUP_ANSWER_TABLE = "CREATE TABLE " + TABLE_CLI_GROUP + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CREATED_DATE + " TEXT, " + KEY_GPS_LAT + " TEXT, " + KEY_GPS_LONG + " TEXT, "
                + KEY_CONTAINER_TYPE + " TEXT, " + KEY_CONTAINER_ID + " TEXT, " + KEY_L_CONTAINER_ID + " TEXT, "
                + KEY_QUESTION_TYPE + " TEXT, " + KEY_QUESTION_ID + " TEXT, "
                + KEY_RESPONSE + " TEXT, " + KEY_STATUS + " TEXT, " + KEY_REMOTE_ID + " TEXT, "
                + KEY_FILE_LIST + " TEXT, " + KEY_META_DATA + " TEXT" + ")";
        Log.d(Config.TAG, CREATE_GROUP_ANSWER_TABLE);
        db.execSQL(CREATE_GROUP_ANSWER_TABLE);
    }

    /**
     * Any version increase discards every row in all four tables, including answers never
     * uploaded, before onCreate rebuilds the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANSWER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CL_STATUS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLI);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLI_GROUP);

        // Create tables again
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. Status is fixed to New so the
     * next processQuestions pass picks the row up. The stored fields are later sent to the server
     * as they are written here.
     */
    public long addResponse(String createdDate, String gpsLat, String gpsLong, String container,
                     String localContainerId, String containerId,
                     String questionType, String questionId, String response, String fileList,
                     String metaData) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CREATED_DATE, createdDate);
        values.put(KEY_GPS_LAT, gpsLat);
        values.put(KEY_GPS_LONG, gpsLong);
        values.put(KEY_CONTAINER_TYPE, container);
        values.put(KEY_L_CONTAINER_ID, localContainerId);
        values.put(KEY_CONTAINER_ID, containerId);
        values.put(KEY_QUESTION_TYPE, questionType);
        values.put(KEY_QUESTION_ID, questionId);
        values.put(KEY_RESPONSE, response);
        values.put(KEY_FILE_LIST, fileList);
        values.put(KEY_META_DATA, metaData);
        values.put(KEY_STATUS, "New");
        // Inserting Row
        long id = db.insert(TABLE_ANSWER, null, values);

        return id;
    }

    /**
     * Takes the same fields and follows the same return convention as addResponse, but writes to
     * the group table. It is package-private, unlike addResponse.
     */
    long addResponseGroup( String createdDate, String gpsLat, String gpsLong, String container,
                           String localContainerId, String containerId,
                           String questionType, String questionId, String response, String fileList,
                           String metaData) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CREATED_DATE, createdDate);
        values.put(KEY_GPS_LAT, gpsLat);
        values.put(KEY_GPS_LONG, gpsLong);
        values.put(KEY_CONTAINER_TYPE, container);
        values.put(KEY_L_CONTAINER_ID, localContainerId);
        values.put(KEY_CONTAINER_ID, containerId);
        values.put(KEY_QUESTION_TYPE, questionType);
        values.put(KEY_QUESTION_ID, questionId);
        values.put(KEY_RESPONSE, response);
        values.put(KEY_FILE_LIST, fileList);
        values.put(KEY_META_DATA, metaData);
        values.put(KEY_STATUS, "New");
        // Inserting Row
        long id = db.insert(TABLE_CLI_GROUP, null, values);

        return id;
    }

    /**
     * Updates only: if no row has this containerId and questionId pair, nothing is written and no
     * row is created, so callers need addResponseGroup first. The pair is used only in the WHERE
     * clause and is not rewritten. Every other column, including created_date and status, is
     * overwritten with the arguments, and all rows sharing the pair are updated.
     */
    void updateChecklistGroupAnswers(String createdDate, String gpsLat, String gpsLong, String container,
                                     String localContainerId, String containerId,
                                     String questionType, String questionId, String response, String fileList,
                                     String metaData, String status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CREATED_DATE, createdDate);
        values.put(KEY_GPS_LAT, gpsLat);
        values.put(KEY_GPS_LONG, gpsLong);
        values.put(KEY_CONTAINER_TYPE, container);
        values.put(KEY_L_CONTAINER_ID, localContainerId);
        values.put(KEY_QUESTION_TYPE, questionType);
        values.put(KEY_RESPONSE, response);
        values.put(KEY_FILE_LIST, fileList);
        values.put(KEY_META_DATA, metaData);
        values.put(KEY_STATUS, status);
        // Updating the row matched by container and question
        db.update(TABLE_CLI_GROUP, values, KEY_CONTAINER_ID+" = ? AND "+KEY_QUESTION_ID+" = ?",
                new String[] {containerId,questionId});
    }

    /**
     * Uses replace rather than insert. Because container_id is UNIQUE, a second call for the same
     * container deletes the earlier row and inserts a fresh one with a new id, so
     * processChecklists sees one row per container. Returns -1 on failure.
     */
    long addChecklist(String createdDate, String gpsLat, String gpsLong, String container, String containerId, String status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CREATED_DATE, createdDate);
        values.put(KEY_GPS_LAT, gpsLat);
        values.put(KEY_GPS_LONG, gpsLong);
        values.put(KEY_CONTAINER_TYPE, container);
        values.put(KEY_CONTAINER_ID, containerId);
        values.put(KEY_STATUS, status);
        // Inserting Row
        long id = db.replace(TABLE_CL_STATUS, null, values);

        return id;
    }

    /**
     * Starts the instance in status New with its full questions list; removeQuestion and
     * removeQuestionGroup shrink that list as answers come in. Returns -1 when the container id
     * already exists or questions is null.
     */
    long addChecklistInstance(String subject, String containerId, int autoStart, int autoStartOffSet
            , String questions, String container) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SUBJECT, subject);
        values.put(KEY_CONTAINER_ID, containerId);
        values.put(KEY_AUTO_START, autoStart);
        values.put(KEY_OFF_SET, autoStartOffSet);
        values.put(KEY_QUESTIONS, questions);
        values.put(KEY_STATUS, "New");
        values.put(KEY_CONTAINER_TYPE, container);
        // Inserting Row
        long id = db.insert(TABLE_CLI, null, values);

        return id;
    }

    /**
     * Deletes only when the row is already Success and has a non-empty container id, so callers
     * must set Success first; the upload callbacks do that before calling it. A row with any other
     * status survives the call.
     */
    private void deleteResponse(String answerId) {// this is for TABLE_ANSWER
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ANSWER, KEY_ID + " = ? AND " + KEY_STATUS + "=? AND " + KEY_CONTAINER_ID + "!=?", new String[]{answerId, "Success", ""});
    }

    /**
     * Matches by row id, not container id, and only while the status is still Completed. If
     * addChecklist has replaced the row in the meantime, the old id no longer exists and nothing
     * is deleted.
     */
    private void deleteChecklist(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CL_STATUS, KEY_ID + " = ? AND " + KEY_STATUS + "=?", new String[]{id, "Completed"});
    }

    /**
     * container_id is unique in this table, so at most one row is removed; the count returned by
     * delete is not used.
     */
    private void deleteChecklistInstance(String containerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        long l = db.delete(TABLE_CLI, KEY_CONTAINER_ID + " = ?", new String[]{containerId});
    }

    /**
     * Sets Completed on the status row whose container_id equals the argument. isChecklistComplete
     * passes an instance's container id here, so the two tables are linked by that value. Without
     * a matching row nothing changes.
     */
    public void setChecklistStatus(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS, "Completed");
        // Writes to checklist_status, keyed on container id.
        db.update(TABLE_CL_STATUS, contentValues, KEY_CONTAINER_ID + " = ?", new String[]{id});
    }

    /**
     * Overwrites the date, coordinates, type and status of an existing status row found by
     * containerId. It never inserts, so a container with no row stays unrecorded until
     * addChecklist runs.
     */
    public void checklistStatus( String createdDate, String gpsLat, String gpsLong, String container,
                                 String containerId, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CREATED_DATE, createdDate);
        values.put(KEY_GPS_LAT, gpsLat);
        values.put(KEY_GPS_LONG, gpsLong);
        values.put(KEY_CONTAINER_TYPE, container);
        values.put(KEY_CONTAINER_ID, containerId);
        values.put(KEY_STATUS, status);

        db.update(TABLE_CL_STATUS, values, KEY_CONTAINER_ID + " = ?",
                new String[]{containerId});
    }

    /**
     * Replaces the whole questions JSON of the instance with this container id. It is called after
     * each single-question removal, so the stored list shrinks by one element per call.
     */
    private void updateChecklistInstanceQuestions(String id, String questions) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_QUESTIONS, questions);

        long l = db.update(TABLE_CLI, contentValues, KEY_CONTAINER_ID + " = ?", new String[]{id});
    }

    /**
     * Marks the instance Completed by container id; isChecklistComplete calls it once the instance
     * has no questions left.
     */
    void updateChecklistInstanceStatus(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS, "Completed");

        db.update(TABLE_CLI, contentValues, KEY_CONTAINER_ID + " = ?", new String[]{id});
    }

    /**
     * The status values written within this class are New, Pending, Success and Failed.
     * processQuestions skips Success, AttachmentsPending and Pending rows and sends the rest
     * again.
     */
    public void setResponseStatus(String answerId, String status) { // update TABLE_ANSWER table in DB
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS, status);

        db.update(TABLE_ANSWER, contentValues, KEY_ID + " = ?", new String[]{answerId});
    }

    /**
     * Stores the id the server returned. The callbacks delete the row right after, so the value
     * only remains if that delete's conditions are not met.
     */
    private void setResponseRemoteId(String answerId, String remoteId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_REMOTE_ID, remoteId);

        db.update(TABLE_ANSWER, contentValues, KEY_ID + " = ?", new String[]{answerId});
    }

    // Getting stored answers Count
    int getResponseCount() {
        // Counts by loading every row into a cursor and reading getCount, so the cost grows with
        // the table; every row counts whatever its status.
        String countQuery = "SELECT  * FROM " + TABLE_ANSWER;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Counts answers for one container that are not yet Success, so New, Pending, Failed and
     * AttachmentsPending rows all count; processChecklists waits for zero before reporting a
     * checklist. A NULL status makes the != comparison NULL, so such rows are not counted.
     */
    int getPendingCount(String containerId, String containerType) {
        String countQuery = "SELECT  * FROM " + TABLE_ANSWER + " WHERE " + KEY_CONTAINER_ID + " = ? AND " +
                KEY_CONTAINER_TYPE + " = ? AND " + KEY_STATUS + " !='Success'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery,
                new String[]{String.valueOf(containerId), String.valueOf(containerType)});

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Copies a newly known server container id onto every answer with this local container id and
     * type. Example: answers stored with local id 7, type PatrolTagInstance and an empty
     * container_id get container_id 152, and the next processQuestions pass sends them through the
     * upload branches.
     */
    void setContainerID(String localContainerId, String containerId, String container) { // update TABLE_ANSWER table in DB
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CONTAINER_ID, containerId);
        db.update(TABLE_ANSWER, contentValues, KEY_L_CONTAINER_ID + " = ? AND " + KEY_CONTAINER_TYPE + " = ?", new String[]{localContainerId, container});

    }

    // Create JSONArray String from DB tables

    public String getJSON(String tableName) {
        // Serialises every row of tableName into a JSON array of objects keyed by column name,
        // with all values as strings, so an integer id 5 becomes "5". tableName is concatenated
        // into the SQL, so it must be a plain table name, as every caller in this class passes.
        JSONArray resultSet = new JSONArray();
        String selectQuery = "SELECT  * FROM " + tableName;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty table yields "[]", so callers loop zero times.
        if (cursor.moveToFirst()) {
            do {
                int cols = cursor.getColumnCount();
                JSONObject rowObject = new JSONObject();

                for (int i = 0; i < cols; i++) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            if (cursor.getString(i) != null) {
                                rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                            } else {
                                // NULL columns become "" rather than being left out, so every key
                                // exists and getString on the parsed object does not throw.
                                // processQuestions relies on this when it tests containerId
                                // against the empty string.
                                rowObject.put(cursor.getColumnName(i), "");
                            }
                        } catch (Exception e) {
                            // A column that fails to convert is logged and dropped, and the row is
                            // still added with its remaining columns.
                            Log.d(Config.TAG, e.getMessage());
                        }
                    }
                }

                resultSet.put(rowObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        String resultJSON = resultSet.toString();
        return resultJSON;
    }

    /* Marks incomplete checklists without remaining questions as completed;
       with no checklist status rows, clears instances that are still new */
    void isChecklistComplete() {
        // Every exception is caught and discarded, so a bad row or malformed JSON quietly ends the
        // current step and the method returns normally.
        try {

            SQLiteDatabase db = this.getReadableDatabase();
            JSONArray resultArray = new JSONArray(getJSON(TABLE_CL_STATUS));
            for (int a = 0; a < resultArray.length(); a++) {
                try {
                    JSONObject oneObject = resultArray.getJSONObject(a);

                    // Pulling items from the array
                    String containerId = oneObject.getString(KEY_CONTAINER_ID);
                    String status = oneObject.getString(KEY_STATUS);

                    // The instance table is rescanned in full for each status row, so the work is
                    // the product of the two table sizes.
                    String selectQuery = "SELECT  * FROM " + TABLE_CLI;
                    Cursor c = db.rawQuery(selectQuery, null);

                    // Only status rows still Incomplete are examined; rows in Completed or any
                    // other state skip the scan.
                    if (status.equals("Incomplete") && c.moveToFirst()) {
                        do {
                            String localId = c.getString(c.getColumnIndex(KEY_CONTAINER_ID));
                            String arrayQuestions = c.getString(c.getColumnIndex(KEY_QUESTIONS));
                            // A malformed questions string throws here, and the catch below
                            // abandons the remaining instances for this status row.
                            JSONArray questions = new JSONArray(arrayQuestions);

                            if (containerId.equals(localId)) {
                                // An empty array means every question was removed by
                                // removeQuestion or removeQuestionGroup. Example: questions "[]"
                                // for container 12 marks both instance 12 and status row 12
                                // Completed.
                                if (questions.length() == 0) {
                                    updateChecklistInstanceStatus(localId);
                                    setChecklistStatus(localId);
                                }
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }


            // This cleanup runs only when the status table has no rows at all.
            if (resultArray.length() == 0) {
                //delete remaining checklist with start new
                JSONArray resultArray2 = new JSONArray(getJSON(TABLE_CLI));
                for (int b = 0; b < resultArray2.length(); b++) {
                    try {
                        JSONObject oneObject = resultArray2.getJSONObject(b);
                        // Pulling items from the array
                        String containerId = oneObject.getString(KEY_CONTAINER_ID);
                        String status = oneObject.getString(KEY_STATUS);
                        // Instances in any status other than New are left in place.
                        if (status.equals("New")) {
                            JSONArray resultArray3 = new JSONArray(getJSON(TABLE_CLI));
                            for (int c = 0; c < resultArray3.length(); c++) {
                                JSONObject oneObject2 = resultArray3.getJSONObject(b);
                                String question_type = oneObject2.getString(KEY_CONTAINER_TYPE);
                                if (!question_type.equals("Incident")) {
                                    // Deletes by container id through deleteChecklistInstance; a
                                    // repeated call for the same id removes nothing further.
                                    deleteChecklistInstance(containerId);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }

        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    /**
     * Uploads stored answers with one request per row. Requests are asynchronous, so this method
     * returns before any result, and each callback later sets Success and deletes the row, or sets
     * Failed. A row is set Pending before its request and Pending rows are skipped, so a second
     * call while requests are in flight does not resend them. Failed and New rows are sent again
     * on each call. Rows without a container id are not uploaded; image rows of a
     * PatrolTagInstance get their container id filled in instead.
     */
    void processQuestions() {
        try {
            // Reads the whole answer table into memory, so rows inserted after this read wait for
            // the next call.
            JSONArray resultArray = new JSONArray(getJSON(TABLE_ANSWER));

            if (resultArray.length() > 0) {
                for (int i = 0; i < resultArray.length(); i++) {
                    try {
                        JSONObject oneObject = resultArray.getJSONObject(i);
                        // Pulling items from the array

                        String id = oneObject.getString("id");
                        String createdDate = oneObject.getString(KEY_CREATED_DATE);
                        String gpsLat = oneObject.getString(KEY_GPS_LAT);
                        String gpsLong = oneObject.getString(KEY_GPS_LONG);
                        String containerType = oneObject.getString(KEY_CONTAINER_TYPE);
                        String containerId = oneObject.getString(KEY_CONTAINER_ID);
                        String questionType = oneObject.getString(KEY_QUESTION_TYPE);
                        String questionId = oneObject.getString(KEY_QUESTION_ID);
                        String response = oneObject.getString(KEY_RESPONSE);
                        String fileList = oneObject.getString(KEY_FILE_LIST);
                        String metaData = oneObject.getString(KEY_META_DATA);
                        String localId = oneObject.getString(KEY_L_CONTAINER_ID);
                        String status = oneObject.getString(KEY_STATUS);



                        // Every upload in this method, form or multipart, goes to this one
                        // endpoint.
                        String url = Config.BASE_URL + "api/answer.json";
                        // AttachmentsPending is not written anywhere in this class but is treated
                        // like Success, so such rows are left alone.
                        if (status.equals("Success") || status.equals("AttachmentsPending")) {
                            continue;
                        }
                        if (status.equals("Pending")) {
                            continue;
                        }
                        // Text answers need a server container id; with an empty one the row keeps
                        // its current status and waits for a later call.
                        if (questionType.equals("text")) {
                            if (!containerId.equals("")) {
                                // The row is marked before the request so an overlapping call
                                // skips it. If neither a success nor an error callback arrives, it
                                // stays Pending and this method does not send it again.
                                setResponseStatus(id, "Pending");
                                // Without attached files, the answer goes as a plain form post of
                                // its fields plus battery level and IMEI.
                                if (fileList.equals("")) {
                                    AndroidNetworking.post(url)
                                            .addBodyParameter("created_date", createdDate)
                                            .addBodyParameter(KEY_GPS_LONG, gpsLong)
                                            .addBodyParameter(KEY_GPS_LAT, gpsLat)
                                            .addBodyParameter(KEY_CONTAINER_TYPE, containerType)
                                            .addBodyParameter(KEY_CONTAINER_ID, containerId)
                                            .addBodyParameter(KEY_QUESTION_TYPE, questionType)
                                            .addBodyParameter(KEY_QUESTION_ID, questionId)
                                            .addBodyParameter(KEY_RESPONSE, response)
                                            .addBodyParameter(KEY_META_DATA, metaData)
                                            .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                                            .addBodyParameter("imei", Config.IMEI)
                                            .setPriority(Priority.HIGH).build()
                                            .getAsJSONObject(new JSONObjectRequestListener() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    // Success is set before deleteResponse because that
                                                    // delete only matches Success rows.
                                                    setResponseStatus(id, "Success");
                                                    try {
                                                        // If the reply lacks an id, getString throws: the
                                                        // row keeps status Success with no remote id and is
                                                        // not deleted, and getPendingCount no longer counts
                                                        // it.
                                                        String remoteId = response.getString("id");
                                                        setResponseRemoteId(id, remoteId);
                                                        deleteResponse(id);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Util.logToFile("INSTACOM ERROR - ", "GETTING ResponseID from server activity " + mContext);
                                                    }

                                                }

                                                @Override
                                                public void onError(ANError error) {
                                                    // Failed rows are picked up again by the next
                                                    // processQuestions call.
                                                    setResponseStatus(id, "Failed");
                                                    Util.resolveANError(error, "POST", url);
                                                }
                                            });
                                } else {
                                    // type is fixed, so the switch below always takes the photo
                                    // case.
                                    String type = "photo";
                                    ArrayList<File> photos = new ArrayList<>();
                                    long totalFileSize = 0;

                                    // A comma-separated list keeps only paths that exist. A single
                                    // path is added without that check, and a missing file counts
                                    // as length 0.
                                    if (fileList.contains(",")) {
                                        String[] files = fileList.split(",");
                                        for (int f = 0; f < files.length; f++) {
                                            File file = new File(files[f]);

                                            if (file.exists()) {
                                                photos.add(file);
                                                totalFileSize += file.length();
                                            }
                                        }
                                    } else {
                                        switch (type) {
                                            case "photo":
                                                File file = new File(fileList);
                                                photos.add(file);
                                                totalFileSize += file.length();
                                                break;
                                        }
                                    }

                                    // The size is truncated twice by integer division. Example:
                                    // 15,728,639 bytes gives 15,359 KB and 14 MB, so the upload
                                    // proceeds; 15,728,640 bytes gives 15,360 KB and 15 MB, so it
                                    // is refused.
                                    long l_fileSampleSize = totalFileSize / 1024;   // KB

                                    if ((l_fileSampleSize / 1024) < 15) {// send only if files less the 15MB
                                        ANRequest.MultiPartBuilder multiPartBuilder = AndroidNetworking.upload(url)
                                                .addMultipartParameter("created_date", createdDate)
                                                .addMultipartParameter(KEY_GPS_LONG, gpsLong)
                                                .addMultipartParameter(KEY_GPS_LAT, gpsLat)
                                                .addMultipartParameter(KEY_CONTAINER_TYPE, containerType)
                                                .addMultipartParameter(KEY_CONTAINER_ID, containerId)
                                                .addMultipartParameter(KEY_QUESTION_TYPE, questionType)
                                                .addMultipartParameter(KEY_QUESTION_ID, questionId)
                                                .addMultipartParameter(KEY_RESPONSE, response)
                                                .addMultipartParameter(KEY_META_DATA, metaData)
                                                .addMultipartParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                                                .addMultipartParameter("imei", Config.IMEI)
                                                .addMultipartFileList("group_photo[]", photos, "image/jpeg")
                                                .setPriority(Priority.HIGH);

                                        multiPartBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                setResponseStatus(id, "Success");
                                                try {
                                                    String remoteId = response.getString("id");
                                                    setResponseRemoteId(id, remoteId);
                                                    // After the remote id is saved and the row removed,
                                                    // the attached files are deleted from the device;
                                                    // this happens only on the success path.
                                                    deleteResponse(id);

                                                    // delete attachment files frm device
                                                    Util.deleteFileCSV(fileList);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Util.logToFile("INSTACOM ERROR - ", "GETTING ResponseID from server activity " + mContext);
                                                }
                                            }

                                            @Override
                                            public void onError(ANError error) {
                                                // Attachments stay on disk after a failure so the
                                                // next call can send them again.
                                                setResponseStatus(id, "Failed");
                                                Util.resolveANError(error, "POST/UPLOAD", url);
                                            }
                                        });
                                    } else {
                                        // An oversized answer is only logged; the row stays
                                        // Pending, which later calls skip.
                                        Log.e(Config.TAG, " QUESTION ERROR POSTING DATA ");
                                    }
                                }
                            }
                        } else if ((questionType.startsWith("voice_note")
                                || questionType.startsWith("image")) && !containerId.equals("")) {
                            // Media answers are marked Pending up front, as in the text branch.
                            // The question type is colon-separated: media kind first, file kind
                            // second and, for driver photos, a path third. Example: image:photo
                            // gives Media image and qType photo.
                            setResponseStatus(id, "Pending");
                            int type =0;
                            String qType ="";
                            // The type must contain at least one colon. Otherwise reading the
                            // second part throws ArrayIndexOutOfBoundsException, which the
                            // JSONException handlers here do not catch, so it leaves this method
                            // after the row has already been set Pending.
                            String[] fileTypeAndMedia = questionType.split(":");
                            String Media = fileTypeAndMedia[type];
                            qType = fileTypeAndMedia[type+1];

                            ArrayList<File> photos = new ArrayList<>();
                            ArrayList<File> driverPhotos = new ArrayList<>();
                            ArrayList<File> signatureList = new ArrayList<>();
                            ArrayList<File> overlayImageList = new ArrayList<>();
                            ArrayList<File> voiceNotes = new ArrayList<>();

                            long totalFileSize = 0;
                            // Except for driver photos, a response holding several comma-separated
                            // paths is sent as a photo list of those that exist, whatever the file
                            // kind.
                            if (!qType.equals("driver_photo") && response.contains(",")) {
                                String[] files = response.split(",");
                                for (int f = 0; f < files.length; f++) {
                                    File file = new File(files[f]);
                                    if (file.exists()) {
                                        photos.add(file);
                                        totalFileSize += file.length();
                                    }
                                }
                            } else if (Media.equals("voice_note") && qType.equals("3gp")) {
                                File file = new File(fileList);
                                voiceNotes.add(file);
                                totalFileSize += file.length();
                            } else {
                                // Each remaining kind fills its own list from a single path in the
                                // response. An unrecognised kind leaves all lists empty, and the
                                // request still goes out with no files.
                                switch (qType) {
                                    case "photo":
                                        File photo = new File(response);
                                        photos.add(photo);
                                        totalFileSize += photo.length();
                                        break;
                                    case "driver_photo":
                                        // the driver photo path is the third part of the question type
                                        String[] splitStr = questionType.split(":");
                                        // Example: image:driver_photo:/sdcard/p.jpg yields the
                                        // path /sdcard/p.jpg. A type with only two parts makes
                                        // this index throw ArrayIndexOutOfBoundsException.
                                        String driverPhoto_location = splitStr[2];
                                        File driverPhoto = new File(driverPhoto_location);
                                        driverPhotos.add(driverPhoto);
                                        totalFileSize += driverPhoto.length();
                                        break;
                                    case "signature":
                                        File signature = new File(response);
                                        signatureList.add(signature);
                                        totalFileSize += signature.length();
                                        break;
                                    case "overlayimage":
                                        File overlayImage = new File(response);
                                        overlayImageList.add(overlayImage);
                                        totalFileSize += overlayImage.length();
                                        break;
                                }
                            }

                            // The server receives the placeholder ATTACHMENT in place of file
                            // paths, except for driver photos, whose stored response is sent as
                            // is.
                            String submitResponse = "ATTACHMENT";

                            if (questionType.startsWith("image:driver_photo")) {
                                submitResponse = response;
                            }
                            // Applies the same two-step integer truncation and 15 MB limit as the
                            // text branch.
                            long l_fileSampleSize = totalFileSize / 1024;   // KB

                            if ((l_fileSampleSize / 1024) < 15) {   // send only if files less the 15MB
                                ANRequest.MultiPartBuilder multiPartBuilder = AndroidNetworking.upload(url)
                                        .addMultipartParameter("created_date", createdDate)
                                        .addMultipartParameter(KEY_GPS_LONG, gpsLong)
                                        .addMultipartParameter(KEY_GPS_LAT, gpsLat)
                                        .addMultipartParameter(KEY_CONTAINER_TYPE, containerType)
                                        .addMultipartParameter(KEY_CONTAINER_ID, containerId)
                                        .addMultipartParameter(KEY_QUESTION_TYPE, questionType)
                                        .addMultipartParameter(KEY_QUESTION_ID, questionId)
                                        .addMultipartParameter(KEY_RESPONSE, submitResponse)
                                        .addMultipartParameter(KEY_META_DATA, metaData)
                                        .addMultipartParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                                        .addMultipartParameter("imei", Config.IMEI)
                                        .addMultipartFileList("photo[]", photos, "image/jpeg")
                                        .addMultipartFileList("driver_photo", driverPhotos, "image/jpeg")
                                        .addMultipartFileList("signature", signatureList, "image/png")
                                        .addMultipartFileList("overlay_image", overlayImageList, "image/png")
                                        .addMultipartFileList("voice_note[]", voiceNotes, "application/octet-stream")
                                        .setPriority(Priority.HIGH);

                                // The listener's own parameter named response hides the outer
                                // response, so the stored paths are read through finalResponse.
                                final String finalQuestionType = questionType;
                                final String finalResponse = response;

                                multiPartBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Unlike the text branch, no remote id is stored: the row
                                        // is set Success and deleted, then the local files named
                                        // in the response are removed.
                                        setResponseStatus(id, "Success");
                                        deleteResponse(id);
                                        if (finalQuestionType.equals("voice_note")) {
                                            Util.deleteVoiceNote(finalResponse);
                                        } else {
                                            Util.deleteFileCSV(finalResponse);
                                        }
                                    }

                                    @Override
                                    public void onError(ANError error) {
                                        // Files are kept on failure so the next call can send them
                                        // again.
                                        setResponseStatus(id, "Failed");
                                        Util.resolveANError(error, "POST/UPLOAD", url);
                                    }
                                });
                            } else {
                                // Oversized media is only logged; the row remains Pending and
                                // later calls skip it.
                                Log.e(Config.TAG, " QUESTIONS ERROR POSTING DATA ");
                            }
                        } else if (questionType.startsWith("image") && containerId.equals("")) {
                            // Image answers still lacking a server container id are not sent. For
                            // PatrolTagInstance containers, PatrolDB is asked for the server id of
                            // the local container so setContainerID can fill it in before the next
                            // pass.
                            if (containerType.equals("PatrolTagInstance")) {
                                PatrolDB pdb = new PatrolDB(mContext);
                                // localId must be an integer string. An empty value makes
                                // Integer.valueOf throw NumberFormatException, which is not a
                                // JSONException and escapes this method.
                                String remoteId2 = pdb.getContainerID(Integer.valueOf(localId));
                                pdb.close();

                                if (remoteId2 != null&& !remoteId2.equals("")) {   //update all data with new container_id
                                    setContainerID(localId, remoteId2, "PatrolTagInstance");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a new array with every element except index pos and leaves jarray unchanged.
     * Example: [a, b, c] with pos 1 gives [a, c], and a pos outside the range gives a full copy.
     */
    private static JSONArray removeFrom(JSONArray jarray, int pos) {

        JSONArray Njarray = new JSONArray();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                if (i != pos)
                    Njarray.put(jarray.get(i));

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return Njarray;
    }

    /**
     * Removes the answered question from the stored questions of container containerId, writing
     * each removal back immediately. While scanning that container's list it also strips every
     * type 99 question met before the match. A JSON error, including a question lacking
     * question_id or question_type_id, ends the whole scan.
     */
    void removeQuestion(String containerId, String questionsId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_CLI;
        // All instance rows are read even though only one container id is wanted; the match is
        // done in Java.
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    String localId = c.getString(c.getColumnIndex(KEY_CONTAINER_ID));
                    String arrayQuestions = c.getString(c.getColumnIndex(KEY_QUESTIONS));
                    JSONArray questions = new JSONArray(arrayQuestions);

                    for (int j = 0; j < questions.length(); j++) {
                        JSONObject oneObject = questions.getJSONObject(j);
                        String localQuestionId = oneObject.getString("question_id");
                        String localQuestionTypeId = oneObject.getString("question_type_id");

                        // A row with a NULL container id gets the same removal without the
                        // container check, and the result is written back under the containerId
                        // argument.
                        if (localId != null) {
                            if (containerId.equals(localId)) {
                                if (questionsId.equals(localQuestionId)) {
                                    JSONArray questionAns = removeFrom(questions, j);
                                    String arrayQuestion = questionAns.toString();
                                    updateChecklistInstanceQuestions(containerId, arrayQuestion);
                                    // Stops at the first matching question, so any later
                                    // questions, type 99 included, remain.
                                    break;
                                } else {
                                    if (localQuestionTypeId.equals("99")) {
                                        JSONArray questionAns = removeFrom(questions, j);
                                        String arrayQuestion = questionAns.toString();
                                        updateChecklistInstanceQuestions(containerId, arrayQuestion);
                                        questions = questionAns;
                                        // After a removal the next element has shifted into index
                                        // j, so j is stepped back to examine it. Example: [q5 type
                                        // 99, q7, q9] with questionsId 7 removes q5, rechecks
                                        // index 0, which is now q7, removes it and leaves [q9].
                                        j--;
                                    }
                                }
                            }
                        } else {
                            if (questionsId.equals(localQuestionId)) {
                                JSONArray questionAns = removeFrom(questions, j);
                                String arrayQuestion = questionAns.toString();
                                updateChecklistInstanceQuestions(containerId, arrayQuestion);
                                break;
                            } else {
                                if (localQuestionTypeId.equals("99")) {
                                    JSONArray questionAns = removeFrom(questions, j);
                                    String arrayQuestion = questionAns.toString();
                                    updateChecklistInstanceQuestions(containerId, arrayQuestion);
                                    questions = questionAns;
                                    j--;
                                }
                            }
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*Remove question for the group instance*/

    void removeQuestionGroup(String containerId,String slug, String questionsId) {
        // Group variant of removeQuestion in which type 99 questions are removed only when their
        // options value equals slug. When containerId is null, every instance is searched for
        // questions whose options equal slug, and results are written back under each row's own
        // container id.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_CLI;
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    String localId = c.getString(c.getColumnIndex(KEY_CONTAINER_ID));
                    String arrayQuestions = c.getString(c.getColumnIndex(KEY_QUESTIONS));
                    JSONArray questions = new JSONArray(arrayQuestions);

                    for (int j = 0; j < questions.length(); j++) {
                        JSONObject oneObject = questions.getJSONObject(j);
                        String localQuestionId = oneObject.getString("question_id");
                        String localQuestionTypeId = oneObject.getString("question_type_id");
                        // Logs once per question examined, which can be many lines for large
                        // lists.
                        Log.e("Tag"," local id "+ localId);

                        // This checks the containerId argument, not the row's container id as
                        // removeQuestion does.
                        if (containerId != null) {
                                if (containerId.equals(localId)) {
                                    if (questionsId.equals(localQuestionId)) {
                                        JSONArray questionAns = removeFrom(questions, j);
                                        String arrayQuestion = questionAns.toString();
                                        updateChecklistInstanceQuestions(containerId, arrayQuestion);
                                        break;
                                    } else {
                                        if (localQuestionTypeId.equals("99")) {
                                            // Type 99 questions here carry an options value that
                                            // is compared with slug; a question without options
                                            // throws JSONException and ends the scan.
                                            String questionOption = oneObject.getString("options");
                                            if (slug.equals(questionOption)) {
                                                JSONArray questionAns = removeFrom(questions, j);
                                                String arrayQuestion = questionAns.toString();
                                                updateChecklistInstanceQuestions(containerId, arrayQuestion);
                                                questions = questionAns;
                                                j--;
                                            }
                                        }
                                    }
                                }
                        } else {
                            String questionOpts = oneObject.getString("options");
                            Log.d(Config.TAG, "CHECKLISTS question_opts : " + questionOpts);
                            // Without a container id, only questions whose options equal slug are
                            // considered at all.
                            if (questionOpts.equals(slug)) {
                                if (questionsId.equals(localQuestionId)) {
                                    JSONArray questionAns = removeFrom(questions, j);
                                    String arrayQuestion = questionAns.toString();
                                    // Written back under the row's own container id, since no
                                    // container id was supplied.
                                    updateChecklistInstanceQuestions(localId, arrayQuestion);
                                    break;
                                } else {
                                    if (localQuestionTypeId.equals("99")) {
                                        JSONArray questionAns = removeFrom(questions, j);
                                        String arrayQuestion = questionAns.toString();
                                        updateChecklistInstanceQuestions(localId, arrayQuestion);
                                        questions = questionAns;
                                        j--;
                                    }
                                }
                            }
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*Transfer all pending checklist from DB to server */
    void processChecklists() {
        // Reports each completed checklist to the server with a PUT and deletes its status row
        // when the server accepts it. No status change is made before the request, so calling this
        // again before the replies arrive sends the PUT again for the same rows.
        try {
            // Reads the same table as TABLE_CL_STATUS, named here by its literal string.
            JSONArray resultArray = new JSONArray(getJSON("checklist_status"));

            for (int a = 0; a < resultArray.length(); a++) {
                try {
                    JSONObject oneObject = resultArray.getJSONObject(a);

                    // Pulling items from the array
                    final String id = oneObject.getString("id");
                    final String createdDate = oneObject.getString(KEY_CREATED_DATE);
                    final String containerId = oneObject.getString(KEY_CONTAINER_ID);
                    final String status = oneObject.getString(KEY_STATUS);


                    // A checklist is reported only when its status row is Completed and
                    // getPendingCount finds no answer of type Checklist for that container still
                    // short of Success, so answers reach the server before the checklist is
                    // closed. Example: two answers with one Failed keep the count at 1, and the
                    // checklist waits.
                    if ((resultArray.length() > 0) && status.equals("Completed")
                            && (getPendingCount(containerId, "Checklist") == 0)) {
                        // The container id is appended to the path, so the PUT targets that
                        // checklist instance.
                        String url = Config.BASE_URL + "api/checklist-instance.json/" + containerId;

                        // The body carries a fixed status_id of 4, the IMEI and the status row's
                        // created date.
                        AndroidNetworking.put(url)
                                .addBodyParameter("status_id", "4")
                                .addBodyParameter("imei", Config.IMEI)
                                .addBodyParameter("created_date", createdDate)
                                .setTag("ProcessChecklist")
                                .setPriority(Priority.HIGH)
                                .build()
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Deletes by row id, and only if the row is still
                                        // Completed.
                                        deleteChecklist(id);
                                    }

                                    @Override
                                    public void onError(ANError error) {
                                        String comment = Util.resolveANError(error, "PUT", Config.BASE_URL + "api/checklist-instance.json/" + containerId);
                                        // resolveANError returns a message. When it reports the
                                        // checklist as already completed, the local row is removed
                                        // as if the PUT had succeeded; any other error keeps the
                                        // row for the next call.
                                        if (comment.equals("Checklist already completed")) {
                                            deleteChecklist(id);
                                        }
                                    }
                                });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the status table's JSON cannot be parsed, in which case nothing is
            // sent.
            Util.logToFile("ERROR - CHECKLIST", "Can't decode JSON from checklist table");
        }
    }


}
