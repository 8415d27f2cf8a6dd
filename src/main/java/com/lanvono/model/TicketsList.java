/*
 * Wraps a JSON list of Ticket objects under the property "tickets", named by the accessors;
 * unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketsList {

	private List<Ticket> ticketsList;

	public List<Ticket> getTickets() {

		return ticketsList;
	}

	public void setTickets(List<Ticket> tickets) {

		ticketsList = tickets;
	}

}
