/*
 * Mutable record linking a checklist, by slug and remote id, to a container type, with local and
 * server status, recipients and an optional staff id.
 */
package za.co.brireria.vac.model;

public class AttachedChecklistModel {
	
	private String containerType;
	private int remoteId;
	private String checklistSlug;
	private String status; // Local Status (Pass/Fail/Pending Answers)
	private String remoteStatus; // Server Status (Success / Failed to upload etc.)
	private String sendTo; // Comma Separated values of contact users to send emails to.
	/**
	 * Stays 0 from the constructor when never set.
	 */
	private int staffId; // optional

	/**
	 * Starts remoteStatus and sendTo as empty strings and staffId as 0; containerType,
	 * checklistSlug and status remain null until set, and remoteId stays 0.
	 */
	public AttachedChecklistModel() {
		super();
		this.remoteStatus = "";
		this.sendTo = "";
		this.staffId = 0;
	}

	public String getContainerType() {
		return containerType;
	}
	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
	public int getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}
	public String getChecklistSlug() {
		return checklistSlug;
	}
	public void setChecklistSlug(String checklistSlug) {
		this.checklistSlug = checklistSlug;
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

	public String getSendTo() {
		return sendTo;
	}

	public void setSendTo(String sendTo) {
		this.sendTo = sendTo;
	}

	public int getStaffId() {
		return staffId;
	}

	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}

	/**
	 * Builds a space-separated one-line summary of every field but staffId; unset String fields
	 * print as null.
	 */
	@Override
	public String toString() {
	    String ret = "RemoteId: "+remoteId+" ";
	    ret += "ContainerType: "+this.containerType+" ";
	    ret += "ChecklistSlug: "+this.checklistSlug+" ";
	    ret += "status: "+this.status+" ";
	    ret += "remoteStatus: "+this.remoteStatus+" ";
	    ret += "sendTo: "+this.sendTo;
	    return ret;
	}
	
}
