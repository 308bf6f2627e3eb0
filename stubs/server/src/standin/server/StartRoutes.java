// Stand-in for the app's server: the start's routes (device / password login, the site configurations).
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Devices and sites come from data/site.json. It is the licence server too: a login grants no service, ever
 * ("services" is always an empty list, whatever the data holds).
 */
class StartRoutes implements RouteGroup {

    @Override
    public void register(StandInServer server) {
        // device login by IMEI; an unknown IMEI is 404 (the app then wipes its login)
        server.on("POST", "api/v2/device/license.json", req -> {
            JSONObject device = server.deviceByImei(req.param("imei"));
            if (device == null) return Reply.error(404, "Device not registered");
            if (!StandInServer.passedKeyOk(req, server.data("site").optString("license_salt"))) {
                return Reply.error(401, "Invalid key");
            }
            return login(server, device);
        });
        // login by IMEI and password; an unknown IMEI or a wrong password is 501 (the app then wipes its login)
        server.on("POST", "api/v2/device/login.json", req -> {
            JSONObject device = server.deviceByImei(req.param("imei"));
            if (device == null) return Reply.error(501, "Device not registered");
            String password = device.optString("password", "");
            if (password.isEmpty() || !password.equals(req.param("password"))) {
                return Reply.error(501, "Wrong IMEI or password");
            }
            return login(server, device);
        });
        for (String area : new String[]{"pac", "vac", "clocking", "checklist", "incident"}) {
            server.on("GET", area + "/site_config.json", req -> siteConfig(server, server.deviceByImei(req.query("imei")), area));
        }
        // no IMEI in these two: the device comes from its token
        server.on("GET", "api/v2/patrol-config/", req -> siteConfig(server, tokenDevice(server, req), "patrol"));
        server.on("GET", "api/v3/video-config/", req -> siteConfig(server, tokenDevice(server, req), "video"));
    }

    private static JSONObject tokenDevice(StandInServer server, Req req) {
        return req.bearer() == null ? null : server.device(req);
    }

    private static Reply login(StandInServer server, JSONObject device) throws JSONException {
        JSONObject site = server.site(device.getInt("site_id"));
        if (site == null) return Reply.error(404, "Device has no site");
        JSONObject answer = new JSONObject()
                .put("device_name", device.getString("name"))
                .put("jwt", server.makeJwt(device))
                .put("pushy_id", device.optString("pushy_id", ""))
                .put("client", site.getString("client"))
                .put("organization", site.getString("organization"))
                .put("site", site.getString("name"))
                .put("country", site.getString("country"))
                .put("timezone", site.getString("timezone"))
                .put("site_logo", site.optString("site_logo", ""))
                .put("force_nfc", site.optString("force_nfc", "0"))
                .put("force_gps", site.optString("force_gps", "0"))
                .put("site_id", site.getInt("id"))
                .put("site_slug", site.getString("slug"));
        putAll(answer, site.optJSONObject("settings"));
        // the licence server grants nothing: no service, whatever the data says
        answer.put("services", new JSONArray().toString());
        return Reply.json(answer);
    }

    private static Reply siteConfig(StandInServer server, JSONObject device, String area) throws JSONException {
        if (device == null) return Reply.error(404, "Device not registered");
        JSONObject site = server.site(device.getInt("site_id"));
        JSONObject configs = site == null ? null : site.optJSONObject("config");
        JSONObject config = configs == null ? null : configs.optJSONObject(area);
        JSONObject answer = new JSONObject().put("modules", "");
        putAll(answer, config);
        return Reply.json(answer);
    }

    /** Copies the fields; objects and arrays go as JSON text, as the app parses them from strings. */
    private static void putAll(JSONObject to, JSONObject from) throws JSONException {
        if (from == null) return;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = from.get(key);
            to.put(key, value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value);
        }
    }
}
