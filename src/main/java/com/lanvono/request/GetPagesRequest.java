/*
 * Lists the pages of one notebook and turns the JSON array reply into a PagesList.
 * loadDataFromNetwork, which RoboSpice runs, makes one HttpManager call with the stored ids and
 * credentials. It then builds a Page for each element with its author and version.
 */
package com.lanvono.request;

import com.lanvono.model.Page;
import com.lanvono.model.PagesList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPagesRequest extends SpringAndroidSpiceRequest < PagesList > {
	int notebookId = -1;
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetPagesRequest(final int notebookId, final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(PagesList.class);
		// A null retry policy allows one attempt per execution.
		setRetryPolicy(null);
		this.notebookId = notebookId;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public PagesList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getNotebookPages(this.notebookId, this.projectId, this.username, this.password, this.subdomain, this.ssl);
		// An empty array reply gives an empty PagesList, not null.
		JSONArray responseArray = new JSONArray(response);
		PagesList pagesList = new PagesList();
		List < Page > pages = new ArrayList < Page >(responseArray.length());
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject responseObject = responseArray.getJSONObject(i);
			int authorId = responseObject.getInt("author_id");
			String createdAt = responseObject.getString("created_at");
			int id = responseObject.getInt("id");
			String title = responseObject.getString("title");
			int version = responseObject.getInt("version");
			// Unlike the single-page fetch, these pages get no body, updated time or project id;
			// only id, title, creation time, author and version are set.
			Page page = new Page(createdAt, id, title);
			page.setAuthorId(authorId);
			page.setVersion(version);
			pages.add(page);
		}
		pagesList.setPages(pages);
		return pagesList;
	}
}
