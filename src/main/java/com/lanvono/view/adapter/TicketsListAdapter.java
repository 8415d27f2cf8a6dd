/*
 * Feeds tickets to a sticky-header list. Tickets load in one of three ways. The two-list
 * setAdapterList pairs each ticket with the association at the same position, which supplies a
 * relationship label. The one-list form copies the tickets without labels or groups.
 * setAdapterGroupsList flattens ticket groups into one list and records a header id and title for
 * each ticket. getHeaderId and getHeaderView read those per-ticket lists; when they are empty,
 * every row reports header id -1 and gets an empty header view. setMaps supplies the people and
 * projects used for assignee names and project badges.
 */
package com.lanvono.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.model.Ticket;
import com.lanvono.model.TicketAssociation;
import com.lanvono.model.TicketGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/*
 * EXTENDED BASE ADAPTER
 */
public class TicketsListAdapter extends BaseAdapter implements StickyListHeadersAdapter 
{
	/**
	 * -1 means no project is set; any other value hides project badges.
	 */
	private int mProjectId;
	private HashMap<Integer, Person> mPeopleMap;
	private HashMap<Integer, Project> mProjectsMap;
	/**
	 * Parallel to mTicketsList: the association at a position labels the ticket at that same
	 * position. It may be shorter than the ticket list.
	 */
	private List<TicketAssociation> mTicketAssociationsList;
	private List<Ticket> mTicketsList;	
	/**
	 * Together with mHeaderTitlesList, holds one entry per ticket, parallel to mTicketsList. Only
	 * setAdapterGroupsList fills them; when they are empty, the list has no grouping.
	 */
	private List<Integer> mHeaderIdsList;
	private List<String> mHeaderTitlesList;
	private Context mContext;
	private LayoutInflater mInflater;
	
	@SuppressLint("UseSparseArrays")
	public TicketsListAdapter(Context context) 
	{
		mProjectId = -1;
		mContext = null;
		mPeopleMap = null;
		mProjectsMap = null;
		mTicketAssociationsList = null;
		mTicketsList = null;
		mHeaderIdsList = null;
		mHeaderTitlesList = null;
		mInflater = null;
		
		mContext = context;
		mTicketAssociationsList = new ArrayList<TicketAssociation>();
		mTicketsList = new ArrayList<Ticket>();
		mHeaderIdsList = new ArrayList<Integer>();
		mHeaderTitlesList = new ArrayList<String>();
		mInflater = LayoutInflater.from(context);
		mPeopleMap = new HashMap<Integer, Person>();
		mProjectsMap = new HashMap<Integer, Project>();
	}
	
	// Setter Methods	
	public void setMaps(HashMap<Integer, Person> peopleMap, HashMap<Integer, Project> projectsMap) 
	{
	    // Both maps are held by reference and must not be null, because getView calls get on each.
	    mPeopleMap = peopleMap;
	    mProjectsMap = projectsMap;
	    
		notifyDataSetChanged();
	}
	
	/**
	 * Takes the caller's lists as its own without copying them.
	 */
	public void setAdapterList(List<TicketAssociation> ticketAssociationsList, List<Ticket> ticketsList) 
	{
		// clear the existing headers (the lists are replaced: they may be the ones handed in)
		mHeaderIdsList.clear();
		mHeaderTitlesList.clear();
		
		// fill list with new data
		mTicketAssociationsList = ticketAssociationsList;
		mTicketsList = ticketsList;
				
		// notify data change	
	    notifyDataSetChanged();
	}
	
	/**
	 * clearAdapter first empties the associations and headers, so these rows show no relationship
	 * label and share header id -1.
	 */
	public void setAdapterList(List<Ticket> ticketsList) 
	{
		// clear the existing list
		clearAdapter();
		
		// fill list with new data
		mTicketsList = new ArrayList<Ticket>(ticketsList);
				
		// notify data change	
	    notifyDataSetChanged();
	}
	
	public void setAdapterGroupsList(List<TicketGroup> ticketGroupsList)
	{
		// clear the existing lists
		clearAdapter();
		// A fresh list, so tickets are never appended into a list that the two-list setAdapterList
		// took from a caller.
		mTicketsList = new ArrayList<Ticket>();
		
		// fill the ticket lists with new data separated by ticket group
		for(int i = 0; i < ticketGroupsList.size(); i++)
		{
			String title = ticketGroupsList.get(i).getTitle();
    		List<Ticket> ticketsList = ticketGroupsList.get(i).getTickets();
    		
    		for (Ticket ticket : ticketsList)
    		{
    			// One header id and one title are added per ticket, which keeps the three lists
    			// the same length.
    			mTicketsList.add(ticket);
    			
    			if (title.equals("null") || title.equals("<none>"))
    			{
    				String ticketsTitle = mContext.getResources().getText(R.string.title_fragment_tickets).toString();
    				mHeaderIdsList.add(-1);
    				mHeaderTitlesList.add(ticketsTitle);
    			}
    			else
    			{
    				mHeaderIdsList.add(i);
    				mHeaderTitlesList.add(title);
    			}
    		}
		}
		
		// notify data change	
	    notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the new value only shows when rows are next bound.
	 */
	public void setProjectId(int projectId)
	{
		mProjectId = projectId;
	}
	
	public void clearAdapter() 
	{
		// remove all items
		mTicketAssociationsList.clear();
		mTicketsList.clear();
		mHeaderIdsList.clear();
		mHeaderTitlesList.clear();
	    		
		// notify data change	
	    notifyDataSetChanged();
	}
	
	// Getter Methods	
	@Override
	public int getCount() 
	{
		return mTicketsList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mTicketsList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return mTicketsList.get(position).getId();
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewTag viewTag;

		// Setup the view tag
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.layout_listview_row_ticket, null);
			viewTag = new ViewTag(convertView);
			assert convertView != null;
			convertView.setTag(viewTag);
		}
		else
			viewTag = (ViewTag)convertView.getTag();
		
		// Grab the ticket data on the screen position
		Ticket ticket = mTicketsList.get(position);
		
		// Grab the assignee and project IDs
		int assigneeId = ticket.getAssigneeId();
		int projectId = ticket.getProjectId();
		
		// Grab and set the assignee data to the appropriate elements
		Person assignee = mPeopleMap.get(assigneeId);
		
		// Each branch sets both views, so a recycled row keeps no stale assignee.
		if (assignee != null)
		{
			String assigneeFirstName = assignee.getFirstName();
			String assigneeLastName = assignee.getLastName();
			
			viewTag.assignee.setText(assigneeFirstName + " " + assigneeLastName);
	        viewTag.assignedTo.setVisibility(View.VISIBLE);
		} else
		{
			String noAssignee = mContext.getResources().getText(R.string.no_assignee).toString();
			viewTag.assignee.setText(noAssignee);
	        viewTag.assignedTo.setVisibility(View.GONE);
		}
		
		// Populate the ticket's number
		viewTag.number.setText(String.valueOf(ticket.getNumber()));
		
		// Grab and set the project data to the appropriate elements
		Project project = mProjectsMap.get(projectId);
		
		// Example: with no project set, a ticket whose project is in the map shows its badge;
		// after setProjectId, no row shows a badge.
		if (project != null && mProjectId == -1)
		{
			// Populate the text views			
			viewTag.project.setVisibility(View.VISIBLE);
			viewTag.project.setText(project.getTitle());
			
			int color = Project.getColorId(project.getTheme());
			viewTag.project.setBackgroundColor(mContext.getResources().getColor(color));
		} else
			viewTag.project.setVisibility(View.GONE);
		
		// The title must not be null; surrounding whitespace is trimmed before display.
		viewTag.title.setText(ticket.getTitle().trim());
		
		// Populate the ticket's relationship association
		if (mTicketAssociationsList.size() > position)
		{
			// Example: with 2 associations and 3 tickets, rows 0 and 1 show labels, while row 2
			// hides its label.
			TicketAssociation ticketAssociation = mTicketAssociationsList.get(position);
			String relationship = ticketAssociation.getRelationship();
			
			viewTag.relationship.setText(relationship.toUpperCase());
			viewTag.relationship.setVisibility(View.VISIBLE);
		} else
			viewTag.relationship.setVisibility(View.GONE);
	
		// Return the view
		return convertView;
	}
	
	// Methods to separate out tickets by ticket group
	@Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) 
	{
        HeaderViewTag viewTag;
        
        // With no groups, the header is a bare empty View. This matches getHeaderId returning -1
        // for every row.
        if (mHeaderTitlesList.size() == 0)
            return new View(mContext);
        else
        {
	        if(convertView == null) 
	        {
	            // Passing parent without attaching applies the group row's layout params, and the
	            // view is left for the list to attach.
	            convertView = mInflater.inflate(R.layout.layout_listview_row_ticket_group, parent, false);
	            viewTag = new HeaderViewTag(convertView);
	            assert convertView != null;
				convertView.setTag(viewTag);
	        }
	        else
	        	viewTag = (HeaderViewTag)convertView.getTag();
	        
	        // The index is the ticket's position, so each ticket reads its own copy of its group's
	        // title.
	        String groupTitle = mHeaderTitlesList.get(position);
	        viewTag.title.setText(groupTitle);
	    
	        return convertView;
        }
    }
	
	@Override
	public long getHeaderId(int position) 
	{
        // Example: ids [0, 0, -1] give 0 for rows 0 and 1 and -1 for row 2. The list draws one
        // header for each run of consecutive equal ids.
        return mHeaderIdsList.size() == 0 ? -1 : mHeaderIdsList.get(position);
    }
	
	// View tag to construct the individual row in the list
	private class ViewTag
	{
		/**
		 * Shown only when the assignee is found in the people map.
		 */
		public final TextView assignedTo;
		public final TextView assignee;
		public final TextView number;
	    public final TextView project;
	    public final TextView relationship;
	    public final TextView title;
	    
	    public ViewTag(View view)
	    {
	    	assignedTo = (TextView)view.findViewById(R.id.listview_row_ticket_text_assigned_to);
	    	assignee = (TextView)view.findViewById(R.id.listview_row_ticket_text_assignee);
	    	number = (TextView)view.findViewById(R.id.listview_row_ticket_text_number);
	    	project = (TextView)view.findViewById(R.id.listview_row_ticket_text_project);
	        relationship = (TextView)view.findViewById(R.id.listview_row_ticket_text_relationship);
	        title = (TextView)view.findViewById(R.id.listview_row_ticket_text_title);
	    }
	}
	
	private class HeaderViewTag
    {
        public final TextView title;

        public HeaderViewTag(View view)
        {
            title = (TextView)view.findViewById(R.id.listview_row_ticket_group_text_title);
        }
    }
}
