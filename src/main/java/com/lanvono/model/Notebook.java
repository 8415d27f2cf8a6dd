/*
 * Holds one notebook record: its id, owning project, title and creation time, kept as raw text.
 * Jackson fills it through the no-argument constructor and setters, ignoring unknown properties.
 * The four-argument constructor sets all four fields through the same setters.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Notebook {

	private String createdAt;
	private int id;
	private int projectId;
	private String title;

	public Notebook() {
	}

	public Notebook(String createdAt, int id, int projectId, String title) {

		setCreatedAt(createdAt);
		setId(id);
		setProjectId(projectId);
		setTitle(title);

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

}
