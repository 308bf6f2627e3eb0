/*
 * Data holder for one question group identified by remoteSlug. The questions field holds the
 * group's questions as a single string and is not parsed here.
 */
package za.co.brireria.vac.model;

/**
 * A group of questions fetched by slug, from the question_group table.
 */
public class QuestionGroupModel {

	private int id;
	private String remoteSlug;
	private String name;
	private String questions;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getRemoteSlug() {
		return remoteSlug;
	}
	public void setRemoteSlug(String remoteSlug) {
		this.remoteSlug = remoteSlug;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getQuestions() {
		return questions;
	}
	public void setQuestions(String questions) {
		this.questions = questions;
	}

	@Override
	public String toString() {
		return "QuestionGroupModel{" + "id: " + id + ", " + "remoteSlug: " + remoteSlug + ", " + "name: " + name + ", " + "questions: " + questions + "}";
	}
}
