package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanvono.R;

/**
 * Priorities of the ticket form's spinner, highest first: position p is priority 5 - p.
 */
public class PrioritiesSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private String[] mPriorities;
    private LayoutInflater mInflater;

    public PrioritiesSpinnerAdapter(Context context)
    {
        mPriorities = context.getResources().getStringArray(R.array.spinner_priorities);
        mInflater = LayoutInflater.from(context);
    }

    // Getter Methods
    @Override
    public int getCount()
    {
        return mPriorities.length;
    }

    @Override
    public Object getItem(int position)
    {
        return mPriorities[position];
    }

    @Override
    public long getItemId(int position)
    {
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

        // Set the priority name to the row cell view
        ((TextView)convertView.findViewById(R.id.spinner_text_title))
                .setText(mPriorities[position]);

        return convertView;
    }
}
