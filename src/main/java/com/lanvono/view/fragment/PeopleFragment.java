package com.lanvono.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lanvono.R;
import com.lanvono.model.PeopleList;
import com.lanvono.model.Person;
import com.lanvono.request.GetPeopleRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.PeopleAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

/** Fragment to display the list of people working on a scope
 * @see BaseFragment
 */
public class PeopleFragment extends BaseFragment implements AdapterView.OnItemClickListener,
	AbsListView.OnScrollListener {
	
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SUBDOMAIN = "subdomain";
	private static final String KEY_SSL = "ssl";
	
	private View mEmptyView = null;
	private GridView mGridView = null;
	private ProgressBar mProgressBar = null;
	
	private int mCurrentSelectedPosition = 0;
	private int mCurrentFirstVisibleItem = 0;
	private int mProjectId = AdapterView.INVALID_POSITION;
	private int mUserId = AdapterView.INVALID_POSITION;
	private String mUsername = null;
	private String mPassword = null;
	private String mSubdomain = null;
	private boolean mSsl = false;
	private boolean isFirstRun = true;
	private boolean isLoadFinished = false;
	
	private PeopleAdapter mListAdapter = null;
	
	/* SpiceManager object */
	private SpiceManager mSpiceManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Retain this fragment to avoid to be recreated when changing orientation */
		setRetainInstance(true);
		
		/* Notify the system to allow the fragment to add items to the menu */
		setHasOptionsMenu(true);
		
		/* Get fragment arguments */
		 mUserId = getArguments().getInt(KEY_USER_ID);
		 mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		 mUsername = getArguments().getString(KEY_USERNAME);
		 mPassword = getArguments().getString(KEY_PASSWORD);
		 mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		 mSsl = getArguments().getBoolean(KEY_SSL);
		 
		 /* Initialize adapter */
		 mListAdapter = new PeopleAdapter(getActivity());
		 
		 /* Initialize SpiceManager */
		 mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
		 
		 /* Execute people request, cached for one day */
		 mSpiceManager.execute(new GetPeopleRequest(
				 mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(),
				 DurationInMillis.ONE_DAY, new PeopleRequestListener());
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_people, container, false);
		
		assert view != null;
		
		/* Get fragment views */
		mGridView = (GridView) view.findViewById(R.id.fragment_people_gridview);
		mGridView.setAdapter(mListAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(this);

		mEmptyView = view.findViewById(R.id.fragment_people_text_empty);
		// The empty text stays hidden unless a load has finished with no people, also when the
		// view is rebuilt.
		if (!isLoadFinished || mListAdapter.getCount() != 0) { //Not loaded yet or list is not empty
			mEmptyView.setVisibility(View.INVISIBLE);
		}
		mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_people_progressbar);
		
		/* Define the view state */
		if (isFirstRun || !isLoadFinished) {
			mProgressBar.setVisibility(View.VISIBLE);
		}		
		
		/* Return view */
		return view;
	}
	
	@Override
	public void onStart() {
		/* Start SpiceService */
		super.onStart();
		mSpiceManager.start(getActivity());
		
		/* Add request listener when any request is pending */
		if (!isFirstRun) {
			// Reattaches a listener to a people request still running after onStop dropped the
			// previous one.
			mSpiceManager.addListenerIfPending(PeopleList.class, getJsonCacheKey(), new PeopleRequestListener());
		} else {
			isFirstRun = false;
		}
	}
	
	@Override
	public void onStop () {
		/* Stop RoboSpice */
		mSpiceManager.shouldStop();
		super.onStop();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/* Create send email intent to send message to user */
		Person person = (Person) mListAdapter.getItem(position);
		String email = person.getEmail();		
		Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
		sendEmailIntent.setType("text/plain");
		sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		String dialogTitle = getResources().getText(R.string.text_send_email).toString();
		
		/* Start activity */
		startActivity(Intent.createChooser(sendEmailIntent, dialogTitle));
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		/* Get first visble item */
		mCurrentFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/* Scroll list to first visible item */
		if (scrollState == SCROLL_STATE_IDLE) {
			// The first visible item is stored when scrolling stops and is scrolled to after the
			// next successful load.
			mCurrentSelectedPosition = mCurrentFirstVisibleItem;
		}		
	}
	
	/** Create a new instance of PeopleFragment
	 * @param projectId The ID of current project
	 * @param userId ID of the logged user
	 * @param ssl Boolean representing if SSL connections is used
	 * @param username Username for Basic Authentication
	 * @param password Password for Basic Authentication
	 * @param subdomain Subdomain to make API requests
	 * @return The new instance of PeopleFragment
	 */
	public static PeopleFragment newInstance(int projectId, int userId, boolean ssl,
			String username, String password, String subdomain) {
		/* Create new instance of PeopleFragment and pass given arguments */
		PeopleFragment peopleFragment = new PeopleFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_USER_ID, userId);
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		peopleFragment.setArguments(args);
		
		return peopleFragment;
	}
	
	@Override
	public void onProjectIdChanged(int projectId, boolean canAddMessage, boolean canAddTicket) {
		/* Hide empty text and show progressbar */
		mGridView.setEmptyView(null);
		mEmptyView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		isLoadFinished = false;
		
		/* Clear adapter */
		mListAdapter.clearAdapter();
		
		/* Update current project */
		mProjectId = projectId;
		
		/* Reset the selected item */
		mCurrentSelectedPosition = 0;
		
		/* Execute people request, cached for one day */
		 mSpiceManager.execute(new GetPeopleRequest(
				 mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(),
				 DurationInMillis.ONE_DAY, new PeopleRequestListener());
	}
	
	@Override
	public void onRefreshButtonPressed() {
		/* Refresh people data */
		mSpiceManager.execute(new GetPeopleRequest(
				mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(),
				DurationInMillis.ALWAYS_EXPIRED, new PeopleRequestListener());
	}
	
	/** Get key to cache/retrieve people JSON object
	 * @return JSON object key
	 */
	private String getJsonCacheKey() {
		// -1 means no project is chosen. User 7 then gets "7_people"; with project 3 the key is
		// "7_projects_3_people".
		return (mProjectId == -1) ? (mUserId + "_" + "people") :
			(mUserId + "_" + "projects" + "_" + mProjectId + "_" + "people");
	}
	
	/* RequestListeners */
	private class PeopleRequestListener implements RequestListener<PeopleList> {
		/* Project of the request: a reply for a project no longer chosen is dropped */
		private final int mRequestProjectId = mProjectId;
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if (mRequestProjectId != mProjectId) {
				return;
			}
			isLoadFinished = true;
			
			/* Set empty text */
			mGridView.setEmptyView(mEmptyView);
			mEmptyView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mOnFragmentContentChangedListener.onLoadFinished();
			
			/* Clear adapter */
			mListAdapter.setAdapterList(new ArrayList<Person>());
		}

		@Override
		public void onRequestSuccess(PeopleList peopleList) {
			if (mRequestProjectId != mProjectId) {
				return;
			}
			isLoadFinished = true;
			
			/* Set empty text */
			mGridView.setEmptyView(mEmptyView);
			mEmptyView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mOnFragmentContentChangedListener.onLoadFinished();
			if (peopleList != null) {				
				/* Fill list and set selection */
				mListAdapter.setAdapterList(peopleList.getPeople());
				
				// Posted so the selection is applied after the grid has taken in the new adapter
				// contents.
				mGridView.post(new Runnable() {
					@Override
					public void run() {
						mGridView.setSelection(mCurrentSelectedPosition);
					}
				});
			}
		}
	}
}
