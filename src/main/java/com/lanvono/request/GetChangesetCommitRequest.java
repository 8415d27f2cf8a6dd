/*
 * Loads one commit by its revision string within a repository and maps the JSON object into a
 * Changeset. Unlike the id-based lookup, it takes the name and date from committer fields, falls
 * back to author fields, and sets no changeset id or author id.
 */
package com.lanvono.request;

import com.lanvono.model.Changeset;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class GetChangesetCommitRequest extends SpringAndroidSpiceRequest<Changeset> {
    String commit = null;
    int repositoryId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    
    public GetChangesetCommitRequest(String commit, int repositoryId, String username, String password, String subdomain, boolean ssl) {
        super(Changeset.class);   
        setRetryPolicy(null);
        this.commit = commit;
        this.repositoryId = repositoryId;     
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }   

    @Override   
    public Changeset loadDataFromNetwork() throws Exception {   
        String changeset = HttpManager.getChangesetCommit(commit, repositoryId, username, password, subdomain, ssl);
        JSONObject jsonObject = new JSONObject(changeset);
        // With a null fallback, optString yields null only when the key is absent, and that null
        // triggers the author fallback. If both keys are absent, the value stays null.
        String authorName = jsonObject.optString("committer", null);
        if(authorName==null) {
            authorName = jsonObject.optString("author", null);
        }
        String createdAt = jsonObject.optString("committer_date", null);
        if(createdAt==null) {
            createdAt = jsonObject.optString("author_date", null);
        }
        String message = jsonObject.getString("message");
        String revision = jsonObject.getString("commit");
        
        Changeset result = new Changeset();
        result.setAuthorName(authorName);
        result.setCreatedAt(createdAt);
        result.setMessage(message);
        // The repository id comes from the request, not the response. The message and commit keys
        // are required and throw when missing.
        result.setRepositoryId(repositoryId);
        result.setRevision(revision);
        return result;
    }

}
