/*
 * Renders Page objects as list rows showing title, creation date, version and, when it can be
 * found, the author's name. Pages arrive through setAdapterList and authors through setPeopleMap,
 * a map keyed by person id. Either may come first: each setter triggers a redraw, and a row whose
 * author id has no map entry hides its author line. getView recycles row views and keeps their
 * TextViews in a ViewTag stored as the view's tag.
 */
package com.lanvono.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Page;
import com.lanvono.model.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * EXTENDED BASE ADAPTER
 */
public class PagesAdapter extends BaseAdapter 
{
	private Context mContext;
	private HashMap<Integer, Person> mPeopleMap;
	private List<Page> mList;	
	private LayoutInflater mInflater;
	
	/**
	 * Silences lint's advice to use a SparseArray for the Integer-keyed HashMap created below.
	 */
	@SuppressLint("UseSparseArrays")
	public PagesAdapter(Context context) 
	{
		mContext = null;
		mPeopleMap = null;
		mList = null;
		mInflater = null;
		
		mContext = context;
		mList = new ArrayList<Page>();
		mInflater = LayoutInflater.from(context);
		// Starts empty rather than null, so getView can look up authors before setPeopleMap is
		// called; until then every row hides its author line.
		mPeopleMap = new HashMap<Integer, Person>();
	}
	
	// Setter Methods	
	public void setPeopleMap(HashMap<Integer, Person> peopleMap) 
	{
	    // The map is held by reference, so the caller's later changes show on the next redraw. It
	    // must not be null, because getView calls get on it.
	    mPeopleMap = peopleMap;
	    notifyDataSetChanged();
	}
	
	/**
	 * Copies the incoming list, so later changes to the caller's list leave the rows unchanged. A
	 * null list throws from the ArrayList copy constructor.
	 */
	public void setAdapterList(List<Page> list) 
	{
		// clear the existing list
		mList.clear();
		
		// fill list with new data
		mList = new ArrayList<Page>(list);
				
		// notify data change	
	    notifyDataSetChanged();
	}
	
	public void clearAdapter() 
	{
		// remove all items
		mList.clear();	    		
		
		// notify data change	
	    notifyDataSetChanged();
	}
	
	// Getter Methods	
	@Override
	public int getCount() 
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return mList.get(position).getId();
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewTag viewTag;

		// Setup the view tag
		if(convertView == null)
		{
			// With a null root, the layout params declared on the row's root element are ignored.
			convertView = mInflater.inflate(R.layout.layout_listview_row_page, null);
			// The TextViews are looked up once here; recycled rows read them back from the tag
			// instead.
			viewTag = new ViewTag(convertView);
			assert convertView != null;
			convertView.setTag(viewTag);
		}
		else
			viewTag = (ViewTag)convertView.getTag();
		
		// Grab the page data on the screen position
		Page page = mList.get(position);
		
		// Grab and set the page data to the appropriate elements
		int authorId = page.getAuthorId();
		Person author = mPeopleMap.get(authorId);
		
		// Populate the text views
		if (author != null)
		{
			String authorHint = mContext.getResources().getText(R.string.text_author).toString();
			String authorFirstName = author.getFirstName();
			String authorLastName = author.getLastName();
			
			// Visibility is set in both branches because a recycled row may still carry the
			// previous row's state.
			viewTag.author.setVisibility(View.VISIBLE);
			// Example: hint "Author", first name "Ann" and last name "Ray" give "Author: Ann Ray,
			// ".
			viewTag.author.setText(authorHint + ": " + authorFirstName + " " + authorLastName + ", ");
		}
		else
			viewTag.author.setVisibility(View.GONE);
		
		viewTag.date.setText(LanvonoApplication.convertISODateTime(page.getCreatedAt()));
		viewTag.title.setText(page.getTitle());
		String versionHint = mContext.getResources().getText(R.string.text_version).toString();
		// Example: hint "Version" and version 3 give "Version 3".
		viewTag.version.setText(versionHint + " " + String.valueOf(page.getVersion()));
		
		// Return the view
		return convertView;
	}
	
	// View tag to construct the individual row in the list
	private class ViewTag
	{
		public final TextView author;
		public final TextView date;
	    public final TextView title;
	    public final TextView version;
	    
	    public ViewTag(View view)
	    {
	    	author = (TextView)view.findViewById(R.id.listview_row_page_text_author);
	    	date = (TextView)view.findViewById(R.id.listview_row_page_text_date);
	        title = (TextView)view.findViewById(R.id.listview_row_page_text_title);
	        version = (TextView)view.findViewById(R.id.listview_row_page_text_version);
	    }
	}
}
