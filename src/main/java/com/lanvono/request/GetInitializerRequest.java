/*
 * Downloads the account's initial data in one call and splits it into nine sections: people,
 * projects, involvements, milestones, severities, components, versions, custom field values and
 * repositories. Each section is stored on the Initializer twice, as a list in response order and
 * as a HashMap for lookup. Maps are keyed by the element's id, except involvements, which are
 * keyed by person id and then project id. Archived projects are dropped, and no other section is
 * filtered.
 */
package com.lanvono.request;

import android.annotation.SuppressLint;

import com.lanvono.model.Component;
import com.lanvono.model.CustomFieldValue;
import com.lanvono.model.Initializer;
import com.lanvono.model.Involvement;
import com.lanvono.model.Milestone;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.model.Repository;
import com.lanvono.model.Severity;
import com.lanvono.model.Version;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the Lint advice to use SparseArray, since the lookup maps here are plain HashMaps with
 * Integer keys.
 */
@SuppressLint("UseSparseArrays")
public class GetInitializerRequest extends SpringAndroidSpiceRequest<Initializer> {
    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    
    public GetInitializerRequest(String username, String password, String subdomain, boolean ssl) {
        super(Initializer.class);   
        // With no retry policy, a failed download is reported once instead of being retried.
        setRetryPolicy(null);
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }   

    @Override   
    public Initializer loadDataFromNetwork() throws Exception {   
        // HttpManager returns the raw response body. It must be a JSON object, or the JSONObject
        // constructor throws and the request fails.
        String initializer = HttpManager.getInitializer(username, password, subdomain, ssl);
        Initializer initializerObject = new Initializer();
        JSONObject jsonObject = new JSONObject(initializer);
        // All nine arrays are fetched before any parsing, so a response missing any one of these
        // keys throws JSONException here and no section is built.
        JSONArray peopleArray = jsonObject.getJSONArray("people");
        JSONArray projectsArray = jsonObject.getJSONArray("projects");
        JSONArray involvementsArray = jsonObject.getJSONArray("involvements");
        JSONArray milestonesArray = jsonObject.getJSONArray("milestones");
        JSONArray severitiesArray = jsonObject.getJSONArray("severities");
        JSONArray componentsArray = jsonObject.getJSONArray("components");
        JSONArray versionsArray = jsonObject.getJSONArray("versions");
        JSONArray customFieldValuesArray = jsonObject.getJSONArray("custom_field_values");
        JSONArray repositoriesArray = jsonObject.getJSONArray("repositories");
        
        //People
        List<Person> people = new ArrayList<Person>(peopleArray.length());
        // The map and the list hold the same Person objects. If two people share an id, the list
        // keeps both while the map keeps only the later one. The same holds for every id-keyed map
        // below.
        HashMap<Integer, Person> peopleMap = new HashMap<Integer, Person>();
        for(int i=0; i<peopleArray.length(); i++) {
            JSONObject personJson = peopleArray.getJSONObject(i);
            String email = personJson.getString("email");
            String firstName = personJson.getString("first_name");
            int id = personJson.getInt("id");
            String lastName = personJson.getString("last_name");
            // Only the first letter of the last name is kept, so Smith becomes S. An empty last
            // name stays empty, which also keeps substring from throwing.
            if(lastName.length()>0) {
                lastName = lastName.substring(0, 1);
            }
            // last_signed_in is read as a string and must be present, like the other four keys.
            String last_signed_in = personJson.getString("last_signed_in");
            Person person = new Person(email, firstName, id, lastName, last_signed_in);
            people.add(person);
            peopleMap.put(id, person);
        }
        initializerObject.setPeopleList(people);
        initializerObject.setPeopleMap(peopleMap);
        
        //Projects
        List<Project> projects = new ArrayList<Project>();
        // The projects list above is not presized, because archived entries are skipped. Skipped
        // projects are absent from both the list and this map.
        HashMap<Integer, Project> projectsMap = new HashMap<Integer, Project>();
        for(int i=0; i<projectsArray.length(); i++) {
            JSONObject projectJson = projectsArray.getJSONObject(i);
            // An archived project is skipped before its other keys are read, so it may lack them
            // without failing the request.
            if(projectJson.getBoolean("archived")) {
                continue;
            }
            // Each of the three ticket field slots has an active flag, a disposition and a title.
            // All nine keys are required and are copied onto the project through setters after
            // construction.
            boolean ticket_field1_active = projectJson.getBoolean("ticket_field1_active");
            boolean ticket_field2_active = projectJson.getBoolean("ticket_field2_active");
            boolean ticket_field3_active = projectJson.getBoolean("ticket_field3_active");
            
            String ticket_field1_disposition = projectJson.getString("ticket_field1_disposition");
            String ticket_field2_disposition = projectJson.getString("ticket_field2_disposition");
            String ticket_field3_disposition = projectJson.getString("ticket_field3_disposition");
            
            
            String ticket_field1_title = projectJson.getString("ticket_field1_title");
            String ticket_field2_title = projectJson.getString("ticket_field2_title");
            String ticket_field3_title = projectJson.getString("ticket_field3_title");
            
            int id = projectJson.getInt("id");
            String theme = projectJson.getString("theme");
            String title = projectJson.getString("title");
            Project project = new Project(false, id, theme, title);
            project.setField1Active(ticket_field1_active);
            project.setField2Active(ticket_field2_active);
            project.setField3Active(ticket_field3_active);
            project.setField1Disposition(ticket_field1_disposition);
            project.setField2Disposition(ticket_field2_disposition);
            project.setField3Disposition(ticket_field3_disposition);
            project.setField1Title(ticket_field1_title);
            project.setField2Title(ticket_field2_title);
            project.setField3Title(ticket_field3_title);
            projects.add(project);
            projectsMap.put(id, project);
        }
        initializerObject.setProjectsList(projects);
        initializerObject.setProjectsMap(projectsMap);
        
        //Involvements
        List<Involvement> involvements = new ArrayList<Involvement>(involvementsArray.length());
        // This is a two-level lookup from person id to a map of project id to involvement. For
        // person 7 in projects 3 and 5, involvementsMap.get(7) holds keys 3 and 5. A repeated
        // person and project pair replaces the earlier involvement.
        HashMap<Integer, HashMap<Integer, Involvement>> involvementsMap = new HashMap<Integer, HashMap<Integer, Involvement>>();
        for(int i=0; i<involvementsArray.length(); i++) {
            JSONObject involvementJson = involvementsArray.getJSONObject(i);
            // These six values are kept as the strings the server sends, with no interpretation
            // here.
            String messages = involvementJson.getString("messages");
            String milestones = involvementJson.getString("milestones");
            String notebooks = involvementJson.getString("notebooks");
            String involvementPeople = involvementJson.getString("people");
            String source = involvementJson.getString("source");
            String tickets = involvementJson.getString("tickets");
            boolean is_administrator = involvementJson.getBoolean("is_administrator");
            // person_id and project_id are required and become the outer and inner keys of the
            // lookup map below.
            int person_id = involvementJson.getInt("person_id");
            int project_id = involvementJson.getInt("project_id");
            Involvement involvement = new Involvement(messages, milestones, notebooks, involvementPeople, source, tickets, 
                                                        is_administrator, person_id, project_id);
            involvements.add(involvement);
            // The inner map is created the first time a person id is seen and reused for that
            // person's later involvements.
            HashMap<Integer, Involvement> projectIdInvolvementMap = involvementsMap.get(person_id);
            if(projectIdInvolvementMap==null) {
                projectIdInvolvementMap = new HashMap<Integer, Involvement>();
                involvementsMap.put(person_id, projectIdInvolvementMap);
            }
            projectIdInvolvementMap.put(project_id, involvement);
        }
        initializerObject.setInvolvementsList(involvements);
        initializerObject.setInvolvementsMap(involvementsMap);
        
        //Milestones
        List<Milestone> milestones = new ArrayList<Milestone>(milestonesArray.length());
        HashMap<Integer, Milestone> milestonesMap = new HashMap<Integer, Milestone>();
        for(int i=0; i<milestonesArray.length(); i++) {
            JSONObject milestoneJson = milestonesArray.getJSONObject(i);
            int id = milestoneJson.getInt("id");
            // Milestones, severities, components, versions and custom field values keep their
            // project_id but are not checked against the projects map. An entry belonging to an
            // archived project stays, and its project_id finds no project in that map.
            int project_id = milestoneJson.getInt("project_id");
            String title = milestoneJson.getString("title");
            // Milestones carry a title instead of a name, so they use their own three-argument
            // constructor.
            Milestone milestone = new Milestone(id, project_id, title);
            milestones.add(milestone);
            milestonesMap.put(id, milestone);
        }
        initializerObject.setMilestonesList(milestones);
        initializerObject.setMilestonesMap(milestonesMap);
        
        //Severities
        ArrayList<Severity> severities = new ArrayList<Severity> (severitiesArray.length());
        HashMap<Integer, Severity> severitiesMap = new HashMap<Integer, Severity>();
        for(int i=0; i<severitiesArray.length(); i++) {
            JSONObject severityJson = severitiesArray.getJSONObject(i);
            int id = severityJson.getInt("id");
            String name = severityJson.getString("name");
            int project_id = severityJson.getInt("project_id");
            // Severities, components and versions share one shape: id, name and project_id, all
            // required.
            Severity severity = new Severity(id, name, project_id);
            severities.add(severity);
            severitiesMap.put(id, severity);
        }
        initializerObject.setSeveritiesList(severities);
        initializerObject.setSeveritiesMap(severitiesMap);
        
        //Components
        ArrayList<Component> components = new ArrayList<Component> (componentsArray.length());
        HashMap<Integer, Component> componentsMap = new HashMap<Integer, Component>();
        for(int i=0; i<componentsArray.length(); i++) {
            JSONObject componentJson = componentsArray.getJSONObject(i);
            int id = componentJson.getInt("id");
            String name = componentJson.getString("name");
            int project_id = componentJson.getInt("project_id");
            Component component = new Component(id, name, project_id);
            components.add(component);
            componentsMap.put(id, component);
        }
        initializerObject.setComponentsList(components);
        initializerObject.setComponentsMap(componentsMap);
        
        //Versions
        ArrayList<Version> versions = new ArrayList<Version> (versionsArray.length());
        HashMap<Integer, Version> versionsMap = new HashMap<Integer, Version>();
        for(int i=0; i<versionsArray.length(); i++) {
            JSONObject versionJson = versionsArray.getJSONObject(i);
            int id = versionJson.getInt("id");
            String name = versionJson.getString("name");
            int project_id = versionJson.getInt("project_id");
            Version version = new Version(id, name, project_id);
            versions.add(version);
            versionsMap.put(id, version);
        }
        initializerObject.setVersionsList(versions);
        initializerObject.setVersionsMap(versionsMap);
        
        //CustomFieldValues
        ArrayList<CustomFieldValue> cfvs = new ArrayList<CustomFieldValue> (customFieldValuesArray.length());
        HashMap<Integer, CustomFieldValue> cfvsMap = new HashMap<Integer, CustomFieldValue>();
        for(int i=0; i<customFieldValuesArray.length(); i++) {
            JSONObject cfvJson = customFieldValuesArray.getJSONObject(i);
            int field_number = cfvJson.getInt("field_number");
            int id = cfvJson.getInt("id");
            int project_id = cfvJson.getInt("project_id");
            String value = cfvJson.getString("value");
            CustomFieldValue custom_field_value = new CustomFieldValue(field_number, id, project_id, value);
            cfvs.add(custom_field_value);
            // Custom field values are keyed only by their own id, so finding the values of one
            // project and field number needs a scan of the list.
            cfvsMap.put(id, custom_field_value);
        }
        initializerObject.setCustomFieldValuesList(cfvs);
        initializerObject.setCustomFieldValuesMap(cfvsMap);
        
        //Repositories
        ArrayList<Repository> repositories = new ArrayList<Repository> (repositoriesArray.length());
        HashMap<Integer, Repository> repositoriesMap = new HashMap<Integer, Repository>();
        for(int i=0; i<repositoriesArray.length(); i++) {
            JSONObject repositoryJson = repositoriesArray.getJSONObject(i);
            int id = repositoryJson.getInt("id");
            String title = repositoryJson.getString("title");
            // Repositories are read with id and title only; no project_id is taken from them.
            Repository repository = new Repository(id, title);
            repositories.add(repository);
            repositoriesMap.put(id, repository);
        }
        initializerObject.setRepositoriesList(repositories);
        initializerObject.setRepositoriesMap(repositoriesMap);
        
        // Every setter has been called by now, so the caller receives all nine sections filled. An
        // empty array yields an empty list and map, never null.
        return initializerObject;   
    }

}
