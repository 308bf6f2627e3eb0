/*
 * Keeps clocking records in a local SQLite table and syncs them to a server in stages. process()
 * reads every row and picks one step from its remote id and status. A row with no remote id is
 * created on the server and becomes "New". A "New" row is updated and becomes "completed", or
 * "in-progress" if it has a photo. An "in-progress" row has its photo uploaded and becomes
 * "completed". A "completed" row is deleted. The network callbacks advance a row only by writing
 * back through updateRemoteId, and each database method opens and closes its own handle.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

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
import za.co.brireria.vac.interfaces.RequestCallback;
import za.co.brireria.vac.model.ApiResponse;
import za.co.brireria.vac.model.Clocking;

/**
 * Extends InstacomDB, so the CRUD methods open the database through getWritableDatabase or
 * getReadableDatabase. The static helpers below build the network requests that the sync steps
 * send.
 */
public class ClockingController extends InstacomDB {

    /**
     * Kept so the private sync steps can pass a context to the static request helpers, which open
     * their own controller on it.
     */
    private final Context mContext;
    /**
     * Attempts are counted from 0, so a value of 2 allows up to three create requests per row in
     * one pass of process().
     */
    private static final int MAX_RETRIES = 2;

    public ClockingController(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Inserts a new row with an empty photo list and status "Created", and returns the row id that
     * SQLiteDatabase.insert gives, or -1 if the insert fails.
     */
    public long create(Clocking clocking) {
        ContentValues values = new ContentValues();
        // The generated UUID is set on the caller's object as well as stored. createClockRecord
        // later sends it as device_local_id.
        if(clocking.getUuid() == null || clocking.getUuid().isEmpty()){
            clocking.setUuid(UUID.randomUUID().toString());
        }
        values.put("uuid", clocking.getUuid());
        values.put("created_date", clocking.getCreatedDate());
        values.put("gps_lat", clocking.getGpsLat());
        values.put("gps_long", clocking.getGpsLong());
        values.put("clock_tag_id", clocking.getClockId());
        values.put("user_tag_id", clocking.getUserId());
        values.put("direction", clocking.getDirection());
        values.put("battery_level", clocking.getBatteryLevel());
        // Starts empty until updateAttachPhoto sets a path. updateClocking treats an empty value
        // as "no photo".
        values.put("file_list", "");
        // process() does not test for "Created"; it selects unsent rows by a remote id of 0.
        values.put("status", "Created");
        SQLiteDatabase db = this.getWritableDatabase();
        long test = db.insert("clocking", null, values);
        db.close();
        return test;
    }

    /**
     * Maps every row of the table into a Clocking, in cursor order, and returns an empty list when
     * the table is empty.
     */
    public List<Clocking> getAll() {
        List<Clocking> recordsList = new ArrayList<>();
        String selectQuery = "SELECT * FROM clocking";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Clocking clocking = new Clocking();
                clocking.setId(cursor.getInt(cursor.getColumnIndex("id")));
                clocking.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                clocking.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                clocking.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                clocking.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                clocking.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                clocking.setClockId(cursor.getInt(cursor.getColumnIndex("clock_tag_id")));
                clocking.setUserId(cursor.getInt(cursor.getColumnIndex("user_tag_id")));
                clocking.setDirection(cursor.getString(cursor.getColumnIndex("direction")));
                clocking.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
                // The file_list column holds the single photo path read back into photoPath.
                clocking.setPhotoPath(cursor.getString(cursor.getColumnIndex("file_list")));
                clocking.setStatus(cursor.getString(cursor.getColumnIndex("status")));

                recordsList.add(clocking);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return recordsList;
    }

    /**
     * Looks up one row by its local id, passed as a bound argument. When no row matches, it
     * returns a Clocking whose only set field is the id -1, so callers must check fields such as
     * the uuid before using them.
     */
    public Clocking getClockingById(String id){
        String query = "SELECT * FROM clocking WHERE id = ?";
        String[] selectionArgs = {id};
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, selectionArgs);
        Clocking clocking = new Clocking();
        if (cursor.moveToFirst()) {
            clocking.setId(cursor.getInt(cursor.getColumnIndex("id")));
            clocking.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            clocking.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
            clocking.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            clocking.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
            clocking.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
            clocking.setClockId(cursor.getInt(cursor.getColumnIndex("clock_tag_id")));
            clocking.setUserId(cursor.getInt(cursor.getColumnIndex("user_tag_id")));
            clocking.setDirection(cursor.getString(cursor.getColumnIndex("direction")));
            clocking.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
            clocking.setPhotoPath(cursor.getString(cursor.getColumnIndex("file_list")));
            clocking.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        }else{
            // Sentinel for "not found"; the uuid stays unset, and createClockRecord then sends an
            // empty device_local_id.
            clocking.setId(-1L);
        }
        cursor.close();
        db.close();
        return clocking;
    }

    /**
     * Counts every row whatever its status, so rows already "completed" but not yet deleted by
     * process() are included.
     */
    public int getPendingCount() {
        String countQuery = "SELECT  * FROM clocking";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Sets user_tag_id, not the id, on the row whose id equals localId. It logs how many rows
     * changed, which is 0 when nothing matches.
     */
    public void updateLocalId(String localId, Integer userId){
        ContentValues values = new ContentValues();
        values.put("user_tag_id", userId);
        String whereClause = "id = ?";
        String[] whereArgs = {String.valueOf(localId)};
        SQLiteDatabase db = this.getWritableDatabase();
        long test = db.update("clocking", values, whereClause, whereArgs);
        Log.d(Config.TAG, "ClockingController updateLocalId: " + test);
        db.close();
    }

    /**
     * Each sync step calls this to record the server log id together with the next status.
     * Together these two columns decide which branch process() takes on its next pass.
     */
    public void updateRemoteId(String localId, String remoteId, String status){
        ContentValues values = new ContentValues();
        values.put("remote_id", remoteId);
        values.put("status", status);
        String whereClause = "id = ?";
        String[] whereArgs = {String.valueOf(localId)};
        SQLiteDatabase db = this.getWritableDatabase();
        long test = db.update("clocking", values, whereClause, whereArgs);
        Log.d(Config.TAG, "ClockingController updateRemoteId: " + test);
        db.close();
    }

    /**
     * Stores one path in file_list. sendAttached later wraps that path as a single File to upload.
     */
    public void updateAttachPhoto(String localId, String photoPath){
        ContentValues values = new ContentValues();
        values.put("file_list", photoPath);
        String whereClause = "id = ?";
        String[] whereArgs = {String.valueOf(localId)};
        SQLiteDatabase db = this.getWritableDatabase();
        long test = db.update("clocking", values, whereClause, whereArgs);
        Log.d(Config.TAG, "ClockingController updateAttachPhoto: " + test);
        db.close();
    }

    /**
     * Removes the row with this local id; an id that matches no row deletes nothing.
     */
    public void deleteOne(long id){
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = {String.valueOf(id)};
        db.delete("clocking", whereClause, whereArgs);
        db.close();
    }

    /**
     * Every branch tests the snapshot read by getAll(), and the network callbacks change only the
     * database, not these objects. Because the status values differ and a remote id of 0 excludes
     * the other branches, each row takes at most one step per pass.
     */
    public void process(){
        List<Clocking> clockingList = getAll();
        for(Clocking clocking : clockingList){
            Log.d(Config.TAG, "Clocking: " + clocking.getId() + " remoteId:" + clocking.getRemoteId() + " Direction:" + clocking.getDirection());
            // A remote id of 0 means the server has not yet returned a log id for this row.
            if(clocking.getRemoteId() == 0){
                Log.d(Config.TAG, "Sending clocking log: " + clocking.getId() + " to portal server: ");
                createOnServer(clocking, 0);
            }

            // A completed row is deleted only if its clock and user tag ids are also positive. A
            // completed row with either id at 0 stays in the table.
            if(clocking.getRemoteId() > 0 && clocking.getClockId() > 0 && clocking.getUserId() > 0 && "completed".equals(clocking.getStatus())){
                Log.d(Config.TAG, "clocking: "  + clocking.getId() + " is complete on the server, deleting");
                deleteOne(clocking.getId());
            }

            // A row that has its server log id but has not yet been updated goes through
            // updateClockRecord.
            if(clocking.getRemoteId() > 0 && "New".equals(clocking.getStatus())){
                Log.d(Config.TAG, "Updating clocking: "  + clocking.getId());
                updateClocking(clocking);
            }

            // A photo is uploaded only once a positive user tag id is stored.
            if(clocking.getRemoteId() > 0 && clocking.getUserId() >0 && "in-progress".equals(clocking.getStatus())){
                Log.d(Config.TAG, "Sending attached photo: "  + clocking.getId());
                sendAttached(clocking);
            }
        }
    }

    /**
     * On failure this retries the row at once, up to the retry limit, then leaves the row for the
     * next pass of process().
     */
    private void createOnServer(Clocking clocking, int attempt){
        // On success, the server's log id becomes the row's remote id with status "New". The
        // update step then picks the row up on a later pass.
        ClockingController.createClockRecord(this.mContext, String.valueOf(clocking.getId()), clocking.getCreatedDate(), String.valueOf(clocking.getClockId()), String.valueOf(clocking.getUserId()), String.valueOf(clocking.getDirection()), (context, success, jsonObject) -> {
            if (success) {
                Log.d("Network", "Request successful");
                // createClockRecord reports success only after reading "log_id", so this value is
                // present here.
                String log_id = jsonObject.optString("logId");
                updateRemoteId(String.valueOf(clocking.getId()), log_id, "New");
            } else {
                // Handle unsuccessful request
                if (attempt < MAX_RETRIES) {
                    createOnServer(clocking, attempt + 1);
                }
                // Only network errors fill "errorCode". When the response simply lacks "log_id",
                // optString returns "", so the log shows a blank code.
                String errorCode = jsonObject.optString("errorCode");
                Log.e(Config.TAG, "ClockingController createOnServer error: " + errorCode);
            }
        });
    }

    private void updateClocking(Clocking clocking){
        ClockingController.updateClockRecord(mContext, String.valueOf(clocking.getId()),String.valueOf(clocking.getRemoteId()), String.valueOf(clocking.getUserId()), (context, success, response) -> {
            if (success) {
                // updateClockRecord has already written a status before this callback runs, so the
                // status written here is the one that remains.
                if(clocking.getPhotoPath().isEmpty()){
                    updateRemoteId(String.valueOf(clocking.getId()), String.valueOf(clocking.getRemoteId()), "completed");
                }else{
                    updateRemoteId(String.valueOf(clocking.getId()), String.valueOf(clocking.getRemoteId()), "in-progress");
                }
            } else {
                // Handle unsuccessful request
                Log.e(Config.TAG, "ClockingController updateClocking error: " + response);
                // The row stays "New", so the update is tried again on the next pass.
            }
        });
    }

    /**
     * Uploads the row's one stored photo against its server log id. All three verification flags
     * are fixed to false.
     */
    private void sendAttached(Clocking clocking){
        boolean fingerPrintVerified = false;
        boolean photoMismatch = false;
        // With showPhotos false, the show-photo-verification field is sent as false whatever
        // Config.CLOCKING_PHOTO_VERIFY holds.
        boolean showPhotos = false;
        int log_id = clocking.getRemoteId();
        List<File> photos_cs = new ArrayList<>();
        // The stored path is wrapped as a File without checking that it exists.
        File photoFile = new File(clocking.getPhotoPath());
        photos_cs.add(photoFile);

        Call<ApiResponse> call = ClockingController.sendClockingAttached(String.valueOf(log_id), photos_cs, fingerPrintVerified, photoMismatch, showPhotos);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // On an HTTP success the row becomes "completed" and the local photo file is
                // removed. A later pass of process() then deletes the row if its tag ids are
                // positive.
                if(response.isSuccessful()) {
                    updateRemoteId(String.valueOf(clocking.getId()), String.valueOf(clocking.getRemoteId()), "completed");
                    Util.deleteFileList(photos_cs);
                }else{
                    // A non-success response leaves the row "in-progress", so the upload is tried
                    // again on the next pass.
                    Log.e(Config.TAG, "ClockingController sendAttached onResponse: " + response.message());
                }
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // A transport failure also leaves the row "in-progress" for the next pass.
                Log.e(Config.TAG, "ClockingController sendAttached onResponse: " + t.getLocalizedMessage());
            }
        });

    }

    /**
     * Builds the multipart upload call without sending it; the caller must enqueue or execute the
     * returned Call. The Boolean arguments must be non-null, because toString() or unboxing is
     * applied to each of them.
     */
    public static Call<ApiResponse> sendClockingAttached(String log_id, List<File> photosC, Boolean fingerPrintVerified, Boolean photoMismatch, Boolean showPhotos) {
        ApiService apiService = RetrofitClient.getApiService();

        // Android's DateFormat writes "kk" like "HH", so midnight is sent as 00.
        String createdDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

        // The timestamp is the upload time, not the row's created_date.
        RequestBody timestamp = RequestBody.create(createdDate, MultipartBody.FORM);
        RequestBody fingerprintVerified = RequestBody.create(fingerPrintVerified.toString(), MultipartBody.FORM);
        RequestBody logId = RequestBody.create(log_id, MultipartBody.FORM);
        RequestBody imei = RequestBody.create(Config.IMEI, MultipartBody.FORM);
        RequestBody version = RequestBody.create(Config.APP_VERSION, MultipartBody.FORM);
        RequestBody mismatch = RequestBody.create(photoMismatch.toString(), MultipartBody.FORM);
        // Sent as true only when both the Config flag and showPhotos are true. For example, a true
        // flag with showPhotos false sends "false".
        RequestBody showPhotoVerification = RequestBody.create(String.valueOf(Config.CLOCKING_PHOTO_VERIFY && showPhotos), MultipartBody.FORM);
        RequestBody timezone = RequestBody.create(TimeZone.getDefault().getID(), MultipartBody.FORM);
        // The coordinates come from Config at send time, not from the gps values stored on the
        // row.
        RequestBody gpsLat = RequestBody.create(Config.GPS_LAT.toString(), MultipartBody.FORM);
        RequestBody gpsLong = RequestBody.create(Config.GPS_LONG.toString(), MultipartBody.FORM);

        List<MultipartBody.Part> photos = new ArrayList<>();
        for (File file : photosC) {
            RequestBody requestFile = RequestBody.create(file, MultipartBody.FORM);
            // Each file becomes its own "photo[]" part under its own file name, so the server
            // receives them as an array.
            MultipartBody.Part photoPart = MultipartBody.Part.createFormData("photo[]", file.getName(), requestFile);
            photos.add(photoPart);
        }

        // Authenticates with the device JWT as a Bearer token, as the other requests in this class
        // do.
        Call<ApiResponse> call = apiService.uploadClockingData("Bearer " + Config.DEVICE_JWT, timestamp, fingerprintVerified, logId, imei, version, mismatch, showPhotoVerification, timezone, gpsLat, gpsLong, photos);
        return call;
    }



    /**
     * Reports the server's "log_id" to the callback as "logId". On error it passes "errorCode"
     * instead. A response without "log_id" is reported to the callback as a failure.
     */
    public static void createClockRecord(Context context, String id, String timestamp, String clockTagId, String userTagId, String direction, RequestCallback callback){
        // Stays empty unless the local row is found and has a uuid. TextUtils.isEmpty also covers
        // the null uuid of a not-found result.
        String deviceLocalId = "";
        // This temporary controller is closed at the end of the try block, before the request is
        // sent.
        try (ClockingController clockingController = new ClockingController(context)) {
            Clocking clocking = clockingController.getClockingById(id);
            if(!TextUtils.isEmpty(clocking.getUuid())){
                deviceLocalId = clocking.getUuid();
            }
        }

        // A null or blank timestamp is replaced by the current time, in the same format that
        // sendClockingAttached uses.
        if (timestamp == null || timestamp.isBlank()){
            timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        }

        // This one object is built up and handed to the callback on every outcome of this request.
        JSONObject jsonObject = new JSONObject();
        String url = Config.BASE_URL + "clocking/new.json";

        // The coordinates and battery level are read from Config when the request is sent, not
        // from the stored row. The clockTagId argument is sent as tag_id.
        AndroidNetworking.post(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("timezone", TimeZone.getDefault().getID())
                .addBodyParameter("timestamp", timestamp)
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("direction", direction)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("tag_id", clockTagId)
                .addBodyParameter("mobile_number", Config.MSISDN)
                .addBodyParameter("sim_card_id", Config.SIM_ID)
                .addBodyParameter("device_local_id", deviceLocalId)
                .addBodyParameter("version", Config.APP_VERSION)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws when "log_id" is absent. The catch below then
                            // reports failure with an empty object.
                            String log_id = response.getString("log_id");
                            jsonObject.put("logId", log_id);
                            callback.onResult(context, true, jsonObject);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Error createClockRecord : " + e.getMessage());
                            // Anything the callback throws while handling the failure is caught
                            // and logged, so it does not escape into the networking listener.
                            try {
                                callback.onResult(context, false, jsonObject);
                            } catch (Exception ex){
                                Log.e(Config.TAG, "Error: " + ex.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // handle error
                        Log.e(Config.TAG, "Error createClockRecord : " + error.getErrorBody());
                        try {
                            // The networking library's error code is copied so the caller can log
                            // it.
                            jsonObject.put("errorCode", error.getErrorCode());
                            callback.onResult(context, false, jsonObject);
                        } catch (Exception e){
                            Log.e(Config.TAG, "Error: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Posts the server log id and user tag to the update endpoint. On a valid response it writes
     * the row's next status itself and then passes the tag details to the callback.
     */
    public static void updateClockRecord(Context context, String id, String logId, String userTagId, RequestCallback callback){
        ClockingController clockingController = new ClockingController(context);
        JSONObject jsonObject = new JSONObject();
        String url = Config.BASE_URL + "clocking/update.json";
        ANRequest request = AndroidNetworking.post(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("log_id", logId)
                .addBodyParameter("tag_id", userTagId)
                .addBodyParameter("version", Config.APP_VERSION)
                .setPriority(Priority.HIGH)
                .build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(Config.TAG, "CLOCKING UPDATE RESPONSE " + response.toString());
                try {
                    // tag_name, tag_notes and id_number are all required. If any is missing, the
                    // JSONException is caught below, the callback is never called, and the row
                    // keeps its status.
                    String tag_name = response.getString("tag_name");
                    String tag_notes = response.getString("tag_notes");
                    String tag_id_num = response.getString("id_number");
                    String userNFCPhoto = "";
                    // user_photo is optional and defaults to an empty string.
                    if(response.has("user_photo")){
                        userNFCPhoto = response.getString("user_photo");
                    }
                    jsonObject.put("logId", logId);
                    jsonObject.put("tagName", tag_name);
                    jsonObject.put("tagNotes", tag_notes);
                    jsonObject.put("tagIdNumber", tag_id_num);
                    jsonObject.put("tagUserPhoto", userNFCPhoto);

                    //Check if photoPath is set if not then mark as completed
                    Clocking clocking = clockingController.getClockingById(id);
                    // Only a null file_list gives "completed" here; any other value, even an empty
                    // string, gives "in-progress". The caller's callback may overwrite this
                    // afterwards.
                    if(clocking.getPhotoPath() == null){
                        clockingController.updateRemoteId(id, logId, "completed");
                    }else{
                        //Update local DB
                        clockingController.updateRemoteId(id, logId, "in-progress");
                    }
                    // The callback runs after the local status write, so a status the callback
                    // writes comes later and remains.
                    callback.onResult(context, true, jsonObject);
                } catch (JSONException e) {
                    // No callback is made on this path, so updateClocking neither logs an error
                    // nor changes the row.
                    Log.d(Config.TAG, "Error parsing JSON response: " + e.getMessage());
                }

            }

            @Override
            public void onError(ANError error) {
                // handle error
                try {
                    // Network errors reach the caller as a failure carrying the library's error
                    // code.
                    jsonObject.put("errorCode", error.getErrorCode());
                    callback.onResult(context, false, jsonObject);
                } catch (Exception e){
                    Log.e(Config.TAG, "Error: " + e.getMessage());
                }
            }
        });
    }

}
