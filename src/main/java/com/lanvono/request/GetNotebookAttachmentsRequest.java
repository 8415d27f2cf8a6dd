/*
 * Fetches the attachments of one notebook in a project and maps the JSON array reply into an
 * AttachmentsList. loadDataFromNetwork makes a single HttpManager call with the stored notebook
 * id, project id and credentials. It then builds an Attachment for each element.
 */
package com.lanvono.request;

import com.lanvono.model.Attachment;
import com.lanvono.model.AttachmentsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNotebookAttachmentsRequest extends SpringAndroidSpiceRequest < AttachmentsList > {
	int notebookId = -1;
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetNotebookAttachmentsRequest(final int notebookId, final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(AttachmentsList.class);
		// A null retry policy means the load runs only once.
		setRetryPolicy(null);
		this.notebookId = notebookId;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public AttachmentsList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getNotebookAttachments(this.notebookId, this.projectId, this.username, this.password, this.subdomain, this.ssl);
		JSONArray responseArray = new JSONArray(response);
		AttachmentsList attachments = new AttachmentsList();
		// The list is built without a capacity hint and grows as elements are added. An empty
		// reply array yields an empty list, not null.
		ArrayList < Attachment > attachmentsList = new ArrayList < Attachment >();
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject attachmentObject = responseArray.getJSONObject(i);
			String contentType = attachmentObject.getString("content_type");
			String createdAt = attachmentObject.getString("created_at");
			int id = attachmentObject.getInt("id");
			String filename = attachmentObject.getString("filename");
			int size = attachmentObject.getInt("size");
			// The project id comes from the request, not the reply, because only content type,
			// timestamp, id, filename and size are read from each element.
			Attachment attachment = new Attachment(contentType, createdAt, id, filename, this.projectId, size);
			attachmentsList.add(attachment);
		}
		attachments.setAttachments(attachmentsList);
		return attachments;
	}
}
