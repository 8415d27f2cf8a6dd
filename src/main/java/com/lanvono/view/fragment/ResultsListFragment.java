/*
 * Shows search results in a list fetched through a RoboSpice SpiceManager and turns a tapped
 * result into a call on a listener the host supplies. Search terms, the project and user ids and
 * account details arrive as fragment arguments (via newInstance) or through loadResults, and each
 * fetch runs two requests: an initializer request whose project map feeds the adapter, and a
 * results request that fills it. The results listener hides the progress bar, restores the
 * remembered row and, on tablets, auto-clicks it so a detail pane stays filled. Requests are keyed
 * by cache keys built from the user and project ids, which lets onStart re-attach listeners to
 * requests still pending after the fragment was stopped.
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
import com.lanvono.model.Project;
import com.lanvono.model.Result;
import com.lanvono.model.ResultsList;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetResultsRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.ResultsAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.HashMap;

public class ResultsListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Argument bundle keys written by newInstance and read back in onCreate.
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

	private View mEmptyView = null;

	private ListView mListView = null;

	private ProgressBar mProgressBar = null;

	/**
	 * Row restored after each load: on tablets the checked row, on phones the first visible row
	 * once scrolling last stopped.
	 */
	private int mCurrentCheckedPosition = 0;

	private int mCurrentFirstVisibleItem = 0;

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
	 * Stays true until the first onStart, so onCreateView on first creation always shows the
	 * progress bar and onStart skips re-attaching listeners the first time.
	 */
	private boolean isFirstRun = true;

	/**
	 * Set by either results callback; onCreateView uses it to decide whether a recreated view
	 * shows the progress bar or the empty text.
	 */
	private boolean isLoadFinished = false;

	private SpiceManager mSpiceManager = null;

	private ResultsAdapter mListAdapter = null;

	private OnResultsListFragmentListener mOnResultsListFragmentListener = null;

	/**
	 * Each overload matches a kind of result that clickItem dispatches, so the host can open the
	 * right screen.
	 */
	public interface OnResultsListFragmentListener {

		public void onResultClick(int pageId, String resultType, int notebookId, int projectId);

		public void onResultClick(int resultId, String resultType, int projectId);

		public void onResultClick(String resultType, String hash, int repositoryId);

	}

	/**
	 * Both callbacks attach the empty view only once loading ends, so the empty text cannot appear
	 * while the list is merely waiting for data.
	 */
	private class ResultsRequestListener implements RequestListener<ResultsList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			isLoadFinished = true;
			mListView.setEmptyView(mEmptyView);
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onRequestSuccess(final ResultsList resultsList) {
			isLoadFinished = true;
			mListView.setEmptyView(mEmptyView);
			// Hidden at once; setEmptyView lets the ListView show it again if the new list is
			// empty.
			mEmptyView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			if (resultsList != null) {
				mListAdapter.setAdapterList(resultsList.getResults());
				if (mListAdapter.getCount() != 0) {
					// Posted to the list so the selection applies after the list has taken in the
					// adapter's new rows.
					mListView.post(new Runnable() {
						public void run() {
							// Scroll to the current position
							mListView.setSelection(mCurrentCheckedPosition);
							// Selection for tablets
							if (LanvonoApplication.isDeviceTablet(getActivity())) {
								// On tablets the remembered row is clicked and checked, which
								// fills the detail pane with the same result as before the reload.
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									public void run() {
										clickItem(mCurrentCheckedPosition);
										mListView.setItemChecked(mCurrentCheckedPosition, true);
									}
								});
							}
						}
					});
				}
			}
		}
	}

	private class InitializerRequestListener implements RequestListener<Initializer> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
		}

		@Override
		public void onRequestSuccess(Initializer initializer) {
			if (initializer != null) {
				HashMap<Integer, Project> projectsMap = initializer.getProjectsMap();
				// Passes the project map to the adapter, whose use of it is not shown here.
				mListAdapter.setProjectsMap(projectsMap);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mSearchQuery = getArguments().getString(KEY_SEARCH_QUERY);
		mSearchFilters = getArguments().getString(KEY_SEARCH_FILTERS);
		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mUserId = getArguments().getInt(KEY_USER_ID);
		mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
		mUsername = getArguments().getString(KEY_USERNAME);
		mPassword = getArguments().getString(KEY_PASSWORD);
		mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		mSsl = getArguments().getBoolean(KEY_SSL);

		mListAdapter = new ResultsAdapter(getActivity());
		mListAdapter.setProjectId(mProjectId);

		// Requests run inside LanvonoSpiceService; the manager must be started in onStart before
		// their results reach listeners.
		mSpiceManager = new SpiceManager(LanvonoSpiceService.class);

		// With the default user id of -1 nothing is fetched here and the list waits for
		// loadResults.
		if (mUserId != -1) {
			// ALWAYS_RETURNED lets a cached initializer of any age serve the request, while the
			// results request below uses ALWAYS_EXPIRED and so always fetches fresh data.
			mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
			mSpiceManager.execute(new GetResultsRequest(mSearchQuery, mSearchFilters, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new ResultsRequestListener());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_results_list, container, false);
		assert view != null;

		mListView = (ListView) view.findViewById(R.id.fragment_results_list_listview);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		mEmptyView = view.findViewById(R.id.fragment_results_list_text_empty);
		// The empty text is left visible only when a finished load produced no rows, as happens
		// when the view is recreated after an empty search.
		if (!isLoadFinished || (mListAdapter.getCount() != 0)) {
			mEmptyView.setVisibility(View.INVISIBLE);
		}

		mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_results_list_progressbar);

		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Re-checks the remembered row after the view is recreated, so the selection highlight
			// survives a configuration change.
			mListView.setItemChecked(mCurrentCheckedPosition, true);
		}

		if (isFirstRun || !isLoadFinished) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		mSpiceManager.start(getActivity());

		// After a stop, results delivered meanwhile would be missed, so listeners are re-attached
		// to requests that are still pending under the same cache keys.
		if (!isFirstRun) {
			mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
			mSpiceManager.addListenerIfPending(ResultsList.class, getJsonCacheKey(), new ResultsRequestListener());
		} else {
			isFirstRun = false;
		}
	}

	@Override
	public void onStop() {
		// Stopped before super.onStop so no request callback touches views after the fragment is
		// stopped.
		mSpiceManager.shouldStop();
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		clickItem(position);

		// Store clicked list item position and colour the selected list item (only on tablets)
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			// Unchecks the old row before recording and checking the new one, keeping one
			// highlighted row in single-choice mode.
			mListView.setItemChecked(mCurrentCheckedPosition, false);
			mCurrentCheckedPosition = position;
			mListView.setItemChecked(mCurrentCheckedPosition, true);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only phones track scrolling; tablets keep the clicked row in mCurrentCheckedPosition
		// instead.
		if (!LanvonoApplication.isDeviceTablet(getActivity())) {
			mCurrentFirstVisibleItem = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Remember the first visible item once scrolling stops (only on phones)
		if (!LanvonoApplication.isDeviceTablet(getActivity())) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// After a load on a phone, setSelection scrolls back to this row.
				mCurrentCheckedPosition = mCurrentFirstVisibleItem;
			}
		}
	}

	public static ResultsListFragment newInstance(String searchQuery, String searchFilters, int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
		ResultsListFragment resultsListFragment = new ResultsListFragment();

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
		resultsListFragment.setArguments(args);

		return resultsListFragment;
	}

	/**
	 * Needs onCreateView to have run, since it touches the list, progress bar and empty view
	 * directly.
	 */
	public void loadResults(String searchQuery, String searchFilters, int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
		mSearchQuery = searchQuery;
		mSearchFilters = searchFilters;
		mProjectId = projectId;
		mUserId = userId;
		mUserIsAdministrator = userIsAdministrator;
		mUsername = username;
		mPassword = password;
		mSubdomain = subdomain;
		mSsl = ssl;

		mProgressBar.setVisibility(View.VISIBLE);

		mListAdapter.setProjectId(projectId);
		mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
    
		mListAdapter.clearAdapter();
		// Detaching the empty view keeps the empty text hidden while the cleared adapter waits for
		// new results.
		mListView.setEmptyView(null);
		mEmptyView.setVisibility(View.INVISIBLE);
		// A new search starts from the top, so a tablet auto-clicks the first result.
		mCurrentCheckedPosition = 0;
		mSpiceManager.execute(new GetResultsRequest(mSearchQuery, mSearchFilters, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new ResultsRequestListener());
	}

	public void refreshData() {
		// Only re-attaches to an initializer request already pending, while the results request is
		// sent again.
		mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
		mSpiceManager.execute(new GetResultsRequest(mSearchQuery, mSearchFilters, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new ResultsRequestListener());
	}

	public void setOnResultClickListener(OnResultsListFragmentListener onResultsListFragmentListener) {
		mOnResultsListFragmentListener = onResultsListFragmentListener;
	}

	private String getJsonCacheKey() {
		// With user 7, project -1 gives "7_results" and project 3 gives "7_projects_3_results", so
		// each project's results are cached separately.
		return (mProjectId == -1) ? (mUserId + "_results") : (mUserId + "_projects_" + mProjectId + "_results");
	}

	private String getInitializerJsonCacheKey() {
		return mUserId + "_initializer";
	}

	/**
	 * Splits the result's location on "/" and takes ids from fixed positions; a leading "/" yields
	 * an empty first element, so "/x/12/y/abc" splits to "", "x", "12", "y", "abc". Types other
	 * than the four handled here dispatch nothing, and a listener must be set beforehand.
	 */
	private void clickItem(int position) {
		Result result = (Result) mListAdapter.getItem(position);
		int resultProjectId = result.getProjectId();
		String type = result.getType();
		if (type.equals("Changeset")) {
			String location = result.getLocation();
			String[] splitLocation = location.split("/");
			// For "/x/12/y/abc" the key is "abc" and the repository id is 12.
			String key = splitLocation[4];
			int repositoryId = Integer.parseInt(splitLocation[2]);
			mOnResultsListFragmentListener.onResultClick(type, key, repositoryId);
		} else if (type.equals("Comment")) {
			String location = result.getLocation();
			String parentType = result.getParentType();
			String[] splitLocation = location.split("/");
			// The comment's parent id sits at index 4 and is passed with the parent's type, so the
			// parent item opens.
			int parentId = Integer.parseInt(splitLocation[4]);
			mOnResultsListFragmentListener.onResultClick(parentId, parentType, resultProjectId);
		} else if (type.equals("Message") || type.equals("Ticket")) {
			String[] splitLocation = result.getLocation().split("/");
			int id = Integer.parseInt(splitLocation[4]);
			mOnResultsListFragmentListener.onResultClick(id, type, resultProjectId);
		} else if (type.equals("Page")) {
			String location = result.getLocation();
			String[] splitLocation = location.split("/");
			// For "/x/3/y/5/z/9" the notebook id is 5 and the page id is 9.
			int pageId = Integer.parseInt(splitLocation[6]);
			int notebookId = Integer.parseInt(splitLocation[4]);
			mOnResultsListFragmentListener.onResultClick(pageId, type, notebookId, resultProjectId);
		}
	}

}
