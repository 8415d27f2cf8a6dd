/*
 * Fetches the list of ticket reports, either for the account or for one project, as RoboSpice
 * work. It maps each id and title pair in the JSON array reply to a TicketReport inside a
 * TicketReportsList. The constructor only stores scope and credentials, and loadDataFromNetwork
 * makes the call and does the parsing.
 */
package com.lanvono.request;

import com.lanvono.model.TicketReport;
import com.lanvono.model.TicketReportsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTicketReportsRequest extends SpringAndroidSpiceRequest<TicketReportsList> {

    int projectId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    public GetTicketReportsRequest(int projectId, String username, String password, String subdomain, boolean ssl) {
        super(TicketReportsList.class);
        // With no retry policy, RoboSpice does not run a failed load again.
        this.setRetryPolicy(null);

        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }

    // START network request
    @Override
    public TicketReportsList loadDataFromNetwork() throws Exception {

        String result = "";
        // SEND request to server and GET response
        if (projectId == -1) {
            // The default projectId of -1 selects the account endpoint. Any other value, such as
            // 12, selects that project's reports.
            result = HttpManager.getAccountTicketReports(username, password, subdomain, ssl);
        } else {
            result = HttpManager.getProjectTicketReports(projectId, username, password, subdomain, ssl);
        }

        // Create new JSON array to read the response data
        final JSONArray jsonArray = new JSONArray(result);

        // Create returned object
        TicketReportsList ticketReportsList = new TicketReportsList();
        List<TicketReport> data = new ArrayList<TicketReport>(jsonArray.length());

        // Read ticket reports
        for (int i = 0; i < jsonArray.length(); i++) {

            // Create JSON object
            final JSONObject recordObject = jsonArray.getJSONObject(i);

            // Both keys are required. A record missing either one aborts the whole load with a
            // JSONException rather than being skipped.
            int id = recordObject.getInt("id");
            String title = recordObject.getString("title");

            TicketReport ticketReport = new TicketReport(id, title);

            data.add(ticketReport);
        }

        ticketReportsList.setTicketReports(data);

        return ticketReportsList;
    }
}
