// Stand-in for the app's server (it cannot be had): a small HTTP server on 127.0.0.1, on OkHttp's MockWebServer.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Routes are registered per area by the RouteGroups in {@link AllRoutes}; data comes from
 * {@code stubs/server/data/<area>.json}; every request the app sent is kept in {@link #requests()}.
 * Requests are handled one at a time.
 */
public class StandInServer implements AutoCloseable {

    /** Handles one request. */
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = normalize(pattern).split("/", -1);
            this.handler = handler;
        }

        boolean matches(Req req) {
            if (!method.equals(req.method())) return false;
            String[] path = req.path().split("/", -1);
            if (path.length != segments.length) return false;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) params.put(s.substring(1, s.length() - 1), path[i]);
                else if (!s.equals(path[i])) return false;
            }
            req.pathParams.putAll(params);
            return true;
        }
    }

    private final MockWebServer web = new MockWebServer();
    private final File dataDir;
    private final List<Route> routes = new ArrayList<>();
    private final List<Req> requests = new ArrayList<>();
    private final Map<String, JSONObject> data = new HashMap<>();
    private final Map<String, JSONArray> tables = new HashMap<>();
    private int lastId = 1000;

    private StandInServer(File dataDir) {
        this.dataDir = dataDir;
        for (RouteGroup group : AllRoutes.GROUPS) group.register(this);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StandInServer.this.dispatch(request);
            }
        });
    }

    /** Starts on a free port with the data of stubs/server/data (system property "standin.data" overrides). */
    public static StandInServer start() throws IOException {
        return start(new File(System.getProperty("standin.data", "stubs/server/data")), 0);
    }

    /** Starts on the given port (0: a free one) with the data files of dataDir. */
    public static StandInServer start(File dataDir, int port) throws IOException {
        StandInServer server = new StandInServer(dataDir);
        server.web.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    /** "http://127.0.0.1:<port>/": the value of Config.BASE_URL / the "baseURL" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + web.getPort() + "/";
    }

    public int port() {
        return web.getPort();
    }

    @Override
    public void close() throws IOException {
        web.shutdown();
    }

    /** Registers a handler for a method and a path such as "vac/check-in" or "api/patrol-instance.json/{id}". */
    public synchronized StandInServer on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
        return this;
    }

    private synchronized MockResponse dispatch(RecordedRequest recorded) {
        Reply reply;
        try {
            Req req = new Req(recorded);
            requests.add(req);
            reply = Reply.error(404, "No route for " + req.method() + " " + req.path());
            for (Route route : routes) {
                if (route.matches(req)) {
                    reply = route.handler.handle(req);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        return new MockResponse().setResponseCode(reply.status)
                .setHeader("Content-Type", reply.contentType)
                .setBody(new okio.Buffer().write(reply.body));
    }

    // ---- what the app sent

    /** Every request received, oldest first. */
    public synchronized List<Req> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests to one method and path (path as registered, without leading "/" and query). */
    public synchronized List<Req> requests(String method, String path) {
        List<Req> found = new ArrayList<>();
        String p = normalize(path);
        for (Req r : requests) if (r.method().equals(method) && r.path().equals(p)) found.add(r);
        return found;
    }

    /** The latest request to one method and path, or null. */
    public synchronized Req last(String method, String path) {
        List<Req> found = requests(method, path);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    // ---- data

    /** The data of one area, loaded once from data/<area>.json (an empty object without a file); mutable. */
    public synchronized JSONObject data(String area) {
        JSONObject d = data.get(area);
        if (d == null) {
            File f = new File(dataDir, area + ".json");
            try {
                d = f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                        : new JSONObject();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + f, e);
            }
            data.put(area, d);
        }
        return d;
    }

    /** A list of records the routes stored (e.g. "visits"), created empty on first use. */
    public synchronized JSONArray table(String name) {
        JSONArray t = tables.get(name);
        if (t == null) {
            t = new JSONArray();
            tables.put(name, t);
        }
        return t;
    }

    /** Adds a record to a table, with a new "id" unless it has one; returns it. */
    public synchronized JSONObject insert(String table, JSONObject row) throws JSONException {
        if (!row.has("id")) row.put("id", nextId());
        table(table).put(row);
        return row;
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    /** The first object of an array whose field equals value (compared as strings), or null. */
    public static JSONObject find(JSONArray array, String field, Object value) {
        if (array == null || value == null) return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(o.optString(field, null))) return o;
        }
        return null;
    }

    // ---- devices, sites, tokens (site.json)

    public JSONObject deviceByImei(String imei) {
        return find(data("site").optJSONArray("devices"), "imei", imei);
    }

    public JSONObject deviceById(int id) {
        return find(data("site").optJSONArray("devices"), "id", id);
    }

    public JSONObject site(int siteId) {
        return find(data("site").optJSONArray("sites"), "id", siteId);
    }

    /** The device of a request: by its valid Bearer token, else by its "imei" parameter; null if unknown. */
    public JSONObject device(Req req) {
        JSONObject payload = Jwt.verify(req.bearer(), jwtKey());
        if (payload != null && payload.optJSONObject("data") != null) {
            JSONObject d = deviceById(payload.optJSONObject("data").optInt("id", -1));
            if (d != null) return d;
        }
        return deviceByImei(req.param("imei"));
    }

    /** A signed token for a device (payload: iat, exp, data{id, imei, site_id}). */
    public String makeJwt(JSONObject device) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject()
                .put("iat", now)
                .put("exp", now + data("site").optLong("jwt_lifetime_seconds", 86400))
                .put("data", new JSONObject()
                        .put("id", device.getInt("id"))
                        .put("imei", device.getString("imei"))
                        .put("site_id", device.getInt("site_id")));
        return Jwt.sign(payload, jwtKey());
    }

    private String jwtKey() {
        return data("site").optString("jwt_key", "stand-in");
    }

    /** Checks "passed_key" = md5("<salt> <number> <yyyy-MM-dd>") for today, yesterday or tomorrow in Johannesburg. */
    public static boolean passedKeyOk(Req req, String salt) {
        String key = req.param("passed_key");
        LocalDate today = LocalDate.now(ZoneId.of("Africa/Johannesburg"));
        for (int d = -1; d <= 1; d++) {
            if (md5(salt + " " + req.param("number") + " " + today.plusDays(d)).equals(key)) return true;
        }
        return false;
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String normalize(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }
}
