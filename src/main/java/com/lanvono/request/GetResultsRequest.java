/*
 * Runs a search with a query and a filter string, across the account or within one project, and
 * converts the JSON array reply into a ResultsList. loadDataFromNetwork picks the HttpManager
 * search call by projectId. It copies seven fields of each hit into a Result built through
 * setters. Each result carries its array position as its id, because no id key is read from the
 * reply.
 */
package com.lanvono.request;

import com.lanvono.model.Result;
import com.lanvono.model.ResultsList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetResultsRequest extends SpringAndroidSpiceRequest < ResultsList > {
	/**
	 * These fields have no defaults; every value, including the -1 account value, comes from the
	 * constructor.
	 */
	String searchQuery;
	String searchFilters;
	int projectId;
	String username;
	String password;
	String subdomain;
	boolean ssl;

	public GetResultsRequest(final String searchQuery, final String searchFilters, final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(ResultsList.class);
		setRetryPolicy(null);
		this.searchQuery = searchQuery;
		this.searchFilters = searchFilters;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public ResultsList loadDataFromNetwork() throws Exception {
		String response;
		// Searching the whole account needs projectId to be exactly -1; any other value restricts
		// the search to that project.
		if (this.projectId == -1) {
			response = HttpManager.getAccountSearch(this.searchQuery, this.searchFilters, this.username, this.password, this.subdomain, this.ssl);
		} else {
			response = HttpManager.getProjectSearch(this.searchQuery, this.searchFilters, this.projectId, this.username, this.password, this.subdomain, this.ssl);
		}
		JSONArray responseArray = new JSONArray(response);
		ResultsList resultsList = new ResultsList();
		List < Result > results = new ArrayList < Result >(responseArray.length());
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject responseObject = responseArray.getJSONObject(i);
			String description = responseObject.getString("description");
			String location = responseObject.getString("location");
			// parent_type is optional: optString with a null fallback leaves the parent type null
			// when the key is absent, while every other key here is required.
			String parentType = responseObject.optString("parent_type", null);
			int projectId = responseObject.getInt("project_id");
			String title = responseObject.getString("title");
			String type = responseObject.getString("type");
			String updatedAt = responseObject.getString("updated_at");
			Result result = new Result();
			result.setDescription(description);
			// The id is the hit's index in the reply. For example, the third hit gets 2, so ids
			// are positions in this list, not server ids, and they restart at 0 on each search.
			result.setId(i);
			result.setLocation(location);
			result.setParentType(parentType);
			result.setProjectId(projectId);
			result.setTitle(title);
			result.setType(type);
			result.setUpdatedAt(updatedAt);
			results.add(result);
		}
		resultsList.setResults(results);
		return resultsList;
	}
}
