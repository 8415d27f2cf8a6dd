/*
 * Holds one custom field value: fieldNumber says which numbered field of project projectId it
 * belongs to, and value is its text. Jackson fills it through the setters, ignoring unknown
 * properties. The four-argument constructor runs each argument through its setter.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFieldValue {

	private int fieldNumber;
	private int id;
	private int projectId;
	private String value;

	public CustomFieldValue() {
	}

	public CustomFieldValue(int fieldNumber, int id, int projectId, String value) {

		setFieldNumber(fieldNumber);
		setId(id);
		setProjectId(projectId);
		setValue(value);

	}

	public int getFieldNumber() {

		return fieldNumber;
	}

	public void setFieldNumber(int fieldNumber) {

		this.fieldNumber = fieldNumber;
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

	public String getValue() {

		return value;
	}

	public void setValue(String value) {

		this.value = value;
	}

}
