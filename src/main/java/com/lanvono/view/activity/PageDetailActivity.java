/*
 * Hosts the page detail fragment, building it once from the page, notebook, project, user and
 * credential extras, and sends the home button to the parent activity.
 */
package com.lanvono.view.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.R;
import com.lanvono.view.fragment.PageDetailFragment;

/**
 * Page detail activity.
 */
public class PageDetailActivity extends SherlockFragmentActivity {
	
	/**
	 * Page identifier intent key.
	 */
	public static final String KEY_PAGE_ID = "page_id";
	
	/**
	 * Notebook identifier intent key.
	 */
	public static final String KEY_NOTEBOOK_ID = "notebook_id";
	
	/**
	 * Project identifier intent key.
	 */
	public static final String KEY_PROJECT_ID = "project_id";
	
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
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_page_detail );
        
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		
		// A fragment already in the container means the activity is being recreated and the
		// fragment manager brought it back, so the extras are read only on first creation; missing
		// ints default to -1 and the ssl flag to false.
		if( getSupportFragmentManager().findFragmentById( R.id.activity_page_detail_framelayout ) == null ) {
			
			PageDetailFragment pageDetailFragment = PageDetailFragment.newInstance(
					getIntent().getIntExtra( KEY_PAGE_ID, -1 ),
					getIntent().getIntExtra( KEY_NOTEBOOK_ID, -1 ),
					getIntent().getIntExtra( KEY_PROJECT_ID, -1 ),
					getIntent().getIntExtra( KEY_USER_ID, -1 ),
					getIntent().getStringExtra( KEY_USERNAME ),
					getIntent().getStringExtra( KEY_PASSWORD ),
					getIntent().getStringExtra( KEY_SUBDOMAIN ),
					getIntent().getBooleanExtra( KEY_SSL, false ) );
			
			getSupportFragmentManager().beginTransaction().replace( R.id.activity_page_detail_framelayout, pageDetailFragment ).commit();
			
		}
		
    }
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		if( item.getItemId() == android.R.id.home ) {
			// navigateUpFromSameTask goes to the parent declared for this activity, and true marks
			// the home item as handled so the superclass does not act on it.
			NavUtils.navigateUpFromSameTask( this );
			return true;
		}
		
		return super.onOptionsItemSelected( item );
		
	}
	
}
