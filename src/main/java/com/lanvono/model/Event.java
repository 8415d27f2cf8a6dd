/*
 * Holds one event record: what happened (event, summary), who did it (personId), when (createdAt),
 * and which record it concerns, given as recordId with recordType, plus parent, project, notebook
 * and repository ids. Jackson fills it through setters and skips unknown properties. The
 * twelve-argument constructor sets every field. Equality and hash code rest on id alone, so a
 * HashSet or HashMap treats two events with the same id as one entry, whatever their other fields
 * hold.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

	private String createdAt;
	private String event;
	private int id;
	private int notebookId;
	private int parentId;
	private String parentType;
	private int personId;
	private int projectId;
	private int recordId;
	private String recordType;
	private int repositoryId;
	private String summary;

	public Event() {
	}

	public Event(String createdAt, String event, int id, int notebookId, int parentId, String parentType, int personId,
			int projectId, int recordId, String recordType, int repositoryId, String summary) {

		setCreatedAt(createdAt);
		setEvent(event);
		setId(id);
		this.notebookId = notebookId;
		setParentId(parentId);
		setParentType(parentType);
		setPersonId(personId);
		setProjectId(projectId);
		setRecordId(recordId);
		setRecordType(recordType);
		setRepositoryId(repositoryId);
		setSummary(summary);

	}

	public String getCreatedAt() {

		return createdAt;
	}

	public void setCreatedAt(String createdAt) {

		this.createdAt = createdAt;
	}

	public String getEvent() {

		return event;
	}

	public void setEvent(String event) {

		this.event = event;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public int getNotebookId() {

		return notebookId;
	}

	public void setNotebookId(int notebookId) {

		this.notebookId = notebookId;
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

	public int getPersonId() {

		return personId;
	}

	public void setPersonId(int personId) {

		this.personId = personId;
	}

	public int getProjectId() {

		return projectId;
	}

	public void setProjectId(int projectId) {

		this.projectId = projectId;
	}

	public int getRecordId() {

		return recordId;
	}

	public void setRecordId(int recordId) {

		this.recordId = recordId;
	}

	public String getRecordType() {

		return recordType;
	}

	public void setRecordType(String recordType) {

		this.recordType = recordType;
	}

	public int getRepositoryId() {

		return repositoryId;
	}

	public void setRepositoryId(int repositoryId) {

		this.repositoryId = repositoryId;
	}

	public String getSummary() {

		return summary;
	}

	public void setSummary(String summary) {

		this.summary = summary;
	}

	/**
	 * Two events are equal when their ids match, even if every other field differs. A null or
	 * non-Event argument fails the instanceof test and gets false.
	 */
	@Override
	public boolean equals(Object object) {

		if (this == object) {
			return true;
		}

		if (!(object instanceof Event)) {
			return false;
		}

		return id == ((Event) object).id;
	}

	/**
	 * Returning id keeps hashCode consistent with equals, because equal ids give equal hashes. For
	 * example, events with id 42 and different summaries both hash to 42 and count as one key.
	 * Calling setId on an event while it sits in a hash set leaves it filed under its old hash.
	 */
	@Override
	public int hashCode() {

		return id;
	}

}
