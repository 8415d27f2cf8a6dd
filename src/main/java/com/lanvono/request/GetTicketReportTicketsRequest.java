/*
 * Fetches the tickets of one ticket report as RoboSpice work and turns the JSON reply into a
 * TicketGroupsList, where each group has a title and its own list of tickets. The constructor only
 * stores the report id, the scope and the credentials. When RoboSpice runs loadDataFromNetwork, it
 * picks the account-wide or the project endpoint, makes the call, and parses the reply into new
 * objects each time.
 */
package com.lanvono.request;

import com.lanvono.model.Ticket;
import com.lanvono.model.TicketGroup;
import com.lanvono.model.TicketGroupsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTicketReportTicketsRequest extends SpringAndroidSpiceRequest<TicketGroupsList> {

    /**
     * Both ids default to -1. For projectId, -1 means no project, and loadDataFromNetwork then
     * uses the account-wide endpoint.
     */
    int reportId = -1;
    int projectId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    public GetTicketReportTicketsRequest(int ticketReportId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(TicketGroupsList.class);
        // With a null retry policy, RoboSpice does not attempt a failed load again.
        this.setRetryPolicy(null);

        this.reportId = ticketReportId;
        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }

    // START network request
    @Override
    public TicketGroupsList loadDataFromNetwork() throws Exception {

        String result = "";
        // SEND request to server and GET response
        if (projectId == -1) {
            result = HttpManager.getAccountTicketReportTickets(reportId, username, password, subdomain, ssl);
        } else {
            result = HttpManager.getProjectTicketReportTickets(reportId, projectId, username, password, subdomain, ssl);
        }

        // Create new JSON object to read the response data
        JSONObject jsonObject = new JSONObject(result);

        // Create JSON array
        final JSONArray groupsArray = jsonObject.getJSONArray("groups");

        // Create returned object
        TicketGroupsList ticketGroupsList = new TicketGroupsList();
        // Sized to the group count. A reply without a groups key has already thrown a
        // JSONException, and an empty array gives an empty list.
        List<TicketGroup> data = new ArrayList<TicketGroup>(groupsArray.length());

        // Read ticket groups
        for (int index = 0; index < groupsArray.length(); index++) {

            // Create JSON object
            final JSONObject jsonGroupObject = groupsArray.getJSONObject(index);
            final String groupTitle = jsonGroupObject.getString("title");
            TicketGroup ticketGroup = new TicketGroup();
            ticketGroup.setTitle(groupTitle);
            // The group is added before its tickets are read. If any ticket fails to parse, the
            // whole load throws, so no half-filled group reaches the caller.
            data.add(ticketGroup);

            final JSONArray ticketsArray = jsonGroupObject.getJSONArray("tickets");

            List<Ticket> tickets = new ArrayList<Ticket>(ticketsArray.length());
            // Create ticket array
            for (int i = 0; i < ticketsArray.length(); i++) {
                // Create JSON object
                final JSONObject recordObject = ticketsArray.getJSONObject(i);

                // optInt gives 0 when assignee_id is absent or not a number. The id, number,
                // project_id and summary keys are required, and a missing one throws.
                int assigneeId = recordObject.optInt("assignee_id");
                int id = recordObject.getInt("id");
                int number = recordObject.getInt("number");
                // Each ticket's project comes from its own record, not from the request field,
                // which is -1 for account-wide reports.
                int ticketProjectId = recordObject.getInt("project_id");
                String summary = recordObject.getString("summary");

                Ticket ticket = new Ticket();
                ticket.setAssigneeId(assigneeId);
                ticket.setId(id);
                ticket.setNumber(number);
                ticket.setProjectId(ticketProjectId);
                ticket.setTitle(summary);
                tickets.add(ticket);
            }
            ticketGroup.setTickets(tickets);
        }

        ticketGroupsList.setTicketGroups(data);

        return ticketGroupsList;
    }
}
