package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Versions of the ticket form's spinner, after a leading "none" option (id -1).
 */
public class VersionsSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private String noneTitle;
	private List<Version> mList;
    private LayoutInflater mInflater;

    public VersionsSpinnerAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);
        noneTitle = context.getResources().getText(R.string.text_none).toString();

        // start with the "none" spinner option alone
        setAdapterList(new ArrayList<Version>());
    }

	// Setter Methods
    public void setAdapterList(List<Version> list)
    {
        // fill list with a copy of the new data
        mList = new ArrayList<Version>(list);

        // include the "none" spinner option
        mList.add(0, new Version(-1, noneTitle, -1));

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

    public int getPosition(int id)
    {
    	int position = 0;

		for (int i = 0; i < mList.size(); i++)
			if(mList.get(i).getId() == id)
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

        // Set the version title to the row cell view
        ((TextView)convertView.findViewById(R.id.spinner_text_title))
                .setText(mList.get(position).getName());

        return convertView;
    }
}
