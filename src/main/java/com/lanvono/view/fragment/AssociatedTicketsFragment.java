/*
 * Shows a ticket's associated tickets as a list in a left pane, with the selected ticket's detail
 * in a right pane on tablets. On other devices, a click starts TicketDetailActivity for a result
 * instead. newInstance stores ids, an administrator flag and connection settings as arguments, and
 * onCreate copies them into fields that are passed on to each child. The list is reloaded for the
 * fragment's own ticket and project after an edit or delete. That reload is triggered either by
 * the detail fragment's listener callbacks or by a RESULT_OK from the activity. The instance is
 * retained, and onCreateView reattaches listeners to children the manager has restored.
 */
package com.lanvono.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.view.activity.TicketDetailActivity;

public class AssociatedTicketsFragment extends SherlockFragment implements
		TicketsListFragment.OnTicketClickListener,
		TicketDetailFragment.OnTicketDetailFragmentListener {
	
	/**
	 * Request code matched in onActivityResult to recognise the return from the
	 * TicketDetailActivity started in onTicketClick.
	 */
	private static final int CODE_TICKET_DETAIL = 1;
	
	/**
	 * Bundle keys shared by newInstance and onCreate.
	 */
	private static final String KEY_TICKET_ID = "ticket_id";
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SUBDOMAIN = "subdomain";
	private static final String KEY_SSL = "ssl";

	/**
	 * Defaults hold only until onCreate overwrites them from the arguments.
	 */
	private int mTicketId = -1;	
	private int mProjectId = -1;
	private int mUserId = -1;
	private boolean mUserIsAdministrator = false;
	private String mUsername = null;
	private String mPassword = null;
	private String mSubdomain = null;
	private boolean mSsl = false;
	
	private TicketsListFragment mTicketsListFragment = null;
	private TicketDetailFragment mTicketDetailFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps the fields and child references across configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Requires arguments set by newInstance; otherwise getArguments() is null.
		mUserId = getArguments().getInt(KEY_USER_ID);
		mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
		mTicketId = getArguments().getInt(KEY_TICKET_ID);
		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mUsername = getArguments().getString(KEY_USERNAME);
		mPassword = getArguments().getString(KEY_PASSWORD);
		mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		mSsl = getArguments().getBoolean(KEY_SSL);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_associated_tickets,
			container, false);
		
		// Checking for a restored list first prevents a duplicate list being added to the left
		// pane after recreation.
		if(getChildFragmentManager().findFragmentById(R.id.fragment_associated_tickets_framelayout_left) == null) {
			mTicketsListFragment = TicketsListFragment.newAssociatedTicketsInstance(mTicketId, mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
			getChildFragmentManager().beginTransaction().add(R.id.fragment_associated_tickets_framelayout_left, mTicketsListFragment).commit();
		} else {
			mTicketsListFragment = (TicketsListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_associated_tickets_framelayout_left);
		}
		
		// Registered on both paths so a restored list also reports clicks here.
		mTicketsListFragment.setOnTicketClickListener(this);
		
		// A restored detail pane needs this listener attached again, or its edit and delete
		// callbacks would not reach this instance.
		if(getChildFragmentManager().findFragmentById(R.id.fragment_associated_tickets_framelayout_right) != null) {
			mTicketDetailFragment = (TicketDetailFragment)getChildFragmentManager().findFragmentById(R.id.fragment_associated_tickets_framelayout_right);
			mTicketDetailFragment.setOnTicketDetailFragmentListener(this);
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful return from the detail activity reloads the list with this fragment's
		// ticket and project ids, not those of the clicked ticket.
		if(requestCode == CODE_TICKET_DETAIL && resultCode == Activity.RESULT_OK) {
			mTicketsListFragment.loadAssociatedTicketsList(mTicketId, mProjectId);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards the result to the detail pane when one exists, using the reference kept in
		// onCreateView or onTicketClick.
		if(getChildFragmentManager().findFragmentById(R.id.fragment_associated_tickets_framelayout_right) != null) {
			mTicketDetailFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onTicketClick(int id, int projectId) {
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			if(getChildFragmentManager().findFragmentById(R.id.fragment_associated_tickets_framelayout_right) == null) {
				// The listener is attached before the commit, so the new detail pane can report
				// edits and deletions.
				mTicketDetailFragment = TicketDetailFragment.newInstance(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
				mTicketDetailFragment.setOnTicketDetailFragmentListener(this);
				getChildFragmentManager().beginTransaction().replace(R.id.fragment_associated_tickets_framelayout_right, mTicketDetailFragment).commit();
			} else {
				// Later clicks reuse the existing pane and load the new ticket into it.
				mTicketDetailFragment.loadTicket(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
			}
		} else {
			// Extra names are literal strings that TicketDetailActivity must read under the same
			// names.
			Intent ticketDetailIntent = new Intent(getActivity(), TicketDetailActivity.class);
			ticketDetailIntent.putExtra("ticket_id", id);
			ticketDetailIntent.putExtra("project_id", projectId);
			ticketDetailIntent.putExtra("user_id", mUserId);
			ticketDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
			ticketDetailIntent.putExtra("username", mUsername);
			ticketDetailIntent.putExtra("password", mPassword);
			ticketDetailIntent.putExtra("subdomain", mSubdomain);
			ticketDetailIntent.putExtra("ssl", mSsl);
			// A result is requested so that a RESULT_OK return triggers the list reload in
			// onActivityResult.
			startActivityForResult(ticketDetailIntent, CODE_TICKET_DETAIL);
		}	
	}

	@Override
	public void onTicketDeleted() {
		// Only the list is reloaded after a deletion; the detail pane is left as it is.
		mTicketsListFragment.loadAssociatedTicketsList(mTicketId, mProjectId);
	}

	@Override
	public void onTicketEdited() {		
		// An edit refreshes both panes; this relies on mTicketDetailFragment being set, since the
		// callback comes from that fragment.
		mTicketsListFragment.loadAssociatedTicketsList(mTicketId, mProjectId);		
		mTicketDetailFragment.refreshContent();	
	}
	
	/**
	 * Example: newInstance(12, 3, 7, true, user, pass, sub, false) stores ticket 12, project 3,
	 * user 7 as administrator, without SSL.
	 */
	public static AssociatedTicketsFragment newInstance(int ticketId, int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
		AssociatedTicketsFragment associatedTicketsFragment = new AssociatedTicketsFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TICKET_ID, ticketId);
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		associatedTicketsFragment.setArguments(args);
		return associatedTicketsFragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The list adds its items first, then the detail pane, then super.
		if(mTicketsListFragment != null) mTicketsListFragment.onCreateOptionsMenu(menu, inflater);
		if(mTicketDetailFragment != null) mTicketDetailFragment.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(mTicketsListFragment != null) mTicketsListFragment.onPrepareOptionsMenu(menu);
		if(mTicketDetailFragment != null) mTicketDetailFragment.onPrepareOptionsMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each child sees every item, their return values are not used, and the result is always
		// super's.
		if(mTicketsListFragment != null) mTicketsListFragment.onOptionsItemSelected(item);
		if(mTicketDetailFragment != null) mTicketDetailFragment.onOptionsItemSelected(item);
	    return super.onOptionsItemSelected(item);
	}
}
