/*
 * Wraps a JSON list of Event objects under the property "events", taken from the accessor names;
 * unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventsList {

	private List<Event> eventsList;

	public List<Event> getEvents() {

		return eventsList;
	}

	public void setEvents(List<Event> events) {

		eventsList = events;
	}

}
