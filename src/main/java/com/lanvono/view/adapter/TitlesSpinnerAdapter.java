package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanvono.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of a form's spinner shown by their titles, after a leading "none" item when one is given.
 */
public abstract class TitlesSpinnerAdapter<T> extends BaseAdapter implements SpinnerAdapter
{
	private T mNoneItem;
	private List<T> mList;
    private LayoutInflater mInflater;

    protected TitlesSpinnerAdapter(Context context, T noneItem)
    {
        mInflater = LayoutInflater.from(context);
        mNoneItem = noneItem;

        // start with the "none" spinner option alone
        setAdapterList(new ArrayList<T>());
    }

    protected abstract int getId(T item);

    protected abstract String getTitle(T item);

	// Setter Methods
    public void setAdapterList(List<T> list)
    {
        // fill list with a copy of the new data
        mList = new ArrayList<T>(list);

        // include the "none" spinner option
        if (mNoneItem != null)
            mList.add(0, mNoneItem);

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
    public T getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return getId(mList.get(position));
    }

    public int getPosition(int id)
    {
    	int position = 0;

		for (int i = 0; i < mList.size(); i++)
			if(getId(mList.get(i)) == id)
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

        // Set the item's title to the row cell view
        ((TextView)convertView.findViewById(R.id.spinner_text_title))
                .setText(getTitle(mList.get(position)));

        return convertView;
    }
}
