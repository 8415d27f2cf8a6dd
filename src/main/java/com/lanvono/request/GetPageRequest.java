/*
 * Fetches one notebook page, including its formatted body, and maps the single JSON object reply
 * onto a Page. loadDataFromNetwork passes the page, notebook and project ids with the credentials
 * to HttpManager. It reads seven keys and fills the rest of the Page through setters.
 */
package com.lanvono.request;

import com.lanvono.model.Page;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class GetPageRequest extends SpringAndroidSpiceRequest < Page > {
	int pageId = -1;
	int notebookId = -1;
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetPageRequest(final int pageId, final int notebookId, final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(Page.class);
		// A null retry policy means a failed fetch is not retried.
		setRetryPolicy(null);
		this.pageId = pageId;
		this.notebookId = notebookId;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public Page loadDataFromNetwork() throws Exception {
		String response = HttpManager.getPage(this.pageId, this.notebookId, this.projectId, this.username, this.password, this.subdomain, this.ssl);

		// The reply must be a JSON object; if any of the seven keys read below is missing,
		// JSONException is thrown and the request fails.
		JSONObject responseObject = new JSONObject(response);
		int authorId = responseObject.getInt("author_id");
		String body = responseObject.getString("body_formatted");
		String createdAt = responseObject.getString("created_at");
		int id = responseObject.getInt("id");
		String title = responseObject.getString("title");
		String updatedAt = responseObject.getString("updated_at");
		int version = responseObject.getInt("version");
		Page page = new Page(createdAt, id, title);
		page.setAuthorId(authorId);
		page.setBody(body);
		// The project id is taken from the request because it is not read from the reply.
		page.setProjectId(this.projectId);
		page.setUpdatedAt(updatedAt);
		page.setVersion(version);
		return page;
	}
}
