/*
 * Mirrors the server's checklist categories, and the checklists in each category, into the tables
 * checklist_category and checklist_category_checklists, using a deleted flag instead of removing
 * rows. refresh fetches the category list and flags every local category and checklist as deleted.
 * For each category in the response it then reactivates or inserts the category and calls
 * getChecklists. getChecklists does the same for that category's checklists and asks
 * checklistController for each checklist's questions by slug. Anything the server no longer
 * returns stays flagged, so the readActive methods, which filter on deleted = 0, show what the
 * latest responses returned.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.ChecklistCategoryModel;
import za.co.brireria.vac.model.ChecklistModel;

public class ChecklistCategoryController extends InstacomDB {
    private Context mContext;
    /**
     * Created in the constructor from the same context; getChecklists uses it to request questions
     * for each checklist it receives.
     */
    ChecklistController checklistController;

    public ChecklistCategoryController(Context context) {
        super(context);
        this.checklistController = new ChecklistController(context);
    }

    /**
     * Create a checklist category
     * @param checklistCategoryModel
     * @return long insert ID
     */
    public long create(ChecklistCategoryModel checklistCategoryModel){
        // Writes the server id straight into the id column, so exists, readOne and update can look
        // the row up by it; returns the new row id, or -1 if SQLite rejects the insert.
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", checklistCategoryModel.getId());
        contentValues.put("deleted", checklistCategoryModel.getDeleted());
        contentValues.put("name", checklistCategoryModel.getName());

        SQLiteDatabase db = this.getWritableDatabase();
        long l = db.insert("checklist_category", null, contentValues );
        db.close();
        return l;
    }

    /**
     * Does a checklist category exist id
     * @param checklistCategoryId
     * @return boolean
     */
    public boolean exists(int checklistCategoryId) {

        // The int id is placed into the SQL text, and moveToFirst, which is false on an empty
        // cursor, gives the answer. Rows flagged deleted still count as existing, which lets
        // refresh reactivate them instead of inserting a second row.
        String sql = "SELECT * FROM checklist_category WHERE id = " + checklistCategoryId;

        SQLiteDatabase db    = this.getWritableDatabase();
        Cursor         cursor = db.rawQuery(sql, null);

        boolean exists = cursor.moveToFirst();
        cursor.close();
        db.close();
        return  exists;
    }

    /**
     * Create a Checklist
     * @param checklistModel
     * @return long insert ID
     */
    public long createChecklist(ChecklistModel checklistModel) {

        // The server id goes into checklist_id together with category_id, and device printable is
        // not stored. Example: checklist 12 listed under categories 3 and 5 becomes two rows, one
        // per category_id.
        ContentValues contentValues = new ContentValues();
        contentValues.put("checklist_id", checklistModel.getId());
        contentValues.put("deleted", checklistModel.getDeleted());
        contentValues.put("category_id", checklistModel.getCategoryID());
        contentValues.put("name", checklistModel.getName());
        contentValues.put("slug", checklistModel.getSlug());
        contentValues.put("checklist_type_id", checklistModel.getChecklistTypeId());
        contentValues.put("num_questions", checklistModel.getNumQuestions());
        contentValues.put("auto_restart", checklistModel.getAutoRestart());
        contentValues.put("auto_restart_offset", checklistModel.getAutoRestartOffset());
        contentValues.put("manual_recipients", checklistModel.getManualRecipients());
        contentValues.put("choose_recipients", checklistModel.getChooseRecipients());
        contentValues.put("oi_get_locality_id", checklistModel.getOIGetLocalityID());
        contentValues.put("optional_recipients", checklistModel.getOptionalRecipients());
        contentValues.put("email_csv", checklistModel.getEmailCSV());
        contentValues.put("meta_data", checklistModel.getMetaData());

        SQLiteDatabase db = this.getWritableDatabase();
        long l = db.insert("checklist_category_checklists", null, contentValues );
        db.close();
        return l;
    }

    /**
     * Does a checklist with this id exist in the category
     * @param checklistID
     * @param categoryId
     * @return boolean
     */
    public boolean isExists(int checklistID, int categoryId) {
        // A checklist is matched by checklist_id and category_id together, so the same checklist
        // under another category counts as absent; as with exists, rows flagged deleted still
        // count.
        String sql = "SELECT * FROM checklist_category_checklists WHERE checklist_id = " + checklistID + " AND category_id = " + categoryId;

        SQLiteDatabase db    = this.getWritableDatabase();
        Cursor         cursor = db.rawQuery(sql, null);

        boolean exists = cursor.moveToFirst();
        cursor.close();
        db.close();

        return exists;
    }

    /**
     * Read one checklist category by ID from the database and return the model
     * @param id
     * @return Checklist Category Model
     */
    public ChecklistCategoryModel readOne(int id){
        // Never returns null: when no row matches, the model comes back with id -1 and its other
        // fields unset, so callers test getId() against -1.
        String sql = "SELECT * FROM checklist_category WHERE id = '"+id+"'";

        SQLiteDatabase         db    = this.getWritableDatabase();
        Cursor                 cursor = db.rawQuery(sql, null);
        ChecklistCategoryModel checklistCategoryModel = new ChecklistCategoryModel();

        if(cursor.moveToFirst()){
            //Getting checklist category details
            checklistCategoryModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
            checklistCategoryModel.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            checklistCategoryModel.setName(cursor.getString(cursor.getColumnIndex("name")));
        }else{
            checklistCategoryModel.setId(-1);
        }

        cursor.close();
        db.close();
        return checklistCategoryModel;
    }

    /**
     * Read All Active Checklist Category
     */
    public List<ChecklistCategoryModel> readActive() {

        // Query
        List<ChecklistCategoryModel> recordsList = new ArrayList<ChecklistCategoryModel>();

        // Returns only categories not flagged deleted, sorted by name ignoring case, so "alpha"
        // comes before "Beta".
        String sql = "SELECT * FROM checklist_category WHERE deleted=0 ORDER BY name COLLATE NOCASE ASC";

        SQLiteDatabase db    = this.getWritableDatabase();
        Cursor         cursor = db.rawQuery(sql, null);

       // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ChecklistCategoryModel checklistCategoryModel = new ChecklistCategoryModel();
                checklistCategoryModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                checklistCategoryModel.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
                checklistCategoryModel.setName(cursor.getString(cursor.getColumnIndex("name")));

                // add to list
                recordsList.add(checklistCategoryModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return records list
        return recordsList;
    }

    /**
     * Update a Checklist Category
     * @param checklistCategoryModel
     */
    public boolean update(ChecklistCategoryModel checklistCategoryModel)
    {
        // Rewrites id, deleted and name on the row whose id equals the model's id. It returns true
        // when at least one row changed and false when no row has that id, and in that case
        // nothing is inserted.
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", checklistCategoryModel.getId());
        contentValues.put("deleted", checklistCategoryModel.getDeleted());
        contentValues.put("name", checklistCategoryModel.getName());

        String where = "id = ?";
        String[] whereArgs = { Integer.toString(checklistCategoryModel.getId())};
        SQLiteDatabase db = this.getWritableDatabase();

        boolean updateSuccessful = (db.update("checklist_category", contentValues, where, whereArgs) > 0);
        db.close();
        return updateSuccessful;
    }

    /**
     * Mark a Checklist Category as active
     *
     * @param checklistCategoryId
     * @param checklistCategoryName
     */
    private void markActive(int checklistCategoryId, String checklistCategoryName) {

        // Used by refresh for categories the server still lists: clears the deleted flag and takes
        // the server's current name, leaving every other column unchanged.
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 0);
        contentValues.put("name", checklistCategoryName);

        String where = "id = ?";
        String[] whereArgs = { Integer.toString(checklistCategoryId)};
        SQLiteDatabase db = this.getWritableDatabase();

        db.update("checklist_category", contentValues, where, whereArgs);
        db.close();
    }

    /**
     * Mark a checklist as active in the checklist category
     * @param checklistId
     * @param checklistName
     */
    public void markChecklistActive(int checklistId, int checklist_type_id, String checklistName, int getOILocation, int categoryID) {

        // Refreshes only deleted, name, checklist type and the location flag on the row for this
        // checklist and category. Slug, question count, recipients, email CSV and meta data keep
        // the values written when the row was inserted. The getOILocation argument is stored in
        // oi_get_locality_id.
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 0);
        contentValues.put("name", checklistName);
        contentValues.put("checklist_type_id", checklist_type_id);
        contentValues.put("oi_get_locality_id", getOILocation);

        String where = "checklist_id = ? AND category_id = ?";
        String[] whereArgs = { Integer.toString(checklistId), Integer.toString(categoryID)};
        SQLiteDatabase db = this.getWritableDatabase();

        db.update("checklist_category_checklists", contentValues, where, whereArgs);
        db.close();
    }

    /**
     * flag all checklist categories as deleted
     */
    private void markAllDeleted() {

        // Touches only rows not already flagged, which leaves every category flagged deleted;
        // refresh then clears the flag again for each category the server returns.
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 1);

        String where = "deleted = 0";
        SQLiteDatabase db = this.getWritableDatabase();

        db.update("checklist_category", contentValues, where, null);
        db.close();
    }

    /**
     * flag all checklists of all categories as deleted
     */
    public void markChecklistDeleted() {
        // Flags checklists in every category at once, so until the matching getChecklists response
        // arrives, readActive(int) returns an empty list for that category.
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 1);

        String where = "deleted = 0";
        SQLiteDatabase db = this.getWritableDatabase();

        db.update("checklist_category_checklists", contentValues, where, null);
        db.close();
    }

    /**
     * Read all active checklists in a checklist category
     */
    public List<ChecklistModel> readActive(int categoryId) {

        // Query
        List<ChecklistModel> recordsList = new ArrayList<ChecklistModel>();

        // Selects only unflagged checklists of one category, sorted by name ignoring case; the
        // category id is placed into the SQL text.
        String sql = "SELECT * FROM checklist_category_checklists WHERE deleted=0 AND category_id= " +categoryId+" ORDER BY name COLLATE NOCASE ASC";

        SQLiteDatabase db    = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ChecklistModel checklistModel = new ChecklistModel();

                checklistModel.setId(cursor.getInt(cursor.getColumnIndex("checklist_id")));
                checklistModel.setCategoryID(cursor.getInt(cursor.getColumnIndex("category_id")));
                checklistModel.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
                checklistModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                checklistModel.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
                checklistModel.setQuestions(cursor.getString(cursor.getColumnIndex("questions")));
                checklistModel.setChecklistTypeId(cursor.getInt(cursor.getColumnIndex("checklist_type_id")));
                checklistModel.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));
                checklistModel.setAutoRestart(cursor.getInt(cursor.getColumnIndex("auto_restart")));
                checklistModel.setAutoRestartOffset(cursor.getInt(cursor.getColumnIndex("auto_restart_offset")));
                checklistModel.setManualRecipients(cursor.getInt(cursor.getColumnIndex("manual_recipients")));
                checklistModel.setChooseRecipients(cursor.getInt(cursor.getColumnIndex("choose_recipients")));
                checklistModel.setOIGetLocalityID(cursor.getInt(cursor.getColumnIndex("oi_get_locality_id")));
                checklistModel.setOptionalRecipients(cursor.getString(cursor.getColumnIndex("optional_recipients")));

                // checklist model has a field device printable but this DB table does not
                checklistModel.setDevicePrintable(0);

                checklistModel.setEmailCSV(cursor.getString(cursor.getColumnIndex("email_csv")));
                checklistModel.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));

                // add to list
                recordsList.add(checklistModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return records list
        return recordsList;
    }

    /**
     * Refresh the checklist categories and checklist-category checklists from the device API endpoint
     */
    public void refresh() {
        // The device is identified by Config.IMEI in the query string and by the device JWT in the
        // Authorization header.
        final String URL = Config.BASE_URL + "api/v2/checklist-category?imei=" + Config.IMEI;

        ANRequest request = AndroidNetworking.get(URL)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();

        // The request runs asynchronously: refresh returns before any row changes, and all table
        // work happens in this listener.
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(Config.TAG, "CHECKLIST CATEGORY: " + response.toString());

                //mark all records as deleted
                markAllDeleted();
                // Both tables are flagged before the data array is read, so a response without a
                // data array leaves every category and checklist flagged deleted once the outer
                // catch has logged the error.
                markChecklistDeleted();

                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    // Entries are handled in array order; each entry's category row is written
                    // straight away, while its checklists arrive later through a separate request.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // The per-item catch logs an entry that lacks id or name, or is not an
                        // object, and skips it while the rest of the array is still processed.
                        try {
                            JSONObject json = jsonArray.getJSONObject(i);
                            int    id   = json.getInt("id");
                            String name = json.getString("name");

                            // Known ids, flagged or not, are reactivated with the server's name,
                            // and new ids are inserted. Either way getChecklists starts its own
                            // request, so a response with three categories leads to three further
                            // requests.
                            if (exists(id)) {
                                markActive(id, name);
                                // retrieve checklist-category-checklists
                                getChecklists(id);
                            } else {
                                //create new item
                                ChecklistCategoryModel checklistCategoryModel = new ChecklistCategoryModel();
                                checklistCategoryModel.setId(id);
                                checklistCategoryModel.setDeleted(0);
                                checklistCategoryModel.setName(name);

                                create(checklistCategoryModel);

                                // retrieve checklist-category-checklists
                                getChecklists(checklistCategoryModel.getId());
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Exception occurred", e);
                }
            }
            @Override
            public void onError(ANError error) {
                // On failure nothing has been flagged yet, so both tables keep the state left by
                // the previous refresh.
                Util.resolveANError(error, "GET", URL);
            }
        });
    }

    /**
     * Get all checklists in a checklist category from the device API endpoint
     * @param categoryId
     */
    public void getChecklists(final int categoryId) {
        // The category id is appended to the path; it is final so the listener can use it when
        // matching and inserting rows.
        final String URL = Config.BASE_URL + "api/v2/device/checklist-category-checklists.json/" + categoryId;

        ANRequest request = AndroidNetworking.get(URL)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        try {
                            // All five fields read before the branch must be present; a missing
                            // one throws and skips this checklist before either branch runs.
                            JSONObject json = jsonArray.getJSONObject(i);
                            int    id  = json.getInt("id");
                            String slug  = json.getString("slug");
                            String name = json.getString("name");
                            int getOILocation = json.getInt("oi_get_location");
                            int checklist_type_id = json.getInt("checklist_type_id");

                            // For a known checklist only the columns markChecklistActive writes
                            // are refreshed; questions are requested by slug in both branches.
                            if (isExists(id, categoryId))
                            {
                                markChecklistActive(id, checklist_type_id, name, getOILocation, categoryId);
                                checklistController.getQuestions(slug);
                            } else {
                                //create new val
                                ChecklistModel checklistModel = new ChecklistModel();
                                checklistModel.setId(id);
                                checklistModel.setDeleted(0);
                                checklistModel.setCategoryID(categoryId);
                                checklistModel.setName(json.getString("name"));
                                checklistModel.setSlug(json.getString("slug"));
                                checklistModel.setChecklistTypeId(json.getInt("checklist_type_id"));
                                // The server's questions value is stored as the question count,
                                // and oi_get_location becomes the locality flag.
                                checklistModel.setNumQuestions(json.getInt("questions"));
                                checklistModel.setAutoRestart(json.getInt("auto_restart"));
                                checklistModel.setAutoRestartOffset(json.getInt("auto_restart_offset"));
                                checklistModel.setManualRecipients(json.getInt("manual_recipients"));
                                checklistModel.setChooseRecipients(json.getInt("choose_recipients"));
                                checklistModel.setOptionalRecipients(json.getString("optional_recipients"));
                                checklistModel.setOIGetLocalityID(json.getInt("oi_get_location"));
                                // device_printable must be present for a new checklist to be
                                // inserted, although createChecklist does not write it to the
                                // table.
                                checklistModel.setDevicePrintable(json.getInt("device_printable"));
                                checklistModel.setEmailCSV(json.getString("email_csv"));
                                checklistModel.setMetaData(json.getString("meta_data"));

                                createChecklist(checklistModel);

                                //Need to get the questions for this checklist too..
                                checklistController.getQuestions(checklistModel.getSlug());
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error parsing checklist: " + e.getMessage(), e);

                        }
                    }
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Exception occurred", e);
                }
            }

            @Override
            public void onError(ANError error) {
                // The error is only passed to Util.resolveANError, and this category's checklists
                // stay flagged from the earlier markChecklistDeleted call.
                Util.resolveANError(error, "GET", URL);
            }
        });
    }
}
