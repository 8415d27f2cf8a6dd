/*
 * Uploads a local file as RoboSpice work, as the first step of attaching it to a ticket, and
 * returns the upload key from the JSON reply. PostTicketAttachmentRequest takes that key, so this
 * request has to finish before that one is built.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class PostTicketAttachmentFileRequest extends SpringAndroidSpiceRequest<String> {

    private String picturePath;
    private int ticketId;
    private int projectId;
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;

    public PostTicketAttachmentFileRequest(String picturePath, int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);
        // With no retry policy, RoboSpice does not upload again after a failure.
        this.setRetryPolicy(null);

        this.picturePath = picturePath;
        this.ticketId = ticketId;
        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }

    // START network request
    @Override
    public String loadDataFromNetwork() throws Exception {

        // SEND request to server and GET response
        String result = HttpManager.postTicketAttachmentFile(picturePath, ticketId, projectId, username, password, subdomain, ssl);

        // Create new JSON object to read the response data
        JSONObject jsonObject = new JSONObject(result);
        // The key sits inside an upload object, shaped like {"upload":{"key":...}}. A reply
        // missing either level throws JSONException, so no key is returned.
        jsonObject = jsonObject.getJSONObject("upload");

        // Read upload key
        String uploadKey = jsonObject.getString("key");

        return uploadKey;
    }
}
