/*
 * Shows a list of messages, for one project or for all projects, loaded through a RoboSpice
 * SpiceManager. onCreate reads the account arguments and starts two requests: an initializer whose
 * people and project maps feed the adapter, and the message list itself. onStart starts the
 * manager, and on later starts, if loading is unfinished, it reattaches listeners to the pending
 * requests. MessagesRequestListener fills the adapter, hides the progress bar and tells the host
 * it has finished; on tablets it also checks a remembered row and reports that row as clicked.
 * setProjectId and refreshData both send the messages request again, and all of these steps share
 * isFirstRun, isLoadFinished and the remembered row position.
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Initializer;
import com.lanvono.model.Message;
import com.lanvono.model.MessagesList;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetMessagesRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.MessagesAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class MessagesListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private View mEmptyView = null;
    private ListView mListView = null;
    private ProgressBar mProgressBar = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; it is used only to post the
     * failure toasts.
     */
    private Handler handler = new Handler();
    
    /**
     * On tablets this is the checked row; on phones it follows the first visible row once
     * scrolling stops, so a reload can scroll back to it.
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
	 * Cleared by the first onStart; isLoadFinished is set by either outcome of the messages
	 * request and cleared again by setProjectId.
	 */
	private boolean isFirstRun = true;
	private boolean isLoadFinished = false;
	
	private SpiceManager mSpiceManager = null;
	private MessagesAdapter mListAdapter = null;
    private OnMessagesListFragmentListener mOnMessagesListFragmentListener = null;
    
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";
    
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
        
        mListAdapter = new MessagesAdapter(getActivity());
        mListAdapter.setProjectId(mProjectId);
        
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // The initializer uses ALWAYS_RETURNED, so a cached copy is served whatever its age;
        // messages are cached for one day under a key built from the user and project.
        mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
        mSpiceManager.execute(new GetMessagesRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ONE_DAY, new MessagesRequestListener());
    } 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages_list, container, false);
    	assert rootView != null;
    	
    	mListView = (ListView) rootView.findViewById(R.id.fragment_messages_list_listview);
    	mListView.setAdapter(mListAdapter);
    	mListView.setOnItemClickListener(this);
    	mListView.setOnScrollListener(this);
    	
    	mEmptyView = rootView.findViewById(R.id.fragment_messages_list_text_empty);

    	// The empty text stays hidden while loading or when rows exist; it becomes the list's
    	// empty view only after a request listener installs it.
    	if (!isLoadFinished || mListAdapter.getCount() != 0) {
    		mEmptyView.setVisibility(View.INVISIBLE);
	    }
    	
    	mProgressBar = (ProgressBar) rootView.findViewById(R.id.fragment_messages_list_progressbar);
        
        if (LanvonoApplication.isDeviceTablet(getActivity())) {
        	mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        	// Puts the check mark back on the remembered row after the view is recreated.
        	mListView.setItemChecked(mCurrentCheckedPosition, true);
        }
        
        if (isFirstRun || !isLoadFinished) {
        	mProgressBar.setVisibility(View.VISIBLE);
    	}
    	    	
    	return rootView;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	mSpiceManager.start(getActivity());
    	
    	// The first start needs no reattaching because onCreate already registered listeners;
    	// after onStop has stopped the manager, fresh listeners with the same cache keys collect
    	// pending results.
    	if (!isFirstRun && !isLoadFinished) {
    		mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
    		mSpiceManager.addListenerIfPending(MessagesList.class, getJsonCacheKey(), new MessagesRequestListener());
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
		Message message = (Message) mListAdapter.getItem(position);
		// The host listener must be set through setOnMessagesListFragmentListener before any click
		// is handled.
		mOnMessagesListFragmentListener.onMessageClick(message.getId(), message.getProjectId());
		
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			// The old row is unchecked first, so only one row stays checked.
			mListView.setItemChecked(mCurrentCheckedPosition, false);
			mCurrentCheckedPosition = position;
			mListView.setItemChecked(mCurrentCheckedPosition, true);
		}
	}
	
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
	
	public static MessagesListFragment newInstance(int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
		MessagesListFragment messagesListFragment = new MessagesListFragment();
		
		Bundle args = new Bundle();
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		messagesListFragment.setArguments(args);
		
		return messagesListFragment;
	}
	
	/**
	 * Touches the views, so it must run after onCreateView. Removing the empty view keeps the
	 * empty text from showing while the cleared adapter waits, and the checked row goes back to
	 * the top.
	 */
	public void setProjectId(int projectId) {
		mProjectId = projectId;
		
		mListView.setEmptyView(null);
    	mEmptyView.setVisibility(View.INVISIBLE);
    	mProgressBar.setVisibility(View.VISIBLE);
    	isLoadFinished = false;
		mListAdapter.setProjectId(projectId);
    	mListAdapter.clearAdapter();
    	
		mCurrentCheckedPosition = 0;
		
		mSpiceManager.execute(new GetMessagesRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ONE_DAY, new MessagesRequestListener());
    }
	
	public void refreshData() {
		mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
		// ALWAYS_EXPIRED ignores the cache and fetches again; the initializer is not sent again,
		// only listened to if still pending.
		mSpiceManager.execute(new GetMessagesRequest(mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MessagesRequestListener());
	}
    
    public void setOnMessagesListFragmentListener(OnMessagesListFragmentListener onMessagesListFragmentListener) {
        mOnMessagesListFragmentListener = onMessagesListFragmentListener;
    }
    
    private String getJsonCacheKey() {
    	// A project id of -1 means all projects: for example, user 7 gives "7_messages", and
    	// project 3 gives "7_projects_3_messages".
    	return (mProjectId == -1) ? mUserId + "_messages" : mUserId + "_projects_" + mProjectId + "_messages";
    }
    
    private String getInitializerJsonCacheKey() {
    	return mUserId + "_initializer";
    }
    
    public interface OnMessagesListFragmentListener {
    	public void onMessageClick(int id, int projectId);
    	public void onLoadFinished();
    }
    
    private class MessagesRequestListener implements RequestListener<MessagesList> {
    	
    	/**
    	 * Records the project id current when the request was made, so replies for a project the
    	 * user has since left are dropped.
    	 */
    	private final int mRequestProjectId = mProjectId;

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if (mRequestProjectId != mProjectId) {
				return;
			}
			isLoadFinished = true;
			
			mListView.setEmptyView(mEmptyView);
        	mEmptyView.setVisibility(View.INVISIBLE);
        	
            mProgressBar.setVisibility(View.INVISIBLE);
        	mOnMessagesListFragmentListener.onLoadFinished();
            // On failure the list is emptied, so the empty view can show.
            mListAdapter.setAdapterList(new ArrayList<Message>());

            // Only HTTP 4xx errors show a toast: 401 asks the user to check credentials, and any
            // other client error gets the generic message. Other failures stay silent.
            if (spiceException.getCause() instanceof HttpClientErrorException) {
				final HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				if (exception.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
			    			Toast.makeText(getActivity(), "Unauthorized - check your username and password", Toast.LENGTH_LONG).show();
			    		} else {
			    			Toast.makeText(getActivity(), "Connection error - please try again later", Toast.LENGTH_LONG).show();
			    		}
	    			}
	    		});
			}
		}

		@Override
		public void onRequestSuccess(MessagesList messagesListObject) {
			if (mRequestProjectId != mProjectId) {
				return;
			}
			isLoadFinished = true;
			
			mListView.setEmptyView(mEmptyView);
        	mEmptyView.setVisibility(View.INVISIBLE);
        	
            mProgressBar.setVisibility(View.INVISIBLE);
        	mOnMessagesListFragmentListener.onLoadFinished();
			
			if (messagesListObject != null) {
				mListAdapter.setAdapterList(messagesListObject.getMessages());
				// Clamps a position that the new list no longer reaches: for example, row 5 with 3
				// messages goes back to 0.
				if (mCurrentCheckedPosition >= mListAdapter.getCount()) {
					mCurrentCheckedPosition = 0;
				}
				
				if (mListAdapter.getCount() != 0) {
					// Posted to the list so the selection is applied after the adapter change has
					// been taken up.
					mListView.post(new Runnable() {
			            @Override
			            public void run() {
			            	mListView.setSelection(mCurrentCheckedPosition);

			        		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			                	mListView.setItemChecked(mCurrentCheckedPosition, true);

			        			// On tablets, reports the checked message as clicked so the detail
			        			// pane shows it without a tap.
			        			Handler handler = new Handler(Looper.getMainLooper());
			        			handler.post(new Runnable() {
			        	    		@Override
			        	    		public void run() {
			        	    			Message message = (Message) mListAdapter.getItem(mCurrentCheckedPosition);
			        	    			mOnMessagesListFragmentListener.onMessageClick(message.getId(), message.getProjectId());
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

        /**
         * A failed initializer is ignored; the adapter keeps working without the people and
         * project maps.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

		@Override
		public void onRequestSuccess(Initializer initializerObject) {
			if (initializerObject != null) {
				HashMap<Integer, Person> peopleMap = initializerObject.getPeopleMap();
				HashMap<Integer, Project> projectsMap = initializerObject.getProjectsMap();
				mListAdapter.setMaps(peopleMap, projectsMap);
			}
		}
    }
}
