/*
 * Wraps a JSON list of Notebook objects under the property "notebooks", named by the accessors;
 * unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotebooksList {

	private List<Notebook> notebooksList;

	public List<Notebook> getNotebooks() {

		return notebooksList;
	}

	public void setNotebooks(List<Notebook> notebooks) {

		notebooksList = notebooks;
	}

}
