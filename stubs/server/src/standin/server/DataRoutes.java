// Stand-in for the app's server: the data layer's routes (site data the controllers refresh, and the uploads
// of what the device stored: checklists, answers, incidents, clockings, videos, locations, patrols).
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site data comes from data/data.json. Every route needs a known device (valid Bearer token or "imei"),
 * else 401. Uploads are stored in tables named after the route ("checklist_instances", "answers", ...).
 */
class DataRoutes implements RouteGroup {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;

        // ---- site data
        on("GET", "api/v2/checklist", req -> {
            String slug = req.query("slug");
            if (slug == null) return Reply.json(new JSONObject().put("data", checklistList(null)));
            JSONObject checklist = find("checklists", "slug", slug);
            if (checklist == null) return Reply.error(404, "Checklist not found");
            return Reply.json(new JSONObject().put("data", withCount(checklist))
                    .put("questions", checklist.getJSONArray("questions")));
        });
        on("GET", "api/v3/checklist", req -> {
            JSONObject checklist = find("checklists", "slug", req.query("slug"));
            if (checklist == null) return Reply.error(404, "Checklist not found");
            return Reply.json(new JSONObject().put("data", withCount(checklist)));
        });
        on("GET", "api/v2/device/checklist.json/{slug}", req -> {
            JSONObject checklist = find("checklists", "slug", req.pathParam("slug"));
            if (checklist == null) return Reply.error(404, "Checklist not found");
            return Reply.json(new JSONObject().put("questions", checklist.getJSONArray("questions").toString()));
        });
        on("GET", "api/question-group.json/slug/{slug}", req -> {
            JSONObject group = find("question_groups", "slug", req.pathParam("slug"));
            if (group == null) return Reply.error(404, "Question group not found");
            return Reply.json(new JSONObject().put("name", group.getString("name"))
                    .put("questions", group.getJSONArray("questions").toString()));
        });
        on("GET", "api/v2/checklist-category", req -> Reply.json(new JSONObject().put("data", data().getJSONArray("checklist_categories"))));
        on("GET", "api/v2/device/checklist-category-checklists.json/{id}",
                req -> Reply.json(new JSONObject().put("data", checklistList(req.pathParam("id")))));
        on("GET", "api/v3/checklist-group", req -> {
            String slug = req.query("slug");
            if (slug == null) {
                JSONArray groups = new JSONArray();
                JSONArray all = data().getJSONArray("checklist_groups");
                for (int i = 0; i < all.length(); i++) groups.put(group(all.getJSONObject(i)));
                return Reply.json(new JSONObject().put("data", groups));
            }
            JSONObject group = find("checklist_groups", "slug", slug);
            if (group == null) return Reply.error(404, "Checklist group not found");
            return Reply.json(new JSONObject().put("data", group(group).put("checklists", group.getJSONArray("checklists"))));
        });
        on("GET", "incident/categories.json", req -> Reply.json(new JSONObject().put("categories", data().getJSONArray("incident_categories"))));
        on("GET", "api/v2/nfc-device", req -> {
            JSONObject device = find("nfc_devices", "id", req.query("id"));
            return device == null ? Reply.error(404, "NFC device not found") : Reply.json(device);
        });
        on("GET", "api/v2/device/nfc-device.json", req -> Reply.json(new JSONObject().put("data", data().getJSONArray("nfc_devices"))));
        on("GET", "api/v2/locality", req -> Reply.json(new JSONObject().put("data", data().getJSONArray("localities"))));
        on("GET", "api/v2/patrol-schedule", req -> Reply.json(new JSONObject().put("data", data().getJSONArray("patrol_schedules"))));
        on("GET", "api/v2/patrol", req -> {
            JSONObject patrol = find("patrols", "id", req.query("id"));
            if (patrol == null) return Reply.error(404, "Patrol not found");
            JSONArray tags = patrol.getJSONArray("patrol_tags");
            return Reply.json(new JSONObject().put("name", patrol.getString("name"))
                    .put("patrol_type", patrol.getString("patrol_type"))
                    .put("options", patrol.getJSONObject("options").toString())
                    .put("patrol_tags", tags.toString())
                    .put("tags", tags.length())
                    .put("time", patrol.getInt("time")));
        });

        // ---- checklist uploads
        on("POST", "api/v3/checklist-group-instance", req -> {
            JSONObject group = find("checklist_groups", "slug", req.param("slug"));
            if (group == null) return Reply.error(404, "Checklist group not found");
            JSONObject row = stored("checklist_group_instances", req).put("checklist_group_slug", req.param("slug"))
                    .put("slug", "cgi-" + server.nextId()).put("status_id", 11);
            return Reply.json(new JSONObject().put("id", row.getInt("id")).put("slug", row.getString("slug")));
        });
        on("PUT", "api/v3/checklist-group-instance", req -> {
            JSONArray table = server.table("checklist_group_instances");
            String id = req.query("checklist_group_instance_id");
            JSONObject row = id != null ? StandInServer.find(table, "id", id) : StandInServer.find(table, "slug", req.query("slug"));
            if (row == null) return Reply.error(404, "Checklist group instance not found");
            String status = req.param("status_id");
            if ("4".equals(status) && row.optInt("status_id") == 4 && id != null) {
                return Reply.error(409, "Checklist already completed");
            }
            row.put("status_id", Integer.parseInt(status));
            if (req.param("completed_time") != null) row.put("completed_time", req.param("completed_time"));
            return ok();
        });
        on("POST", "api/v2/checklist-instance", req -> {
            if (find("checklists", "slug", req.param("slug")) == null) return Reply.error(404, "Checklist not found");
            JSONObject row = stored("checklist_instances", req).put("checklist_slug", req.param("slug"))
                    .put("slug", "ci-" + server.nextId()).put("status_id", 1);
            return Reply.json(new JSONObject().put("instance_id", row.getInt("id")).put("slug", row.getString("slug")));
        });
        on("PUT", "api/checklist-instance.json/{id}", req -> {
            JSONObject row = StandInServer.find(server.table("checklist_instances"), "id", req.pathParam("id"));
            if (row == null) return Reply.error(404, "Checklist instance not found");
            int status = Integer.parseInt(req.param("status_id"));
            if (row.optInt("status_id") == 4) return Reply.error(409, "Checklist already completed");
            if (row.optInt("status_id") == 3) return Reply.error(409, "Checklist already cancelled");
            row.put("status_id", status);
            for (String key : new String[]{"send_to", "created_date", "end_time"}) {
                if (req.param(key) != null) row.put(key, req.param(key));
            }
            return ok();
        });
        on("POST", "api/v3/checklist-group-checklist-instance", req -> {
            if (StandInServer.find(server.table("checklist_group_instances"), "id", req.param("checklist_group_instance_id")) == null
                    || StandInServer.find(server.table("checklist_instances"), "id", req.param("checklist_instance_id")) == null) {
                return Reply.error(404, "Checklist instance not found");
            }
            return Reply.json(new JSONObject().put("id", stored("checklist_group_checklist_instances", req).getInt("id")));
        });
        on("POST", "api/v2/checklist-instance-audit", req -> {
            if (StandInServer.find(server.table("checklist_instances"), "id", req.param("container_id")) == null) {
                return Reply.error(404, "Checklist instance not found");
            }
            return Reply.json(new JSONObject().put("id", stored("checklist_instance_audits", req).getInt("id")));
        });
        on("PUT", "api/v2/attached-checklist", req -> {
            stored("attached_checklists", req);
            return ok();
        });
        on("POST", "api/answer.json", req -> {
            JSONObject answer = stored("answers", req);
            answer.put("files", req.files().size());
            return Reply.json(new JSONObject().put("id", answer.getInt("id")));
        });
        on("POST", "{path}/update-access-status", req -> {
            stored("access_statuses", req).put("path", req.pathParam("path"));
            return ok();
        });

        // ---- incidents
        on("POST", "incident/new.json", req -> {
            if (find("incident_categories", "id", req.param("category_id")) == null) return Reply.error(404, "Category not found");
            JSONObject incident = stored("incidents", req);
            incident.put("files", req.files().size());
            return Reply.json(new JSONObject().put("id", incident.getInt("id")));
        });

        // ---- clocking
        on("POST", "clocking/new.json", req -> Reply.json(new JSONObject().put("log_id", String.valueOf(stored("clockings", req).getInt("id")))));
        on("POST", "clocking/update.json", req -> {
            JSONObject clocking = StandInServer.find(server.table("clockings"), "id", req.param("log_id"));
            JSONObject tag = find("nfc_devices", "id", req.param("tag_id"));
            if (clocking == null || tag == null) return Reply.error(404, "Clocking or tag not found");
            clocking.put("user_tag_id", req.param("tag_id"));
            return Reply.json(new JSONObject().put("tag_name", tag.getString("name")).put("tag_notes", tag.getString("notes"))
                    .put("id_number", tag.getString("id_number")).put("user_photo", tag.getString("user_photo")));
        });
        on("POST", "clocking/attach.json", req -> {
            JSONObject clocking = StandInServer.find(server.table("clockings"), "id", req.param("log_id"));
            if (clocking == null) return Reply.error(404, "Clocking not found");
            clocking.put("photos", req.files().size());
            return ok();
        });

        // ---- video, offline locations
        on("POST", "api/v3/video", req -> {
            JSONObject video = stored("videos", req);
            video.put("files", req.files().size());
            return Reply.json(new JSONObject().put("success", true).put("id", video.getInt("id")));
        });
        on("PUT", "api/device.json", req -> {
            stored("device_updates", req);
            if ("batch-locations".equals(req.param("task"))) {
                JSONArray locations = new JSONArray(req.param("locations"));
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = locations.getJSONObject(i);
                    location.put("device_location_id", location.remove("id"));
                    server.insert("locations", location.put("imei", req.param("imei")));
                }
            }
            return ok();
        });

        // ---- patrols
        on("POST", "api/v2/patrol-instance", req -> {
            if (find("patrols", "id", req.param("patrol_id")) == null) return Reply.error(404, "Patrol not found");
            JSONObject row = stored("patrol_instances", req).put("slug", "pi-" + server.nextId());
            return Reply.json(new JSONObject().put("id", row.getInt("id")).put("slug", row.getString("slug")));
        });
        on("PUT", "api/v2/patrol-instance", req -> {
            JSONObject row = StandInServer.find(server.table("patrol_instances"), "id", req.query("id"));
            if (row == null) return Reply.error(404, "Patrol instance not found");
            row.put("status", req.param("status"));
            return ok();
        });
        on("POST", "api/v2/patrol-instance-tag", req -> {
            JSONObject instance = StandInServer.find(server.table("patrol_instances"), "slug", req.param("slug"));
            if (instance == null) return Reply.error(404, "Patrol instance not found");
            if (!instance.optString("imei").equals(req.param("imei"))) return Reply.error(409, "Device ID mismatch");
            JSONArray tags = server.table("patrol_instance_tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                if (tag.getString("slug").equals(req.param("slug")) && tag.getString("tag_id").equals(req.param("tag_id"))
                        && tag.getString("order").equals(req.param("order"))) {
                    return Reply.error(409, "Tag already recorded: " + tag.getInt("id"));
                }
            }
            return Reply.json(new JSONObject().put("id", stored("patrol_instance_tags", req).getInt("id")));
        });
    }

    /** Registers a route that answers 401 to an unknown device. */
    private void on(String method, String path, StandInServer.Handler handler) {
        server.on(method, path, req -> server.device(req) == null ? Reply.error(401, "Not Authorized") : handler.handle(req));
    }

    private JSONObject data() {
        return server.data("data");
    }

    private JSONObject find(String list, String field, Object value) {
        return StandInServer.find(data().optJSONArray(list), field, value);
    }

    /** Stores the request's parameters as a new row of a table. */
    private JSONObject stored(String table, Req req) throws JSONException {
        return server.insert(table, new JSONObject(req.params()));
    }

    private static Reply ok() throws JSONException {
        return Reply.json(new JSONObject().put("success", true).put("msg", "ok"));
    }

    /** A checklist as listed: its questions given as their count. */
    private static JSONObject withCount(JSONObject checklist) throws JSONException {
        JSONObject listed = new JSONObject(checklist.toString());
        listed.put("questions", checklist.getJSONArray("questions").length());
        return listed;
    }

    private JSONArray checklistList(String categoryId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray all = data().getJSONArray("checklists");
        for (int i = 0; i < all.length(); i++) {
            JSONObject checklist = all.getJSONObject(i);
            if (categoryId == null || categoryId.equals(checklist.optString("category_id"))) list.put(withCount(checklist));
        }
        return list;
    }

    private static JSONObject group(JSONObject group) throws JSONException {
        return new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name"))
                .put("slug", group.getString("slug")).put("meta_data", group.getString("meta_data"))
                .put("checklists_total", group.getJSONArray("checklists").length());
    }
}
