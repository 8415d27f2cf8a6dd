/*
 * Wraps a JSON list of TicketAssociation objects under the property "ticketAssociations", named by
 * the accessors rather than the field; unknown properties are skipped.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketAssociationsList {

	private List<TicketAssociation> ticketAssociationList;

	public List<TicketAssociation> getTicketAssociations() {

		return ticketAssociationList;
	}

	public void setTicketAssociations(List<TicketAssociation> ticketAssociationList) {

		this.ticketAssociationList = ticketAssociationList;
	}

}
