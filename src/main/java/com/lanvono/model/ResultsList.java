/*
 * Wraps a JSON list of Result objects under the property "results", named by the accessors;
 * unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultsList {

	private List<Result> resultsList;

	public List<Result> getResults() {

		return resultsList;
	}

	public void setResults(List<Result> results) {

		resultsList = results;
	}

}
