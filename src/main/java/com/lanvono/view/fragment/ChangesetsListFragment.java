/*
 * Lists the changesets associated with one ticket of a project, and reports a tapped changeset to
 * the host through OnChangesetClickListener. onCreate reads the factory arguments, builds the
 * adapter and issues a single RoboSpice request; ChangesetsRequestListener then fills the adapter,
 * hides the progress bar and scrolls back to mCurrentCheckedPosition. On tablets the list is
 * single-choice, and after every non-empty load the checked changeset is sent to the host
 * automatically; on phones the checked position follows the top visible item once scrolling stops.
 * The host must register its listener before an item is clicked or, on tablets, before a load with
 * items succeeds.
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
import com.lanvono.model.Changeset;
import com.lanvono.model.ChangesetsList;
import com.lanvono.request.GetAssociatedChangesetsRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.ChangesetsAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

public class ChangesetsListFragment extends SherlockFragment implements
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    /**
     * Implemented by the host, which is given the ids it needs to open the changeset detail.
     */
    public interface OnChangesetClickListener {

        public void onChangesetClick(int changesetId, int repositoryId);

    }

    private static final String KEY_TICKET_ID = "ticket_id";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    private ListView mListView = null;
    private View mEmptyView = null;
    private ProgressBar mProgressBar = null;

    /**
     * The position restored after each load: on tablets it is the last tapped item, on phones the
     * top item when scrolling last stopped.
     */
    private int mCurrentCheckedPosition = 0;
    private int mCurrentFirstVisibleItem = 0;
    private int mTicketId = -1;
    private int mProjectId = -1;
    private int mUserId = -1;

    private boolean isFirstRun = true;
    private boolean isLoadFinished = false;

    private SpiceManager mSpiceManager = null;

    private ChangesetsAdapter mListAdapter = null;

    private OnChangesetClickListener mOnChangesetClickListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Gets inflated view arguments
        mUserId = getArguments().getInt(KEY_USER_ID);
        mTicketId = getArguments().getInt(KEY_TICKET_ID);
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        // The credentials are used only for this request and are not kept, so later lifecycle
        // steps can re-attach to the request but cannot issue it again.
        String username = getArguments().getString(KEY_USERNAME);
        String password = getArguments().getString(KEY_PASSWORD);
        String subdomain = getArguments().getString(KEY_SUBDOMAIN);
        boolean ssl = getArguments().getBoolean(KEY_SSL);

        // Creates ChangesetsAdapter instance
        mListAdapter = new ChangesetsAdapter(getActivity());

        // Creates SpiceManager instance and fetch data over the network
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // ALWAYS_EXPIRED makes the list come from the network on each creation rather than from
        // cache.
        mSpiceManager.execute(new GetAssociatedChangesetsRequest(
                mTicketId,
                mProjectId,
                username,
                password,
                subdomain,
                ssl),
                getJsonCacheKey(),
                DurationInMillis.ALWAYS_EXPIRED,
                new ChangesetsRequestListener());

        // Makes the first onStart after this request skip re-attaching a listener to it.
        isFirstRun = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines inflated view
        View view = inflater.inflate(R.layout.fragment_changesets_list, container, false);
        assert view != null;

        // Defines ListView instance from fragment_changesets_list layout
        mListView = (ListView) view.findViewById(R.id.fragment_changesets_list_listview);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        mEmptyView = view.findViewById(R.id.fragment_changesets_list_text_empty);
        // The empty text may show only after a finished load with no items.
        if (!isLoadFinished || mListAdapter.getCount() != 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_changesets_list_progressbar);

        if (LanvonoApplication.isDeviceTablet(getActivity())) {
            // Restores the checked list item on tablets
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Restores the checked row when the view is recreated.
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }

        if (isFirstRun || !isLoadFinished) {
            // Shows progress bar while data is loading
            mProgressBar.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must bind to the service before addListenerIfPending runs.
        mSpiceManager.start(getActivity());

        // On a restart a fresh listener is attached to the list request if it is still pending
        // under the same key.
        if (!isFirstRun) {
            mSpiceManager.addListenerIfPending(
                    ChangesetsList.class,
                    getJsonCacheKey(),
                    new ChangesetsRequestListener());
        } else {
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        // Paired with start() in onStart.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    public static ChangesetsListFragment newInstance(int ticketId, int projectId, int userId,
                                                     String username, String password, String subdomain, boolean ssl) {
        ChangesetsListFragment changesetsListFragment = new ChangesetsListFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TICKET_ID, ticketId);
        arguments.putInt(KEY_PROJECT_ID, projectId);
        arguments.putInt(KEY_USER_ID, userId);
        arguments.putString(KEY_USERNAME, username);
        arguments.putString(KEY_PASSWORD, password);
        arguments.putString(KEY_SUBDOMAIN, subdomain);
        arguments.putBoolean(KEY_SSL, ssl);

        changesetsListFragment.setArguments(arguments);

        return changesetsListFragment;
    }

    /**
     * Must be called before any click or tablet auto-selection, which call the listener without a
     * null check.
     */
    public void setOnChangesetClickListener(OnChangesetClickListener listener) {
        mOnChangesetClickListener = listener;
    }

    /**
     * For user 7, project 3 and ticket 12 this gives "7_projects_3_tickets_12_associated_tickets".
     */
    private String getJsonCacheKey() {
        return mUserId + "_projects_" + mProjectId + "_tickets_" + mTicketId + "_associated_tickets";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Gets clicked list item changeset
        Changeset changeset = (Changeset) mListAdapter.getItem(position);

        // Sends changeset and repository ids to activity
        mOnChangesetClickListener.onChangesetClick(changeset.getId(), changeset.getRepositoryId());

        // Unchecks the old row before checking the tapped one, so only one row is ever marked.
        if (LanvonoApplication.isDeviceTablet(getActivity())) {
            // Sets new selected list item if has been clicked
            mListView.setItemChecked(mCurrentCheckedPosition, false);
            mCurrentCheckedPosition = position;
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only tracks the first visible item while scrolling; mCurrentCheckedPosition
        // is set to it in onScrollStateChanged() once scrolling is finished

        if (!LanvonoApplication.isDeviceTablet(getActivity())) {
            mCurrentFirstVisibleItem = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!LanvonoApplication.isDeviceTablet(getActivity())) {
            // Example: the user scrolls until item 5 is on top and stops; the position becomes 5,
            // and the next load scrolls back to item 5.
            if (scrollState == SCROLL_STATE_IDLE) {
                // Change selected list item position when scrolling is finally finished
                mCurrentCheckedPosition = mCurrentFirstVisibleItem;
            }
        }
    }

    private class ChangesetsRequestListener implements RequestListener<ChangesetsList> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            isLoadFinished = true;
            // Registered here rather than in onCreateView, so the empty text cannot appear before
            // any result has arrived.
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            // A failure clears the list instead of keeping stale items.
            mListAdapter.setAdapterList(new ArrayList<Changeset>());
        }

        @Override
        public void onRequestSuccess(ChangesetsList changesetsList) {
            isLoadFinished = true;
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            if (changesetsList != null) {
                mListAdapter.setAdapterList(changesetsList.getChangesets());
                if (mListAdapter.getCount() != 0) {
                    // Posted so that the selection runs after the list has taken in the new
                    // adapter data.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(mCurrentCheckedPosition);

                            if (LanvonoApplication.isDeviceTablet(getActivity())) {
                                // Visually selects the checked changeset item position
                                mListView.setItemChecked(mCurrentCheckedPosition, true);

                                // Loads the checked list item on screen
                                Handler handler = new Handler(Looper.getMainLooper());
                                // Deferred once more on the main thread's queue; the item at the
                                // restored position is then sent to the host as if it had been
                                // tapped.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Gets checked list item changeset
                                        Changeset changeset = (Changeset) mListAdapter.getItem(mCurrentCheckedPosition);

                                        // Sends changeset and repository ids to activity
                                        mOnChangesetClickListener.onChangesetClick(changeset.getId(), changeset.getRepositoryId());
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                // A null result is shown as an empty list.
                mListAdapter.setAdapterList(new ArrayList<Changeset>());
            }
        }
    }

}
