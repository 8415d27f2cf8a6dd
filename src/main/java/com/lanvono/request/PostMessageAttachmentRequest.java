/*
 * Second step of attaching a file to a message. It passes the upload key from
 * PostMessageAttachmentFileRequest, with a file name and the message and project ids, to
 * HttpManager as RoboSpice work. The String result type only satisfies RoboSpice; no reply is
 * read.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostMessageAttachmentRequest extends SpringAndroidSpiceRequest<String> {

    // Upload key returned by the previous file upload
    private String uploadKey;
    private String filename;
    private int messageId;
    private int projectId;
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;

    public PostMessageAttachmentRequest(String uploadKey, String filename, int messageId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(String.class);
        // With no retry policy, RoboSpice does not send again after a failure.
        this.setRetryPolicy(null);

        this.uploadKey = uploadKey;
        this.filename = filename;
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
        HttpManager.postMessageAttachment(uploadKey, filename, messageId, projectId, username, password, subdomain, ssl);

        // Always null. The listener gets null on success, and only an exception thrown from
        // HttpManager reports a failure.
        return null;
    }
}
