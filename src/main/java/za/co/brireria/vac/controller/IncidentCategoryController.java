/*
 * Keeps a local copy of the incident categories that the server returns for this device. refresh()
 * requests the list. On a response that holds a "categories" array, it empties the table and
 * inserts each entry that parses. getAll() then reads the cached rows back as models. When the
 * request fails, or the array is missing, the existing rows are left as they were.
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
import za.co.brireria.vac.model.IncidentCategoryModel;

public class IncidentCategoryController extends InstacomDB {
    public IncidentCategoryController(Context context) {
        super(context);
    }

    /**
     * Stores one category and returns the new row id, or -1 if the insert fails. category_id holds
     * the server's id, not the local row id.
     */
    public long create(IncidentCategoryModel incidentCategoryModel) {
        ContentValues values = new ContentValues();
        values.put("category", incidentCategoryModel.getCategory());
        values.put("checklist_slug", incidentCategoryModel.getChecklistSlug());
        values.put("category_id", incidentCategoryModel.getCategoryId());
        values.put("oi_get_locality_id", incidentCategoryModel.getOILocalityID());

        SQLiteDatabase db = this.getWritableDatabase();
        long test = db.insert("incident_category", null, values);
        db.close();
        return test;
    }

    /**
     * Reads every cached category back into a model; an empty table gives an empty list.
     */
    public List<IncidentCategoryModel> getAll() {
        List<IncidentCategoryModel> recordsList = new ArrayList<>();
        String selectQuery = "SELECT * FROM incident_category";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                IncidentCategoryModel incidentCategoryModel = new IncidentCategoryModel();
                incidentCategoryModel.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                incidentCategoryModel.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
                incidentCategoryModel.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
                incidentCategoryModel.setOILocalityID(cursor.getInt(cursor.getColumnIndex("oi_get_locality_id")));

                recordsList.add(incidentCategoryModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return recordsList;
    }

    /**
     * Returns true only when at least one row was removed, so clearing an already empty table
     * returns false.
     */
    private boolean deleteAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean test;
        if (db.delete("incident_category", null, null) > 0){
            test =true;
        }else{
            test = false;
        }
        db.close();
        return test;
    }

    public void refresh() {
        // The IMEI and the inherit flag from Config are put straight into the query string.
        String url = Config.BASE_URL + "incident/categories.json?imei=" + Config.IMEI + "&inherit=" + Config.INHERIT_CATEGORY;
        ANRequest request = AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(Config.TAG, "GET CATEGORIES " + url + " :" + response.toString());
                try {
                    // getJSONArray throws if "categories" is absent. That happens before
                    // deleteAll(), so the cached rows survive a malformed response.
                    JSONArray jsonArray = response.getJSONArray("categories");
                    // The table is cleared before inserting, so an empty array leaves it empty.
                    // The boolean result is not used.
                    deleteAll();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each entry is parsed on its own, so a bad entry is logged and skipped
                        // while the rest are still inserted.
                        try {
                            JSONObject json = jsonArray.getJSONObject(i);
                            IncidentCategoryModel incidentCategoryModel = new IncidentCategoryModel();
                            incidentCategoryModel.setCategoryId(json.getInt("id"));
                            incidentCategoryModel.setCategory(json.getString("category"));
                            incidentCategoryModel.setChecklistSlug(json.getString("checklist_slug"));
                            // The server key "oi_get_location" is stored in the oi_get_locality_id
                            // column.
                            incidentCategoryModel.setOILocalityID(json.getInt("oi_get_location"));
                            create(incidentCategoryModel);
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
                // Error handling is passed to Util.resolveANError; the cached table is not
                // touched.
                Util.resolveANError(error, "GET", url);
            }
        });
    }

}
