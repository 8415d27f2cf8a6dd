/*
 * Holds one comment record: its author, body and creation time, and the record it belongs to,
 * named by parentId together with parentType. Jackson fills it through the no-argument constructor
 * and setters, ignoring unknown properties. The six-argument constructor takes body fourth, after
 * id, so callers passing arguments by position must follow that order rather than the field order.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {

	private int authorId;
	private String body;
	private String createdAt;
	private int id;
	/**
	 * parentId alone does not name the parent record; read it together with parentType.
	 */
	private int parentId;
	private String parentType;

	public Comment() {
	}

	public Comment(int authorId, String createdAt, int id, String body, int parentId, String parentType) {

		setAuthorId(authorId);
		setCreatedAt(createdAt);
		setId(id);
		setBody(body);
		this.parentId = parentId;
		this.parentType = parentType;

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

	public int getParentId() {

		return parentId;
	}

	public void setParentId(int parentId) {

		this.parentId = parentId;
	}

	public String getParentType() {

		return parentType;
	}

	public void setParentType(String parentType) {

		this.parentType = parentType;
	}

}
