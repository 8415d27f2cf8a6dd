/*
 * Fetches the changesets linked to one ticket as a RoboSpice request and turns the JSON array
 * returned by HttpManager into a ChangesetsList, one Changeset per element, in the server's order.
 * Credentials, subdomain and the ssl flag are captured at construction and passed through
 * unchanged.
 */
package com.lanvono.request;

import com.lanvono.model.Changeset;
import com.lanvono.model.ChangesetsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAssociatedChangesetsRequest extends SpringAndroidSpiceRequest<ChangesetsList> {
    /**
     * The only constructor always overwrites these -1 and null defaults.
     */
    int ticketId = -1;
    int projectId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    
    public GetAssociatedChangesetsRequest(int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(ChangesetsList.class);   
        // With no retry policy, a failed fetch is reported once rather than retried.
        setRetryPolicy(null);
        this.ticketId = ticketId;
        this.projectId = projectId;     
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }   

    @Override   
    public ChangesetsList loadDataFromNetwork() throws Exception {   
        String changesets = HttpManager.getAssociatedChangesets(ticketId, projectId, username, password, subdomain, ssl);
        // An empty array yields an empty list, not null. A body that is not a JSON array throws
        // JSONException and fails the request.
        JSONArray jsonArray = new JSONArray(changesets);
        ChangesetsList changesetsList = new ChangesetsList();
        List<Changeset> list = new ArrayList<Changeset>(jsonArray.length());
        for(int i=0; i<jsonArray.length(); i++) {
            JSONObject changesetJson = jsonArray.getJSONObject(i);
            // All six keys are required: getInt and getString throw if any is missing, so one
            // incomplete element fails the whole list.
            int author_id = changesetJson.getInt("author_id");
            String created_at = changesetJson.getString("created_at");
            int id = changesetJson.getInt("id");
            String message = changesetJson.getString("message");
            int repository_id = changesetJson.getInt("repository_id");
            String revision = changesetJson.getString("revision");
            
            Changeset changeset = new Changeset();
            changeset.setAuthorId(author_id);
            changeset.setCreatedAt(created_at);
            changeset.setId(id);
            changeset.setMessage(message);
            changeset.setRepositoryId(repository_id);
            changeset.setRevision(revision);
            list.add(changeset);
        }
        changesetsList.setChangesets(list);
        return changesetsList;
    }

}
