// Stand-in for the app's server: routes of the patrol, clocking, incident, cash-in-transit and video screens that
// the data layer's routes (DataRoutes) do not serve.
package standin.server;

import org.json.JSONObject;

/**
 * Strict clocking (one multipart post with both tags) and cash in transit (vehicles and crews of data/cit.json; a
 * visit is a row of "vac_visits", so that AccessRoutes' vac/cancel closes it too). NFC devices come from
 * data/data.json; what the device sends is stored in tables. Every route needs a known device, else 401.
 */
class PatrolRoutes implements RouteGroup {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;

        on("POST", "api/v3/clocking-strict", req -> {
            if (nfcDevice(req.param("clock_tag_id")) == null || nfcDevice(req.param("user_tag_id")) == null) {
                return Reply.json(404, new JSONObject().put("error_msg", "Unknown tag"));
            }
            JSONObject row = server.insert("strict_clockings", new JSONObject(req.params()));
            row.put("photos", req.files("photo[]").size());
            return Reply.json(new JSONObject().put("success", true).put("id", row.getInt("id")));
        });

        // ---- cash in transit
        on("POST", "vac/is-registered", req -> {
            JSONObject vehicle = cit("vehicles", "reg", req.param("reg"));
            if (vehicle == null) return Reply.error(404, "Vehicle not registered");
            JSONObject visit = server.insert("vac_visits", new JSONObject(req.params()).put("status", "in"));
            return Reply.json(new JSONObject().put("access_granted", "2").put("log_id", String.valueOf(visit.getInt("id")))
                    .put("occupants", vehicle.getString("occupants")).put("internal", vehicle.getBoolean("internal")));
        });
        on("POST", "vac/is-registered-authorized", req -> {
            JSONObject vehicle = cit("vehicles", "reg", req.param("reg"));
            if (vehicle == null) return Reply.error(404, "Vehicle not registered");
            if (!vehicle.getBoolean("authorized")) return Reply.error(403, "Vehicle not authorized");
            boolean before = StandInServer.find(server.table("vac_visits"), "reg", req.param("reg")) != null;
            JSONObject visit = server.insert("vac_visits", new JSONObject(req.params()).put("status", "in"));
            return Reply.json(new JSONObject().put("access_granted", "2").put("log_id", String.valueOf(visit.getInt("id")))
                    .put("occupants", vehicle.getString("occupants")).put("previously_checked_out", before));
        });
        on("POST", "vac/pre-checkout", req -> {
            JSONObject visit = openVisit(req.param("reg"));
            if (visit == null) return Reply.error(404, "Vehicle " + req.param("reg") + " is not on site");
            return Reply.json(new JSONObject().put("id", visit.getInt("id")).put("occupants", visit.optString("occupants")));
        });
        on("POST", "vac/type-checkout", req -> {
            JSONObject visit = openVisit(req.param("reg"));
            if (visit == null) return Reply.error(404, "Vehicle " + req.param("reg") + " is not on site");
            visit.put("status", "out");
            return Reply.json(new JSONObject().put("success", true));
        });
        on("POST", "pac/is-registered.json", req -> {
            JSONObject person = cit("crew", "id_number", req.param("id_number"));
            return person == null ? Reply.error(404, "Not registered") : Reply.json(new JSONObject().put("name", person.getString("name")));
        });
        for (String route : new String[]{"vac/verify-crew", "vac/update-crew"}) {
            on("POST", route, req -> {
                JSONObject visit = StandInServer.find(server.table("vac_visits"), "id", req.param("log_id"));
                if (visit == null) return Reply.error(404, "Unknown log");
                visit.put("occupants", req.param("occupants")).put("crew_checked", route);
                return Reply.json(new JSONObject().put("success", true));
            });
        }
    }

    private JSONObject cit(String list, String field, String value) {
        return StandInServer.find(server.data("cit").optJSONArray(list), field, value);
    }

    /** The latest visit of a vehicle still on site. */
    private JSONObject openVisit(String reg) throws org.json.JSONException {
        org.json.JSONArray visits = server.table("vac_visits");
        for (int i = visits.length() - 1; i >= 0; i--) {
            JSONObject visit = visits.getJSONObject(i);
            if (visit.optString("reg").equals(reg) && "in".equals(visit.optString("status"))) return visit;
        }
        return null;
    }

    private JSONObject nfcDevice(String id) {
        return StandInServer.find(server.data("data").optJSONArray("nfc_devices"), "id", id);
    }

    /** Registers a route that answers 401 to an unknown device. */
    private void on(String method, String path, StandInServer.Handler handler) {
        server.on(method, path, req -> server.device(req) == null ? Reply.error(401, "Not Authorized") : handler.handle(req));
    }
}
