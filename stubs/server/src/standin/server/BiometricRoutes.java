// Stand-in for the app's server: the biometric enrolment app's routes (user login, token check, enrolment and
// verification of biometric users).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users (email, password) and enrolled people come from data/biometric.json; people the app enrols are added to
 * its "biometric_users", verifications are kept in the table "biometric_verifications". A user's token is signed
 * like a device's and carries data.user_id.
 */
class BiometricRoutes implements RouteGroup {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;

        server.on("POST", "api/login.json", req -> {
            JSONObject user = StandInServer.find(users(), "email", req.param("email"));
            if (user == null || !user.getString("password").equals(req.param("password"))) {
                return Reply.error(401, "Wrong email or password");
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject().put("iat", now).put("exp", now + 86400)
                    .put("data", new JSONObject().put("user_id", user.getInt("id")));
            return Reply.json(new JSONObject().put("jwt", Jwt.sign(payload, key())));
        });

        server.on("GET", "api/check-jwt.json", req -> user(req) == null
                ? Reply.error(401, "Token expired") : Reply.json(new JSONObject().put("valid", true)));

        server.on("POST", "api/v2/biometric-user/check_id.json", req -> {
            if (user(req) == null) return Reply.error(401, "Not authorized");
            JSONObject person = person(req.param("id_number"));
            return Reply.json(new JSONObject()
                    .put("visitor_id", person == null ? "unknown" : String.valueOf(person.getInt("id")))
                    .put("left_index", person == null ? "" : person.getString("left_index")));
        });

        server.on("POST", "api/v2/biometric-user", req -> {
            if (user(req) == null) return Reply.error(401, "Not authorized");
            String idNumber = req.param("id_number");
            if (idNumber == null || idNumber.isEmpty()) return Reply.error(400, "id_number required");
            if (person(idNumber) != null) return Reply.error(409, "Already enrolled");
            java.util.List<Req.Part> photo = req.files("user_photo");
            JSONObject person = new JSONObject(req.params()).put("id", server.nextId())
                    .put("photo_bytes", photo.isEmpty() ? 0 : photo.get(0).bytes.length)
                    .put("photo", photo.isEmpty() ? "" : java.util.Base64.getEncoder().encodeToString(photo.get(0).bytes));
            // the app loads the photo from the address it is given as the thumbnail
            person.put("thumbnail", photo.isEmpty() ? "" : server.baseUrl() + "api/v2/biometric-user/photo/" + person.getInt("id"));
            server.data("biometric").getJSONArray("biometric_users").put(person);
            return Reply.json(new JSONObject().put("id", person.getInt("id")));
        });

        server.on("GET", "api/v2/biometric-user", req -> {
            if (server.device(req) == null && user(req) == null) return Reply.error(401, "Not authorized");
            JSONObject person = person(req.query("id-number"));
            if (person == null) {
                // people that only the access data (data/access.json) knows have a photo and no templates
                person = StandInServer.find(server.data("access").optJSONArray("biometric_users"), "id_number", req.query("id-number"));
                if (person == null) return Reply.error(404, "Person not found");
                person = new JSONObject(person.toString()).put("name", "");
            }
            JSONObject data = new JSONObject().put("name", person.getString("name"))
                    .put("thumbnail", person.optString("thumbnail", ""));
            for (String finger : new String[]{"left_thumb", "left_index", "right_thumb", "right_index"}) {
                String template = person.optString(finger, "");
                data.put("norlezo_" + finger, "iso_19794_2".equals(person.optString("template_type")) ? "" : template);
                data.put("iso_19794_2_" + finger, "iso_19794_2".equals(person.optString("template_type")) ? template : "");
            }
            return Reply.json(new JSONObject().put("data", data));
        });

        server.on("GET", "api/v2/biometric-user/photo/{id}", req -> {
            JSONObject person = StandInServer.find(server.data("biometric").optJSONArray("biometric_users"), "id", req.pathParam("id"));
            if (person == null || person.optString("photo").isEmpty()) return Reply.error(404, "Photo not found");
            return Reply.bytes(200, java.util.Base64.getDecoder().decode(person.getString("photo")), "image/jpeg");
        });

        server.on("PUT", "api/v2/biometric-user", req -> {
            if (user(req) == null) return Reply.error(401, "Not authorized");
            JSONObject person = person(req.query("id_number"));
            if (person == null) return Reply.error(404, "Person not found");
            // "finger" names the finger the device matched, or is a captured template for the server to match
            String finger = req.param("finger");
            boolean named = false, matched = false;
            for (String name : new String[]{"left_thumb", "left_index", "right_thumb", "right_index"}) {
                named |= name.equalsIgnoreCase(finger);
                matched |= !person.optString(name).isEmpty() && person.optString(name).equalsIgnoreCase(finger);
            }
            if (!named && !matched) return Reply.error(422, "No match");
            server.insert("biometric_verifications", new JSONObject(req.params()).put("id_number", person.getString("id_number")));
            return Reply.json(new JSONObject().put("success", true));
        });
    }

    private JSONArray users() {
        return server.data("biometric").optJSONArray("users");
    }

    private JSONObject person(String idNumber) {
        if (idNumber == null) return null;
        return StandInServer.find(server.data("biometric").optJSONArray("biometric_users"), "id_number", idNumber.toUpperCase());
    }

    /** The user of a request's valid Bearer token, else null. */
    private JSONObject user(Req req) {
        JSONObject payload = Jwt.verify(req.bearer(), key());
        if (payload == null || payload.optJSONObject("data") == null) return null;
        return StandInServer.find(users(), "id", payload.optJSONObject("data").optInt("user_id", -1));
    }

    private String key() {
        return server.data("site").optString("jwt_key", "stand-in");
    }
}
