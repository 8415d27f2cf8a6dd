/*
 * Shows one notebook's pages through the pages list fragment and opens the page detail screen for
 * a clicked page. The user id and credentials are read from the intent into fields because
 * onPageClick forwards them to PageDetailActivity, together with the clicked page's page, notebook
 * and project ids. The notebook and project ids go only to the fragment, and a title extra, when
 * present, replaces the action bar title.
 */
package com.lanvono.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.R;
import com.lanvono.view.fragment.PagesListFragment;

/**
 * Pages list activity: the pages of a notebook, on phones.
 */
public class PagesListActivity
	extends SherlockFragmentActivity
	implements PagesListFragment.OnPageClickListener {
	
	/**
	 * Notebook identifier intent key.
	 */
	public static final String KEY_NOTEBOOK_ID = "notebook_id";
	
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
	 * User identifier.
	 */
	private int mUserId = -1;
	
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
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_pages_list );
        
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		
		String title = getIntent().getStringExtra( KEY_TITLE );
		mUserId = getIntent().getIntExtra( KEY_USER_ID, -1 );
		mUsername = getIntent().getStringExtra( KEY_USERNAME );
		mPassword = getIntent().getStringExtra( KEY_PASSWORD );
		mSubdomain = getIntent().getStringExtra( KEY_SUBDOMAIN );
		mSsl = getIntent().getBooleanExtra( KEY_SSL, false );
		
		// Without a title extra the action bar keeps its default title.
		if( title != null ) {
			getSupportActionBar().setTitle( title );
		}
		
		PagesListFragment pagesListFragment
			= ( PagesListFragment ) getSupportFragmentManager().findFragmentById( R.id.activity_pages_list_framelayout );
		
		// On recreation the fragment manager restores the fragment, so a new one is made only when
		// the container is empty.
		if( pagesListFragment == null ) {
			
			pagesListFragment = PagesListFragment.newInstance( getIntent().getIntExtra( KEY_NOTEBOOK_ID, -1 ),
					getIntent().getIntExtra( KEY_PROJECT_ID, -1 ), mUserId, mUsername, mPassword, mSubdomain, mSsl );
			
			getSupportFragmentManager().beginTransaction().replace( R.id.activity_pages_list_framelayout, pagesListFragment ).commit();
			
		}
		
		// The click listener is set on both paths, so a restored fragment also reports clicks to
		// this activity.
		pagesListFragment.setOnPageClickListener( this );
		
    }

	/**
	 * The ids come from the fragment's clicked item; the user id, credentials and ssl flag are
	 * this activity's own extras passed through unchanged, so the detail screen talks to the same
	 * account.
	 */
	@Override
	public void onPageClick( int pageId, int notebookId, int projectId ) {
		
		Intent pageDetailIntent = new Intent( this, PageDetailActivity.class );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_PAGE_ID, pageId );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_NOTEBOOK_ID, notebookId );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_PROJECT_ID, projectId );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_USER_ID, mUserId );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_USERNAME, mUsername );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_PASSWORD, mPassword );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_SUBDOMAIN, mSubdomain );
		pageDetailIntent.putExtra( PageDetailActivity.KEY_SSL, mSsl );
		
		// Started without a request code, so no result comes back from the detail screen.
		startActivity( pageDetailIntent );
		
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		if( item.getItemId() == android.R.id.home ) {
			// Home goes to the declared parent activity; returning true stops further handling of
			// the item.
			NavUtils.navigateUpFromSameTask( this );
			return true;
		}
		
		return super.onOptionsItemSelected( item );
		
	}
	
}
