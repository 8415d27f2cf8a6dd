/*
 * Loads the people of an account or of one project and maps the JSON array reply into a
 * PeopleList. loadDataFromNetwork chooses the account or project HttpManager call from projectId.
 * It then creates a Person from name, email, id and last sign-in, and sets the administrator flag
 * separately.
 */
package com.lanvono.request;

import com.lanvono.model.PeopleList;
import com.lanvono.model.Person;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPeopleRequest extends SpringAndroidSpiceRequest < PeopleList > {
	String username = null;
	String password = null;
	String subdomain = null;
	boolean ssl = false;
	/**
	 * The value -1 requests everyone on the account instead of one project's members.
	 */
	int projectId = -1;

	public GetPeopleRequest(final int projectId, final String username, final String password, final String subdomain, final boolean ssl) {
		super(PeopleList.class);
		// A null retry policy means RoboSpice does not retry a failed load.
		setRetryPolicy(null);
		this.projectId = projectId;
		this.username = username;
		this.password = password;
		this.subdomain = subdomain;
		this.ssl = ssl;
	}

	@Override
	public PeopleList loadDataFromNetwork() throws Exception {
		String response;
		if (this.projectId == -1) {
			response = HttpManager.getAccountPeople(this.username, this.password, this.subdomain, this.ssl);
		} else {
			response = HttpManager.getProjectPeople(this.projectId, this.username, this.password, this.subdomain, this.ssl);
		}
		JSONArray responseArray = new JSONArray(response);
		PeopleList peopleList = new PeopleList();
		List < Person > people = new ArrayList < Person >(responseArray.length());
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject responseObject = responseArray.getJSONObject(i);
			String email = responseObject.getString("email");
			String firstName = responseObject.getString("first_name");
			int id = responseObject.getInt("id");
			// getBoolean accepts a JSON boolean or the strings true and false, and throws on
			// anything else, including a missing key.
			boolean isAdministrator = responseObject.getBoolean("is_administrator");
			String lastName = responseObject.getString("last_name");
			String lastSignedIn = responseObject.getString("last_signed_in");
			Person person = new Person(email, firstName, id, lastName, lastSignedIn);
			person.setAdministrator(isAdministrator);
			people.add(person);
		}
		peopleList.setPeople(people);
		return peopleList;
	}
}
