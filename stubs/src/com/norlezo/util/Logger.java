// Stand-in for the USB fingerprint reader SDK's logger (com.norlezo.util.Logger, part of the SDK not here):
// the two members its debug menu (DevelopMenuFragment, enums/DevelopDataStorage) calls, written to Android's log.
package com.norlezo.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "BioMini";

    private Logger() {}

    /** Logs that the calling method has started. */
    public static void start() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + " START!");
    }

    /** Logs a debug message. */
    public static void d(String message) {
        Log.d(TAG, message);
    }
}
