/*
 * Holds one time entry: the person who logged it, the date, a description and the hours spent.
 * Jackson fills it through setters, skipping unknown properties, and the five-argument constructor
 * sets every field.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeEntry {

	private String date;
	private String description;
	/**
	 * A double, so fractional hours such as 1.5 are kept; no lower or upper bound is checked.
	 */
	private double hours;
	private int id;
	private int personId;

	public TimeEntry() {
	}

	public TimeEntry(String date, String description, double hours, int id, int personId) {

		setDate(date);
		setDescription(description);
		setHours(hours);
		setId(id);
		setPersonId(personId);

	}

	public String getDate() {

		return date;
	}

	public void setDate(String date) {

		this.date = date;
	}

	public String getDescription() {

		return description;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public double getHours() {

		return hours;
	}

	public void setHours(double hours) {

		this.hours = hours;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public int getPersonId() {

		return personId;
	}

	public void setPersonId(int personId) {

		this.personId = personId;
	}

}
