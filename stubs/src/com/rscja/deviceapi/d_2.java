/*
 * Stand-in for the C71 handheld SDK's optical fingerprint reader (vendor code of a device, no registry
 * serves it), under the obfuscated names the app calls; only the members the app calls. The simulated reader
 * always has the same finger on it, the fixed test image that the other readers' stand-ins use, and the
 * template made from it is a digest of that image.
 */
package com.rscja.deviceapi;

import java.security.MessageDigest;

public class d_2 {

    /** What a capture is answered to: the template made (null when none could be) and the image. */
    public interface a_2 {
        void a(byte[] template, byte[] image);
    }

    private static final d_2 INSTANCE = new d_2();
    private static final int SIZE = 64;

    private a_2 listener;
    private boolean open;

    /** The reader of this device. */
    public static d_2 f() {
        return INSTANCE;
    }

    /** Opens the reader. */
    public synchronized boolean g() {
        open = true;
        return true;
    }

    /** Closes the reader. */
    public synchronized void d() {
        open = false;
    }

    /** Sets what captures are answered to. */
    public synchronized void a(a_2 listener) {
        this.listener = listener;
    }

    /** Captures the finger on the open reader and answers the listener before it returns. */
    public void c(boolean imageOnly) {
        a_2 answer;
        boolean ready;
        synchronized (this) {
            answer = listener;
            ready = open;
        }
        if (answer == null) return;
        if (!ready) {
            answer.a(null, null);
            return;
        }
        byte[] image = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image[y * SIZE + x] = (byte) ((x ^ y) * 4);
            }
        }
        try {
            answer.a(imageOnly ? null : MessageDigest.getInstance("SHA-256").digest(image), image);
        } catch (Exception e) {
            answer.a(null, image);
        }
    }
}
