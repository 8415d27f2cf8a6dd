/*
 * Wraps a JSON list of Milestone objects under the property "milestones", named by the accessors;
 * unknown properties are skipped.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MilestonesList {

	private List<Milestone> milestonesList;

	public List<Milestone> getMilestones() {

		return milestonesList;
	}

	public void setMilestones(List<Milestone> milestones) {

		milestonesList = milestones;
	}

}
