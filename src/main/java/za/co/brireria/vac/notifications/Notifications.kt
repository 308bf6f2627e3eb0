/*
 * Registers the high-importance, lock-screen-public channel that FullScreenAlert posts to;
 * ensureChannels must run before those alerts on Android 8 and later.
 */
package za.co.brireria.vac.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

object Notifications {
    const val FULLSCREEN_NOTIFICATION_ID = 7001
    const val CHANNEL_ID_ALERT = "alerts_fullscreen"
    const val CHANNEL_NAME_ALERT = "Alerts (Full Screen)"
    const val CHANNEL_DESC_ALERT = "Urgent alerts that can appear over the lock screen."

    @JvmStatic
    fun ensureChannels(context: Context) {
        // Channels exist only from Android 8; earlier versions use each notification's own
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alert = NotificationChannel(
            CHANNEL_ID_ALERT,
            CHANNEL_NAME_ALERT,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESC_ALERT
            enableLights(true)
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }
        // Re-creating an existing channel id leaves its importance, sound and vibration unchanged,
        // so edits above do not reach installs that already have the channel.
        mgr.createNotificationChannel(alert)
    }
}
