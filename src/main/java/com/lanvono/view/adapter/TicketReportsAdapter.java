/*
 * Feeds a list view with ticket reports, one row per report showing only the report's title. The
 * adapter keeps its own list, which setAdapterList replaces and clearAdapter empties. Both then
 * call notifyDataSetChanged so the view asks again for getCount and getView. Each row is inflated
 * once, and its title view is cached in a ViewTag kept on the row for later reuse.
 */
package com.lanvono.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.TicketReport;

import java.util.ArrayList;
import java.util.List;

public class TicketReportsAdapter extends BaseAdapter{
	private List<TicketReport> mList = null;
	private LayoutInflater mInflater = null;
	
	public TicketReportsAdapter(Context context){
		mList = new ArrayList<TicketReport>();
		mInflater = LayoutInflater.from(context);
	}
	
	public void setAdapterList(List<TicketReport> list){
		mList.clear();
		// Copies the caller's list, so later changes to that list do not reach the view until it
		// is set again; a null list throws here.
		mList = new ArrayList<TicketReport>(list);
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
		// The row id is the report's own id, not its position in the list.
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag = null;
		
		/* Create row only if it doesn't exists yet */
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.layout_listview_row_ticket_report, null);
			// Looks up the title view once per inflated row; recycled rows take the else branch,
			// where the tag is already set.
			viewTag = new ViewTag(convertView);
			assert convertView != null;
			convertView.setTag(viewTag);
			/* Reuse convert view (cache children objects as a tag) */
		}else{
			viewTag = (ViewTag)convertView.getTag();
		}
		
		/* Set title */
		viewTag.title.setText(mList.get(position).getTitle());

		return convertView;
	}
	
	/**
	 * Reference cache, avoid object lookup, use flyweight pattern
	 */
	private class ViewTag{
		public final TextView title;
		
		public ViewTag(View view){
			title = (TextView)view.findViewById(R.id.listview_row_ticket_report_text_title);
		}
	}
}
