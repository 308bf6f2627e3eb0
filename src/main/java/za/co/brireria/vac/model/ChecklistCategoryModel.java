/*
 * A mutable holder for one category row. Setters are unchecked, and toString lists id, deleted and
 * name.
 */
package za.co.brireria.vac.model;

/**
 * A checklist category, from the checklist_category table.
 */
public class ChecklistCategoryModel {

	private int id;
	/**
	 * deleted is stored as given, and no rows are filtered on it here.
	 */
	private int deleted;
	private String name;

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

	@Override
	public String toString() {
		return "ChecklistCategoryModel{" + "id: " + id + ", " + "deleted: " + deleted + ", " + "name: " + name + "}";
	}
}
