/*
 * Callback reporting a request's outcome: Context, success flag and JSON result.
 */
package za.co.brireria.vac.interfaces;

import android.content.Context;

import org.json.JSONObject;

public interface RequestCallback {
    void onResult(Context context, boolean success, JSONObject result);
}
