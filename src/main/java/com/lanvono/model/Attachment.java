/*
 * Holds one attachment record as read from JSON by Jackson, which fills it through the no-argument
 * constructor and the setters. The six-argument constructor builds the same record directly. Its
 * filename argument goes to the name field, and projectId is written straight to its field instead
 * of through its setter.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * ignoreUnknown lets a payload carry extra properties without failing the read; those values are
 * dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {

	private String contentType;
	private String createdAt;
	private int id;
	private String name;
	private int projectId;
	private int size;

	public Attachment() {
	}

	public Attachment(String contentType, String createdAt, int id, String filename, int projectId, int size) {

		setContentType(contentType);
		setCreatedAt(createdAt);
		setId(id);
		setName(filename);
		this.projectId = projectId;
		setSize(size);

	}

	public String getContentType() {

		return contentType;
	}

	public void setContentType(String contentType) {

		this.contentType = contentType;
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

	public String getName() {

		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public int getProjectId() {

		return projectId;
	}

	public void setProjectId(int projectId) {

		this.projectId = projectId;
	}

	public int getSize() {

		return size;
	}

	public void setSize(int size) {

		this.size = size;
	}

}
