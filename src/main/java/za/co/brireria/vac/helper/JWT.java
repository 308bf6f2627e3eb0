/*
 * Parses the token once in the constructor: it splits on dots, Base64-URL-decodes the second part
 * and reads it as JSON, and the getters then read claims from that object. Any failure leaves an
 * empty object, so a bad token doesn't throw at construction and later reads fall back to their
 * defaults.
 */
package za.co.brireria.vac.helper;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;

/**
 * Reads the body of a JSON web token ("header.body.signature", Base64-URL). The signature is the
 * server's business; the app only reads the claims.
 */
public class JWT {

    private final JSONObject body;

    public JWT(String token) {
        JSONObject json = new JSONObject();
        // A null token, or one with no dot, gives fewer than two parts, so the body stays empty.
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length >= 2) {
            try {
                // These flags accept the unpadded, unwrapped URL-safe text that token segments
                // use.
                byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                json = new JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
            } catch (IllegalArgumentException | JSONException e) {
                Log.e(Config.TAG, "JWT body unreadable: " + e.getMessage());
            }
        }
        body = json;
    }

    /**
     * Unlike getBodyValue, this throws JSONException when the claim is missing or is not an
     * object.
     */
    public JSONObject getBodyObject(String name) throws JSONException {
        return body.getJSONObject(name);
    }

    public String getBodyValue(String name) {
        return body.optString(name, "");
    }

    public void logDetails() {
        Log.d(Config.TAG, "JWT claims: " + body.names() + ", exp " + body.optString("exp"));
    }
}
