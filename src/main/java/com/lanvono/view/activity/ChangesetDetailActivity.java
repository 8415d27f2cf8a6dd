/*
 * Shows one changeset by placing a ChangesetDetailFragment in its layout, built from the intent's
 * extras. These are either a commit string or a changeset id, plus the repository id and the
 * user's id, username, password, subdomain and SSL flag. The fragment is created only once, and on
 * recreation the fragment manager restores the existing one.
 */
package com.lanvono.view.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvono.R;
import com.lanvono.view.fragment.ChangesetDetailFragment;

/**
 * Changeset detail activity: a changeset by its identifier, or by its commit.
 */
public class ChangesetDetailActivity extends SherlockFragmentActivity {
	
	/**
	 * Changeset identifier intent key.
	 */
	private static final String KEY_CHANGESET_ID = "changeset_id";
	
	/**
	 * Commit intent key.
	 */
	private static final String KEY_COMMIT = "commit";
	
	/**
	 * Repository identifier intent key.
	 */
	private static final String KEY_REPOSITORY_ID = "repository_id";
	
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
        setContentView( R.layout.activity_changeset_detail );
        
		// When the activity is recreated, for example after rotation, the fragment manager has
		// already restored the fragment into this frame, so making another here would replace it.
		if( getSupportFragmentManager().findFragmentById( R.id.activity_changeset_detail_framelayout ) == null ) {
			
			String commit = getIntent().getStringExtra( KEY_COMMIT );
			// Missing int extras come back as -1 and a missing ssl extra as false; the fragment
			// receives those defaults unchanged.
			int repositoryId = getIntent().getIntExtra( KEY_REPOSITORY_ID, -1 );
			int userId = getIntent().getIntExtra( KEY_USER_ID, -1 );
			String username = getIntent().getStringExtra( KEY_USERNAME );
			String password = getIntent().getStringExtra( KEY_PASSWORD );
			String subdomain = getIntent().getStringExtra( KEY_SUBDOMAIN );
			boolean ssl = getIntent().getBooleanExtra( KEY_SSL, false );
			
			ChangesetDetailFragment changesetDetailFragment;
			
			// A commit string takes precedence. The changeset id extra is read only when no commit
			// was given, and it defaults to -1 if that is absent too.
			if( commit != null ) {
				changesetDetailFragment = ChangesetDetailFragment.newInstance( commit, repositoryId, userId, username, password, subdomain, ssl );
			} else {
				changesetDetailFragment = ChangesetDetailFragment.newInstance( getIntent().getIntExtra( KEY_CHANGESET_ID, -1 ), repositoryId, userId, username, password, subdomain, ssl );
			}
			
			getSupportFragmentManager().beginTransaction().replace( R.id.activity_changeset_detail_framelayout, changesetDetailFragment ).commit();
			
		}
		
    }

}
