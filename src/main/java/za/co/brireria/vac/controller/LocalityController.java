/*
 * Works on the locality table of the InstacomDB helper. The two readers answer from whatever rows
 * are stored and open and close their own handle. refresh() fetches the list asynchronously and
 * rewrites the table when the answer arrives.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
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

/**
 * Local cache of the site's localities (locality table), replaced from the server by refresh().
 */
public class LocalityController extends InstacomDB {

    public LocalityController(Context context) {
        super(context);
    }

    /**
     * Names of all stored localities, in name order.
     */
    public List<String> getAllStrings() {
        // An empty table gives an empty list, never null.
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorted by SQLite's default text collation, which compares bytes and so is
        // case-sensitive.
        Cursor cursor = db.rawQuery("SELECT locality FROM locality ORDER BY locality", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return names;
    }

    /**
     * The id of the locality with this name, or -1 when none is stored.
     */
    public int getLocalityId(String name) {
        int id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        // The name is bound as a parameter and matched exactly, so case and spacing must agree
        // with the stored name.
        Cursor cursor = db.rawQuery("SELECT locality_id FROM locality WHERE locality = ?", new String[]{name});
        // If several rows share the name, the first row returned wins.
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return id;
    }

    /**
     * Keeps the stored list when the response has no "data" array.
     */
    public void refresh() {
        // The IMEI travels in the query string, and the device token in the Authorization header.
        final String url = Config.BASE_URL + "api/v2/locality?imei=" + Config.IMEI;
        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Read before anything is deleted, and this order is what keeps the
                            // stored rows when the key is absent.
                            JSONArray jsonArray = response.getJSONArray("data");
                            SQLiteDatabase db = getWritableDatabase();
                            // All rows go first, so localities the server no longer sends are
                            // dropped, and an empty array empties the table.
                            db.delete("locality", null, null);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                // Each entry needs both locality_id and locality, because getInt
                                // and getString throw JSONException when either is missing.
                                values.put("locality_id", json.getInt("locality_id"));
                                values.put("locality", json.getString("locality"));
                                db.insert("locality", null, values);
                            }
                            db.close();
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // A failure is only reported, and the stored list stays as it was.
                        Util.resolveANError(error, "GET", url);
                    }
                });
    }
}
