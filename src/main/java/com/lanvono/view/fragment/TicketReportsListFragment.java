/*
 * Lists a project's ticket reports, fetched through a RoboSpice SpiceManager under a per-user
 * cache key that leaves out the project when the id is -1. onCreate issues the first request;
 * onStart and onStop bind and unbind the manager, and a later onStart re-attaches a listener if a
 * request is still pending. Each reply hides the progress bar, fills the adapter and notifies the
 * host through OnReportsListFragmentListener; on tablets it also checks a row and opens that
 * report automatically. mCurrentCheckedPosition is shared by taps, scroll tracking and reloads so
 * that the same row comes back. The host must set its listener before any reply arrives or any row
 * is tapped.
 */
package com.lanvono.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.TicketReport;
import com.lanvono.model.TicketReportsList;
import com.lanvono.request.GetTicketReportsRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.TicketReportsAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

public class TicketReportsListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private ListView mListView = null;
    private View mEmptyView = null;
    private ProgressBar mProgressBar = null;
    /**
     * On tablets this is the checked row. On phones it is the top visible row saved when scrolling
     * stops, and a reload scrolls back to it.
     */
    private int mCurrentCheckedPosition = 0;
    private int mCurrentFirstVisibleItem = 0;
    private int mProjectId = -1;
    private int mUserId = -1;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;
    /**
     * Stays true until the first onStart. That start skips re-attaching a listener, because
     * onCreate's execute already passed one.
     */
    private boolean isFirstRun = true;
    /**
     * Set when a reply for the current project arrives; on view recreation it decides whether the
     * progress bar and empty view show.
     */
    private boolean isLoadFinished = false;
    private SpiceManager mSpiceManager = null;
    private TicketReportsAdapter mListAdapter = null;
    private OnReportsListFragmentListener mOnReportsListFragmentListener = null;

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    /**
     * onReportClick fires for user taps and also for the automatic selection after a tablet load.
     * onLoadFinished fires after each success or failure for the current project.
     */
    public interface OnReportsListFragmentListener {
        public void onReportClick(int id, String title);

        public void onLoadFinished();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mUserId = getArguments().getInt(KEY_USER_ID);
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);

        // The adapter is created here rather than in onCreateView, so loaded rows outlive view
        // recreation.
        mListAdapter = new TicketReportsAdapter(getActivity());

        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // A cached result up to one day old may be returned instead of a network fetch.
        mSpiceManager.execute(new GetTicketReportsRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ONE_DAY, new TicketReportsRequestListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_reports_list, container, false);
        assert view != null;

        mListView = (ListView) view.findViewById(R.id.fragment_ticket_reports_list_listview);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        mEmptyView = view.findViewById(R.id.fragment_ticket_reports_list_text_empty);

        // The empty view is hidden while loading or when rows exist; otherwise it keeps its layout
        // visibility.
        if (!isLoadFinished || mListAdapter.getCount() != 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_ticket_reports_list_progressbar);

        // Single choice is used only on tablets, where the checked row marks the report shown in
        // the host's pane.
        if (LanvonoApplication.isDeviceTablet(getActivity())) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }

        // The progress bar shows until a load finishes; a recreated view after a finished load
        // keeps its layout default.
        if (isFirstRun || !isLoadFinished) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        mSpiceManager.start(getActivity());

        // A request may still be running from before the stop. addListenerIfPending attaches a
        // fresh listener only if that request is pending.
        if (!isFirstRun) {
            mSpiceManager.addListenerIfPending(TicketReportsList.class, getJsonCacheKey(), new TicketReportsRequestListener());
        } else {
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        mSpiceManager.shouldStop();

        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host is told before the checked row moves.
        TicketReport ticketReport = (TicketReport) mListAdapter.getItem(position);

        mOnReportsListFragmentListener.onReportClick(ticketReport.getId(), ticketReport.getTitle());

        if (LanvonoApplication.isDeviceTablet(getActivity())) {
            mListView.setItemChecked(mCurrentCheckedPosition, false);
            mCurrentCheckedPosition = position;
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }
    }

    /**
     * On phones the top visible row is tracked here and, once scrolling stops, becomes the restore
     * position. For example, if scrolling stops with row 12 at the top and a refresh returns 20
     * rows, the list scrolls to 12; if it returns 10 rows, it resets to 0.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!LanvonoApplication.isDeviceTablet(getActivity())) {
            mCurrentFirstVisibleItem = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!LanvonoApplication.isDeviceTablet(getActivity())) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mCurrentCheckedPosition = mCurrentFirstVisibleItem;
            }
        }
    }

    public static TicketReportsListFragment newInstance(int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
        TicketReportsListFragment ticketReportsListFragment = new TicketReportsListFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);

        ticketReportsListFragment.setArguments(args);

        return ticketReportsListFragment;
    }

    /**
     * Needs a created view. It resets the screen to loading, empties the adapter and checks row 0,
     * then fetches under the new project's cache key. The new listener captures the new id, so
     * late replies for the old project are ignored.
     */
    public void setProjectId(int projectId) {
        mProjectId = projectId;

        mListView.setEmptyView(null);
        mEmptyView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        isLoadFinished = false;

        mListAdapter.clearAdapter();
        mCurrentCheckedPosition = 0;

        mSpiceManager.execute(new GetTicketReportsRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ONE_DAY, new TicketReportsRequestListener());
    }

    /**
     * ALWAYS_EXPIRED forces a fresh fetch instead of a cached reply. The current rows and position
     * stay until the reply arrives.
     */
    public void refreshData() {
        mSpiceManager.execute(new GetTicketReportsRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new TicketReportsRequestListener());
    }

    public void setOnReportsListFragmentListener(OnReportsListFragmentListener listener) {
        mOnReportsListFragmentListener = listener;
    }

    /**
     * For example, user 7 with project -1 gives "7_reports", and with project 3 gives
     * "7_projects_3_reports", so different users never share a cached list.
     */
    private String getJsonCacheKey(){
        return (mProjectId == -1 ? mUserId + "_reports" : mUserId + "_projects_" + mProjectId + "_reports");
    }

    /**
     * Each execute or re-attach creates a new listener, so every reply is checked against the
     * project that was current when its request was made.
     */
    private class TicketReportsRequestListener implements RequestListener<TicketReportsList> {
        private final int mRequestProjectId = mProjectId;  // a reply for a project no longer chosen is dropped

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (mRequestProjectId != mProjectId) {
                return;
            }
            // A failure ends loading just like a success, but leaves an empty list.
            isLoadFinished = true;

            // setEmptyView hands control of mEmptyView's visibility to the ListView from here on.
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mOnReportsListFragmentListener.onLoadFinished();

            mListAdapter.setAdapterList(new ArrayList<TicketReport>());
        }

        @Override
        public void onRequestSuccess(TicketReportsList ticketReportsList) {
            if (mRequestProjectId != mProjectId) {
                return;
            }
            isLoadFinished = true;

            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mOnReportsListFragmentListener.onLoadFinished();

            if (ticketReportsList != null) {
                mListAdapter.setAdapterList(ticketReportsList.getTicketReports());

                // Keeps the restore position within the new data; for example, position 5 with 3
                // reports becomes 0.
                if (mCurrentCheckedPosition >= mListAdapter.getCount()) {
                    mCurrentCheckedPosition = 0;
                }

                if (mListAdapter.getCount() != 0) {
                    // Posting to the list view lets the selection apply after the list has taken
                    // in the new rows. The inner main-looper post then opens the checked report,
                    // so after a tablet load the host's pane always shows a report.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(mCurrentCheckedPosition);

                            if (LanvonoApplication.isDeviceTablet(getActivity())) {
                                mListView.setItemChecked(mCurrentCheckedPosition, true);

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TicketReport ticketReport = (TicketReport) mListAdapter.getItem(mCurrentCheckedPosition);

                                        mOnReportsListFragmentListener.onReportClick(ticketReport.getId(), ticketReport.getTitle());
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }
}
