package za.co.brireria.vac.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

/**
 * Plays the patrol alarm in the background, looping, from the moment a patrol is raised until the
 * accept screen (PatrolStartingActivity) opens and stops this service.
 */
public class AlertSoundService extends Service {

    /**
     * True from the first start until onDestroy, even when no sound could be loaded.
     */
    public static boolean isRunning = false;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while playing keeps the one player, so the alarm is not layered.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, Config.PATROL_FRIENDLY_SOUND ? R.raw.patrol_alarm_alternate : R.raw.patrol_alarm);
            // create returns null if the sound cannot be prepared. The service then runs silent.
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
        isRunning = true;
        // Not restarted if the system kills it, so the alarm does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
