/*
 * Pairs a title with the tickets listed under it, read from the JSON properties "title" and
 * "tickets"; unknown properties are skipped, and a missing list stays null.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketGroup {

	private List<Ticket> ticketsList;
	private String title;

	public List<Ticket> getTickets() {

		return ticketsList;
	}

	public void setTickets(List<Ticket> tickets) {

		ticketsList = tickets;
	}

	public String getTitle() {

		return title;
	}

	public void setTitle(String title) {

		this.title = title;
	}

}
