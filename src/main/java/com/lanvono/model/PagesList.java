/*
 * Wraps a JSON list of Page objects under the property "pages"; unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PagesList {

	private List<Page> pagesList;

	public List<Page> getPages() {

		return pagesList;
	}

	public void setPages(List<Page> pages) {

		pagesList = pages;
	}

}
