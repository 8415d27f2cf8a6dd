/*
 * Backs a flat list of messages, one row per message showing the author, creation date, optional
 * project label and title. setAdapterList replaces the rows with a copy of the given list. setMaps
 * supplies the people and project lookups that resolve ids into names and colours. setProjectId
 * switches between an all-projects view, where the project label is shown, and a single-project
 * view, where it is hidden.
 */
package com.lanvono.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Message;
import com.lanvono.model.Person;
import com.lanvono.model.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessagesAdapter extends BaseAdapter{
	/**
	 * A value of -1 means no single project is selected, so rows show their project label; any
	 * other value hides it.
	 */
	private int mProjectId = -1;
	private HashMap<Integer, Person> mPeopleMap = null;
	private HashMap<Integer, Project> mProjectsMap = null;
	private List<Message> mList = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	@SuppressLint("UseSparseArrays")
	public MessagesAdapter(Context context){
		mContext = context;
		mList = new ArrayList<Message>();
		mInflater = LayoutInflater.from(mContext);
		mPeopleMap = new HashMap<Integer, Person>();
		mProjectsMap = new HashMap<Integer, Project>();
	}

	/**
	 * The maps are stored by reference, not copied; the refresh redraws rows with the resolved
	 * names.
	 */
	public void setMaps(HashMap<Integer, Person> peopleMap, HashMap<Integer, Project> projectsMap){
		mPeopleMap = peopleMap;
		mProjectsMap = projectsMap;
		this.notifyDataSetChanged();
	}

	/**
	 * The list must be non-null for the copy; copying means later changes to the caller's list do
	 * not reach the adapter until this is called again.
	 */
	public void setAdapterList(List<Message> list){
		mList.clear();
		mList = new ArrayList<Message>(list);
		notifyDataSetChanged();
	}

	/**
	 * Does not refresh the view itself; the change shows on the next redraw, such as the one
	 * triggered by setAdapterList.
	 */
	public void setProjectId(int projectId){
		mProjectId = projectId;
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
		// The row id is the message's own id.
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag = null;
		
		/* Create row only if it doesn't exists yet */
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.layout_listview_row_message, null);
			viewTag = new ViewTag(convertView);
			assert convertView != null;
			convertView.setTag(viewTag);
			/* Reuse convert view (cache children objects as a tag) */
		}else{
			viewTag = (ViewTag)convertView.getTag();
		}
		
		Message message = mList.get(position);
		
		/* Set author */
		int authorId = message.getAuthorId();
		int projectId = message.getProjectId();
		
		Person author = mPeopleMap.get(authorId);
		
		if(author != null){
			String firstName = author.getFirstName();
			String lastName = author.getLastName();
			viewTag.author.setText(firstName + " " + lastName);
		}else{
			// Clearing is needed because a recycled row would otherwise keep the previous
			// message's author.
			viewTag.author.setText("");
		}
		/* Set date */
		viewTag.date.setText(LanvonoApplication.convertISODateTime(message.getCreatedAt()));
		
		Project project = mProjectsMap.get(projectId);
		
		/* Set project (no project in project view) */
		if(project != null && mProjectId == -1){
			viewTag.project.setVisibility(View.VISIBLE);
			viewTag.project.setText(project.getTitle());
			int colorId = Project.getColorId(project.getTheme());
			viewTag.project.setBackgroundColor(mContext.getResources().getColor(colorId));
		}else{
			viewTag.project.setVisibility(View.GONE);
		}
		
		/* Set title */
		viewTag.title.setText(message.getTitle());

		return convertView;
	}
	
	/**
	 * Reference cache, avoid object lookup, use flyweight pattern
	 */
	private class ViewTag{
		public final TextView author;
		public final TextView date;
		public final TextView project;
		public final TextView title;
		
		public ViewTag(View view){
			author = (TextView)view.findViewById(R.id.listview_row_message_text_author);
			date = (TextView)view.findViewById(R.id.listview_row_message_text_date);
			project = (TextView)view.findViewById(R.id.listview_row_message_text_project);
			title = (TextView)view.findViewById(R.id.listview_row_message_text_title);
		}
	}
}
