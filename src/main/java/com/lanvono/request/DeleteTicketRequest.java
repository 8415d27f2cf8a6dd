package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class DeleteTicketRequest  extends SpringAndroidSpiceRequest<String> {   
    private int ticketId, projectId;
    private String username, password, subdomain;
    private boolean ssl;


    public DeleteTicketRequest(int ticket_id, 
            int project_id, String uname, String pwd, String sub, boolean ssl) {
        super(String.class);   
        setRetryPolicy(null);   
        ticketId = ticket_id;
        projectId = project_id;
        username = uname;
        password = pwd;
        subdomain = sub;
        this.ssl = ssl;
    }   

    @Override
    public String loadDataFromNetwork() throws Exception {   
        HttpManager.deleteTicket(ticketId, projectId, username, password, subdomain, ssl);
        return null;   
    }   
}
