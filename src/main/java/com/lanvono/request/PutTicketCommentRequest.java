package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Request for updating a comment of a ticket. See {@link com.lanvono.utility.HttpManager} for more info.
 */
public class PutTicketCommentRequest extends SpringAndroidSpiceRequest<String> {

    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;
    private String message;
    private int commentId;
    private int ticketId;
    private int projectId;

    /**
     * Public constructor.
     *
     * @param message text of comment (body)
     * @param commentId id of comment to edit
     * @param ticketId id of ticket to edit
     * @param projectId id of project to edit
     * @param username lanvono username
     * @param password lanvono password
     * @param subdomain lanvono subdomain
     * @param ssl use SSL or standard protocol
     */
    public PutTicketCommentRequest(String message, int commentId, int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);
        // The type parameter only satisfies RoboSpice; this request never delivers a body and
        // always returns null.
        setRetryPolicy(null);

        this.message = message;
        this.commentId = commentId;
        this.ticketId = ticketId;
        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }

    /**
     * Network call is executed here.
     *
     * @return null
     * @throws Exception
     */
    @Override
    public String loadDataFromNetwork() throws Exception {
        // Any exception thrown here reaches the listener's onRequestFailure. Success returns null,
        // so listeners can only use the success or failure outcome.
        HttpManager.putTicketComment(message, commentId, ticketId, projectId, username, password, subdomain, ssl);
        return null;
    }
}
