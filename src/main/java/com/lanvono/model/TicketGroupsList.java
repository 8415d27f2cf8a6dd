/*
 * Wraps a JSON list of TicketGroup objects, each a title with its tickets, under the property
 * "ticketGroups"; unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketGroupsList {

	private List<TicketGroup> ticketGroupsList;

	public List<TicketGroup> getTicketGroups() {

		return ticketGroupsList;
	}

	public void setTicketGroups(List<TicketGroup> ticketGroupsList) {

		this.ticketGroupsList = ticketGroupsList;
	}

}
