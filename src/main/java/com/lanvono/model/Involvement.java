/*
 * Describes one person's access to one project: a level string for each area (messages,
 * milestones, notebooks, people, source, tickets), an administrator flag and the two ids that tie
 * it together. Jackson fills it through the no-argument constructor and the setters and skips
 * unknown properties; the full constructor builds the same state in code.
 */
package com.lanvono.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Involvement {

	/**
	 * Level values the area fields can be compared with; the fields are plain strings, and the
	 * setters accept any value, including null.
	 */
	public static final String INVOLVEMENT_NONE = "none";
	public static final String INVOLVEMENT_READ = "read";
	public static final String INVOLVEMENT_INVITE = "invite";
	public static final String INVOLVEMENT_COMMIT = "commit";
	public static final String INVOLVEMENT_MANAGE = "manage";
	public static final String INVOLVEMENT_CREATE = "create";
	public static final String INVOLVEMENT_READCREATE = "readcreate";

	private String involvementMessages;
	private String involvementMilestones;
	private String involvementNotebooks;
	private String involvementPeople;
	private String involvementSource;
	private String involvementTickets;
	/**
	 * Exposed to Jackson as the property "administrator", because the accessors are
	 * isAdministrator and setAdministrator.
	 */
	private boolean isAdministrator;
	private int personId;
	private int projectId;

	/**
	 * Needed by Jackson to create the object before it calls the setters; all strings start null,
	 * the flag false and both ids 0.
	 */
	public Involvement() {
	}

	/**
	 * Assigns every field through its setter, in the same order as the fields are declared.
	 */
	public Involvement(String involvementMessages, String involvementMilestones, String involvementNotebooks,
			String involvementPeople, String involvementSource, String involvementTickets, boolean isAdministrator,
			int personId, int projectId) {

		setInvolvementMessages(involvementMessages);
		setInvolvementMilestones(involvementMilestones);
		setInvolvementNotebooks(involvementNotebooks);
		setInvolvementPeople(involvementPeople);
		setInvolvementSource(involvementSource);
		setInvolvementTickets(involvementTickets);
		setAdministrator(isAdministrator);
		setPersonId(personId);
		setProjectId(projectId);

	}

	public String getInvolvementMessages() {

		return involvementMessages;
	}

	public void setInvolvementMessages(String involvementMessages) {

		this.involvementMessages = involvementMessages;
	}

	public String getInvolvementMilestones() {

		return involvementMilestones;
	}

	public void setInvolvementMilestones(String involvementMilestones) {

		this.involvementMilestones = involvementMilestones;
	}

	public String getInvolvementNotebooks() {

		return involvementNotebooks;
	}

	public void setInvolvementNotebooks(String involvementNotebooks) {

		this.involvementNotebooks = involvementNotebooks;
	}

	public String getInvolvementPeople() {

		return involvementPeople;
	}

	public void setInvolvementPeople(String involvementPeople) {

		this.involvementPeople = involvementPeople;
	}

	public String getInvolvementSource() {

		return involvementSource;
	}

	public void setInvolvementSource(String involvementSource) {

		this.involvementSource = involvementSource;
	}

	public String getInvolvementTickets() {

		return involvementTickets;
	}

	public void setInvolvementTickets(String involvementTickets) {

		this.involvementTickets = involvementTickets;
	}

	public boolean isAdministrator() {

		return isAdministrator;
	}

	public void setAdministrator(boolean isAdministrator) {

		this.isAdministrator = isAdministrator;
	}

	public int getPersonId() {

		return personId;
	}

	public void setPersonId(int personId) {

		this.personId = personId;
	}

	public int getProjectId() {

		return projectId;
	}

	public void setProjectId(int projectId) {

		this.projectId = projectId;
	}

}
