/*
 * Holds one version's id, name and project id. name has a getter but no setter, so in this class
 * the three-argument constructor is the only place that sets it.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Version {

	private int id;
	private String name;
	private int projectId;

	public Version() {
	}

	public Version(int id, String name, int projectId) {

		setId(id);
		this.name = name;
		setProjectId(projectId);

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

	public int getProjectId() {

		return projectId;
	}

	public void setProjectId(int projectId) {

		this.projectId = projectId;
	}

}
