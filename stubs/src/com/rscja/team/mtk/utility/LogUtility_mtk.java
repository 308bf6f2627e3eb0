/*
 * Stand-in for the Chainway handheld SDK's logger (vendor code, no registry serves it): the members
 * team/mtk/barcode/barcode2d/KeyboardEmulator2DDecoder_mtk calls, written to Android's log.
 */
package com.rscja.team.mtk.utility;

import android.util.Log;

public final class LogUtility_mtk {

    private LogUtility_mtk() {}

    /** Whether debug lines are logged. */
    public static boolean isDebug() {
        return Log.isLoggable("rscja", Log.DEBUG);
    }

    public static void myLogInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void myLogDebug(String tag, String message) {
        if (isDebug()) {
            Log.d(tag, message);
        }
    }
}
