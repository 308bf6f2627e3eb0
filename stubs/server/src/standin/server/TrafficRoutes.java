// Stand-in for the app's server: the traffic-fine lookup (TrafficActivity). Fines come from data/traffic.json,
// each with the vehicle's `registration`, the offender's `id_number` and `drivers` (licence number).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** GET traffic/fines.json?registration=&id_number=&drivers=: the fines matching any given value. Unknown device 401. */
class TrafficRoutes implements RouteGroup {

    @Override
    public void register(StandInServer server) {
        server.on("GET", "traffic/fines.json", req -> {
            if (server.device(req) == null) return Reply.error(401, "Not Authorized");
            JSONArray all = server.data("traffic").optJSONArray("fines");
            JSONArray fines = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject fine = all.getJSONObject(i);
                for (String field : new String[]{"registration", "id_number", "drivers"}) {
                    String value = req.query(field);
                    if (value != null && !value.isEmpty() && value.equalsIgnoreCase(fine.optString(field))) {
                        fines.put(fine);
                        break;
                    }
                }
            }
            return Reply.json(new JSONObject().put("fines", fines));
        });
    }
}
