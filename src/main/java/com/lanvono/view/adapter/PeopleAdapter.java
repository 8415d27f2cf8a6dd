package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Person;

import java.util.ArrayList;
import java.util.List;

/*
 * EXTENDED BASE ADAPTER
 */
public class PeopleAdapter extends BaseAdapter 
{
	private Context mContext;
	private List<Person> mList;	
	private LayoutInflater mInflater;
	
	public PeopleAdapter(Context context) 
	{
		mContext = null;
		mList = null;
		mInflater = null;
		
		mList = new ArrayList<Person>();
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	// Setter Methods	
	public void setAdapterList(List<Person> list) 
	{ 
		// clear the existing list
		mList.clear();
		
		// fill list with new data
		mList = new ArrayList<Person>(list);
				
		// notify data change	
	    notifyDataSetChanged();
	}
	
	/**
	 * Empties the adapter's own copy in place. The list passed to setAdapterList is never touched
	 * here.
	 */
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
			// Cells are recycled. Only a view made here carries a ViewTag, so every field is set
			// on each bind.
			convertView = mInflater.inflate(R.layout.layout_gridview_cell_people, null);
			viewTag = new ViewTag(convertView);
			assert convertView != null;
			convertView.setTag(viewTag);
		}
		else
			viewTag = (ViewTag)convertView.getTag();
		
		// Grab the person data on the screen position
		Person person = mList.get(position);
		
		// Grab and set the person data to the appropriate elements
		boolean admin = person.isAdministrator();
		// getText returns a CharSequence, and the cast holds only while this string resource
		// carries no styling. Non-administrators get an empty string below so a recycled cell
		// never keeps the label.
		String adminText = (String)mContext.getResources().getText(R.string.text_administrator);
		
		
		// Set the text to the row cell views
		viewTag.email.setText(person.getEmail());
		viewTag.firstName.setText(person.getFirstName());
		viewTag.lastName.setText(person.getLastName());
		
		// Set the date
		viewTag.lastSignedIn.setText(LanvonoApplication.convertISODateTime(person.getLastSignedIn()));
		
		// Set the user's administrative status
		if (admin)
			viewTag.administrator.setText(adminText);
		else
			viewTag.administrator.setText("");
		
		return convertView;
	}
	
	/**
	 * Holds the cell's text views so binding skips findViewById after the first inflation.
	 */
	private class ViewTag
    {
        public final TextView administrator;
        public final TextView email;
        public final TextView firstName;
        public final TextView lastName;
        public final TextView lastSignedIn;
        
        public ViewTag(View view)
        {
            administrator = (TextView)view.findViewById(R.id.gridview_cell_people_text_administrator);
            email = (TextView)view.findViewById(R.id.gridview_cell_people_text_email);            
            firstName = (TextView)view.findViewById(R.id.gridview_cell_people_text_first_name);
            lastName = (TextView)view.findViewById(R.id.gridview_cell_people_text_last_name);
            lastSignedIn = (TextView)view.findViewById(R.id.gridview_cell_people_text_last_signed_in);
        }
    }
}
