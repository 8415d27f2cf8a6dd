package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class DeleteMessageRequest  extends SpringAndroidSpiceRequest<String> {   
    private int messageId, projectId;
    private String username, password, subdomain;
    private boolean ssl;


    public DeleteMessageRequest(int mess_id, int project_id, String uname, String pwd, String sub, boolean ssl) {
        super(String.class);   
        setRetryPolicy(null);   
        messageId = mess_id;        
        projectId = project_id;
        username = uname;
        password = pwd;
        subdomain = sub;
        this.ssl = ssl;
    }   

    @Override
    public String loadDataFromNetwork() throws Exception {   
        HttpManager.deleteMessage(messageId, projectId, username, password, subdomain, ssl);
        return null;   
    }   
}
