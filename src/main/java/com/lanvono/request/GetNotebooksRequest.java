/*
 * Lists notebooks for a whole account or for a single project and converts the JSON array reply
 * into a NotebooksList. The constructor records the scope and credentials. loadDataFromNetwork,
 * which RoboSpice invokes, selects the HttpManager call by projectId and builds a Notebook from
 * four fields of each element.
 */
package com.lanvono.request;

import com.lanvono.model.Notebook;
import com.lanvono.model.NotebooksList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNotebooksRequest extends SpringAndroidSpiceRequest < NotebooksList > {
	/**
	 * The value -1 selects the account-wide listing.
	 */
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetNotebooksRequest(final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(NotebooksList.class);
		setRetryPolicy(null);
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public NotebooksList loadDataFromNetwork() throws Exception {
		String response;
		// Only the exact value -1 means account scope; other negative ids are sent as project ids.
		if (this.projectId == -1) {
			response = HttpManager.getAccountNotebooks(this.username, this.password, this.subdomain, this.ssl);
		} else {
			response = HttpManager.getProjectNotebooks(this.projectId, this.username, this.password, this.subdomain, this.ssl);
		}
		JSONArray responseArray = new JSONArray(response);
		NotebooksList notebooksList = new NotebooksList();
		List < Notebook > notebooks = new ArrayList < Notebook >(responseArray.length());
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject responseObject = responseArray.getJSONObject(i);
			String createdAt = responseObject.getString("created_at");
			int id = responseObject.getInt("id");
			// This local shadows the field, so each notebook records the project named in its own
			// element.
			int projectId = responseObject.getInt("project_id");
			String title = responseObject.getString("title");
			Notebook notebook = new Notebook(createdAt, id, projectId, title);
			notebooks.add(notebook);
		}
		notebooksList.setNotebooks(notebooks);
		return notebooksList;
	}
}
