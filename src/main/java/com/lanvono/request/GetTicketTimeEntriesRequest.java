/*
 * Fetches the time entries logged on one ticket as RoboSpice work and maps the JSON array reply
 * into a TimeEntriesList. The constructor only stores the ids and credentials, and
 * loadDataFromNetwork makes the call and builds a new list on each run.
 */
package com.lanvono.request;

import com.lanvono.model.TimeEntriesList;
import com.lanvono.model.TimeEntry;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTicketTimeEntriesRequest extends SpringAndroidSpiceRequest<TimeEntriesList> {

    int ticketId = -1;
    int projectId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    public GetTicketTimeEntriesRequest(int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(TimeEntriesList.class);
        // With no retry policy, RoboSpice does not run a failed load again.
        this.setRetryPolicy(null);

        this.ticketId = ticketId;
        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }

    // START network request
    @Override
    public TimeEntriesList loadDataFromNetwork() throws Exception {

        // SEND request to server and GET response
        String result = HttpManager.getTicketTimeEntries(ticketId, projectId, username, password, subdomain, ssl);

        // Create new JSON array to read the response data
        JSONArray jsonArray = new JSONArray(result);

        // Create returned object
        TimeEntriesList timeEntriesList = new TimeEntriesList();
        // Sized to the entry count; an empty array gives an empty list, not null.
        List<TimeEntry> data = new ArrayList<TimeEntry>(jsonArray.length());

        // Read time entries
        for (int i = 0; i < jsonArray.length(); i++) {

            // Create JSON object
            final JSONObject recordObject = jsonArray.getJSONObject(i);

            // All five keys are required. One entry missing a key throws and discards every entry
            // already read.
            String date = recordObject.getString("date");
            String description = recordObject.getString("description");
            // Read as a double so that a fractional value such as 1.5 hours keeps its fraction.
            double hours = recordObject.getDouble("hours");
            int id = recordObject.getInt("id");
            int personId = recordObject.getInt("person_id");

            TimeEntry timeEntry = new TimeEntry(date, description, hours, id, personId);
            data.add(timeEntry);
        }

        timeEntriesList.setTimeEntries(data);

        return timeEntriesList;
    }
}
