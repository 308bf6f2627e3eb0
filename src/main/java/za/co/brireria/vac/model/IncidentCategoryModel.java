/*
 * A mutable holder that pairs a category name and id with a checklist slug and a locality id.
 * Setters store values unchecked, and toString prints all four fields.
 */
package za.co.brireria.vac.model;

/**
 * An incident category from the incident_category table.
 */
public class IncidentCategoryModel {

	private String category;
	private int categoryId;
	/**
	 * Links the category to a checklist by slug; nothing here checks that the checklist exists.
	 */
	private String checklistSlug;
	/**
	 * IncidentModel keeps its own localityID; nothing here ties the two together.
	 */
	private int OILocalityID;

	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public int getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	public String getChecklistSlug() {
		return checklistSlug;
	}
	public void setChecklistSlug(String checklistSlug) {
		this.checklistSlug = checklistSlug;
	}
	public int getOILocalityID() {
		return OILocalityID;
	}
	public void setOILocalityID(int OILocalityID) {
		this.OILocalityID = OILocalityID;
	}

	@Override
	public String toString() {
		return "IncidentCategoryModel{" + "category: " + category + ", " + "categoryId: " + categoryId + ", " + "checklistSlug: " + checklistSlug + ", " + "OILocalityID: " + OILocalityID + "}";
	}
}
