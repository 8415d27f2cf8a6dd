/*
 * Runs a search screen with a results list in the left container and, on tablets, a detail pane in
 * the right container. On phones, a result click opens a separate detail activity instead of the
 * pane. The project, user, credentials and query arrive as fragment arguments from newInstance,
 * are copied into fields in onCreate, and are passed on to each detail fragment or intent.
 * onCreateView must run before any click, activity result or loadResults call, because those use
 * mResultsListFragment, which it assigns. Message and ticket edits or deletes refresh the list,
 * and options-menu callbacks are forwarded to both child panes.
 */
package com.lanvono.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.view.activity.ChangesetDetailActivity;
import com.lanvono.view.activity.MessageDetailActivity;
import com.lanvono.view.activity.PageDetailActivity;
import com.lanvono.view.activity.TicketDetailActivity;

public class SearchableFragment extends SherlockFragment implements ResultsListFragment.OnResultsListFragmentListener,
                                                                    MessageDetailFragment.OnMessageDetailFragmentListener,
                                                                    TicketDetailFragment.OnTicketDetailFragmentListener {
    /**
     * These defaults are overwritten in onCreate; Bundle.getInt returns 0, not -1, for a key that
     * is absent from the arguments.
     */
    private int mProjectId = -1;
    private int mUserId = -1;
    private boolean mUserIsAdministrator = false;
    private String mSearchQuery = null;
    private String mSearchFilters = null;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;
    /**
     * Set in onCreateView to either a newly added list or the one the child manager already holds;
     * every refresh path goes through it.
     */
    private ResultsListFragment mResultsListFragment = null;

    /**
     * onActivityResult refreshes only for these two codes, so the page and changeset activities,
     * which start without a result code, never trigger a refresh.
     */
    private static final int CODE_MESSAGE_DETAIL = 1;
    private static final int CODE_TICKET_DETAIL = 2;

    /**
     * newInstance writes these keys and onCreate reads them; if a key changes on only one side,
     * onCreate silently reads default values.
     */
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
    private static final String KEY_SEARCH_QUERY = "search_query";
    private static final String KEY_SEARCH_FILTERS = "search_filters";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes and does not get
        // onCreate again, so the argument reads below happen once per object.
        setRetainInstance(true);
        // Without this, the menu callbacks that forward to the child panes would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mSearchQuery = getArguments().getString(KEY_SEARCH_QUERY);
        mSearchFilters = getArguments().getString(KEY_SEARCH_FILTERS);
        mUserId = getArguments().getInt(KEY_USER_ID);
        mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searchable, container, false);

        // If the child manager already holds a list, for example after the view is recreated, that
        // list is reused rather than adding a second one on top of it.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_left) == null) {
            mResultsListFragment = ResultsListFragment.newInstance(mSearchQuery, mSearchFilters, mProjectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_searchable_framelayout_left, mResultsListFragment).commit();
        } else {
            mResultsListFragment = (ResultsListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_left);
        }

        // The listener is set on every view creation, so a list reused from the child manager also
        // reports its clicks here.
        mResultsListFragment.setOnResultClickListener(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from a message or ticket activity refreshes the list; a cancelled
        // activity leaves the results as they are.
        if ((requestCode == CODE_MESSAGE_DETAIL || requestCode == CODE_TICKET_DETAIL) && resultCode == Activity.RESULT_OK) {
            mResultsListFragment.refreshData();
        }

        super.onActivityResult(requestCode, resultCode, data);

        // The result is also handed to the detail pane, if one is shown, so a child that started
        // an activity can handle the reply.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) != null) {
            getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles message and ticket results; any other type string does nothing. On a tablet, if the
     * right pane already holds the same kind of detail fragment, it reloads in place. Otherwise a
     * new fragment replaces whatever is there, such as a ticket pane replaced by a message pane,
     * and this fragment becomes its listener so its edits and deletes refresh the list.
     */
    @Override
    public void onResultClick(int id, String type, int projectId) {
        // The comparison is case-sensitive; a null type would throw a NullPointerException here.
        if (type.equals("Message")) {
            if (LanvonoApplication.isDeviceTablet(getActivity())) {
                if (getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) != null && getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) instanceof MessageDetailFragment) {
                    MessageDetailFragment messageDetailFragment = (MessageDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right);
                    messageDetailFragment.loadMessage(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
                } else {
                    MessageDetailFragment messageDetailFragment = MessageDetailFragment.newInstance(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
                    messageDetailFragment.setOnMessageDetailFragmentListener(this);
                    getChildFragmentManager().beginTransaction().replace(R.id.fragment_searchable_framelayout_right, messageDetailFragment).commit();
                }
            } else {
                // Phone path: these extra names are what MessageDetailActivity receives. The
                // request code lets onActivityResult refresh the list when the activity returns
                // RESULT_OK.
                Intent messageDetailIntent = new Intent(getActivity(), MessageDetailActivity.class);
                messageDetailIntent.putExtra("message_id", id);
                messageDetailIntent.putExtra("project_id", projectId);
                messageDetailIntent.putExtra("user_id", mUserId);
                messageDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
                messageDetailIntent.putExtra("username", mUsername);
                messageDetailIntent.putExtra("password", mPassword);
                messageDetailIntent.putExtra("subdomain", mSubdomain);
                messageDetailIntent.putExtra("ssl", mSsl);

                startActivityForResult(messageDetailIntent, CODE_MESSAGE_DETAIL);
            }
        } else if (type.equals("Ticket")) {
            if (LanvonoApplication.isDeviceTablet(getActivity())) {
                if (getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) != null && getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) instanceof TicketDetailFragment) {
                    TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right);
                    ticketDetailFragment.loadTicket(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
                } else {
                    TicketDetailFragment ticketDetailFragment = TicketDetailFragment.newInstance(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
                    ticketDetailFragment.setOnTicketDetailFragmentListener(this);
                    getChildFragmentManager().beginTransaction().replace(R.id.fragment_searchable_framelayout_right, ticketDetailFragment).commit();
                }
            } else {
                Intent ticketDetailIntent = new Intent(getActivity(), TicketDetailActivity.class);
                ticketDetailIntent.putExtra("ticket_id", id);
                ticketDetailIntent.putExtra("project_id", projectId);
                ticketDetailIntent.putExtra("user_id", mUserId);
                ticketDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
                ticketDetailIntent.putExtra("username", mUsername);
                ticketDetailIntent.putExtra("password", mPassword);
                ticketDetailIntent.putExtra("subdomain", mSubdomain);
                ticketDetailIntent.putExtra("ssl", mSsl);

                startActivityForResult(ticketDetailIntent, CODE_TICKET_DETAIL);
            }
        }
    }

    /**
     * Page results also carry a notebook id. The detail fragment call does not take the
     * administrator flag, although the intent does. The new fragment gets no listener, and the
     * phone path uses plain startActivity, so neither path refreshes the list afterwards.
     */
    @Override
    public void onResultClick(int id, String type, int notebookId, int projectId) {
        if (type.equals("Page")) {
            if (LanvonoApplication.isDeviceTablet(getActivity())) {
                if (getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) != null && getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) instanceof PageDetailFragment) {
                    PageDetailFragment pageDetailFragment = (PageDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right);
                    pageDetailFragment.loadPage(id, notebookId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
                } else {
                    PageDetailFragment pageDetailFragment = PageDetailFragment.newInstance(id, notebookId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
                    getChildFragmentManager().beginTransaction().replace(R.id.fragment_searchable_framelayout_right, pageDetailFragment).commit();
                }
            } else {
                Intent pageDetailIntent = new Intent(getActivity(), PageDetailActivity.class);
                pageDetailIntent.putExtra("page_id", id);
                pageDetailIntent.putExtra("notebook_id", notebookId);
                pageDetailIntent.putExtra("project_id", projectId);
                pageDetailIntent.putExtra("user_id", mUserId);
                pageDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
                pageDetailIntent.putExtra("username", mUsername);
                pageDetailIntent.putExtra("password", mPassword);
                pageDetailIntent.putExtra("subdomain", mSubdomain);
                pageDetailIntent.putExtra("ssl", mSsl);

                startActivity(pageDetailIntent);
            }
        }
    }

    /**
     * Changeset results are identified by a commit string and repository id rather than by a
     * numeric id and project. Otherwise they are routed the same way as pages.
     */
    @Override
    public void onResultClick(String type, String commit, int repositoryId) {
        if (type.equals("Changeset")) {
            if (LanvonoApplication.isDeviceTablet(getActivity())) {
                if (getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) != null && getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right) instanceof ChangesetDetailFragment) {
                    ChangesetDetailFragment changesetDetailFragment = (ChangesetDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right);
                    changesetDetailFragment.loadChangeset(commit, repositoryId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
                } else {
                    ChangesetDetailFragment changesetDetailFragment = ChangesetDetailFragment.newInstance(commit, repositoryId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
                    getChildFragmentManager().beginTransaction().replace(R.id.fragment_searchable_framelayout_right, changesetDetailFragment).commit();
                }
            } else {
                Intent changesetDetailIntent = new Intent(getActivity(), ChangesetDetailActivity.class);
                changesetDetailIntent.putExtra("commit", commit);
                changesetDetailIntent.putExtra("repository_id", repositoryId);
                changesetDetailIntent.putExtra("user_id", mUserId);
                changesetDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
                changesetDetailIntent.putExtra("username", mUsername);
                changesetDetailIntent.putExtra("password", mPassword);
                changesetDetailIntent.putExtra("subdomain", mSubdomain);
                changesetDetailIntent.putExtra("ssl", mSsl);

                startActivity(changesetDetailIntent);
            }
        }
    }

    /**
     * Any edit or delete in a message or ticket pane re-fetches the whole list, so removed or
     * retitled entries update.
     */
    @Override
    public void onMessageDeleted() {
        mResultsListFragment.refreshData();
    }

    @Override
    public void onMessageEdited() {
        mResultsListFragment.refreshData();
    }

    @Override
    public void onTicketDeleted() {
        mResultsListFragment.refreshData();
    }

    @Override
    public void onTicketEdited() {
        mResultsListFragment.refreshData();
    }

    /**
     * The inputs go into the arguments bundle so that they survive when the system recreates the
     * fragment through its no-argument constructor.
     */
    public static SearchableFragment newInstance(String searchQuery, String searchFilters, int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
        SearchableFragment searchableFragment = new SearchableFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
        args.putString(KEY_SEARCH_QUERY, searchQuery);
        args.putString(KEY_SEARCH_FILTERS, searchFilters);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);

        searchableFragment.setArguments(args);

        return searchableFragment;
    }

    /**
     * Starts a new search in place. The detail pane is removed first, so no item from the previous
     * search stays open. The fields are then replaced, so later clicks build detail views with the
     * new project and credentials. Finally the existing list is asked to reload. The arguments
     * bundle is not changed.
     */
    public void loadResults(String searchQuery, String searchFilters, int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
        Fragment detailFragment = getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right);
        if (detailFragment != null) {
            getChildFragmentManager().beginTransaction().remove(detailFragment).commit();
        }

        mSearchQuery = searchQuery;
        mSearchFilters = searchFilters;
        mProjectId = projectId;
        mUserId = userId;
        mUserIsAdministrator = userIsAdministrator;
        mUsername = username;
        mPassword = password;
        mSubdomain = subdomain;
        mSsl = ssl;

        mResultsListFragment.loadResults(searchQuery, searchFilters, projectId, userId, userIsAdministrator, username, password, subdomain, ssl);
    }

    /**
     * Looks the list up by container rather than using the field; it returns null before the child
     * has been added.
     */
    private ResultsListFragment getListFragment() {
        return (ResultsListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_left);
    }

    /**
     * Returns null before a result is opened, and on phones, where nothing in this class adds to
     * the right container.
     */
    private SherlockFragment getDetailFragment() {
        return (SherlockFragment) getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right);
    }

    /**
     * The list adds its items to the shared menu before the detail pane adds its own.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getListFragment() != null) {
            getListFragment().onCreateOptionsMenu(menu, inflater);
        }

        if (getDetailFragment() != null) {
            getDetailFragment().onCreateOptionsMenu(menu, inflater);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getListFragment() != null) {
            getListFragment().onPrepareOptionsMenu(menu);
        }

        if (getDetailFragment() != null) {
            getDetailFragment().onPrepareOptionsMenu(menu);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each selection goes to both children whatever they return; only the superclass result is
     * reported back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getListFragment() != null) {
            getListFragment().onOptionsItemSelected(item);
        }

        if (getDetailFragment() != null) {
            getDetailFragment().onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }
}
