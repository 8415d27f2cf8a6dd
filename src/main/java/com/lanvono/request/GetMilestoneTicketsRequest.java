/*
 * Loads the tickets of one milestone within a project and maps the JSON array reply into a
 * TicketsList. RoboSpice calls loadDataFromNetwork, which makes one HttpManager call with the
 * stored ids and credentials. It then builds a Ticket for each element through its setters.
 */
package com.lanvono.request;

import com.lanvono.model.Ticket;
import com.lanvono.model.TicketsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMilestoneTicketsRequest extends SpringAndroidSpiceRequest < TicketsList > {
	int milestoneId = -1;
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetMilestoneTicketsRequest(final int milestoneId, final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(TicketsList.class);
		// There is no retry policy, so a failed load is not repeated.
		setRetryPolicy(null);
		this.milestoneId = milestoneId;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public TicketsList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getProjectMilestoneTickets(this.milestoneId, this.projectId, this.username, this.password, this.subdomain, this.ssl);
		JSONArray responseArray = new JSONArray(response);
		TicketsList ticketsList = new TicketsList();
		List < Ticket > tickets = new ArrayList < Ticket >(responseArray.length());
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject responseObject = responseArray.getJSONObject(i);
			// optInt returns 0 when assignee_id is absent or not a number, so an unassigned ticket
			// does not fail the parse. The other keys use get methods and throw if they are
			// missing.
			int assigneeId = responseObject.optInt("assignee_id");
			int id = responseObject.getInt("id");
			int number = responseObject.getInt("number");
			// This local hides the field, so the project id stored on each ticket comes from the
			// JSON element.
			int projectId = responseObject.getInt("project_id");
			// The ticket title is read from the summary key.
			String title = responseObject.getString("summary");
			Ticket ticket = new Ticket();
			ticket.setAssigneeId(assigneeId);
			ticket.setId(id);
			ticket.setNumber(number);
			ticket.setProjectId(projectId);
			ticket.setTitle(title);
			tickets.add(ticket);
		}
		ticketsList.setTickets(tickets);
		return ticketsList;
	}
}
