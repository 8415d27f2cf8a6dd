/*
 * Holds one changeset record: its author, message, repository and revision. Only a no-argument
 * constructor exists, so every value arrives through the setters, which is how Jackson fills it.
 * JSON properties that have no setter here are ignored instead of failing the read.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Changeset {

	private int authorId;
	private String authorName;
	/**
	 * Kept as the text received; nothing here parses or checks the timestamp.
	 */
	private String createdAt;
	private int id;
	private String message;
	private int repositoryId;
	private String revision;

	public Changeset() {
	}

	public int getAuthorId() {

		return authorId;
	}

	public void setAuthorId(int authorId) {

		this.authorId = authorId;
	}

	public String getAuthorName() {

		return authorName;
	}

	public void setAuthorName(String authorName) {

		this.authorName = authorName;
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

	public String getMessage() {

		return message;
	}

	public void setMessage(String message) {

		this.message = message;
	}

	public int getRepositoryId() {

		return repositoryId;
	}

	public void setRepositoryId(int repositoryId) {

		this.repositoryId = repositoryId;
	}

	public String getRevision() {

		return revision;
	}

	public void setRevision(String revision) {

		this.revision = revision;
	}

}
