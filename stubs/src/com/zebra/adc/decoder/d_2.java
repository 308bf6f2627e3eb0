/*
 * Stand-in for the 2D soft decoder of the c71 handheld (vendor SDK in package com.zebra.adc.decoder,
 * under the obfuscated names the app calls; no registry serves it). Only the members the app
 * calls. On the device the imager decodes while a scan runs and hands the result to the listener
 * on a thread of its own; here nothing is in front of the imager, so a read comes from decoded(...).
 */
package com.zebra.adc.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class d_2 {

    /** The decode listener: symbology, length of the data, data. */
    public interface c_2 {
        void a(int symbology, int length, byte[] data);
    }

    private static d_2 instance;
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private boolean open;
    private boolean scanning;
    private c_2 listener;

    /** getInstance */
    public static synchronized d_2 g() {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    /** open(context) */
    public synchronized boolean b(Context context) {
        open = true;
        return true;
    }

    /** setParameter(number, value) */
    public synchronized void a(int number, int value) {
        parameters.put(number, value);
    }

    /** setScanCallback */
    public synchronized void a(c_2 listener) {
        this.listener = listener;
    }

    /** scan: the imager decodes until a code is read or the scan is stopped */
    public synchronized void j() {
        scanning = open;
    }

    /** stopScan */
    public synchronized void k() {
        scanning = false;
    }

    /** close */
    public synchronized void e() {
        scanning = false;
        open = false;
        listener = null;
    }

    /**
     * The imager decoded a code (stand-in only): a running scan ends and its listener gets the
     * data, on a thread of the decoder's own. Returns that thread, or null when no scan ran.
     */
    public synchronized Thread decoded(int symbology, byte[] data) {
        if (!scanning || listener == null) {
            return null;
        }
        scanning = false;
        c_2 target = listener;
        Thread decoder = new Thread(() -> target.a(symbology, data.length, data));
        decoder.start();
        return decoder;
    }
}
