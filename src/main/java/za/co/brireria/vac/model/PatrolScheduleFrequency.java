/*
 * Mutable holder pairing server-provided patrol schedule fields with values set locally; all
 * fields start as 0 or null and setters store arguments unchecked.
 */
package za.co.brireria.vac.model;

public class PatrolScheduleFrequency {

	// Values taken from server. Local STATUS indicates values sent to server.
	private int frequency;
	/**
	 * Kept as the raw String from the server; nothing here parses or validates it.
	 */
	private String lastPatrol;
	/**
	 * Record id, distinct from patrolScheduleId and the locally assigned patrolId.
	 */
	private int id;
	private int patrolScheduleId;
	private int patrolId; // Local allocation
	// LOCAL VALUES
	private String status;

	public int getPatrolId() {
		return patrolId;
	}
	public void setPatrolId(int patrolId) {
		this.patrolId = patrolId;
	}
	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public String getLastPatrol() {
		return lastPatrol;
	}
	public void setLastPatrol(String lastPatrol) {
		this.lastPatrol = lastPatrol;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPatrolScheduleId() {
		return patrolScheduleId;
	}
	public void setPatrolScheduleId(int patrolScheduleId) {
		this.patrolScheduleId = patrolScheduleId;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
