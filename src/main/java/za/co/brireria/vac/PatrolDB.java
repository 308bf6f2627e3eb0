/*
 * Keeps an on-device SQLite record of patrols, the tags each patrol plans, and each tag scan, and
 * pushes those records to the server. Callers insert patrol rows and planned tags, then move a
 * patrol through statuses such as New, In Progress, Completed and UserCancelled. Each tag read
 * adds a Pending scan row. processPatrols makes one pass: it reads every patrol as JSON strings
 * and ages out expired ones. It posts each Pending scan and sends the final state of finished
 * patrols with endPatrol, storing server ids and the synced flag when replies arrive. The three
 * tables are linked only by instance_id, with no foreign keys, so deletes are made table by table.
 */
package za.co.brireria.vac;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.net.HttpURLConnection;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.controller.AttachedChecklistController;

import static za.co.brireria.vac.Config.TAG;

/**
 * Extends SQLiteOpenHelper, so each getWritableDatabase or getReadableDatabase call reopens the
 * connection after an earlier close(). The network callbacks in processPatrols rely on this,
 * because they run after the pass has closed the helper.
 */
public class PatrolDB extends SQLiteOpenHelper {
    /**
     * Any change to this number runs onUpgrade, which drops and recreates all three tables, so
     * every stored patrol and scan on the device is lost, synced or not.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "patrol_manager";
    /**
     * One row per patrol instance, keyed by instance_id.
     */
    private static final String TABLE_PATROL = "patrol";
    /**
     * One row per tag scan made during a patrol. Its own id is the local id later linked in
     * QuestionDB and the checklist controller, and remote_id holds the server's id once the scan
     * is posted.
     */
    private static final String TABLE_TAGGED = "instance_tag";
    /**
     * Planned tags for a patrol instance, with the order in which they are to be scanned and the
     * checklist attached to each.
     */
    private static final String TABLE_TAG = "patrol_tag";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_JWT = "jwt";
    private static final String KEY_P_ID = "patrol_id";
    private static final String KEY_I_ID = "instance_id";
    private static final String KEY_START = "started_at";
    private static final String KEY_ENDS = "ends_at";
    private static final String KEY_P_TIME = "patrol_time";
    private static final String KEY_STATUS = "status";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_SYNCED = "synced";
    private static final String KEY_END_LAT = "completed_lat";
    private static final String KEY_END_LONG= "completed_long";
    private static final String KEY_ENDED = "completed";
    private static final String KEY_CAN_CANCEL = "can_cancel";

    private static final String KEY_TNAME= "tag_name";
    private static final String KEY_T_ID = "tag_id";
    private static final String KEY_TYPE = "patrol_type";
    private static final String KEY_TIME = "time";
    private static final String KEY_TOL = "tolerance";
    private static final String KEY_ORD = "tag_order";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LONG= "lng";
    private static final String KEY_STAMP = "timestamp";
    private static final String KEY_R_ID = "remote_id";
    private static final String KEY_TO_SOON = "too_soon";
    private static final String KEY_TO_LATE = "too_late";

    private static final String KEY_CLIST = "checklist";

    /**
     * Kept so processPatrols and its network callbacks can build QuestionDB and
     * AttachedChecklistController.
     */
    private Context mContext;

    public PatrolDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // instance_id is the primary key here, so it comes from the caller rather than being
        // generated. ends_at holds epoch milliseconds, since processPatrols compares it with
        // System.currentTimeMillis().
        String CREATE_PATROL_TABLE = "CREATE TABLE " + TABLE_PATROL + "(" +
                                    KEY_I_ID + " INTEGER PRIMARY KEY," +
                                    KEY_NAME + " TEXT," +
                                    KEY_TYPE + " TEXT," +
                                    KEY_JWT + " TEXT," +
                                    KEY_P_ID + " INTEGER, " +
                                    KEY_START + " INTEGER, " +
                                    KEY_ENDS + " INTEGER, " +
                                    KEY_ENDED + " TEXT, " +
                                    KEY_P_TIME + " TEXT, " +
                                    KEY_END_LAT + " TEXT, " +
                                    KEY_END_LONG + " TEXT, " +
                                    KEY_CAN_CANCEL + " TEXT, " +
                                    KEY_COMMENT + " TEXT, " +
                                    KEY_SYNCED + " TEXT, " +
                                    KEY_STATUS + " TEXT)";
        String CREATE_TAG_TABLE = "CREATE TABLE " + TABLE_TAG + "(" +
                                    KEY_ID + " INTEGER PRIMARY KEY," +
                                    KEY_I_ID + " INTEGER ," +
                                    KEY_T_ID + " INTEGER," +
                                    KEY_TIME + " INTEGER," +
                                    KEY_TOL + " INTEGER," +
                                    KEY_ORD + " INTEGER," +
                                    KEY_TNAME + " TEXT, " +
                                    KEY_CLIST + " TEXT)";
        // Column order here fixes the indexes read in processPatrols: 0 id, 2 tag_id, 4 lat, 5
        // lng, 6 timestamp, 8 too_soon, 9 too_late. Inserting a column before these shifts them.
        String CREATE_TAGGED_TABLE = "CREATE TABLE " + TABLE_TAGGED + "(" +
                                    KEY_ID + " INTEGER PRIMARY KEY," +
                                    KEY_I_ID + " INTEGER," +
                                    KEY_T_ID + " INTEGER," +
                                    KEY_ORD  + " INTEGER," +
                                    KEY_LAT  + " TEXT," +
                                    KEY_LONG + " TEXT," +
                                    KEY_STAMP + " TEXT," +
                                    KEY_STATUS + " TEXT," +
                                    KEY_TO_SOON + " TEXT," +
                                    KEY_TO_LATE + " TEXT," +
                                    KEY_R_ID + " TEXT" + ")";
        db.execSQL(CREATE_PATROL_TABLE);
        db.execSQL(CREATE_TAG_TABLE);
        db.execSQL(CREATE_TAGGED_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading Patrol database");
        // Drop order does not matter, since no table references another.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATROL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGGED);
        onCreate(db);
    }

    /**
     * Inserts a patrol row, leaving synced and the completion fields NULL; getJSON later reads
     * those as empty strings. A duplicate instance_id breaks the primary key, so insert returns -1
     * and the existing row stays as it was.
     */
    void addPatrol(Integer instance_id, Integer patrol_id, String name, String type, String jwt, Long starts, Long ends, Long patrolTime, String canCancel, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_I_ID,instance_id);
        values.put(KEY_P_ID,patrol_id);
        // Html.fromHtml turns markup and entities in the name into plain text before it is stored,
        // so "A &amp; B" is saved as "A & B".
        values.put(KEY_NAME,Html.fromHtml(name).toString());
        values.put(KEY_TYPE,type);
        values.put(KEY_JWT,jwt);
        values.put(KEY_START,starts);
        values.put(KEY_ENDS,ends);
        values.put(KEY_P_TIME,patrolTime);
        values.put(KEY_CAN_CANCEL,canCancel);
        values.put(KEY_STATUS,status);
        db.insert(TABLE_PATROL,null,values);
        db.close();
    }

    /**
     * Inserts one planned tag and leaves the helper's connection open. tag_order is the value
     * getNextTagDetails matches against its position argument.
     */
    void addPatrolTag(PatrolTag patrol_tag) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_I_ID,patrol_tag.getInstanceID());
        values.put(KEY_T_ID,patrol_tag.getTagID());
        values.put(KEY_TIME,patrol_tag.getTime());
        values.put(KEY_TOL,patrol_tag.getTolerance());
        values.put(KEY_ORD,patrol_tag.getOrder());
        values.put(KEY_TNAME, patrol_tag.getName());
        values.put(KEY_CLIST, patrol_tag.getChecklist());

        long row = db.insert(TABLE_TAG,null,values);
        // insert returns the new row id, or -1 if the insert failed.
        Log.e("PATROL", "Patrol tag inserted " + row);
    }

    /**
     * Moves a patrol to In Progress; getActivePatrol and getCurrentPatrolCount find it by that
     * exact status string. ends_at becomes the deadline after which processPatrols marks it
     * Incomplete or Missed.
     */
    void startPatrol(Integer instance_id, Long started, Long ends_at) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS,"In Progress");
        contentValues.put(KEY_START,started);
        contentValues.put(KEY_ENDS,ends_at);
        db.update(TABLE_PATROL, contentValues, "instance_id = ?",new String[] { Integer.toString(instance_id) } );
        db.close();
    }

    /**
     * Completion is stored only locally. processPatrols sends it with endPatrol on a pass where
     * none of the patrol's scans is still Pending, and keeps sending on later passes until synced
     * is 1.
     */
    void setCompleted(Integer instance_id, String gps_lat, String gps_long) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Android's DateFormat writes "kk" like "HH" (00 to 23), for example "2024-01-01
        // 00:05:00". The server receives this string unchanged as the completion timestamp.
        String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
        contentValues.put(KEY_STATUS,"Completed");
        contentValues.put(KEY_ENDED,timestamp);
        contentValues.put(KEY_END_LAT, gps_lat);
        contentValues.put(KEY_END_LONG,gps_long);
        db.update(TABLE_PATROL, contentValues, "instance_id = ?",new String[] { Integer.toString(instance_id) } );
        db.close();
    }

    /**
     * Same as setCompleted, but with the UserCancelled status and the user's comment, both of
     * which endPatrol forwards to the server.
     */
    void setUserCancelled(Integer instance_id, String gps_lat, String gps_long, String comment)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
        contentValues.put(KEY_STATUS,"UserCancelled");
        contentValues.put(KEY_ENDED,timestamp);
        contentValues.put(KEY_END_LAT, gps_lat);
        contentValues.put(KEY_END_LONG,gps_long);
        contentValues.put(KEY_COMMENT,comment);
        db.update(TABLE_PATROL, contentValues, "instance_id = ?",new String[] { Integer.toString(instance_id) } );
        db.close();
    }

    /**
     * The string "1" is the only value processPatrols treats as synced; NULL, read back as "",
     * counts as unsent.
     */
    private void setSynced(Integer instance_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_SYNCED,"1");
        db.update(TABLE_PATROL, contentValues, "instance_id = ?",new String[] { instance_id.toString() } );
        db.close();
    }

    /**
     * Cancelled is not a status processPatrols sends with endPatrol, so this change stays local.
     */
    void cancelPatrol(Integer instance_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS,"Cancelled");
        db.update(TABLE_PATROL, contentValues, "instance_id = ?",new String[] { Integer.toString(instance_id) } );
        db.close();
    }

    /**
     * Any status string is written unchecked. processPatrols treats New and In Progress as live
     * and sends only Completed and UserCancelled.
     */
    public void setStatus(Integer instance_id, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS,status);
        db.update(TABLE_PATROL, contentValues, "instance_id = ?",new String[] { Integer.toString(instance_id) } );
        db.close();
    }

    /**
     * Removes only the patrol row; its planned tags and scans are removed separately by
     * deletePatrolTags and deletePatrolTagsTagged.
     */
    void deletePatrol(Integer instance_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PATROL,"instance_id = ?", new String[]{instance_id.toString()});
        db.close();
    }

    void deletePatrolTags(Integer instance_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TAG,"instance_id = ?", new String[]{instance_id.toString()});
        db.close();
    }

    private void deletePatrolTagsTagged(Integer instance_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TAGGED,"instance_id = ?", new String[]{instance_id.toString()});
        db.close();
    }

    /**
     * The id is joined into the SQL text, so a null instance_id yields "instance_id=null", which
     * matches no row and returns 0.
     */
    int getTagCount(Integer instance_id) {
        String countQuery = "SELECT  * FROM " + TABLE_TAG + " WHERE " + KEY_I_ID + "=" + instance_id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The id is bound as a string, and SQLite's integer affinity on the column lets "12" match the
     * key 12.
     */
    boolean patrolExists(String instance_id) {
        String countQuery = "SELECT  * FROM " + TABLE_PATROL + " WHERE " + KEY_I_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(instance_id) });
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Returns the cursor still before its only row, so the caller must call moveToFirst and close
     * it. Returns null when the id is absent.
     */
    Cursor getPatrol(String instance_id) {
        String pt_sql = "SELECT * FROM " + TABLE_PATROL + " WHERE " + KEY_I_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(pt_sql, new String[] { String.valueOf(instance_id) });
        if(cursor.getCount() == 1) return cursor;
        cursor.close();
        return null;
    }

    /**
     * Counts scans of any status: Pending, Completed or Missed. processPatrols uses a zero here to
     * choose Incomplete over Missed.
     */
    int getTaggedCount(Integer instance_id) {
        String countQuery = "SELECT  * FROM " + TABLE_TAGGED + " WHERE " + KEY_I_ID + "=" + instance_id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts only scans still waiting for a server reply; tagSubmitted moves them out of Pending.
     */
    int getTaggedPendingCount(Integer instance_id) {
        String countQuery = "SELECT  * FROM " + TABLE_TAGGED + " WHERE " + KEY_I_ID + "=" + instance_id + " AND " + KEY_STATUS + "='Pending'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Matches on the scan's own id, not instance_id, so only one row changes. remote_id is the
     * server's tagged_id, or "-1" when the post was refused with 401 or 500.
     */
    private void tagSubmitted(Integer pti, String remote_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS,"Completed");
        contentValues.put(KEY_R_ID,remote_id);
        db.update(TABLE_TAGGED, contentValues, "id = ?",new String[] { Integer.toString(pti) } );
        db.close();
    }

    /**
     * Returns every column in table order, so processPatrols reads fields by the indexes fixed in
     * onCreate. Returns null rather than an empty cursor when nothing is Pending.
     */
    private Cursor getPendingTags(Integer instance_id) {
        String pt_sql = "SELECT * FROM " + TABLE_TAGGED + " WHERE " + KEY_I_ID + "=" + instance_id + " AND " + KEY_STATUS + "='Pending'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(pt_sql,null);
        if(cursor.getCount() > 0) return cursor;
        cursor.close();
        return null;
    }

    /**
     * Selects only id and remote_id, at index 0 and 1, for scans the server has already answered.
     */
    private Cursor getTaggedTags(Integer instance_id) {
        String pt_sql = "SELECT id,remote_id FROM " + TABLE_TAGGED + " WHERE " + KEY_I_ID + "=" + instance_id + " AND " + KEY_STATUS + "='Completed'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(pt_sql,null);
        if(cursor.getCount() > 0) return cursor;
        cursor.close();
        return null;
    }

    /**
     * Returns null both when no patrol is In Progress and when more than one is. The returned
     * cursor is not yet moved to its row.
     */
    public Cursor getActivePatrol() {
        String pt_sql = "SELECT * FROM " + TABLE_PATROL + " WHERE " + KEY_STATUS + "='In Progress'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(pt_sql,null);
        if(cursor.getCount() == 1) return cursor;
        cursor.close();
        return null;
    }

    /**
     * position is compared with tag_order, so it must use the numbering the tags were stored with.
     * The cursor comes back already on its first row, with the six selected columns in the order
     * listed.
     */
    Cursor getNextTagDetails(Integer instance_id, Integer position) {
        String next_tag_sql = "SELECT t1."+KEY_TNAME+",t1."+KEY_T_ID+",t1."+KEY_ORD+",t1."+KEY_TIME+",t1."+KEY_TOL+", t1."+KEY_CLIST+" FROM "+ TABLE_TAG +" t1  WHERE t1."+KEY_ORD+"=" + position + " AND t1." + KEY_I_ID + "=" + instance_id;
        Log.d(TAG, next_tag_sql);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(next_tag_sql, null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            return cursor;
        }
        cursor.close();
        return null;
    }

    /**
     * Marks every scan of the instance Missed, whatever its current status, which also takes
     * Pending scans out of the posting loop in processPatrols.
     */
    public void setTagStatus(Integer instance_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS,"Missed");
        db.update(TABLE_TAGGED, contentValues, "instance_id = ?",new String[] { Integer.toString(instance_id) } );
        db.close();
    }

    /**
     * Every scan starts Pending so that processPatrols posts it. The returned row id, or -1 on
     * failure, is the local id the server's tagged_id is later attached to.
     */
    long doTag(Integer instance_id, String timestamp, String lat, String lng, Integer tag_id, Integer order, String too_soon, String too_late) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_I_ID,instance_id);
        values.put(KEY_T_ID,tag_id);
        values.put(KEY_ORD,order);
        values.put(KEY_LAT,lat);
        values.put(KEY_LONG,lng);
        values.put(KEY_STAMP,timestamp);
        values.put(KEY_STATUS,"Pending");
        values.put(KEY_TO_SOON, too_soon);
        values.put(KEY_TO_LATE, too_late);
        long id = db.insert(TABLE_TAGGED,null,values);
        db.close();

        return id;
    }

    /**
     * True only when the tag is planned for this instance and no scan row exists for it yet,
     * whatever that row's status. Example: tag 7, planned and already scanned, gives false, and so
     * does tag 9, which was never planned.
     */
    Boolean isValidTag(Integer tag_id, Integer instance_id) {
        String sql = "SELECT * FROM " + TABLE_TAG + " WHERE " + KEY_I_ID  + "=" + instance_id + " AND " + KEY_T_ID + "=" + tag_id + " AND " + KEY_T_ID +
                " NOT IN (SELECT " + KEY_T_ID + " FROM " + TABLE_TAGGED + " WHERE " + KEY_I_ID  + "=" + instance_id +")";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        int rows = cursor.getCount();
        cursor.close();
        return rows > 0;
    }

    /**
     * Unlike isValidTag, this ignores the plan: any scan row for the pair gives true.
     */
    Boolean alreadyTagged(Integer tag_id, Integer instance_id) {
        String sql = "SELECT * FROM " + TABLE_TAGGED + " WHERE " + KEY_T_ID + "=" + tag_id + " AND " + KEY_I_ID  + "=" + instance_id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        int rows = cursor.getCount();
        cursor.close();
        return rows > 0;
    }

    /**
     * Returns "" when the tag is not planned for the instance. If the row exists with a NULL
     * checklist, getString returns null instead.
     */
    String getChecklistSlug(Integer tag_id, Integer instance_id) {
        String sql = "SELECT " + KEY_CLIST + " FROM " + TABLE_TAG + " WHERE " + KEY_I_ID + "=" + instance_id + " AND " + KEY_T_ID + "=" + tag_id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        String checklist = "";
        if (cursor.moveToFirst()) {
            checklist = cursor.getString(0);
        }
        cursor.close();
        return checklist;
    }

    /**
     * Looks up by the scan's local id. Gives "" when that row does not exist, null while the scan
     * is still unanswered, and "-1" after a 401 or 500 reply.
     */
    public String getContainerID(Integer local_id) {
        String sql = "SELECT " + KEY_R_ID + " FROM " + TABLE_TAGGED + " WHERE id=" + local_id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        String remote_id = "";
        if (cursor.moveToFirst()) {
            remote_id = cursor.getString(0);
        }
        cursor.close();
        return remote_id;
    }

    /**
     * Lists the names of planned tags with no scan row, each followed by ", ". Tags Gate and Fence
     * give "Gate, Fence, ", and none gives an empty string.
     */
    String getUntagged(Integer instance_id) {
        String sql = "SELECT " + KEY_TNAME + " FROM " + TABLE_TAG + " WHERE " + KEY_I_ID  + "=" + instance_id + " AND " + KEY_T_ID +
                " NOT IN (SELECT " + KEY_T_ID + " FROM " + TABLE_TAGGED + " WHERE " + KEY_I_ID  + "=" + instance_id +")";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        StringBuilder sb = new StringBuilder();
        if (cursor.moveToFirst()) {
            do {
                sb.append(cursor.getString(0));
                sb.append(", ");
            } while(cursor.moveToNext());
        }
        cursor.close();

        return sb.toString();
    }

    /**
     * Counts patrols In Progress and, unlike the other counters, closes the database afterwards.
     */
    public int getCurrentPatrolCount() {
        String countQuery = "SELECT  * FROM " + TABLE_PATROL + " WHERE " + KEY_STATUS + " = 'In Progress'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Counts patrols not yet started or still running; finished, missed and cancelled ones are
     * left out.
     */
    int getPendingCount() {
        String countQuery = "SELECT  * FROM " + TABLE_PATROL + " WHERE " + KEY_STATUS + " = 'In Progress'" + " OR " + KEY_STATUS + " = 'New'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Reads every row of the named table into a JSON array of objects keyed by column name. Each
     * value is stored as a string and NULL as "", so callers parse numbers back and test for ""
     * rather than null. A column that throws is logged and left out of its row.
     */
    String getJSON(String table_name) {
        JSONArray result_set = new JSONArray();
        int i;
        String selectQuery = "SELECT  * FROM " + table_name;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int cols = cursor.getColumnCount();
            do {
                JSONObject row = new JSONObject();
                for(i = 0; i < cols; i++) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            if (cursor.getString(i) != null) {
                                row.put(cursor.getColumnName(i), cursor.getString(i));
                            } else {
                                // An empty string keeps the key in the object; putting a null into
                                // an org.json JSONObject would remove it.
                                row.put(cursor.getColumnName(i), "");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }

                }
                result_set.put(row);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return result_set.toString();
    }

    /**
     * Same conversion as getJSON, but only for New and In Progress patrols; processPatrols uses
     * just the array length.
     */
    public String getActiveJSON() {
        JSONArray result_set = new JSONArray();
        int i;
        String selectQuery = "SELECT  * FROM " + TABLE_PATROL + " WHERE status='New' OR status='In Progress'";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int cols = cursor.getColumnCount();
            do {
                JSONObject row = new JSONObject();
                for(i = 0; i < cols; i++) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            if (cursor.getString(i) != null) {
                                row.put(cursor.getColumnName(i), cursor.getString(i));
                            } else {
                                row.put(cursor.getColumnName(i), "");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }

                }
                result_set.put(row);
            }while(cursor.moveToNext());
        }
        cursor.close();

        return result_set.toString();
    }

    /**
     * Makes one sync and cleanup pass over every patrol. status and the other fields come from the
     * snapshot taken at the start, so a status changed by setStatus during the pass is acted on
     * only in the next pass. Any JSONException, such as an ends_at that is not a number, ends the
     * whole loop and leaves later patrols for the next call.
     */
    void processPatrols() {
        try {
            String completedStatus = "Completed", inProgressStatus = "In Progress";
            JSONArray activeArray = new JSONArray(getActiveJSON());
            // With no New or In Progress patrol left, a temporary tracking interval is set back to
            // the saved one.
            if (activeArray.length() == 0 && Config.TEMPORARY_LOCATE) {
                Config.TRACKING_INTERVAL = Config.TRACKING_INTERVAL_OLD;
                Config.TEMPORARY_LOCATE = false;
            }
            JSONArray array = new JSONArray(getJSON(TABLE_PATROL));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // getJSON returns every value as a string; getInt and getLong parse them, and
                // empty strings stand for NULL columns.
                Integer instance_id = object.getInt(KEY_I_ID);
                String jwt = object.getString(KEY_JWT);
                long ends_at = object.getLong(KEY_ENDS);
                String completed = object.getString(KEY_ENDED);
                String gps_lat = object.getString(KEY_END_LAT);
                String gps_long = object.getString(KEY_END_LONG);
                String status = object.getString(KEY_STATUS);
                String comment = object.getString(KEY_COMMENT);
                String synced = object.getString(KEY_SYNCED);
                String newStatus = "New";

                if (status.equals(inProgressStatus)) {
                    // Past ends_at, a running patrol becomes Incomplete if nothing was scanned and
                    // Missed if at least one scan exists. Example: ends_at 1000 ms ago with two
                    // scans gives Missed.
                    if (System.currentTimeMillis() > ends_at) {
                        if (getTaggedCount(instance_id) == 0) {
                            setStatus(instance_id, "Incomplete");
                        } else {
                            setStatus(instance_id, "Missed");
                        }
                    }

                    // The temporary tracking interval is dropped whenever an In Progress patrol is
                    // seen, expired or not.
                    if (Config.TEMPORARY_LOCATE) {
                        Config.TRACKING_INTERVAL = Config.TRACKING_INTERVAL_OLD;
                        Config.TEMPORARY_LOCATE = false;
                    }
                }

                // Finished patrols are handled only when none of their scans is still Pending, so
                // a patrol's final state is sent only after all its scans are answered.
                if (getTaggedPendingCount(instance_id) == 0 && !status.equals(inProgressStatus) && !status.equals("New")) {
                    // Re-links each answered scan's local id to its remote id in QuestionDB. This
                    // repeats on every pass for as long as the scan rows remain.
                    Cursor c = getTaggedTags(instance_id);
                    QuestionDB qdb = new QuestionDB(mContext);
                    while (c != null && c.moveToNext()) {
                        String tagged_id = c.getString(0);
                        String remote_id = c.getString(1);
                        qdb.setContainerID(tagged_id, remote_id, "PatrolTagInstance");
                    }
                    qdb.close();
                    // Only Completed and UserCancelled are reported. Success sets synced, and
                    // failure leaves it unset so the next pass tries again.
                    if ((status.equals(completedStatus) || status.equals("UserCancelled")) && !synced.equals("1"))
                        endPatrol(instance_id, jwt, gps_lat, gps_long, completed, status, comment);

                    //Clean up finished patrols 12 hours after they end; unsynced ones are kept unless incomplete
                    long timeElapsed = ends_at + 43200000L;
                    // Example: ends_at at 08:00 makes the patrol eligible from 20:00. Its planned
                    // tags and scans are removed first, whatever then happens to the patrol row.
                    if (timeElapsed < System.currentTimeMillis()) {
                        deletePatrolTagsTagged(instance_id);
                        deletePatrolTags(instance_id);

                        // Incomplete rows go to the else branch together with synced ones and are
                        // deleted, although endPatrol never sends them.
                        if (!status.equals("Incomplete") && !synced.equals("1")) {
                            if (status.equals(completedStatus) && !synced.equals("1")) {
                                endPatrol(instance_id, jwt, gps_lat, gps_long, completed, status, comment);
                            }
                        } else {
                            Log.d(TAG, "Patrol " + instance_id + " completed and synced. deleting");
                            deletePatrol(instance_id);
                        }

                    }
                }

                // A patrol not started before its deadline is marked Missed and synced at once.
                // Nothing is sent for it, and a pass 12 hours after its deadline deletes it
                // through the synced branch above.
                if (status.equals(newStatus) && System.currentTimeMillis() > ends_at) {
                    setStatus(instance_id, "Missed");
                    setSynced(instance_id);
                }
                // Each Pending scan is posted separately. Replies arrive asynchronously, after
                // this method returns, so a scan still awaiting its reply is posted again if
                // another pass runs first.
                if (getTaggedPendingCount(instance_id) > 0) {
                    Cursor c = getPendingTags(instance_id);
                    while (c != null && c.moveToNext()) {
                        // These indexes follow the column order of the scan table in onCreate.
                        final int pti_id = c.getInt(0);
                        int tag_id = c.getInt(2);
                        String tag_gps_lat = c.getString(4);
                        String tag_gps_long = c.getString(5);
                        String stamp = c.getString(6);
                        String too_soon = c.getString(8);
                        String too_late = c.getString(9);

                        // The patrol's jwt authorizes the post; too_soon and too_late are sent as
                        // the strings doTag stored.
                        AndroidNetworking.post(Config.BASE_URL + "api/v2/patrol-instance-tag")
                                .addBodyParameter("imei", Config.IMEI)
                                .addBodyParameter("timestamp", stamp)
                                .addBodyParameter("lat", tag_gps_lat)
                                .addBodyParameter("lng", tag_gps_long)
                                .addBodyParameter("tag_id", Integer.toString(tag_id))
                                .addBodyParameter("instance_id", Integer.toString(instance_id))
                                .addBodyParameter("too_soon", too_soon)
                                .addBodyParameter("too_late", too_late)
                                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                                .addBodyParameter("timezone", TimeZone.getDefault().getID())
                                .addHeaders("Authorization", "Bearer " + jwt)
                                .setPriority(Priority.MEDIUM)
                                .build()
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // A reply without tagged_id throws here, and the scan
                                            // stays Pending for the next pass.
                                            String log_id = response.getString("tagged_id");
                                            Log.d(TAG, "TAGGED ID: " + log_id);
                                            // The local row is completed first. The same remote id
                                            // then goes to QuestionDB and to the checklist records
                                            // that refer to this scan's local id.
                                            tagSubmitted(pti_id, log_id);
                                            QuestionDB qdb = new QuestionDB(mContext);
                                            Log.d(TAG, pti_id + " local has a remote id " + log_id);
                                            qdb.setContainerID(Integer.toString(pti_id), log_id, "PatrolTagInstance");
                                            qdb.close();

                                            AttachedChecklistController attachedChecklistController = new AttachedChecklistController(mContext);
                                            attachedChecklistController.updateTagRemoteId(pti_id, log_id);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onError(ANError anError) {
                                        Util.resolveANError(anError,"POST", Config.BASE_URL + "api/v2/patrol-instance-tag");
                                        // A 401 or 500 reply marks the scan Completed with remote
                                        // id "-1", so it is not posted again. Other failures leave
                                        // it Pending for a retry on the next pass.
                                        if (anError.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED || anError.getErrorCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                            tagSubmitted(pti_id, "-1");
                                        }
                                    }

                                });
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // Closes the helper before the network callbacks run; their writes reopen the database
        // through getWritableDatabase.
        this.close();
    }

    /**
     * Sends a patrol's final status, comment, completion time and position with a PUT, with the
     * instance id in the query string. Only success sets synced; an error is just logged, so
     * processPatrols calls this again on later passes.
     */
    private void endPatrol(final Integer instance_id, String passed_jwt, String gps_lat, String gps_long , String completed, String status, String comment) {
        AndroidNetworking.put(Config.BASE_URL + "api/v2/patrol-instance?id=" + instance_id )
                .addBodyParameter("status",status)
                .addBodyParameter("comment",comment)
                .addBodyParameter("timestamp",completed)
                .addBodyParameter("gps_lat",gps_lat)
                .addBodyParameter("gps_long",gps_long)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("timezone", TimeZone.getDefault().getID())
                .addHeaders("Authorization","Bearer "+ passed_jwt)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "END PATROL SUCCESS: " + instance_id);
                        setSynced(instance_id);
                    }
                    @Override
                    public void onError(ANError anError) {
                        Util.resolveANError(anError,"PUT (endPatrol) ",Config.BASE_URL + "api/v2/patrol-instance?id=" + instance_id);
                    }
                });

    }


}
