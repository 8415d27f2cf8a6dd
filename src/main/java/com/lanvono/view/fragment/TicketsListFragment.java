/*
 * Shows a list of tickets in one of three modes, chosen by which id the fragment arguments carry:
 * the tickets of a milestone, the tickets of a report grouped under sticky headers, or the tickets
 * associated with one ticket. onCreate sends an initializer request for the people and projects
 * maps the adapter needs, plus the mode's ticket request, through a RoboSpice SpiceManager; the
 * inner listener classes then fill the shared TicketsListAdapter and switch between the progress
 * bar, empty view and error panel. The associated mode has two stages: the association list
 * arrives first, then one ticket request goes out per association, and mTicketAssociations counts
 * the replies still outstanding before the list is shown. onStart starts the manager and, after a
 * stop with loading unfinished, re-attaches listeners to pending requests by their cache keys. On
 * tablets the list keeps one checked row whose position survives recreation.
 */
package com.lanvono.view.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Initializer;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.model.Ticket;
import com.lanvono.model.TicketAssociation;
import com.lanvono.model.TicketAssociationsList;
import com.lanvono.model.TicketGroupsList;
import com.lanvono.model.TicketsList;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetMilestoneTicketsRequest;
import com.lanvono.request.GetTicketAssociationsRequest;
import com.lanvono.request.GetTicketReportTicketsRequest;
import com.lanvono.request.GetTicketRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.TicketsListAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own item-click and scroll listener, so the list view reports taps and scroll changes
 * straight back into this fragment's position fields.
 */
public class TicketsListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Argument keys written by the three factory methods. Each instance sets only one of the
     * milestone, report and ticket ids, and the unset ones read back as INVALID_ID, which is what
     * every mode test checks.
     */
    private static final String KEY_MILESTONE_ID            = "milestone_id";
    private static final String KEY_REPORT_ID            = "report_id";

    private static final String KEY_TICKET_ID            = "ticket_id";
    private static final String KEY_USER_ID            = "user_id";
    private static final String KEY_PROJECT_ID          = "project_id";
    private static final String KEY_USERNAME            = "username";
    private static final String KEY_PASSWORD            = "password";
    private static final String KEY_SUBDOMAIN           = "subdomain";
    private static final String KEY_SSL                 = "ssl";

    /**
     * Key under which onSaveInstanceState stores mCurrentCheckedPosition and onActivityCreated
     * reads it back.
     */
    private static final String KEY_LIST_POSITION       = "list_position";

    /**
     * Serves both as the default for absent id arguments and as the "mode not selected" sentinel
     * in every if/else-if chain over the three ids.
     */
    private static final int INVALID_ID                 = -1;
    private static final int INVALID_POSITION           = -1;

    private StickyListHeadersListView mStickyListView   = null;
    private ProgressBar mProgressBar                    = null;
    private View mEmptyView                             = null;
    private RelativeLayout mConnectionErrorContainer    = null;

    /**
     * Number of associated-ticket replies still awaited. It stays -1 until the association list
     * arrives, is then set to its size, and each TicketRequestListener callback decrements it.
     */
    private int mTicketAssociations                     = -1;
    /**
     * On tablets this is the checked row. On phones it is the first visible row once scrolling
     * stops. Either way it is saved with the instance state and passed to setSelection after a
     * load.
     */
    private int mCurrentCheckedPosition                 = INVALID_POSITION;
    /**
     * Updated on every scroll callback on phones; copied into mCurrentCheckedPosition only when
     * the scroll goes idle.
     */
    private int mCurrentFirstVisibleItem                = 0;

    private int mMilestoneId                            = INVALID_ID;
    private int mReportId                               = INVALID_ID;

    private int mTicketId                               = INVALID_ID;
    private int mProjectId                              = INVALID_ID;
    private int mUserId                                 = INVALID_ID;
    private String mUsername                            = null;
    private String mPassword                            = null;
    private String mSubdomain                           = null;
    private boolean mSsl                                = false;

    /**
     * isFirstRun stays true until the first onStart, so listeners are re-attached only on later
     * starts. isLoadFinished is set by each terminal listener path and decides whether a recreated
     * view shows the progress bar or the empty text.
     */
    private boolean isFirstRun                          = true;
    private boolean isLoadFinished                      = false;

    /**
     * Used only in the associated-tickets mode: the association pairs and the tickets fetched for
     * them, both handed together to the adapter.
     */
    private List<TicketAssociation> mTicketAssociationsList = null;
    private List<Ticket> mTicketsList                   = null;

    private SpiceManager mSpiceManager                  = null;
    private TicketsListAdapter mListAdapter           = null;
    private OnTicketClickListener mOnTicketClickListener;

    /**
     * Retry button handler. It hides the error panel, shows the progress bar and repeats the
     * request for the current mode. The associated path goes through loadAssociatedTicketsList,
     * which also discards tickets collected so far and clears the adapter.
     */
    private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mConnectionErrorContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            if (mMilestoneId != INVALID_ID) {
                // ALWAYS_EXPIRED makes the request ignore any cached copy. The cache key still
                // identifies the request, so onStart can find it while it is pending.
                mSpiceManager.execute(new GetMilestoneTicketsRequest(mMilestoneId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MilestoneTicketsRequestListener());
            } else if (mReportId != INVALID_ID) {
                mSpiceManager.execute(new GetTicketReportTicketsRequest(mReportId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new TicketReportTicketsRequestListener());
            } else if (mTicketId != INVALID_ID) {
                loadAssociatedTicketsList(mTicketId, mProjectId);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be built through one
        // of the factory methods below.
        Bundle args = getArguments();
        mMilestoneId = args.getInt(KEY_MILESTONE_ID, INVALID_ID);
        mReportId = args.getInt(KEY_REPORT_ID, INVALID_ID);
        mTicketId = args.getInt(KEY_TICKET_ID, INVALID_ID);

        // No default is given here, so a missing user or project id reads as 0 rather than
        // INVALID_ID.
        mUserId = getArguments().getInt(KEY_USER_ID);
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);

        // The adapter is created here rather than in onCreateView so its rows outlive a destroyed
        // and recreated view.
        mListAdapter = new TicketsListAdapter(getActivity());
        mListAdapter.setProjectId(mProjectId);

        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // ALWAYS_RETURNED accepts a cached initializer of any age, so the people and projects maps
        // are fetched from the network only when nothing is cached under this user's key.
        mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
        if (mMilestoneId != INVALID_ID) {
            mSpiceManager.execute(new GetMilestoneTicketsRequest(mMilestoneId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MilestoneTicketsRequestListener());
        } else if (mReportId != INVALID_ID) {
            mSpiceManager.execute(new GetTicketReportTicketsRequest(mReportId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new TicketReportTicketsRequestListener());
        } else if (mTicketId != INVALID_ID) {
            // Creates both lists empty before any reply, so the loop in onStart and
            // TicketRequestListener can use them safely. The checked position starts at 0 so the
            // first associated ticket is the one highlighted.
            mTicketAssociationsList = new ArrayList<TicketAssociation>();
            mTicketsList = new ArrayList<Ticket>();
            mCurrentCheckedPosition = 0;
            mSpiceManager.execute(new GetTicketAssociationsRequest(mTicketId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new AssociatedTicketsRequestListener());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tickets_list, container, false);
        assert view != null;

        mStickyListView = (StickyListHeadersListView) view.findViewById(R.id.fragment_tickets_list_listview);
        mStickyListView.setAdapter(mListAdapter);
        mStickyListView.setOnItemClickListener(this);
        mStickyListView.setOnScrollListener(this);

        mEmptyView = view.findViewById(R.id.fragment_tickets_list_text_empty);
        // The empty text stays visible only when a finished load left the adapter with zero rows.
        // In every other case it is hidden until a success listener attaches it as the list's
        // empty view.
        if (!isLoadFinished || mListAdapter.getCount() != 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        }
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_tickets_list_progressbar);
        mConnectionErrorContainer = (RelativeLayout) view.findViewById(R.id.fragment_tickets_list_layout_error);
        Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_tickets_list_button_error);
        connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);

        // The progress bar starts visible on the first creation and whenever the view is recreated
        // while a request is still running.
        if (isFirstRun || !isLoadFinished) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved position overrides the 0 set in onCreate for the associated mode.
        if (savedInstanceState != null) {
            mCurrentCheckedPosition = savedInstanceState.getInt(KEY_LIST_POSITION);
        }

        // Single-choice mode is turned on only on tablets. On phones the list never shows a
        // checked row, and mCurrentCheckedPosition just tracks scrolling.
        if (LanvonoApplication.isDeviceTablet(getActivity())) {
            mStickyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mStickyListView.setItemChecked(mCurrentCheckedPosition, true);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the manager bound to the activity. onStop pairs this with shouldStop, so requests
        // are serviced only between the two.
        mSpiceManager.start(getActivity());

        // Runs only on a restart after the first onStart while a load is unfinished. It attaches
        // fresh listeners to any request still pending under the same result class and cache key,
        // so a reply arriving now still updates this view.
        if (!isFirstRun && !isLoadFinished) {
            mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
            if (mMilestoneId != INVALID_ID) {
                mSpiceManager.addListenerIfPending(TicketsList.class, getJsonCacheKey(), new MilestoneTicketsRequestListener());
            } else if (mReportId != INVALID_ID) {
                mSpiceManager.addListenerIfPending(TicketGroupsList.class, getJsonCacheKey(), new TicketReportTicketsRequestListener());
            } else if (mTicketId != INVALID_ID) {
                mSpiceManager.addListenerIfPending(TicketAssociationsList.class, getJsonCacheKey(), new AssociatedTicketsRequestListener());
                // Each associated ticket was requested under its own per-ticket key, so one
                // listener is re-attached per association pair.
                for (TicketAssociation ticketAssociation : mTicketAssociationsList) {
                    int ticketId = getAssociatedTicketId(ticketAssociation);
                    mSpiceManager.addListenerIfPending(Ticket.class, getTicketJsonCacheKey(ticketId), new TicketRequestListener());
                }
            }
        } else {
            // On the first start the requests from onCreate still hold their original listeners,
            // so this start only clears the flag.
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        // The manager stops before the fragment's own onStop runs.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LIST_POSITION, mCurrentCheckedPosition);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Rows are read as Ticket in every mode. mOnTicketClickListener must be set through
        // setOnTicketClickListener before the first tap, because it is called without a null
        // check.
        Ticket ticket = (Ticket) mListAdapter.getItem(position);
        mOnTicketClickListener.onTicketClick(ticket.getId(), ticket.getProjectId());

        // On tablets the old row is unchecked before the new one is checked, so exactly one row
        // stays marked.
        if(LanvonoApplication.isDeviceTablet(getActivity())) {
            mStickyListView.setItemChecked(mCurrentCheckedPosition, false);
            mCurrentCheckedPosition = position;
            mStickyListView.setItemChecked(mCurrentCheckedPosition, true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Phones have no checked row, so the first visible item is recorded instead. It becomes
        // the restore position once scrolling goes idle.
        if (!LanvonoApplication.isDeviceTablet(getActivity())) {
            mCurrentFirstVisibleItem = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Copying only at SCROLL_STATE_IDLE keeps the saved position at where the list came to
        // rest, not at an intermediate fling position.
        if (!LanvonoApplication.isDeviceTablet(getActivity()) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mCurrentCheckedPosition = mCurrentFirstVisibleItem;
        }
    }

    /**
     * Builds a milestone-mode instance. Only KEY_MILESTONE_ID is set among the three mode ids, so
     * the milestone branch wins in onCreate and getJsonCacheKey.
     */
    public static TicketsListFragment newMilestoneInstance(int milestoneId, int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
        TicketsListFragment ticketsListFragment = new TicketsListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MILESTONE_ID, milestoneId);
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        ticketsListFragment.setArguments(args);
        return ticketsListFragment;
    }

    /**
     * Builds a report-mode instance; the report reply is shown as grouped rows with headers.
     */
    public static TicketsListFragment newReportInstance(int reportId, int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
        TicketsListFragment ticketsListFragment = new TicketsListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REPORT_ID, reportId);
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        ticketsListFragment.setArguments(args);
        return ticketsListFragment;
    }

    /**
     * Builds an associated-tickets instance for the given ticket; its list is filled in two
     * request stages.
     */
    public static TicketsListFragment newAssociatedTicketsInstance(int ticketId, int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
        TicketsListFragment ticketsListFragment = new TicketsListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TICKET_ID, ticketId);
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        ticketsListFragment.setArguments(args);
        return ticketsListFragment;
    }

    /**
     * Switches an existing fragment to another milestone. It touches the progress bar and list, so
     * it needs onCreateView to have run. The empty view is detached so it does not show while the
     * cleared adapter has no rows; the success listener attaches it again.
     */
    public void loadMilestoneTicketsList(int milestoneId, int projectId) {
        mMilestoneId = milestoneId;
        mProjectId = projectId;

        mListAdapter.setProjectId(projectId);
        mListAdapter.clearAdapter();

        mProgressBar.setVisibility(View.VISIBLE);
        mStickyListView.setEmptyView(null);
        mEmptyView.setVisibility(View.INVISIBLE);
        isLoadFinished = false;

        mSpiceManager.execute(new GetMilestoneTicketsRequest(mMilestoneId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MilestoneTicketsRequestListener());
    }

    /**
     * Same sequence as loadMilestoneTicketsList, but for a report. It updates only mReportId, and
     * the other mode ids keep their values.
     */
    public void loadReportTicketsList(int reportId, int projectId) {
        mReportId = reportId;
        mProjectId = projectId;

        mListAdapter.setProjectId(projectId);
        mListAdapter.clearAdapter();

        mProgressBar.setVisibility(View.VISIBLE);
        mStickyListView.setEmptyView(null);
        mEmptyView.setVisibility(View.INVISIBLE);
        isLoadFinished = false;

        mSpiceManager.execute(new GetTicketReportTicketsRequest(mReportId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new TicketReportTicketsRequestListener());
    }

    /**
     * Starts a fresh tickets list for the new ticket. mTicketAssociationsList is replaced only
     * once the association reply arrives.
     */
    public void loadAssociatedTicketsList(int ticketId, int projectId) {
        mTicketId = ticketId;
        mProjectId = projectId;
        mTicketsList = new ArrayList<Ticket>();

        mListAdapter.setProjectId(projectId);
        mListAdapter.clearAdapter();

        mProgressBar.setVisibility(View.VISIBLE);
        mStickyListView.setEmptyView(null);
        mEmptyView.setVisibility(View.INVISIBLE);
        isLoadFinished = false;

        mSpiceManager.execute(new GetTicketAssociationsRequest(mTicketId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new AssociatedTicketsRequestListener());
    }

    public void setOnTicketClickListener(OnTicketClickListener listener) {
        mOnTicketClickListener = listener;
    }

    /**
     * Unchecks the row stored in mCurrentCheckedPosition, but leaves the stored position itself
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void clearListSelection() {
        mStickyListView.setItemChecked(mCurrentCheckedPosition, false);
    }

    /**
     * Builds the cache key for the current mode's main request, testing milestone, then report,
     * then ticket. With user 7: milestone 12 gives "7_milestones_12_tickets"; report 5 in project
     * 3 gives "7_projects_3_reports_5_tickets", or "7_reports_5_tickets" when the project id is
     * -1. With no mode id it returns null.
     */
    private String getJsonCacheKey() {
        if (mMilestoneId != INVALID_ID) {
            return mUserId + "_milestones_" + mMilestoneId + "_tickets";
        } else if (mReportId != INVALID_ID) {
            return mProjectId == INVALID_ID ? mUserId + "_reports_" + mReportId + "_tickets" : mUserId + "_projects_" + mProjectId + "_reports_" + mReportId + "_tickets";
        } else if (mTicketId != INVALID_ID) {
            return mUserId + "_projects_" + mProjectId + "_tickets_" + mTicketId + "_associated_tickets";
        } else {
            return null;
        }
    }

    /**
     * Key for one associated ticket's request; user 7, project 3 and ticket 42 give
     * "7_projects_3_tickets_42". onStart rebuilds the same key to re-attach listeners.
     */
    private String getTicketJsonCacheKey(int ticketId) {
        return mUserId + "_projects_" + mProjectId + "_tickets_" + ticketId;
    }

    /**
     * Either side of a pair can hold the current ticket. For the pair (10, 42): when mTicketId is
     * 10 the result is 42, and when mTicketId is 42 the first check fails and 10 is returned.
     */
    private int getAssociatedTicketId(TicketAssociation ticketAssociation) {
        // The associated ticket is whichever side of the pair isn't the current ticket
        if (ticketAssociation.getTicket1Id() == mTicketId) {
            return ticketAssociation.getTicket2Id();
        }
        return ticketAssociation.getTicket1Id();
    }

    /**
     * Depends only on the user id, so every mode and project for that user shares one cached
     * initializer.
     */
    private String getInitializerJsonCacheKey() {
        return mUserId + "_initializer";
    }

    /**
     * Implemented by the host to open a ticket; it receives the ticket id and the ticket's project
     * id.
     */
    public interface OnTicketClickListener {
        public void onTicketClick(int ticketId, int projectId);
    }

    /**
     * A failure is ignored, and the list still loads without the maps. On success the people and
     * projects maps go to the adapter, independently of when the ticket rows arrive.
     */
    private class InitializerRequestListener implements RequestListener<Initializer> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Initializer initializer) {
            if (initializer != null) {
                HashMap<Integer, Person> peopleMap = initializer.getPeopleMap();
                HashMap<Integer, Project> projectsMap = initializer.getProjectsMap();
                mListAdapter.setMaps(peopleMap, projectsMap);
            }
        }
    }

    /**
     * Handles the milestone reply, a flat TicketsList.
     */
    private class MilestoneTicketsRequestListener implements RequestListener<TicketsList> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Marks the load finished so a later onStart does not wait for it, then shows the
            // error panel with its retry button.
            isLoadFinished = true;
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(TicketsList ticketsList) {
            isLoadFinished = true;

            // The empty view is attached only now, so the ListView shows it by itself if the reply
            // has no rows. It is first set invisible so the ListView decides its visibility.
            mStickyListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.INVISIBLE);

            if (ticketsList != null) {
                mStickyListView.setVisibility(View.VISIBLE);
                mListAdapter.setAdapterList(ticketsList.getTickets());
                // setSelection is posted so it runs after the list has taken the new rows,
                // scrolling back to the saved or last-checked position.
                mStickyListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mStickyListView.setSelection(mCurrentCheckedPosition);
                    }
                });
            }
        }
    }

    /**
     * Handles the report reply. setAdapterGroupsList receives the ticket groups so the sticky list
     * can draw one header per group.
     */
    private class TicketReportTicketsRequestListener implements RequestListener<TicketGroupsList> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            isLoadFinished = true;
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(TicketGroupsList ticketGroupsList) {
            isLoadFinished = true;

            mStickyListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.INVISIBLE);

            if (ticketGroupsList != null) {
                mStickyListView.setVisibility(View.VISIBLE);
                mListAdapter.setAdapterGroupsList(ticketGroupsList.getTicketGroups());
                mStickyListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mStickyListView.setSelection(mCurrentCheckedPosition);
                    }
                });
            }
        }
    }

    /**
     * First stage of the associated mode: the list of association pairs for mTicketId.
     */
    private class AssociatedTicketsRequestListener implements RequestListener<TicketAssociationsList> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            isLoadFinished = true;
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(TicketAssociationsList ticketAssociationsList) {
            if (ticketAssociationsList != null) {

                mTicketAssociationsList = ticketAssociationsList.getTicketAssociations();
                // Sets the countdown to the number of pairs; every TicketRequestListener callback
                // then decrements it once.
                mTicketAssociations = mTicketAssociationsList.size();

                // With no associations no ticket requests are sent, so the load finishes here and
                // the empty lists go to the adapter, letting the empty view appear.
                if (mTicketAssociations == 0) {
                    isLoadFinished = true;

                    mStickyListView.setEmptyView(mEmptyView);
                    mEmptyView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mConnectionErrorContainer.setVisibility(View.INVISIBLE);

                    mStickyListView.setVisibility(View.VISIBLE);

                    mListAdapter.setAdapterList(mTicketAssociationsList, mTicketsList);

                } else {
                    // One request per associated ticket, keyed per ticket. Tickets are appended to
                    // mTicketsList in the order their replies arrive.
                    for (TicketAssociation ticketAssociation : mTicketAssociationsList) {
                        int ticketId = getAssociatedTicketId(ticketAssociation);
                        mSpiceManager.execute(new GetTicketRequest(ticketId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getTicketJsonCacheKey(ticketId), DurationInMillis.ALWAYS_EXPIRED, new TicketRequestListener());
                    }
                }
            }
        }
    }

    private class TicketRequestListener implements RequestListener<Ticket> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The countdown is decremented on failure too, so it still reflects the number of
            // outstanding replies.
            mTicketAssociations--;
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Ticket ticket) {
            // The decrement comes before the null check, so a null ticket still counts as a reply.
            mTicketAssociations--;

            if (ticket != null) {
                mTicketsList.add(ticket);

                // The list is shown only after the last reply. For 3 associations the counter goes
                // 3, 2, 1, 0, and only the third callback reaches this block.
                if (mTicketAssociations == 0) {
                    isLoadFinished = true;

                    mStickyListView.setEmptyView(mEmptyView);
                    mEmptyView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mConnectionErrorContainer.setVisibility(View.INVISIBLE);

                    mStickyListView.setVisibility(View.VISIBLE);

                    // The adapter receives both the pairs and the fetched tickets together.
                    mListAdapter.setAdapterList(mTicketAssociationsList, mTicketsList);

                    // On tablets the checked row is restored and the first collected ticket is
                    // opened through the click listener. The outer post runs that after this
                    // callback returns; the inner post to the list applies setSelection after the
                    // list has taken its rows.
                    if (LanvonoApplication.isDeviceTablet(getActivity())) {
                        mStickyListView.setItemChecked(mCurrentCheckedPosition, true);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnTicketClickListener.onTicketClick(mTicketsList.get(0).getId(), mProjectId);
                                mStickyListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStickyListView.setSelection(mCurrentCheckedPosition);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }
}
