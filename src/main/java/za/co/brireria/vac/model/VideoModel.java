/*
 * Data holder for one recorded video row. It pairs the video file with its subtitle file by file
 * name, and status and quality are free text that this class does not check.
 */
package za.co.brireria.vac.model;

/**
 * A recorded video waiting for upload, from the video table.
 */
public class VideoModel {

	private int id;
	private String filename;
	private String subtitleFilename;
	private String createdDate;
	private String quality;
	private String status;
	/**
	 * A long, unlike the int fields, so large counts such as milliseconds do not overflow; this
	 * class does not fix the unit.
	 */
	private long duration;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getSubtitleFilename() {
		return subtitleFilename;
	}
	public void setSubtitleFilename(String subtitleFilename) {
		this.subtitleFilename = subtitleFilename;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getQuality() {
		return quality;
	}
	public void setQuality(String quality) {
		this.quality = quality;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "VideoModel{" + "id: " + id + ", " + "filename: " + filename + ", " + "subtitleFilename: " + subtitleFilename + ", " + "createdDate: " + createdDate + ", " + "quality: " + quality + ", " + "status: " + status + ", " + "duration: " + duration + "}";
	}
}
