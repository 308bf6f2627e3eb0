/*
 * A mutable holder that ties one audit event to a checklist instance both locally
 * (checklistInstanceId) and on the server (remoteContainerId). Setters store values unchecked, and
 * toString prints every field.
 */
package za.co.brireria.vac.model;

/**
 * An audit event of a checklist instance, from the checklist_instance_audit table.
 */
public class ChecklistInstanceAuditModel {

	private int id;
	private int remoteId;
	/**
	 * A long, matching the type of ChecklistInstanceModel.id, while this record's own id is an
	 * int.
	 */
	private long checklistInstanceId;
	private int remoteContainerId;
	private String createdDate;
	private String event;
	private String note;
	/**
	 * A plain int with no bounds. Nothing here increments it, so callers set the count.
	 */
	private int errorCount;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}
	public long getChecklistInstanceId() {
		return checklistInstanceId;
	}
	public void setChecklistInstanceId(long checklistInstanceId) {
		this.checklistInstanceId = checklistInstanceId;
	}
	public int getRemoteContainerId() {
		return remoteContainerId;
	}
	public void setRemoteContainerId(int remoteContainerId) {
		this.remoteContainerId = remoteContainerId;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getErrorCount() {
		return errorCount;
	}
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	@Override
	public String toString() {
		return "ChecklistInstanceAuditModel{" + "id: " + id + ", " + "remoteId: " + remoteId + ", " + "checklistInstanceId: " + checklistInstanceId + ", " + "remoteContainerId: " + remoteContainerId + ", " + "createdDate: " + createdDate + ", " + "event: " + event + ", " + "note: " + note + ", " + "errorCount: " + errorCount + "}";
	}
}
