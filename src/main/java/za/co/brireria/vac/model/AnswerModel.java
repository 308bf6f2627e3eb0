/*
 * A plain mutable holder for one answer row. Setters store values as given without checks, and
 * getters return them unchanged. toString prints every field for logging. The code that reads and
 * writes the answer table fills the fields, and nothing here makes them agree with each other.
 */
package za.co.brireria.vac.model;

/**
 * One answer to a question, stored in the answer table until the server accepts it. remoteId 0 means not yet uploaded.
 */
public class AnswerModel {

	/**
	 * The local row id, which is 0 until it is set.
	 */
	private int id;
	private String createdDate;
	private double gpsLat;
	private double gpsLong;
	private String containerType;
	/**
	 * containerId is a long while remoteContainerId is an int, so the local id and the server id
	 * of the container are held apart and may differ.
	 */
	private long containerId;
	private int remoteContainerId;
	private int questionId;
	private String response;
	/**
	 * modified and readonly are held as ints, and this class does not limit them to any set of
	 * values.
	 */
	private int modified;
	private int readonly;
	/**
	 * metaData and response are kept as raw strings and are not parsed here.
	 */
	private String metaData;
	/**
	 * Starts as "" so a new answer has an empty, non-null file list. The setter can still store
	 * null.
	 */
	private String fileList = "";
	private String status;
	/**
	 * questionOrder is a plain int with no range check, so ordering is up to the callers.
	 */
	private int questionOrder;
	private int remoteId;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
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
	public String getContainerType() {
		return containerType;
	}
	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
	public long getContainerId() {
		return containerId;
	}
	public void setContainerId(long containerId) {
		this.containerId = containerId;
	}
	public int getRemoteContainerId() {
		return remoteContainerId;
	}
	public void setRemoteContainerId(int remoteContainerId) {
		this.remoteContainerId = remoteContainerId;
	}
	public int getQuestionId() {
		return questionId;
	}
	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public int getModified() {
		return modified;
	}
	public void setModified(int modified) {
		this.modified = modified;
	}
	public int getReadonly() {
		return readonly;
	}
	public void setReadonly(int readonly) {
		this.readonly = readonly;
	}
	public String getMetaData() {
		return metaData;
	}
	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}
	public String getFileList() {
		return fileList;
	}
	public void setFileList(String fileList) {
		this.fileList = fileList;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getQuestionOrder() {
		return questionOrder;
	}
	public void setQuestionOrder(int questionOrder) {
		this.questionOrder = questionOrder;
	}
	public int getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}

	@Override
	public String toString() {
		// Fields that are null print as "null". response and metaData are printed in full, so long
		// answers make long log lines.
		return "AnswerModel{" + "id: " + id + ", " + "createdDate: " + createdDate + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "containerType: " + containerType + ", " + "containerId: " + containerId + ", " + "remoteContainerId: " + remoteContainerId + ", " + "questionId: " + questionId + ", " + "response: " + response + ", " + "modified: " + modified + ", " + "readonly: " + readonly + ", " + "metaData: " + metaData + ", " + "fileList: " + fileList + ", " + "status: " + status + ", " + "questionOrder: " + questionOrder + ", " + "remoteId: " + remoteId + "}";
	}
}
