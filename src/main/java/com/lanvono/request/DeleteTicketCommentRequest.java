/*
 * Deletes one comment on a ticket as a RoboSpice request: the constructor captures the ids and
 * credentials, and loadDataFromNetwork passes them to HttpManager when the spice service runs it.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class DeleteTicketCommentRequest  extends SpringAndroidSpiceRequest<String> {   
    private int commentId, ticketId, projectId;
    private String username, password, subdomain;
    private boolean ssl;


    public DeleteTicketCommentRequest(int commentId, int ticketId, 
            int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);   
        // With no retry policy, a failed delete is not repeated.
        setRetryPolicy(null);   
        this.commentId = commentId;
        this.ticketId = ticketId;
        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }   

    @Override
    public String loadDataFromNetwork() throws Exception {   
        HttpManager.deleteTicketComment(commentId, ticketId, projectId, username, password, subdomain, ssl);
        // The response carries no data, so listeners get null on success.
        return null;   
    }   
}
