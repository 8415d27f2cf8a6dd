/*
 * Lists tickets in one of two modes chosen from the launching intent. With a ticket id it hosts an
 * AssociatedTicketsFragment for that ticket; otherwise it hosts a TicketsListFragment for a
 * milestone or a report. Tapping a ticket in that list opens TicketDetailActivity for a result and
 * passes on the user and account extras. A RESULT_OK reply makes the list reload with the same
 * milestone or report. The account extras are also copied onto search intents, and the search and
 * settings items are hidden unless the paid version check passes.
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
import com.lanvono.view.fragment.AssociatedTicketsFragment;
import com.lanvono.view.fragment.TicketsListFragment;

/**
 * Tickets list activity.
 */
public class TicketsListActivity
	extends SherlockFragmentActivity
	implements TicketsListFragment.OnTicketClickListener {
	
	/**
	 * Code to identify a ticket detail activity.
	 */
	private static final int CODE_TICKET_DETAIL = 1;
	
	/**
	 * Milestone identifier intent key.
	 */
	public static final String KEY_MILESTONE_ID = "milestone_id";
	
	/**
	 * Report identifier intent key.
	 */
	public static final String KEY_REPORT_ID = "report_id";
	
	/**
	 * Ticket identifier intent key.
	 */
	public static final String KEY_TICKET_ID = "ticket_id";
	
	/**
	 * Project identifier intent key.
	 */
	public static final String KEY_PROJECT_ID = "project_id";
	
	/**
	 * Title intent key.
	 */
	public static final String KEY_TITLE = "title";
	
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
	 * Milestone identifier.
	 */
	private int mMilestoneId = -1;
	
	/**
	 * Report identifier.
	 */
	private int mReportId = -1;
	
	/**
	 * Ticket identifier.
	 */
	private int mTicketId = -1;
	
	/**
	 * Project identifier.
	 */
	private int mProjectId = -1;
	
	/**
	 * User identifier.
	 */
	private int mUserId = -1;
	
	/**
	 * User administrator.
	 */
	private boolean mUserIsAdministrator = false;
	
	/**
	 * Title of the activity.
	 */
	private String mTitle = null;
	
	/**
	 * Username to log in Lanvono.
	 */
	private String mUsername = null;
	
	/**
	 * Password to log in Lanvono.
	 */
	private String mPassword = null;
	
	/**
	 * Subdomain of the account.
	 */
	private String mSubdomain = null;
	
	/**
	 * Ssl.
	 */
	private boolean mSsl = false;
	
	/**
	 * Associated tickets fragment.
	 */
	private AssociatedTicketsFragment mAssociatedTicketsFragment = null;
	
	/**
	 * Tickets list fragment.
	 */
	private TicketsListFragment mTicketsListFragment = null;
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_tickets_list );
        
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		
		// Any id missing from the intent becomes -1, which every check below treats as not set.
		mMilestoneId = getIntent().getIntExtra( KEY_MILESTONE_ID, -1 );
		mReportId = getIntent().getIntExtra( KEY_REPORT_ID, -1 );
		mTicketId = getIntent().getIntExtra( KEY_TICKET_ID, -1 );
		mProjectId = getIntent().getIntExtra( KEY_PROJECT_ID, -1 );
		mTitle = getIntent().getStringExtra( KEY_TITLE );
		mUserId = getIntent().getIntExtra( KEY_USER_ID, -1 );
		mUserIsAdministrator = getIntent().getBooleanExtra( KEY_USER_IS_ADMINISTRATOR, false );
		mUsername = getIntent().getStringExtra( KEY_USERNAME );
		mPassword = getIntent().getStringExtra( KEY_PASSWORD );
		mSubdomain = getIntent().getStringExtra( KEY_SUBDOMAIN );
		mSsl = getIntent().getBooleanExtra( KEY_SSL, false );
		
		// An explicit title wins. Without one, the associated-tickets title is used only in ticket
		// mode, and otherwise the action bar keeps its default title.
		if( mTitle != null ) {
			getSupportActionBar().setTitle( mTitle );
		} else if( mTicketId != -1 ) {
			getSupportActionBar().setTitle( getString( R.string.title_activity_tickets_list_associated ) );
		}
		
		// Ticket mode takes precedence, so when a ticket id is present the milestone and report
		// ids play no part in choosing the fragment.
		if( mTicketId != -1 ) {
			
			// A fragment is built only on first creation. After recreation the restored fragment
			// is looked up and kept in the field instead.
			if( getSupportFragmentManager().findFragmentById( R.id.activity_tickets_list_framelayout ) == null ) {
				
				mAssociatedTicketsFragment
					= AssociatedTicketsFragment.newInstance( mTicketId, mProjectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl );
				
				getSupportFragmentManager().beginTransaction().replace( R.id.activity_tickets_list_framelayout, mAssociatedTicketsFragment ).commit();
				
			} else {
				mAssociatedTicketsFragment = ( AssociatedTicketsFragment ) getSupportFragmentManager().findFragmentById( R.id.activity_tickets_list_framelayout );
			}
			
		}
		
    	else {
			
			if( getSupportFragmentManager().findFragmentById( R.id.activity_tickets_list_framelayout ) == null ) {
				
				// The milestone id is checked before the report id. For example, milestone 5 with
				// report 2 builds a milestone list.
				if( mMilestoneId != -1 ) {
					mTicketsListFragment = TicketsListFragment.newMilestoneInstance( mMilestoneId, mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl );
				} else if( mReportId != -1 ) {
					mTicketsListFragment = TicketsListFragment.newReportInstance( mReportId, mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl );
				}
				
				getSupportFragmentManager().beginTransaction().replace( R.id.activity_tickets_list_framelayout, mTicketsListFragment ).commit();
				
			} else {
				mTicketsListFragment = ( TicketsListFragment ) getSupportFragmentManager().findFragmentById( R.id.activity_tickets_list_framelayout );
			}
			
			// The listener is set after both branches because a fragment restored on recreation
			// needs it set again. The associated fragment in ticket mode gets no click listener
			// here.
			mTicketsListFragment.setOnTicketClickListener( this );
			
		}
    	
    }
    
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
    		
		// The detail screen sets RESULT_OK only after an edit or a deletion. In that case the list
		// reloads with the same filter and precedence it was built with, milestone before report,
		// while any other result skips the reload.
		if( requestCode == CODE_TICKET_DETAIL && resultCode == Activity.RESULT_OK ) {
			
			// Start an update of the tickets list
			if( mMilestoneId != -1 ){
				mTicketsListFragment.loadMilestoneTicketsList( mMilestoneId, mProjectId );
			}
			
			else if( mReportId != -1 ){
				mTicketsListFragment.loadReportTicketsList( mReportId, mProjectId );
			}
			
		}
   		
   		// After super, the result is also passed to whichever fragment fills the container, in
   		// either mode.
   		super.onActivityResult( requestCode, resultCode, data );
   		
		// Forward the result to the fragment
		getSupportFragmentManager().findFragmentById( R.id.activity_tickets_list_framelayout ).onActivityResult( requestCode, resultCode, data );
   		
   	}
    
    
   	@Override
	public void startActivity( Intent intent ) {
   		
   		// The key strings match those in TicketDetailActivity, so a search screen reads the same
   		// extras whichever of the two activities started it.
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
	public void onTicketClick( int ticketId, int projectId ) {
		
		// The project id comes from the clicked ticket rather than from mProjectId, while the user
		// and account extras come from this activity's fields.
		Intent ticketDetailIntent=new Intent( this, TicketDetailActivity.class );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_TICKET_ID, ticketId );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_PROJECT_ID, projectId );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_USER_ID, mUserId );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_USER_IS_ADMINISTRATOR, mUserIsAdministrator );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_USERNAME, mUsername );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_PASSWORD, mPassword );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_SUBDOMAIN, mSubdomain );
		ticketDetailIntent.putExtra( TicketDetailActivity.KEY_SSL, mSsl );
		
		// The request code CODE_TICKET_DETAIL is what lets onActivityResult recognise this reply
		// and refresh the list.
		startActivityForResult( ticketDetailIntent, CODE_TICKET_DETAIL );
		
	}
	
	@Override
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public boolean onCreateOptionsMenu( Menu menu ) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate( R.menu.activity_tickets_list, menu );
		
		// As on the detail screen, the free version hides search and settings and returns without
		// calling super.
		if( !LanvonoApplication.isPaidVersion( getApplicationContext() ) ) {
			menu.findItem( R.id.menu_activity_tickets_list_search ).setVisible( false );
			menu.findItem( R.id.menu_activity_tickets_list_settings ).setVisible( false );
			return true;
		} else {
			
			// The SearchView action view is bound only on API 11 and above. Below that, the item
			// is a plain button handled in onOptionsItemSelected.
			if( Build.VERSION.SDK_INT > 10 ) {
				
				SearchManager searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
			    SearchView searchView = (SearchView) menu.findItem( R.id.menu_activity_tickets_list_search ).getActionView();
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
			// Up goes to the parent activity declared for this one in the same task.
			NavUtils.navigateUpFromSameTask( this );
		} else if( itemId == R.id.menu_activity_tickets_list_search ) {
			// A tap opens the search dialog only on API 10 or lower. From API 11 the SearchView
			// expands on its own, so the tap needs no work here.
			if( Build.VERSION.SDK_INT < 11 ) {
				onSearchRequested();
			}
		} else if( itemId == R.id.menu_activity_tickets_list_settings ) {
			Intent settingsIntent = new Intent( this, SettingsActivity.class );
			// This call goes through the overridden startActivity, but since it is not a search
			// intent no extras are added.
			startActivity( settingsIntent );
		} else {
			return super.onOptionsItemSelected( item );
		}
		
		return true;
		
	}

}
