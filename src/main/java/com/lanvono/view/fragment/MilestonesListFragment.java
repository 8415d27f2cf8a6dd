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
import com.lanvono.model.Milestone;
import com.lanvono.model.MilestonesList;
import com.lanvono.model.Project;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetMilestonesRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.MilestonesAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment to show a list of {@link com.lanvono.model.Milestone}s.
 */
public class MilestonesListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private ListView mListView = null;
    private View mEmptyView = null;
    private ProgressBar mProgressBar = null;

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    private int mCurrentCheckedPosition = 0;
    private int mCurrentFirstVisibleItem = 0;

    /**
     * -1 means milestones from all projects.
     */
    private int mProjectId = -1;
    private int mUserId = -1;

    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;

    private boolean isFirstRun = true;
    private boolean isLoadFinished = false;

    private SpiceManager mSpiceManager = null;
    private MilestonesAdapter mListAdapter = null;
    private OnMilestonesListFragmentListener mOnMilestonesListFragmentListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Get arguments
        Bundle arguments = getArguments();
        mUserId = arguments.getInt(KEY_USER_ID);
        mProjectId = arguments.getInt(KEY_PROJECT_ID);
        mUsername = arguments.getString(KEY_USERNAME);
        mPassword = arguments.getString(KEY_PASSWORD);
        mSubdomain = arguments.getString(KEY_SUBDOMAIN);
        mSsl = arguments.getBoolean(KEY_SSL);

        mListAdapter = new MilestonesAdapter(getActivity());
        mListAdapter.setProjectId(mProjectId);

        // Get milestones and save cache
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // ALWAYS_RETURNED serves a cached initializer of any age. It only supplies the project map
        // the adapter uses for each row.
        mSpiceManager.execute(
                new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl),
                getInitializerJsonCacheKey(),
                DurationInMillis.ALWAYS_RETURNED,
                new InitializerRequestListener());

        // A cached milestones list up to one day old is returned without a network call.
        mSpiceManager.execute(
                new GetMilestonesRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                getJsonCacheKey(),
                DurationInMillis.ONE_DAY,
                new MilestonesRequestListener());

        // Requests started here already carry listeners. The first onStart therefore skips
        // reattaching and only clears this flag.
        isFirstRun = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_milestones_list, container, false);
        assert view != null;
        mListView = (ListView) view.findViewById(R.id.fragment_milestones_list_listview);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        mEmptyView = view.findViewById(R.id.fragment_milestones_list_text_empty);
        // The empty text stays hidden while loading or when rows exist. It shows only when a
        // finished load left the adapter empty, for example after this view is recreated.
        if (!isLoadFinished || mListAdapter.getCount() != 0)
            mEmptyView.setVisibility(View.INVISIBLE);
        
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_milestones_list_progressbar);

        if (LanvonoApplication.isDeviceTablet(getActivity())) {  // For tablet devices
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }

        // Show progressbar on first run or while loading
        if (isFirstRun || !isLoadFinished)
            mProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(getActivity());

        // If it is not first run, then reattach listeners to pending requests
        if (!isFirstRun) {
            // shouldStop in onStop drops listeners. On later starts, new listeners are attached to
            // any request still running under the same cache keys, so results are not lost.
            mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
            mSpiceManager.addListenerIfPending(MilestonesList.class, getJsonCacheKey(), new MilestonesRequestListener());
        } else
            isFirstRun = false;
    }

    @Override
    public void onStop() {
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Milestone milestone = (Milestone) mListAdapter.getItem(position);
        // The listener must be set before the first click, and before any load finishes below.
        mOnMilestonesListFragmentListener.onMilestoneClick(milestone.getId(), milestone.getTitle(), milestone.getProjectId());

        if (LanvonoApplication.isDeviceTablet(getActivity())) {  // For tablet devices
            // Uncheck the old row before checking the new one. The list is in single-choice mode
            // on tablets.
            mListView.setItemChecked(mCurrentCheckedPosition, false);
            mCurrentCheckedPosition = position;
            mListView.setItemChecked(mCurrentCheckedPosition, true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!LanvonoApplication.isDeviceTablet(getActivity()))  // For phone devices
            mCurrentFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!LanvonoApplication.isDeviceTablet(getActivity())) {  // For phone devices
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // On phones nothing is checked. This field instead keeps the top visible row once
                // scrolling stops, and a later load scrolls back to it.
                mCurrentCheckedPosition = mCurrentFirstVisibleItem;
            }
        }
    }

    /**
     * The method creates instance of fragment and put arguments' values.
     *
     * @param projectId If it equals -1, then fragment will contain all milestones list, consists of all milestones from all projects,
     *                  else fragment will contain milestones list, consists of milestones belong to project with projectId value;
     * @param userId The value of current {@link com.lanvono.model.User}'s id value;
     * @param username The username of current {@link com.lanvono.model.User};
     * @param password The password of current {@link com.lanvono.model.User};
     * @param subdomain The subdomain of the account;
     * @param ssl Flag to check whether connection is secure;
     * @return Fragment with given parameters.
     */
    public static MilestonesListFragment newInstance(int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
        MilestonesListFragment milestonesListFragment = new MilestonesListFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        milestonesListFragment.setArguments(args);

        return milestonesListFragment;
    }

    /**
     * It sends request for getting milestones from given project.
     *
     * @param projectId Id of the {@link com.lanvono.model.Project}, whose milestones will be shown.
     *                  If it equals -1, then all milestones, consists of milestones from all projects will be shown.
     */
    public void setProjectId(int projectId) {
        mProjectId = projectId;
        mListAdapter.setProjectId(projectId);

        // Show progressbar and hide empty view
        mListView.setEmptyView(null);
        mEmptyView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        isLoadFinished = false;
        mListAdapter.clearAdapter();
        // Selection restarts at the first row of the new project.
        mCurrentCheckedPosition = 0;

        mSpiceManager.execute(
                new GetMilestonesRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                getJsonCacheKey(),
                DurationInMillis.ONE_DAY,
                new MilestonesRequestListener());
    }

    /**
     * This method is used to refresh data.
     * It sends request for getting milestones from project.
     */
    public void refreshData() {
        // The initializer is not fetched again. A listener is attached only if its first load is
        // still running.
        mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
        // ALWAYS_EXPIRED ignores the cache and forces a network load, which then replaces the
        // cached entry.
        mSpiceManager.execute(
                new GetMilestonesRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                getJsonCacheKey(),
                DurationInMillis.ALWAYS_EXPIRED,
                new MilestonesRequestListener());
    }

    /**
     * It sets callback method that will be invoked if list of milestones is loaded and if any milestone is clicked.
     *
     * @param listener {@link com.lanvono.view.fragment.MilestonesListFragment.OnMilestonesListFragmentListener} which callback method will be invoked
     *                 if list finishes loading and if any milestone is clicked.
     */
    public void setOnMilestonesListFragmentListener(OnMilestonesListFragmentListener listener) {
        this.mOnMilestonesListFragmentListener = listener;
    }

    /**
     * This method generates key for given {@link com.lanvono.model.Project}'s {@link com.lanvono.model.MilestonesList}.
     *
     * @return Json cache key for given {@link com.lanvono.model.Project}'s {@link com.lanvono.model.MilestonesList}.
     */
    private String getJsonCacheKey() {
        StringBuilder jsonCacheKey = new StringBuilder();
        // Key example: user 5 with project -1 gives "5_milestones", and user 5 with project 12
        // gives "5_projects_12_milestones". Each project has its own cache entry.
        if (mProjectId == -1) {  // If all milestones
            jsonCacheKey.append(mUserId).append("_milestones");
        } else {  // If milestones from the given project
            jsonCacheKey.append(mUserId).append("_projects_").append(mProjectId).append("_milestones");
        }

        return jsonCacheKey.toString();
    }

    /**
     * This method generates {@link com.lanvono.model.Initializer} key.
     *
     * @return {@link com.lanvono.model.Initializer}'s key.
     */
    private String getInitializerJsonCacheKey() {
        StringBuilder jsonCacheKey = new StringBuilder();
        // Example: user 5 gives "5_initializer". It is shared by all projects of that user.
        jsonCacheKey.append(mUserId).append("_initializer");

        return jsonCacheKey.toString();
    }

    /**
     * {@link com.octo.android.robospice.request.listener.RequestListener} to handle request that gets list of {@link com.lanvono.model.Milestone}s according to Project ID.
     *
     * If request (or loading {@link com.lanvono.model.MilestonesList} from cache) is successful, then if there are milestones in list,
     * view will set selection and if user uses tablet, currently selected milestone will be displayed.
     */
    private class MilestonesRequestListener implements RequestListener<MilestonesList> {
        /**
         * Captured when the listener is created, so each request remembers the project it was sent
         * for.
         */
        private final int mRequestProjectId = mProjectId;  // a reply for a project no longer chosen is dropped

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (mRequestProjectId != mProjectId)
                return;
            isLoadFinished = true;

            // Hide progressbar and show empty view
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);

            mOnMilestonesListFragmentListener.onLoadFinished();

            // A failed load leaves the list empty, so the empty view appears.
            mListAdapter.setAdapterList(new ArrayList<Milestone>());
        }

        @Override
        public void onRequestSuccess(MilestonesList milestonesList) {
            if (mRequestProjectId != mProjectId)
                return;
            isLoadFinished = true;

            // Hide progressbar and show empty view
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);

            mOnMilestonesListFragmentListener.onLoadFinished();

            if (milestonesList != null) {
                // Set adapter
                mListAdapter.setAdapterList(milestonesList.getMilestones());
                // A new list can be shorter than the old one. A saved position past its end falls
                // back to the first row, so the setSelection and getItem calls below stay in
                // range.
                if (mCurrentCheckedPosition >= mListAdapter.getCount())
                    mCurrentCheckedPosition = 0;

                // If there are any milestones in list, display current one
                if (mListAdapter.getCount() != 0) {
                    // Posted to the list's queue so the selection is applied after the new adapter
                    // contents have been laid out.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(mCurrentCheckedPosition);

                            // If user uses tablet, display current milestone
                            if (LanvonoApplication.isDeviceTablet(getActivity())) {
                                mListView.setItemChecked(mCurrentCheckedPosition, true);

                                Handler handler = new Handler(Looper.getMainLooper());
                                // Posted again on the main looper, so the detail pane is opened
                                // only after the row has been checked.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The read happens when the runnable runs, so it uses
                                        // whatever position is current by then.
                                        Milestone milestone = (Milestone) mListAdapter.getItem(mCurrentCheckedPosition);
                                        mOnMilestonesListFragmentListener.onMilestoneClick(milestone.getId(), milestone.getTitle(), milestone.getProjectId());
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * {@link com.octo.android.robospice.request.listener.RequestListener} to handle request that gets {@link com.lanvono.model.Initializer} object.
     */
    private class InitializerRequestListener implements RequestListener<Initializer> {
        @Override
        public void onRequestFailure(SpiceException spiceException) { }

        @Override
        public void onRequestSuccess(Initializer initializer) {
            if (initializer != null) {
                HashMap<Integer, Project> projectsMap = initializer.getProjectsMap();
                mListAdapter.setProjectsMap(projectsMap);
            }
        }
    }

    /**
     * This interface should be implemented by the parent of {@link com.lanvono.view.fragment.MilestonesListFragment}.
     */
    public interface OnMilestonesListFragmentListener {
        /**
         * This callback method is invoked when milestone from list is clicked.
         *
         * @param milestoneId Id of clicked milestone.
         * @param title Title of the clicked milestone.
         * @param projectId Id of the project, to which milestone belongs to.
         */
        public void onMilestoneClick(int milestoneId, String title, int projectId);

        /**
         * This callback method is invoked when list of milestones is loaded.
         */
        public void onLoadFinished();
    }
}
