/*
 * A mutable holder for one incident: what happened (category, categoryId, subject, note), where it
 * happened (gpsLat, gpsLong), its media (photoList, voiceNote), an optional attached checklist
 * (hasAttachedChecklist, checklistSlug) and the server's copy (remoteSlug, remoteStatus). Setters
 * store values unchecked, and toString prints every field.
 */
package za.co.brireria.vac.model;

/**
 * An incident report, from the incident table. remoteId 0 means not yet created on the server.
 */
public class IncidentModel {

	private int id;
	private int remoteId;
	private String remoteSlug;
	private String createdDate;
	private String subject;
	/**
	 * A boxed Double, unlike the primitive coordinates in the other models, so an unset position
	 * is null. Unboxing it into a double then throws NullPointerException.
	 */
	private Double gpsLat;
	private Double gpsLong;
	/**
	 * The category name and categoryId are stored separately; nothing keeps them matched to an
	 * IncidentCategoryModel.
	 */
	private String category;
	private int categoryId;
	private String note;
	/**
	 * One string holds every photo; the code that fills it decides how they are separated.
	 */
	private String photoList;
	private String voiceNote;
	/**
	 * An int rather than a boolean. checklistSlug is stored separately, so it can be set even when
	 * this is 0.
	 */
	private int hasAttachedChecklist;
	private String checklistSlug;
	/**
	 * status and remoteStatus are separate fields, so local state and server state can differ.
	 */
	private String status;
	private String sendTo;
	/**
	 * Defaults to 0 when it is never set.
	 */
	private int staffId;
	private String remoteStatus;
	private int localityID;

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
	public String getRemoteSlug() {
		return remoteSlug;
	}
	public void setRemoteSlug(String remoteSlug) {
		this.remoteSlug = remoteSlug;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public Double getGpsLat() {
		return gpsLat;
	}
	public void setGpsLat(Double gpsLat) {
		this.gpsLat = gpsLat;
	}
	public Double getGpsLong() {
		return gpsLong;
	}
	public void setGpsLong(Double gpsLong) {
		this.gpsLong = gpsLong;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public int getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getPhotoList() {
		return photoList;
	}
	public void setPhotoList(String photoList) {
		this.photoList = photoList;
	}
	public String getVoiceNote() {
		return voiceNote;
	}
	public void setVoiceNote(String voiceNote) {
		this.voiceNote = voiceNote;
	}
	public int getHasAttachedChecklist() {
		return hasAttachedChecklist;
	}
	public void setHasAttachedChecklist(int hasAttachedChecklist) {
		this.hasAttachedChecklist = hasAttachedChecklist;
	}
	public String getChecklistSlug() {
		return checklistSlug;
	}
	public void setChecklistSlug(String checklistSlug) {
		this.checklistSlug = checklistSlug;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSendTo() {
		return sendTo;
	}
	public void setSendTo(String sendTo) {
		this.sendTo = sendTo;
	}
	public int getStaffId() {
		return staffId;
	}
	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}
	public String getRemoteStatus() {
		return remoteStatus;
	}
	public void setRemoteStatus(String remoteStatus) {
		this.remoteStatus = remoteStatus;
	}
	public int getLocalityID() {
		return localityID;
	}
	public void setLocalityID(int localityID) {
		this.localityID = localityID;
	}

	@Override
	public String toString() {
		// gpsLat and gpsLong print as "null" when they are unset.
		return "IncidentModel{" + "id: " + id + ", " + "remoteId: " + remoteId + ", " + "remoteSlug: " + remoteSlug + ", " + "createdDate: " + createdDate + ", " + "subject: " + subject + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "category: " + category + ", " + "categoryId: " + categoryId + ", " + "note: " + note + ", " + "photoList: " + photoList + ", " + "voiceNote: " + voiceNote + ", " + "hasAttachedChecklist: " + hasAttachedChecklist + ", " + "checklistSlug: " + checklistSlug + ", " + "status: " + status + ", " + "sendTo: " + sendTo + ", " + "staffId: " + staffId + ", " + "remoteStatus: " + remoteStatus + ", " + "localityID: " + localityID + "}";
	}
}
