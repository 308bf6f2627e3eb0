/*
 * A mutable holder for one started group. It links back to its definition (checklistGroupId,
 * checklistGroupSlug) and to the server's copy (remoteId, remoteSlug, remoteStatus). It records
 * where the group was started and how far it has got, as currentChecklist out of numChecklists.
 * Setters store values unchecked, and toString prints every field.
 */
package za.co.brireria.vac.model;

/**
 * A started checklist group, from the checklist_group_instance table.
 */
public class ChecklistGroupInstanceModel {

	/**
	 * The local id is a long while remoteId is an int.
	 * ChecklistInstanceModel.checklistGroupInstanceId is also a long, so it can hold this id.
	 */
	private long id;
	private int remoteId;
	private String createdDate;
	private int checklistGroupId;
	private String remoteSlug;
	private String checklistGroupSlug;
	private String name;
	/**
	 * A single string rather than a list; how it is encoded is up to the code that fills it.
	 */
	private String checklists;
	private String subject;
	/**
	 * These are primitive doubles, so an unset position reads as 0,0 rather than null.
	 */
	private double gpsLat;
	private double gpsLong;
	private String endTime;
	private String status;
	/**
	 * Nothing here keeps currentChecklist within numChecklists; callers have to do that.
	 */
	private int currentChecklist;
	private int numChecklists;
	/**
	 * Kept apart from status, so local state and server state can differ.
	 */
	private String remoteStatus;
	private String meta;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public int getChecklistGroupId() {
		return checklistGroupId;
	}
	public void setChecklistGroupId(int checklistGroupId) {
		this.checklistGroupId = checklistGroupId;
	}
	public String getRemoteSlug() {
		return remoteSlug;
	}
	public void setRemoteSlug(String remoteSlug) {
		this.remoteSlug = remoteSlug;
	}
	public String getChecklistGroupSlug() {
		return checklistGroupSlug;
	}
	public void setChecklistGroupSlug(String checklistGroupSlug) {
		this.checklistGroupSlug = checklistGroupSlug;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getChecklists() {
		return checklists;
	}
	public void setChecklists(String checklists) {
		this.checklists = checklists;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public double getGpsLat() {
		return gpsLat;
	}
	public void setGpsLat(double gpsLat) {
		this.gpsLat = gpsLat;
	}
	public double getGpsLong() {
		return gpsLong;
	}
	public void setGpsLong(double gpsLong) {
		this.gpsLong = gpsLong;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getCurrentChecklist() {
		return currentChecklist;
	}
	public void setCurrentChecklist(int currentChecklist) {
		this.currentChecklist = currentChecklist;
	}
	public int getNumChecklists() {
		return numChecklists;
	}
	public void setNumChecklists(int numChecklists) {
		this.numChecklists = numChecklists;
	}
	public String getRemoteStatus() {
		return remoteStatus;
	}
	public void setRemoteStatus(String remoteStatus) {
		this.remoteStatus = remoteStatus;
	}
	public String getMeta() {
		return meta;
	}
	public void setMeta(String meta) {
		this.meta = meta;
	}

	@Override
	public String toString() {
		// Null strings print as "null", and checklists and meta are printed in full.
		return "ChecklistGroupInstanceModel{" + "id: " + id + ", " + "remoteId: " + remoteId + ", " + "createdDate: " + createdDate + ", " + "checklistGroupId: " + checklistGroupId + ", " + "remoteSlug: " + remoteSlug + ", " + "checklistGroupSlug: " + checklistGroupSlug + ", " + "name: " + name + ", " + "checklists: " + checklists + ", " + "subject: " + subject + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "endTime: " + endTime + ", " + "status: " + status + ", " + "currentChecklist: " + currentChecklist + ", " + "numChecklists: " + numChecklists + ", " + "remoteStatus: " + remoteStatus + ", " + "meta: " + meta + "}";
	}
}
