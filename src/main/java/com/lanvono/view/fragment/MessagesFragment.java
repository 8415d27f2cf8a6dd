/*
 * Hosts a messages screen made of two child fragments: a list in the left slot and, on tablets, a
 * message detail in the right slot. On phones a tap starts MessageDetailActivity instead. The list
 * is refreshed when the detail or edit screens return RESULT_OK, when the detail pane reports a
 * delete or edit, and when the refresh button is pressed. A project change removes the detail pane
 * and retargets the list. Options menu calls are passed to both children before this fragment adds
 * its own new-message item.
 */
package com.lanvono.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.view.activity.EditMessageActivity;
import com.lanvono.view.activity.MessageDetailActivity;

public class MessagesFragment extends BaseFragment
		implements MessagesListFragment.OnMessagesListFragmentListener,
					MessageDetailFragment.OnMessageDetailFragmentListener {
	
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SUBDOMAIN = "subdomain";
	private static final String KEY_SSL = "ssl";
	private static final String KEY_CAN_ADD_MESSAGE = "can_add_message";
	
	/**
	 * Request codes for startActivityForResult. Either one with RESULT_OK refreshes the list.
	 */
	private static final int CODE_MESSAGE_DETAIL = 1;
	private static final int CODE_MESSAGE_NEW = 2;
	
	private int mProjectId = -1;
	private int mUserId = -1;
	private boolean mUserIsAdministrator = false;
	private String mUsername = null;
	private String mPassword = null;
	private String mSubdomain = null;
	private boolean mSsl = false;
	
	private boolean canAddMessage = false;
	
	private MessagesListFragment mMessagesListFragment = null;
	private MessageDetailFragment mMessageDetailFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A retained instance keeps its fields across configuration changes. The children are
		// still looked up again in each onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		mProjectId = getArguments().getInt(KEY_PROJECT_ID);
		mUserId = getArguments().getInt(KEY_USER_ID);
		mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
		mUsername = getArguments().getString(KEY_USERNAME);
		mPassword = getArguments().getString(KEY_PASSWORD);
		mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
		mSsl = getArguments().getBoolean(KEY_SSL);
		
		canAddMessage = getArguments().getBoolean(KEY_CAN_ADD_MESSAGE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
		
		// After recreation the child manager already holds the list in the left slot, so it is
		// reused instead of being added twice. The listener is set in both cases so callbacks
		// reach this instance.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_left) == null) {
			
			mMessagesListFragment = MessagesListFragment.newInstance(mProjectId,
					mUserId, mUsername, mPassword, mSubdomain, mSsl);
			getChildFragmentManager().beginTransaction().add(R.id.fragment_messages_framelayout_left, mMessagesListFragment).commit();
			
		} else {
			
			mMessagesListFragment = (MessagesListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_left);
		}
		mMessagesListFragment.setOnMessagesListFragmentListener(this);
		
		// The right slot is empty on phones and before any message has been opened on a tablet.
		mMessageDetailFragment = (MessageDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_right);
		if (mMessageDetailFragment != null) {
			
			mMessageDetailFragment.setOnMessageDetailFragmentListener(this);
		}
		
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The refresh runs before the result is handed on. The detail pane gets the result only
		// when it is currently attached in the right slot.
		if ((requestCode == CODE_MESSAGE_DETAIL || requestCode == CODE_MESSAGE_NEW)
				&& resultCode == Activity.RESULT_OK) {
			
			mMessagesListFragment.refreshData();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_right) != null) {
			
			mMessageDetailFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onMessageClick(int messageId, int projectId) {
		
		// There are three tablet cases. With no pane attached and no fragment kept, a new detail
		// fragment is created and added. With no pane attached but a fragment kept, the message is
		// loaded into it and it is re-added. With a pane attached, the message is just loaded into
		// it.
		if (LanvonoApplication.isDeviceTablet(getActivity())) {
			
			if (getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_right) == null) {
				
				if (mMessageDetailFragment == null) {
					
					mMessageDetailFragment = MessageDetailFragment.newInstance(messageId, projectId, mUserId,
							mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
					mMessageDetailFragment.setOnMessageDetailFragmentListener(this);
					
				} else {
					
					mMessageDetailFragment.loadMessage(messageId, projectId, mUserId,
							mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
				}
				
				getChildFragmentManager().beginTransaction().replace(R.id.fragment_messages_framelayout_right, mMessageDetailFragment).commit();
				
			} else {
				
				mMessageDetailFragment.loadMessage(messageId, projectId, mUserId,
						mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
			}
			
		} else {
			
			// Carries the same values as the tablet path, under plain string keys. The request
			// code lets a RESULT_OK return refresh the list.
			Intent messageDetailIntent = new Intent(getActivity(), MessageDetailActivity.class);
			
			messageDetailIntent.putExtra("message_id", messageId);
			messageDetailIntent.putExtra("project_id", projectId);
			messageDetailIntent.putExtra("user_id", mUserId);
			messageDetailIntent.putExtra("user_is_administrator", mUserIsAdministrator);
			messageDetailIntent.putExtra("username", mUsername);
			messageDetailIntent.putExtra("password", mPassword);
			messageDetailIntent.putExtra("subdomain", mSubdomain);
			messageDetailIntent.putExtra("ssl", mSsl);
			
			startActivityForResult(messageDetailIntent, CODE_MESSAGE_DETAIL);
		}
	}
	
	@Override
	public void onMessageDeleted() {
		
		mMessagesListFragment.refreshData();
	}
	
	@Override
	public void onMessageEdited() {
		
		mMessagesListFragment.refreshData();
	}
	
	@Override
	public void onLoadFinished() {
		
		// Passes the list's load completion on to the host through the listener inherited from
		// BaseFragment.
		mOnFragmentContentChangedListener.onLoadFinished();
	}
	
	@Override
	public void onRefreshButtonPressed() {
		
		mMessagesListFragment.refreshData();
	}
	
	@Override
	public void onProjectIdChanged(int projectId, boolean canAddMessage, boolean canAddTicket) {
		
		// The open detail pane belongs to the previous project, so it is removed before the list
		// is pointed at the new one.
		if (mMessageDetailFragment != null) {
			
			getChildFragmentManager().beginTransaction().remove(mMessageDetailFragment).commit();
			mMessageDetailFragment = null;
		}
		
		mProjectId = projectId;
		mMessagesListFragment.setProjectId(projectId);
		
		this.canAddMessage = canAddMessage;
		// Invalidating the menu reruns onCreateOptionsMenu, which applies the new canAddMessage
		// value.
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Packs the arguments under the keys that onCreate reads back.
	 */
	public static MessagesFragment newInstance(int projectId, int userId, boolean userIsAdministrator,
			String username, String password, String subdomain, boolean ssl, boolean canAddMessage) {
		
		MessagesFragment messagesFragment = new MessagesFragment();
		
		Bundle args = new Bundle();
		
		args.putInt(KEY_PROJECT_ID, projectId);
		args.putInt(KEY_USER_ID, userId);
		args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
		args.putString(KEY_USERNAME, username);
		args.putString(KEY_PASSWORD, password);
		args.putString(KEY_SUBDOMAIN, subdomain);
		args.putBoolean(KEY_SSL, ssl);
		args.putBoolean(KEY_CAN_ADD_MESSAGE, canAddMessage);
		
		messagesFragment.setArguments(args);
		
		return messagesFragment;
	}
	
	/**
	 * Children add their menu entries first, then this fragment's own. The new-message item stays
	 * visible only in the paid version when canAddMessage is true.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		
		if (mMessagesListFragment != null) {
			
			mMessagesListFragment.onCreateOptionsMenu(menu, inflater);
		}
		
		if (mMessageDetailFragment != null) {
			
			mMessageDetailFragment.onCreateOptionsMenu(menu, inflater);
		}
		
		inflater.inflate(R.menu.fragment_messages, menu);
		
		if (!LanvonoApplication.isPaidVersion(getActivity())) {
			
			menu.findItem(R.id.menu_fragment_messages_new_message).setVisible(false);
		} else {
			
			MenuItem newMessageItem = menu.findItem(R.id.menu_fragment_messages_new_message);
			
			if (!canAddMessage) {
				
				newMessageItem.setVisible(false);
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		if (mMessagesListFragment != null) {
			
			mMessagesListFragment.onPrepareOptionsMenu(menu);
		}
		
		if (mMessageDetailFragment != null) {
			
			mMessageDetailFragment.onPrepareOptionsMenu(menu);
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Each item is offered to both children and their return values are ignored. Only the
	 * new-message item is handled here, by starting EditMessageActivity with CODE_MESSAGE_NEW.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (mMessagesListFragment != null) {
			
			mMessagesListFragment.onOptionsItemSelected(item);
		}
		
		if (mMessageDetailFragment != null) {
			
			mMessageDetailFragment.onOptionsItemSelected(item);
		}
		
		if (item.getItemId() == R.id.menu_fragment_messages_new_message) {
			
			Intent addMessageIntent = new Intent(getActivity(), EditMessageActivity.class);
			
			addMessageIntent.putExtra("project_id", mProjectId);
			addMessageIntent.putExtra("user_id", mUserId);
			addMessageIntent.putExtra("username", mUsername);
			addMessageIntent.putExtra("password", mPassword);
			addMessageIntent.putExtra("subdomain", mSubdomain);
			addMessageIntent.putExtra("ssl", mSsl);
			
			startActivityForResult(addMessageIntent, CODE_MESSAGE_NEW);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
