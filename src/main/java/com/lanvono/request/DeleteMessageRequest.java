/*
 * Deletes one message of a project as a RoboSpice request, handing the stored ids and credentials
 * to HttpManager when the spice service executes it.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class DeleteMessageRequest  extends SpringAndroidSpiceRequest<String> {   
    private int messageId, projectId;
    private String username, password, subdomain;
    private boolean ssl;


    public DeleteMessageRequest(int messageId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);   
        // With no retry policy, a failure is reported once and not repeated.
        setRetryPolicy(null);   
        this.messageId = messageId;        
        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }   

    @Override
    public String loadDataFromNetwork() throws Exception {   
        HttpManager.deleteMessage(messageId, projectId, username, password, subdomain, ssl);
        // No body is parsed, so success is signalled by a null result.
        return null;   
    }   
}
