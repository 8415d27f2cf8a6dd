/*
 * Hosts the message detail fragment and passes it the message, project, user, administrator flag
 * and credentials from the intent. It also listens for the fragment's delete and edit events.
 * Either event sets RESULT_OK for the caller; a delete also closes the screen, while an edit keeps
 * it open. Activity results are handed on to the fragment, and the home button navigates up.
 */
package com.lanvono.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.R;
import com.lanvono.view.fragment.MessageDetailFragment;

/**
 * Message detail activity.
 */
public class MessageDetailActivity
	extends SherlockFragmentActivity
	implements MessageDetailFragment.OnMessageDetailFragmentListener {
	
	/**
	 * Message identifier intent key.
	 */
	public static final String KEY_MESSAGE_ID = "message_id";
	
	/**
	 * Project identifier intent key.
	 */
	public static final String KEY_PROJECT_ID = "project_id";
	
	/**
	 * User identifier intent key.
	 */
	public static final String KEY_USER_ID = "user_id";
	
	/**
	 * User administrator intent key.
	 */
	public static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
	
	/**
	 * Username intent key.
	 */
	public static final String KEY_USERNAME = "username";
	
	/**
	 * Password intent key.
	 */
	public static final String KEY_PASSWORD = "password";
	
	/**
	 * Subdomain intent key.
	 */
	public static final String KEY_SUBDOMAIN = "subdomain";
	
	/**
	 * Ssl intent key.
	 */
	public static final String KEY_SSL = "ssl";
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_message_detail );
        
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		
		// After a configuration change the fragment manager restores the fragment, so a new one is
		// built from the intent extras only when none is found.
		MessageDetailFragment messageDetailFragment
			= ( MessageDetailFragment ) getSupportFragmentManager().findFragmentById( R.id.activity_message_detail_framelayout );
		
		if( messageDetailFragment == null ) {
			
			messageDetailFragment = MessageDetailFragment.newInstance(
					getIntent().getIntExtra( KEY_MESSAGE_ID, -1 ),
					getIntent().getIntExtra( KEY_PROJECT_ID, -1 ),
					getIntent().getIntExtra( KEY_USER_ID, -1 ),
					getIntent().getBooleanExtra( KEY_USER_IS_ADMINISTRATOR, false ),
					getIntent().getStringExtra( KEY_USERNAME ),
					getIntent().getStringExtra( KEY_PASSWORD ),
					getIntent().getStringExtra( KEY_SUBDOMAIN ),
					getIntent().getBooleanExtra( KEY_SSL, false ) );
			
			getSupportFragmentManager().beginTransaction().replace( R.id.activity_message_detail_framelayout, messageDetailFragment ).commit();
			
		}
		
		// The listener is set on both paths, so a fragment restored after recreation also reports
		// to this activity instance.
		messageDetailFragment.setOnMessageDetailFragmentListener( this );
		
    }
    
    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	
    	super.onActivityResult( requestCode, resultCode, data );
    	
		// Forward the result to the fragment, which started the edit and gallery activities
		( getSupportFragmentManager().findFragmentById( R.id.activity_message_detail_framelayout ) ).onActivityResult( requestCode, resultCode, data );
		
	}

	@Override
	public void onMessageDeleted() {
		
		setResult( Activity.RESULT_OK );
		finish();
		
	}

	@Override
	public void onMessageEdited() {
		
		// No finish here: the detail stays visible, and the result tells the caller that the
		// message changed.
		setResult( Activity.RESULT_OK );
		
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		if( item.getItemId() == android.R.id.home ) {
			// Returns to the parent activity declared for this one rather than simply popping the
			// back stack; true marks the home item as handled.
			NavUtils.navigateUpFromSameTask( this );
			return true;
		}
		
		return super.onOptionsItemSelected( item );
		
	}
	
}
