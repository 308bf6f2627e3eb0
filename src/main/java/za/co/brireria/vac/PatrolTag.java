/*
 * Holds one patrol tag's ids, time, tolerance, order, name and checklist. Accessors box and unbox
 * the int fields.
 */
package za.co.brireria.vac;

class PatrolTag {

    /**
     * The "" default only holds until the constructor runs, because the constructor always assigns
     * whatever checklist it is passed, null included.
     */
    private String checklist = "";
    private int instance_id;
    private int tag_id;
    private int time;
    private int tolerance;
    private int order;
    private String name;

    public PatrolTag(int instance_id, int tag_id, int time, int tolerance, int order, String name, String checklist) {
        this.instance_id = instance_id;
        this.tag_id = tag_id;
        this.time = time;
        this.tolerance = tolerance;
        this.order = order;
        this.name = name;
        this.checklist = checklist;
    }

    Integer getInstanceID() { return this.instance_id; }
    /**
     * Every Integer setter unboxes into an int field, so passing null throws a
     * NullPointerException instead of storing null.
     */
    void setInstanceID(Integer i) { this.instance_id = i; }
    Integer getTagID() { return this.tag_id; }
    Integer getTime() { return this.time; }
    Integer getTolerance() { return this.tolerance; }
    Integer getOrder() { return this.order; }
    String getName() { return this.name; }
    String getChecklist() { return this.checklist; }
    void setTagID(Integer i) { this.tag_id = i; }
    void setTime(Integer i) { this.time = i; }
    void setTolerance(Integer i) { this.tolerance = i; }
    void setOrder(Integer i) { this.order = i; }
    void setName(String s) { this.name = s; }
    void setChecklist (String checklist) { this.checklist = checklist; }

}
