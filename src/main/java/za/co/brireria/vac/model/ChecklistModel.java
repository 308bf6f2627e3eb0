/*
 * Mutable bean describing a checklist: identity (id, slug, name, deleted), its questions text and
 * count, type and category ids, restart settings, a printable setting, email recipient settings
 * and free-form metadata. No method validates or derives anything. Each setter stores its argument
 * as given, and toString renders the state as text.
 */
package za.co.brireria.vac.model;

public class ChecklistModel {
	/**
	 * Starts at -1 rather than Java's default 0, so an instance whose id was never set reads -1,
	 * not 0.
	 */
	private int id = -1;
	private int deleted;
	private String name;
	private String slug;
	/**
	 * Held as one String; numQuestions is set separately and nothing here keeps the two in step.
	 */
	private String questions;
	private int checklistTypeId;
	private int numQuestions;
	private int autoRestart;
	private int autoRestartOffset;
	private int devicePrintable;
	// Email details
	private int manualRecipients;
	/**
	 * Stored as a single String; this class does not split or check it.
	 */
	private String emailCSV;
	private int chooseRecipients;
	private String optionalRecipients;
	private int OIGetLocalityID;
	private String metaData;
	/**
	 * Explicitly 0, matching the int default, so an unset category reads 0.
	 */
	private int categoryID = 0;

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
	public String getQuestions() {
		return questions;
	}
	public void setQuestions(String questions) {
		this.questions = questions;
	}
	public int getChecklistTypeId() {
		return checklistTypeId;
	}
	public void setChecklistTypeId(int checklistTypeId) {
		this.checklistTypeId = checklistTypeId;
	}
	public int getNumQuestions() {
		return numQuestions;
	}
	public void setNumQuestions(int numQuestions) {
		this.numQuestions = numQuestions;
	}
	public int getAutoRestart() {
		return autoRestart;
	}
	public void setAutoRestart(int autoRestart) {
		this.autoRestart = autoRestart;
	}

	public int getAutoRestartOffset() {
		return autoRestartOffset;
	}

	public void setAutoRestartOffset(int autoRestartOffset) {
		this.autoRestartOffset = autoRestartOffset;
	}

	public int getDevicePrintable() {
		return devicePrintable;
	}

	public void setDevicePrintable(int devicePrintable) {
		this.devicePrintable = devicePrintable;
	}

	public int getManualRecipients() {
		return manualRecipients;
	}

	public void setManualRecipients(int manualRecipients) {
		this.manualRecipients = manualRecipients;
	}

	public int getChooseRecipients() {
		return chooseRecipients;
	}

	public void setChooseRecipients(int chooseRecipients) {
		this.chooseRecipients = chooseRecipients;
	}

	public int getOIGetLocalityID() {
		return OIGetLocalityID;
	}

	public void setOIGetLocalityID(int OIGetLocalityID) {
		this.OIGetLocalityID = OIGetLocalityID;
	}

	public String getOptionalRecipients() {
		return optionalRecipients;
	}

	public void setOptionalRecipients(String optionalRecipients) {
		this.optionalRecipients = optionalRecipients;
	}

	public String getEmailCSV() {
		return emailCSV;
	}

	public void setEmailCSV(String emailCSV) {
		this.emailCSV = emailCSV;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public int getCategoryID() {
		return categoryID;
	}
	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}
	/**
	 * Lists fields in its own order, not declaration order, with devicePrintable near the end and
	 * categoryID left out. Null strings print as null, so a fresh instance's output starts "ID: -1
	 * Deleted: 0 Name: null".
	 */
	@Override
	public String toString() {
        String ret = "ID: " + id + " ";
        ret += "Deleted: " + deleted + " ";
        ret += "Name: " + name + " ";
        ret += "Slug: " + slug + " ";
        ret += "Questions: " + questions + " ";
        ret += "TypeId: " + checklistTypeId + " ";
        ret += "Num Qs: " + numQuestions + " ";
        ret += "AutoRestart: " + autoRestart + " ";
        ret += "Offset: " + autoRestartOffset + " ";
        ret += "manualRecipients: " + manualRecipients + " ";
        ret += "emailCSV: " + emailCSV + " ";
        ret += "chooseRecipients: " + chooseRecipients + " ";
        ret += "optionalRecipients: " + optionalRecipients + " ";
        ret += "OIGetLocalityID: " + OIGetLocalityID + " ";
        ret += "devicePrintable: " + devicePrintable + " ";
        ret += "Meta data: " + metaData;

        return ret;
    }
}
