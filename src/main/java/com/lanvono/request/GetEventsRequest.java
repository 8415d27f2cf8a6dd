/*
 * Loads an activity feed as a RoboSpice request and converts each JSON event into an Event. A
 * projectId of -1 selects the account-wide feed; any other value selects that project's feed.
 * Depending on record_type, extra ids are read from the nested record object so the event can
 * point at related items.
 */
package com.lanvono.request;

import com.lanvono.model.Event;
import com.lanvono.model.EventsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEventsRequest extends SpringAndroidSpiceRequest<EventsList> {
    /**
     * -1 is the marker that loadDataFromNetwork checks to choose the account-wide feed.
     */
    int projectId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    
    public GetEventsRequest(int projectId, String username, String password, String subdomain, boolean ssl) {
        super(EventsList.class);   
        setRetryPolicy(null);
        this.projectId = projectId;     
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }   

    @Override   
    public EventsList loadDataFromNetwork() throws Exception {   
        String events;
        if(projectId==-1) {
            events = HttpManager.getAccountActivity(username, password, subdomain, ssl);
        } else {
            events = HttpManager.getProjectActivity(projectId, username, password, subdomain, ssl);
        }
        // A response that is not a JSON array fails the request, and an empty array gives an empty
        // list.
        JSONArray jsonArray = new JSONArray(events);
        EventsList eventsList = new EventsList();
        List<Event> list = new ArrayList<Event>(jsonArray.length());
        for(int i=0; i<jsonArray.length(); i++) {
            JSONObject eventJson = jsonArray.getJSONObject(i);
            String created_at = eventJson.getString("created_at");
            String eventName = eventJson.getString("event");
            // id and person_id use optInt and become 0 when absent. The remaining top-level keys
            // are required and throw if missing.
            int event_id = eventJson.optInt("id");
            // These are the defaults for the record-specific fields. A record_type not matched
            // below leaves them at 0 and null.
            int notebook_id = 0;
            int parent_id = 0;
            String parent_type = null;
            int person_id = eventJson.optInt("person_id");
            int project_id = eventJson.getInt("project_id");
            int record_id = eventJson.getInt("record_id");
            String record_type = eventJson.getString("record_type");
            int repository_id = 0;
            String summary = eventJson.getString("summary");
            // A comment names its own parent. For example,
            // {"comment":{"parent_id":12,"parent_type":"Ticket"}} under record gives parent 12 of
            // type Ticket.
            if(record_type.equals("Comment")) {
                JSONObject comment = eventJson.getJSONObject("record");
                comment = comment.getJSONObject("comment");
                parent_id = comment.getInt("parent_id");
                parent_type = comment.getString("parent_type");
            } else if(record_type.equals("Changeset")) {
                JSONObject changeset = eventJson.getJSONObject("record");
                changeset = changeset.getJSONObject("changeset");
                repository_id = changeset.getInt("repository_id");
            } else if(record_type.equals("Page")) {
                JSONObject page = eventJson.getJSONObject("record");
                page = page.getJSONObject("page");
                notebook_id = page.getInt("notebook_id");
            } else if(record_type.equals("TimeEntry")) {
                JSONObject time_entry = eventJson.getJSONObject("record");
                time_entry = time_entry.getJSONObject("time_entry");
                parent_id = time_entry.getInt("ticket_id");
                // The time entry's ticket_id becomes the parent id, with the type fixed to Ticket.
                // {"time_entry":{"ticket_id":42}} yields parent 42 of type Ticket.
                parent_type = "Ticket";
            }
            Event event = new Event(created_at, eventName, event_id, notebook_id, 
                    parent_id, 
                    parent_type, 
                    person_id, project_id,
                    record_id, record_type, repository_id, summary);
            list.add(event);
        }
        eventsList.setEvents(list);
        return eventsList;
    }

}
