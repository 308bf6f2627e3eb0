/*
 * Builds incident reports with report(), stores them through IncidentController, and attaches an
 * answer through AnswerController using the report's local row id. process() is called before and
 * after completeIncident; only a completed report is posted, together with its photo, and its
 * remote id is written back. The answer then goes up with that remote id, and the report row is
 * deleted only after its answers are gone. A report the server refuses keeps remote_id "0" and
 * status "completed".
 */
package za.co.brireria.vac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.model.IncidentModel;

/**
 * Incident reports as IncidentReportActivity stores them and the checklist screens complete them: the sync job
 * sends a completed report with its photo, then its answers, then drops it; a refused report stays pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncidentControllerTest extends ServerTestBase {

    /**
     * The category id selects the server's answer: 32 is accepted in the first test and 99 refused
     * in the second; photos is a path string, possibly empty.
     */
    private IncidentModel report(int categoryId, String photos) {
        IncidentModel incident = new IncidentModel();
        incident.setCreatedDate("2026-12-14 10:15:00");
        incident.setSubject("Broken gate");
        incident.setGpsLat(-26.1);
        incident.setGpsLong(28.0);
        incident.setCategory("Damage to property");
        incident.setCategoryId(categoryId);
        incident.setNote("Hinge snapped");
        incident.setPhotoList(photos);
        incident.setVoiceNote("");
        incident.setLocalityID(51);
        incident.setHasAttachedChecklist(1);
        incident.setChecklistSlug("gate-opening");
        return incident;
    }

    @Test
    public void completedIncidentWithPhotoAndAnswersReachesTheServer() throws Exception {
        // A three-byte temporary file serves as the photo; it is checked later to be deleted after
        // sending.
        File photo = File.createTempFile("incident", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        IncidentController incidents = new IncidentController(context);
        long id = incidents.create(report(32, photo.getAbsolutePath()));
        AnswerModel answer = new AnswerModel();
        answer.setContainerType("Incident");
        // The answer points at the report's local row id, before the report has a remote id.
        answer.setContainerId(id);
        answer.setQuestionId(101);
        answer.setResponse("No");
        answer.setStatus("Complete");
        new AnswerController(context).create(answer);

        // not sent before its checklist is done
        incidents.process();
        // settle() lets any background sending finish, so the zero count is not read too early.
        settle();
        assertEquals(0, server.requests("POST", "incident/new.json").size());

        // The checklist summary passed here is what goes up as "send_to".
        incidents.completeIncident(String.valueOf(id), "Is the gate motor working?: No");
        incidents.process();
        // remote_id stays "0" until the server's reply has been stored.
        await(() -> !"0".equals(value("incident", "remote_id", "id = ?", String.valueOf(id))));
        JSONObject sent = sent("incidents");
        assertEquals(value("incident", "remote_id", "id = ?", String.valueOf(id)), sent.getString("id"));
        assertEquals("Broken gate", sent.getString("subject"));
        assertEquals("51", sent.getString("locality_id"));
        assertEquals("Is the gate motor working?: No", sent.getString("send_to"));
        assertEquals(1, sent.getInt("files"));
        // The photo file is deleted once it has been sent.
        assertFalse(photo.exists());

        // kept until its answer is sent
        incidents.process();
        // Another process() keeps the row while its answer is still queued.
        assertEquals(1, count("incident", null));
        new AnswerController(context).process();
        await(() -> count("answer", null) == 0);
        // The answer went up with the report's remote id in container_id, in place of the local
        // one.
        assertEquals(sent.getString("id"), sent("answers").getString("container_id"));
        incidents.process();
        assertEquals(0, count("incident", null));
    }

    @Test
    public void refusedIncidentStaysPending() throws Exception {
        IncidentController incidents = new IncidentController(context);
        long id = incidents.create(report(99, ""));
        // markCompleted marks the report as completed with no summary, so the next process() sends
        // it.
        incidents.markCompleted(String.valueOf(id));
        incidents.process();
        awaitRequests("POST", "incident/new.json", 1);
        // The refusal leaves remote_id at "0" and status "completed".
        assertEquals("0", value("incident", "remote_id", "id = ?", String.valueOf(id)));
        assertEquals("completed", value("incident", "status", "id = ?", String.valueOf(id)));
    }
}
