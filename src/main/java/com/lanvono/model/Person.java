/*
 * Holds one person record: name, email, id, whether they are an administrator, and when they last
 * signed in, kept as raw text. Jackson fills it through the setters and skips unknown properties.
 * User extends it with sign-in details.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Person {

	private String email;
	private String firstName;
	private int id;
	/**
	 * Exposed as the bean property administrator through isAdministrator and setAdministrator, so
	 * that is the JSON name Jackson reads and writes for it.
	 */
	private boolean isAdministrator;
	private String lastName;
	private String lastSignedIn;

	public Person() {
	}

	/**
	 * Leaves the administrator flag false. Set it afterwards with setAdministrator, as User's
	 * constructor does.
	 */
	public Person(String email, String firstName, int id, String lastName, String lastSignedIn) {

		setEmail(email);
		setFirstName(firstName);
		setId(id);
		setLastName(lastName);
		setLastSignedIn(lastSignedIn);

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

	public String getLastSignedIn() {

		return lastSignedIn;
	}

	public void setLastSignedIn(String lastSignedIn) {

		this.lastSignedIn = lastSignedIn;
	}

}
