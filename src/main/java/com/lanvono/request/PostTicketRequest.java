/*
 * Sends a ticket's fields for one project to HttpManager.postTicket as RoboSpice work. The
 * constructor stores the fields, and loadDataFromNetwork forwards them without reading any reply.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostTicketRequest extends SpringAndroidSpiceRequest<String> {

    /**
     * The int ids are passed on unchanged. This class gives no special meaning to 0 or -1, so any
     * such convention is up to HttpManager.
     */
    private int assigneeId;
    private int componentId;
    private String description;
    private String dueOn;
    private int field1ValueId;
    private int field2ValueId;
    private int field3ValueId;
    private int milestoneId;
    private int priority;
    private String resolution;
    private int severityId;
    private String status;
    private String summary;
    private int versionId;
    private int projectId;
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;

    /**
     * Fourteen ticket values come before the project and connection settings. Because most are int
     * or String, swapping two of the same type still compiles but sends the wrong value. Callers,
     * these fields and the HttpManager.postTicket call must all keep the same order.
     */
    public PostTicketRequest(int assigneeId, int componentId, String description, String dueOn, int field1ValueId, int field2ValueId, int field3ValueId,
            int milestoneId, int priority, String resolution, int severityId, String status, String summary, int versionId, int projectId, String username, String password, String subdomain, boolean ssl) {

        super(String.class);
        // With no retry policy, RoboSpice does not post again after a failure, so a ticket is not
        // created twice by a retry.
        this.setRetryPolicy(null);

        this.assigneeId = assigneeId;
        this.componentId = componentId;
        this.description = description;
        this.dueOn = dueOn;
        this.field1ValueId = field1ValueId;
        this.field2ValueId = field2ValueId;
        this.field3ValueId = field3ValueId;
        this.milestoneId = milestoneId;
        this.priority = priority;
        this.resolution = resolution;
        this.severityId = severityId;
        this.status = status;
        this.summary = summary;
        this.versionId = versionId;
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
        HttpManager.postTicket(assigneeId, componentId, description, dueOn, field1ValueId, field2ValueId, field3ValueId, milestoneId, priority,
                resolution, severityId, status, summary, versionId, projectId, username, password, subdomain, ssl);

        // Always null. The listener gets null on success, and only an exception from HttpManager
        // reports a failure.
        return null;
    }
}
