package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class DeleteMessageCommentRequest  extends SpringAndroidSpiceRequest<String> {   
    private int commentId, messageId, projectId;
    private String username, password, subdomain;
    private boolean ssl;


    public DeleteMessageCommentRequest(int comment_id, int message_id, 
            int project_id, String uname, String pwd, String sub, boolean ssl) {
        super(String.class);   
        setRetryPolicy(null);   
        commentId = comment_id;
        messageId = message_id;
        projectId = project_id;
        username = uname;
        password = pwd;
        subdomain = sub;
        this.ssl = ssl;
    }   

    @Override
    public String loadDataFromNetwork() throws Exception {   
        HttpManager.deleteMessageComment(commentId, messageId, projectId, username, password, subdomain, ssl);
        return null;   
    }   
}
