/*
 * Links two tickets by id, ticket1Id and ticket2Id, with a relationship string naming how they
 * relate. Nothing here checks that the ids differ or puts them in any order. Jackson fills it
 * through setters and skips unknown properties.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketAssociation {

	private int id;
	private String relationship;
	private int ticket1Id;
	private int ticket2Id;

	public TicketAssociation() {
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public String getRelationship() {

		return relationship;
	}

	public void setRelationship(String relationship) {

		this.relationship = relationship;
	}

	public int getTicket1Id() {

		return ticket1Id;
	}

	public void setTicket1Id(int ticket1Id) {

		this.ticket1Id = ticket1Id;
	}

	public int getTicket2Id() {

		return ticket2Id;
	}

	public void setTicket2Id(int ticket2Id) {

		this.ticket2Id = ticket2Id;
	}

}
