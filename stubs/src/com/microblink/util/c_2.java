/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.util;

import android.util.Log;

/** The SDK's log. */
public class c_2 {
    private static final String TAG = "microblink";

    public static void a(Object source, String message, Object... args) {
        Log.d(TAG, message + " " + java.util.Arrays.toString(args));
    }

    public static void j(Object source, String message) {
        Log.i(TAG, message);
    }

    public static void d(Object source, Throwable error, String message) {
        Log.e(TAG, message, error);
    }
}
