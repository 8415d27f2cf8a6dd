/*
 * Shows the notebooks of one project, or of all projects when the project id is -1, in a list, and
 * reports clicks and finished loads to a listener set through setOnNotebooksListFragmentListener.
 * onCreate reads the account and project from the arguments and starts two RoboSpice requests: the
 * initializer, whose projects map goes to the adapter, and the notebook list, which fills the
 * adapter. onStart and onStop start and stop the SpiceManager, and later starts reattach listeners
 * to requests still running. setProjectId and refreshData issue new notebook requests, and each
 * reply is ignored unless it matches the current project.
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
import com.lanvono.model.Initializer;
import com.lanvono.model.Notebook;
import com.lanvono.model.NotebooksList;
import com.lanvono.model.Project;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetNotebooksRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.NotebooksAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class NotebooksListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Set before the first load ends and before any click, since both listeners call it without a
     * null check.
     */
    public interface OnNotebooksListFragmentListener {
        public void onLoadFinished();
        public void onNotebookClick(int notebookId, String title, int projectId);
    }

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
     * On tablets this is the highlighted row; on phones it is the first visible row from when
     * scrolling last stopped. Each successful load scrolls back to it.
     */
    private int mCurrentCheckedPosition = 0;
    private int mCurrentFirstVisibleItem = 0;
    /**
     * -1 selects the all-notebooks cache key instead of a per-project key.
     */
    private int mProjectId = -1;
    private int mUserId = -1;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;
    /**
     * isFirstRun is true until the first onStart, and isLoadFinished is true once a notebook reply
     * for the current project arrives. Together they decide whether onCreateView shows the
     * spinner.
     */
    private boolean isFirstRun = true;
    private boolean isLoadFinished = false;

    private SpiceManager mSpiceManager = null;
    private NotebooksAdapter mListAdapter = null;
    private OnNotebooksListFragmentListener mOnNotebooksListFragmentListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The keys must match those written by newInstance; a missing int reads as 0, not -1.
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mUserId = getArguments().getInt(KEY_USER_ID);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);
        mListAdapter = new NotebooksAdapter(getActivity());
        mListAdapter.setProjectId(mProjectId);
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // ALWAYS_RETURNED lets RoboSpice return a cached initializer of any age, while notebooks
        // are cached for one day.
        mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(),
                DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
        mSpiceManager.execute(new GetNotebooksRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(),
                DurationInMillis.ONE_DAY, new NotebooksRequestListener());
        // The first onStart then skips reattaching, because execute above already attached these
        // listeners.
        isFirstRun = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notebooks_list, container, false);

        assert view != null;

        mListView = (ListView) view.findViewById(R.id.fragment_notebooks_list_listview);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mEmptyView = view.findViewById(R.id.fragment_notebooks_list_text_empty);

        // The empty view is hidden unless a load has finished with no rows; in that case it keeps
        // the visibility the layout gives it.
        if(!isLoadFinished || mListAdapter.getCount() != 0)
            mEmptyView.setVisibility(View.INVISIBLE);

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_notebooks_list_progressbar);

        // Tablets use single-choice mode so the notebook whose pages are shown stays highlighted,
        // even after the view is rebuilt.
        if(LanvonoApplication.isDeviceTablet(getActivity())) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }

        // After a rebuilt view with a finished load, the spinner keeps the visibility the layout
        // gives it.
        if(isFirstRun || !isLoadFinished)
            mProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        mSpiceManager.start(getActivity());

        // onStop stopped the manager, so on a restart any request still pending needs a fresh
        // listener to report to this instance.
        if(!isFirstRun) {
            mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(),
                new InitializerRequestListener());
            mSpiceManager.addListenerIfPending(NotebooksList.class, getJsonCacheKey(), new NotebooksRequestListener());
        } else {
            // Only the first start takes this branch; every later start reattaches.
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        // shouldStop is paired with start in onStart, so requests run only while the fragment is
        // started.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Notebook notebook = (Notebook) mListAdapter.getItem(position);
        // The notebook's own project id is sent, which differs from mProjectId when the list shows
        // all projects (-1).
        mOnNotebooksListFragmentListener.onNotebookClick(notebook.getId(), notebook.getTitle(), notebook.getProjectId());

        if(LanvonoApplication.isDeviceTablet(getActivity())) {
            // Unchecks the old row before checking the new one, so only one row is highlighted.
            mListView.setItemChecked(mCurrentCheckedPosition, false);
            mCurrentCheckedPosition = position;
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Phones have no highlighted row, so the position is tracked by scrolling instead.
        if(!LanvonoApplication.isDeviceTablet(getActivity()))
            mCurrentFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Saved only when scrolling stops. For example, a fling that settles with row 12 at the
        // top sets the position to 12, and the next load scrolls back there.
        if(!LanvonoApplication.isDeviceTablet(getActivity()) && scrollState == SCROLL_STATE_IDLE)
            mCurrentCheckedPosition = mCurrentFirstVisibleItem;
    }

    /*
     * Public static method for creating a new notebooks list fragment from given arguments.
     */
    public static NotebooksListFragment newInstance(int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
        NotebooksListFragment notebooksListFragment = new NotebooksListFragment();
        // Arguments are kept when the fragment is re-created, so onCreate can read them again.
        Bundle args = new Bundle();
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        notebooksListFragment.setArguments(args);

        return notebooksListFragment;
    }

    /*
     * Public method that replace the current project and refresh the fragment.
     */
    public void setProjectId(int projectId) {
        // Needs onCreateView to have run, because views are used here. The listener built below
        // captures the new id, so replies for the old project are dropped.
        mProjectId = projectId;
        mListAdapter.setProjectId(projectId);
        // The empty view is detached so it stays hidden while the cleared adapter waits for data;
        // the reply listener attaches it again.
        mListView.setEmptyView(null);
        mEmptyView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        isLoadFinished = false;
        mListAdapter.clearAdapter();
        // Goes back to row 0, because the old position refers to the old project's list.
        mCurrentCheckedPosition = 0;
        mSpiceManager.execute(new GetNotebooksRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(),
                DurationInMillis.ONE_DAY, new NotebooksRequestListener());
    }

    /*
     * Public method that refresh the current data shown in the ListView.
     */
    public void refreshData() {
        // Only reattaches to an initializer request that is still running; it does not fetch
        // again.
        mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(),
                new InitializerRequestListener());
        // ALWAYS_EXPIRED skips the cached list and fetches from the network, and the result is
        // stored under the same key.
        mSpiceManager.execute(new GetNotebooksRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(),
                DurationInMillis.ALWAYS_EXPIRED, new NotebooksRequestListener());
    }

    /*
     * Public method that add listener to a notebook fragment.
     */
    public void setOnNotebooksListFragmentListener(OnNotebooksListFragmentListener listener) {
        mOnNotebooksListFragmentListener = listener;
    }

    /*
     * Helper method for creating caching key to a user's notebook list.
     */
    private String getJsonCacheKey() {
        // For example, user 7 with project -1 gives "7_notebooks", and with project 3 it gives
        // "7_projects_3_notebooks".
        return (mProjectId == -1) ? mUserId + "_notebooks" : mUserId + "_projects_" + mProjectId + "_notebooks";
    }

    /*
     * Helper method for creating caching key to a user's initializer.
     */
    private String getInitializerJsonCacheKey() {
        // One key per user, so the same cached initializer is read by the other fragments that
        // build this key.
        return mUserId + "_initializer";
    }

    /*
     * RoboSpice implementation for getting a notebook list with notebook information.
     */
    private class NotebooksRequestListener implements RequestListener<NotebooksList> {
        private final int mRequestProjectId = mProjectId;  // a reply for a project no longer chosen is dropped

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if(mRequestProjectId != mProjectId)
                return;
            // A failure also ends loading, so the spinner hides, and an empty list with the empty
            // view attached takes the place of any old rows.
            isLoadFinished = true;
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mOnNotebooksListFragmentListener.onLoadFinished();
            mListAdapter.setAdapterList(new ArrayList<Notebook>());
        }

        @Override
        public void onRequestSuccess(NotebooksList notebooksList) {
            if(mRequestProjectId != mProjectId)
                return;
            isLoadFinished = true;
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mOnNotebooksListFragmentListener.onLoadFinished();

            // A null list leaves the earlier rows in the adapter.
            if(notebooksList != null) {
                mListAdapter.setAdapterList(notebooksList.getNotebooks());
                // Clamps a stale position: for example, 5 with a new list of 3 notebooks becomes
                // 0.
                if(mCurrentCheckedPosition >= mListAdapter.getCount())
                    mCurrentCheckedPosition = 0;

                if(mListAdapter.getCount() != 0) {
                    // Posted so that selection and checking happen after the ListView has taken in
                    // the new adapter data.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(mCurrentCheckedPosition);

                            // For first item in list to choose
                            if(LanvonoApplication.isDeviceTablet(getActivity())) {
                                mListView.setItemChecked(mCurrentCheckedPosition, true);

                                // Notify the parent activity of selected item
                                Handler handler = new Handler(Looper.getMainLooper());
                                // A second post runs after the current message, so the parent is
                                // told once the row is checked. This opens the chosen notebook's
                                // pages on tablets without a click.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Notebook notebook = (Notebook) mListAdapter.getItem(mCurrentCheckedPosition);
                                        mOnNotebooksListFragmentListener.onNotebookClick(notebook.getId(), notebook.getTitle(),
                                                notebook.getProjectId());
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /*
     * RoboSpice implementation for getting an initializer represent the user information.
     */
    private class InitializerRequestListener implements RequestListener<Initializer> {
        /**
         * Failure is ignored; the adapter simply has no projects map.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(Initializer initializer) {
            if(initializer != null) {
                HashMap<Integer, Project> projectsMap = initializer.getProjectsMap();
                // The map is keyed by project id, which lets the adapter look up each notebook's
                // project.
                mListAdapter.setProjectsMap(projectsMap);
            }
        }
    }
}
