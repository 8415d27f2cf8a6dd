/*
 * Sends new text for an existing comment, identified by its comment, message and project ids, to
 * HttpManager.putMessageComment as RoboSpice work. No reply is read.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PutMessageCommentRequest extends SpringAndroidSpiceRequest<String> {

    /**
     * The comment's text, not a message object.
     */
    private String message;
    private int commentId;
    private int messageId;
    private int projectId;
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;

    public PutMessageCommentRequest(String message, int commentId, int messageId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);
        // With no retry policy, RoboSpice does not send the update again after a failure.
        this.setRetryPolicy(null);

        this.message = message;
        this.commentId = commentId;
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
        HttpManager.putMessageComment(message, commentId, messageId, projectId, username, password, subdomain, ssl);

        // Always null. Only an exception from HttpManager marks the request as failed.
        return null;
    }
}
