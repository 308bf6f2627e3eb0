/*
 * Data holder for one scanned tag of a patrol instance; the same type serves both the ordered and
 * the unordered tag tables. PatrolManager reads these when uploading. patrolInstanceId holds the
 * local PatrolInstance id, not its remote id.
 */
package za.co.brireria.vac.model;

/**
 * One scanned tag of a patrol instance (patrol_instance_tag or its unordered twin).
 */
public class PatrolInstanceTag {

	private int id;
	private String createdDate;
	private int patrolInstanceId;
	private int tagId;
	private String gpsLat;
	private String gpsLong;
	private String status;
	private int tooSoon;
	private int tooLate;
	private int batteryLevel;
	/**
	 * Stays 0 until the tag is on the server. PatrolManager counts every tag still at 0 as pending
	 * and holds back the instance's final status until none remain.
	 */
	private int remoteId;
	/**
	 * Sent with the tag upload, alongside the instance's remote slug, the patrol type and the
	 * offline value.
	 */
	private int tagOrder;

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
	public int getPatrolInstanceId() {
		return patrolInstanceId;
	}
	public void setPatrolInstanceId(int patrolInstanceId) {
		this.patrolInstanceId = patrolInstanceId;
	}
	public int getTagId() {
		return tagId;
	}
	public void setTagId(int tagId) {
		this.tagId = tagId;
	}
	public String getGpsLat() {
		return gpsLat;
	}
	public void setGpsLat(String gpsLat) {
		this.gpsLat = gpsLat;
	}
	public String getGpsLong() {
		return gpsLong;
	}
	public void setGpsLong(String gpsLong) {
		this.gpsLong = gpsLong;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getTooSoon() {
		return tooSoon;
	}
	public void setTooSoon(int tooSoon) {
		this.tooSoon = tooSoon;
	}
	public int getTooLate() {
		return tooLate;
	}
	public void setTooLate(int tooLate) {
		this.tooLate = tooLate;
	}
	public int getBatteryLevel() {
		return batteryLevel;
	}
	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	public int getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}
	public int getTagOrder() {
		return tagOrder;
	}
	public void setTagOrder(int tagOrder) {
		this.tagOrder = tagOrder;
	}

	@Override
	public String toString() {
		return "PatrolInstanceTag{" + "id: " + id + ", " + "createdDate: " + createdDate + ", " + "patrolInstanceId: " + patrolInstanceId + ", " + "tagId: " + tagId + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "status: " + status + ", " + "tooSoon: " + tooSoon + ", " + "tooLate: " + tooLate + ", " + "batteryLevel: " + batteryLevel + ", " + "remoteId: " + remoteId + ", " + "tagOrder: " + tagOrder + "}";
	}
}
