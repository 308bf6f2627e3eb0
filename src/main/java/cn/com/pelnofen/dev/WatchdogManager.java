/*
 * Thin wrapper over the platform android.hardware.WatchdogManager system service, fetched once
 * from the given Context; every method passes straight through, with no state or checks of its
 * own.
 */
package cn.com.pelnofen.dev;

import android.content.Context;

public final class WatchdogManager {
    private android.hardware.WatchdogManager mWatchdogManager;

    public WatchdogManager(Context context) {
        mWatchdogManager = context.getSystemService(android.hardware.WatchdogManager.class);
    }

    public boolean isEnabled() {
        return mWatchdogManager.isEnabled();
    }

    public void enable() {
        mWatchdogManager.enable();
    }

    public void disable() {
        mWatchdogManager.disable();
    }

    public void kick() {
        mWatchdogManager.kick();
    }

    public int getTimeout() {
        return mWatchdogManager.getTimeout();
    }
}
