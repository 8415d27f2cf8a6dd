/*
 * Bundles people, projects, milestones, involvements, repositories, severities, components,
 * versions and custom field values, each kept both as a list and as a map keyed by Integer. Each
 * pair is filled and read only through plain accessors, so nothing here keeps a list and its map
 * in step, and callers must set both. The first four kinds stay null until set, while the rest
 * start as empty collections. getInvolvement finds a person's involvement in one project through
 * the two-level involvements map.
 */
package com.lanvono.model;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped, and the Lint hint that suggests SparseArray in place of a
 * HashMap with Integer keys is silenced.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("UseSparseArrays")
public class Initializer {

	/**
	 * Null until setPeopleList is called, unlike the repository and later lists, which start
	 * empty.
	 */
	private List<Person> peopleList;
	private HashMap<Integer, Person> peopleMap;

	private List<Project> projectsList;
	private HashMap<Integer, Project> projectsMap;

	private List<Milestone> milestonesList;
	private HashMap<Integer, Milestone> milestonesMap;

	private List<Involvement> involvementsList;
	/**
	 * The outer key is the person id and the inner key the project id, as getInvolvement reads
	 * them; a person with no entry has no involvements.
	 */
	private HashMap<Integer, HashMap<Integer, Involvement>> involvementsMap;

	/**
	 * Starts as an empty ArrayList, so getRepositoriesList returns an empty list rather than null
	 * before any setter runs; the same holds for the later pairs.
	 */
	private ArrayList<Repository> repositoriesList = new ArrayList<Repository>();
	private HashMap<Integer, Repository> repositoriesMap = new HashMap<Integer, Repository>();

	private ArrayList<Severity> severitiesList = new ArrayList<Severity>();
	private HashMap<Integer, Severity> severitiesMap = new HashMap<Integer, Severity>();

	private ArrayList<Component> componentsList = new ArrayList<Component>();
	private HashMap<Integer, Component> componentsMap = new HashMap<Integer, Component>();

	private ArrayList<Version> versionsList = new ArrayList<Version>();
	private HashMap<Integer, Version> versionsMap = new HashMap<Integer, Version>();

	private ArrayList<CustomFieldValue> customFieldValuesList = new ArrayList<CustomFieldValue>();
	private HashMap<Integer, CustomFieldValue> customFieldValuesMap = new HashMap<Integer, CustomFieldValue>();

	public List<Person> getPeopleList() {

		return peopleList;
	}

	public void setPeopleList(List<Person> people) {

		peopleList = people;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller are seen by every later reader.
	 */
	public HashMap<Integer, Person> getPeopleMap() {

		return peopleMap;
	}

	public void setPeopleMap(HashMap<Integer, Person> peopleMap) {

		this.peopleMap = peopleMap;
	}

	public List<Project> getProjectsList() {

		return projectsList;
	}

	public void setProjectsList(List<Project> projectsList) {

		this.projectsList = projectsList;
	}

	public HashMap<Integer, Project> getProjectsMap() {

		return projectsMap;
	}

	public void setProjectsMap(HashMap<Integer, Project> projectsMap) {

		this.projectsMap = projectsMap;
	}

	public List<Milestone> getMilestonesList() {

		return milestonesList;
	}

	public void setMilestonesList(List<Milestone> milestonesList) {

		this.milestonesList = milestonesList;
	}

	public HashMap<Integer, Milestone> getMilestonesMap() {

		return milestonesMap;
	}

	public void setMilestonesMap(HashMap<Integer, Milestone> milestonesMap) {

		this.milestonesMap = milestonesMap;
	}

	public List<Involvement> getInvolvementsList() {

		return involvementsList;
	}

	public void setInvolvementsList(List<Involvement> involvementsList) {

		this.involvementsList = involvementsList;
	}

	public HashMap<Integer, HashMap<Integer, Involvement>> getInvolvementsMap() {

		return involvementsMap;
	}

	public void setInvolvementsMap(HashMap<Integer, HashMap<Integer, Involvement>> involvementsMap) {

		this.involvementsMap = involvementsMap;
	}

	/**
	 * Looks up the person first and then the project, and returns null if either level has no
	 * entry: person 7 present but project 3 absent gives null. Requires involvementsMap to be set,
	 * because that field has no initial value.
	 */
	public Involvement getInvolvement(int personId, int projectId) {

		Involvement involvement = null;

		HashMap<Integer, Involvement> projectInvolvementsMap = involvementsMap.get(personId);

		if (projectInvolvementsMap != null) {

			involvement = projectInvolvementsMap.get(projectId);

		}

		return involvement;
	}

	public ArrayList<Repository> getRepositoriesList() {

		return repositoriesList;
	}

	/**
	 * Replaces the list reference wholesale; repositoriesMap is not updated to match, so it has to
	 * be set separately.
	 */
	public void setRepositoriesList(ArrayList<Repository> repositories) {

		repositoriesList = repositories;
	}

	public HashMap<Integer, Repository> getRepositoriesMap() {

		return repositoriesMap;
	}

	public void setRepositoriesMap(HashMap<Integer, Repository> repositoriesMap) {

		this.repositoriesMap = repositoriesMap;
	}

	public ArrayList<Severity> getSeveritiesList() {

		return severitiesList;
	}

	public void setSeveritiesList(ArrayList<Severity> severities) {

		severitiesList = severities;
	}

	public HashMap<Integer, Severity> getSeveritiesMap() {

		return severitiesMap;
	}

	public void setSeveritiesMap(HashMap<Integer, Severity> severitiesMap) {

		this.severitiesMap = severitiesMap;
	}

	public ArrayList<Component> getComponentsList() {

		return componentsList;
	}

	public void setComponentsList(ArrayList<Component> components) {

		componentsList = components;
	}

	public HashMap<Integer, Component> getComponentsMap() {

		return componentsMap;
	}

	public void setComponentsMap(HashMap<Integer, Component> componentsMap) {

		this.componentsMap = componentsMap;
	}

	public ArrayList<Version> getVersionsList() {

		return versionsList;
	}

	public void setVersionsList(ArrayList<Version> versions) {

		versionsList = versions;
	}

	public HashMap<Integer, Version> getVersionsMap() {

		return versionsMap;
	}

	public void setVersionsMap(HashMap<Integer, Version> versionsMap) {

		this.versionsMap = versionsMap;
	}

	public ArrayList<CustomFieldValue> getCustomFieldValuesList() {

		return customFieldValuesList;
	}

	public void setCustomFieldValuesList(ArrayList<CustomFieldValue> values) {

		customFieldValuesList = values;
	}

	public HashMap<Integer, CustomFieldValue> getCustomFieldValuesMap() {

		return customFieldValuesMap;
	}

	public void setCustomFieldValuesMap(HashMap<Integer, CustomFieldValue> customFieldValuesMap) {

		this.customFieldValuesMap = customFieldValuesMap;
	}

}
