/*
 * Shows one ticket by placing a TicketDetailFragment in a single frame layout. The fragment gets
 * the ticket id plus the project, user and account extras read from the launching intent. Those
 * extras are also kept in fields so they can be copied onto search intents this activity starts.
 * The fragment reports deletions and edits through its listener, and each sets RESULT_OK for the
 * caller; a deletion also closes the screen. The search and settings menu items are hidden unless
 * the paid version check passes.
 */
package com.lanvono.view.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.SearchView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.view.fragment.TicketDetailFragment;

/**
 * Ticket detail activity.
 */
public class TicketDetailActivity
	extends SherlockFragmentActivity
	implements TicketDetailFragment.OnTicketDetailFragmentListener {
	
	/**
	 * Ticket identifier intent key.
	 */
	public static final String KEY_TICKET_ID = "ticket_id";
	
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
	
	/**
	 * Current project identifier.
	 */
	private int mProjectId = -1;
	
	/**
	 * Current user identifier.
	 */
	private int mUserId = -1;
	
	/**
	 * Current user administrator.
	 */
	private boolean mUserIsAdministrator = false;
	
	/**
	 * Current username.
	 */
	private String mUsername = null;
	
	/**
	 * Current password.
	 */
	private String mPassword = null;
	
	/**
	 * Current subdomain.
	 */
	private String mSubdomain = null;
	
	/**
	 * Current ssl.
	 */	
	private boolean mSsl = false;
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_ticket_detail );
        
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		
		// A missing ticket id becomes -1. It is only used to build a new fragment and is not
		// stored in a field.
		int ticketId = getIntent().getIntExtra( KEY_TICKET_ID, -1 );
		
		mProjectId = getIntent().getIntExtra( KEY_PROJECT_ID, -1 );
		mUserId = getIntent().getIntExtra( KEY_USER_ID, -1 );
		mUserIsAdministrator = getIntent().getBooleanExtra( KEY_USER_IS_ADMINISTRATOR, false );
		mUsername = getIntent().getStringExtra( KEY_USERNAME );
		mPassword = getIntent().getStringExtra( KEY_PASSWORD );
		mSubdomain = getIntent().getStringExtra( KEY_SUBDOMAIN );
		mSsl = getIntent().getBooleanExtra( KEY_SSL, false );
		
		// A null result means first creation. After recreation the FragmentManager restores the
		// fragment itself, so no second one is added, but the listener still has to be set again
		// on the restored fragment.
		if( getSupportFragmentManager().findFragmentById( R.id.activity_ticket_detail_framelayout ) == null ) {
			
			TicketDetailFragment ticketDetailFragment
				= TicketDetailFragment.newInstance( ticketId, mProjectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl );
			ticketDetailFragment.setOnTicketDetailFragmentListener( this );
			
			getSupportFragmentManager().beginTransaction().replace( R.id.activity_ticket_detail_framelayout, ticketDetailFragment ).commit();
			
		} else {
			( ( TicketDetailFragment ) getSupportFragmentManager().findFragmentById( R.id.activity_ticket_detail_framelayout ) ).setOnTicketDetailFragmentListener( this );
		}
		
    }
    
    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	
    	// onCreate always puts a fragment in the container, so forwarding the result to it after
    	// super can rely on finding one.
    	super.onActivityResult( requestCode, resultCode, data );
    	
		// Forward the result to the fragment
		( getSupportFragmentManager().findFragmentById( R.id.activity_ticket_detail_framelayout ) ).onActivityResult( requestCode, resultCode, data );
		
	}
    
   	@Override
	public void startActivity( Intent intent ) {
   		
   		// Search intents carry the current project, user and account extras so the search screen
   		// can work on the same account. Other intents, such as the settings one, pass through
   		// unchanged.
   		if( Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {
			intent.putExtra( KEY_PROJECT_ID, mProjectId );
			intent.putExtra( KEY_USER_ID, mUserId );
			intent.putExtra( KEY_USER_IS_ADMINISTRATOR, mUserIsAdministrator );
			intent.putExtra( KEY_USERNAME, mUsername );
			intent.putExtra( KEY_PASSWORD, mPassword );
			intent.putExtra( KEY_SUBDOMAIN, mSubdomain );
			intent.putExtra( KEY_SSL, mSsl );
		}
   		
   		super.startActivity( intent );
   		
   	}

	@Override
	public void onTicketDeleted() {
		
		// RESULT_OK tells the caller that its list is stale. Finishing returns there because the
		// deleted ticket can no longer be shown.
		setResult( Activity.RESULT_OK );
		finish();
		
	}

	@Override
	public void onTicketEdited() {
		
		// The screen stays open and only the result is set, so the caller still learns of the edit
		// when the user leaves.
		setResult( Activity.RESULT_OK );
		
	}

	@Override
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public boolean onCreateOptionsMenu( Menu menu ) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate( R.menu.activity_ticket_detail, menu );
		
		// In the free version both items are hidden and true is returned at once, so super is
		// skipped.
		if( !LanvonoApplication.isPaidVersion( getApplicationContext() ) ) {
			menu.findItem( R.id.menu_activity_ticket_detail_search ).setVisible( false );
			menu.findItem( R.id.menu_activity_ticket_detail_settings ).setVisible( false );
			return true;
		} else {
			
			// SearchView exists from API 11, so only there is the item's action view bound to this
			// activity's searchable configuration.
			if( Build.VERSION.SDK_INT > 10 ) {
				
				SearchManager searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
			    SearchView searchView = (SearchView) menu.findItem( R.id.menu_activity_ticket_detail_search ).getActionView();
			    searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
			    searchView.setQueryRefinementEnabled( true );
			
			}
			
		}
		
		return super.onCreateOptionsMenu( menu );
		
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		int itemId = item.getItemId();
				
		if( itemId == android.R.id.home ) {
			NavUtils.navigateUpFromSameTask( this );
		} else if( itemId == R.id.menu_activity_ticket_detail_search ) {
			// For example, SDK_INT 10 opens the search dialog here, while on 11 the SearchView
			// action view handles the tap and nothing more is done.
			if( Build.VERSION.SDK_INT < 11 ) {
				onSearchRequested();
			}
		} else if( itemId == R.id.menu_activity_ticket_detail_settings ) {
			Intent settingsIntent = new Intent( this, SettingsActivity.class );
			startActivity( settingsIntent );
		} else {
			return super.onOptionsItemSelected( item );
		}
		
		return true;
		
	}
	
}
