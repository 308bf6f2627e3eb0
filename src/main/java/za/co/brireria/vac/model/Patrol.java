/*
 * Data holder for one patrol definition, read by PatrolManager when it raises and uploads
 * instances. The JSON text in options and patrolTags is stored as given and is not parsed here.
 * PatrolManager skips a patrol whose getId returns -1.
 */
package za.co.brireria.vac.model;

/**
 * A patrol definition from the patrol table; options and patrolTags hold the server's JSON text.
 */
public class Patrol {

	private int id;
	private String name;
	/**
	 * The value "unordered" makes PatrolManager read scans from patrol_instance_tag_unordered. Any
	 * other value, null included, selects patrol_instance_tag.
	 */
	private String patrolType;
	private String patrolTagType;
	private String options;
	private String patrolTags;
	private int tagCount;
	/**
	 * Treated as minutes: PatrolManager multiplies it by 60000 to get how long a schedule slot
	 * stays due. For example, 30 gives 1,800,000 ms, so a slot at 09:00 ends at 09:30.
	 */
	private int time;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPatrolType() {
		return patrolType;
	}
	public void setPatrolType(String patrolType) {
		this.patrolType = patrolType;
	}
	public String getPatrolTagType() {
		return patrolTagType;
	}
	public void setPatrolTagType(String patrolTagType) {
		this.patrolTagType = patrolTagType;
	}
	public String getOptions() {
		return options;
	}
	public void setOptions(String options) {
		this.options = options;
	}
	public String getPatrolTags() {
		return patrolTags;
	}
	public void setPatrolTags(String patrolTags) {
		this.patrolTags = patrolTags;
	}
	public int getTagCount() {
		return tagCount;
	}
	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "Patrol{" + "id: " + id + ", " + "name: " + name + ", " + "patrolType: " + patrolType + ", " + "patrolTagType: " + patrolTagType + ", " + "options: " + options + ", " + "patrolTags: " + patrolTags + ", " + "tagCount: " + tagCount + ", " + "time: " + time + "}";
	}
}
