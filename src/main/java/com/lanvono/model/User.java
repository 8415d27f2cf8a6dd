/*
 * Adds username, password, subdomain and an SSL flag to Person. These are the same four values the
 * changeset activities read from their intents and pass on to their fragments.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends Person {

	private String password;
	private boolean ssl;
	private String subdomain;
	private String username;

	public User() {
	}

	public User(String email, String firstName, int id, boolean administrator, String lastName, String password,
			boolean ssl, String subdomain, String username) {

		// Passes null for lastSignedIn and sets the administrator flag afterwards, because
		// Person's constructor takes neither.
		super(email, firstName, id, lastName, null);
		setAdministrator(administrator);
		this.password = password;
		this.ssl = ssl;
		this.subdomain = subdomain;
		this.username = username;

	}

	public String getPassword() {

		return password;
	}

	public void setPassword(String password) {

		this.password = password;
	}

	public boolean isSsl() {

		return ssl;
	}

	public void setSsl(boolean ssl) {

		this.ssl = ssl;
	}

	public String getSubdomain() {

		return subdomain;
	}

	public void setSubdomain(String subdomain) {

		this.subdomain = subdomain;
	}

	public String getUsername() {

		return username;
	}

	public void setUsername(String username) {

		this.username = username;
	}

}
