/*
 * Hosts a three-pane milestone view as child fragments in a ThreePaneLayout: the milestone list on
 * the left, the chosen milestone's tickets in the middle and one ticket's detail on the right. On
 * tablets a milestone click fills the middle pane; on other devices it opens TicketsListActivity
 * for a result. A ticket click fills the right pane and collapses the left pane, or on 7-inch
 * portrait both the left and middle panes, and isLeftShowing records this until the back key
 * reverses it. The fragment passes refresh, project changes and option-menu calls down to its
 * children, and reports pane visibility and load completion to the host listener.
 */
package com.lanvono.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.view.activity.TicketsListActivity;
import com.lanvono.view.widget.ThreePaneLayout;

public class MilestonesFragment extends BaseFragment implements MilestonesListFragment.OnMilestonesListFragmentListener,
																TicketsListFragment.OnTicketClickListener,
																TicketDetailFragment.OnTicketDetailFragmentListener {

	private ThreePaneLayout mThreePaneLayout = null;
    
	/**
	 * True while the left pane is visible; it survives recreation because the instance is
	 * retained, and onCreateView reads it to restore the collapse.
	 */
	public boolean isLeftShowing = true;
	
	/**
	 * The milestone last opened in the middle pane; it is used to reload that pane's tickets after
	 * an edit, a deletion or an activity result.
	 */
	private int mMilestoneId = -1;
	private int mMilestoneProjectId = -1;
	private int mProjectId = -1;
	private int mUserId = -1;
	
	private boolean mUserIsAdministrator = false;
	
	private String mMilestoneTitle = null;
	private String mUsername = null;
	private String mPassword = null;
	private String mSubdomain = null;
	
	private boolean mSsl = false;
	
	private OnFragmentContentChangedListener mOnFragmentContentChangedListener = null;
	private MilestonesListFragment mMilestonesListFragment = null;
	private TicketsListFragment mTicketsListFragment = null;
	private TicketDetailFragment mTicketDetailFragment = null;
	
	private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";
    
    /**
     * Request code for TicketsListActivity; only a RESULT_OK result under this code reloads the
     * tickets.
     */
    private static final int CODE_TICKET_DETAIL = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance means fields such as isLeftShowing and the child references outlive
		// a configuration change while the view is rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		mUserId = getArguments().getInt(KEY_USER_ID);
		mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mUsername = getArguments().getString(KEY_USERNAME);
		mPassword = getArguments().getString(KEY_PASSWORD);
		mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		mSsl = getArguments().getBoolean(KEY_SSL);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_milestones, container, false);
		
		/*
		 * Reuse the list fragment if it is already attached.
		 */
		if (getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_left) == null) {
			mMilestonesListFragment = MilestonesListFragment.newInstance(mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
			
			getChildFragmentManager()
	        	.beginTransaction()
	        	.add(R.id.fragment_milestones_framelayout_left, mMilestonesListFragment)
	        	.commit();
		} else {
			mMilestonesListFragment = (MilestonesListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_left);
        }
		// Set in both branches, since a restored child does not keep its listener.
		mMilestonesListFragment.setOnMilestonesListFragmentListener(this);
		
		/*
		 * Take back the tickets list and ticket detail panes the child manager restored.
		 */
		if (getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_middle) != null) {
			// The child manager restores these panes without their listeners, so the references
			// and callbacks are set again here.
			mTicketsListFragment = (TicketsListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_middle);
			mTicketsListFragment.setOnTicketClickListener(this);
		}
		if (getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_right) != null) {
			mTicketDetailFragment = (TicketDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_right);
			mTicketDetailFragment.setOnTicketDetailFragmentListener(this);
		}
		
		assert rootView != null;
		mThreePaneLayout = (ThreePaneLayout) rootView.findViewById(R.id.fragment_milestones_three_pane_layout);
		
		/*
		 * Restore the hidden pane state once the new view is laid out.
		 */
		if (!isLeftShowing) {
			// Replays the collapse from onTicketClick after a fixed 100 ms delay on the main
			// looper, and updates the host title first.
			Runnable runnable = new Runnable() {
			    @Override
			    public void run() {
			    	mOnFragmentContentChangedListener.onLeftPaneInvisible(mMilestoneTitle);
			    	
			    	if (LanvonoApplication.is7InchPortrait(getActivity())) {
			    		mThreePaneLayout.hideLeftAndMiddle();
			    	} else {
			    		mThreePaneLayout.hideLeft();
			    	}
			    }
			};
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(runnable, 100);
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Tells the host the left pane is visible again, so its title state is undone when this
		// fragment goes; the host listener must be set by then.
		mOnFragmentContentChangedListener.onLeftPaneVisible();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_TICKET_DETAIL && resultCode == Activity.RESULT_OK && mTicketsListFragment != null) {
			mTicketsListFragment.loadMilestoneTicketsList(mMilestoneId, mMilestoneProjectId);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards the result to the detail pane only when the right frame holds a fragment.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_right) != null) {
			mTicketDetailFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onMilestoneClick(int id, String title, int projectId) {
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			mMilestoneId = id;
			mMilestoneProjectId = projectId;
			mMilestoneTitle = title;
	    	
	    	/*
    		 * Reuse the tickets list fragment if it is already attached.
    		 */
    		if (getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_middle) == null) {
    			mTicketsListFragment = TicketsListFragment.newMilestoneInstance(id, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
    			
    			getChildFragmentManager()
                	.beginTransaction()
                	.replace(R.id.fragment_milestones_framelayout_middle, mTicketsListFragment)
                	.commit();
    		} else {
    			// An attached tickets list is reused and pointed at the new milestone instead of
    			// being replaced.
    			mTicketsListFragment.loadMilestoneTicketsList(id, projectId);
            }
    		mTicketsListFragment.setOnTicketClickListener(this);
		} else {
			Intent ticketListIntent = new Intent(getActivity(), TicketsListActivity.class);
			ticketListIntent.putExtra("milestone_id", id);
			ticketListIntent.putExtra(KEY_PROJECT_ID, projectId);
			ticketListIntent.putExtra("title", title);
			ticketListIntent.putExtra(KEY_USER_ID, mUserId);
			ticketListIntent.putExtra(KEY_USER_IS_ADMINISTRATOR, mUserIsAdministrator);
			ticketListIntent.putExtra(KEY_USERNAME, mUsername);
	        ticketListIntent.putExtra(KEY_PASSWORD, mPassword);
	        ticketListIntent.putExtra(KEY_SUBDOMAIN, mSubdomain);
	        ticketListIntent.putExtra(KEY_SSL, mSsl);
	        startActivityForResult(ticketListIntent, CODE_TICKET_DETAIL); 
		}
	}
	
	@Override
	public void onTicketClick(int id, int projectId) {
		/*
		 * Reuse the ticket detail fragment if it is already attached.
		 */
		if (getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_right) == null) {
			// The detail fragment can still be held when the right frame is empty; that object is
			// reused by loading the ticket into it before it is put back.
			if (mTicketDetailFragment == null) {
				mTicketDetailFragment = TicketDetailFragment.newInstance(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
				mTicketDetailFragment.setOnTicketDetailFragmentListener(this);
			} else {
				mTicketDetailFragment.loadTicket(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
			}
			
			getChildFragmentManager()
				.beginTransaction()
		        .replace(R.id.fragment_milestones_framelayout_right, mTicketDetailFragment)
		        .commit();
		} else {
			mTicketDetailFragment.loadTicket(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
        }
		
		// Collapses only on the first ticket click; later clicks while collapsed only load the new
		// ticket.
		if (isLeftShowing) {
			mOnFragmentContentChangedListener.onLeftPaneInvisible(mMilestoneTitle);
			
			if (LanvonoApplication.is7InchPortrait(getActivity())) {
	    		mThreePaneLayout.hideLeftAndMiddle();
	    	} else {
	    		mThreePaneLayout.hideLeft();
	    	}
			
			isLeftShowing = false;
		}
	}
	
	@Override
	public void onTicketDeleted() {
		mTicketsListFragment.loadMilestoneTicketsList(mMilestoneId, mMilestoneProjectId);
		// Reopens the left pane after a deletion, through the same path as the back key.
		onBackKeyPressed();
	}
	
	@Override
	public void onTicketEdited() {
		mTicketsListFragment.loadMilestoneTicketsList(mMilestoneId, mMilestoneProjectId);
		mTicketDetailFragment.refreshContent();
	}
	
	@Override
	public void onLoadFinished() {
		mOnFragmentContentChangedListener.onLoadFinished();
	}
	
	@Override
	public void onRefreshButtonPressed() {
		mMilestonesListFragment.refreshData();
	}

	@Override
	public void onProjectIdChanged(int projectId, boolean canAddMessage, boolean canAddTicket) {
		// Only the middle pane is removed on a project change; the field still holds the removed
		// fragment, and the next milestone click finds the frame empty and creates a new one.
		if (mTicketsListFragment != null) {
			getChildFragmentManager()
				.beginTransaction()
				.remove(mTicketsListFragment)
				.commit();
		}
		
		mProjectId = projectId;
		mMilestonesListFragment.setProjectId(projectId);
	}
    
    @Override
    public boolean onBackKeyPressed() {
    	// Returns true when the back press was used to reopen the left pane, and false so the
    	// caller can handle it.
    	boolean result = true;
    	
    	if (!isLeftShowing) {
			mOnFragmentContentChangedListener.onLeftPaneVisible();
			
			if (LanvonoApplication.is7InchPortrait(getActivity())) {
	    		mThreePaneLayout.showLeftAndMiddle();
	    	} else {
	    		mThreePaneLayout.showLeft();
	    	}
			
			// Clears the middle list's selection, since no ticket is shown any more.
			mTicketsListFragment.clearListSelection();
			
			isLeftShowing = true;
		} else {
			result = false;
		}
    	
    	return result;
    }
	
	public static MilestonesFragment newInstance(int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
		MilestonesFragment milestonesFragment = new MilestonesFragment();
		
		Bundle args = new Bundle();
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
        milestonesFragment.setArguments(args);
        
        return milestonesFragment;
	}
    
    @Override
	public void setOnFragmentContentChangeListener(OnFragmentContentChangedListener onFragmentContentChangedListener) {
		super.setOnFragmentContentChangeListener(onFragmentContentChangedListener);
		mOnFragmentContentChangedListener = onFragmentContentChangedListener;
	}
	
    @Override
	public boolean isLeftShowing() {
    	return isLeftShowing;
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Option-menu calls are passed on to whichever children exist before the base class
		// handles them.
		if (mMilestonesListFragment != null) {
			mMilestonesListFragment.onCreateOptionsMenu(menu, inflater);
		}
		
		if (mTicketDetailFragment != null) {
			mTicketDetailFragment.onCreateOptionsMenu(menu, inflater);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mMilestonesListFragment != null) {
			mMilestonesListFragment.onPrepareOptionsMenu(menu);
		}
		
		if (mTicketDetailFragment != null) {
			mTicketDetailFragment.onPrepareOptionsMenu(menu);
		}
		
		super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mMilestonesListFragment != null) {
			// The children's return values are ignored; only the base class result is returned.
			mMilestonesListFragment.onOptionsItemSelected(item);
		}
		
		if (mTicketDetailFragment != null) {
			mTicketDetailFragment.onOptionsItemSelected(item);
		}
		
		return super.onOptionsItemSelected(item);
	}
}
