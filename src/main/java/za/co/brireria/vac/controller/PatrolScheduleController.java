/*
 * Replaces the local patrol_schedule table with the server's list for this device's IMEI, then
 * makes sure each patrol those schedules refer to is stored locally. getSchedules() sends an
 * authorised GET in the background and returns at once. On a response it empties the table,
 * inserts one row per entry of the data array and closes the database. It then walks the same
 * array again, asking PatrolController for every patrol_id it does not hold yet. Request failures
 * go to Util.resolveANError, and malformed JSON is logged.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;

/**
 * Local copy of the site's patrol schedules (patrol_schedule table), replaced from the server by
 * getSchedules(), which also fetches each scheduled patrol not stored yet.
 */
public class PatrolScheduleController extends InstacomDB {

    /**
     * Column names of the seven weekday flags. Each one is read as an int from the JSON entry
     * under the same key, so the server keys and the table columns must both use these lower-case
     * names.
     */
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    public PatrolScheduleController(Context context) {
        super(context);
    }

    public void getSchedules() {
        final String url = Config.BASE_URL + "api/v2/patrol-schedule?imei=" + Config.IMEI;
        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");
                            SQLiteDatabase db = getWritableDatabase();
                            // Deleting every row before inserting makes the server the only
                            // source, so a schedule dropped on the server disappears here. An
                            // empty data array leaves the table empty.
                            db.delete("patrol_schedule", null, null);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("id", json.getInt("id"));
                                values.put("patrol_id", json.getInt("patrol_id"));
                                values.put("first_patrol", json.getString("first_patrol"));
                                values.put("last_patrol", json.getString("last_patrol"));
                                values.put("frequency", json.getInt("frequency"));
                                for (String day : DAYS) {
                                    // getInt throws JSONException when a day key is missing or not
                                    // numeric. That ends both loops, and only the rows inserted
                                    // before it remain in the emptied table.
                                    values.put(day, json.getInt(day));
                                }
                                db.insert("patrol_schedule", null, values);
                            }
                            db.close();

                            // This second pass starts only after every row is written, and
                            // try-with-resources closes PatrolController afterwards. A patrol_id
                            // shared by several schedules is checked once per schedule, so
                            // exists() decides whether it is fetched again.
                            try (PatrolController patrolController = new PatrolController(mContext)) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    int patrolId = jsonArray.getJSONObject(i).getInt("patrol_id");
                                    if (!patrolController.exists(patrolId)) {
                                        patrolController.getFromServer(patrolId);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // A failed request never reaches the delete in onResponse, so the stored
                        // schedules stay as they were.
                        Util.resolveANError(error, "GET", url);
                    }
                });
    }
}
