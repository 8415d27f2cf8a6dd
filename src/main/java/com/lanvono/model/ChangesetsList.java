/*
 * Wraps a JSON list of Changeset objects under the property "changesets", named by the accessors
 * rather than the field; unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangesetsList {

	private List<Changeset> changesetList;

	public List<Changeset> getChangesets() {

		return changesetList;
	}

	public void setChangesets(List<Changeset> changesets) {

		changesetList = changesets;
	}

}
