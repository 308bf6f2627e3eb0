/*
 * Keeps a local SQLite copy of NFC device records in the nfc_device table and fills it from the
 * server. Reads go to the table first, and readOne falls back to getFromServer when a device id is
 * missing; that fetch stores what it receives through create. refresh pulls the full device list
 * and, unless the list is empty, clears the table with deleteAll before bulkInsertFromJson writes
 * the new rows in one transaction. Every method opens the inherited database, does its work and
 * closes it, so no connection is held between calls.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.interfaces.NfcCallback;
import za.co.brireria.vac.model.NfcModel;

public class NfcController extends InstacomDB {

    public NfcController(Context context) { super(context); }

    /**
     * Inserts one device using the id taken from the model rather than a generated one. Returns
     * the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long create(NfcModel tag) {
        ContentValues valuesTag = new ContentValues();
        valuesTag.put("id", tag.getId());
        valuesTag.put("name", tag.getName());
        valuesTag.put("id_number", tag.getIdNumber());
        valuesTag.put("notes", tag.getNotes());
        valuesTag.put("nfc_type_id", tag.getNfcTypeId());
        valuesTag.put("user_photo", tag.getUserPhoto());
        valuesTag.put("checklist_slug", tag.getChecklistSlug());

        final SQLiteDatabase db = this.getWritableDatabase();

        long create = db.insert("nfc_device", null, valuesTag);
        db.close();

        return create;
    }

    /**
     * Returns a model filled from the stored row when one exists. Otherwise it starts
     * getFromServer, which returns at once, so the model handed back here carries no row data; if
     * the later callback receives null, it sets id -1 on this same object.
     */
    public NfcModel readOne(final int id) {
        String SELECT = "SELECT * FROM nfc_device WHERE id = " + id;
        final SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(SELECT, null);

        final NfcModel nfcModel = new NfcModel();

        // Only the first matching row is read into the model.
        if (cursor.moveToFirst()) {
            nfcModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
            nfcModel.setNfcTypeId(cursor.getInt(cursor.getColumnIndex("nfc_type_id")));
            nfcModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            nfcModel.setIdNumber(cursor.getString(cursor.getColumnIndex("id_number")));
            nfcModel.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
            nfcModel.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
            nfcModel.setUserPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
        }else{
            getFromServer(id, new NfcCallback() {
                @Override
                public void onResult(NfcModel nfc) {
                    if(nfc == null){
                        nfcModel.setId(-1);
                    }
                }
            });
        }

        // The cursor and database are closed before any server result arrives; the create call
        // inside getFromServer opens its own fresh connection.
        cursor.close();
        db.close();
        return nfcModel;

    }

    /**
     * Fetches one device by id and, if every expected field parses, saves it locally with create
     * before passing it to the callback. A missing field makes getInt or getString throw
     * JSONException, so nothing is stored and the callback receives null. A network or HTTP error
     * also ends with null after Util.resolveANError handles it.
     */
    public void getFromServer(final Integer id, final NfcCallback callback){
        final String url = Config.BASE_URL + "api/v2/nfc-device?id="+id;
        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer "+ Config.DEVICE_JWT)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, "NFC DEVICE: " + response.toString());
                        try {
                            NfcModel nfcModel = new NfcModel();
                            nfcModel.setId(response.getInt("id"));
                            nfcModel.setNfcTypeId(response.getInt("nfc_type_id"));
                            nfcModel.setName(response.getString("name"));
                            nfcModel.setIdNumber(response.getString("id_number"));
                            nfcModel.setNotes(response.getString("notes"));
                            nfcModel.setUserPhoto(response.getString("user_photo"));
                            nfcModel.setChecklistSlug(response.getString("checklist_slug"));

                            create(nfcModel);
                            Log.e(Config.TAG, "Nfc Id: " + id + " saved.");

                            callback.onResult(nfcModel);
                        } catch (JSONException e){
                            Log.e(Config.TAG, "NFC DEVICE JSON ERROR: " + e.getMessage());
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Util.resolveANError(error, "GET", url);
                        callback.onResult(null);
                    }
                });
    }

    /**
     * Removes the row whose id matches; deleting an id that is not stored changes nothing.
     */
    public void deleteOne(int tag_id) {
        final SQLiteDatabase db = this.getWritableDatabase();

        db.delete("nfc_device", "id = " + tag_id, null);
        db.close();
    }

    private void deleteAll() {
        final SQLiteDatabase db = this.getWritableDatabase();

        db.delete("nfc_device", null, null);
        db.close();
    }

    /**
     * Downloads the full device list, which is expected in the data array of the response.
     */
    public void refresh() {
        final String url = Config.BASE_URL + "api/v2/device/nfc-device.json";

        ANRequest getRequest = AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer "+ Config.DEVICE_JWT)
                .build();

        getRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(Config.TAG, "NFC DEVICE LIST received");
                try {
                    JSONArray jsonArray = (JSONArray) response.getJSONArray("data");

                    Log.i(Config.TAG, "NFC DEVICE LIST size: " + jsonArray.length());

                    // keep the stored devices when the server sends an empty list
                    if(jsonArray.length() == 0){
                        return;
                    }

                    // Clearing first means the table ends up holding only the devices in this
                    // response. deleteAll commits on its own connection before bulkInsertFromJson
                    // begins its transaction.
                    deleteAll();
                    bulkInsertFromJson(jsonArray);

                } catch (JSONException e) {
                    // A missing or non-array data field lands here and leaves the table unchanged.
                    // A JSONException thrown from bulkInsertFromJson also lands here, after
                    // deleteAll has already run.
                    Log.e(Config.TAG, "NFC DEVICE LIST JSON ERROR: " + e.getMessage());
                }
            }

            @Override
            public void onError(ANError error) {
                Util.resolveANError(error, "GET", url);
            }
        });
    }

    /**
     * Inserts every element in one transaction and reuses a single ContentValues that is cleared
     * for each row. Missing fields default to 0 or the empty string through optInt and optString.
     * If an element is not a JSON object, getJSONObject throws, setTransactionSuccessful is
     * skipped, and endTransaction rolls back every row inserted so far; the database is closed in
     * either case.
     */
    public void bulkInsertFromJson(JSONArray arr) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                values.clear();

                values.put("id", json.optInt("id", 0));
                values.put("name", json.optString("name", ""));
                values.put("id_number", json.optString("id_number", ""));
                values.put("notes", json.optString("notes", ""));
                values.put("user_photo", json.optString("user_photo", ""));
                values.put("nfc_type_id", json.optInt("nfc_type_id", 0));
                values.put("checklist_slug", json.optString("checklist_slug", ""));

                db.insert("nfc_device", null, values);

                // Logs progress at rows 0, 1000, 2000 and so on; for 2500 rows that gives three
                // lines before the completion message.
                if (i % 1000 == 0) {
                    Log.i(Config.TAG, "NFC bulk insert: " + i + " / " + arr.length());
                }
            }
            db.setTransactionSuccessful();
            Log.i(Config.TAG, "NFC bulk insert completed: " + arr.length() + " records inserted.");
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
