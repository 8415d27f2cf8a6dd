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

	public String getEmail() {

		return email;
	}

	public void setEmail(String email) {

		this.email = email;
	}

	public String getFirstName() {

		return firstName;
	}

	public void setFirstName(String firstName) {

		this.firstName = firstName;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public boolean isAdministrator() {

		return isAdministrator;
	}

	public void setAdministrator(boolean isAdministrator) {

		this.isAdministrator = isAdministrator;
	}

	public String getLastName() {

		return lastName;
	}

	public void setLastName(String lastName) {

		this.lastName = lastName;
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
