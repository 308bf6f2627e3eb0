/*
 * Stand-in for the Newland handheld scanner SDK's manager (vendor code, no registry serves it).
 * Only the members the app calls. On the device the scan service sends each read as the broadcast
 * "com.android.action.SEND_SCAN_RESULT" when the output mode is 3 (broadcast); off the device no
 * service runs, so reads come only from whoever sends that broadcast.
 */
package com.nlscan.android.scan;

public class ScanManager {
    private static ScanManager instance;
    private int outputMode;

    public static synchronized ScanManager getInstance() {
        if (instance == null) {
            instance = new ScanManager();
        }
        return instance;
    }

    /** The way reads are handed out (3 = by broadcast). */
    public void setOutpuMode(int mode) {
        outputMode = mode;
    }
}
