/*
 * Queues recorded videos with their subtitle files in the SQLite table video and uploads them as
 * multipart requests. process drives the cycle: once per app process it returns rows stuck in
 * uploading to pending, then moves failed rows back to pending, marks each pending row uploading
 * and starts its upload. On success the row is deleted together with its files, and on error it is
 * set to failed, to be retried by the next process call. The status column is the only state
 * shared between a call and its asynchronous callbacks.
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.db.InstacomDB;
import za.co.brireria.vac.model.VideoModel;

public class VideoController extends InstacomDB {

    /**
     * Because the field is static, every VideoController in the process shares it, and
     * compareAndSet lets only the first process call reset uploading rows, so later calls do not
     * disturb uploads still in flight.
     */
    private static final AtomicBoolean staleUploadsReset = new AtomicBoolean(false);

    public VideoController(Context context) {
        super(context);
    }


    /**
     * Inserts a queued video and returns its row id, or -1 if the insert fails. The status comes
     * from the model, and process picks up only rows whose status is pending.
     */
    public long create(VideoModel video) {
        ContentValues values = new ContentValues();
        values.put("filename", video.getFilename());
        values.put("subtitle_filename", video.getSubtitleFilename());
        values.put("created_date", video.getCreatedDate());
        values.put("quality", video.getQuality());
        values.put("status", video.getStatus());
        values.put("duration", video.getDuration());

        SQLiteDatabase db = this.getWritableDatabase();

        long insert = db.insert("video", null, values);
        db.close();
        return insert;
    }

    /**
     * Counts every row in the video table whatever its status, so failed and uploading rows are
     * included.
     */
    public int getPendingCount() {
        String countQuery = "SELECT  * FROM video";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Reads only rows whose status is exactly pending. process calls it after setRetry, so failed
     * rows from earlier attempts are included.
     */
    private List<VideoModel> getPending() {
        List<VideoModel> videos = new ArrayList<>();

        String sql = "SELECT  * FROM video WHERE status = 'pending'";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                VideoModel video = new VideoModel();
                video.setId(cursor.getInt(cursor.getColumnIndex("id")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSubtitleFilename(cursor.getString(cursor.getColumnIndex("subtitle_filename")));
                video.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                video.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));

                videos.add(video);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return videos;
    }

    /**
     * Updates a single row by id through a bound argument, and an unknown id changes nothing.
     */
    private void setStatus(int id, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);

        db.update("video", values, "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void setRetry() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", "pending");
        db.update("video", values, "status = 'failed'", null);
        db.close();
    }

    private void deleteOne(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("video", "id ='" + id + "'", null);
        db.close();
    }

    public void process() {
        // Rows left as uploading by a previous app process have no request in flight.
        if (staleUploadsReset.compareAndSet(false, true)) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", "pending");
            db.update("video", values, "status = 'uploading'", null);
            db.close();
        }
        // Failed rows are requeued before the read, so every process call retries each earlier
        // failure once.
        setRetry();
        List<VideoModel> videos = getPending();
        for (VideoModel video : videos) {
            Log.d(Config.TAG, "Processing video: " + video.getFilename());
            // Marking the row uploading before the request starts keeps a later process call from
            // picking it up again while its upload runs, since getPending selects only pending
            // rows.
            setStatus(video.getId(), "uploading");
            upload(video);
        }
    }

    /**
     * Sends the video and its subtitle as one multipart POST along with the battery level, the
     * IMEI and a bearer JWT. The request is asynchronous, so this method returns before either
     * callback runs.
     */
    private void upload(VideoModel video) {
        ArrayList<File> videos = new ArrayList<>();
        ArrayList<File> subtitle = new ArrayList<>();

        File videoFile = new File(video.getFilename());
        File subtitleFile = new File(video.getSubtitleFilename());

        videos.add(videoFile);
        subtitle.add(subtitleFile);

        AndroidNetworking.upload(Config.BASE_URL + "api/v3/video")
                .addMultipartParameter("batt_lvl", Config.BATT_LVL.toString())
                .addMultipartParameter("imei", Config.IMEI)
                .addMultipartParameter("duration", String.valueOf(video.getDuration()))
                .addMultipartParameter("created_date", video.getCreatedDate())
                .addMultipartParameter("quality", video.getQuality())
                .addMultipartFileList("video[]", videos, "video/mp4")
                .addMultipartFileList("subtitle[]", subtitle, "text/plain")
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(Config.TAG, response.toString());
                        Log.d(Config.TAG, "Uploaded video: " + video.getFilename());

                        // Local files are removed only after the server has responded
                        // successfully, so a failed upload keeps both files for the retry.
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }

                        if (subtitleFile.exists()) {
                            subtitleFile.delete();
                        }

                        deleteOne(video.getId());
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(Config.TAG, Util.resolveANError(error, "POST", "api/v3/video"));
                        Log.e(Config.TAG, "Uploaded video failed: " + video.getFilename());
                        // The row stays in the queue as failed until the next process call resets it to
                        // pending.
                        setStatus(video.getId(), "failed");
                    }
                });
    }
}
