/*
 * Data holder for one patrol instance row, filled by setters and read by PatrolManager as it
 * raises, expires and uploads instances. Dates and times are held as text: scheduledDate as
 * yyyy-MM-dd, scheduledTime as HH:mm, and endTime in the form Util.dateTimeFormatter parses.
 * status moves through values such as Received, Accepted, In Progress, Completed, Missed and
 * Incomplete, while remoteStatus records what was last sent.
 */
package za.co.brireria.vac.model;

/**
 * One run of a patrol, from the patrol_instance table. GPS values are kept as text, as in the table.
 */
public class PatrolInstance {

	private int id;
	private String createdDate;
	/**
	 * Stays 0 until the server has the instance. While it is 0, PatrolManager only tries to create
	 * the instance on the server and sends neither tags nor final status.
	 */
	private int remoteId;
	/**
	 * Passed with each tag upload to name the instance on the server.
	 */
	private String remoteSlug;
	private int patrolId;
	private String scheduledTime;
	private String scheduledDate;
	private String scheduledDay;
	private String startTime;
	/**
	 * PatrolManager.raise sets this to the slot time plus the patrol's time in minutes; for
	 * example, a 08:00 slot of a 30-minute patrol ends at 08:30 that date. Once the clock passes
	 * it, expire marks the instance Missed or Incomplete.
	 */
	private String endTime;
	private String gpsLat;
	private String gpsLong;
	private String status;
	/**
	 * When this equals status, the final status is not sent again. The instance is then deleted
	 * once scheduledDate is before today.
	 */
	private String remoteStatus;
	/**
	 * Together with patrolId, scheduledDate and scheduledTime, this identifies the schedule slot
	 * that PatrolManager checks with exists before raising, so each slot is raised once.
	 */
	private int patrolScheduleId;
	private int startBatteryLevel;
	private int endBatteryLevel;
	private int offline;
	private int staffId;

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
	public int getPatrolId() {
		return patrolId;
	}
	public void setPatrolId(int patrolId) {
		this.patrolId = patrolId;
	}
	public String getScheduledTime() {
		return scheduledTime;
	}
	public void setScheduledTime(String scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
	public String getScheduledDate() {
		return scheduledDate;
	}
	public void setScheduledDate(String scheduledDate) {
		this.scheduledDate = scheduledDate;
	}
	public String getScheduledDay() {
		return scheduledDay;
	}
	public void setScheduledDay(String scheduledDay) {
		this.scheduledDay = scheduledDay;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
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
	public String getRemoteStatus() {
		return remoteStatus;
	}
	public void setRemoteStatus(String remoteStatus) {
		this.remoteStatus = remoteStatus;
	}
	public int getPatrolScheduleId() {
		return patrolScheduleId;
	}
	public void setPatrolScheduleId(int patrolScheduleId) {
		this.patrolScheduleId = patrolScheduleId;
	}
	public int getStartBatteryLevel() {
		return startBatteryLevel;
	}
	public void setStartBatteryLevel(int startBatteryLevel) {
		this.startBatteryLevel = startBatteryLevel;
	}
	public int getEndBatteryLevel() {
		return endBatteryLevel;
	}
	public void setEndBatteryLevel(int endBatteryLevel) {
		this.endBatteryLevel = endBatteryLevel;
	}
	public int getOffline() {
		return offline;
	}
	public void setOffline(int offline) {
		this.offline = offline;
	}
	public int getStaffId() {
		return staffId;
	}
	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}

	@Override
	public String toString() {
		return "PatrolInstance{" + "id: " + id + ", " + "createdDate: " + createdDate + ", " + "remoteId: " + remoteId + ", " + "remoteSlug: " + remoteSlug + ", " + "patrolId: " + patrolId + ", " + "scheduledTime: " + scheduledTime + ", " + "scheduledDate: " + scheduledDate + ", " + "scheduledDay: " + scheduledDay + ", " + "startTime: " + startTime + ", " + "endTime: " + endTime + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "status: " + status + ", " + "remoteStatus: " + remoteStatus + ", " + "patrolScheduleId: " + patrolScheduleId + ", " + "startBatteryLevel: " + startBatteryLevel + ", " + "endBatteryLevel: " + endBatteryLevel + ", " + "offline: " + offline + ", " + "staffId: " + staffId + "}";
	}
}
