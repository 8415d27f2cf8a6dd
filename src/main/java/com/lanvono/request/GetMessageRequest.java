package com.lanvono.request;

import com.lanvono.model.Attachment;
import com.lanvono.model.Comment;
import com.lanvono.model.Message;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one message with its attachments and comments. The constructor overwrites the field
 * defaults of -1 and null.
 */
public class GetMessageRequest extends SpringAndroidSpiceRequest < Message > {
	int messageId = -1;
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetMessageRequest(final int messageId, final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(Message.class);
		// With a null retry policy RoboSpice makes a single attempt, so any network or parse
		// failure goes straight to the listener.
		setRetryPolicy(null);
		this.messageId = messageId;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}
	
	@Override
	public Message loadDataFromNetwork() throws Exception {
		String response = HttpManager.getMessage(this.messageId, this.projectId, this.username, this.password, this.subdomain, this.ssl);

		// Keys read with get* are required: a missing one throws JSONException and fails the whole
		// request. Only the attachments and comments arrays are optional.
		JSONObject responseObject = new JSONObject(response);
		int authorId = responseObject.getInt("author_id");
		String createdAt = responseObject.getString("created_at");
		String description = responseObject.getString("body_formatted");
		int id = responseObject.getInt("id");
		// This local shadows the projectId field, so the attachments below carry the project id
		// from the response, not the requested one.
		int projectId = responseObject.getInt("project_id");
		String title = responseObject.getString("title");
		String updatedAt = responseObject.getString("updated_at");
		JSONArray attachmentsArray = responseObject.optJSONArray("attachments");
		ArrayList < Attachment > attachmentsList = new ArrayList < Attachment >();
		// optJSONArray gives null when the key is missing or is not an array. The list is then
		// left empty, never null.
		if (attachmentsArray != null) {
			for (int i = 0; i < attachmentsArray.length(); i++) {
				JSONObject attachmentObject = attachmentsArray.getJSONObject(i);
				String contentType = attachmentObject.getString("content_type");
				String createdAtString = attachmentObject.getString("created_at");
				int attachmentId = attachmentObject.getInt("id");
				String filename = attachmentObject.getString("filename");
				int size = attachmentObject.getInt("size");
				Attachment attachment = new Attachment(contentType, createdAtString, attachmentId, filename, projectId, size);
				attachmentsList.add(attachment);
			}
		}
		JSONArray commentsArray = responseObject.optJSONArray("comments");
		ArrayList < Comment > commentsList = new ArrayList < Comment >();
		if (commentsArray != null) {
			for (int i = 0; i < commentsArray.length(); i++) {
				JSONObject commentObject = commentsArray.getJSONObject(i);
				int commentAuthorId = commentObject.getInt("author_id");
				String commentCreatedAt = commentObject.getString("created_at");
				int commentId = commentObject.getInt("id");
				String body = commentObject.getString("body");
				// Each comment is linked to this message by its server id and the parent type
				// "Message".
				Comment comment = new Comment(commentAuthorId, commentCreatedAt, commentId, body, id, "Message");
				commentsList.add(comment);
			}
		}
		Message message = new Message(authorId, createdAt, id, projectId, title);
		message.setDescription(description);
		message.setUpdatedAt(updatedAt);
		message.setAttachments(attachmentsList);
		message.setComments(commentsList);
		return message;
	}
}
