/*
 * Uploads a local file as RoboSpice work, as the first step of attaching it to a message, and
 * returns the upload key from the JSON reply. PostMessageAttachmentRequest takes that key, so this
 * request has to finish before that one is built.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class PostMessageAttachmentFileRequest extends SpringAndroidSpiceRequest<String> {

    private String picturePath;
    private int messageId;
    private int projectId;
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;

    public PostMessageAttachmentFileRequest(String picturePath, int messageId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);
        // With no retry policy, RoboSpice does not upload again after a failure.
        this.setRetryPolicy(null);

        this.picturePath = picturePath;
        this.messageId = messageId;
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
        String result = HttpManager.postMessageAttachmentFile(picturePath, messageId, projectId, username, password, subdomain, ssl);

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
