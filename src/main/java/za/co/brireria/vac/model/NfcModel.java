/*
 * Plain data holder for one NFC tag record. Each field is read and written through its getter and
 * setter with no checks, and toString lists every field for logging. Fields left unset keep their
 * defaults: 0 for ints and null for strings.
 */
package za.co.brireria.vac.model;

/**
 * An NFC device or person tag from the nfc_device table.
 */
public class NfcModel {

	private int id;
	private int nfcTypeId;
	private String name;
	private String idNumber;
	private String notes;
	private String userPhoto;
	private String checklistSlug;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getNfcTypeId() {
		return nfcTypeId;
	}
	public void setNfcTypeId(int nfcTypeId) {
		this.nfcTypeId = nfcTypeId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdNumber() {
		return idNumber;
	}
	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getUserPhoto() {
		return userPhoto;
	}
	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}
	public String getChecklistSlug() {
		return checklistSlug;
	}
	public void setChecklistSlug(String checklistSlug) {
		this.checklistSlug = checklistSlug;
	}

	@Override
	public String toString() {
		// A null text field prints as the word null, because string concatenation turns a null
		// reference into "null".
		return "NfcModel{" + "id: " + id + ", " + "nfcTypeId: " + nfcTypeId + ", " + "name: " + name + ", " + "idNumber: " + idNumber + ", " + "notes: " + notes + ", " + "userPhoto: " + userPhoto + ", " + "checklistSlug: " + checklistSlug + "}";
	}
}
