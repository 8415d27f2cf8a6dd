/*
 * Shows results as rows with a type icon, title, description, update date and a colored project
 * badge. Rows come from setAdapterList, and projects come from setProjectsMap, keyed by project
 * id. setProjectId sets a project value: while it is -1, each row whose project is in the map
 * shows its badge; otherwise every badge is hidden. isEnabled makes Milestone and TimeEntry rows
 * unselectable, and getView picks the row icon by matching the same type strings.
 */
package com.lanvono.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Project;
import com.lanvono.model.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * EXTENDED BASE ADAPTER
 */
public class ResultsAdapter extends BaseAdapter 
{
	/**
	 * -1 means no project is set; any other value hides the project badge on every row.
	 */
	private int mProjectId;
	private HashMap<Integer, Project> mProjectsMap;
	private List<Result> mList;	
	private Context mContext;
	private LayoutInflater mInflater;
	
	@SuppressLint("UseSparseArrays")
	public ResultsAdapter(Context context) 
	{
		mProjectId = -1;
		mProjectsMap = null;
		mList = null;
		mContext = null;
		mInflater = null;
		
		mContext = context;
		mList = new ArrayList<Result>();
		mInflater = LayoutInflater.from(context);
		// Empty rather than null, so rows can render without badges before setProjectsMap is
		// called.
		mProjectsMap = new HashMap<Integer, Project>();
	}
	
	// Setter Methods	
	public void setProjectsMap(HashMap<Integer, Project> projectsMap) 
	{
	    // Held by reference. It must not be null, because getView calls get on it.
	    mProjectsMap = projectsMap;
	    notifyDataSetChanged();
	}
	
	/**
	 * Copies the incoming list, so later changes to the caller's list leave the rows unchanged.
	 */
	public void setAdapterList(List<Result> list) 
	{
		// clear the existing list
		mList.clear();
		
		// fill list with new data
		mList = new ArrayList<Result>(list);
				
		// notify data change	
	    notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the new value only shows when rows are next bound,
	 * for example after setAdapterList.
	 */
	public void setProjectId(int projectId)
	{
		mProjectId = projectId;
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
	public boolean isEnabled(int position) 
	{	
		Result result = mList.get(position);
		String type = result.getType();		
		// The type string must not be null. Example: "Ticket" gives true, while "Milestone" gives
		// false.
		return !type.equals("Milestone") && !type.equals("TimeEntry");
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewTag viewTag;

		// Setup the view tag
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.layout_listview_row_result, null);
			viewTag = new ViewTag(convertView);
			assert convertView != null;
			convertView.setTag(viewTag);
		}
		else
			viewTag = (ViewTag)convertView.getTag();
		
		// Grab the result data on the screen position
		Result result = mList.get(position);
		
		int projectId = result.getProjectId();
		// A description equal to the four-letter text "null" is shown as an empty string.
		String description = result.getDescription();
		String type = result.getType();
		
		// Set the text to the row cell views
		if (description.equals("null"))
			viewTag.description.setText("");
		else
			viewTag.description.setText(result.getDescription());
		
		// Populate the text views
		viewTag.date.setText(LanvonoApplication.convertISODateTime(result.getUpdatedAt()));
		
		// Grab and set the project data to the appropriate elements
		Project project = mProjectsMap.get(projectId);
		
		// Example: with no project set and project 7 in the map, a result from project 7 shows its
		// badge; after setProjectId(7), no row shows a badge.
		if (project != null && mProjectId == -1)
		{
			// Populate the text views			
			viewTag.project.setVisibility(View.VISIBLE);
			viewTag.project.setText(project.getTitle());
			
			// getColorId maps the project's theme to a color resource id, which the next line
			// resolves to an actual color.
			int color = Project.getColorId(project.getTheme());
			viewTag.project.setBackgroundColor(mContext.getResources().getColor(color));
		} else
			viewTag.project.setVisibility(View.GONE);
			
		viewTag.title.setText(result.getTitle());
		
		// Types are matched exactly and case-sensitively. Any other type clears the icon, so a
		// recycled row never keeps a stale one.
		if (type.equals("Changeset"))
			viewTag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_changeset));
		else if (type.equals("Comment"))
			viewTag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_comment));
		else if (type.equals("Message"))
			viewTag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_message));
		else if (type.equals("Milestone"))
			viewTag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_milestone));
		else if (type.equals("Page"))
			viewTag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_page));
		else if (type.equals("Ticket"))
			viewTag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_ticket));
		else if (type.equals("TimeEntry"))
			viewTag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_timeentry));
		else
			viewTag.type.setImageDrawable(null);
		
		// Return the view
		return convertView;
	}
	
	// View tag to construct the individual row in the list
	private class ViewTag
	{
		public final ImageView type;
	    public final TextView date;
	    public final TextView description;
	    public final TextView project;
	    public final TextView title;
	    
	    public ViewTag(View view)
	    {
	    	type = (ImageView)view.findViewById(R.id.listview_row_result_image_type);
	        date = (TextView)view.findViewById(R.id.listview_row_result_text_date);
	        description = (TextView)view.findViewById(R.id.listview_row_result_text_description);
	        project = (TextView)view.findViewById(R.id.listview_row_result_text_project);
	        title = (TextView)view.findViewById(R.id.listview_row_result_text_title);
	    }
	}
}
