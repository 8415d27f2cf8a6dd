/*
 * Backs a flat list of notebooks, one row per notebook showing the creation date, optional project
 * label and title. setAdapterList replaces the rows with a copy of the given list, and
 * setProjectsMap supplies the project lookup used for the label text and colour. setProjectId
 * switches between an all-projects view, where the label is shown, and a single-project view,
 * where it is hidden.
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
import com.lanvono.model.Notebook;
import com.lanvono.model.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotebooksAdapter extends BaseAdapter{
	/**
	 * A value of -1 means all projects are shown, so labels appear; any other value hides the
	 * project label on every row.
	 */
	private int mProjectId = -1;
	private Context mContext = null;
	private HashMap<Integer, Project> mProjectsMap = null;
	private List<Notebook> mList = null;
	private LayoutInflater mInflater = null;
	
	@SuppressLint("UseSparseArrays")
	public NotebooksAdapter(Context context){
		mContext = context;
		mList = new ArrayList<Notebook>();
		mInflater = LayoutInflater.from(context);
		mProjectsMap = new HashMap<Integer, Project>();
	}
	
	/**
	 * Stored by reference; the refresh lets rows already on screen pick up project titles and
	 * colours.
	 */
	public void setProjectsMap(HashMap<Integer, Project> projectsMap){
		mProjectsMap = projectsMap;
		this.notifyDataSetChanged();
	}
	
	/**
	 * The list must be non-null; the adapter keeps its own copy, so later edits to the caller's
	 * list have no effect.
	 */
	public void setAdapterList(List<Notebook> list){
		mList.clear();
		mList = new ArrayList<Notebook>(list);
		this.notifyDataSetChanged();
	}
	
	/**
	 * No refresh here; the new value applies on the next redraw.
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
		// The row id is the notebook's own id.
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag = null;
		
		/* Create row only if it doesn't exists yet */
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.layout_listview_row_notebook, null);
			viewTag = new ViewTag(convertView);
			assert convertView != null;
			convertView.setTag(viewTag);
			/* Reuse convert view (cache children objects as a tag) */
		}else{
			viewTag = (ViewTag)convertView.getTag();
		}
		
		Notebook notebook = mList.get(position);
		
		/* Set project */
		int projectId = notebook.getProjectId();
		
		/* Set date */
		viewTag.date.setText(LanvonoApplication.convertISODateTime(notebook.getCreatedAt()));
		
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
		viewTag.title.setText(notebook.getTitle());

		return convertView;
	}
	
	/**
	 * Reference cache, avoid object lookup, use flyweight pattern
	 */
	private class ViewTag{
		public final TextView date;
		public final TextView project;
		public final TextView title;
		
		public ViewTag(View view){
			date = (TextView)view.findViewById(R.id.listview_row_notebook_text_date);
			project = (TextView)view.findViewById(R.id.listview_row_notebook_text_project);
			title = (TextView)view.findViewById(R.id.listview_row_notebook_text_title);
		}
	}
}
