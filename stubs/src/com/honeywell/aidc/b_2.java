/*
 * Stand-in for the Honeywell data-collection (AIDC) SDK (a vendor AAR, no registry serves it), under
 * the obfuscated names the app calls. Only the members the app calls.
 * b_2 is the AidcManager: create(context, callback) connects to the scan service and hands the
 * manager to the callback later, on the main thread; createBarcodeReader() gives a reader; close()
 * ends the connection (the stand-in holds none).
 */
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class b_2 {

    /** CreatedCallback. */
    public interface d_2 {
        void a(b_2 manager);
    }

    /** create(context, callback) */
    public static void d(Context context, d_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(new b_2()));
    }

    /** createBarcodeReader() */
    public f_2 e() {
        return new f_2();
    }

    /** close() */
    public void c() {
    }
}
