/*
 * A mutable holder for one clocking row: which user (userId) used which clock (clockId), in which
 * direction, where, at what battery level and with an optional photo path. Setters store values
 * unchecked, and toString prints every field.
 */
package za.co.brireria.vac.model;

/**
 * A clock-in/out record from the clocking table.
 */
public class Clocking {

	private long id;
	/**
	 * A third identifier beside the local id and remoteId. This class does not generate it, so it
	 * stays null until it is set.
	 */
	private String uuid;
	private int remoteId;
	private String createdDate;
	private double gpsLat;
	private double gpsLong;
	private int clockId;
	private int userId;
	/**
	 * Free text here; no value is checked.
	 */
	private String direction;
	/**
	 * A plain int with no range check.
	 */
	private int batteryLevel;
	/**
	 * Only a path string; this class does not check that the file exists.
	 */
	private String photoPath;
	private String status;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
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
	public int getClockId() {
		return clockId;
	}
	public void setClockId(int clockId) {
		this.clockId = clockId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public int getBatteryLevel() {
		return batteryLevel;
	}
	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Null fields such as uuid or photoPath print as "null".
		return "Clocking{" + "id: " + id + ", " + "uuid: " + uuid + ", " + "remoteId: " + remoteId + ", " + "createdDate: " + createdDate + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "clockId: " + clockId + ", " + "userId: " + userId + ", " + "direction: " + direction + ", " + "batteryLevel: " + batteryLevel + ", " + "photoPath: " + photoPath + ", " + "status: " + status + "}";
	}
}
