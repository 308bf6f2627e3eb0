// Stand-in for the app's server: one request the app sent, parsed (query, form, multipart, JSON body, headers).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Buffer;

public class Req {

    /** A file part of a multipart request. */
    public static class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final String method;
    private final String path;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, String> form = new LinkedHashMap<>();
    private final List<Part> files = new ArrayList<>();
    private final String body;
    private Object json;
    final Map<String, String> pathParams = new LinkedHashMap<>();

    Req(RecordedRequest request) throws IOException {
        method = request.getMethod();
        HttpUrl url = request.getRequestUrl();
        path = StandInServer.normalize(url.encodedPath());
        for (String name : url.queryParameterNames()) query.put(name, url.queryParameter(name));
        for (String name : request.getHeaders().names()) headers.put(name.toLowerCase(), request.getHeader(name));
        Buffer raw = request.getBody().clone();
        String type = header("content-type") == null ? "" : header("content-type");
        if (type.startsWith("multipart/")) {
            body = "";
            String boundary = MediaType.get(type).parameter("boundary");
            try (MultipartReader reader = new MultipartReader(raw, boundary)) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String disposition = part.headers().get("Content-Disposition");
                    String name = attribute(disposition, "name");
                    String filename = attribute(disposition, "filename");
                    byte[] bytes = part.body().readByteArray();
                    if (filename == null) {
                        form.put(name, new String(bytes, StandardCharsets.UTF_8));
                    } else {
                        files.add(new Part(name, filename, part.headers().get("Content-Type"), bytes));
                    }
                }
            }
        } else {
            body = raw.readUtf8();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            } else if (type.contains("json") && !body.isEmpty()) {
                try {
                    json = new JSONTokener(body).nextValue();
                } catch (Exception e) {
                    json = null;
                }
            }
        }
    }

    private static String attribute(String disposition, String name) {
        if (disposition == null) return null;
        for (String piece : disposition.split(";")) {
            String p = piece.trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    public String method() {
        return method;
    }

    /** The path without leading or trailing "/", as routes are registered (e.g. "api/v2/device/login.json"). */
    public String path() {
        return path;
    }

    /** A "{name}" segment of the route's pattern. */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    /** The token of "Authorization: Bearer <token>", or null. */
    public String bearer() {
        String auth = header("authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    public String query(String name) {
        return query.get(name);
    }

    /** A url-encoded form field or a multipart text field. */
    public String form(String name) {
        return form.get(name);
    }

    /** A form field, else a query parameter, else null. */
    public String param(String name) {
        String v = form.get(name);
        return v != null ? v : query.get(name);
    }

    /** Every query parameter and form field (form wins). */
    public Map<String, String> params() {
        Map<String, String> all = new LinkedHashMap<>(query);
        all.putAll(form);
        return Collections.unmodifiableMap(all);
    }

    /** The uploaded files of a multipart field, e.g. files("photo[]"). */
    public List<Part> files(String name) {
        List<Part> found = new ArrayList<>();
        for (Part p : files) if (p.name.equals(name)) found.add(p);
        return found;
    }

    public List<Part> files() {
        return Collections.unmodifiableList(files);
    }

    /** A JSON body (JSONObject or JSONArray), or null. */
    public Object json() {
        return json;
    }

    public String body() {
        return body;
    }

    /** Method, path, params and file names as JSON (what the request log shows). */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("method", method).put("path", path).put("params", new JSONObject(params()));
            JSONArray names = new JSONArray();
            for (Part p : files) names.put(p.name + "=" + p.filename);
            o.put("files", names);
            if (json != null) o.put("json", json);
        } catch (Exception ignored) {
            // only put() of plain values
        }
        return o;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
