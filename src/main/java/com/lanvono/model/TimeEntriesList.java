/*
 * Wraps a JSON list of TimeEntry objects under the property "timeEntries", named by the accessors;
 * unknown properties are skipped.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeEntriesList {

	private List<TimeEntry> timeEntriesList;

	public List<TimeEntry> getTimeEntries() {

		return timeEntriesList;
	}

	public void setTimeEntries(List<TimeEntry> timeEntries) {

		timeEntriesList = timeEntries;
	}

}
