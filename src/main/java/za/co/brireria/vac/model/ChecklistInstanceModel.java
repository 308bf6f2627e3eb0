/*
 * A mutable holder for one started checklist inside a group instance. checklistGroupInstanceId
 * links it to ChecklistGroupInstanceModel.id, checklistId and checklistSlug link it to its
 * definition, and remoteId, remoteSlug and remoteStatus link it to the server's copy. Progress is
 * currentQuestion out of numQuestions. Setters store values unchecked, and toString prints every
 * field.
 */
package za.co.brireria.vac.model;

/**
 * A started checklist, from the checklist_instance table.
 */
public class ChecklistInstanceModel {

	private long id;
	/**
	 * A long, to match ChecklistGroupInstanceModel.id; it is 0 until set.
	 */
	private long checklistGroupInstanceId;
	private int remoteId;
	private String createdDate;
	private String layout;
	private int checklistId;
	private String remoteSlug;
	private String checklistSlug;
	private String name;
	/**
	 * questions is a single string; nothing here keeps numQuestions in step with it.
	 */
	private String questions;
	private String subject;
	/**
	 * Primitive doubles, so an unset position reads as 0,0, unlike the boxed coordinates in
	 * IncidentModel that can be null.
	 */
	private double gpsLat;
	private double gpsLong;
	private String endTime;
	private String status;
	/**
	 * Stored as given, with no format check.
	 */
	private String sendTo;
	/**
	 * There is no range check, so callers must keep currentQuestion within numQuestions.
	 */
	private int currentQuestion;
	private int numQuestions;
	/**
	 * Kept apart from status, so local and server progress can differ.
	 */
	private String remoteStatus;
	private String meta;
	/**
	 * Defaults to 0 when it is never set.
	 */
	private int staffId;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getChecklistGroupInstanceId() {
		return checklistGroupInstanceId;
	}
	public void setChecklistGroupInstanceId(long checklistGroupInstanceId) {
		this.checklistGroupInstanceId = checklistGroupInstanceId;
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
	public String getLayout() {
		return layout;
	}
	public void setLayout(String layout) {
		this.layout = layout;
	}
	public int getChecklistId() {
		return checklistId;
	}
	public void setChecklistId(int checklistId) {
		this.checklistId = checklistId;
	}
	public String getRemoteSlug() {
		return remoteSlug;
	}
	public void setRemoteSlug(String remoteSlug) {
		this.remoteSlug = remoteSlug;
	}
	public String getChecklistSlug() {
		return checklistSlug;
	}
	public void setChecklistSlug(String checklistSlug) {
		this.checklistSlug = checklistSlug;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getQuestions() {
		return questions;
	}
	public void setQuestions(String questions) {
		this.questions = questions;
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
	public String getSendTo() {
		return sendTo;
	}
	public void setSendTo(String sendTo) {
		this.sendTo = sendTo;
	}
	public int getCurrentQuestion() {
		return currentQuestion;
	}
	public void setCurrentQuestion(int currentQuestion) {
		this.currentQuestion = currentQuestion;
	}
	public int getNumQuestions() {
		return numQuestions;
	}
	public void setNumQuestions(int numQuestions) {
		this.numQuestions = numQuestions;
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
	public int getStaffId() {
		return staffId;
	}
	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}

	@Override
	public String toString() {
		// questions and meta are printed in full, so log lines can be long.
		return "ChecklistInstanceModel{" + "id: " + id + ", " + "checklistGroupInstanceId: " + checklistGroupInstanceId + ", " + "remoteId: " + remoteId + ", " + "createdDate: " + createdDate + ", " + "layout: " + layout + ", " + "checklistId: " + checklistId + ", " + "remoteSlug: " + remoteSlug + ", " + "checklistSlug: " + checklistSlug + ", " + "name: " + name + ", " + "questions: " + questions + ", " + "subject: " + subject + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "endTime: " + endTime + ", " + "status: " + status + ", " + "sendTo: " + sendTo + ", " + "currentQuestion: " + currentQuestion + ", " + "numQuestions: " + numQuestions + ", " + "remoteStatus: " + remoteStatus + ", " + "meta: " + meta + ", " + "staffId: " + staffId + "}";
	}
}
