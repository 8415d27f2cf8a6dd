/*
 * Lists activity events from an in-memory copy and resolves each event's author and project
 * through id-keyed maps supplied by setMaps. Each row shows the author's name, the formatted
 * creation time, an optional coloured project label, the summary and an icon chosen by record
 * type. setProjectId turns the project label off for any value other than -1, and milestone rows
 * are disabled so they cannot be tapped. Row views are recycled through a ViewTag holding their
 * child views.
 */
package com.lanvono.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Event;
import com.lanvono.model.Person;
import com.lanvono.model.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventsAdapter extends BaseAdapter {
    /**
     * -1 is the only value for which rows show a project label.
     */
    private int mProjectId = -1;
    private HashMap<Integer, Person> mPeopleMap = null;
    private HashMap<Integer, Project> mProjectsMap = null;
    private List<Event> mList = null;
    private Context mContext = null;
    private LayoutInflater mInflater = null;

    @SuppressLint("UseSparseArrays")
    public EventsAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<Event>();
        mInflater = LayoutInflater.from(context);
        mPeopleMap = new HashMap<Integer, Person>();
        mProjectsMap = new HashMap<Integer, Project>();
    }

    /**
     * Keeps the caller's maps themselves rather than copies, and refreshes so that rows already on
     * screen pick up the new names and projects.
     */
    public void setMaps(HashMap<Integer, Person> peopleMap, HashMap<Integer, Project> projectsMap) {
        mPeopleMap = peopleMap;
        mProjectsMap = projectsMap;
        notifyDataSetChanged();
    }

    public void setAdapterList(List<Event> list) {
        mList.clear();
        mList = new ArrayList<Event>(list);
        notifyDataSetChanged();
    }

    /**
     * Only stores the id; rows on screen change only when they are next bound, because no refresh
     * is requested here.
     */
    public void setProjectId(int id) {
        mProjectId = id;
    }

    public void clearAdapter() {
        mList.clear();
        notifyDataSetChanged();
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
    public long getItemId(int position) {
        return mList.get(position).getId();
    }

    @Override
    public boolean isEnabled(int position) {
        Event e = mList.get(position);
        // Milestone rows are shown but cannot be clicked; every other record type is enabled.
        return !e.getRecordType().equals("Milestone");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag tag;

        if (null == convertView) {
            // Inflated without a parent; the ViewTag caches the five child views once for each new
            // row.
            convertView = mInflater.inflate(R.layout.layout_listview_row_event, null);
            tag = new ViewTag(convertView);
            assert convertView != null;
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }

        Event event = mList.get(position);

        int personId = event.getPersonId();
        int projectId = event.getProjectId();
        String recordType = event.getRecordType();

        // An unknown author blanks the field, so a recycled row cannot keep the previous event's
        // name.
        Person person = mPeopleMap.get(personId);
        if (null != person) {
            String firstName = person.getFirstName();
            String lastName = person.getLastName();
            tag.author.setText(firstName + " " + lastName);
        } else {
            tag.author.setText("");
        }

        String date = LanvonoApplication.convertISODateTime(event.getCreatedAt());
        tag.date.setText(date);

        Project project = mProjectsMap.get(projectId);
        // The label shows only when the project is known and no project id was set. For example,
        // with mProjectId at -1 and the event's project found in the map, the label is visible;
        // after setProjectId(7) it is hidden on every row.
        if (null != project && -1 == mProjectId) {
            tag.project.setVisibility(View.VISIBLE);
            tag.project.setText(project.getTitle());
            // The project's theme maps to a colour resource id, which is resolved to a colour
            // value before it is used as the label's background.
            int colorId = Project.getColorId(project.getTheme());
            tag.project.setBackgroundColor(mContext.getResources().getColor(colorId));
        } else {
            tag.project.setVisibility(View.GONE);
        }

        tag.title.setText(event.getSummary());

        if (recordType.equals("Changeset")) {
            tag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_changeset));
        } else if (recordType.equals("Comment")) {
            tag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_comment));
        } else if (recordType.equals("Message")) {
            tag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_message));
        } else if (recordType.equals("Milestone")) {
            tag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_milestone));
        } else if (recordType.equals("Page")) {
            tag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_page));
        } else if (recordType.equals("Ticket")) {
            tag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_ticket));
        } else if (recordType.equals("TimeEntry")) {
            tag.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_event_timeentry));
        } else {
            // An unrecognised record type clears the icon, so a recycled row shows no leftover
            // image.
            tag.type.setImageDrawable(null);
        }

        return convertView;
    }

    private class ViewTag {
        public final ImageView type;
        public final TextView author;
        public final TextView date;
        public final TextView project;
        public final TextView title;

        public ViewTag(View base) {
            this.type = (ImageView) base.findViewById(R.id.listview_row_event_image_type);
            this.author = (TextView) base.findViewById(R.id.listview_row_event_text_author);
            this.date = (TextView) base.findViewById(R.id.listview_row_event_text_date);
            this.project = (TextView) base.findViewById(R.id.listview_row_event_text_project);
            this.title = (TextView) base.findViewById(R.id.listview_row_event_text_title);
        }
    }
}
