package com.lanvono.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.AttachmentsList;
import com.lanvono.model.Initializer;
import com.lanvono.model.PagesList;
import com.lanvono.model.Person;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetNotebookAttachmentsRequest;
import com.lanvono.request.GetPagesRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.AttachmentsListAdapter;
import com.lanvono.view.adapter.PagesAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.HashMap;

/** Fragment to show pages list and select one of them to display page content
 * @see SherlockListFragment
 */
public class PagesListFragment extends SherlockListFragment implements AbsListView.OnScrollListener {
	
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_NOTEBOOK_ID = "notebook_id";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SUBDOMAIN = "subdomain";
	private static final String KEY_SSL = "ssl";
	
	private View mEmptyView = null;
	private ProgressBar mProgressBar = null;
	private RelativeLayout mConnectionErrorContainer = null;
	
	/**
	 * On tablets this holds the highlighted row. On phones it holds the first visible row once
	 * scrolling stops. Either way it is the row scrolled to after pages load.
	 */
	private int mCurrentCheckedPosition = AdapterView.INVALID_POSITION;
	private int mCurrentFirstVisibleItem = 0;
	private int mNotebookId = AdapterView.INVALID_POSITION;
	private int mProjectId = AdapterView.INVALID_POSITION;
	private int mUserId = AdapterView.INVALID_POSITION;
	private String mUsername = null;
	private String mPassword = null;
	private String mSubdomain = null;
	private boolean mSsl = false;
	private boolean isFirstRun = true;
	private boolean isLoadFinished = false;
	
	/* SpiceManager objects */
	private SpiceManager mSpiceManager = null;
	
	private AttachmentsListAdapter mAttachmentsListAdapter = null;
	private PagesAdapter mListAdapter = null;
	
	private OnPageClickListener mOnPageClickListener = null;
	
	/** Button click listener to handle connection error layout button action */
	private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			/* Hide connection error layout and show progressbar */
			mConnectionErrorContainer.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			
			/* Run pages request */
			mSpiceManager.execute(new GetPagesRequest(
					mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
					getNotebookPagesJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new PagesRequestListener());
			
			/* Run get notebook attachments request */
			mSpiceManager.execute(new GetNotebookAttachmentsRequest(
					mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
					getNotebookAttachmentsJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new AttachmentsRequestListener());
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Notify the system to allow the fragment to add items to the menu */
		setHasOptionsMenu(true);
		
		/* Get fragment arguments */
		 mNotebookId = getArguments().getInt(KEY_NOTEBOOK_ID);
		 mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		 mUserId = getArguments().getInt(KEY_USER_ID);
		 mUsername = getArguments().getString(KEY_USERNAME);
		 mPassword = getArguments().getString(KEY_PASSWORD);
		 mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		 mSsl = getArguments().getBoolean(KEY_SSL);
		 
		 /* Initialize list adapters */
		 mListAdapter = new PagesAdapter(getActivity());
		 mAttachmentsListAdapter = new AttachmentsListAdapter(getActivity());
		 
		 /* Initialize SpiceManager and run initializer and pages requests */
		 mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
		 // The initializer uses any cached copy regardless of age, while pages and attachments
		 // always go to the network. All three replies are stored under the keys built from the
		 // current user, project and notebook IDs.
		 mSpiceManager.execute(new GetInitializerRequest(
					mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(),
					DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
		 mSpiceManager.execute(new GetPagesRequest(
						mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
						getNotebookPagesJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new PagesRequestListener());
		 
		 /* Run get notebook attachments request */
		 mSpiceManager.execute(new GetNotebookAttachmentsRequest(
				mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
				getNotebookAttachmentsJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new AttachmentsRequestListener());
		}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pages_list, container, false);
		
		assert view != null;
		
		/* Get fragment views */
		mEmptyView = view.findViewById(R.id.fragment_pages_list_text_empty);
		// The empty text stays hidden unless a load has finished with zero pages. This also holds
		// when the view is rebuilt after data already arrived.
		if (!isLoadFinished || mListAdapter.getCount() != 0) { //Not loaded yet or list is not empty
			mEmptyView.setVisibility(View.INVISIBLE);
		}
		mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_pages_list_progressbar);
		mConnectionErrorContainer = (RelativeLayout) view.findViewById(R.id.fragment_pages_list_layout_error);
		
		/* Set button click listener to handle error layout button action */
		Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_pages_list_button_error);
		connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener );
		
		/* Define the fragment view state */
		if (isFirstRun || !isLoadFinished) {
			mProgressBar.setVisibility(View.VISIBLE);
		}		
		
		/* Return view */
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/* Set the list adapter to be displayed */
		setListAdapter(mListAdapter);
		
		/* Attach scroll listener to list */
		getListView().setOnScrollListener(this);
		
		if (LanvonoApplication.isDeviceTablet(getActivity())) { //Tablet layout
			/* Highlight selected item */
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Reapplies the stored highlight when the list view is rebuilt.
			getListView().setItemChecked(mCurrentCheckedPosition, true);				
		}
	}
	
	@Override
	public void onStart() {
		/* Start SpiceService */
		super.onStart();
		// The manager must be started before addListenerIfPending can find pending requests.
		mSpiceManager.start(getActivity());
		
		/* Add request listener when any request is pending */
		if (!isFirstRun) {
			// onStop drops the listeners of requests still running. This reattaches new ones by
			// the same class and cache key. It is skipped on the first start because the requests
			// from onCreate still carry their own listeners.
			mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(), new InitializerRequestListener());
			mSpiceManager.addListenerIfPending(PagesList.class, getNotebookPagesJsonCacheKey(), new PagesRequestListener());
			mSpiceManager.addListenerIfPending(AttachmentsList.class, getNotebookAttachmentsJsonCacheKey(), new AttachmentsRequestListener());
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
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		
		/* Update the PageFragment */
		mOnPageClickListener.onPageClick((int)id, mNotebookId, mProjectId);
		
		/* Tablet */
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			/* Unhighlight previous clicked item */
			getListView().setItemChecked(mCurrentCheckedPosition, false);
			/* Set item selected */
			mCurrentCheckedPosition = position;
			/* Highlight the selected item */
			getListView().setItemChecked(mCurrentCheckedPosition, true);			
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		/* Get first visble item */
		if (!LanvonoApplication.isDeviceTablet(getActivity())) { //Phone layout
			mCurrentFirstVisibleItem = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/* Scroll list to first visible item */
		if (!LanvonoApplication.isDeviceTablet(getActivity())) { //Phone layout
			if (scrollState == SCROLL_STATE_IDLE) {
				// Stopping with row 15 at the top stores 15, so the next successful load scrolls
				// back to row 15.
				mCurrentCheckedPosition = mCurrentFirstVisibleItem;
			}
		}
	}
	
	/** Create a new instance of PagesListFragment
	 * @param notebookId ID of displayed notebook
	 * @param projectId The ID of the project to which the notebook belongs
	 * @param userId ID of the logged user
	 * @param username Username for Basic Authentication
	 * @param password Password for Basic Authentication
	 * @param subdomain Subdomain to make API requests
	 * @return The new instance of PagesListFragment
	 */
	public static PagesListFragment newInstance(int notebookId, int projectId, int userId,
			String username, String password, String subdomain, boolean ssl) {
		/* Create new instance of PagesListFragment and pass given arguments */
		PagesListFragment pagesListFragment = new PagesListFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_NOTEBOOK_ID, notebookId);
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		pagesListFragment.setArguments(args);
		
		return pagesListFragment;
	}
	
	/** Load the list of pages from an notebook into the displayed fragment
	 * @param notebookId ID of the notebook which pages will be displayed
	 * @param projectId ID of the project to which the notebook belongs
	 */
	public void loadPages(int notebookId, int projectId) {
		/* Update field */
		mNotebookId = notebookId;
		// IDs are updated first so the cache keys and requests below use the new notebook.
		mProjectId = projectId;
		
		/* Show progressbar and hide list */
		mProgressBar.setVisibility(View.VISIBLE);
		// The list stays hidden until a reply with a non-null page list arrives.
		getListView().setVisibility(View.INVISIBLE);
		isLoadFinished = false;
		
		/* Clean adapters */
		mListAdapter.clearAdapter();
		mAttachmentsListAdapter.clearAdapter();
		
		/* Hide empty text */
		getListView().setEmptyView(null);
		mEmptyView.setVisibility(View.INVISIBLE);
		
		/* Run pages request */
		mSpiceManager.execute(new GetPagesRequest(
				mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
				getNotebookPagesJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new PagesRequestListener());
		
		/* Run get notebook attachments request */
		mSpiceManager.execute(new GetNotebookAttachmentsRequest(
				mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
				getNotebookAttachmentsJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new AttachmentsRequestListener());
	}

	/** Set the class that implements OnPageClickListener to link with PageFragment
	 * @param listener OnPageClickListener to be implemented
	 */
	public void setOnPageClickListener(OnPageClickListener listener) {
		mOnPageClickListener = listener;
	}
	
	/** Deselect page item in list */
	public void clearListSelection() {
		getListView().setItemChecked(mCurrentCheckedPosition, false);
	}
	
	/** Get key to cache/retrieve notebook attachments JSON object
	 * @return JSON object key
	 */
	private String getNotebookAttachmentsJsonCacheKey() {
		// Same scheme as the pages key. For user 7, project 3 and notebook 12 it is
		// "7_projects_3_notebooks_12_attachments".
		return mUserId + "_projects_" + mProjectId + "_notebooks_" + mNotebookId + "_attachments";
	}
	
	/** Get key to cache/retrieve notebook pages JSON object
	 * @return JSON object key
	 */
	private String getNotebookPagesJsonCacheKey() {
		// The key must match exactly between execute and addListenerIfPending. For user 7, project
		// 3 and notebook 12 it is "7_projects_3_notebooks_12_pages".
		return mUserId + "_projects_" + mProjectId + "_notebooks_" + mNotebookId + "_pages";
	}
	
	/** Get key to cache/retrieve initializer JSON object
	 * @return JSON object key
	 */
	private String getInitializerJsonCacheKey() {
		// One initializer per user regardless of notebook. For user 7 it is "7_initializer".
		return mUserId + "_" + "initializer";
	}
	
	/** Show dialog to display and download notebook attachments */
	private void showAttachmentsDialog() {
		/* Build dialog */
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		/* Create list and set adapter */
		ListView listview = new ListView(getActivity());
		listview.setAdapter(mAttachmentsListAdapter);
		
		/* Set list item click listeners to download attachments */
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				/* Download attachment */
				downloadAttachment(id);
			}
		});
		
		/* Set up the builder */
		builder.setTitle(getActivity().getResources().getText(R.string.title_dialog_download_notebook_attachments));
		builder.setView(listview);
		builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.show();
	}
	
	/** Download the attachment */
	@SuppressLint("NewApi")
	private void downloadAttachment(long id) {
		/* Define URL pattern */
		String urlPattern = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/" +
				"projects/{{project_id}}/notebooks/{{notebook_id}}/attachments/{{attachment_id}}/download";
		
		/* Create URL */
		String url = urlPattern.replace("{{protocol}}", mSsl ? "https://" : "http://");
		url = url.replace("{{subdomain}}", mSubdomain);
		url = url.replace("{{project_id}}", String.valueOf(mProjectId));
		url = url.replace("{{notebook_id}}", String.valueOf(mNotebookId));
		url = url.replace("{{attachment_id}}", String.valueOf(id));
		
		/* Get DownloadManager */
		DownloadManager downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		
		/* Create request to download attachment and add basic authentication header */
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// Basic authentication is the Base64 of "username:password", for example "ab:cd" becomes
		// "YWI6Y2Q=". NO_WRAP keeps a line break out of the header value.
		String auth = mUsername + ":" + mPassword;
		String encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
	    request.addRequestHeader("Authorization", "Basic " + encoded);
	    
	    /* Show download notification, also after completion (only for Honeycomb and above) */
	    if (Build.VERSION.SDK_INT > 10) { //Honeycomb and above
	    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	    }
	    
		/* Add request to DownloadManager queue and enqueue download */
		downloadManager.enqueue(request);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/* Load the options menu from XML */
	    inflater.inflate(R.menu.fragment_pages_list, menu);
	    
	    MenuItem attachmentsMenuItem = menu.findItem(R.id.menu_fragment_pages_list_attachments);
	    // The menu entry is visible only once attachments have arrived. AttachmentsRequestListener
	    // invalidates the menu so this runs again.
	    if (mAttachmentsListAdapter == null || mAttachmentsListAdapter.getCount() == 0) {
	    	attachmentsMenuItem.setVisible(false);
	    } else {
	    	attachmentsMenuItem.setVisible(true);
	    }
	    
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		/* Set result in default case */
		boolean result = false;
		
		switch(item.getItemId()) {
			case R.id.menu_fragment_pages_list_attachments: //Show notebook attachments
				showAttachmentsDialog();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/** This interface must implemented by activities that contain this fragment to link with PageFragment */
	public interface OnPageClickListener {
		public void onPageClick(int pageId, int notebookId, int projectId);
	}
	
	/* RequestListeners */
	private class AttachmentsRequestListener implements RequestListener<AttachmentsList> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			/* Do nothing. Attachments are not essential */
		}

		@Override
		public void onRequestSuccess(AttachmentsList attachmentsList) {
			/* Check if any attachment was retrieved */
			if (attachmentsList != null) {
				/* Add attachments to the list */
				mAttachmentsListAdapter.setAdapterList(attachmentsList.getAttachments());
				
				/* Invalidate options menu */
				getSherlockActivity().invalidateOptionsMenu();
			}
		}
	}
	
	private class PagesRequestListener implements RequestListener<PagesList> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// Marking the load finished keeps a rebuilt view from showing the progress bar over
			// the error layout.
			isLoadFinished = true;
			
			/* Show connection error layout */
			mConnectionErrorContainer.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onRequestSuccess(PagesList pagesList) {
			isLoadFinished = true;
			
			/* Set empty text */
			getListView().setEmptyView(mEmptyView);
			mEmptyView.setVisibility(View.INVISIBLE);
			
			if (pagesList != null) {
				/* Hide connection error layout and show pages list */
				mConnectionErrorContainer.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				getListView().setVisibility(View.VISIBLE);
								
				/* Fill list and set selection */
				mListAdapter.setAdapterList(pagesList.getPages());
				
				// Posted so the selection is applied after the list has taken in the new adapter
				// contents.
				getListView().post(new Runnable() {
					@Override
					public void run() {
						getListView().setSelection(mCurrentCheckedPosition);
					}
				});
			}
		}
	}

	private class InitializerRequestListener implements RequestListener<Initializer> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			/* Do nothing. The initializer is not essential, so the
			   program continues normally */
		}

		@Override
		public void onRequestSuccess(Initializer initializer) {
			// The people map is handed to the pages adapter. On failure or a null result the
			// adapter keeps whatever map it had.
			if (initializer != null) { //Check for empty fields
				/* Get people HashMap and assign it to the PagesAdapter */
				HashMap<Integer, Person> peopleMap = initializer.getPeopleMap();
				mListAdapter.setPeopleMap(peopleMap);
			}			
		}
	}
}
