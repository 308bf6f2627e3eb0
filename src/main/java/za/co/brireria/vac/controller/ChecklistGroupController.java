/*
 * Keeps the local checklist_group table in step with the server's checklist-group API and offers
 * row-level reads and writes on it. Each database method opens a writable handle from the
 * inherited helper, runs one statement and closes the handle before returning. Server fetches are
 * asynchronous: refresh pulls the whole list and getFromServer pulls a single group. Both store
 * each new group with an empty checklists string and then call getChecklists. Its later response
 * writes the serialized checklists array into the group row and into the checklist_group_instance
 * rows for that group. Soft deletion uses the deleted flag, which getActive filters on.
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

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.ChecklistGroupModel;

/**
 * ChecklistGroupController communicates with the server and the checklist_group table to Create, Read, Update and Delete operations.
 */

public class ChecklistGroupController extends InstacomDB {

    private Context mContext;

    /**
     * Only passes the context to the database helper; the mContext field is not assigned here.
     */
    public ChecklistGroupController(Context context) {
        super(context);
    }

    /**
     * Save checklistGroup in the database
     *
     * @param checklistGroup to be saved
     * @return row id of the inserted record, -1 on failure
     */
    public long create(ChecklistGroupModel checklistGroup) {

        // The server id is written into the id column explicitly, so local ids match server ids
        // and can be looked up with exists, readOne and markActive.
        ContentValues values = new ContentValues();
        values.put("id", checklistGroup.getId());
        values.put("deleted", checklistGroup.getDeleted());
        values.put("name", checklistGroup.getName());
        values.put("slug", checklistGroup.getSlug());
        values.put("checklists_total", checklistGroup.getChecklistsTotal());
        values.put("checklists", checklistGroup.getChecklists());
        values.put("meta_data", checklistGroup.getMetaData());

        SQLiteDatabase db = this.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
        // on a constraint violation.
        long created = db.insert("checklist_group", null, values);
        db.close();

        return created;
    }

    /**
     * Checks if checklist group exist
     *
     * @param id of checklist group to check
     * @return boolean true if exists, false other wise
     */
    public boolean exists(int id) {
        // Selects with a bound argument, so the id is never spliced into the SQL text.
        String query = "SELECT * FROM checklist_group WHERE id = ?";
        String[] args = new String[]{String.valueOf(id)};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        // moveToFirst is true when at least one row matches, so no row data is read and a
        // duplicate id still gives true.
        boolean exists = (cursor.moveToFirst());
        cursor.close();
        db.close();

        return exists;
    }

    /**
     * Get a list of checklist group
     *
     * @return List<ChecklistGroupModel>
     */
    public List<ChecklistGroupModel> getActive() {
        List<ChecklistGroupModel> recordsList = new ArrayList<>();
        // Only rows whose soft-delete flag is 0 are returned; rows flagged by markAllDeleted are
        // skipped.
        String selectQuery = "SELECT * FROM checklist_group WHERE deleted = 0";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // With no matching rows moveToFirst is false and an empty list is returned, never null.
        if (cursor.moveToFirst()) {
            do {
                ChecklistGroupModel checklistGroup = new ChecklistGroupModel();
                checklistGroup.setId(cursor.getInt(cursor.getColumnIndex("id")));
                checklistGroup.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
                checklistGroup.setName(cursor.getString(cursor.getColumnIndex("name")));
                checklistGroup.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
                checklistGroup.setChecklists(cursor.getString(cursor.getColumnIndex("checklists")));
                checklistGroup.setChecklistsTotal(cursor.getInt(cursor.getColumnIndex("checklists_total")));
                checklistGroup.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
                recordsList.add(checklistGroup);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return recordsList;
    }

    /**
     * Read one checklist group
     *
     * @param slug of checklistGroup
     * @return ChecklistGroupModel
     */
    public ChecklistGroupModel readOne(String slug) {
        // Returns a fresh model in every case rather than null; callers tell a miss from a hit by
        // the id.
        ChecklistGroupModel checklistGroup = new ChecklistGroupModel();
        String sql = "SELECT * FROM checklist_group WHERE slug = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        String[] args = new String[]{slug};
        Cursor cursor = db.rawQuery(sql, args);

        // Only the first matching row is read; the query has no ORDER BY, so if several rows share
        // a slug which one comes first is not fixed.
        if (cursor.moveToFirst()) {
            checklistGroup.setId(cursor.getInt(cursor.getColumnIndex("id")));
            checklistGroup.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            checklistGroup.setName(cursor.getString(cursor.getColumnIndex("name")));
            checklistGroup.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
            checklistGroup.setChecklists(cursor.getString(cursor.getColumnIndex("checklists")));
            checklistGroup.setChecklistsTotal(cursor.getInt(cursor.getColumnIndex("checklists_total")));
            checklistGroup.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
        } else {
            // An id of -1 marks "not found", e.g. readOne("missing-slug") returns a model whose
            // getId() is -1 and whose other fields are left as the model constructor set them.
            checklistGroup.setId(-1);
        }

        cursor.close();
        db.close();

        return checklistGroup;
    }

    /**
     * Read one checklist group
     *
     * @param id of checklist group
     * @return ChecklistGroupModel
     */
    public ChecklistGroupModel readOne(Integer id) {
        // Same lookup as readOne(String) but keyed on id, with the same -1 id when no row matches.
        ChecklistGroupModel checklistGroup = new ChecklistGroupModel();
        String sql = "SELECT * FROM checklist_group WHERE id = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        String[] args = new String[]{String.valueOf(id)};
        Cursor cursor = db.rawQuery(sql, args);

        if (cursor.moveToFirst()) {
            checklistGroup.setId(cursor.getInt(cursor.getColumnIndex("id")));
            checklistGroup.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            checklistGroup.setName(cursor.getString(cursor.getColumnIndex("name")));
            checklistGroup.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
            checklistGroup.setChecklists(cursor.getString(cursor.getColumnIndex("checklists")));
            checklistGroup.setChecklistsTotal(cursor.getInt(cursor.getColumnIndex("checklists_total")));
            checklistGroup.setMetaData(cursor.getString(cursor.getColumnIndex("meta_data")));
        } else {
            checklistGroup.setId(-1);
        }

        cursor.close();
        db.close();

        return checklistGroup;
    }

    /**
     * Get a checklistGroup from the server
     *
     * @param slug of checklist group to retrieve form the server
     */
    public void getFromServer(String slug) {
        // The Url to GET
        final String url = Config.BASE_URL + "api/v3/checklist-group?slug=" + slug;
        // The request runs asynchronously: this method returns at once and the row is only written
        // when onResponse runs later.
        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(Config.TAG, "CHECKLIST: " + response.toString());

                        try {
                            // The single group sits under the "data" object; a missing key or
                            // field throws JSONException, which is logged and nothing is saved.
                            JSONObject checklistGroupJson = response.getJSONObject("data");

                            ChecklistGroupModel checklistGroup = new ChecklistGroupModel();
                            checklistGroup.setId(checklistGroupJson.getInt("id"));
                            checklistGroup.setDeleted(0);
                            checklistGroup.setName(checklistGroupJson.getString("name"));
                            checklistGroup.setSlug(checklistGroupJson.getString("slug"));
                            // Checklists start empty because this response is not read for them;
                            // getChecklists fills the column in a second request.
                            checklistGroup.setChecklists("");
                            checklistGroup.setChecklistsTotal(checklistGroupJson.getInt("checklists_total"));
                            checklistGroup.setMetaData(checklistGroupJson.getString("meta_data"));

                            // The row must be inserted before getChecklists, since setChecklists
                            // later updates the row by id and would match nothing otherwise.
                            create(checklistGroup);
                            getChecklists(checklistGroup);
                            Log.d(Config.TAG, "Checklist: " + checklistGroupJson.getInt("id") + " retrieved from server and saved");
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Network and HTTP failures are passed to the shared error handler with
                        // the method and URL for context.
                        Util.resolveANError(error, "GET", url);
                    }
                });
    }

    /**
     * Set all checklist group to deleted
     */
    public void markAllDeleted() {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // Only rows not yet flagged are touched, so calling this twice leaves the same state.
        String clause = "deleted = 0" ;

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("checklist_group", values, clause, null);
        db.close();
    }

    /**
     * Update checklists on the checklist group instances of a checklistGroup
     *
     * @param id of checklist group
     * @param checklists string
     */
    public void updateChecklists(int id, String checklists) {
        ContentValues values = new ContentValues();
        values.put("checklists", checklists);
        // Writes to checklist_group_instance, not checklist_group: every instance row whose
        // checklist_group_id equals id receives the same checklists string.
        String clause = "checklist_group_id = ?";
        String[] arguments = new String[]{Integer.toString(id)};

        SQLiteDatabase db = getWritableDatabase();
        db.update("checklist_group_instance", values, clause, arguments);
        db.close();
    }

    /**
     * Set a checklistGroup to active
     *
     * @param id of checklist group
     */
    public void markActive(int id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 0);
        // Clears the soft-delete flag for one id; if no row has that id nothing changes.
        String clause = "id = ?";
        String[] arguments = new String[]{Integer.toString(id)};

        SQLiteDatabase db = getWritableDatabase();
        db.update("checklist_group", values, clause, arguments);
        db.close();
    }

    /**
     * Delete the checklist records matching a slug
     *
     * @param slug of checklist group
     * @return boolean
     */
    public boolean deleteOne(String slug) {
        // The result is true when at least one row with the slug was removed, false when none
        // matched.
        SQLiteDatabase db = this.getWritableDatabase();
        String clause = "slug = ?";
        String[] arguments = new String[]{slug};

        // Deleting Record
        boolean deleted = db.delete("checklist_group", clause, arguments) > 0;
        db.close();

        return deleted;
    }

    /**
     * Delete all check list group
     */
    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause makes SQLiteDatabase.delete remove every row in the table.
        db.delete("checklist_group", null, null);
        db.close();
    }

    /**
     * Refresh all CheckListGroups from the server
     */
    public void refresh() {
        // The Url to GET
        final String url = Config.BASE_URL + "api/v3/checklist-group";
        // Unlike the other requests, no priority is set here, so the library default applies.
        ANRequest request = AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The table is emptied as soon as any response arrives, before "data" is parsed,
                // so a response without a "data" array leaves the table empty.
                Log.d(Config.TAG, "GET JSON FROM " + url + " :" + response.toString());
                // Delete all established records
                deleteAll();

                try {
                    // Expects "data" to be an array of group objects, each with id, name, slug,
                    // checklists_total and meta_data.
                    JSONArray checklistGroupsJson = response.getJSONArray("data");

                    for (int i = 0; i < checklistGroupsJson.length(); i++) {
                        // A per-item try means one malformed entry is logged and skipped while the
                        // rest of the array is still stored.
                        try {
                            JSONObject checklistGroupJson = checklistGroupsJson.getJSONObject(i);

                            int id = checklistGroupJson.getInt("id");

                            // If a checklist group is already available set it to active otherwise create a new one
                            if (exists(id)) {
                                // Because the table was just emptied, this branch runs only when
                                // the same id already appeared earlier in this same array; e.g.
                                // ids [5, 7, 5] create 5 and 7, then mark 5 active.
                                markActive(id);
                            } else {
                                ChecklistGroupModel checklistGroup = new ChecklistGroupModel();
                                checklistGroup.setId(checklistGroupJson.getInt("id"));
                                checklistGroup.setDeleted(0);
                                checklistGroup.setName(checklistGroupJson.getString("name"));
                                checklistGroup.setSlug(checklistGroupJson.getString("slug"));
                                checklistGroup.setChecklists("");
                                checklistGroup.setChecklistsTotal(checklistGroupJson.getInt("checklists_total"));
                                checklistGroup.setMetaData(checklistGroupJson.getString("meta_data"));

                                // Stores the group with empty checklists, then starts a separate
                                // request per new group; with ids [5, 7] that is two follow-up
                                // requests whose responses may arrive in any order.
                                create(checklistGroup);
                                getChecklists(checklistGroup);
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error: " + e.getMessage());
                        }
                    }
                } catch (JSONException e) {
                    Log.e(Config.TAG, "Error: " + e.getMessage());
                }
            }

            @Override
            public void onError(ANError error) {
                Util.resolveANError(error, "GET", url);
            }
        });
    }

    /**
     * Get CheckList for a CheckListGroup
     *
     * @param checklistGroup whose checklists are retrieved from the server
     */
    public void getChecklists(ChecklistGroupModel checklistGroup) {
        // The Url to GET
        final String url = Config.BASE_URL + "api/v3/checklist-group/?slug=" + checklistGroup.getSlug();

        // The checklistGroup parameter is captured by the listener, so its id is the one used when
        // the response arrives.
        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, "CHECKLIST GROUP: " + response.toString());

                        try {
                            JSONObject checkListGroupJson = response.getJSONObject("data");
                            // The checklists array is kept as its JSON text, e.g. [{"id":1}] is
                            // stored as the string "[{\"id\":1}]".
                            String checklists = checkListGroupJson.getJSONArray("checklists").toString();
                            // Both writes use the same string: first the group row by id, then
                            // every instance row of that group.
                            setChecklists(checklistGroup, checklists);
                            updateChecklists(checklistGroup.getId(), checklists);
                            Log.i(Config.TAG, "Checklists for " + checklistGroup.getId() + " retrieved from server and saved");
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Util.resolveANError(error, "GET", url);
                    }
                });
    }

    /**
     * set a checklists array for a CheckList group record
     *
     * @param checklistGroup to set checklists on
     * @param checklists     string that contains all the checklists
     */
    private void setChecklists(ChecklistGroupModel checklistGroup, String checklists) {
        ContentValues values = new ContentValues();
        values.put("checklists", checklists);
        String clause = "id = ?";
        String[] arguments = new String[]{Integer.toString(checklistGroup.getId())};

        SQLiteDatabase db = this.getWritableDatabase();
        // Updates by id only; if the group row has been removed since the request started, no row
        // changes.
        db.update("checklist_group", values, clause, arguments);
        db.close();
    }
}
