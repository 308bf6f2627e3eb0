/*
 * Buffers location and battery samples in the offline_tracking table and uploads them to the
 * server in batches. create stores a sample; process reads every row named Track, lets
 * BatchProcessor split them, converts each batch to JSON and sends it with Retrofit. A batch's
 * rows are removed through deleteByIds only when the server answers successfully, so a failed or
 * rejected batch stays queued for a later process call. getPendingCount reports how many Track
 * rows remain.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.RetrofitClient;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.helper.BatchProcessor;
import za.co.brireria.vac.interfaces.ApiService;
import za.co.brireria.vac.model.ApiResponse;
import za.co.brireria.vac.model.OfflineTracking;

public class OfflineTrackingController extends InstacomDB {

    public OfflineTrackingController(Context context) { super(context); }

    /**
     * The task name is stored in the name column. Only rows whose name is exactly Track are
     * counted, read and uploaded elsewhere in this class, so samples saved under other names stay
     * in the table. Returns the new row id, or -1 if the insert fails.
     */
    public long create(OfflineTracking offlineTracking) {
        ContentValues valuesTag = new ContentValues();
        valuesTag.put("created_date", offlineTracking.getCreatedDate());
        valuesTag.put("name", offlineTracking.getTaskName());
        valuesTag.put("gps_lat", offlineTracking.getGpsLat());
        valuesTag.put("gps_long", offlineTracking.getGpsLong());
        valuesTag.put("battery_level", offlineTracking.getBatteryLevel());
        valuesTag.put("device_charging", offlineTracking.getCharging());

        SQLiteDatabase db = this.getWritableDatabase();
        long create = db.insert("offline_tracking",null, valuesTag);
        db.close();

        return create;
    }

    /**
     * Counts by selecting all matching rows and taking the cursor's row count, so the figure
     * matches what getOfflineTracking would return at that moment.
     */
    public int getPendingCount() {
        String countQuery = "SELECT  * FROM offline_tracking WHERE name = 'Track'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();

        cursor.close();
        db.close();

        return count;
    }

    /**
     * Loads every Track row into memory. The do-while reads the first row only after moveToFirst
     * succeeds, so an empty table gives an empty list rather than an error.
     */
    private List<OfflineTracking> getOfflineTracking(){
        List<OfflineTracking> offlineTrackings = new ArrayList<>();

        String SELECT = "SELECT  * FROM offline_tracking WHERE name = 'Track'";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(SELECT, null);

        if (cursor.moveToFirst()) {
            do {

                OfflineTracking offlineTracking = new OfflineTracking();
                offlineTracking.setId(cursor.getInt(cursor.getColumnIndex("id")));
                offlineTracking.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                offlineTracking.setTaskName(cursor.getString(cursor.getColumnIndex("name")));
                offlineTracking.setGpsLat(cursor.getString(cursor.getColumnIndex("gps_lat")));
                offlineTracking.setGpsLong(cursor.getString(cursor.getColumnIndex("gps_long")));
                offlineTracking.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
                offlineTracking.setCharging(cursor.getInt(cursor.getColumnIndex("device_charging")));

                offlineTrackings.add(offlineTracking);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return offlineTrackings;
    }

    /**
     * Deletes all listed ids in one statement using bound arguments, and a null or empty list
     * returns before the database is opened. For ids [4, 7, 9] the loop builds ?,?,? and the array
     * {"4","7","9"}, giving id IN (?,?,?). The finally block closes the database even if the
     * delete throws.
     */
    public void deleteByIds(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Build the placeholders and arguments
            StringBuilder placeholders = new StringBuilder();
            String[] idArray = new String[ids.size()];

            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                idArray[i] = String.valueOf(ids.get(i));
            }

            // Build the WHERE clause
            String whereClause = "id IN (" + placeholders + ")";

            // Execute the delete operation
            db.delete("offline_tracking", whereClause, idArray);

        } finally {
            db.close();
        }
    }

    /**
     * Each batch is converted and handed to uploadBatch, which queues its request with enqueue and
     * returns without waiting for the response.
     */
    public void process() {
        List<OfflineTracking> offlineTracking = getOfflineTracking();

        // Create batch processor and process in batches
        BatchProcessor<OfflineTracking> batchProcessor = new BatchProcessor<>();
        batchProcessor.processInBatches(offlineTracking, (batchItems, batchNumber, totalBatches) -> {
            // Convert current batch to JSON
            JSONArray batchJson = convertToJsonArray(batchItems);

            // Upload batch to server
            uploadBatch(batchJson, batchItems);
        });
    }

    /**
     * Maps each sample to the field names the upload expects: gps_lat becomes lat, gps_long
     * becomes lng, battery_level becomes batt and device_charging becomes charging, and the row id
     * is included. If a put throws, the error is logged and the items converted up to that point
     * are returned.
     */
    private JSONArray convertToJsonArray(List<OfflineTracking> items) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (OfflineTracking item : items) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", item.getId());
                jsonObject.put("created_date", item.getCreatedDate());
                jsonObject.put("lat", item.getGpsLat());
                jsonObject.put("lng", item.getGpsLong());
                jsonObject.put("batt", item.getBatteryLevel());
                jsonObject.put("charging", item.getCharging());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "Error converting to JSON: " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Sends the batch as a JSON string together with the device's current Config values for
     * location, charging state and battery level. These are separate from the per-sample readings
     * inside the batch. The ids to delete come from originalItems, not from the JSON.
     */
    private void uploadBatch(JSONArray batch, List<OfflineTracking> originalItems) {
        ApiService apiService = RetrofitClient.getApiService();

        Call<ApiResponse> call = apiService.offlineBatchLocation(
                "Bearer " + Config.DEVICE_JWT,
                "batch-locations",
                Config.IMEI,
                Config.GPS_LAT.toString(),
                Config.GPS_LONG.toString(),
                Config.CHARGING.toString(),
                Config.BATT_LVL.toString(),
                batch.toString()
        );

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Only a 2xx response deletes rows. Other status codes and network failures just
                // log, leaving the batch's rows in the table to be read again by the next process
                // call.
                if (response.isSuccessful()) {
                    // Get all IDs from the original items
                    List<Integer> idsToDelete = new ArrayList<>();
                    for (OfflineTracking item : originalItems) {
                        idsToDelete.add(item.getId());
                    }

                    deleteByIds(idsToDelete);

                    Log.i(Config.TAG, "Successfully uploaded and deleted " + idsToDelete.size() + " records");
                } else {
                    Log.e(Config.TAG, "Upload failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e(Config.TAG, "Network error: " + t.getMessage());
            }
        });
    }
}
