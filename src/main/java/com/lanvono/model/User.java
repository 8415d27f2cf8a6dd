package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

	private String email;
	private String firstName;
	private int id;
	private boolean isAdministrator;
	private String lastName;
	private String password;
	private boolean ssl;
	private String subdomain;
	private String username;

	public User() {
	}

	public User(String email, String firstName, int id, boolean administrator, String lastName, String password,
			boolean ssl, String subdomain, String username) {

		this.email = email;
		this.firstName = firstName;
		this.id = id;
		this.isAdministrator = administrator;
		this.lastName = lastName;
		this.password = password;
		this.ssl = ssl;
		this.subdomain = subdomain;
		this.username = username;

	}

}
