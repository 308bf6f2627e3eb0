/*
 * Stand-in for the scan engine of the Newland N7000R (vendor SDK, no registry serves it), as the root
 * ScanActivity drives it. Only the members the app calls. On the device a press of the trigger key starts a
 * decode, which hands its read to the listener on the main thread with the time it took; here nothing is in
 * front of the engine, so a read comes from decoded(...), and only while a decode runs.
 */
package com.nlscan.android.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

public class ScanDecoder {

    /** Told of each read: its text and the decode time in milliseconds. */
    public interface Listener {
        void onDecodeResult(String result, String time);
    }

    private final Listener listener;
    private final Set<Integer> disabledCodes = new HashSet<>();
    private long started = -1;

    public ScanDecoder(Listener listener) {
        this.listener = listener;
    }

    /** A trigger key event: a press starts a decode (the release does not stop it; a read or the next press does). */
    public synchronized void onKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            started = SystemClock.uptimeMillis();
        }
    }

    /** Starts one decode without the key. */
    public synchronized void singleShoot() {
        started = SystemClock.uptimeMillis();
    }

    /** Turns reading of a code type on or off. */
    public synchronized void setCodeEnabled(int codeType, boolean enabled) {
        if (enabled) {
            disabledCodes.remove(codeType);
        } else {
            disabledCodes.add(codeType);
        }
    }

    /** Whether a decode is running. */
    public synchronized boolean isBusy() {
        return started >= 0;
    }

    /** The engine read a code of a type: handed to the listener when a decode runs and the type is enabled. */
    public synchronized boolean decoded(int codeType, String text) {
        if (started < 0 || disabledCodes.contains(codeType)) {
            return false;
        }
        String time = String.valueOf(SystemClock.uptimeMillis() - started);
        started = -1;
        new Handler(Looper.getMainLooper()).post(() -> listener.onDecodeResult(text, time));
        return true;
    }
}
