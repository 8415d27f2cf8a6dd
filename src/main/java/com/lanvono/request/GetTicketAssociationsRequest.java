/*
 * Fetches the associations of one ticket in a project and maps the JSON array reply into a
 * TicketAssociationsList. loadDataFromNetwork makes a single HttpManager call with the ticket id,
 * project id and credentials. It then fills a TicketAssociation for each element through its
 * setters: its own id, the relationship string and the two linked ticket ids.
 */
package com.lanvono.request;

import com.lanvono.model.TicketAssociation;
import com.lanvono.model.TicketAssociationsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTicketAssociationsRequest extends SpringAndroidSpiceRequest < TicketAssociationsList > {
	int ticketId = -1;
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetTicketAssociationsRequest(final int ticketId, final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(TicketAssociationsList.class);
		// A null retry policy means a failure is reported after one attempt.
		setRetryPolicy(null);
		this.ticketId = ticketId;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public TicketAssociationsList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getTicketAssociations(this.ticketId, this.projectId, this.username, this.password, this.subdomain, this.ssl);
		// A reply that is not an array throws JSONException; an empty array gives an empty list.
		JSONArray responseArray = new JSONArray(response);
		TicketAssociationsList ticketAssociationsList = new TicketAssociationsList();
		List < TicketAssociation > ticketAssociations = new ArrayList < TicketAssociation >(responseArray.length());
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject responseObject = responseArray.getJSONObject(i);
			int id = responseObject.getInt("id");
			String relationship = responseObject.getString("relationship");
			// Both ticket ids are copied as given; the code does not check which of them equals
			// ticketId.
			int ticket1Id = responseObject.getInt("ticket1_id");
			int ticket2Id = responseObject.getInt("ticket2_id");
			TicketAssociation ticketAssociation = new TicketAssociation();
			ticketAssociation.setId(id);
			ticketAssociation.setRelationship(relationship);
			ticketAssociation.setTicket1Id(ticket1Id);
			ticketAssociation.setTicket2Id(ticket2Id);
			ticketAssociations.add(ticketAssociation);
		}
		ticketAssociationsList.setTicketAssociations(ticketAssociations);
		return ticketAssociationsList;
	}
}
