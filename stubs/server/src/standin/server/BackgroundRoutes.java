// Stand-in for the app's server: the routes of the app's background work (alerts, moving a device to another
// site); the device's pings and tracks (PUT api/device.json) are DataRoutes'.
package standin.server;

import org.json.JSONObject;

/**
 * Alerts (panic, drop, "has not moved") are kept in the table "alerts". A change of site checks the request's
 * passed_key with data/background.json's change_site_salt and moves the device to the site. Every route needs a
 * known device, else 401.
 */
class BackgroundRoutes implements RouteGroup {

    @Override
    public void register(StandInServer server) {
        server.on("POST", "api/v2/alert", req -> {
            if (server.device(req) == null) return Reply.error(401, "Not Authorized");
            JSONObject alert = server.insert("alerts", new JSONObject(req.params()));
            return Reply.json(new JSONObject().put("success", true).put("msg", "Alert " + alert.getInt("id") + " created"));
        });
        server.on("POST", "device/change-site.json", req -> {
            JSONObject device = server.device(req);
            if (device == null) return Reply.error(401, "Not Authorized");
            if (!StandInServer.passedKeyOk(req, server.data("background").optString("change_site_salt"))) {
                return Reply.error(401, "Invalid key");
            }
            JSONObject site = server.site(Integer.parseInt(req.param("new_site_id").trim()));
            if (site == null) return Reply.error(404, "Site not found");
            device.put("site_id", site.getInt("id"));
            return Reply.json(new JSONObject().put("site_name", site.getString("name")));
        });
    }
}
