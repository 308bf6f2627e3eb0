package za.co.brireria.vac.device.biorugged;

import android.os.SystemClock;
import android.util.Log;

import za.co.brireria.vac.Config;

/** Takes the first attached reader as the screen's reader, waiting up to 20 s for the factory. */
class EnrolDeviceAttachedTask implements Runnable {

    private final MSM8909EnrolActivity activity;

    EnrolDeviceAttachedTask(MSM8909EnrolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int count = 0;
        while (activity.fingerprintReader == null) {
            if (count >= 20)
                break;
            SystemClock.sleep(1000);
            count++;
        }
        if (activity.fingerprintReader != null) {
            activity.currentDevice = activity.fingerprintReader.a(0);
            Log.d(Config.TAG, "mCurrentDevice attached : " + activity.currentDevice);
        }
    }
}
