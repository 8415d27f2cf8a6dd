/*
 * Holds one result item: its title, description, location, type and parentType, the project it
 * belongs to, and when it was last updated. Only a no-argument constructor exists, so every value
 * arrives through the setters as Jackson fills them, with unknown properties skipped.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {

	private String description;
	private int id;
	private String location;
	private String parentType;
	private int projectId;
	private String title;
	/**
	 * Free text; nothing in this class restricts which values type or parentType may take.
	 */
	private String type;
	private String updatedAt;

	public Result() {
	}

	public String getDescription() {

		return description;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public String getLocation() {

		return location;
	}

	public void setLocation(String location) {

		this.location = location;
	}

	public String getParentType() {

		return parentType;
	}

	public void setParentType(String parentType) {

		this.parentType = parentType;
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

	public String getType() {

		return type;
	}

	public void setType(String type) {

		this.type = type;
	}

	public String getUpdatedAt() {

		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {

		this.updatedAt = updatedAt;
	}

}
