/*
 * Holds one page record: title, body, author, project, version number, and creation and update
 * times kept as raw text. Jackson fills every field through the setters, skipping unknown
 * properties.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Page {

	private int authorId;
	private String body;
	private String createdAt;
	private int id;
	private int projectId;
	private String title;
	private String updatedAt;
	private int version;

	public Page() {
	}

	/**
	 * Sets only creation time, id and title. authorId, projectId and version stay 0, and body and
	 * updatedAt stay null until set, so check those for null before use.
	 */
	public Page(String createdAt, int id, String title) {

		setCreatedAt(createdAt);
		setId(id);
		setTitle(title);

	}

	public int getAuthorId() {

		return authorId;
	}

	public void setAuthorId(int authorId) {

		this.authorId = authorId;
	}

	public String getBody() {

		return body;
	}

	public void setBody(String body) {

		this.body = body;
	}

	public String getCreatedAt() {

		return createdAt;
	}

	public void setCreatedAt(String createdAt) {

		this.createdAt = createdAt;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public int getProjectId() {

		return projectId;
	}

	public void setProjectId(int projectId) {

		this.projectId = projectId;
	}

	public String getTitle() {

		return title;
	}

	public void setTitle(String title) {

		this.title = title;
	}

	public String getUpdatedAt() {

		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {

		this.updatedAt = updatedAt;
	}

	public int getVersion() {

		return version;
	}

	public void setVersion(int version) {

		this.version = version;
	}

}
