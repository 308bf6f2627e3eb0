/*
 * Runs patrols from a single entry point, runPatrols, which does nothing unless
 * Config.PATROL_LICENSE is set. Each pass first raises instances for schedule slots due now, then
 * walks every stored instance, expiring it and then uploading it. Because getAll runs after
 * raising and expire changes the same object, a new or just-expired instance is uploaded in the
 * same pass. Uploading goes in order: the instance itself, then its pending tags, then its final
 * status, and finally deletion once its day is over.
 */
package za.co.brireria.vac.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.PatrolController;
import za.co.brireria.vac.controller.PatrolInstanceController;
import za.co.brireria.vac.controller.PatrolInstanceTagController;
import za.co.brireria.vac.controller.PatrolScheduleController;
import za.co.brireria.vac.model.Patrol;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.model.PatrolInstanceTag;
import za.co.brireria.vac.notifications.FullScreenAlert;
import za.co.brireria.vac.notifications.Notifications;

/**
 * Runs the patrols on every background pass (BackgroundTasks): turns the site's schedules that are
 * due now into patrol instances and raises their alarm, marks instances past their end time, and
 * uploads the tags scanned and the final status of each instance, dropping it once all is sent and
 * its day is over.
 */
public class PatrolManager {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 through Saturday
     * 7. Each name is also the patrol_schedule column that flags that day.
     */
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private final Context context;

    public PatrolManager(Context context) {
        this.context = context;
    }

    public void runPatrols() {
        if (!Config.PATROL_LICENSE) {
            return;
        }
        // Both controllers are closed when the pass ends, even if it throws. The schedule and tag
        // controllers are opened and closed inside the steps themselves.
        try (PatrolInstanceController instanceController = new PatrolInstanceController(context);
             PatrolController patrolController = new PatrolController(context)) {
            createDueInstances(instanceController, patrolController);
            for (PatrolInstance pi : instanceController.getAll()) {
                expire(instanceController, pi);
                upload(instanceController, patrolController, pi);
            }
        }
    }

    /**
     * A schedule runs on the days it is set for, from first_patrol to last_patrol every frequency
     * minutes; a slot is due from its time until the patrol's duration has passed.
     */
    private void createDueInstances(PatrolInstanceController instanceController, PatrolController patrolController) {
        Calendar now = Calendar.getInstance();
        // For example, Wednesday is 4, giving DAYS[3] = "wednesday", which the query then uses as
        // the column to test.
        String day = DAYS[now.get(Calendar.DAY_OF_WEEK) - 1];
        // Uses the same yyyy-MM-dd form that upload compares against scheduledDate as text.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(now.getTime());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

        List<String[]> schedules = new ArrayList<>();
        try (PatrolScheduleController scheduleController = new PatrolScheduleController(context)) {
            SQLiteDatabase db = scheduleController.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id, patrol_id, frequency, first_patrol, last_patrol FROM patrol_schedule WHERE " + day + " = 1", null);
            while (cursor.moveToNext()) {
                schedules.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)});
            }
            cursor.close();
            db.close();
        }
        for (String[] schedule : schedules) {
            int scheduleId = Integer.parseInt(schedule[0]);
            Patrol patrol = patrolController.getById(Integer.parseInt(schedule[1]));
            // A patrol that getById returns with id -1 is skipped on this pass.
            if (patrol.getId() == -1) {
                continue; // the patrol itself is fetched with the schedules
            }
            int frequency = Integer.parseInt(schedule[2]);
            try {
                // Both times are joined to today's date, so a schedule whose last time is earlier
                // than its first yields no slots.
                Date first = Util.dateTimeFormatter.parse(date + " " + schedule[3]);
                Date last = Util.dateTimeFormatter.parse(date + " " + schedule[4]);
                // Walks slots from first to last inclusive; for example, 08:00 to 10:00 every 60
                // minutes gives 08:00, 09:00 and 10:00.
                for (long slot = first.getTime(); slot <= last.getTime(); slot += frequency * 60000L) {
                    long end = slot + patrol.getTime() * 60000L;
                    String time = timeFormat.format(new Date(slot));
                    // A slot is due from its start up to, but not including, its end. The exists
                    // check stops later passes from raising the same slot again while it is still
                    // due.
                    if (slot <= now.getTimeInMillis() && now.getTimeInMillis() < end
                            && !instanceController.exists(patrol.getId(), scheduleId, date, time)) {
                        raise(instanceController, patrol, scheduleId, date, day, time, Util.dateTimeFormatter.format(new Date(end)));
                    }
                    // With a frequency of 0 or less the slot would not move forward, so only the
                    // first slot is tried.
                    if (frequency <= 0) {
                        break;
                    }
                }
            } catch (ParseException e) {
                Log.e(Config.TAG, "PatrolManager: bad times in patrol schedule " + scheduleId, e);
            }
        }
    }

    private void raise(PatrolInstanceController instanceController, Patrol patrol, int scheduleId, String date, String day, String time, String endTime) {
        PatrolInstance pi = new PatrolInstance();
        pi.setCreatedDate(Util.timestampFormatter.format(new Date()));
        pi.setPatrolId(patrol.getId());
        pi.setPatrolScheduleId(scheduleId);
        pi.setScheduledDate(date);
        pi.setScheduledDay(day);
        pi.setScheduledTime(time);
        pi.setStartTime("");
        pi.setEndTime(endTime);
        pi.setGpsLat(String.valueOf(Config.GPS_LAT));
        pi.setGpsLong(String.valueOf(Config.GPS_LONG));
        pi.setStartBatteryLevel(Config.BATT_LVL);
        // create returns the row id as a long, which is narrowed to int and then used as the
        // instance id in the status update and the alert.
        pi.setId((int) instanceController.create(pi));
        pi.setStatus("Received");
        instanceController.updateStatus(pi, "Received", "");
        Util.patrolLogToFile("PatrolManager - raise - ", "patrol instance id: " + pi.getId() + " scheduled " + date + " " + time);

        Notifications.ensureChannels(context);
        FullScreenAlert.showPatrolStarting(context, String.valueOf(pi.getRemoteId()), pi.getId(), patrol.getName());
        context.startService(new Intent(context, AlertSoundService.class));
    }

    /** Past its end, a patrol not started is Missed and one under way is Incomplete. */
    private void expire(PatrolInstanceController instanceController, PatrolInstance pi) {
        // Holds the value from before any change, so the check below can tell whether expire
        // changed it.
        String status = pi.getStatus();
        try {
            // A null end time throws NullPointerException and an unparsable one throws
            // ParseException; both are caught below, and such an instance is never expired.
            if (new Date().after(Util.dateTimeFormatter.parse(pi.getEndTime()))) {
                // For example, an Accepted instance whose 08:30 end has passed becomes Missed.
                // Completed, Missed and Incomplete instances are left as they are.
                if ("New".equals(status) || "Received".equals(status) || "Accepted".equals(status)) {
                    pi.setStatus("Missed");
                } else if ("In Progress".equals(status)) {
                    pi.setStatus("Incomplete");
                }
                // Writes only when the status changed, so already expired instances are not
                // rewritten on every pass.
                if (!status.equals(pi.getStatus())) {
                    instanceController.updateStatus(pi, pi.getStatus(), "");
                }
            }
        } catch (ParseException | NullPointerException e) {
            Log.e(Config.TAG, "PatrolManager: patrol instance " + pi.getId() + " has no valid end time");
        }
    }

    /**
     * Sends the instance if the server lacks it, then its tags not sent yet, then its final status
     * once (remote_status keeps the status sent).
     */
    private void upload(PatrolInstanceController instanceController, PatrolController patrolController, PatrolInstance pi) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date());
        // Until the server assigns a remote id, nothing else is sent for this instance, and the
        // tags and status wait for a later pass.
        if (pi.getRemoteId() == 0) {
            if (pi.getRemoteStatus() == null || pi.getRemoteStatus().isEmpty()) {
                instanceController.createOnServer(pi);
            }
            return;
        }
        String patrolType = patrolController.getById(pi.getPatrolId()).getPatrolType();
        String table = "unordered".equals(patrolType) ? "patrol_instance_tag_unordered" : "patrol_instance_tag";
        int pending = 0;
        try (PatrolInstanceTagController tagController = new PatrolInstanceTagController(context)) {
            List<PatrolInstanceTag> tags = tagController.getTagged(pi.getId(), table);
            for (PatrolInstanceTag tag : tags) {
                // A tag sent on this pass still counts as pending, so the final status waits for a
                // later pass that finds no tag left at remote id 0.
                if (tag.getRemoteId() == 0) {
                    pending++;
                    tagController.createOnServer(tag, pi.getRemoteSlug(), patrolType, tag.getTagOrder(), pi.getOffline());
                }
            }
        }
        String status = pi.getStatus();
        // For example, a Missed instance with two unsent tags holds back its status until both
        // tags have remote ids. Deletion also needs the recorded remote status to match and a
        // scheduled date that is null or before today.
        if (pending == 0 && ("Completed".equals(status) || "Incomplete".equals(status) || "Missed".equals(status))) {
            if (!status.equals(pi.getRemoteStatus())) {
                // remote_status is written with a direct update on the patrol_instance row right
                // after the send. The pi object keeps its old remoteStatus for the rest of this
                // pass.
                instanceController.sendStatus(pi.getRemoteId(), status, "", "");
                ContentValues sent = new ContentValues();
                sent.put("remote_status", status);
                SQLiteDatabase db = instanceController.getWritableDatabase();
                db.update("patrol_instance", sent, "id = ?", new String[]{String.valueOf(pi.getId())});
                db.close();
            } else if (pi.getScheduledDate() == null || pi.getScheduledDate().compareTo(today) < 0) {
                // kept until its day is over, so that its schedule slot is not raised again
                instanceController.deleteOne(pi.getId());
            }
        }
    }
}
