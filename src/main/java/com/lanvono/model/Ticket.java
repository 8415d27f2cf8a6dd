/*
 * Holds one ticket record: title, description, status and resolution; who reported it and who it
 * is assigned to; the milestone, version, component and severity it is filed under; three custom
 * field value ids; and its attachments, comments and time entries as nested lists. Only a
 * no-argument constructor exists, so Jackson fills every value through the setters, skipping
 * unknown properties. References to other records are plain int ids, and unset ones stay 0.
 */
package com.lanvono.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket {

	/**
	 * assigneeId, componentId, milestoneId, severityId and versionId are ids only; turning them
	 * into names needs the matching records.
	 */
	private int assigneeId;
	private ArrayList<Attachment> attachments;
	private ArrayList<Comment> comments;
	private int componentId;
	private String createdAt;
	private String description;
	/**
	 * dueOn and the two timestamps are kept as the strings received; no parsing or range check
	 * happens here.
	 */
	private String dueOn;
	/**
	 * Each holds an int id for custom field 1, 2 or 3. It stays 0 when never set, which this class
	 * cannot tell apart from a real id of 0.
	 */
	private int field1ValueId;
	private int field2ValueId;
	private int field3ValueId;
	private int id;
	private int milestoneId;
	private int number;
	private int priority;
	private int projectId;
	private int reporterId;
	private String resolution;
	private int severityId;
	private String status;
	/**
	 * Like attachments and comments, null until set. The getters hand back the stored list itself,
	 * so a caller's edits change this ticket.
	 */
	private ArrayList<TimeEntry> timeEntries;
	private String title;
	private String updatedAt;
	private int versionId;

	public Ticket() {
	}

	public int getAssigneeId() {

		return assigneeId;
	}

	public void setAssigneeId(int assigneeId) {

		this.assigneeId = assigneeId;
	}

	public ArrayList<Attachment> getAttachments() {

		return attachments;
	}

	public void setAttachments(ArrayList<Attachment> attachments) {

		this.attachments = attachments;
	}

	public ArrayList<Comment> getComments() {

		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {

		this.comments = comments;
	}

	public int getComponentId() {

		return componentId;
	}

	public void setComponentId(int componentId) {

		this.componentId = componentId;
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

	public String getDueOn() {

		return dueOn;
	}

	public void setDueOn(String dueOn) {

		this.dueOn = dueOn;
	}

	public int getField1ValueId() {

		return field1ValueId;
	}

	public void setField1ValueId(int field1ValueId) {

		this.field1ValueId = field1ValueId;
	}

	public int getField2ValueId() {

		return field2ValueId;
	}

	public void setField2ValueId(int field2ValueId) {

		this.field2ValueId = field2ValueId;
	}

	public int getField3ValueId() {

		return field3ValueId;
	}

	public void setField3ValueId(int field3ValueId) {

		this.field3ValueId = field3ValueId;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public int getMilestoneId() {

		return milestoneId;
	}

	public void setMilestoneId(int milestoneId) {

		this.milestoneId = milestoneId;
	}

	public int getNumber() {

		return number;
	}

	public void setNumber(int number) {

		this.number = number;
	}

	public int getPriority() {

		return priority;
	}

	public void setPriority(int priority) {

		this.priority = priority;
	}

	public int getProjectId() {

		return projectId;
	}

	public void setProjectId(int projectId) {

		this.projectId = projectId;
	}

	public int getReporterId() {

		return reporterId;
	}

	public void setReporterId(int reporterId) {

		this.reporterId = reporterId;
	}

	public String getResolution() {

		return resolution;
	}

	public void setResolution(String resolution) {

		this.resolution = resolution;
	}

	public int getSeverityId() {

		return severityId;
	}

	public void setSeverityId(int severityId) {

		this.severityId = severityId;
	}

	public String getStatus() {

		return status;
	}

	public void setStatus(String status) {

		this.status = status;
	}

	public ArrayList<TimeEntry> getTimeEntries() {

		return timeEntries;
	}

	public void setTimeEntries(ArrayList<TimeEntry> timeEntries) {

		this.timeEntries = timeEntries;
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

	public int getVersionId() {

		return versionId;
	}

	public void setVersionId(int versionId) {

		this.versionId = versionId;
	}

}
