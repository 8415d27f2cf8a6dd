package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * People of the ticket form's assignee spinner.
 */
public class PeopleSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private List<Person> mList;
    private LayoutInflater mInflater;

    public PeopleSpinnerAdapter(Context context)
    {
        mList = new ArrayList<Person>();
        mInflater = LayoutInflater.from(context);
    }

	// Setter Methods
    public void setAdapterList(List<Person> list)
    {
        // fill list with a copy of the new data
        mList = new ArrayList<Person>(list);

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

    public int getPosition(int personId)
    {
    	int position = 0;

		for (int i = 0; i < mList.size(); i++)
			if(mList.get(i).getId() == personId)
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

        // Set the person's name to the row cell view
        Person person = mList.get(position);
        ((TextView)convertView.findViewById(R.id.spinner_text_title))
                .setText(person.getFirstName() + " " + person.getLastName());

        return convertView;
    }
}
