/*
 * Data holder for one offline location record. The no-argument constructor suits filling by
 * setters, and the second constructor takes every field except id, which stays 0 until setId is
 * called.
 */
package za.co.brireria.vac.model;

/**
 * A location fix recorded while the device had no network, from the offline_tracking table.
 */
public class OfflineTracking {

	private int id;
	/**
	 * Held as plain text, so no date format is enforced here.
	 */
	private String createdDate;
	private String taskName;
	private String gpsLat;
	private String gpsLong;
	private int batteryLevel;
	private int charging;

	public OfflineTracking() {
	}

	/**
	 * The Integer parameters are unboxed into the int fields, so passing null for batteryLevel or
	 * charging throws NullPointerException.
	 */
	public OfflineTracking(String createdDate, String taskName, String gpsLat, String gpsLong, Integer batteryLevel, Integer charging) {
		this.createdDate = createdDate;
		this.taskName = taskName;
		this.gpsLat = gpsLat;
		this.gpsLong = gpsLong;
		this.batteryLevel = batteryLevel;
		this.charging = charging;
	}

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
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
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
	public int getBatteryLevel() {
		return batteryLevel;
	}
	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	public int getCharging() {
		return charging;
	}
	public void setCharging(int charging) {
		this.charging = charging;
	}
}
