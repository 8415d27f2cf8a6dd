/*
 * Holds one message record with its title, description, author, project and timestamps. Its
 * attachments and comments arrive nested in the same JSON object as lists. Jackson fills
 * everything through setters, ignoring unknown properties. The five-argument constructor sets only
 * author, creation time, id, project and title, leaving description, updatedAt and both lists
 * null.
 */
package com.lanvono.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {

	/**
	 * Null until set, so callers iterating attachments or comments must handle a null list, not
	 * just an empty one.
	 */
	private ArrayList<Attachment> attachments;
	private int authorId;
	private ArrayList<Comment> comments;
	private String createdAt;
	private String description;
	private int id;
	private int projectId;
	private String title;
	private String updatedAt;

	public Message() {
	}

	public Message(int authorId, String createdAt, int id, int projectId, String title) {

		setAuthorId(authorId);
		setCreatedAt(createdAt);
		setId(id);
		setProjectId(projectId);
		setTitle(title);

	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this message.
	 */
	public ArrayList<Attachment> getAttachments() {

		return attachments;
	}

	public void setAttachments(ArrayList<Attachment> attachments) {

		this.attachments = attachments;
	}

	public int getAuthorId() {

		return authorId;
	}

	public void setAuthorId(int authorId) {

		this.authorId = authorId;
	}

	public ArrayList<Comment> getComments() {

		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {

		this.comments = comments;
	}

	public String getCreatedAt() {

		return createdAt;
	}

	public void setCreatedAt(String createdAt) {

		this.createdAt = createdAt;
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

}
