package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the action-bar project spinner. getView draws the closed header and getDropDownView draws
 * each entry of the open list, from separate layouts.
 */
public class ProjectsActionbarSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private String allProjectsTitle;
	/**
	 * After setAdapterList this is the caller's own list, not a copy. With two or more projects
	 * the all-projects entry is inserted into it at position 0, so 3 projects become 4 entries.
	 * With 0 or 1 project nothing is added.
	 */
	private List<Project> mList;
    private LayoutInflater mInflater;

    public ProjectsActionbarSpinnerAdapter(Context context)
    {
    	allProjectsTitle = null;
    	mList = null;
        mInflater = null;
        
        mList = new ArrayList<Project>();
        mInflater = LayoutInflater.from(context);
        // Read once here as the title of the synthetic all-projects entry.
        allProjectsTitle = context.getResources().getText(R.string.text_all_projects).toString();
    }

	// Setter Methods
    public void setAdapterList(List<Project> list)
    {
		// clear the existing list
        mList.clear();

        // fill list with new data
        mList = list;

        // if multiple projects exist, include an "All Projects" spinner option
        if (list.size() > 1)
        	mList.add(0, new Project(false, -1, null, allProjectsTitle));
        
        // notify data change
        notifyDataSetChanged();
    }
    
	/**
	 * Clears in place the list handed to setAdapterList, since that list is kept rather than
	 * copied.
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
        // An empty list answers 0 instead of failing. Any other out-of-range position still
        // throws.
        return mList.isEmpty() ? 0 : mList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewTag viewTag;

        if(convertView == null)
        {        	
            // Both layouts are bound through the same ViewTag, so each needs a view with the title
            // id.
            convertView = mInflater.inflate(R.layout.layout_actionbar_spinner_project_header, null);
            viewTag = new ViewTag(convertView);
            assert convertView != null;
            convertView.setTag(viewTag);
        }
        else
            viewTag = (ViewTag)convertView.getTag();

        // Grab the project data on the screen position
        Project project = mList.get(position);

     // Set the text to the row cell views
        viewTag.title.setText(project.getTitle());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
    	ViewTag viewTag;

        if(convertView == null)
        {        	
            convertView = mInflater.inflate(R.layout.layout_actionbar_spinner_project_item, null);
            viewTag = new ViewTag(convertView);
            assert convertView != null;
            convertView.setTag(viewTag);
        }
        else
            viewTag = (ViewTag)convertView.getTag();

        // Grab the project data on the screen position
        Project project = mList.get(position);

     // Set the text to the row cell views
        viewTag.title.setText(project.getTitle());

        return convertView;
    }

    private class ViewTag
    {
        public final TextView title;

        public ViewTag(View view)
        {           
            title = (TextView)view.findViewById(R.id.actionbar_spinner_project_text_title);
        }
    }
}
