package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * Attachments of a notebook, one file name a row, for the download dialog.
 */
public class AttachmentsListAdapter extends BaseAdapter{
	private List<Attachment> mList = null;
	private LayoutInflater mInflater = null;
	
	public AttachmentsListAdapter(Context context){
		mList = new ArrayList<Attachment>();
		mInflater = LayoutInflater.from(context);
	}
	
	public void setAdapterList(List<Attachment> list){
		mList.clear();
		// Never null: it starts empty and is replaced by a fresh copy on each set, so later
		// changes to the caller's list show only after it is set again.
		mList = new ArrayList<Attachment>(list);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Remove all entries
	 */
	public void clearAdapter(){
		mList.clear();
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// Row ids are the attachments' own ids, not positions.
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* Create row only if it doesn't exists yet */
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.layout_dialog_listview_row, null);
		}
		
		assert convertView != null;
		((TextView)convertView.findViewById(R.id.dialog_listview_row_textview_name)).setText(mList.get(position).getName());

		return convertView;
	}
}
