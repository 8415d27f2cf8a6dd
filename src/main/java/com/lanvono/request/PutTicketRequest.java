/*
 * Builds a RoboSpice request that updates one ticket of one project with the full set of editable
 * ticket fields and the account credentials. The constructor captures its twenty arguments, and
 * loadDataFromNetwork passes them unchanged to HttpManager.putTicket when the SpiceManager runs
 * the request, reporting no result.
 */
package com.lanvono.request;

import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Request for updating a ticket. See {@link com.lanvono.utility.HttpManager} for more info.
 */
public class PutTicketRequest extends SpringAndroidSpiceRequest<String> {

    /**
     * Account values that go with every call: the credentials, the subdomain and the SSL switch
     * used to reach the server.
     */
    private String username;
    private String password;
    private String subdomain;
    private boolean ssl;
    private String summary;
    private String description;
    private int severityId;
    private int assigneeId;
    private int versionId;
    private int componentId;
    private int field1ValueId;
    private int field2ValueId;
    private int field3ValueId;
    private String status;
    private String resolution;
    private String dueOn;
    private int priority;
    private int milestoneId;
    private int ticketId;
    private int projectId;

    /**
     * Public constructor.
     *
     *
     * @param username lanvono username
     * @param password lanvono password
     * @param subdomain lanvono subdomain
     * @param ssl use SSL or standard protocol
     */
    public PutTicketRequest(int assigneeId, int componentId, String description, String dueOn, int field1ValueId,
                            int field2ValueId, int field3ValueId, int milestoneId, int priority, String resolution,
                            int severityId, String status, String summary, int versionId, int ticketId, int projectId,
                            String username, String password, String subdomain, boolean ssl) {
        // String.class is the declared result type, but the request returns null, so a listener
        // receives no data on success.
        super(String.class);
        // A null retry policy makes RoboSpice run the update once, so a failed PUT goes to the
        // listener as a failure instead of being repeated.
        setRetryPolicy(null);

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

        // ticketId and projectId pick the ticket that the other fields are written to.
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
        // The argument order must match putTicket position by position; many neighbours share a
        // type (int or String), so a swapped pair would still compile and send a value into the
        // other field.
        HttpManager.putTicket(assigneeId, componentId, description, dueOn, field1ValueId, field2ValueId, field3ValueId,
                milestoneId, priority, resolution, severityId, status, summary, versionId, ticketId, projectId,
                username, password, subdomain, ssl);
        // Any exception from putTicket propagates out and RoboSpice reports it as a request
        // failure; reaching this line means the call returned normally.
        return null;
    }
}
