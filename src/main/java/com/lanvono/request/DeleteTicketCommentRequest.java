package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class DeleteTicketCommentRequest  extends SpringAndroidSpiceRequest<String> {   
    private int commentId, ticketId, projectId;
    private String username, password, subdomain;
    private boolean ssl;


    public DeleteTicketCommentRequest(int comment_id, int ticket_id, 
            int project_id, String uname, String pwd, String sub, boolean ssl) {
        super(String.class);   
        setRetryPolicy(null);   
        commentId = comment_id;
        ticketId = ticket_id;
        projectId = project_id;
        username = uname;
        password = pwd;
        subdomain = sub;
        this.ssl = ssl;
    }   

    @Override
    public String loadDataFromNetwork() throws Exception {   
        HttpManager.deleteTicketComment(commentId, ticketId, projectId, username, password, subdomain, ssl);
        return null;   
    }   
}
