// Stand-in for the app's server: an answer to one request.
package standin.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class Reply {

    final int status;
    final byte[] body;
    final String contentType;

    private Reply(int status, byte[] body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    /** 200 with a JSONObject or JSONArray. */
    public static Reply json(Object json) {
        return json(200, json);
    }

    public static Reply json(int status, Object json) {
        return new Reply(status, String.valueOf(json).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** An error answer with body {"error": message}. */
    public static Reply error(int status, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", message);
        } catch (Exception ignored) {
            // a plain string value
        }
        return json(status, o);
    }

    public static Reply bytes(int status, byte[] body, String contentType) {
        return new Reply(status, body, contentType);
    }
}
