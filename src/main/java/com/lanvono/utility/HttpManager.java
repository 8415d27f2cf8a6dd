/*
 * Wraps a remote project-tracker REST API (tickets, messages, comments, notebooks, milestones,
 * people, activity, search, changesets and attachments) in static methods that each return the raw
 * response body as a string. Each public method fills a URL template by replacing placeholder
 * tokens with the protocol, the account subdomain and numeric ids, then may build a query map or a
 * JSON body, and passes the result to a private send helper. sendRequestWithoutContent serves GET
 * and DELETE, sendRequestWithContent serves POST and PUT with a JSON body, and sendUploadRequest
 * streams a local file's bytes. All three helpers add HTTP Basic credentials, read the success and
 * error streams through readStream, and throw HttpClientErrorException for any status outside 200
 * to 299. Nothing but constants is shared between calls, so the methods need no set-up call and no
 * particular order.
 */
package com.lanvono.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Holds only constants and static methods; every request opens and disconnects its own
 * HttpURLConnection, so calls on different threads share no connection state.
 */
public class HttpManager {
		/**
		 * HTTP verbs passed to setRequestMethod; they must stay upper-case because
		 * HttpURLConnection rejects method names it does not know.
		 */
		private static final String CONNECTION_METHOD_DELETE = "DELETE";
		private static final String CONNECTION_METHOD_GET = "GET";
		private static final String CONNECTION_METHOD_POST = "POST";
		private static final String CONNECTION_METHOD_PUT = "PUT";
		/**
		 * Query-parameter names sent with the value "true" to ask the server for formatted text
		 * and for attachments and comments embedded in a single item.
		 */
		private static final String KEY_ATTACHMENTS = "attachments";
		/**
		 * Placeholder tokens found in the templates below; String.replace swaps every occurrence,
		 * and a token left unreplaced keeps its braces in the final URL.
		 */
		public static final String KEY_ATTACHMENT_ID = "{{attachment_id}}";
		private static final String KEY_CHANGESET_ID = "{{changeset_id}}";
		private static final String KEY_COMMENTS = "comments";
		private static final String KEY_COMMENT_ID = "{{comment_id}}";
		private static final String KEY_FORMATTED = "formatted";
		/**
		 * The two protocol prefixes; each builder picks one from its ssl flag to fill the protocol
		 * token at the front of a template.
		 */
		public static final String KEY_HTTP = "http://";
		public static final String KEY_HTTPS = "https://";
		public static final String KEY_MESSAGE_ID = "{{message_id}}";
		private static final String KEY_MILESTONE_ID = "{{milestone_id}}";
		public static final String KEY_NOTEBOOK_ID = "{{notebook_id}}";
		private static final String KEY_PAGE_ID = "{{page_id}}";
		public static final String KEY_PROJECT_ID = "{{project_id}}";
		public static final String KEY_PROTOCOL = "{{protocol}}";
		private static final String KEY_REPOSITORY_ID = "{{repository_id}}";
		public static final String KEY_SUBDOMAIN = "{{subdomain}}";
		public static final String KEY_TICKET_ID = "{{ticket_id}}";
		private static final String KEY_TICKET_REPORT_ID = "{{ticket_report_id}}";
		private static final String KEY_TRUE = "true";
		/**
		 * Every API template starts with the protocol and subdomain tokens, so each builder must
		 * replace both; otherwise new URL finds no known protocol and throws
		 * MalformedURLException.
		 */
		private static final String PATH_ACCOUNT_ACTIVITY = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/account/activity";
		private static final String PATH_ACCOUNT_MESSAGES = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/messages";
		private static final String PATH_ACCOUNT_MILESTONES = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/milestones";
		private static final String PATH_ACCOUNT_NOTEBOOKS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/notebooks";
		private static final String PATH_ACCOUNT_PEOPLE = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/people";
		private static final String PATH_ACCOUNT_SEARCH = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/account/search";
		private static final String PATH_ACCOUNT_TICKET_REPORTS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/ticket_reports";
		/**
		 * Ticket-report templates end in "generate", so a GET on them returns the tickets that a
		 * stored report produces, not the report's own settings.
		 */
		private static final String PATH_ACCOUNT_TICKET_REPORT_TICKETS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/ticket_reports/{{ticket_report_id}}/generate";
		private static final String PATH_CHANGESET = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/repositories/{{repository_id}}/changesets/{{changeset_id}}";
		/**
		 * Here the changeset token is filled with a commit string rather than a numeric id, see
		 * getChangesetCommit.
		 */
		private static final String PATH_CHANGESET_COMMIT = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/repositories/{{repository_id}}/commit/{{changeset_id}}";
		public static final String PATH_INITIALIZER = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/initializer";
		private static final String PATH_MESSAGE = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages/{{message_id}}";
		public static final String PATH_MESSAGE_ATTACHMENT = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages/{{message_id}}/attachments/{{attachment_id}}/download";
		public static final String PATH_MESSAGE_ATTACHMENTS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages/{{message_id}}/attachments";
		public static final String PATH_MESSAGE_ATTACHMENTS_UPLOAD = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages/{{message_id}}/attachments/upload";
		private static final String PATH_MESSAGE_COMMENT = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages/{{message_id}}/comments/{{comment_id}}";
		private static final String PATH_MESSAGE_COMMENTS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages/{{message_id}}/comments";
		public static final String PATH_NOTEBOOK_ATTACHMENT = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/notebooks/{{notebook_id}}/attachments/{{attachment_id}}/download";
		public static final String PATH_NOTEBOOK_ATTACHMENTS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/notebooks/{{notebook_id}}/attachments";
		/**
		 * Unlike the other list templates this one ends in "pages/unique", so the path differs
		 * from a plain pages listing.
		 */
		private static final String PATH_NOTEBOOK_PAGES = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/notebooks/{{notebook_id}}/pages/unique";
		private static final String PATH_PAGE = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/notebooks/{{notebook_id}}/pages/{{page_id}}";
		public static final String PATH_PEOPLE_CURRENT = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/people/current";
		private static final String PATH_PROJECT_ACTIVITY = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/activity";
		private static final String PATH_PROJECT_MESSAGES = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages";
		private static final String PATH_PROJECT_MILESTONES = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/milestones";
		private static final String PATH_PROJECT_MILESTONE_TICKETS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/milestones/{{milestone_id}}/tickets";
		private static final String PATH_PROJECT_NOTEBOOKS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/notebooks";
		private static final String PATH_PROJECT_PEOPLE = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/people";
		private static final String PATH_PROJECT_SEARCH = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/search";
		private static final String PATH_PROJECT_TICKETS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets";
		private static final String PATH_PROJECT_TICKET_REPORTS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/ticket_reports";
		private static final String PATH_PROJECT_TICKET_REPORT_TICKETS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/ticket_reports/{{ticket_report_id}}/generate";
		/**
		 * Fixed address with no placeholder tokens; nothing in this class sends a request to it.
		 */
		public static final String PATH_SIGNUP = "http://unfuddle.com/signup";
		private static final String PATH_TICKET = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}";
		private static final String PATH_TICKET_ASSOCIATED_CHANGESETS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/associated_changesets";
		private static final String PATH_TICKET_ASSOCIATED_TICKETS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/ticket_associations";
		public static final String PATH_TICKET_ATTACHMENT = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/attachments/{{attachment_id}}/download";
		public static final String PATH_TICKET_ATTACHMENTS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/attachments";
		public static final String PATH_TICKET_ATTACHMENTS_UPLOAD = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/attachments/upload";
		private static final String PATH_TICKET_COMMENT = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/comments/{{comment_id}}";
		private static final String PATH_TICKET_COMMENTS = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/comments";
		private static final String PATH_TICKET_TIME_ENTRIES = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/time_entries";
		private static final String SERVER_PATH = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/";
		/**
		 * Log tag used when a failed status is logged just before the exception is thrown.
		 */
		private static final String TAG = "HttpManager";

	/**
	 * Asks the platform connectivity service for the active network; a null result means no
	 * network, and a network that is still connecting already counts as online, so true does not
	 * guarantee the next request succeeds.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo needs the network-state permission in the app manifest; without it
		// the platform throws a SecurityException here.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static String deleteMessage(int messageId, int projectId,
            String username, String password, String subdomain, boolean ssl)
            throws IOException, InterruptedException {
        String path = PATH_MESSAGE.replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_MESSAGE_ID, String.valueOf(messageId));
        // An empty parameter map is passed further down, so no "?" is appended to the URL.
        return sendDeleteRequest(path, username, password);
    }

    /**
     * Fills the message and comment ids into the comment template; the id argument order is
     * comment, message, project, which is the reverse of the path order.
     */
    public static String deleteMessageComment(int commentId, int messageId,
            int projectId, String username, String password, String subdomain,
            boolean ssl) throws IOException, InterruptedException {
        String path = PATH_MESSAGE_COMMENT
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_MESSAGE_ID, String.valueOf(messageId))
                .replace(KEY_COMMENT_ID, String.valueOf(commentId));
        return sendDeleteRequest(path, username, password);
    }

    /**
     * Same template as getTicket and putTicket; only the HTTP verb differs, so changing
     * PATH_TICKET affects all three.
     */
    public static String deleteTicket(int ticketId, int projectId,
    		String username, String password,
            String subdomain, boolean ssl) throws IOException,
            InterruptedException {
        String path = PATH_TICKET.replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_TICKET_ID, String.valueOf(ticketId));
        return sendDeleteRequest(path, username, password);
    }

    /**
     * Deletes one ticket comment; all three ids are required, since a zero id still becomes the
     * path segment "0" and is sent as is.
     */
    public static String deleteTicketComment(int commentId, int ticketId,
            int projectId, String username, String password, String subdomain,
            boolean ssl) throws IOException, InterruptedException {
        String path = PATH_TICKET_COMMENT
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_TICKET_ID, String.valueOf(ticketId))
                .replace(KEY_COMMENT_ID, String.valueOf(commentId));
        return sendDeleteRequest(path, username, password);
    }

    /**
     * Account-wide endpoints need only the protocol and subdomain tokens; no project id is
     * involved.
     */
    public static String getAccountActivity(String username,
    		String password, String subdomain, boolean ssl)
    		throws IOException, InterruptedException {
    	// The lone semicolon on its own line ends the replace chain; the two replaced tokens are
    	// the only ones in this template.
    	String path = PATH_ACCOUNT_ACTIVITY
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
    			;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Lists messages across the whole account rather than for one project, using the same GET path
     * as the other account lists.
     */
    public static String getAccountMessages(String username,
    		String password, String subdomain, boolean ssl)
    		throws IOException, InterruptedException {
    	String path = PATH_ACCOUNT_MESSAGES
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                ;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Account milestone list; the response body is returned unparsed for the caller to read as
     * JSON.
     */
    public static String getAccountMilestones(String username,
    		String password, String subdomain, boolean ssl)
    		throws IOException, InterruptedException {
    	String path = PATH_ACCOUNT_MILESTONES
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                ;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Account notebook list; a non-2xx status surfaces as HttpClientErrorException from the
     * helper.
     */
    public static String getAccountNotebooks(String username,
    		String password, String subdomain, boolean ssl)
    		throws IOException, InterruptedException {
    	String path = PATH_ACCOUNT_NOTEBOOKS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                ;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Account people list, fetched with a plain GET and no query parameters.
     */
    public static String getAccountPeople(String username,
    		String password, String subdomain, boolean ssl)
    		throws IOException, InterruptedException {
    	String path = PATH_ACCOUNT_PEOPLE
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                ;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Sends query and filter as URL parameters; neither may be null, since the query builder calls
     * equals on each value, and an empty filter is written as a bare key joined by a comma instead
     * of "&".
     */
    public static String getAccountSearch(String searchQuery, String searchFilters,
    		String username, String password, String subdomain,
    		boolean ssl) throws IOException, InterruptedException {
    	String path = PATH_ACCOUNT_SEARCH
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
    			;
    	// HashMap gives no iteration order, so "query" and "filter" may appear in either order in
    	// the final URL.
    	HashMap<String, String> requestParams = new HashMap<String, String>();
    	requestParams.put("query", searchQuery);
    	requestParams.put("filter", searchFilters);

    	return sendGetRequest(path, username, password, requestParams);
    }

    /**
     * Lists the stored ticket reports for the whole account.
     */
    public static String getAccountTicketReports(String username, String password,
            String subdomain,
            boolean ssl) throws IOException, InterruptedException {
        String path = PATH_ACCOUNT_TICKET_REPORTS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain);
        return sendGetRequest(path, username, password);
    }

    /**
     * Runs an account-level ticket report by id and returns its generated ticket list.
     */
    public static String getAccountTicketReportTickets(int reportId, String username, String password,
                                               String subdomain, boolean ssl)
            throws IOException, InterruptedException {
        String path = PATH_ACCOUNT_TICKET_REPORT_TICKETS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_TICKET_REPORT_ID, String.valueOf(reportId));
        return sendGetRequest(path, username, password);
    }

    /**
     * Fills the ticket and project ids into the associated-changesets template and returns the
     * server's list unparsed.
     */
    public static String getAssociatedChangesets(int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException {
		String path = PATH_TICKET_ASSOCIATED_CHANGESETS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				.replace(KEY_TICKET_ID, String.valueOf(ticketId))
				;
		return sendGetRequest(path, username, password);
	}

	/**
	 * Changesets are addressed by repository, not by project, so this path carries no project id.
	 */
	public static String getChangeset(int changesetId, int repositoryId,
			String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException {
		String path = PATH_CHANGESET
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_REPOSITORY_ID, String.valueOf(repositoryId))
				.replace(KEY_CHANGESET_ID, String.valueOf(changesetId))
				;
		return sendGetRequest(path, username, password);
	}

	/**
	 * The commit string goes into the path as given, without URL encoding, so characters such as
	 * "/" or spaces in it change the request path.
	 */
	public static String getChangesetCommit(String commit, int repositoryId,
    		String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException {
    	String path = PATH_CHANGESET_COMMIT
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_REPOSITORY_ID, String.valueOf(repositoryId))
				.replace(KEY_CHANGESET_ID, commit)
				;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Fetches the initializer resource; it needs only credentials and subdomain, so it can be
     * called before any project id is known.
     */
    public static String getInitializer(String username, String password,
    		String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
      	String path = PATH_INITIALIZER
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
        		;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Requests one message with the formatted, attachments and comments flags all set to "true",
     * so the server can return the item together with its attachments and comments.
     */
    public static String getMessage(int messageId, int projectId,
    		String username, String password,
    		String subdomain, boolean ssl) throws IOException, InterruptedException {
    	String path = PATH_MESSAGE.replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
    			.replace(KEY_SUBDOMAIN, subdomain)
    			.replace(KEY_PROJECT_ID, String.valueOf(projectId))
    			.replace(KEY_MESSAGE_ID, String.valueOf(messageId));

    	HashMap<String, String> requestParams = new HashMap<String, String>();
    	requestParams.put(KEY_FORMATTED, KEY_TRUE);
    	requestParams.put(KEY_ATTACHMENTS, KEY_TRUE);
        requestParams.put(KEY_COMMENTS, KEY_TRUE);

    	return sendGetRequest(path, username, password, requestParams);
    }

    /**
     * Lists the attachments of one notebook; GET with no extra query parameters.
     */
    public static String getNotebookAttachments(int notebookId,
    		int projectId, String username, String password,
    		String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_NOTEBOOK_ATTACHMENTS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
    			.replace(KEY_PROJECT_ID, String.valueOf(projectId))
    			.replace(KEY_NOTEBOOK_ID, String.valueOf(notebookId))
    			;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Fetches the notebook's pages through the "pages/unique" path.
     */
    public static String getNotebookPages(int notebookId, int projectId,
    		String username, String password,
    		String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_NOTEBOOK_PAGES
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				.replace(KEY_NOTEBOOK_ID, String.valueOf(notebookId))
				;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Only the formatted flag is sent for a page, so no attachments or comments flags are added to
     * this request.
     */
    public static String getPage(int pageId, int notebookId, int projectId,
    		String username, String password,
    		String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_PAGE.replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
    			.replace(KEY_PROJECT_ID, String.valueOf(projectId))
    			.replace(KEY_NOTEBOOK_ID, String.valueOf(notebookId))
    			.replace(KEY_PAGE_ID, String.valueOf(pageId));

    	HashMap<String, String> requestParams = new HashMap<String, String>();
    	requestParams.put(KEY_FORMATTED, KEY_TRUE);

    	return sendGetRequest(path, username, password, requestParams);
    }

    /**
     * Project activity is capped by the limit parameter; for example the URL ends in
     * "/projects/3/activity?limit=50" for project 3.
     */
    public static String getProjectActivity(int projectId, String username,
    		String password, String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
        String path = PATH_PROJECT_ACTIVITY
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId));

    	HashMap<String, String> requestParams = new HashMap<String, String>();
    	requestParams.put("limit", "50");

    	return sendGetRequest(path, username, password, requestParams);
    }

    /**
     * Lists messages of one project; the same template also serves postMessage, where POST creates
     * rather than lists.
     */
    public static String getProjectMessages(int projectId, String username,
    		String password, String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_PROJECT_MESSAGES
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId));
        return sendGetRequest(path, username, password);
    }

    /**
     * Lists the milestones of one project.
     */
    public static String getProjectMilestones(int projectId, String username,
    		String password, String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_PROJECT_MILESTONES
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId));
        return sendGetRequest(path, username, password);
    }

    /**
     * Fills both project and milestone ids to list the tickets filed under that milestone.
     */
    public static String getProjectMilestoneTickets(int milestoneId,
    		int projectId, String username, String password,
    		String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_PROJECT_MILESTONE_TICKETS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_MILESTONE_ID, String.valueOf(milestoneId));
        return sendGetRequest(path, username, password);
    }

    /**
     * Lists the notebooks of one project.
     */
    public static String getProjectNotebooks(int projectId, String username,
    		String password, String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_PROJECT_NOTEBOOKS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId));
        return sendGetRequest(path, username, password);
    }

    /**
     * Lists the people with access to one project.
     */
    public static String getProjectPeople(int projectId, String username,
    		String password, String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_PROJECT_PEOPLE
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				;
    	return sendGetRequest(path, username, password);
    }

    /**
     * Project search sends three parameters with a limit of 100; as in getAccountSearch, a null
     * query or filter throws NullPointerException and an empty one becomes a bare key after a
     * comma.
     */
    public static String getProjectSearch(String searchQuery, String searchFilters,
    		int projectId, String username, String password,
    		String subdomain, boolean ssl) throws IOException,
    		InterruptedException {
    	String path = PATH_PROJECT_SEARCH
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				;

    	HashMap<String, String> requestParams = new HashMap<String, String>();
    	requestParams.put("limit", "100");
    	requestParams.put("query", searchQuery);
    	requestParams.put("filter", searchFilters);

    	return sendGetRequest(path, username, password, requestParams);
    }

    /**
     * Lists the ticket reports stored for one project.
     */
    public static String getProjectTicketReports(int projectId,
    		String username, String password, String subdomain,
    		boolean ssl) throws IOException, InterruptedException {
    	String path = PATH_PROJECT_TICKET_REPORTS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
    			.replace(KEY_PROJECT_ID, String.valueOf(projectId))
    			;

    	return sendGetRequest(path, username, password);
    }

    /**
     * Runs a project ticket report by id; the report id and project id must both be filled or the
     * braces remain in the URL.
     */
    public static String getProjectTicketReportTickets(int reportId, int projectId,
                                                String username, String password,
                                                String subdomain, boolean ssl)
            throws IOException, InterruptedException {
        String path = PATH_PROJECT_TICKET_REPORT_TICKETS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_TICKET_REPORT_ID, String.valueOf(reportId));
        return sendGetRequest(path, username, password);
    }

    /**
     * Like getMessage, asks for formatted text with attachments and comments included in one
     * response.
     */
    public static String getTicket(int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException {
		String path = PATH_TICKET.replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
				.replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				.replace(KEY_TICKET_ID, String.valueOf(ticketId));

		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(KEY_FORMATTED, KEY_TRUE);
		requestParams.put(KEY_ATTACHMENTS, KEY_TRUE);
		requestParams.put(KEY_COMMENTS, KEY_TRUE);

		return sendGetRequest(path, username, password, requestParams);
	}

	/**
	 * Returns the tickets linked to this ticket through the ticket_associations path.
	 */
	public static String getTicketAssociations(int ticketId, int projectId,
			String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException {
		String path = PATH_TICKET_ASSOCIATED_TICKETS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				.replace(KEY_TICKET_ID, String.valueOf(ticketId))
				;

		return sendGetRequest(path, username, password);
	}

	/**
	 * Returns the time entries recorded on one ticket.
	 */
	public static String getTicketTimeEntries(int ticketId, int projectId,
    		String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException {
    	String path = PATH_TICKET_TIME_ENTRIES
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				.replace(KEY_TICKET_ID, String.valueOf(ticketId))
				;

    	return sendGetRequest(path, username, password);
    }

    /**
     * Fetches the person that the given credentials belong to, which also makes it a cheap way to
     * check a username, password and subdomain together.
     */
    public static String getUser(String username, String password, String subdomain, boolean ssl) throws JSONException, InterruptedException, IOException {
		String path = PATH_PEOPLE_CURRENT
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				;
		return sendGetRequest(path, username, password);
	}

	/**
	 * Sends {"message":{"title":..,"body":..,"project_id":..}} as the POST body to the project's
	 * message list; with org.json a null title or body removes that key rather than sending JSON
	 * null.
	 */
	public static String postMessage(String topic, String text, int projectId,
    		String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
    	String path = PATH_PROJECT_MESSAGES
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				;
    	JSONObject rootObject = new JSONObject();
    	JSONObject messageObject = new JSONObject();
    	messageObject.put("title", topic);
    	messageObject.put("body", text);
    	messageObject.put("project_id", projectId);
    	rootObject.put("message", messageObject);

    	return sendPostRequest(path, username, password, rootObject.toString());
    }

    /**
     * Posts attachment metadata that points at an earlier upload through its key; the upload
     * itself is done by postMessageAttachmentFile, and this method sends no file bytes.
     */
    public static String postMessageAttachment(String key, String filename, int messageId,
    		int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
    	String path = PATH_MESSAGE_ATTACHMENTS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_MESSAGE_ID, String.valueOf(messageId))
    			.replace(KEY_PROJECT_ID, String.valueOf(projectId))
    			;

    	// split takes a regular expression, so the dot is quoted; unquoted, every character would
    	// match, the array would be empty and indexing length-1 would throw.
    	String[] filenameSplit = filename.split(Pattern.quote("."));
    	// The last segment is taken as the extension, for example "photo.jpg" gives "jpg" and
    	// content_type "image/jpg"; a name without a dot uses the whole name as the extension.
    	String fileExtension = filenameSplit[filenameSplit.length-1];
    	JSONObject rootObject = new JSONObject();
    	JSONObject attachmentObject = new JSONObject();
    	attachmentObject.put("content_type", "image/"+fileExtension);
    	attachmentObject.put("filename", filename);
    	JSONObject uploadObject = new JSONObject();
    	uploadObject.put("key", key);
    	attachmentObject.put("upload", uploadObject);
    	rootObject.put("attachment", attachmentObject);

    	return sendPostRequest(path, username, password, rootObject.toString());
    }

    /**
     * Here filename is a local file path; its bytes are streamed as the body of a POST to the
     * message upload path.
     */
    public static String postMessageAttachmentFile(String filename, int messageId, int projectId,
                                               String username, String password,
                                               String subdomain, boolean ssl)
            throws IOException, InterruptedException, JSONException {
        String path = PATH_MESSAGE_ATTACHMENTS_UPLOAD
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_MESSAGE_ID, String.valueOf(messageId));
        return sendUploadRequest(path, filename, username, password);
    }

    /**
     * Wraps the text as {"comment":{"body":..}} and POSTs it to the message's comment list.
     */
    public static String postMessageComment(String text, int messageId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
    	String path = PATH_MESSAGE_COMMENTS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_MESSAGE_ID, String.valueOf(messageId));
    	JSONObject rootObject = new JSONObject();
    	JSONObject commentObject = new JSONObject();
    	commentObject.put("body", text);
    	rootObject.put("comment", commentObject);

    	return sendPostRequest(path, username, password, rootObject.toString());
    }

    /**
     * Builds the full ticket object from all given fields; priority is put as a string while the
     * other ids stay numbers, and a null string field is dropped from the JSON by org.json.
     */
    public static String postTicket(int assigneeId, int componentId, String description, String dueOn, int field1ValueId, int field2ValueId, int field3ValueId, int milestoneId, int priority, String resolution, int severityId, String status, String summary, int versionId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
		String path = PATH_PROJECT_TICKETS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId));
		JSONObject rootObject = new JSONObject();
		JSONObject ticketObject = new JSONObject();
		ticketObject.put("assignee_id", assigneeId);
		ticketObject.put("component_id", componentId);
		ticketObject.put("description", description);
        ticketObject.put("due_on", dueOn);
        ticketObject.put("field1_value_id", field1ValueId);
        ticketObject.put("field2_value_id", field2ValueId);
        ticketObject.put("field3_value_id", field3ValueId);
        ticketObject.put("milestone_id", milestoneId);
		// Priority is converted with String.valueOf, so the JSON carries "3" rather than 3.
		ticketObject.put("priority", String.valueOf(priority));
		ticketObject.put("project_id", projectId);
        ticketObject.put("resolution", resolution);
        ticketObject.put("severity_id", severityId);
        ticketObject.put("status", status);
		ticketObject.put("summary", summary);
        ticketObject.put("version_id", versionId);
		rootObject.put("ticket", ticketObject);

		// The body is wrapped under a top-level "ticket" key before it is serialized and posted.
		return sendPostRequest(path, username, password, rootObject.toString());
	}

	/**
	 * Ticket counterpart of postMessageAttachment: the same JSON shape and the same extension
	 * rule, sent to the ticket's attachment list instead of a message's.
	 */
	public static String postTicketAttachment(String key, String filename,
			int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
		String path = PATH_TICKET_ATTACHMENTS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_TICKET_ID, String.valueOf(ticketId))
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				;

		String[] filenameSplit = filename.split(Pattern.quote("."));
		String fileExtension = filenameSplit[filenameSplit.length-1];
		JSONObject rootObject = new JSONObject();
		JSONObject attachmentObject = new JSONObject();
		attachmentObject.put("content_type", "image/"+fileExtension);
		attachmentObject.put("filename", filename);
		JSONObject uploadObject = new JSONObject();
		uploadObject.put("key", key);
		attachmentObject.put("upload", uploadObject);
		rootObject.put("attachment", attachmentObject);

		return sendPostRequest(path, username, password, rootObject.toString());
	}

	/**
	 * Streams the local file at filename to the ticket upload path through sendUploadRequest.
	 */
	public static String postTicketAttachmentFile(String filename, int ticketId,
											   int projectId,
											   String username, String password,
											   String subdomain, boolean ssl)
			throws IOException, InterruptedException, JSONException {
		String path = PATH_TICKET_ATTACHMENTS_UPLOAD
				.replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
				.replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				.replace(KEY_TICKET_ID, String.valueOf(ticketId));
		return sendUploadRequest(path, filename, username, password);
	}

	/**
	 * Posts a new comment on a ticket using the same {"comment":{"body":..}} body as message
	 * comments.
	 */
	public static String postTicketComment(String text, int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
    	String path = PATH_TICKET_COMMENTS
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_TICKET_ID, String.valueOf(ticketId));
    	JSONObject rootObject = new JSONObject();
    	JSONObject commentObject = new JSONObject();
    	commentObject.put("body", text);
    	rootObject.put("comment", commentObject);

    	return sendPostRequest(path, username, password, rootObject.toString());
    }

    /**
     * Sends the same JSON shape as postMessage but with PUT to the single-message URL, so it
     * replaces the title and body of an existing message.
     */
    public static String putMessage(String topic, String text, int messageId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
    	String path = PATH_MESSAGE
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_MESSAGE_ID, String.valueOf(messageId));
        JSONObject rootObject = new JSONObject();
    	JSONObject messageObject = new JSONObject();
    	messageObject.put("title", topic);
    	messageObject.put("body", text);
		messageObject.put("project_id", projectId);
    	rootObject.put("message", messageObject);

    	return sendPutRequest(path, username, password, rootObject.toString());
    }

    /**
     * Updates an existing message comment by PUT; only the body field is sent.
     */
    public static String putMessageComment(String text, int commentId, int messageId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
    	String path = PATH_MESSAGE_COMMENT
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_MESSAGE_ID, String.valueOf(messageId))
                .replace(KEY_COMMENT_ID, String.valueOf(commentId));
    	JSONObject rootObject = new JSONObject();
    	JSONObject commentObject = new JSONObject();
    	commentObject.put("body", text);
    	rootObject.put("comment", commentObject);

    	return sendPutRequest(path, username, password, rootObject.toString());
    }

    /**
     * PUT counterpart of postTicket with the same field set; every field is sent each time, so
     * callers must pass the current values of the fields they do not mean to change.
     */
    public static String putTicket(int assigneeId, int componentId, String description, String dueOn, int field1ValueId, int field2ValueId, int field3ValueId, int milestoneId, int priority, String resolution, int severityId, String status, String summary, int versionId, int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
		String path = PATH_TICKET
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
                .replace(KEY_PROJECT_ID, String.valueOf(projectId))
                .replace(KEY_TICKET_ID, String.valueOf(ticketId));
		JSONObject rootObject = new JSONObject();
		JSONObject ticketObject = new JSONObject();
        ticketObject.put("assignee_id", assigneeId);
        ticketObject.put("component_id", componentId);
        ticketObject.put("description", description);
        ticketObject.put("due_on", dueOn);
        ticketObject.put("field1_value_id", field1ValueId);
        ticketObject.put("field2_value_id", field2ValueId);
        ticketObject.put("field3_value_id", field3ValueId);
        ticketObject.put("milestone_id", milestoneId);
		ticketObject.put("priority", String.valueOf(priority));
		ticketObject.put("project_id", projectId);
        ticketObject.put("resolution", resolution);
        ticketObject.put("severity_id", severityId);
        ticketObject.put("status", status);
		ticketObject.put("summary", summary);
        ticketObject.put("version_id", versionId);
		rootObject.put("ticket", ticketObject);

		return sendPutRequest(path, username, password, rootObject.toString());
	}

	/**
	 * Updates an existing ticket comment by PUT with only the body field.
	 */
	public static String putTicketComment(String text, int commentId, int ticketId, int projectId, String username, String password, String subdomain, boolean ssl) throws IOException, InterruptedException, JSONException {
		String path = PATH_TICKET_COMMENT
                .replace(KEY_PROTOCOL, ssl ? KEY_HTTPS : KEY_HTTP)
                .replace(KEY_SUBDOMAIN, subdomain)
				.replace(KEY_PROJECT_ID, String.valueOf(projectId))
				.replace(KEY_TICKET_ID, String.valueOf(ticketId))
				.replace(KEY_COMMENT_ID, String.valueOf(commentId));
		JSONObject rootObject = new JSONObject();
		JSONObject commentObject = new JSONObject();
		commentObject.put("body", text);
		rootObject.put("comment", commentObject);

        return sendPutRequest(path, username, password, rootObject.toString());
	}

	/**
	 * DELETE carries no body and no query, so it reuses the content-free helper with an empty map.
	 */
	private static String sendDeleteRequest(String path, String username,
    		String password) throws IOException,
    		InterruptedException {
    	return sendRequestWithoutContent(CONNECTION_METHOD_DELETE, path, username, password, new HashMap<String, String>());
    }

    /**
     * Convenience overload for GETs without query parameters; it forwards an empty map, which
     * makes the builder skip the query string.
     */
    private static String sendGetRequest(String path, String username,
    		String password) throws IOException,
    		InterruptedException {
    	return sendGetRequest(path, username, password, new HashMap<String, String>());
    }

    /**
     * Every GET ends here and then shares its URL building, authentication and error handling with
     * DELETE.
     */
    private static String sendGetRequest(String path, String username,
    		String password, HashMap<String, String> parameters) throws IOException,
    		InterruptedException {
    	return sendRequestWithoutContent(CONNECTION_METHOD_GET, path, username, password, parameters);
    }

    /**
     * POST and PUT differ only in the verb handed to sendRequestWithContent.
     */
    private static String sendPostRequest(String path, String username,
    		String password, String content) throws IOException,
    		InterruptedException {
    	return sendRequestWithContent(CONNECTION_METHOD_POST, path, username, password, content);
    }

    private static String sendPutRequest(String path, String username,
    		String password, String content) throws IOException,
    		InterruptedException {
    	return sendRequestWithContent(CONNECTION_METHOD_PUT, path, username, password, content);
    }

    /**
     * Appends the parameters to the path, sends the request with Basic authentication, reads both
     * the success and error streams, and returns the success body or throws on a non-2xx status.
     */
    private static String sendRequestWithoutContent(String method, String path,
    		String username, String password, HashMap<String, String> parameters) throws IOException,
    		InterruptedException {
		StringBuilder builder = new StringBuilder(path);

		// With an empty map the path is used unchanged, so no trailing "?" is added.
		if(!parameters.isEmpty()) {
			// A "?" is added only when the path does not already hold one; the templates in this
			// class contain none.
			if(!builder.toString().contains("?")) {
				builder.append("?");
			}

			// i counts entries so that no separator goes before the first parameter.
			int i = 0;
			for(Map.Entry<String, String> parameter : parameters.entrySet()) {
				// Later entries are joined by "&" when their value is non-empty and by "," when it
				// is empty; for example {query:"bug", filter:""} in that order gives
				// "?query=bug,filter".
				if(i != 0) {
					if(!(parameter.getValue().equals(""))) {
						builder.append("&");
					} else {
						builder.append(",");
					}
				}

				// An empty value writes the key alone with no "=", and a null value throws
				// NullPointerException on this equals call.
				if(parameter.getValue().equals("")) {
					builder.append(parameter.getKey());
				} else {
					// Only the value is URL-encoded, as UTF-8, where a space becomes "+"; keys are
					// appended as they are.
					builder.append(parameter.getKey()).append("=")
				    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
				}

				i++;
			}
		}

		String urlString = builder.toString();
		URL url = new URL(urlString);
		// openConnection creates the connection object without sending anything; the request goes
		// out on the first call that needs the response.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);

		// Credentials are joined as "user:password" and Base64-encoded; NO_WRAP keeps the encoder
		// from adding a line break, which would corrupt the header value.
		String authorization = username + ":" + password;
		String encoded = Base64.encodeToString(authorization.getBytes(),
				Base64.NO_WRAP);
		connection.setRequestProperty("Authorization", "Basic " + encoded);
		// The JSON content type is set even though no body is sent here.
		connection
				.setRequestProperty("Content-Type", "application/json");

		InputStream inputStream = null;
		String response = "";
		// Reading the body is what sends the request; for an error status the platform throws
		// FileNotFoundException, which is swallowed so response stays "" and the error stream is
		// read next.
		try {
			inputStream = connection.getInputStream();
			response = readStream(inputStream);

		} catch (FileNotFoundException e) {
			// do nothing when the stream isn't there
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		InputStream errorStream = null;
		String responseError = "";
		// getErrorStream returns null when the server reported no error, so readStream returns
		// null and responseError is null on success.
		try {
			errorStream = connection.getErrorStream();
			responseError = readStream(errorStream);

		} catch (FileNotFoundException e) {
			// do nothing when the stream isn't there
		} finally {
			if (errorStream != null) {
				errorStream.close();
			}
		}

		// The status is read after both streams; the connection keeps the code from the exchange,
		// so reading it now does not send a second request.
		int responseCode = connection.getResponseCode();

		connection.disconnect();

		// Any code outside 200 to 299 is turned into HttpClientErrorException, with the URL
		// including its query string and the error body in the message.
		if(responseCode < HttpURLConnection.HTTP_OK || responseCode > 299) {
			Log.e(TAG, response);
			throw new HttpClientErrorException(HttpStatus.valueOf(responseCode),
                    "HTTP connection error on "+urlString+" : "+responseError);
		}

		// On success this is the body as readStream built it, with each line ending in "\n", or ""
		// for an empty body.
		return response;
    }

    /**
     * Sends a JSON body with POST or PUT and returns the success body, applying the same stream
     * handling and status check as the content-free helper.
     */
    private static String sendRequestWithContent(String method, String path,
    		String username, String password, String content) throws IOException,
    		InterruptedException {
    	URL url = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		// setDoOutput must be true before getOutputStream, or the connection refuses to give an
		// output stream.
		connection.setDoOutput(true);

		String authorization = username + ":" + password;
		String encoded = Base64.encodeToString(authorization.getBytes(),
				Base64.NO_WRAP);
		connection.setRequestProperty("Authorization", "Basic " + encoded);
		connection
				.setRequestProperty("Content-Type", "application/json");

		// The body is written and closed before any response stream is asked for, because asking
		// for the response completes the request.
		OutputStream outputStream = connection.getOutputStream();
		// getBytes uses the platform default charset, which is UTF-8 on Android, matching the JSON
		// that was built.
		outputStream.write(content.getBytes());
		outputStream.close();

		InputStream inputStream = null;
		String response = "";
		// As in the content-free helper, an error status makes getInputStream throw
		// FileNotFoundException, leaving response empty.
		try {
			inputStream = connection.getInputStream();
			response = readStream(inputStream);

		} catch (FileNotFoundException e) {
			// do nothing when the stream isn't there
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		InputStream errorStream = null;
		String responseError = "";
		try {
			errorStream = connection.getErrorStream();
			responseError = readStream(errorStream);

		} catch (FileNotFoundException e) {
			// do nothing when the stream isn't there
		} finally {
			if (errorStream != null) {
				errorStream.close();
			}
		}
		
		int responseCode = connection.getResponseCode();

		connection.disconnect();

		// Unlike the GET path, the error message names only the base path, because this helper
		// takes no query parameters.
		if(responseCode < HttpURLConnection.HTTP_OK || responseCode > 299) {
			Log.e(TAG, response);
			throw new HttpClientErrorException(HttpStatus.valueOf(responseCode),
                    "HTTP connection error on "+path+" : "+responseError);
		}

		return response;
    }

    /**
     * Streams the raw bytes of a local file as a POST body in chunks of at most 1 MiB and returns
     * the response body, applying the same status check as the other helpers.
     */
    private static String sendUploadRequest(String path, String filename, String username, String password) throws IOException, InterruptedException {
    	int maxBufferSize = 1024*1024;

        // The file is opened before any connection; a missing file throws FileNotFoundException
        // here, so no request is made.
        FileInputStream fileInputStream = new FileInputStream(new File(filename));

		URL url = new URL(path);
    	HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Caches are turned off for the upload so an earlier response is not reused.
        connection.setUseCaches(false);

        connection.setRequestMethod(CONNECTION_METHOD_POST);

        String authorization = username+":"+password;
		String encoded = Base64.encodeToString(authorization.getBytes(),
				Base64.NO_WRAP);
		String authHeader = "Basic "+encoded;

		connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", authHeader);
        connection.setRequestProperty("Connection", "Keep-Alive");
        // The body is sent as application/octet-stream, the raw file bytes, while Accept asks for
        // a JSON reply.
        connection.setRequestProperty("Content-Type", "application/octet-stream");

        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

        // The first chunk size is the smaller of the bytes available and 1 MiB; each later chunk
        // is no larger, because available() only falls as the file is read, so the buffer never
        // overflows.
        int bytesAvailable = fileInputStream.available();

        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        // The loop stops when read returns 0 or -1; for example a file of 2.5 MiB goes out as 1
        // MiB, 1 MiB and 0.5 MiB, then available() is 0, the requested length is 0, read returns 0
        // and the loop ends; an empty file sends no bytes.
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        while(bytesRead > 0) {
        	outputStream.write(buffer, 0, bytesRead);

            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

		// Asking for the status code completes the upload and waits for the server's reply.
		int responseCode = connection.getResponseCode();
		// The status text is kept for the log line written when the upload fails.
		String responseMessage = connection.getResponseMessage();

		String response = "";
		InputStream inputStream = null;
		// An error status makes getInputStream throw FileNotFoundException, which is swallowed so
		// the error stream can be read next.
		try {
			inputStream = connection.getInputStream();
			response = readStream(inputStream);

		} catch (FileNotFoundException e) {
			// do nothing when the stream isn't there
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		InputStream errorStream = null;
		String responseError = "";
		try {
			errorStream = connection.getErrorStream();
			responseError = readStream(errorStream);

		} catch (FileNotFoundException e) {
			// do nothing when the stream isn't there
		} finally {
			if (errorStream != null) {
				errorStream.close();
			}
		}

        // Close and disconnect
        fileInputStream.close();
        // The file and the request stream are closed only after the response has been read.
        outputStream.flush();
        outputStream.close();
        connection.disconnect();

		// The same 2xx check as the other helpers; on failure the status text is logged and the
		// error body goes into the exception message.
		if(responseCode < HttpURLConnection.HTTP_OK || responseCode > 299) {
			Log.e(TAG, responseMessage);
			throw new HttpClientErrorException(HttpStatus.valueOf(responseCode),
                    "HTTP connection error on "+path+" : "+responseError);
		}

        return response;
    }

    /**
     * Reads a stream line by line into one string; a null stream returns null so callers can pass
     * getErrorStream's result directly.
     */
    private static String readStream(InputStream inputStream)
			throws IOException, InterruptedException {
		if (inputStream == null) {
			return null;
		}
		
		// InputStreamReader uses the platform default charset; readLine strips "\n", "\r" or
		// "\r\n", so "a\r\nb" becomes "a\nb\n", and a trailing "\n" is always added.
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = bufferedReader.readLine();
		StringBuilder builder = new StringBuilder();

		while (line != null) {
			// Thread.interrupted clears the interrupt flag while checking it; the check runs once
			// per line, so interrupting the calling thread aborts a long body between lines and
			// closes both reader and stream.
			if (Thread.interrupted()) {
				bufferedReader.close();
				inputStream.close();
				throw new InterruptedException(
						"Thread was interrupted while trying to decode input stream.");
			}
			// Each line gets a "\n" appended, so the result ends with a line break even when the
			// server's body did not.
			builder.append(line).append('\n');
			line = bufferedReader.readLine();
		}

		// Closing the reader also closes the wrapped stream; the second close on the stream is
		// harmless, and the callers' finally blocks close it a third time without error.
		bufferedReader.close();
		inputStream.close();

		return builder.toString();
	}
}
