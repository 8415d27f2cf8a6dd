/*
 * Loads a single changeset by numeric id within a repository and copies its JSON fields into a new
 * Changeset.
 */
package com.lanvono.request;

import com.lanvono.model.Changeset;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class GetChangesetRequest extends SpringAndroidSpiceRequest<Changeset> {
    int changesetId = -1;
    int repositoryId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    
    public GetChangesetRequest(int changesetId, int repositoryId, String username, String password, String subdomain, boolean ssl) {
        super(Changeset.class);   
        // With no retry policy, a failed lookup is reported once rather than retried.
        setRetryPolicy(null);
        this.changesetId = changesetId;
        this.repositoryId = repositoryId;     
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }   

    @Override   
    public Changeset loadDataFromNetwork() throws Exception {   
        String changeset = HttpManager.getChangeset(changesetId, repositoryId, username, password, subdomain, ssl);
        JSONObject jsonObject = new JSONObject(changeset);
        // optInt returns 0 when author_id is absent or not a number, so a changeset with no known
        // author still loads with author id 0. Every other field is mandatory, and a missing one
        // throws JSONException.
        int authorId = jsonObject.optInt("author_id");
        String createdAt = jsonObject.getString("created_at");
        int id = jsonObject.getInt("id");
        String message = jsonObject.getString("message");
        // The repository id is taken from the response body, not from the repositoryId passed in,
        // so the result reflects what the server returned.
        int reposId = jsonObject.getInt("repository_id");
        String revision = jsonObject.getString("revision");
        
        Changeset result = new Changeset();
        result.setAuthorId(authorId);
        result.setCreatedAt(createdAt);
        result.setId(id);
        result.setMessage(message);
        result.setRepositoryId(reposId);
        result.setRevision(revision);
        return result;
    }

}
