/*
 * Hosts a two-pane events screen: a child list of project events in the left container and, on
 * tablets, a detail fragment for the clicked event in the right container. On phones a click
 * starts a detail activity instead. The list reports clicks and load completion back to this
 * fragment, and open detail panes report edits and deletions. Each of these triggers a list
 * refresh. Login and project settings arrive as arguments and are copied into fields. Those fields
 * are then passed on to every child fragment, intent and reload, and they decide which "new" menu
 * items are shown.
 */
package com.lanvono.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.lanvono.view.activity.EditMessageActivity;
import com.lanvono.view.activity.EditTicketActivity;
import com.lanvono.view.activity.MessageDetailActivity;
import com.lanvono.view.activity.PageDetailActivity;
import com.lanvono.view.activity.TicketDetailActivity;

public class EventsFragment extends BaseFragment implements EventsListFragment.OnEventsListFragmentListener, MessageDetailFragment.OnMessageDetailFragmentListener,
		TicketDetailFragment.OnTicketDetailFragmentListener {

	/**
	 * Request codes for the activities started for a result. All four codes are treated alike on
	 * return: an OK result refreshes the list.
	 */
	private static final int CODE_MESSAGE_DETAIL = 1;
	private static final int CODE_MESSAGE_NEW = 2;
	private static final int CODE_TICKET_DETAIL = 3;
	private static final int CODE_TICKET_NEW = 4;

	/**
	 * Bundle keys used only between newInstance, which writes them, and onCreate, which reads them
	 * back.
	 */
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SUBDOMAIN = "subdomain";
	private static final String KEY_SSL = "ssl";

	private static final String KEY_CAN_ADD_MESSAGE = "can_add_message";
	private static final String KEY_CAN_ADD_TICKET = "can_add_ticket";

	/**
	 * These -1 and null starting values are overwritten in onCreate. A key missing from the
	 * arguments would leave 0, false or null from the Bundle defaults, not -1.
	 */
	private int mProjectId = -1;
	private int mUserId = -1;
	private boolean mUserIsAdministrator = false;
	private String mUsername = null;
	private String mPassword = null;
	private String mSubdomain = null;
	private boolean mSsl = false;
	/**
	 * Permissions for the two "new" menu items. They only take effect when the menu is rebuilt
	 * after invalidateOptionsMenu.
	 */
	private boolean canAddMessage = false;
	private boolean canAddTicket = false;

	/**
	 * Set in onCreateView, so every callback that refreshes or reloads the list needs the view to
	 * have been created first.
	 */
	private EventsListFragment mEventsListFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fields across configuration changes, including values
		// changed later by onProjectIdChanged or loadActivity, instead of re-reading the original
		// arguments.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// getArguments() must be non-null, which holds when the fragment is built through
		// newInstance.
		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mUserId = getArguments().getInt(KEY_USER_ID);
		mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
		mUsername = getArguments().getString(KEY_USERNAME);
		mPassword = getArguments().getString(KEY_PASSWORD);
		mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		mSsl = getArguments().getBoolean(KEY_SSL);
		canAddMessage = getArguments().getBoolean(KEY_CAN_ADD_MESSAGE);
		canAddTicket = getArguments().getBoolean(KEY_CAN_ADD_TICKET);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_events, container, false);
		// After recreation the child fragment manager restores the list into the left container,
		// so a new list is only added when none is there. This avoids stacking two lists.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_left) == null) {
			mEventsListFragment = EventsListFragment.newInstance(mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl); 
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_events_framelayout_left, mEventsListFragment)
					.commit();
		} else {
			mEventsListFragment = (EventsListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_left);
		}
		// The listener is attached on both paths, so clicks reach this fragment whether the list
		// is new or restored.
		mEventsListFragment.setOnEventClickListener(this);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any of the four request codes with RESULT_OK refreshes the list. Cancelled results skip
		// the refresh, but the result is still passed on below.
		if ((requestCode == CODE_MESSAGE_DETAIL ||
				requestCode == CODE_MESSAGE_NEW ||
				requestCode == CODE_TICKET_DETAIL ||
				requestCode == CODE_TICKET_NEW) &&
				resultCode == Activity.RESULT_OK) {
			mEventsListFragment.refreshData(); 
		}
		super.onActivityResult(requestCode, resultCode, data);

		// The result is also forwarded to whatever fragment sits in the right pane, so an open
		// detail view can react to activities it started.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right) != null) {
			getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right).onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles Message and Ticket clicks. Any other type string is ignored, apart from the menu
	 * invalidation.
	 */
	@Override
	public void onEventClick(int id, String type, int projectId) {
		// Rebuilds the menu so the detail pane's items are recreated alongside this fragment's.
		getSherlockActivity().invalidateOptionsMenu();

		if (type.equals("Message")) {
			// On a tablet, a detail fragment of the same kind already in the right pane is reused
			// and told to load the new id. Otherwise the pane is replaced with a fresh one. For
			// example, clicking a message while a ticket is shown creates a new
			// MessageDetailFragment.
			if (LanvonoApplication.isDeviceTablet(getActivity())) {
				Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right);
				if (fragment != null && fragment instanceof MessageDetailFragment) {
					MessageDetailFragment messageDetailFragment = (MessageDetailFragment) getChildFragmentManager()
							.findFragmentById(R.id.fragment_events_framelayout_right);
					messageDetailFragment.loadMessage(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
				} else {
					MessageDetailFragment messageDetailFragment = MessageDetailFragment. newInstance(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
					// Needed so deleting or editing from the pane refreshes the list through
					// onMessageDeleted or onMessageEdited.
					messageDetailFragment.setOnMessageDetailFragmentListener(this);
					getChildFragmentManager()
							.beginTransaction()
							.replace(R.id.fragment_events_framelayout_right, messageDetailFragment)
							.commit();
				}
			} else {
				Intent messageDetailIntent = new Intent(getActivity(), MessageDetailActivity.class);
				messageDetailIntent.putExtra("message_id", id);
				messageDetailIntent.putExtra("project_id", projectId);
				messageDetailIntent.putExtra("user_id", mUserId);
				messageDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
				messageDetailIntent.putExtra("username", mUsername);
				messageDetailIntent.putExtra("password", mPassword);
				messageDetailIntent.putExtra("subdomain", mSubdomain);
				messageDetailIntent.putExtra("ssl", mSsl);
				// Started for a result so that returning with RESULT_OK refreshes the list in
				// onActivityResult.
				startActivityForResult(messageDetailIntent, CODE_MESSAGE_DETAIL);
			}
		} else if (type.equals("Ticket")) {
			if (LanvonoApplication.isDeviceTablet(getActivity())) {
				Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right);
				if (fragment != null && fragment instanceof TicketDetailFragment) {
					TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) getChildFragmentManager()
							.findFragmentById(R.id.fragment_events_framelayout_right);
					ticketDetailFragment.loadTicket(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
				} else {
					TicketDetailFragment ticketDetailFragment = TicketDetailFragment.newInstance(id, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
					ticketDetailFragment.setOnTicketDetailFragmentListener(this);
					getChildFragmentManager()
							.beginTransaction()
							.replace(R.id.fragment_events_framelayout_right, ticketDetailFragment)
							.commit();
				}
			} else {
				Intent ticketDetailIntent = new Intent(getActivity(), TicketDetailActivity.class);
				ticketDetailIntent.putExtra("ticket_id", id);
				ticketDetailIntent.putExtra("project_id", projectId);
				ticketDetailIntent.putExtra("user_id", mUserId);
				ticketDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
				ticketDetailIntent.putExtra("username", mUsername);
				ticketDetailIntent.putExtra("password", mPassword);
				ticketDetailIntent.putExtra("subdomain", mSubdomain);
				ticketDetailIntent.putExtra("ssl", mSsl);
				startActivityForResult(ticketDetailIntent, CODE_TICKET_DETAIL);
			}
		}
	}

	/**
	 * Overload for events that carry a second id. typeId is sent as the repository id for
	 * changesets and as the notebook id for pages. Types other than Changeset and Page are
	 * ignored.
	 */
	@Override
	public void onEventClick(int id, String type, int typeId, int projectId) {
		getSherlockActivity().invalidateOptionsMenu();
		if (type.equals("Changeset")) {
			if (LanvonoApplication.isDeviceTablet(getActivity())) {
				Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right);
				if (fragment != null && fragment instanceof ChangesetDetailFragment) {
					ChangesetDetailFragment changesetDetailFragment = (ChangesetDetailFragment) getChildFragmentManager()
							.findFragmentById(R.id.fragment_events_framelayout_right);
					changesetDetailFragment.loadChangeset(id, typeId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
				} else {
					// No listener is attached to changeset or page detail fragments, so nothing
					// they do calls back into this fragment.
					ChangesetDetailFragment changesetDetailFragment = ChangesetDetailFragment.newInstance(id, typeId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
					getChildFragmentManager()
							.beginTransaction()
							.replace(R.id.fragment_events_framelayout_right, changesetDetailFragment)
							.commit();
				}
			} else {
				Intent changesetDetailIntent = new Intent(getActivity(), ChangesetDetailActivity.class);
				changesetDetailIntent.putExtra("changeset_id", id);
				changesetDetailIntent.putExtra("repository_id", typeId);
				changesetDetailIntent.putExtra("user_id", mUserId);
				changesetDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
				changesetDetailIntent.putExtra("username", mUsername);
				changesetDetailIntent.putExtra("password", mPassword);
				changesetDetailIntent.putExtra("subdomain", mSubdomain);
				changesetDetailIntent.putExtra("ssl", mSsl);
				// Plain startActivity: returning from a changeset or page detail never triggers
				// the refresh in onActivityResult.
				startActivity(changesetDetailIntent);
			}
		} else if (type.equals("Page")) {
			if (LanvonoApplication.isDeviceTablet(getActivity())) {
				Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right);
				if (fragment != null && fragment instanceof PageDetailFragment) {
					PageDetailFragment pageDetailFragment = (PageDetailFragment) getChildFragmentManager()
							.findFragmentById(R.id.fragment_events_framelayout_right);
					pageDetailFragment.loadPage(id, typeId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
				} else {
					PageDetailFragment pageDetailFragment = PageDetailFragment.newInstance(id, typeId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
					getChildFragmentManager()
							.beginTransaction()
							.replace(R.id.fragment_events_framelayout_right, pageDetailFragment)
							.commit();
				}
			} else {
				Intent pageDetailIntent = new Intent(getActivity(), PageDetailActivity.class);
				pageDetailIntent.putExtra("page_id", id);
				pageDetailIntent.putExtra("notebook_id", typeId);
				pageDetailIntent.putExtra("project_id", projectId);
				pageDetailIntent.putExtra("user_id", mUserId);
				pageDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
				pageDetailIntent.putExtra("username", mUsername);
				pageDetailIntent.putExtra("password", mPassword);
				pageDetailIntent.putExtra("subdomain", mSubdomain);
				pageDetailIntent.putExtra("ssl", mSsl);
				startActivity(pageDetailIntent);
			}
		}
	}

	/**
	 * The four detail callbacks all reload the whole list instead of patching one row.
	 */
	@Override
	public void onMessageDeleted() {
		mEventsListFragment.refreshData();
	}

	@Override
	public void onMessageEdited() {
		mEventsListFragment.refreshData();
	}

	@Override
	public void onTicketDeleted() {
		mEventsListFragment.refreshData();
	}

	@Override
	public void onTicketEdited() {
		mEventsListFragment.refreshData();
	}

	@Override
	public void onLoadFinished() {
		// Passes load completion up to the listener field held by the base class.
		mOnFragmentContentChangedListener.onLoadFinished();
	}

	@Override
	public void onRefreshButtonPressed() {
		mEventsListFragment.refreshData();
	}

	@Override
	public void onProjectIdChanged(int projectId, boolean canAddMessage, boolean canAddTicket) {
		// Clears the detail pane first so it does not keep showing an item from the previous
		// project.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right); 
		if (fragment != null) {
			getChildFragmentManager()
					.beginTransaction()
					.remove(fragment)
					.commit();
		}
		mProjectId = projectId;
		mEventsListFragment.loadEvents(mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
		// The flags are stored before invalidateOptionsMenu, so the rebuilt menu uses the new
		// project's permissions.
		this.canAddMessage = canAddMessage;
		this.canAddTicket = canAddTicket;
		getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * Packs every setting into the argument bundle that onCreate reads. The same keys must be used
	 * on both sides.
	 */
	public static EventsFragment newInstance(int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl, boolean canAddMessage, boolean canAddTicket) {
		EventsFragment eventsFragment = new EventsFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		args.putBoolean(KEY_CAN_ADD_MESSAGE, canAddMessage);
		args.putBoolean(KEY_CAN_ADD_TICKET, canAddTicket);
		eventsFragment.setArguments(args);
		return eventsFragment;
	}

	/**
	 * Like onProjectIdChanged, but it also replaces the user and connection settings. After this,
	 * every later intent and child load uses the new values. mEventsListFragment must already be
	 * set.
	 */
	public void loadActivity(int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl, boolean canAddMessage, boolean canAddTicket) {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right); 
		if (fragment != null) {
			getChildFragmentManager()
					.beginTransaction()
					.remove(fragment)
					.commit();
		}
		mProjectId = projectId;
		mUserId = userId;
		mUserIsAdministrator = userIsAdministrator;
		mUsername = username;
		mPassword = password;
		mSubdomain = subdomain;
		mSsl = ssl;
		this.canAddMessage = canAddMessage;
		this.canAddTicket = canAddTicket;
		// Invalidated after all flags are assigned, so the menu reflects the new canAddMessage and
		// canAddTicket.
		getSherlockActivity().invalidateOptionsMenu();
		mEventsListFragment.loadEvents(projectId, userId, username, password, subdomain, ssl);
	}
	
	/**
	 * Looks up the list afresh from the child fragment manager instead of using
	 * mEventsListFragment. It returns null if the left container is empty.
	 */
	private EventsListFragment getListFragment()  {
        return (EventsListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_left);
    }

    /**
     * The cast requires anything placed in the right container to be a SherlockFragment. It
     * returns null when the pane is empty, for example after a project change removed it.
     */
    private SherlockFragment getDetailFragment()  {
        return (SherlockFragment)getChildFragmentManager().findFragmentById(R.id.fragment_events_framelayout_right);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Child menus are built through these direct calls before this fragment's own menu is
		// inflated.
		if (getListFragment() != null) {
			getListFragment().onCreateOptionsMenu(menu, inflater);
		}
		if (getDetailFragment() != null) {
			getDetailFragment().onCreateOptionsMenu(menu, inflater);
		}
		inflater.inflate(R.menu.fragment_events, menu);
		// Without the paid version both "new" items are hidden, whatever the flags say. With it,
		// each item follows its own flag. For example, paid with canAddMessage true and
		// canAddTicket false shows only "new message".
		if (!LanvonoApplication.isPaidVersion(getActivity())) {
			menu.findItem(R.id.menu_fragment_events_new_message).setVisible(false);
			menu.findItem(R.id.menu_fragment_events_new_ticket).setVisible(false);
		} else {
			MenuItem newMessageItem = menu.findItem(R.id.menu_fragment_events_new_message);
			MenuItem newTicketItem = menu.findItem(R.id.menu_fragment_events_new_ticket);
			if (!canAddMessage) {
				newMessageItem.setVisible(false);
			}
			if (!canAddTicket) {
				newTicketItem.setVisible(false);
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getListFragment() != null) {
			getListFragment().onPrepareOptionsMenu(menu);
		}
		if (getDetailFragment() != null) {
			getDetailFragment().onPrepareOptionsMenu(menu);
		}
		// Children prepare the menu before the superclass does.
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each child's onOptionsItemSelected runs for every item, including the two handled below,
		// and their return values are ignored. The result comes only from this fragment's switch
		// or the superclass.
		boolean result;
		if (getListFragment() != null) {
			getListFragment().onOptionsItemSelected(item);
		}
		if (getDetailFragment() != null) {
			getDetailFragment().onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
			case R.id.menu_fragment_events_new_message:
			    Intent addMessageIntent = new Intent(getActivity(), EditMessageActivity.class);
				addMessageIntent.putExtra("project_id", mProjectId);
				addMessageIntent.putExtra("user_id", mUserId);
				addMessageIntent.putExtra("username", mUsername);
				addMessageIntent.putExtra("password", mPassword);
				addMessageIntent.putExtra("subdomain", mSubdomain);
				addMessageIntent.putExtra("ssl", mSsl);
			    // Started for a result so that creating a message and returning OK refreshes the
			    // list.
			    startActivityForResult(addMessageIntent, CODE_MESSAGE_NEW);
		    result = true;
		    break;
			case R.id.menu_fragment_events_new_ticket:
			    Intent addTicketIntent = new Intent(getActivity(), EditTicketActivity.class);
				addTicketIntent.putExtra("project_id", mProjectId);
				addTicketIntent.putExtra("user_id", mUserId);
				addTicketIntent.putExtra("username", mUsername);
				addTicketIntent.putExtra("password", mPassword);
				addTicketIntent.putExtra("subdomain", mSubdomain);
				addTicketIntent.putExtra("ssl", mSsl);
			    // Same for tickets: an OK result refreshes the list through onActivityResult.
			    startActivityForResult(addTicketIntent, CODE_TICKET_NEW);
		    result = true;
		    break;
		default:
		    // Items this fragment does not own fall through to the superclass, which supplies the
		    // return value.
		    result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
