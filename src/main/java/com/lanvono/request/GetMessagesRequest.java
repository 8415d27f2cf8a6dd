/*
 * Fetches message headers for a whole account or for one project as a RoboSpice request and turns
 * the JSON array reply into a MessagesList. The constructor stores the credentials and scope.
 * loadDataFromNetwork, which RoboSpice runs, picks the HttpManager call, parses each element into
 * a Message and returns the list.
 */
package com.lanvono.request;

import com.lanvono.model.Message;
import com.lanvono.model.MessagesList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessagesRequest extends SpringAndroidSpiceRequest < MessagesList > {
	/**
	 * The value -1 selects the account-wide call instead of a single project.
	 */
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetMessagesRequest(final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(MessagesList.class);
		// With a null retry policy RoboSpice runs the load once, so a failed call is reported
		// rather than repeated.
		setRetryPolicy(null);
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public MessagesList loadDataFromNetwork() throws Exception {
		MessagesList messagesList = null;
		// With no subdomain the method returns null and makes no HttpManager call.
		if (this.subdomain == null) {
			messagesList = null;
		} else {
			String response;
			if (this.projectId == -1) {
				response = HttpManager.getAccountMessages(this.username, this.password, this.subdomain, this.ssl);
			} else {
				response = HttpManager.getProjectMessages(this.projectId, this.username, this.password, this.subdomain, this.ssl);
			}
			// A reply that is not a JSON array, or any element missing one of the five keys read
			// below, throws JSONException and fails the whole request.
			JSONArray responseArray = new JSONArray(response);
			messagesList = new MessagesList();
			List < Message > messages = new ArrayList < Message >(responseArray.length());
			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject responseObject = responseArray.getJSONObject(i);
				int authorId = responseObject.getInt("author_id");
				String createdAt = responseObject.getString("created_at");
				int id = responseObject.getInt("id");
				int projectId = responseObject.getInt("project_id");
				String title = responseObject.getString("title");
				Message message = new Message(authorId, createdAt, id, projectId, title);
				messages.add(message);
			}
			messagesList.setMessages(messages);
		}
		return messagesList;
	}
}
