package za.co.brireria.vac.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small key/value store for session state (staff login on a patrol, the patrol being
 * started, the login-required flag); its own file, beside the "AppPrefs" of ConfigurationManager.
 */
public class MySharedPreference {

    private final SharedPreferences prefs;

    public MySharedPreference(Context context) {
        prefs = context.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background; the new value is readable at once within this
        // process.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false here and as 0 in getLong, so absent and stored false or 0
        // look the same.
        return prefs.getBoolean(key, false);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clearAll() {
        // Clears only this file; "AppPrefs" is left as it is.
        prefs.edit().clear().apply();
    }
}
