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
 * Ticket statuses of the ticket form's spinner; an item lower-cased is the status the API knows.
 */
public class StatusSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private static final String[] STATUSES = {"New", "Unaccepted", "Reassigned", "Reopened", "Accepted",
			"Resolved", "Closed"};

    private LayoutInflater mInflater;

    public StatusSpinnerAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);
    }

    // Getter Methods
    @Override
    public int getCount()
    {
        return STATUSES.length;
    }

    @Override
    public Object getItem(int position)
    {
        return STATUSES[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public int getPosition(String status)
    {
    	int position = 0;

		for (int i = 0; i < STATUSES.length; i++)
			if(STATUSES[i].equalsIgnoreCase(status))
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

        // Set the status name to the row cell view
        ((TextView)convertView.findViewById(R.id.spinner_text_title))
                .setText(STATUSES[position]);

        return convertView;
    }
}
