/*
 * Posts alarm-style notifications whose full-screen intent opens AlertActivity, for a patrol
 * starting, a checklist starting or an SOS press. Each method draws a random notification id and
 * puts the event details and that id into the activity intent. It wraps that intent in a
 * PendingIntent keyed by the same id, then builds the notification on the alert channel and posts
 * it under that id. Calls share no state, but on Android 8 and later the channel from
 * Notifications.ensureChannels must already exist, or the post is not shown.
 */
package za.co.brireria.vac.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID
import za.co.brireria.vac.R
import za.co.brireria.vac.views.AlertActivity

object FullScreenAlert {

    // Start Patrol
    @JvmStatic
    fun showPatrolStarting(context: Context, serverId: String, patrolInstanceId: Long, name: String) {
        // The id is a random UUID's hash made non-negative and is not recorded anywhere here; if
        // two alerts ever drew the same id, the later notify would replace the earlier
        // notification.
        val notificationId = Math.abs(UUID.randomUUID().hashCode())
        val fullIntent = Intent(context, AlertActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // service; CLEAR_TOP brings an existing AlertActivity in the task forward and drops
            // the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("serverId", serverId)
            putExtra("patrolInstanceId", patrolInstanceId)
            putExtra("event", "Patrol Starting")
            // The id travels with the intent because the patrol alert is ongoing and cannot be
            // swiped away, so it has to be cancelled by this id.
            putExtra("notification_id", notificationId)
            putExtra("module", "Patrol")
        }
        // Each alert's request code is its notification id, so a newer alert's extras do not
        // overwrite the PendingIntent held by an alert still showing.
        val fullPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            fullIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Priority, sound and vibration set here apply below Android 8; from Android 8 the
        // channel's own settings decide them. The vibration pattern lists milliseconds of waiting
        // and vibrating, alternately, starting with the wait.
        val builder = NotificationCompat.Builder(context, Notifications.CHANNEL_ID_ALERT)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.patrol_starting))
            .setContentText(context.getString(R.string.tap_here_to_start_patrol, name))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(fullPendingIntent, true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            .setVibrate(longArrayOf(0, 400, 200, 400))
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    /**
     * Follows the same steps as showPatrolStarting. The intent carries the checklist slug and
     * name, fixed values for attached, resumed, container and friendly_sound, and requireLogin
     * under the key require_staff_id.
     */
    @JvmStatic
    fun showChecklist(context: Context, slug: String, name: String, requireLogin: Boolean) {
        val notificationId = Math.abs(UUID.randomUUID().hashCode())
        val fullIntent = Intent(context, AlertActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("slug", slug)
            putExtra("name", name)
            putExtra("event", "Checklist Starting")
            putExtra("notification_id", notificationId)
            putExtra("module", "New Checklist")
            putExtra("attached", false)
            putExtra("resumed", false)
            putExtra("container", "Checklist")
            putExtra("friendly_sound", true)
            putExtra("require_staff_id", requireLogin);
        }
        val fullPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            fullIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, Notifications.CHANNEL_ID_ALERT)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.checklist_starting))
            .setContentText(context.getString(R.string.tap_here_to_start_checklist, name))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(fullPendingIntent, true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            .setVibrate(longArrayOf(0, 400, 200, 400))
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    /**
     * Unlike the other two alerts, this one is not ongoing, so the user can dismiss it, and its
     * title is a fixed English string rather than a string resource.
     */
    @JvmStatic
    fun showSOSPressed(context: Context, message: String) {
        val notificationId = Math.abs(UUID.randomUUID().hashCode())
        val fullIntent = Intent(context, AlertActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("event", "SOS Button Pressed")
            putExtra("notification_id", notificationId)
            putExtra("module", "Panic / SOS")
            putExtra("message", message)
        }
        val fullPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            fullIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, Notifications.CHANNEL_ID_ALERT)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("SOS Button Pressed")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(false) // allow dismissing
            .setAutoCancel(true)
            .setFullScreenIntent(fullPendingIntent, true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            .setVibrate(longArrayOf(0, 400, 200, 400))
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }
}
