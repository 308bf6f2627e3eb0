/*
 * Data holder for one tag of a patrol definition. It has no id of its own and is identified by
 * patrolId and tagId. Unlike the instance types, its GPS position is held as doubles, so an unset
 * position reads as 0.0 rather than null.
 */
package za.co.brireria.vac.model;

/**
 * One tag of a patrol definition, from the patrol_tag table.
 */
public class PatrolTag {

	private int patrolId;
	private int tagId;
	private String name;
	private int time;
	private int tolerance;
	private double gpsLat;
	private double gpsLong;
	private int order;
	private String checklistSlug;
	/**
	 * Stored as a separate int beside checklistSlug rather than derived from it; nothing in this
	 * class keeps the two in step.
	 */
	private int hasAttachedChecklist;

	public int getPatrolId() {
		return patrolId;
	}
	public void setPatrolId(int patrolId) {
		this.patrolId = patrolId;
	}
	public int getTagId() {
		return tagId;
	}
	public void setTagId(int tagId) {
		this.tagId = tagId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public int getTolerance() {
		return tolerance;
	}
	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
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
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getChecklistSlug() {
		return checklistSlug;
	}
	public void setChecklistSlug(String checklistSlug) {
		this.checklistSlug = checklistSlug;
	}
	public int getHasAttachedChecklist() {
		return hasAttachedChecklist;
	}
	public void setHasAttachedChecklist(int hasAttachedChecklist) {
		this.hasAttachedChecklist = hasAttachedChecklist;
	}

	@Override
	public String toString() {
		// Doubles print in Java's default form, so an unset position shows as 0.0.
		return "PatrolTag{" + "patrolId: " + patrolId + ", " + "tagId: " + tagId + ", " + "name: " + name + ", " + "time: " + time + ", " + "tolerance: " + tolerance + ", " + "gpsLat: " + gpsLat + ", " + "gpsLong: " + gpsLong + ", " + "order: " + order + ", " + "checklistSlug: " + checklistSlug + ", " + "hasAttachedChecklist: " + hasAttachedChecklist + "}";
	}
}
