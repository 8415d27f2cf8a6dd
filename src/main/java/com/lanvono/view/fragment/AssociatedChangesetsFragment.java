/*
 * Shows a ticket's associated changesets as a list in a left pane and, on tablets, a changeset
 * detail in a right pane beside it. On other devices, a click opens ChangesetDetailActivity
 * instead. newInstance packs the ticket, project and user ids and the connection settings into the
 * arguments, and onCreate copies them into fields. Those fields are then passed to the child
 * fragments and to the detail intent. The instance is retained, and onCreateView reuses children
 * the child fragment manager has already restored rather than adding new ones. Options-menu
 * callbacks go to whichever children are held, then to super.
 */
package com.lanvono.view.fragment;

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
import com.lanvono.view.activity.ChangesetDetailActivity;

public class AssociatedChangesetsFragment extends SherlockFragment implements
		ChangesetsListFragment.OnChangesetClickListener {
	
	/**
	 * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
	 * constants.
	 */
	private static final String KEY_TICKET_ID = "ticket_id";
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SUBDOMAIN = "subdomain";
	private static final String KEY_SSL = "ssl";

	/**
	 * The -1 and null defaults only hold until onCreate, where Bundle.getInt returns 0 (not -1)
	 * for an absent key.
	 */
	private int mTicketId = -1;	
	private int mProjectId = -1;
	private int mUserId = -1;
	private String mUsername = null;
	private String mPassword = null;
	private String mSubdomain = null;
	private boolean mSsl = false;
	
	private ChangesetsListFragment mChangesetsListFragment = null;
	private ChangesetDetailFragment mChangesetDetailFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps these fields across configuration changes, so they need not be
		// read from the arguments again.
		setRetainInstance(true);
		// Without this, the menu callbacks at the end of the class are not invoked for this
		// fragment.
		setHasOptionsMenu(true);
		// getArguments() is null unless the fragment was built through newInstance, so a plain
		// constructor call fails here.
		mUserId = getArguments().getInt(KEY_USER_ID);
		mTicketId = getArguments().getInt(KEY_TICKET_ID);
		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mUsername = getArguments().getString(KEY_USERNAME);
		mPassword = getArguments().getString(KEY_PASSWORD);
		mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		mSsl = getArguments().getBoolean(KEY_SSL);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_associated_changesets,
			container, false);
		
		// After recreation the child manager has already restored the list, so checking first
		// stops a second list being stacked into the left pane.
		if(getChildFragmentManager().findFragmentById(R.id.fragment_associated_changesets_framelayout_left) == null) {
			mChangesetsListFragment = ChangesetsListFragment.newInstance(mTicketId, mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
			getChildFragmentManager().beginTransaction().add(R.id.fragment_associated_changesets_framelayout_left, mChangesetsListFragment).commit();
		} else {
			mChangesetsListFragment = (ChangesetsListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_associated_changesets_framelayout_left);
		}
		
		// Set on both paths so that a restored list reports its clicks to this instance as well as
		// a newly added one.
		mChangesetsListFragment.setOnChangesetClickListener(this);
		
		// The right pane is only filled after a tablet click, so the detail reference is picked up
		// again here for loadChangeset and menu forwarding.
		if(getChildFragmentManager().findFragmentById(R.id.fragment_associated_changesets_framelayout_right) != null) {
			mChangesetDetailFragment = (ChangesetDetailFragment)getChildFragmentManager().findFragmentById(R.id.fragment_associated_changesets_framelayout_right);
		}
		
		return view;
	}

	@Override
	public void onChangesetClick(int id, int repositoryId) {
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			// The first click creates the detail fragment, and later clicks reuse it through
			// loadChangeset instead of replacing it.
			if(getChildFragmentManager().findFragmentById(R.id.fragment_associated_changesets_framelayout_right) == null) {
				mChangesetDetailFragment = ChangesetDetailFragment.newInstance(id, repositoryId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
				getChildFragmentManager().beginTransaction().replace(R.id.fragment_associated_changesets_framelayout_right, mChangesetDetailFragment).commit();
			} else {
				mChangesetDetailFragment.loadChangeset(id, repositoryId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
			}
		} else {
			// The extra names are plain strings that ChangesetDetailActivity must read under the
			// same names.
			Intent changesetDetailIntent = new Intent(getActivity(), ChangesetDetailActivity.class);
			changesetDetailIntent.putExtra("changeset_id", id);
			changesetDetailIntent.putExtra("repository_id", repositoryId);
			changesetDetailIntent.putExtra("user_id", mUserId);
			changesetDetailIntent.putExtra("username", mUsername);
			changesetDetailIntent.putExtra("password", mPassword);
			changesetDetailIntent.putExtra("subdomain", mSubdomain);
			changesetDetailIntent.putExtra("ssl", mSsl);
			startActivity(changesetDetailIntent);
		}		
	}
	
	/**
	 * Builds the fragment with its arguments, e.g. newInstance(12, 3, 7, user, pass, sub, true)
	 * stores ticket 12, project 3 and user 7, which onCreate later reads back.
	 */
	public static AssociatedChangesetsFragment newInstance(int ticketId, int projectId, int userId, String username, String password, String subdomain, boolean ssl) {
		AssociatedChangesetsFragment associatedChangesetsFragment = new AssociatedChangesetsFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TICKET_ID, ticketId);
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		associatedChangesetsFragment.setArguments(args);
		return associatedChangesetsFragment;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Children's items are added to the same menu in a fixed order: list first, then detail,
		// then super.
		if(mChangesetsListFragment != null) mChangesetsListFragment.onCreateOptionsMenu(menu, inflater);
		if(mChangesetDetailFragment != null) mChangesetDetailFragment.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(mChangesetsListFragment != null) mChangesetsListFragment.onPrepareOptionsMenu(menu);
		if(mChangesetDetailFragment != null) mChangesetDetailFragment.onPrepareOptionsMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both children see every item, their return values are not used, and the result is
		// whatever super returns.
		if(mChangesetsListFragment != null) mChangesetsListFragment.onOptionsItemSelected(item);
		if(mChangesetDetailFragment != null) mChangesetDetailFragment.onOptionsItemSelected(item);
	    return super.onOptionsItemSelected(item);
	}
}
