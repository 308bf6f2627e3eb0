/*
 * Keeps the device's local SQLite copy of checklists and question groups in step with the server.
 * Every read and write method opens a connection from the inherited database helper, runs one
 * query or statement and closes it again. The network methods fetch JSON with AndroidNetworking
 * and feed it back into those same methods from their callbacks. A sync runs through refresh,
 * getFromServer or getChecklistV3, which insert or reactivate the checklist row, then
 * getQuestions, which needs that row to exist already, then getGroupQuestions for each grouped
 * question. updateAccessStatus stands apart and reports a status through Retrofit.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.RetrofitClient;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.interfaces.ApiService;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.model.QuestionGroupModel;

/**
 * Data-access class for the checklist and question_group tables; it gets getWritableDatabase from
 * InstacomDB and uses it for reads as well as writes.
 */
public class ChecklistController extends InstacomDB {

    private Context mContext;

    /**
     * Passes the context to the database helper, from which every method below opens its
     * connection.
     */
    public ChecklistController(Context context) {
        super(context);
    }

    /**
     * Inserts a new checklist row from the model and returns the row id reported by
     * SQLiteDatabase.insert, which is -1 when the insert fails. The questions column is not
     * written here; getQuestions fills it later through update. refresh and getChecklistV3 call
     * exists before this, but getFromServer inserts directly.
     */
    public long create(ChecklistModel ChecklistModel) {
        // get data as content values
        ContentValues values = new ContentValues();
        values.put("id", ChecklistModel.getId());
        values.put("deleted", ChecklistModel.getDeleted());
        values.put("category_id", ChecklistModel.getCategoryID());
        values.put("name", ChecklistModel.getName());
        values.put("slug", ChecklistModel.getSlug());
        values.put("checklist_type_id", ChecklistModel.getChecklistTypeId());
        values.put("num_questions", ChecklistModel.getNumQuestions());
        values.put("auto_restart", ChecklistModel.getAutoRestart());
        values.put("auto_restart_offset", ChecklistModel.getAutoRestartOffset());
        values.put("manual_recipients", ChecklistModel.getManualRecipients());
        values.put("choose_recipients", ChecklistModel.getChooseRecipients());
        values.put("oi_get_locality_id", ChecklistModel.getOIGetLocalityID());
        values.put("optional_recipients", ChecklistModel.getOptionalRecipients());
        values.put("device_printable", ChecklistModel.getDevicePrintable());
        values.put("email_csv", ChecklistModel.getEmailCSV());
        values.put("meta_data", ChecklistModel.getMetaData());

        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        long createID = db.insert("checklist", null, values);
        // The connection is closed before returning, as in every method here, so each call from a
        // network callback opens its own.
        db.close();

        return createID;
    }

    /**
     * True when at least one checklist row has this id; moveToFirst returns false on an empty
     * result. refresh and getChecklistV3 use it to choose between markActive and create.
     */
    public boolean exists(int id) {
        String selectQuery = "SELECT * FROM checklist WHERE id = ?";
        String[] selectionArgs = {String.valueOf(id)};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        boolean exists = cursor.moveToFirst();

        cursor.close();
        db.close();

        return exists;
    }

    /**
     * The same test for question_group, keyed by remote_slug. getGroupQuestions calls it after its
     * update to decide whether a new row has to be inserted.
     */
    public boolean groupExists(String slug) {
        String selectQuery = "SELECT * FROM question_group WHERE remote_slug = ?";
        String[] selectionArgs = {slug};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        boolean exists = cursor.moveToFirst();

        cursor.close();
        db.close();

        return exists;
    }

    /**
     * Lists the non-deleted checklists of one category, sorted by name, and returns an empty list
     * when none match.
     */
    public List<ChecklistModel> readActive(int category_id) {
        List<ChecklistModel> recordsList = new ArrayList<ChecklistModel>();

        // category_id is an int, so the concatenated text can only hold digits and an optional
        // minus sign.
        String sql = "SELECT * FROM checklist WHERE category_id = " + category_id + " AND deleted = 0 ORDER BY name";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // loop through all rows and add to list
        if (cursor.moveToFirst()) {
            // Each row becomes a fresh model. Columns are looked up by name, so their order in the
            // table does not matter.
            do {
                ChecklistModel ChecklistModel = new ChecklistModel();
                ChecklistModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                ChecklistModel.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
                ChecklistModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                ChecklistModel.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
                // create never writes this column, so a row keeps whatever the table gives it
                // until getQuestions has stored the question JSON.
                ChecklistModel.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
                ChecklistModel.setChecklistTypeId(cursor.getInt(cursor.getColumnIndex("checklist_type_id")));
                ChecklistModel.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));
                ChecklistModel.setAutoRestart(cursor.getInt(cursor.getColumnIndex("auto_restart")));
                ChecklistModel.setAutoRestartOffset(cursor.getInt(cursor.getColumnIndex("auto_restart_offset")));
                ChecklistModel.setManualRecipients(cursor.getInt(cursor.getColumnIndex("manual_recipients")));
                ChecklistModel.setChooseRecipients(cursor.getInt(cursor.getColumnIndex("choose_recipients")));
                ChecklistModel.setOIGetLocalityID(cursor.getInt(cursor.getColumnIndex("oi_get_locality_id")));
                ChecklistModel.setOptionalRecipients(cursor.getString(cursor.getColumnIndex("optional_recipients")));
                ChecklistModel.setDevicePrintable(cursor.getInt(cursor.getColumnIndex("device_printable")));
                ChecklistModel.setEmailCSV(cursor.getString(cursor.getColumnIndex("email_csv")));
                ChecklistModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));

                // add to list
                recordsList.add(ChecklistModel);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        // return the list of records
        return recordsList;
    }

    /**
     * Loads a checklist by slug. When none matches it returns a model with id -1 instead of null,
     * so callers have to test the id.
     */
    public ChecklistModel readOne(String slug) {
        String selectQuery = "SELECT * FROM checklist WHERE slug = ?";
        String[] selectionArgs = {slug};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        ChecklistModel ChecklistModel = new ChecklistModel();

        // If several rows share the slug, only the first one the query returns is read.
        if (cursor.moveToFirst()) {
            ChecklistModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
            ChecklistModel.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            ChecklistModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            ChecklistModel.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
            ChecklistModel.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
            ChecklistModel.setChecklistTypeId(cursor.getInt(cursor.getColumnIndex("checklist_type_id")));
            ChecklistModel.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));
            ChecklistModel.setAutoRestart(cursor.getInt(cursor.getColumnIndex("auto_restart")));
            ChecklistModel.setAutoRestartOffset(cursor.getInt(cursor.getColumnIndex("auto_restart_offset")));
            ChecklistModel.setManualRecipients(cursor.getInt(cursor.getColumnIndex("manual_recipients")));
            ChecklistModel.setChooseRecipients(cursor.getInt(cursor.getColumnIndex("choose_recipients")));
            ChecklistModel.setOIGetLocalityID(cursor.getInt(cursor.getColumnIndex("oi_get_locality_id")));
            ChecklistModel.setOptionalRecipients(cursor.getString(cursor.getColumnIndex("optional_recipients")));
            ChecklistModel.setDevicePrintable(cursor.getInt(cursor.getColumnIndex("device_printable")));
            ChecklistModel.setEmailCSV(cursor.getString(cursor.getColumnIndex("email_csv")));
            ChecklistModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
        } else {
            // checklist not found
            ChecklistModel.setId(-1);
        }

        cursor.close();
        db.close();

        // return the checklist
        return ChecklistModel;
    }

    /**
     * Fetches one checklist by slug from the v2 endpoint, inserts it with its deleted flag taken
     * from markDeleted, and then starts getQuestions for it. The method returns at once, and all
     * storage happens in the callback.
     */
    public void getFromServer(String slug, final Boolean markDeleted) {

        String url = Config.BASE_URL + "api/v2/checklist?slug=" + slug;
            // The bearer token is read from Config when the request is built, so a token changed
            // afterwards does not affect this request.
            AndroidNetworking.get(url)
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e(Config.TAG, "CHECKLIST: " + response.toString());

                            try {
                                // This response carries the checklist under data and its questions
                                // as a top-level array, so the count is the array length. The list
                                // endpoint used in refresh sends a number in the questions field
                                // instead.
                                JSONObject json = response.getJSONObject("data");
                                JSONArray questions = response.getJSONArray("questions");

                                ChecklistModel checklist = new ChecklistModel();
                                checklist.setId(json.getInt("id"));
                                // true stores 1 and false stores 0. With 0 the checklist shows up
                                // in readActive.
                                checklist.setDeleted(markDeleted ? 1 : 0 );
                                // Server-loaded checklists get category 0, as in refresh and
                                // getChecklistV3.
                                checklist.setCategoryID(0);
                                checklist.setName(json.getString("name"));
                                checklist.setSlug(json.getString("slug"));
                                checklist.setChecklistTypeId(json.getInt("checklist_type_id"));
                                checklist.setAutoRestart(json.getInt("auto_restart"));
                                checklist.setNumQuestions(questions.length());
                                checklist.setAutoRestartOffset(json.getInt("auto_restart_offset"));
                                checklist.setManualRecipients(json.getInt("manual_recipients"));
                                checklist.setChooseRecipients(json.getInt("choose_recipients"));
                                checklist.setOptionalRecipients(json.getString("optional_recipients"));
                                // The server key oi_get_location is stored in the
                                // oi_get_locality_id column.
                                checklist.setOIGetLocalityID(json.getInt("oi_get_location"));
                                checklist.setDevicePrintable(json.getInt("device_printable"));
                                checklist.setEmailCSV(json.getString("email_csv"));
                                checklist.setMetaData(json.getString("meta_data"));

                                // create must come before getQuestions, because getQuestions reads
                                // the row back by slug before it sends its own request.
                                create(checklist);
                                getQuestions(checklist.getSlug());

                                Log.d(Config.TAG, "Checklist: " + json.getInt("id") + " retrieved from server and saved");

                            } catch (JSONException e) {
                                // A missing or mistyped key throws before create, so nothing is
                                // stored for this checklist.
                                Log.e(Config.TAG, "Exception: " + e.getMessage());
                            }
                        }
                        @Override
                        public void onError(ANError anError) {
                            // Network and HTTP errors go to the shared handler with the method and
                            // URL, and the local tables are left unchanged.
                            Util.resolveANError(anError, "GET", url);
                        }
                    });

    }

    /**
     * Lists all non-deleted checklists across categories, sorted by name. This version also copies
     * category_id into each model.
     */
    public List<ChecklistModel> readActive() {
        List<ChecklistModel> recordsList = new ArrayList<ChecklistModel>();

        String sql = "SELECT * FROM checklist WHERE deleted = 0 ORDER BY name";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                ChecklistModel ChecklistModel = new ChecklistModel();
                ChecklistModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                ChecklistModel.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
                ChecklistModel.setCategoryID(cursor.getInt(cursor.getColumnIndex("category_id")));
                ChecklistModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                ChecklistModel.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
                ChecklistModel.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
                ChecklistModel.setChecklistTypeId(cursor.getInt(cursor.getColumnIndex("checklist_type_id")));
                ChecklistModel.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));
                ChecklistModel.setAutoRestart(cursor.getInt(cursor.getColumnIndex("auto_restart")));
                ChecklistModel.setAutoRestartOffset(cursor.getInt(cursor.getColumnIndex("auto_restart_offset")));
                ChecklistModel.setManualRecipients(cursor.getInt(cursor.getColumnIndex("manual_recipients")));
                ChecklistModel.setChooseRecipients(cursor.getInt(cursor.getColumnIndex("choose_recipients")));
                ChecklistModel.setOIGetLocalityID(cursor.getInt(cursor.getColumnIndex("oi_get_locality_id")));
                ChecklistModel.setOptionalRecipients(cursor.getString(cursor.getColumnIndex("optional_recipients")));
                ChecklistModel.setDevicePrintable(cursor.getInt(cursor.getColumnIndex("device_printable")));
                ChecklistModel.setEmailCSV(cursor.getString(cursor.getColumnIndex("email_csv")));
                ChecklistModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));

                // add to list
                recordsList.add(ChecklistModel);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        // return the list of records
        return recordsList;
    }

    /**
     * Overwrites every listed column of the row whose id equals the model's id, and reports
     * whether any row changed. category_id is not in the set, so the stored category survives an
     * update. getQuestions uses this to save the fetched question JSON over the snapshot it read
     * with readOne.
     */
    public boolean update(ChecklistModel ChecklistModel) {
        boolean updateSuccessful;

        // get data as content values
        ContentValues values = new ContentValues();
        values.put("id", ChecklistModel.getId());
        values.put("deleted", ChecklistModel.getDeleted());
        values.put("name", ChecklistModel.getName());
        values.put("slug", ChecklistModel.getSlug());
        values.put("questions", ChecklistModel.getQuestions());
        values.put("checklist_type_id", ChecklistModel.getChecklistTypeId());
        values.put("num_questions", ChecklistModel.getNumQuestions());
        values.put("auto_restart", ChecklistModel.getAutoRestart());
        values.put("auto_restart_offset", ChecklistModel.getAutoRestartOffset());
        values.put("manual_recipients", ChecklistModel.getManualRecipients());
        values.put("choose_recipients", ChecklistModel.getChooseRecipients());
        values.put("oi_get_locality_id", ChecklistModel.getOIGetLocalityID());
        values.put("optional_recipients", ChecklistModel.getOptionalRecipients());
        values.put("device_printable", ChecklistModel.getDevicePrintable());
        values.put("email_csv", ChecklistModel.getEmailCSV());
        values.put("meta_data", ChecklistModel.getMetaData());

        // update row
        String where = "id = ?";

        // it's a good practice to use parameter ?, instead of concatenate string
        String[] whereArgs = { Integer.toString(ChecklistModel.getId()) };

        SQLiteDatabase db = this.getWritableDatabase();

        // update returns the number of rows changed. 0 means no row has that id, for example a
        // model with id -1 from readOne.
        updateSuccessful = db.update("checklist", values, where, whereArgs) > 0;

        db.close();

        return updateSuccessful;
    }

    /**
     * Rewrites id, name and questions of the group whose remote_slug matches the model. The number
     * of changed rows is discarded, so getGroupQuestions relies on groupExists to know whether a
     * row was there.
     */
    private void updateQuestionGroup(QuestionGroupModel newQuestionGroupModel) {
        // get data as content values
        ContentValues values = new ContentValues();
        values.put("id", newQuestionGroupModel.getId());
        values.put("name", newQuestionGroupModel.getName());
        values.put("questions", newQuestionGroupModel.getQuestions());

        String where = "remote_slug = ?";

        String[] whereArgs = { newQuestionGroupModel.getRemoteSlug() };

        SQLiteDatabase db = this.getWritableDatabase();

        db.update("question_group", values, where, whereArgs);

        db.close();

    }

    /**
     * Reactivates a checklist that the server still lists. Only the deleted flag, name, category,
     * type and location flag are refreshed from the list data; the other columns keep their stored
     * values until getQuestions runs update. Nothing happens if no row has the id.
     */
    public void markActive(int id, int checklist_type_id, String name, int getOILocation, int category_id) {

        // get data as content values
        ContentValues values = new ContentValues();
        values.put("deleted", 0);
        values.put("name", name);
        values.put("category_id", category_id);
        values.put("checklist_type_id", checklist_type_id);
        values.put("oi_get_locality_id", getOILocation);

        // update row
        String where = "id = ?";
        String[] whereArgs = { Integer.toString(id) };

        SQLiteDatabase db = this.getWritableDatabase();

        db.update("checklist", values, where, whereArgs);

        db.close();
    }

    /**
     * Flags every active checklist as deleted. refresh calls this before reading the server list,
     * so any checklist missing from that list stays flagged.
     */
    public void markAllDeleted() {

        // get data as content values
        ContentValues values = new ContentValues();
        values.put("deleted", 1);

        // update row
        String where = "deleted = 0";

        SQLiteDatabase db = this.getWritableDatabase();

        db.update("checklist", values, where, null);

        db.close();
    }

    /**
     * Inserts a group row holding only slug, questions and name. No id is put, so the id column
     * gets whatever the table assigns.
     */
    private void createQuestionGroup(QuestionGroupModel questionGroupModel) {
        // get data as content values
        ContentValues values = new ContentValues();
        values.put("remote_slug", questionGroupModel.getRemoteSlug());
        values.put("questions", questionGroupModel.getQuestions());
        values.put("name", questionGroupModel.getName());

        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("question_group", null, values);
        db.close();

    }

    /**
     * Loads the first group with this remote slug. When there is none, it returns a model with id
     * -1 and no other field set.
     */
    public QuestionGroupModel readGroupedQuestion(String slug) {

        String selectQuery = "SELECT * FROM question_group WHERE remote_slug = ?";

        SQLiteDatabase db = this.getWritableDatabase();

        String[] selectionArgs = { slug };

        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        QuestionGroupModel questionGroupModel = new QuestionGroupModel();

        if (cursor.moveToFirst()) {

            questionGroupModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
            questionGroupModel.setRemoteSlug(cursor.getString(cursor.getColumnIndex("remote_slug")));
            questionGroupModel.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
            questionGroupModel.setName(cursor.getString(cursor.getColumnIndex("name")));

        } else {
            questionGroupModel.setId(-1);
        }

        cursor.close();
        db.close();

        // return the question group
        return questionGroupModel;
    }

    /**
     * Removes every checklist row with this slug and returns true when at least one row went.
     * markAllDeleted only flags rows, but this removes them.
     */
    public boolean deleteOne(String slug) {

        boolean deleteSuccessful = false;

        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "slug = ?";

        String[] whereArgs = { slug };

        deleteSuccessful = db.delete("checklist", whereClause, whereArgs) > 0;

        db.close();

        return deleteSuccessful;
    }

    /**
     * Resyncs the whole checklist list from the v2 endpoint. The callback flags all local
     * checklists deleted, then reactivates or inserts each server entry, and fetches the questions
     * of each one either way.
     */
    public void refresh() {
        String url = Config.BASE_URL + "api/v2/checklist";

        ANRequest request = AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d(Config.TAG, "GET JSON FROM " + url + " :" +response.toString());

                // This runs before any parsing. If data is missing or is not an array, the outer
                // catch is reached and every checklist stays flagged deleted.
                markAllDeleted();

                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each entry has its own try, so a malformed entry is skipped and stays
                        // deleted while later entries still sync.
                        try {
                            JSONObject json = jsonArray.getJSONObject(i);

                            int id = json.getInt("id");
                            String slug = json.getString("slug");
                            String name = json.getString("name");
                            int getOILocation = json.getInt("oi_get_location");
                            int checklist_type_id = json.getInt("checklist_type_id");

                            // Local rows are matched by server id, not by slug.
                            if (exists(id)) {
                                markActive(id, checklist_type_id, name, getOILocation, 0);
                                getQuestions(slug);

                            } else {
                                ChecklistModel checklist = new ChecklistModel();
                                checklist.setId(id);
                                checklist.setDeleted(0);
                                checklist.setCategoryID(0);
                                checklist.setName(json.getString("name"));
                                checklist.setSlug(json.getString("slug"));
                                checklist.setChecklistTypeId(json.getInt("checklist_type_id"));
                                // Here questions is read as an integer count, whereas
                                // getFromServer counts an array.
                                checklist.setNumQuestions(json.getInt("questions"));
                                checklist.setAutoRestart(json.getInt("auto_restart"));
                                checklist.setAutoRestartOffset(json.getInt("auto_restart_offset"));
                                checklist.setManualRecipients(json.getInt("manual_recipients"));
                                checklist.setChooseRecipients(json.getInt("choose_recipients"));
                                checklist.setOptionalRecipients(json.getString("optional_recipients"));
                                checklist.setOIGetLocalityID(json.getInt("oi_get_location"));
                                checklist.setDevicePrintable(json.getInt("device_printable"));
                                checklist.setEmailCSV(json.getString("email_csv"));
                                checklist.setMetaData(json.getString("meta_data"));

                                create(checklist);
                                getQuestions(checklist.getSlug());

                            }

                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception: " + e.getMessage());
                        }

                    }
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Exception: " + e.getMessage());
                }

            }
            @Override
            public void onError(ANError anError) {
                Util.resolveANError(anError, "GET", url);
            }
        });

    }

    /**
     * Runs the refresh loop body for a single checklist against the v3 endpoint: reactivate or
     * insert by id, then fetch the questions. Unlike refresh, it does not flag other checklists
     * deleted first.
     */
    public void getChecklistV3(String slug) {
        String url = Config.BASE_URL + "api/v3/checklist?slug=" + slug;
        ANRequest request = AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(Config.TAG, "GET JSON FROM " + url + " :" + response.toString());
                try {
                    JSONObject json = response.getJSONObject("data");
                    int id = json.getInt("id");
                    String slug = json.getString("slug");
                    String name = json.getString("name");
                    int getOILocation = json.getInt("oi_get_location");
                    int checklist_type_id = json.getInt("checklist_type_id");
                    if (exists(id)) {
                        markActive(id, checklist_type_id, name, getOILocation, 0);
                        getQuestions(slug);

                    } else {
                        ChecklistModel checklist = new ChecklistModel();
                        checklist.setId(id);
                        checklist.setDeleted(0);
                        checklist.setCategoryID(0);
                        checklist.setName(json.getString("name"));
                        checklist.setSlug(json.getString("slug"));
                        checklist.setChecklistTypeId(json.getInt("checklist_type_id"));
                        checklist.setNumQuestions(json.getInt("questions"));
                        checklist.setAutoRestart(json.getInt("auto_restart"));
                        checklist.setAutoRestartOffset(json.getInt("auto_restart_offset"));
                        checklist.setManualRecipients(json.getInt("manual_recipients"));
                        checklist.setChooseRecipients(json.getInt("choose_recipients"));
                        checklist.setOptionalRecipients(json.getString("optional_recipients"));
                        checklist.setOIGetLocalityID(json.getInt("oi_get_location"));
                        checklist.setDevicePrintable(json.getInt("device_printable"));
                        checklist.setEmailCSV(json.getString("email_csv"));
                        checklist.setMetaData(json.getString("meta_data"));

                        create(checklist);
                        getQuestions(checklist.getSlug());

                    }
                } catch (JSONException e) {
                    // Any missing key before create or markActive leaves the local row as it was.
                    Log.e(Config.TAG, "JSON Object Exception: " + e.getMessage());
                }

            }
            @Override
            public void onError(ANError anError) {
                Util.resolveANError(anError, "GET", url);
            }
        });
    }

    /**
     * Downloads the question list for one checklist, stores it as text in the checklist row, and
     * fetches every question group it refers to.
     */
    public void getQuestions(String slug) {

        String url = Config.BASE_URL + "api/v2/device/checklist.json/" + slug;

        // Read synchronously before the request. If the row does not exist yet, this model has id
        // -1 and the later update targets id -1.
        final ChecklistModel checklist = readOne(slug);

        ANRequest request = AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.v(Config.TAG, "GET JSON FROM " + url + " :" +response.toString());

                try {

                    // The whole snapshot is written back, so any column changed locally between
                    // this read and the response is overwritten with the snapshot's value. The
                    // boolean result of update is ignored.
                    checklist.setQuestions(response.getString("questions"));
                    update(checklist);

                    // The same text is parsed again as an array. Each element needs
                    // question_type_id and options; a bad element stops the loop there, and the
                    // groups already found have their requests sent.
                    JSONArray jsonArray = new JSONArray(response.getString("questions"));

                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String questionTypeId = jsonObject.getString("question_type_id");
                        String questionOptions =  jsonObject.getString("options");

                        // question type 99 is a question group; its options hold the group slug
                        if ("99".equals(questionTypeId)) {
                            // Each group question starts its own request, so a group slug that
                            // appears twice is fetched twice, and the second result ends in an
                            // update.
                            getGroupQuestions(questionOptions);
                        }
                    }

                } catch (JSONException e) {
                    Log.e(Config.TAG, "Exception: " + e.getMessage());
                }


            }
            @Override
            public void onError(ANError anError) {
                Util.resolveANError(anError, "GET", url);
            }
        });
    }

    /**
     * Sends a status code for a log entry to the given server path, with the bearer token and
     * Config.IMEI, using Retrofit's asynchronous enqueue. Either runnable may be null and is then
     * skipped. Retrofit calls onResponse for any HTTP reply, error status codes included, so
     * onSuccess runs whenever the server answered; onFailure runs on network or conversion errors.
     */
    public void updateAccessStatus(long rawLogId, String path, String code, Runnable onSuccess, Runnable onFailure) {
        // The log id is sent as text; for example, 42 becomes "42".
        String logId = String.valueOf(rawLogId);
        ApiService apiService = RetrofitClient.getApiService();
        Call<Void> call = apiService.updateAccessStatus("Bearer " + Config.DEVICE_JWT, path, logId, code, Config.IMEI);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d(Config.TAG, "Updated access status successfully:" + response);
                if (onSuccess != null) onSuccess.run();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d(Config.TAG, "Error updating access status: " + t);
                if (onFailure != null) onFailure.run();
            }
        });
    }

    /**
     * Fetches a question group by slug and stores it, updating the local row when one exists and
     * inserting one otherwise.
     */
    private void getGroupQuestions(String slug) {

        // Read before the request. For a slug not stored yet, this is the id -1 model from
        // readGroupedQuestion.
        final QuestionGroupModel questionGroupModel = readGroupedQuestion(slug);

        String url = Config.BASE_URL + "api/question-group.json/slug/" + slug;

        ANRequest request = AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On all requests we update existing to ensure most up-to-date version

                    questionGroupModel.setQuestions(response.getString("questions"));
                    questionGroupModel.setName(response.getString("name"));
                    // For a stored group this writes the new questions and name, and puts back the
                    // id that was just read.
                    updateQuestionGroup(questionGroupModel);

                    QuestionGroupModel newQuestionGroupModel = new QuestionGroupModel();
                    newQuestionGroupModel.setRemoteSlug(slug);

                    // Checked after the update, so repeated fetches of a stored group update it
                    // and do not add a second row. A new group is inserted with only slug,
                    // questions and name.
                    if (!(groupExists(slug))) {

                        newQuestionGroupModel.setQuestions(response.getString("questions"));
                        newQuestionGroupModel.setName(response.getString("name"));
                        createQuestionGroup(newQuestionGroupModel);

                    }

                } catch (JSONException e) {
                    // A missing questions or name key stops here, before anything is written for
                    // this group.
                    Log.e(Config.TAG, "Exception: " + e.getMessage());

                }

            }
            @Override
            public void onError(ANError anError) {
                Util.resolveANError(anError, "GET", url);
            }
        });

    }

}
