/*
 * Posts comment text on one message of a project as RoboSpice work. It hands the whole call to
 * HttpManager and does not read any reply.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostMessageCommentRequest extends SpringAndroidSpiceRequest<String> {

    private String text;
    private int messageId;
    private int projectId;
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;

    public PostMessageCommentRequest(String text, int messageId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);
        // With no retry policy, RoboSpice does not post again after a failure, so a comment is not
        // sent twice by a retry.
        this.setRetryPolicy(null);

        this.text = text;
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

        // SEND request to server
        HttpManager.postMessageComment(text, messageId, projectId, username, password, subdomain, ssl);

        // Always null. Only an exception from HttpManager marks the request as failed.
        return null;
    }
}
