/*
 * Loads one ticket with its attachments and comments as RoboSpice work and builds a single Ticket
 * from the JSON object reply. loadDataFromNetwork reads the scalar fields first, then the optional
 * attachments and comments arrays, and only then fills the Ticket through its setters. The project
 * id given to the constructor goes into the ticket and into each attachment; it is not read from
 * the reply.
 */
package com.lanvono.request;

import com.lanvono.model.Attachment;
import com.lanvono.model.Comment;
import com.lanvono.model.Ticket;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTicketRequest extends SpringAndroidSpiceRequest<Ticket> {

    /**
     * Both ids default to -1, but unlike the list requests nothing here branches on that value;
     * the ids go to HttpManager unchanged.
     */
    int ticketId = -1;
    int projectId = -1;
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    public GetTicketRequest(int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) {
        super(Ticket.class);
        // With no retry policy, RoboSpice does not run a failed load again.
        this.setRetryPolicy(null);

        this.ticketId = ticketId;
        this.projectId = projectId;
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }

    // START network request
    @Override
    public Ticket loadDataFromNetwork() throws Exception {

        // SEND request to server and GET response
        String result = HttpManager.getTicket(ticketId, projectId, username, password, subdomain, ssl);

        // Create new JSON object to read the response data
        JSONObject jsonObject = new JSONObject(result);

        // assignee_id falls back to -1 when it is absent or not a number, so an unassigned ticket
        // can be told apart from one assigned to id 0. The other optInt reads here fall back to 0.
        int assigneeId = jsonObject.optInt("assignee_id", -1);
        int componentId = jsonObject.optInt("component_id");
        // The getString and getInt reads are required. If the reply lacks, for example, the due_on
        // or resolution key, it throws JSONException and the whole load fails.
        String createdAt = jsonObject.getString("created_at");
        String description = jsonObject.getString("description");
        String dueOn = jsonObject.getString("due_on");
        int field1ValueId = jsonObject.optInt("field1_value_id");
        int field2ValueId = jsonObject.optInt("field2_value_id");
        int field3ValueId = jsonObject.optInt("field3_value_id");
        int id = jsonObject.getInt("id");
        int milestoneId = jsonObject.optInt("milestone_id");
        int number = jsonObject.getInt("number");
        int priority = jsonObject.getInt("priority");
        int reporterId = jsonObject.getInt("reporter_id");
        String resolution = jsonObject.getString("resolution");
        int severityId = jsonObject.optInt("severity_id");
        String status = jsonObject.getString("status");
        // The reply's summary key is stored as the ticket's title.
        String title = jsonObject.getString("summary");
        String updatedAt = jsonObject.getString("updated_at");
        int versionId = jsonObject.optInt("version_id");

        // Read attachments
        JSONArray attachmentsArray = jsonObject.optJSONArray("attachments");
        // Starts empty, so a reply whose attachments value is missing or not an array still leaves
        // the ticket with an empty list rather than null.
        ArrayList<Attachment> attachmentsList = new ArrayList<Attachment>();
        if (attachmentsArray != null) {
            for (int i = 0; i < attachmentsArray.length(); i++) {

                // Create JSON object
                final JSONObject jsonAttachmentObject = attachmentsArray.getJSONObject(i);

                String attachmentContentType = jsonAttachmentObject.getString("content_type");
                String attachmentCreatedAt = jsonAttachmentObject.getString("created_at");
                int attachmentId = jsonAttachmentObject.getInt("id");
                String filename = jsonAttachmentObject.getString("filename");
                int size = jsonAttachmentObject.getInt("size");

                // Each attachment gets the request's projectId, because no project key is read
                // from the attachment records.
                Attachment attachment = new Attachment(attachmentContentType, attachmentCreatedAt, attachmentId, filename, projectId, size);
                attachmentsList.add(attachment);
            }
        }

        // Read comments
        JSONArray commentsArray = jsonObject.optJSONArray("comments");
        // As with attachments, a missing or non-array comments value gives an empty list.
        ArrayList<Comment> commentsList = new ArrayList<Comment>();
        if (commentsArray != null) {
            for (int i = 0; i < commentsArray.length(); i++) {

                // Create JSON object
                final JSONObject jsonCommentObject = commentsArray.getJSONObject(i);

                int authorId = jsonCommentObject.getInt("author_id");
                int commentId = jsonCommentObject.getInt("id");
                String commentCreatedAt = jsonCommentObject.getString("created_at");
                String body = jsonCommentObject.getString("body");

                // Each comment receives the ticket id just parsed and the literal "Ticket". For
                // ticket id 42, every comment built here gets 42 and "Ticket".
                Comment comment = new Comment(authorId, commentCreatedAt, commentId, body, id, "Ticket");
                commentsList.add(comment);
            }
        }

        // Create ticket object to return
        Ticket ticket = new Ticket();
        ticket.setAssigneeId(assigneeId);
        ticket.setComponentId(componentId);
        ticket.setCreatedAt(createdAt);
        ticket.setDescription(description);
        ticket.setDueOn(dueOn);
        ticket.setField1ValueId(field1ValueId);
        ticket.setField2ValueId(field2ValueId);
        ticket.setField3ValueId(field3ValueId);
        ticket.setId(id);
        ticket.setMilestoneId(milestoneId);
        ticket.setNumber(number);
        ticket.setPriority(priority);
        // The project id comes from the request field, because project_id is not read from this
        // reply.
        ticket.setProjectId(projectId);
        ticket.setReporterId(reporterId);
        ticket.setResolution(resolution);
        ticket.setSeverityId(severityId);
        ticket.setStatus(status);
        ticket.setTitle(title);
        ticket.setUpdatedAt(updatedAt);
        ticket.setVersionId(versionId);
        ticket.setAttachments(attachmentsList);
        ticket.setComments(commentsList);

        return ticket;
    }
}
