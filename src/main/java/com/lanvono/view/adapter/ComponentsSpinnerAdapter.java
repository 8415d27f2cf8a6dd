package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * Components of the ticket form's spinner, after a leading "none" option (id -1).
 */
public class ComponentsSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private String noneTitle;
	private List<Component> mList;
    private LayoutInflater mInflater;

    public ComponentsSpinnerAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);
        noneTitle = context.getResources().getText(R.string.text_none).toString();

        // start with the "none" spinner option alone
        setAdapterList(new ArrayList<Component>());
    }

	// Setter Methods
    public void setAdapterList(List<Component> list)
    {
        // fill list with a copy of the new data
        mList = new ArrayList<Component>(list);

        // include the "none" spinner option
        mList.add(0, new Component(-1, noneTitle, -1));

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

        // Set the component title to the row cell view
        ((TextView)convertView.findViewById(R.id.spinner_text_title))
                .setText(mList.get(position).getName());

        return convertView;
    }
}
