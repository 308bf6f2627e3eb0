// Stand-in for the app's server: the checklist screens' routes (moderation search and save, group instances in
// progress, a completed instance's answers, checklists attached to a gate entry or exit).
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Instances, their answers and group instances live in the tables that DataRoutes fills from the app's uploads
 * ("checklist_instances", "answers", "checklist_group_instances", "checklist_group_checklist_instances"), seeded
 * with the completed runs of data/checklist.json. Every route needs a known device, else 401.
 */
class ChecklistRoutes implements RouteGroup {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        try {
            JSONObject seed = server.data("checklist");
            for (String table : new String[]{"checklist_instances", "answers", "checklist_group_instances"}) {
                JSONArray rows = seed.optJSONArray(table);
                for (int i = 0; rows != null && i < rows.length(); i++) server.insert(table, rows.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        // moderation: completed instances by number, their answers, and the lowered answers
        on("POST", "api/v2/device/checklist-search.json", req -> {
            JSONArray found = new JSONArray();
            JSONArray instances = server.table("checklist_instances");
            for (int i = 0; i < instances.length(); i++) {
                JSONObject instance = instances.getJSONObject(i);
                String number = instance.optString("number", String.valueOf(instance.getInt("id")));
                if (instance.optInt("status_id") == 4 && number.equals(req.param("number"))) {
                    found.put(new JSONObject().put("created_date", instance.optString("created_date"))
                            .put("name", name(instance)).put("slug", instance.getString("slug")));
                }
            }
            return Reply.json(new JSONObject().put("data", found));
        });
        on("GET", "api/v2/device/checklist-search.json/{slug}", req -> {
            JSONObject instance = instance(req.pathParam("slug"));
            if (instance == null) return Reply.error(404, "Checklist instance not found");
            JSONArray responses = new JSONArray();
            for (JSONObject answer : answers(instance)) {
                JSONObject question = question(answer);
                responses.put(new JSONObject().put("answer_id", answer.getInt("id")).put("response", answer.optString("response"))
                        .put("question", question.optString("question")).put("question_type_id", question.optString("question_type_id"))
                        .put("options", question.optString("options")));
            }
            return Reply.json(new JSONObject().put("responses", responses));
        });
        on("POST", "api/v2/device/checklist-instance.json/{slug}", req -> {
            JSONObject instance = instance(req.pathParam("slug"));
            if (instance == null) return Reply.error(404, "Checklist instance not found");
            JSONObject supervisor = StandInServer.find(server.data("data").optJSONArray("nfc_devices"), "id", req.param("user_tag"));
            if (supervisor == null || supervisor.optInt("nfc_type_id") != 1) return Reply.error(403, "Unknown user tag");
            for (Map.Entry<String, String> param : req.params().entrySet()) {
                if (!param.getKey().startsWith("answer[")) continue;
                String id = param.getKey().substring(7, param.getKey().length() - 1);
                JSONObject answer = StandInServer.find(server.table("answers"), "id", id);
                if (answer == null || !String.valueOf(answer.get("container_id")).equals(String.valueOf(instance.get("id")))) {
                    return Reply.error(404, "Answer not found: " + id);
                }
                answer.put("response", param.getValue()).put("moderated_by", supervisor.getInt("id"));
            }
            return Reply.json(new JSONObject().put("success", true));
        });

        // groups: the instances in progress, one group instance's checklist runs, one completed run
        on("GET", "api/v3/checklist-group-instance", req -> {
            JSONArray groups = server.table("checklist_group_instances");
            if (req.query("slug") != null) {
                JSONObject group = StandInServer.find(groups, "slug", req.query("slug"));
                if (group == null) return Reply.error(404, "Checklist group instance not found");
                return Reply.json(new JSONObject().put("checklist_instances", runs(group)));
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                if (!String.valueOf(group.opt("status_id")).equals(req.query("status_id"))) continue;
                JSONObject definition = StandInServer.find(server.data("data").optJSONArray("checklist_groups"), "id", group.opt("checklist_group_id"));
                list.put(new JSONObject().put("id", group.getInt("id")).put("slug", group.getString("slug"))
                        .put("checklist_group_id", group.getInt("checklist_group_id"))
                        .put("checklist_group_name", group.optString("checklist_group_name", definition == null ? "" : definition.optString("name")))
                        .put("checklists_total", group.optInt("checklists_total", definition == null ? 0 : definition.getJSONArray("checklists").length()))
                        .put("checklists_completed", runs(group).length())
                        .put("created_date", group.optString("created_date")).put("subject", group.optString("subject")));
            }
            return Reply.json(new JSONObject().put("data", list));
        });
        on("GET", "api/v3/checklist-instance", req -> {
            JSONObject instance = instance(req.query("slug"));
            if (instance == null) return Reply.error(404, "Checklist instance not found");
            JSONObject device = server.deviceByImei(instance.optString("imei"));
            JSONArray answers = new JSONArray();
            for (JSONObject answer : answers(instance)) {
                JSONObject question = question(answer);
                answers.put(new JSONObject().put("question", question.optString("question")).put("response", answer.optString("response"))
                        .put("question_type_id", question.optString("question_type_id"))
                        .put("attached_signature", answer.optString("attached_signature")));
            }
            return Reply.json(new JSONObject().put("answers", answers).put("checklist_instance", new JSONObject()
                    .put("name", name(instance)).put("subject", instance.optString("subject"))
                    .put("created_date", instance.optString("created_date")).put("end_time", instance.optString("end_time"))
                    .put("device_name", instance.optString("device_name", device == null ? "" : device.optString("name")))));
        });

        // a checklist started for a gate entry or exit
        on("POST", "api/v3/attached-checklist", req ->
                Reply.json(new JSONObject().put("id", server.insert("attached_checklist_starts", new JSONObject(req.params())).getInt("id"))));
    }

    private void on(String method, String path, StandInServer.Handler handler) {
        server.on(method, path, req -> server.device(req) == null ? Reply.error(401, "Not Authorized") : handler.handle(req));
    }

    private JSONObject instance(String slug) {
        return StandInServer.find(server.table("checklist_instances"), "slug", slug);
    }

    /** The checklist's name; an uploaded run names its checklist by checklist_slug. */
    private String name(JSONObject instance) {
        JSONObject checklist = StandInServer.find(server.data("data").optJSONArray("checklists"), "slug", instance.optString("checklist_slug"));
        return instance.optString("name", checklist == null ? "" : checklist.optString("name"));
    }

    private java.util.List<JSONObject> answers(JSONObject instance) throws JSONException {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        JSONArray all = server.table("answers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject answer = all.getJSONObject(i);
            if (String.valueOf(answer.opt("container_id")).equals(String.valueOf(instance.get("id")))
                    && "Checklist".equals(answer.optString("container_type"))) list.add(answer);
        }
        return list;
    }

    /** The question an answer belongs to: its own fields, else the definition's question with its question_id. */
    private JSONObject question(JSONObject answer) throws JSONException {
        if (answer.has("question")) return answer;
        JSONArray checklists = server.data("data").optJSONArray("checklists");
        for (int i = 0; checklists != null && i < checklists.length(); i++) {
            JSONObject found = StandInServer.find(checklists.getJSONObject(i).optJSONArray("questions"), "question_id", answer.opt("question_id"));
            if (found != null) return found;
        }
        return new JSONObject();
    }

    /** The runs of a group instance, in checklist order: seeded ones name it, uploaded ones are linked. */
    private JSONArray runs(JSONObject group) throws JSONException {
        JSONArray runs = new JSONArray();
        JSONArray instances = server.table("checklist_instances");
        JSONArray links = server.table("checklist_group_checklist_instances");
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.getJSONObject(i);
            boolean linked = String.valueOf(group.get("id")).equals(instance.optString("checklist_group_instance_id"));
            for (int j = 0; j < links.length() && !linked; j++) {
                JSONObject link = links.getJSONObject(j);
                linked = String.valueOf(group.get("id")).equals(link.optString("checklist_group_instance_id"))
                        && String.valueOf(instance.get("id")).equals(link.optString("checklist_instance_id"));
            }
            if (linked) runs.put(new JSONObject().put("slug", instance.getString("slug")));
        }
        return runs;
    }
}
