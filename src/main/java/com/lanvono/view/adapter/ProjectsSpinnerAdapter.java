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
 * Projects of a form's spinner: only real projects, no "All Projects" option.
 */
public class ProjectsSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private List<Project> mList;
    private LayoutInflater mInflater;

    public ProjectsSpinnerAdapter(Context context)
    {
        mList = new ArrayList<Project>();
        mInflater = LayoutInflater.from(context);
    }

	// Setter Methods
    public void setAdapterList(List<Project> list)
    {
        // fill list with a copy of the new data
        mList = new ArrayList<Project>(list);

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

    public int getPosition(int projectId)
    {
    	int position = 0;

		for (int i = 0; i < mList.size(); i++)
			if(mList.get(i).getId() == projectId)
			{
				position = i;
				break;
			}

		return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getTitleView(R.layout.layout_spinner_header, position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getTitleView(R.layout.layout_spinner_item, position, convertView);
    }

    private View getTitleView(int layoutId, int position, View convertView)
    {
        if(convertView == null)
            convertView = mInflater.inflate(layoutId, null);

        // Set the project title to the row cell view
        ((TextView)convertView.findViewById(R.id.spinner_text_title))
                .setText(mList.get(position).getTitle());

        return convertView;
    }
}
