/*
 * A mutable holder for one group definition row. Setters store values unchecked, and toString
 * prints every field.
 */
package za.co.brireria.vac.model;

/**
 * A checklist group definition, from the checklist_group table.
 */
public class ChecklistGroupModel {

	private int id;
	private int deleted;
	private String name;
	private String slug;
	/**
	 * checklists is a string and checklistsTotal is a separate int; nothing here keeps the count
	 * in step with the string.
	 */
	private String checklists;
	private int checklistsTotal;
	/**
	 * Kept as a raw string and not parsed here.
	 */
	private String metaData;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getDeleted() {
		return deleted;
	}
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSlug() {
		return slug;
	}
	public void setSlug(String slug) {
		this.slug = slug;
	}
	public String getChecklists() {
		return checklists;
	}
	public void setChecklists(String checklists) {
		this.checklists = checklists;
	}
	public int getChecklistsTotal() {
		return checklistsTotal;
	}
	public void setChecklistsTotal(int checklistsTotal) {
		this.checklistsTotal = checklistsTotal;
	}
	public String getMetaData() {
		return metaData;
	}
	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	@Override
	public String toString() {
		return "ChecklistGroupModel{" + "id: " + id + ", " + "deleted: " + deleted + ", " + "name: " + name + ", " + "slug: " + slug + ", " + "checklists: " + checklists + ", " + "checklistsTotal: " + checklistsTotal + ", " + "metaData: " + metaData + "}";
	}
}
