package za.co.brireria.vac.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.instacom.android.sadl_decoder.ipc.IDecoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client for the SADL decoder AIDL service (com.instacom.android.sadl_decoder).
 * - Unbinds the ServiceConnection after every decode attempt
 * - Runs the blocking AIDL call on a dedicated worker thread
 * - Helper to check whether the decoder APK is installed
 */
public final class SadlDecoderClient {

    private static final String TAG = "SadlDecoderClient";

    private static final String HELPER_PKG = "com.instacom.android.sadl_decoder";
    private static final String HELPER_SERVICE = "com.instacom.android.sadl_decoder.DecoderService";

    /**
     * Upper bound in milliseconds for one bind plus decode; when it passes, the caller gets a null
     * result.
     */
    private static final long TIMEOUT_MS = 12_000L;

    public interface ResultCallback {
        void onResult(Bundle result);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Dedicated worker thread for blocking AIDL I/O.
    private static final ExecutorService EXEC =
            Executors.newFixedThreadPool(1, r -> {
                Thread t = new Thread(r, "SADL-Decode");
                t.setDaemon(true);
                return t;
            });

    /**
     * Three states: null means not yet checked, and true or false holds the cached result of the
     * package lookup.
     */
    private static volatile Boolean sDecoderAvailable = null;

    private SadlDecoderClient() {}

    /** Returns true if the decoder APK is installed on this device. */
    public static boolean isDecoderAvailable(Context context) {
        // Only a successful lookup or a missing package fills the cache, so later calls skip the
        // PackageManager.
        if (sDecoderAvailable != null) return sDecoderAvailable;
        try {
            context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(HELPER_PKG, 0);
            sDecoderAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Decoder app not installed: " + HELPER_PKG);
            sDecoderAvailable = false;
        }
        return sDecoderAvailable;
    }

    /** Clears the cached result of {@link #isDecoderAvailable(Context)} so it is checked again. */
    public static void invalidateAvailabilityCache() {
        sDecoderAvailable = null;
    }

    /**
     * Async decode. Callback is delivered on MAIN thread.
     * Null bundle = error (not installed / invalid length / not connected / timeout / bind failure)
     */
    public static void decodeZaDlAsync(
            Context context,
            byte[] imageData,
            ResultCallback cb
    ) {
        if (cb == null) {
            return;
        }
        if (!isDecoderAvailable(context)) {
            Log.e(TAG, "Decoder app not installed, skipping bind");
            MAIN.post(() -> cb.onResult(null));
            return;
        }
        // Only 720-byte barcodes are accepted
        if (imageData == null || imageData.length != 720) {
            Log.e(TAG, "Invalid barcode length=" + (imageData == null ? -1 : imageData.length));
            MAIN.post(() -> cb.onResult(null));
            return;
        }

        Context appCtx = context.getApplicationContext();
        // Whichever of result, disconnect, timeout or bind failure sets this first delivers the
        // callback, so the callback runs at most once.
        AtomicBoolean done = new AtomicBoolean(false);
        final long startMs = SystemClock.elapsedRealtime();

        // Every outcome reports a null bundle except a decode that returns normally.
        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IDecoder decoder = IDecoder.Stub.asInterface(service);

                // Don't run the AIDL call on MAIN (service callbacks arrive on MAIN)
                EXEC.execute(() -> {
                    Bundle result = null;
                    try {
                        result = decoder.decodeZaDl(imageData); // blocking AIDL
                    } catch (Throwable t) {
                        Log.e(TAG, "AIDL call failed", t);
                    } finally {
                        // Always unbind, even if decode throws
                        try { appCtx.unbindService(this); } catch (Throwable ignored) {}
                    }

                    // If the timeout or a disconnect won first, the decoded result is dropped.
                    if (done.compareAndSet(false, true)) {
                        Bundle finalResult = result;
                        MAIN.post(() -> cb.onResult(finalResult));
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect before the decode reports null only if nothing else has reported
                // yet.
                if (done.compareAndSet(false, true)) {
                    MAIN.post(() -> cb.onResult(null));
                }
            }
        };

        // Timeout guard
        MAIN.postDelayed(() -> {
            if (done.compareAndSet(false, true)) {
                Log.e(TAG, "Timeout after " + (SystemClock.elapsedRealtime() - startMs) + "ms");
                // Unbind to avoid stuck binder session
                try { appCtx.unbindService(conn); } catch (Throwable ignored) {}
                cb.onResult(null);
            }
        }, TIMEOUT_MS);

        Intent i = new Intent();
        i.setComponent(new ComponentName(HELPER_PKG, HELPER_SERVICE));

        try {
            boolean bound = appCtx.bindService(i, conn, Context.BIND_AUTO_CREATE);

            // A false return means the service could not be bound; clearing the cache makes the
            // next call check installation again.
            if (!bound && done.compareAndSet(false, true)) {
                Log.e(TAG, "bindService returned false");
                invalidateAvailabilityCache();
                MAIN.post(() -> cb.onResult(null));
            }
        } catch (Throwable t) {
            Log.e(TAG, "bindService failed", t);
            if (done.compareAndSet(false, true)) {
                MAIN.post(() -> cb.onResult(null));
            }
        }
    }
}
