/*
 * Wraps a JSON list of Person objects under the property "people", named by the accessors; unknown
 * properties are skipped.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PeopleList {

	private List<Person> peopleList;

	public List<Person> getPeople() {

		return peopleList;
	}

	public void setPeople(List<Person> people) {

		peopleList = people;
	}
}
