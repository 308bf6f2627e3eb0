// Stand-in for the app's server: the access-control routes (vehicles and people in and out at the gate, visitor
// codes, gate commands). Site data comes from data/access.json; every visit is kept in the table "vac_visits" or
// "pac_visits", and a check-out closes the open visit it finds.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Registered vehicles and people, banned ones, visitor codes, areas/destinations/reasons and the site's gate
 * commands are in data/access.json. access_granted: 0 refused, 1 granted, 2 registered, 3 ID document expired.
 * Every route needs a known device (token or imei), else 401 "Not Authorized".
 */
class AccessRoutes implements RouteGroup {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;

        // ---- visitor codes
        for (String kind : new String[]{"estate", "campus", "access"}) {
            on("POST", "api/v3/" + kind + "-visitor-request", req -> {
                JSONObject code = StandInServer.find(data().getJSONObject("visitor_codes").getJSONArray(kind), "code", req.param("code"));
                if (code == null) return Reply.error(404, "Invalid visitor code");
                server.insert("visitor_verifications", new JSONObject(req.params()).put("kind", kind));
                return Reply.json(new JSONObject().put("data", code));
            });
        }
        on("GET", "api/v3/access-visitor-no-code-reason", req -> {
            JSONArray reasons = new JSONArray();
            JSONArray names = data().getJSONArray("no_code_reasons");
            for (int i = 0; i < names.length(); i++) reasons.put(new JSONObject().put("reason", names.getString(i)));
            return Reply.json(new JSONObject().put("data", new JSONObject().put("access_visitor_no_code_reason", reasons)));
        });

        // ---- vehicles in
        on("POST", "vac/check-in", req -> {
            String reg = req.param("reg");
            if (reg == null || reg.isEmpty()) return Reply.error(400, "Registration required");
            JSONObject vehicle = StandInServer.find(data().getJSONArray("registered_vehicles"), "reg", reg);
            if (vehicle == null && "true".equals(req.param("require_registered"))) {
                return Reply.error(401, "Vehicle " + reg + " is not registered");
            }
            boolean banned = vehicle != null && vehicle.optBoolean("banned");
            JSONObject visit = server.insert("vac_visits", new JSONObject(req.params())
                    .put("status", banned ? "refused" : "in").put("registered", vehicle != null && !banned)
                    .put("signatures", req.files("signature").size()));
            return Reply.json(new JSONObject()
                    .put("access_granted", banned ? 0 : vehicle != null ? 2 : 1)
                    .put("log_id", vehicle != null && !banned ? "0" : String.valueOf(visit.getInt("id")))
                    .put("checklist_log_id", String.valueOf(visit.getInt("id")))
                    .put("contact_name", vehicle == null ? "" : vehicle.optString("contact_name"))
                    .put("contact_phone", vehicle == null ? "" : vehicle.optString("contact_phone"))
                    .put("entry_checklist_override", "")
                    .put("commands", commands()));
        });
        on("POST", "vac/update-registered-passengers", req -> {
            JSONObject visit = visit("vac_visits", req.param("log_id"));
            if (visit == null) return Reply.error(404, "Unknown log");
            visit.put("in".equals(req.param("direction")) ? "passengers_in" : "passengers_out", req.param("passengers"));
            return Reply.json(new JSONObject().put("success", true));
        });
        on("GET", "vac/areas.json", req -> {
            JSONArray areas = new JSONArray();
            JSONArray all = data().getJSONArray("areas");
            for (int i = 0; i < all.length(); i++) areas.put(new JSONObject().put("area", all.getJSONObject(i).getString("area")));
            return Reply.json(new JSONObject().put("areas", areas));
        });
        on("GET", "vac/destinations.json", req -> {
            JSONObject area = StandInServer.find(data().getJSONArray("areas"), "area", req.param("area"));
            JSONArray list = new JSONArray();
            JSONArray all = area == null ? new JSONArray() : area.getJSONArray("destinations");
            for (int i = 0; i < all.length(); i++) list.put(new JSONObject().put("destination", all.getJSONObject(i).getString("destination")));
            return Reply.json(new JSONObject().put("destinations", list));
        });
        on("GET", "vac/destination_numbers.json", req -> {
            JSONArray list = new JSONArray();
            JSONArray areas = data().getJSONArray("areas");
            for (int i = 0; i < areas.length(); i++) {
                JSONObject d = StandInServer.find(areas.getJSONObject(i).getJSONArray("destinations"), "destination", req.param("destination"));
                if (d != null) list = d.getJSONArray("numbers");
            }
            return Reply.json(new JSONObject().put("destination_numbers", list));
        });
        on("GET", "vac/reasons.json", req -> Reply.json(new JSONObject().put("reasons", data().getJSONArray("vac_reasons")).put("commands", commands())));
        on("POST", "vac/update", req -> update("vac_visits", req, "area", "destination", "destination_number", "reason", "access_granted"));
        on("POST", "vac/update_extras", req -> {
            JSONObject visit = visit("vac_visits", req.param("log_id"));
            if (visit == null) return Reply.error(404, "Unknown log");
            for (String k : new String[]{"license_name", "license_id_number", "license_id_type", "license_gender", "license_expiry",
                    "license_number", "barcode", "passengers", "occupants"}) visit.put(k, req.param(k));
            visit.put("photos", req.files("photo[]").size());
            boolean expired = expired(req.param("license_expiry"));
            return Reply.json(new JSONObject().put("access_granted", expired ? 3 : 1));
        });
        on("POST", "vac/update_user_input", req -> {
            JSONObject visit = visit("vac_visits", req.param("log_id"));
            if (visit == null) return Reply.error(404, "Unknown log");
            for (String k : new String[]{"visitor_name", "visitor_phone", "notes", "company"}) visit.put(k, req.param(k));
            visit.put("voice_notes", req.files("voice_note").size());
            return Reply.json(new JSONObject().put("success", true));
        });
        on("GET", "vac/trailer_check_in", req -> {
            JSONObject visit = visit("vac_visits", req.param("log_id"));
            if (visit == null) return Reply.error(404, "Unknown log");
            visit.put("trailers", req.param("trailer_registration"));
            return Reply.json(new JSONObject().put("success", true));
        });

        // ---- vehicles out
        on("POST", "vac/checkout", req -> {
            JSONObject visit = openVisit("vac_visits", "reg", req.param("reg"));
            if (visit == null) return Reply.error(404, "Vehicle " + req.param("reg") + " is not checked in");
            visit.put("status", "out");
            for (String k : new String[]{"passengers", "barcodes", "notes", "id_number", "license_number", "name_dl", "staff_id"}) {
                visit.put("out_" + k, req.param(k));
            }
            visit.put("out_photos", req.files("checkout_photo").size());
            return Reply.json(new JSONObject().put("registered", visit.optBoolean("registered") ? 1 : 0)
                    .put("passengers", visit.optString("passengers_in", visit.optString("passengers", "")))
                    .put("id_c", String.valueOf(visit.getInt("id")))
                    .put("exit_checklist_override", "")
                    .put("commands", commands()));
        });
        on("POST", "vac/trailer_checkout", req -> {
            JSONObject visit = visit("vac_visits", req.param("log_id"));
            if (visit == null) return Reply.error(404, "Unknown log");
            String trailer = req.param("trailer_registration");
            if (!("," + visit.optString("trailers") + ",").contains("," + trailer + ",")) {
                return Reply.error(404, "Trailer " + trailer + " was not checked in with this vehicle");
            }
            visit.put("trailers_out", trailer);
            return Reply.json(new JSONObject().put("message", "Trailer checked out"));
        });

        // ---- people
        on("GET", "pac/reasons.json", req -> Reply.json(new JSONObject().put("reasons", data().getJSONArray("pac_reasons"))));
        on("GET", "pac/destinations.json", req -> Reply.json(new JSONObject().put("destinations", data().getJSONArray("pac_destinations"))));
        on("POST", "pac/check-registered.json", req -> {
            JSONObject person = StandInServer.find(data().getJSONArray("registered_people"), "id_number", req.param("visitor_id_number"));
            if (person == null || person.optBoolean("banned")) return Reply.error(404, "Not registered");
            JSONObject visit = server.insert("pac_visits", new JSONObject(req.params()).put("status", "in").put("registered", true)
                    .put("id_number", req.param("visitor_id_number")));
            return Reply.json(new JSONObject().put("log_id", String.valueOf(visit.getInt("id"))).put("entry_checklist_override", "")
                    .put("access_granted", 2).put("contact_name", person.optString("contact_name")).put("contact_phone", person.optString("contact_phone")));
        });
        on("POST", "pac/new", req -> {
            String id = req.param("visitor_id_num");
            JSONObject person = StandInServer.find(data().getJSONArray("registered_people"), "id_number", id);
            if (person != null && person.optBoolean("banned")) return Reply.error(401, "Person is banned");
            if (person == null && "1".equals(req.param("requires_reg"))) return Reply.error(401, "Person is not registered");
            boolean expired = expired(req.param("license_expiry"));
            JSONObject visit = server.insert("pac_visits", new JSONObject(req.params()).put("status", expired ? "refused" : "in")
                    .put("id_number", id).put("photos", req.files("photo[]").size()));
            return Reply.json(new JSONObject().put("log_id", String.valueOf(visit.getInt("id"))).put("access_granted", expired ? 3 : 1));
        });
        on("POST", "pac/checkout", req -> {
            String id = req.param("id_number");
            JSONObject visit = id == null || id.isEmpty() ? null : openVisit("pac_visits", "id_number", id);
            if (visit == null) return Reply.error(404, "Person " + id + " is not checked in");
            visit.put("status", "out").put("out_barcodes", req.param("barcodes")).put("out_photos", req.files("photo[]").size());
            return Reply.json(new JSONObject().put("log_id", String.valueOf(visit.getInt("id"))).put("exit_checklist_override", ""));
        });
        on("GET", "api/v2/biometric-user/", req -> {
            JSONObject user = StandInServer.find(data().getJSONArray("biometric_users"), "id_number", req.query("id-number"));
            return Reply.json(new JSONObject().put("data", new JSONObject().put("thumbnail", user == null ? "" : user.optString("thumbnail"))));
        });

        // ---- both modules
        for (String module : new String[]{"vac", "pac"}) {
            on("POST", module + "/cancel", req -> {
                JSONObject visit = visit(module + "_visits", req.param("log_id"));
                if (visit == null) return Reply.error(404, "Unknown log");
                visit.put("status", "cancelled").put("cancelled", req.param("direction"));
                return Reply.json(new JSONObject().put("success", true));
            });
            on("POST", module + "/update_checklist_slug", req -> update(module + "_visits", req, "slug"));
        }

        // ---- gates through the server
        on("POST", "vac/trigger_gate_command", req -> {
            if (StandInServer.find(data().getJSONArray("galileo_commands"), "command", req.param("command")) == null) {
                return Reply.error(404, "Unknown gate command");
            }
            server.insert("gate_commands", new JSONObject(req.params()));
            return Reply.json(new JSONObject().put("success", true));
        });
        on("POST", "api/v3/gallagher-door-trigger", req -> {
            JSONObject site = server.site(server.device(req).getInt("site_id"));
            JSONObject gates = new JSONObject(site.getJSONObject("config").getJSONObject("vac").optString("gates", "{}"));
            if (StandInServer.find(gates.optJSONArray("gallagherDoors"), "name", req.param("door_name")) == null) {
                return Reply.error(404, "Unknown door");
            }
            server.insert("door_triggers", new JSONObject(req.params()));
            return Reply.json(new JSONObject().put("success", true));
        });
    }

    private JSONObject data() {
        return server.data("access");
    }

    /** The site's Galileo gate commands, or "" when it has none (as the app expects). */
    private Object commands() {
        JSONArray commands = data().optJSONArray("galileo_commands");
        return commands == null || commands.length() == 0 ? "" : commands;
    }

    private JSONObject visit(String table, String id) {
        return id == null || id.isEmpty() || "0".equals(id) ? null : StandInServer.find(server.table(table), "id", Integer.parseInt(id));
    }

    /** The latest visit of that vehicle or person that is still in. */
    private JSONObject openVisit(String table, String field, String value) throws JSONException {
        JSONArray visits = server.table(table);
        for (int i = visits.length() - 1; i >= 0; i--) {
            JSONObject v = visits.getJSONObject(i);
            if (value != null && value.equalsIgnoreCase(v.optString(field)) && "in".equals(v.optString("status"))) return v;
        }
        return null;
    }

    private Reply update(String table, Req req, String... fields) throws JSONException {
        JSONObject visit = visit(table, req.param("log_id"));
        if (visit == null) return Reply.error(404, "Unknown log");
        for (String f : fields) visit.put(f, req.param(f));
        return Reply.json(new JSONObject().put("success", true));
    }

    private static boolean expired(String date) {
        try {
            return date != null && date.length() >= 10 && LocalDate.parse(date.substring(0, 10)).isBefore(LocalDate.now(ZoneId.of("Africa/Johannesburg")));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Registers a route that answers 401 to an unknown device. */
    private void on(String method, String path, StandInServer.Handler handler) {
        server.on(method, path, req -> server.device(req) == null ? Reply.error(401, "Not Authorized") : handler.handle(req));
    }
}
