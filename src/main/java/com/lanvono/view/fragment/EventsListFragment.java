/*
 * Shows an activity feed of events for one project, or for all of them when the project id is -1,
 * and forwards taps to a host listener. Two RoboSpice requests run through one SpiceManager: an
 * initializer whose people and projects maps go to EventsAdapter, and the events list itself.
 * onCreate issues both requests when a user id is set. onStart starts the manager and onStop stops
 * it. loadEvents switches to another project and refreshData refetches over the network. Replies
 * for a project that is no longer shown are dropped. On tablets the checked row is restored and
 * opened again after each load.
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
import com.lanvono.model.Event;
import com.lanvono.model.EventsList;
import com.lanvono.model.Initializer;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.request.GetEventsRequest;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.EventsAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class EventsListFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	
	/**
	 * Callbacks to the host. onLoadFinished fires after each accepted events reply, success or
	 * failure. The four-argument onEventClick carries one extra id: the repository for a
	 * Changeset, the notebook for a Page.
	 */
	public interface OnEventsListFragmentListener {
		
		public void onLoadFinished();
		public void onEventClick(int recordId, String recordType, int typeId, int projectId);
		public void onEventClick(int recordId, String recordType, int projectId);
	}
	
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SUBDOMAIN = "subdomain";
	private static final String KEY_SSL = "ssl";
	
	private View mEmptyView = null;
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;
	
	/**
	 * On tablets this is the checked row. On phones it is the first visible row, recorded when
	 * scrolling stops. After a reload the list scrolls back to it, and it is reset to 0 when it
	 * falls outside the new list.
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
	 * Together these decide whether onCreateView shows the spinner and whether onStart must
	 * reattach listeners to requests still in flight.
	 */
	private boolean isFirstRun = true;
	private boolean isLoadFinished = false;
	
	private SpiceManager mSpiceManager = null;
	private EventsAdapter mListAdapter = null;
	
	private OnEventsListFragmentListener mOnEventsListFragmentListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mUserId = getArguments().getInt(KEY_USER_ID);
		mUsername = getArguments().getString(KEY_USERNAME);
		mPassword = getArguments().getString(KEY_PASSWORD);
		mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		mSsl = getArguments().getBoolean(KEY_SSL);
		
		mListAdapter = new EventsAdapter(getActivity());
		mListAdapter.setProjectId(mProjectId);
		
		mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
		
		// A user id of -1 fires no request, so the list stays empty until loadEvents is called.
		if (mUserId != -1) {
			
			GetInitializerRequest getInitializerRequest = new GetInitializerRequest(mUsername,
					mPassword, mSubdomain, mSsl);
			// ALWAYS_RETURNED serves any cached initializer regardless of its age. The events list
			// below is reused from cache only while it is under one day old.
			mSpiceManager.execute(getInitializerRequest, getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
			
			GetEventsRequest getEventsRequest = new GetEventsRequest(mProjectId, mUsername,
					mPassword, mSubdomain, mSsl);
			mSpiceManager.execute(getEventsRequest, getJsonCacheKey(), DurationInMillis.ONE_DAY, new EventsRequestListener());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_events_list, container, false);
		
		assert rootView != null;
		
		mListView = (ListView) rootView.findViewById(R.id.fragment_events_list_listview);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		
		mEmptyView = rootView.findViewById(R.id.fragment_events_list_text_empty);
		// The empty text stays visible only when a finished load left the adapter empty, as when
		// the view is rebuilt after such a load.
		if (!isLoadFinished || mListAdapter.getCount() != 0) {
			
			mEmptyView.setVisibility(View.INVISIBLE);
		}
		
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.fragment_events_list_progressbar);
		
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			mListView.setItemChecked(mCurrentCheckedPosition, true);
		}
		
		// The spinner is shown on first creation and whenever a load is still outstanding, for
		// example when the view is rebuilt mid-request.
		if (isFirstRun || !isLoadFinished) {
			
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		mSpiceManager.start(getActivity());
		
		// On the first start the listeners from onCreate are still attached, and after a finished
		// load nothing is pending. Otherwise fresh listeners are attached to any requests still
		// pending under the same cache keys, so a reply that arrives after a stop/start cycle
		// still updates this fragment.
		if (isFirstRun || isLoadFinished) {
			
			isFirstRun = false;
			
		} else {
			
			mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
			mSpiceManager.addListenerIfPending(EventsList.class, getJsonCacheKey(), new EventsRequestListener());
		}
	}
	
	@Override
	public void onStop() {
		
		// Pairs with start in onStart so the manager runs only while the fragment is started.
		mSpiceManager.shouldStop();
		
		super.onStop();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The record is opened before the checked row moves. The old row is unchecked first so
		// single-choice mode never shows two checked rows.
		clickItem(position);
		
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			
			mListView.setItemChecked(mCurrentCheckedPosition, false);
			
			mCurrentCheckedPosition = position;
			
			mListView.setItemChecked(mCurrentCheckedPosition, true);
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Only phones track scrolling. On tablets the position is owned by the checked row
		// instead.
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
	
	/**
	 * Packs the arguments under the same keys that onCreate reads back.
	 */
	public static EventsListFragment newInstance(int projectId, int userId,
			String username, String password, String subdomain, boolean ssl) {
		
		EventsListFragment eventsListFragment = new EventsListFragment();
		
		Bundle args = new Bundle();
		
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		
		eventsListFragment.setArguments(args);
		
		return eventsListFragment;
	}
	
	/**
	 * Needs onCreateView to have run, because the views are used directly. mProjectId is assigned
	 * before the listeners are built, so they record the new project and replies for the old one
	 * are ignored.
	 */
	public void loadEvents(int projectId, int userId, String username, String password,
			String subdomain, boolean ssl) {
		
		mProjectId = projectId;
		mUserId = userId;
		mUsername = username;
		mPassword = password;
		mSubdomain = subdomain;
		mSsl = ssl;
		isLoadFinished = false;
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		mListAdapter.setProjectId(projectId);
		
		GetInitializerRequest getInitializerRequest = new GetInitializerRequest(mUsername,
				mPassword, mSubdomain, mSsl);
		mSpiceManager.execute(getInitializerRequest, getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
		
		mListAdapter.clearAdapter();
		
		// Detaching the empty view keeps the "no events" text hidden while the cleared adapter
		// waits for the new reply.
		mListView.setEmptyView(null);
		
		mEmptyView.setVisibility(View.INVISIBLE);
		
		mCurrentCheckedPosition = 0;
		
		GetEventsRequest getEventsRequest = new GetEventsRequest(mProjectId, mUsername,
				mPassword, mSubdomain, mSsl);
		mSpiceManager.execute(getEventsRequest, getJsonCacheKey(), DurationInMillis.ONE_DAY, new EventsRequestListener());
	}
	
	/**
	 * Does not reissue the initializer, only joins it if pending. ALWAYS_EXPIRED ignores the
	 * cached events and goes to the network, reusing the same cache key. The spinner and
	 * isLoadFinished are left untouched.
	 */
	public void refreshData() {
		
		mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
		
		GetEventsRequest getEventsRequest = new GetEventsRequest(mProjectId, mUsername,
				mPassword, mSubdomain, mSsl);
		mSpiceManager.execute(getEventsRequest, getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new EventsRequestListener());
	}
	
	public void setOnEventClickListener(OnEventsListFragmentListener onEventsListFragmentListener) {
		
		mOnEventsListFragmentListener = onEventsListFragmentListener;
	}
	
	/**
	 * Cache entries are separated by user and project. For example, user 7 with project -1 gives
	 * "7_events", and project 12 gives "7_projects_12_events".
	 */
	private String getJsonCacheKey() {
		
		String jsonCacheKey;
		
		if (mProjectId == -1) {
			
			jsonCacheKey = mUserId + "_events";
		} else {
			
			jsonCacheKey = mUserId + "_projects_" + mProjectId + "_events";
		}
		
		return jsonCacheKey;
	}
	
	private String getInitializerJsonCacheKey() {
		
		return  mUserId + "_initializer";
	}
	
	/**
	 * Without the paid version, Changeset and Page taps do nothing. Comment and TimeEntry open
	 * their parent record, Message and Ticket open themselves, and any other record type is
	 * ignored.
	 */
	private void clickItem(int position) {
		
		Event event = (Event) mListAdapter.getItem(position);
		
		int projectId = event.getProjectId();
		
		int recordId = event.getRecordId();
		String recordType = event.getRecordType();
		
		if (LanvonoApplication.isPaidVersion(getActivity())
				|| !(recordType.equals("Changeset") || recordType.equals("Page"))) {
			
			if (recordType.equals("Changeset")) {
				
				int repositoryId = event.getRepositoryId();
				
				mOnEventsListFragmentListener.onEventClick(recordId, recordType, repositoryId, projectId);
				
			} else if (recordType.equals("Comment")) {
				
				int parentId = event.getParentId();
				String parentType = event.getParentType();
				
				mOnEventsListFragmentListener.onEventClick(parentId, parentType, projectId);
				
			} else if (recordType.equals("Message") || recordType.equals("Ticket")) {
				
				mOnEventsListFragmentListener.onEventClick(recordId, recordType, projectId);
				
			} else if (recordType.equals("Page")) {
				
				int notebookId = event.getNotebookId();
				
				mOnEventsListFragmentListener.onEventClick(recordId, recordType, notebookId, projectId);
				
			} else if (recordType.equals("TimeEntry")) {
				
				int parentId = event.getParentId();
				String parentType = event.getParentType();
				
				mOnEventsListFragmentListener.onEventClick(parentId, parentType, projectId);
			}
		}
	}
	
	/**
	 * For example, a listener built for project 3 whose reply arrives after loadEvents moved to
	 * project 5 compares 3 with 5 and returns. The spinner then stays up until the project 5 reply
	 * arrives.
	 */
	private class EventsRequestListener implements RequestListener<EventsList> {
		
		// a reply for a project no longer chosen is dropped
		private final int mRequestProjectId = mProjectId;

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			
			if (mRequestProjectId != mProjectId) {
				return;
			}
			// A failure ends the load like a success and installs an empty list, so the list view
			// can show the empty text.
			isLoadFinished = true;
			
			// Once attached, the list view shows or hides the empty view as the adapter's contents
			// change.
			mListView.setEmptyView(mEmptyView);
			mEmptyView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			
			mOnEventsListFragmentListener.onLoadFinished();
			
			mListAdapter.setAdapterList(new ArrayList<Event>());
		}

		@Override
		public void onRequestSuccess(EventsList eventsList) {
			
			if (mRequestProjectId != mProjectId) {
				return;
			}
			isLoadFinished = true;
			
			mListView.setEmptyView(mEmptyView);
			mEmptyView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			
			mOnEventsListFragmentListener.onLoadFinished();
			
			if (eventsList != null) {
				
				mListAdapter.setAdapterList(eventsList.getEvents());
				// For example, if row 8 was checked before and the new list has 5 events, the
				// selection falls back to row 0.
				if (mCurrentCheckedPosition >= mListAdapter.getCount()) {
					mCurrentCheckedPosition = 0;
				}
				
				if (mListAdapter.getCount() != 0) {
					
					// Posting delays the scroll until the list has processed the new data. On
					// tablets a second post to the main looper then opens the restored row and
					// checks it, so the detail pane follows the list.
					mListView.post(new Runnable() {
						
						@Override
						public void run() {
							
							mListView.setSelection(mCurrentCheckedPosition);
							
							if (LanvonoApplication.isDeviceTablet(getActivity())) {
								
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									
									@Override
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
	
	/**
	 * The initializer only enriches the adapter's display with people and projects. A failed fetch
	 * leaves the adapter without maps.
	 */
	private class InitializerRequestListener implements RequestListener<Initializer> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			
			// Failure is ignored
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
}
