/*
 * Posts comment text on one ticket of a project as RoboSpice work. It hands the whole call to
 * HttpManager and does not read any reply.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostTicketCommentRequest extends SpringAndroidSpiceRequest<String> {

    private String text;
    private int ticketId;
    private int projectId;
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;

    public PostTicketCommentRequest(String text, int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);
        // With no retry policy, RoboSpice does not post again after a failure, so a comment is not
        // sent twice by a retry.
        this.setRetryPolicy(null);

        this.text = text;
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

        // SEND request to server
        HttpManager.postTicketComment(text, ticketId, projectId, username, password, subdomain, ssl);

        // Always null. Only an exception from HttpManager marks the request as failed.
        return null;
    }
}
