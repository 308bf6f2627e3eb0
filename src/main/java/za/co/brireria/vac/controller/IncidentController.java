/*
 * Keeps incident reports in the local incident table and pushes them to the server. create inserts
 * a row, and markCompleted or completeIncident set its status to "completed". process walks every
 * row: completed rows whose remote_id is 0 are posted as multipart requests with their photo and
 * voice-note files, and rows that have a remote id and no answer rows left are deleted. A
 * successful post stores the server id and deletes the uploaded files, so a row goes from unsent
 * to sent to removed over successive process runs. Each database method opens its own handle and
 * closes it before returning.
 */
package za.co.brireria.vac.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.IncidentModel;

/**
 * Local store and upload queue of incident reports. A report is sent once it is completed (its
 * attached checklist, if any, answered); its answers follow through AnswerController once the
 * server id is stored, and the row is deleted when no answer of it is left to send.
 */
public class IncidentController extends InstacomDB {

    public IncidentController(Context context) {
        super(context);
    }

    /**
     * Inserts one row and returns its new row id, or -1 if SQLite rejects the insert. process
     * uploads only rows whose remote_id is 0 and whose status is "completed", so a row stored with
     * remote_id 0 waits for that status before it is sent.
     */
    public long create(IncidentModel incidentModel) {
        ContentValues values = new ContentValues();
        values.put("remote_id", incidentModel.getRemoteId());
        values.put("created_date", incidentModel.getCreatedDate());
        values.put("subject", incidentModel.getSubject());
        values.put("gps_lat", incidentModel.getGpsLat());
        values.put("gps_long", incidentModel.getGpsLong());
        values.put("category", incidentModel.getCategory());
        values.put("category_id", incidentModel.getCategoryId());
        values.put("note", incidentModel.getNote());
        values.put("photo_list", incidentModel.getPhotoList());
        values.put("voice_note", incidentModel.getVoiceNote());
        values.put("attached_checklist", incidentModel.getHasAttachedChecklist());
        values.put("checklist_slug", incidentModel.getChecklistSlug());
        values.put("status", incidentModel.getStatus());
        values.put("send_to", incidentModel.getSendTo());
        values.put("staff_id", incidentModel.getStaffId());
        values.put("locality_id", incidentModel.getLocalityID());

        SQLiteDatabase db = this.getWritableDatabase();
        long created = db.insert("incident", null, values);
        db.close();
        return created;
    }

    /**
     * Marks an incident without a checklist as ready to send.
     */
    public void markCompleted(String id) {
        // Passing null leaves the send_to column untouched, so only the status changes.
        completeIncident(id, null);
    }

    /**
     * Marks an incident ready to send, with the summary of its checklist answers.
     */
    public void completeIncident(String id, String answers) {
        ContentValues values = new ContentValues();
        values.put("status", "completed");
        // send_to holds the answer summary here; null keeps any summary that saveAnswers stored
        // earlier.
        if (answers != null) {
            values.put("send_to", answers);
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // An id that matches no row updates nothing and raises no error.
        db.update("incident", values, "id = ?", new String[]{id});
        db.close();
    }

    /**
     * Stores the summary of an incident's checklist answers; the incident is not completed by it.
     */
    public void saveAnswers(String id, String answers) {
        ContentValues values = new ContentValues();
        values.put("send_to", answers);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("incident", values, "id = ?", new String[]{id});
        db.close();
    }

    /**
     * Reads every row, whatever its status, into new models; an empty table gives an empty list.
     * process relies on this to see both unsent rows and rows already on the server.
     */
    public List<IncidentModel> getAll() {
        List<IncidentModel> recordsList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM incident", null);
        if (cursor.moveToFirst()) {
            do {
                IncidentModel incident = new IncidentModel();
                incident.setId(cursor.getInt(cursor.getColumnIndex("id")));
                incident.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
                incident.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                incident.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                incident.setGpsLat(cursor.getDouble(cursor.getColumnIndex("gps_lat")));
                incident.setGpsLong(cursor.getDouble(cursor.getColumnIndex("gps_long")));
                incident.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                incident.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
                incident.setNote(cursor.getString(cursor.getColumnIndex("note")));
                incident.setPhotoList(cursor.getString(cursor.getColumnIndex("photo_list")));
                incident.setVoiceNote(cursor.getString(cursor.getColumnIndex("voice_note")));
                incident.setHasAttachedChecklist(cursor.getInt(cursor.getColumnIndex("attached_checklist")));
                incident.setChecklistSlug(cursor.getString(cursor.getColumnIndex("checklist_slug")));
                incident.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                incident.setSendTo(cursor.getString(cursor.getColumnIndex("send_to")));
                incident.setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
                incident.setLocalityID(cursor.getInt(cursor.getColumnIndex("locality_id")));
                recordsList.add(incident);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Counts the answer rows still linked to this incident through container_id and container_type
     * 'Incident'. process deletes the incident only when this count is 0.
     */
    private int getPendingAnswerCount(IncidentModel incident) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM answer WHERE container_id = ? AND container_type = 'Incident'",
                new String[]{String.valueOf(incident.getId())});
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    private void updateRemoteId(IncidentModel incident, int remoteId) {
        ContentValues values = new ContentValues();
        values.put("remote_id", remoteId);
        // remote_status is set along with the server id, but process only checks whether remote_id
        // is above 0.
        values.put("remote_status", "completedOnServer");
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("incident", values, "id = ?", new String[]{String.valueOf(incident.getId())});
        db.close();
    }

    private void deleteOne(IncidentModel incident) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("incident", "id = ?", new String[]{String.valueOf(incident.getId())});
        db.close();
    }

    /**
     * Sends each completed incident not yet on the server; deletes the ones on the server whose
     * answers are all sent.
     */
    public void process() {
        // Runs over a snapshot from getAll, so rows changed by the asynchronous uploads below are
        // seen only on the next call.
        for (IncidentModel incident : getAll()) {
            // Example: a row with remote_id 0 and status "completed" is posted. A row with
            // remote_id 0 and any other status is skipped. A row with remote_id 42 and no answer
            // rows is deleted, and one with remote_id 42 and two answer rows stays.
            if (incident.getRemoteId() == 0 && "completed".equals(incident.getStatus())) {
                createOnServer(incident);
            } else if (incident.getRemoteId() > 0 && getPendingAnswerCount(incident) == 0) {
                deleteOne(incident);
            }
        }
    }

    /**
     * Turns a comma-separated path list into the files that exist, skipping empty pieces and
     * missing paths; null gives an empty list. Example: "/a.jpg,,/b.jpg" with only /a.jpg on disk
     * gives [/a.jpg].
     */
    private static ArrayList<File> existingFiles(String csv) {
        ArrayList<File> files = new ArrayList<>();
        if (csv != null) {
            for (String path : csv.split(",")) {
                File file = new File(path);
                if (!path.isEmpty() && file.exists()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private void createOnServer(final IncidentModel incident) {
        final String url = Config.BASE_URL + "incident/new.json";
        // Photos or voice notes no longer on disk are left out of the upload. The lists are kept
        // so that the same files can be deleted after a success.
        final ArrayList<File> photos = existingFiles(incident.getPhotoList());
        final ArrayList<File> voiceNote = existingFiles(incident.getVoiceNote());

        // The request is asynchronous: process returns before the reply arrives, and the row stays
        // unsent until onResponse stores the id. A null checklist slug or send_to is sent as an
        // empty string.
        AndroidNetworking.upload(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .addMultipartParameter("imei", Config.IMEI)
                .addMultipartParameter("created_date", incident.getCreatedDate())
                .addMultipartParameter("subject", incident.getSubject())
                .addMultipartParameter("gps_lat", String.valueOf(incident.getGpsLat()))
                .addMultipartParameter("gps_long", String.valueOf(incident.getGpsLong()))
                .addMultipartParameter("category_id", String.valueOf(incident.getCategoryId()))
                .addMultipartParameter("category", incident.getCategory())
                .addMultipartParameter("note", incident.getNote())
                .addMultipartParameter("checklist_slug", incident.getChecklistSlug() == null ? "" : incident.getChecklistSlug())
                .addMultipartParameter("send_to", incident.getSendTo() == null ? "" : incident.getSendTo())
                .addMultipartParameter("staff_id", String.valueOf(incident.getStaffId()))
                .addMultipartParameter("locality_id", String.valueOf(incident.getLocalityID()))
                .addMultipartParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .addMultipartFileList("photo[]", photos, "image/jpeg")
                .addMultipartFileList("voice_note[]", voiceNote, "application/octet-stream")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getInt throws before anything is stored if the reply has no usable
                            // id. The row then keeps remote_id 0 and its files stay, so the next
                            // process run posts it again.
                            updateRemoteId(incident, response.getInt("id"));
                            // The local media files are deleted only after the server id has been
                            // stored.
                            Util.deleteFileList(photos);
                            Util.deleteFileList(voiceNote);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // The row keeps remote_id 0 and is sent again on a later process() run.
                        Util.resolveANError(error, "POST", url);
                    }
                });
    }
}
