/*
 * Keeps a process-wide flag that the first init call sets under the class lock; isInitialized
 * reports it.
 */
package za.co.brireria.vac;

import android.content.Context;

public class AppState {
    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (initialized) return;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
