/*
 * Tests the checklist upload controllers against the local server that ServerTestBase provides,
 * together with context, await, settle, sent, count, value, logIn and logOut. Each test creates
 * rows through a controller, calls process() to push pending rows, waits until the local database
 * holds the server's reply, then inspects what the server stored. Many flows need repeated
 * process() calls, because each pass does one step: create remotely, then send a status, then
 * delete the finished row. Answers, audits and attached checklists are sent only after the row
 * they belong to has a server id.
 */
package za.co.brireria.vac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.format.DateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.model.AttachedChecklistModel;
import za.co.brireria.vac.model.ChecklistGroupInstanceModel;
import za.co.brireria.vac.model.ChecklistInstanceAuditModel;
import za.co.brireria.vac.model.ChecklistInstanceModel;
import za.co.brireria.vac.model.PatrolInstanceTag;

/**
 * The sync job's checklist steps (BackgroundTasks: group instance, instance, audit, answer, attached checklist):
 * each process() sends its pending rows to the stand-in server and stores the server's id, and a refused row
 * stays pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChecklistUploadTest extends ServerTestBase {

    /**
     * Timestamps are taken at call time, so rows look freshly created, which keeps them clear of
     * the day-old cancel rule tested below.
     */
    private static String now() {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
    }

    /**
     * Creates an In Progress instance with three questions and returns its local row id.
     */
    private long startChecklist(String slug) {
        ChecklistInstanceModel instance = new ChecklistInstanceModel();
        instance.setCreatedDate(now());
        instance.setChecklistSlug(slug);
        instance.setName("Gate opening");
        instance.setSubject("Morning round");
        instance.setNumQuestions(3);
        instance.setStatus("In Progress");
        return new ChecklistInstanceController(context).create(instance);
    }

    /**
     * Links the answer by local container id; the controller must translate it to the container's
     * server id when sending.
     */
    private long answer(long containerId, String containerType) {
        AnswerModel answer = new AnswerModel();
        answer.setCreatedDate(now());
        answer.setContainerType(containerType);
        answer.setContainerId(containerId);
        answer.setQuestionId(101);
        answer.setResponse("Yes");
        answer.setStatus("Complete");
        return new AnswerController(context).create(answer);
    }

    @Test
    public void checklistItsAnswersAuditAndCompletionReachTheServer() throws Exception {
        ChecklistInstanceController instances = new ChecklistInstanceController(context);
        AnswerController answers = new AnswerController(context);
        ChecklistInstanceAuditController audits = new ChecklistInstanceAuditController(context);
        long id = startChecklist("gate-opening");
        answer(id, "Checklist");
        ChecklistInstanceAuditModel paused = new ChecklistInstanceAuditModel();
        paused.setChecklistInstanceId(id);
        paused.setEvent("Checklist Paused");
        paused.setNote("");
        audits.create(paused);

        // the answer and the audit wait for their checklist's server id
        answers.process();
        audits.process();
        instances.process();
        // A remote id above zero shows the server's reply has been written locally.
        await(() -> instances.readOne(id).getRemoteId() > 0);
        int remoteId = instances.readOne(id).getRemoteId();
        JSONObject sent = sent("checklist_instances");
        assertEquals(remoteId, sent.getInt("id"));
        assertEquals("gate-opening", sent.getString("checklist_slug"));
        assertEquals("Morning round", sent.getString("subject"));
        assertTrue(server.requests("POST", "api/answer.json").isEmpty());

        // Second pass: the answer is now sent with the checklist's server id as container_id, not
        // the local id.
        answers.process();
        audits.process();
        // An accepted answer is deleted at once, while the accepted audit is kept with its remote
        // id until the next pass.
        await(() -> count("answer", null) == 0 && count("checklist_instance_audit", "remote_id > 0") == 1);
        assertEquals(String.valueOf(remoteId), sent("answers").getString("container_id"));
        assertEquals("Yes", sent("answers").getString("response"));
        assertEquals("Checklist Paused", sent("checklist_instance_audits").getString("event"));
        // Third pass removes the audit that already has a server id.
        audits.process();
        assertEquals(0, count("checklist_instance_audit", null));

        ChecklistInstanceModel done = instances.readOne(id);
        done.setEndTime(now());
        // markCompleted stores the send_to address. The next pass sends the completion with
        // status_id 4 and sets remote_status to completedOnServer. The pass after that deletes the
        // row.
        instances.markCompleted(done, "manager@oakwood.example");
        instances.process();
        await(() -> "completedOnServer".equals(value("checklist_instance", "remote_status", "id = ?", String.valueOf(id))));
        assertEquals(4, sent("checklist_instances").getInt("status_id"));
        assertEquals("manager@oakwood.example", sent("checklist_instances").getString("send_to"));
        instances.process();
        assertEquals(0, count("checklist_instance", null));
    }

    @Test
    public void refusedChecklistAndAnswerStayPending() throws Exception {
        ChecklistInstanceController instances = new ChecklistInstanceController(context);
        // The server refuses an unknown slug, so the instance keeps remote id 0 and stays pending.
        long unknown = startChecklist("no-such-checklist");
        instances.process();
        // Nothing changes locally on a refusal, so the test waits for the request itself.
        awaitRequests("POST", "api/v2/checklist-instance", 1);
        assertEquals(0, instances.readOne(unknown).getRemoteId());

        // the server refuses the device: the answer stays with remote id 0
        long known = startChecklist("gate-opening");
        instances.process();
        await(() -> instances.readOne(known).getRemoteId() > 0);
        answer(known, "Checklist");
        // After logOut the server refuses the device, and the answer keeps remote id 0 for a later
        // retry.
        logOut();
        new AnswerController(context).process();
        awaitRequests("POST", "api/answer.json", 1);
        assertEquals(1, count("answer", "remote_id = 0"));
    }

    @Test
    public void checklistLeftInProgressForADayIsCancelledWithAnEndTime() throws Exception {
        ChecklistInstanceController instances = new ChecklistInstanceController(context);
        ChecklistInstanceModel old = new ChecklistInstanceModel();
        // Dated two days back (2 × 86,400,000 ms), which is beyond the one-day limit.
        old.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(System.currentTimeMillis() - 2 * 86400000L)).toString());
        old.setChecklistSlug("gate-opening");
        old.setStatus("In Progress");
        long id = instances.create(old);
        // First pass only creates the instance on the server.
        instances.process();
        await(() -> instances.readOne(id).getRemoteId() > 0);

        // more than a day old: cancelled, then the cancel is sent
        instances.process();
        instances.process();
        // Once the server accepts the cancel, remote_status becomes cancelledOnServer. The sent
        // record has status_id 3 and a non-empty end time.
        await(() -> "cancelledOnServer".equals(value("checklist_instance", "remote_status", "id = ?", String.valueOf(id))));
        JSONObject sent = sent("checklist_instances");
        assertEquals(3, sent.getInt("status_id"));
        assertFalse(sent.getString("end_time").isEmpty());
    }

    @Test
    public void groupInstanceIsCreatedOnTheServerUnlessTheGroupIsUnknown() throws Exception {
        ChecklistGroupInstanceController groups = new ChecklistGroupInstanceController(context);
        ChecklistGroupInstanceModel night = new ChecklistGroupInstanceModel();
        night.setCreatedDate(now());
        night.setChecklistGroupId(21);
        night.setChecklistGroupSlug("night-shift");
        night.setName("Night shift");
        night.setNumChecklists(2);
        night.setStatus("In Progress");
        long id = groups.create(night);
        // The same model object is created again with another slug, which gives a second row whose
        // group the server does not know.
        night.setChecklistGroupSlug("no-such-group");
        long unknown = groups.create(night);

        groups.process();
        await(() -> groups.readOne(id).getRemoteId() > 0);
        // settle lets the second row's refused request finish before its remote id is checked.
        settle();
        ChecklistGroupInstanceModel sent = groups.readOne(id);
        // The local row stores both the server's id and the server's slug for the group instance.
        assertEquals(sent("checklist_group_instances").getInt("id"), sent.getRemoteId());
        assertEquals(sent("checklist_group_instances").getString("slug"), sent.getRemoteSlug());
        assertEquals(0, groups.readOne(unknown).getRemoteId());
    }

    @Test
    public void secondChecklistOfAGroupIsSentAsOrderTwo() throws Exception {
        ChecklistGroupInstanceController groups = new ChecklistGroupInstanceController(context);
        ChecklistGroupInstanceModel night = new ChecklistGroupInstanceModel();
        night.setCreatedDate(now());
        night.setChecklistGroupId(21);
        night.setChecklistGroupSlug("night-shift");
        night.setNumChecklists(2);
        // The group's current checklist is 1, and the link sent for the next instance completed in
        // it is asserted as order "2".
        night.setCurrentChecklist(1);
        night.setStatus("In Progress");
        long group = groups.create(night);
        groups.process();
        await(() -> groups.readOne(group).getRemoteId() > 0);

        ChecklistInstanceController instances = new ChecklistInstanceController(context);
        ChecklistInstanceModel second = new ChecklistInstanceModel();
        second.setCreatedDate(now());
        second.setChecklistSlug("vehicle-inspection");
        // The instance is tied to the group by the group's local id.
        second.setChecklistGroupInstanceId(group);
        second.setStatus("In Progress");
        second.setId(instances.create(second));
        instances.process();
        await(() -> instances.readOne(second.getId()).getRemoteId() > 0);
        ChecklistInstanceModel done = instances.readOne(second.getId());
        done.setEndTime(now());
        instances.markCompleted(done, "");
        instances.process();
        await(() -> "completedOnServer".equals(value("checklist_instance", "remote_status", "id = ?", String.valueOf(second.getId()))));
        // Third pass, after completion, sends the link between the group and the instance.
        instances.process();
        awaitRequests("POST", "api/v3/checklist-group-checklist-instance", 1);
        assertEquals("2", sent("checklist_group_checklist_instances").getString("checklist_order"));
    }

    @Test
    public void attachedChecklistIsMarkedDoneOnlyWhenTheServerTookIt() throws Exception {
        AttachedChecklistController attached = new AttachedChecklistController(context);
        AttachedChecklistModel vehicleIn = new AttachedChecklistModel();
        vehicleIn.setContainerType("VACin");
        // Here the remote id is the container's server id, and it is sent as container_id.
        vehicleIn.setRemoteId(555);
        vehicleIn.setChecklistSlug("vehicle-inspection");
        vehicleIn.setStatus("completed");
        attached.create(vehicleIn);

        // While logged out the PUT is refused, so remote_status stays empty for a retry.
        logOut();
        attached.process();
        awaitRequests("PUT", "api/v2/attached-checklist", 1);
        assertEquals("", value("attached_checklist", "remote_status", "remote_id = 555"));

        logIn();
        attached.process();
        await(() -> "completedOnServer".equals(value("attached_checklist", "remote_status", "remote_id = 555")));
        JSONObject sent = sent("attached_checklists");
        assertEquals("555", sent.getString("container_id"));
        // After acceptance the row is marked completedOnServer with status_id "4" sent; the next
        // pass deletes it.
        assertEquals("4", sent.getString("status_id"));
        attached.process();
        assertEquals(0, count("attached_checklist", null));
    }

    @Test
    public void patrolTagChecklistIsCompletedOnceTheTagIsOnTheServer() throws Exception {
        // Seeds the patrol instance that the tag is later created under, by its slug.
        server.insert("patrol_instances", new JSONObject().put("slug", "pi-77").put("imei", IMEI).put("patrol_id", 71));
        AttachedChecklistController attached = new AttachedChecklistController(context);
        AttachedChecklistModel atTag = new AttachedChecklistModel();
        atTag.setContainerType("PatrolTagInstance");
        // For a PatrolTagInstance the remote id holds the tag's local id (7, matching tag.setId
        // below). The checklist waits until that tag has a server id.
        atTag.setRemoteId(7);
        atTag.setChecklistSlug("gate-opening");
        atTag.setStatus("PatrolTagInstance");
        attached.create(atTag);

        // waits for the tag's server id
        attached.process();
        settle();
        // While the tag has no server id, no attached-checklist PUT may be sent.
        assertTrue(server.requests("PUT", "api/v2/attached-checklist").isEmpty());

        PatrolInstanceTag tag = new PatrolInstanceTag();
        tag.setId(7);
        tag.setTagId(42);
        tag.setCreatedDate(now());
        new PatrolInstanceTagController(context).createOnServer(tag, "pi-77", "ordered", 1, 0);
        awaitRequests("POST", "api/v2/patrol-instance-tag", 1);
        String tagRemoteId = sent("patrol_instance_tags").getString("id");

        attached.process();
        await(() -> "completedOnServer".equals(value("attached_checklist", "remote_status", "container_type = 'PatrolTagInstance'")));
        // The container_id sent is the tag's server id, not its local id 7.
        assertEquals(tagRemoteId, sent("attached_checklists").getString("container_id"));
    }
}
