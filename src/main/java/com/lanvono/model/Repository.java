/*
 * Holds one repository's id and title. Jackson fills it through setters and skips unknown
 * properties, while the two-argument constructor sets both fields.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Repository {

	private int id;
	private String title;

	public Repository() {
	}

	public Repository(int id, String title) {

		this.id = id;
		setTitle(title);

	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public String getTitle() {

		return title;
	}

	public void setTitle(String title) {

		this.title = title;
	}

}
