/*
 * Lists milestones either for the whole account or for one project and converts the JSON array
 * reply into a MilestonesList. loadDataFromNetwork, which RoboSpice runs, chooses the HttpManager
 * call from projectId. It then builds one Milestone per element and sets the creation time apart
 * from the constructor.
 */
package com.lanvono.request;

import com.lanvono.model.Milestone;
import com.lanvono.model.MilestonesList;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMilestonesRequest extends SpringAndroidSpiceRequest < MilestonesList > {
	/**
	 * The value -1 means all milestones for the account; any other value is passed on as the
	 * project id.
	 */
	int projectId = -1;
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;

	public GetMilestonesRequest(final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(MilestonesList.class);
		setRetryPolicy(null);
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public MilestonesList loadDataFromNetwork() throws Exception {
		String response;
		// There is no null-subdomain guard here; the subdomain goes to HttpManager as given.
		if (this.projectId == -1) {
			response = HttpManager.getAccountMilestones(this.username, this.password, this.subdomain, this.ssl);
		} else {
			response = HttpManager.getProjectMilestones(this.projectId, this.username, this.password, this.subdomain, this.ssl);
		}
		JSONArray responseArray = new JSONArray(response);
		MilestonesList milestonesList = new MilestonesList();
		List < Milestone > milestones = new ArrayList < Milestone >(responseArray.length());
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject responseObject = responseArray.getJSONObject(i);
			String createdAt = responseObject.getString("created_at");
			int id = responseObject.getInt("id");
			// This local shadows the field, so each milestone takes its project id from the reply,
			// which matters for account-wide lists that span several projects.
			int projectId = responseObject.getInt("project_id");
			String title = responseObject.getString("title");
			Milestone milestone = new Milestone(id, projectId, title);
			milestone.setCreatedAt(createdAt);
			milestones.add(milestone);
		}
		milestonesList.setMilestones(milestones);
		return milestonesList;
	}
}
