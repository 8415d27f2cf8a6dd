/*
 * Hosts an AssociatedChangesetsFragment for one ticket of one project. It passes the fragment the
 * ticket and project ids and the user's id, username, password, subdomain and SSL flag, taken
 * straight from the intent extras.
 */
package com.lanvono.view.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvono.R;
import com.lanvono.view.fragment.AssociatedChangesetsFragment;

/**
 * Associated changesets list activity.
 */
public class ChangesetsListActivity extends SherlockFragmentActivity {
	
	/**
	 * Ticket identifier intent key.
	 */
	private static final String KEY_TICKET_ID = "ticket_id";
	
	/**
	 * Project identifier intent key.
	 */
	private static final String KEY_PROJECT_ID = "project_id";
	
	/**
	 * User identifier intent key.
	 */
	private static final String KEY_USER_ID = "user_id";
	
	/**
	 * Username intent key.
	 */
	private static final String KEY_USERNAME = "username";
	
	/**
	 * Password intent key.
	 */
	private static final String KEY_PASSWORD = "password";
	
	/**
	 * Subdomain intent key.
	 */
	private static final String KEY_SUBDOMAIN = "subdomain";
	
	/**
	 * Ssl intent key.
	 */
	private static final String KEY_SSL = "ssl";
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_changesets_list );
        
		// Runs only on a first start. After recreation the fragment manager restores the fragment
		// already in this frame, and replacing it would throw away the restored instance.
		if( getSupportFragmentManager().findFragmentById( R.id.activity_changesets_list_framelayout ) == null ) {
			
			// Absent int extras reach the fragment as -1, absent strings as null and an absent ssl
			// flag as false; nothing here checks them before the fragment is made.
			AssociatedChangesetsFragment associatedChangesetsFragment = AssociatedChangesetsFragment.newInstance(
				getIntent().getIntExtra( KEY_TICKET_ID, -1 ), getIntent().getIntExtra( KEY_PROJECT_ID, -1 ),
				getIntent().getIntExtra( KEY_USER_ID, -1 ), getIntent().getStringExtra( KEY_USERNAME ),
				getIntent().getStringExtra( KEY_PASSWORD ), getIntent().getStringExtra( KEY_SUBDOMAIN ),
				getIntent().getBooleanExtra( KEY_SSL, false ) );
			
			getSupportFragmentManager().beginTransaction().replace( R.id.activity_changesets_list_framelayout, associatedChangesetsFragment ).commit();
			
		}
		
    }

}
