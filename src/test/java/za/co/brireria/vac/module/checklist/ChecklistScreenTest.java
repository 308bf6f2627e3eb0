package za.co.brireria.vac.module.checklist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.model.ChecklistModel;
import za.co.brireria.vac.module.ServerScreenTest;

/** Checklist definitions on the stand-in server or on the device, and the hand-over to the next screen. */
public abstract class ChecklistScreenTest extends ServerScreenTest {

    /**
     * Every checklist test starts licensed with saving off. A test that needs saving turns it on
     * itself.
     */
    @Before
    public void licensed() {
        Config.CHECKLIST_LICENSE = true;
        Config.CHECKLIST_ALLOW_SAVING = false;
    }

    /** A question as the server sends it; routing is "key:value,..." or "". */
    static JSONObject question(int id, String text, int type, boolean required, String routing) throws JSONException {
        // question_id is id + 1000, so question(1, ...) is answered as question_id 1001. Type and
        // required go as strings, with required sent as "1" or "0".
        return new JSONObject().put("id", id).put("question_id", id + 1000).put("question", text)
                .put("question_type_id", String.valueOf(type)).put("options", "").put("required", required ? "1" : "0")
                .put("conditional_routing", routing).put("meta_data", "");
    }

    /** A checklist on the server, as the list and definition routes give it. */
    void onServer(int id, String slug, String name, JSONObject... questions) throws JSONException {
        // This appends to the server's checklist list. Each field is given a value so that every
        // key the device reads is present.
        server.data("data").getJSONArray("checklists").put(new JSONObject().put("id", id).put("slug", slug).put("name", name)
                .put("category_id", 1).put("checklist_type_id", 1).put("oi_get_location", 0).put("auto_restart", 0)
                .put("auto_restart_offset", 0).put("manual_recipients", 0).put("choose_recipients", 0)
                .put("optional_recipients", "").put("device_printable", 0).put("email_csv", "").put("meta_data", "")
                .put("questions", new JSONArray(java.util.Arrays.asList(questions))));
    }

    /** A checklist already synced to the device. */
    void onDevice(int id, String slug, String name, JSONObject... questions) {
        ChecklistModel checklist = new ChecklistModel();
        checklist.setId(id);
        checklist.setSlug(slug);
        checklist.setName(name);
        checklist.setChecklistTypeId(1);
        checklist.setQuestions(new JSONArray(java.util.Arrays.asList(questions)).toString());
        // The question count always matches the questions passed in.
        checklist.setNumQuestions(questions.length);
        checklist.setOptionalRecipients("");
        checklist.setEmailCSV("");
        checklist.setMetaData("");
        // as a sync stores it: the row, then its questions
        ChecklistController checklists = new ChecklistController(context);
        checklists.create(checklist);
        checklists.update(checklist);
    }

    /** The screen the given one started last, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call takes the started intent off the queue. If nothing was started, the lookup
        // fails with a null intent.
        Intent started = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The question screen the runner asked for, answered by the given clicks, and its result handed back. */
    static Activity answer(Activity runner, Class<? extends Activity> screen, Answer answer) {
        // Requests are taken in order, so calls must follow the order in which the runner asks its
        // questions.
        ShadowActivity.IntentForResult asked = shadowOf(runner).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
        Activity question = Robolectric.buildActivity(screen, asked.intent).setup().get();
        answer.on(question);
        // The main looper is run until idle so that work posted by the question screen finishes
        // before its result is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen's result code and intent are handed back as the runner's activity result.
        shadowOf(runner).receiveResult(asked.intent, shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
        return question;
    }

    interface Answer {
        void on(Activity question);
    }
}
