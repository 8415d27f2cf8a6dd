/*
 * Feeds an Android expandable list with the details of one ticket. It shows a description group
 * holding a single summary row, a comments group that ends in an add-comment row, and up to two
 * further groups for attachments and time entries. setTicket copies the ticket's three child lists
 * into the adapter, and setInitializer supplies id-to-object maps that turn the ticket's ids into
 * names, colors and labels. Group slots 2 and 3 are remapped at runtime, so slot 2 shows time
 * entries when there are no attachments, and getGroupCount drops one group per empty list.
 * getChildType picks one of five row layouts, and getChildView inflates or recycles a view holder
 * for that type and fills it.
 */
package com.lanvono.view.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Attachment;
import com.lanvono.model.Comment;
import com.lanvono.model.Component;
import com.lanvono.model.CustomFieldValue;
import com.lanvono.model.Initializer;
import com.lanvono.model.Milestone;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.model.Severity;
import com.lanvono.model.Ticket;
import com.lanvono.model.TimeEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Every count, type, title and child query reads the private list copies held here, so the visible
 * structure changes only through setTicket or clearAdapter, each followed by a change
 * notification.
 */
public class TicketDetailAdapter extends BaseExpandableListAdapter {

	/**
	 * Group positions act as slots rather than fixed meanings: slot 2 holds attachments if any
	 * exist and time entries otherwise, which keeps the visible groups contiguous when one list is
	 * empty.
	 */
	public static final int CATEGORY_DESCRIPTION = 0;
	public static final int CATEGORY_COMMENTS = 1;
	public static final int CATEGORY_ATTACHMENTS = 2;
	public static final int CATEGORY_TIME_ENTRY = 3;
	/**
	 * Row view type numbers 0 to 4; they must stay below the 5 returned by getChildTypeCount,
	 * because the list recycles views per type number and would hand back a view built for another
	 * layout.
	 */
	public static final int TYPE_ADD_COMMENT = 0;
	public static final int TYPE_ATTACHMENT = 1;
	public static final int TYPE_COMMENT = 2;
	public static final int TYPE_DESCRIPTION = 3;
	public static final int TYPE_TIME_ENTRY = 4;

	/**
	 * Group header titles are read once from string resources in the constructor, so getGroup does
	 * no resource lookups while scrolling.
	 */
	private String mDescriptionGroup = null;
	private String mAttachmentsGroup = null;
	private String mTimeEntriesGroup = null;
	private String mCommentsGroup = null;

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Starts as an empty Ticket rather than null, so the description row can be asked for before
	 * any ticket arrives.
	 */
	private Ticket mTicket = null;
	/**
	 * Maps from ids to people, projects, milestones, components, severities and custom field
	 * values; while this is null the description row is left unfilled and comment and time entry
	 * names stay blank.
	 */
	private Initializer mInitializer = null;
	/**
	 * Adapter-owned copies of the ticket's lists, so later edits to the ticket's own lists do not
	 * change what the list shows until setTicket runs again.
	 */
	private List<Attachment> mAttachmentsList = null;
	private List<Comment> mCommentsList = null;
	private List<TimeEntry> mTimeEntriesList = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TicketDetailAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		
		this.mDescriptionGroup = context.getResources()
				.getText(R.string.text_description).toString();
		this.mAttachmentsGroup = context.getResources()
				.getText(R.string.text_attachments).toString();
		this.mTimeEntriesGroup = context.getResources()
				.getText(R.string.text_time_entries).toString();
		this.mCommentsGroup = context.getResources()
				.getText(R.string.text_comments).toString();
		
		// Empty placeholders let every count and type query run before setTicket without null
		// checks; with both lists empty the list shows only the description and comments groups.
		this.mTicket = new Ticket();
		this.mAttachmentsList = new ArrayList<Attachment>();
		this.mCommentsList = new ArrayList<Comment>();
		this.mTimeEntriesList = new ArrayList<TimeEntry>();
	}

	/**
	 * Set ticket
	 * 
	 * @param ticket
	 */
	public void setTicket(Ticket ticket) {
		this.mTicket = ticket;
		
		this.mAttachmentsList.clear();
		// new ArrayList copies the ticket's collection; the clear on the line before empties the
		// previous list object before it is replaced.
		this.mAttachmentsList = new ArrayList<Attachment>(this.mTicket.getAttachments());
		
		this.mCommentsList.clear();
		this.mCommentsList = new ArrayList<Comment>(this.mTicket.getComments());
		
		this.mTimeEntriesList.clear();
		this.mTimeEntriesList = new ArrayList<TimeEntry>(this.mTicket.getTimeEntries());

		// Refreshes only once an initializer exists, while setInitializer refreshes
		// unconditionally, so whichever of the two arrives last triggers the redraw that has both
		// the data and the lookup maps.
		if (this.mInitializer != null)
			this.notifyDataSetChanged();
	}

	/**
	 * Set initializer
	 * 
	 * @param initializer
	 */
	public void setInitializer(Initializer initializer) {
		this.mInitializer = initializer;
		this.notifyDataSetChanged();
	}

	/**
	 * Clear adapter
	 */
	public void clearAdapter() {
		// Resets to an empty ticket and empty lists, so getGroupCount falls to 2 and the comments
		// group shows only its add-comment row.
		this.mTicket = new Ticket();
		this.mAttachmentsList.clear();
		this.mCommentsList.clear();
		this.mTimeEntriesList.clear();
		
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null for the add-comment row and for unknown groups; the description group
		// returns the whole ticket, since its single row draws from many ticket fields.
		Object child = null;
		
		switch (groupPosition) {
		case CATEGORY_DESCRIPTION:
			child = mTicket;
			break;
		case CATEGORY_COMMENTS:
			// A position equal to the list size is the trailing add-comment row: with 3 comments,
			// positions 0 to 2 return comments and position 3 returns null.
			if (childPosition != this.mCommentsList.size()) {
				child = this.mCommentsList.get(childPosition);
			}
			break;
		case CATEGORY_ATTACHMENTS:
			// Slot 2 reads time entries when there are no attachments, matching the remap in
			// getGroupCount, getChildrenCount, getChildType and getGroup.
			if (this.mAttachmentsList.size() == 0) {
				child = this.mTimeEntriesList.get(childPosition);
			} else {
				child = this.mAttachmentsList.get(childPosition);
			}
			break;
		case CATEGORY_TIME_ENTRY:
			// getGroupCount counts slot 3 only when both lists are non-empty, so in that case this
			// branch reads time entries; the attachments fallback mirrors the slot 2 remap.
			if (this.mTimeEntriesList.size() == 0) {
				child = this.mAttachmentsList.get(childPosition);
			} else {
				child = this.mTimeEntriesList.get(childPosition);
			}
			break;
		default:
			break;
		}
		
		return child;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids come from each model's getId; the description row and the add-comment row keep the
		// default 0, and hasStableIds returns false, so the list does not rely on these ids across
		// data changes.
		long childId = 0;
		
		switch (groupPosition) {
		case CATEGORY_COMMENTS:
			if (childPosition != this.mCommentsList.size()) {
				childId = this.mCommentsList.get(childPosition).getId();
			}
			break;
		case CATEGORY_ATTACHMENTS:
			if (this.mAttachmentsList.size() == 0) {
				childId = this.mTimeEntriesList.get(childPosition).getId();
			} else {
				childId = this.mAttachmentsList.get(childPosition).getId();
			}
			break;
		case CATEGORY_TIME_ENTRY:
			if (this.mTimeEntriesList.size() == 0) {
				childId = this.mAttachmentsList.get(childPosition).getId();
			} else {
				childId = this.mTimeEntriesList.get(childPosition).getId();
			}
			break;
		default:
			break;
		}
		
		return childId;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Child counts must agree with getChild and getChildType, since the list asks for exactly
		// this many positions per group.
		int childrenCount = 0;
		
		switch (groupPosition) {
		case CATEGORY_DESCRIPTION:
			childrenCount = 1;
			break;
		case CATEGORY_COMMENTS:
			// One extra row for the add-comment entry, so a ticket with no comments still shows
			// one row here.
			childrenCount = this.mCommentsList.size() + 1;
			break;
		case CATEGORY_ATTACHMENTS:
			if (this.mAttachmentsList.size() == 0) {
				childrenCount = this.mTimeEntriesList.size();
			} else {
				childrenCount = this.mAttachmentsList.size();
			}
			break;
		case CATEGORY_TIME_ENTRY:
			if (this.mTimeEntriesList.size() == 0) {
				childrenCount = this.mAttachmentsList.size();
			} else {
				childrenCount = this.mTimeEntriesList.size();
			}			
			break;
		default:
			break;
		}
		
		return childrenCount;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Uses the same remap as getChild, so the layout chosen for a row and the list
		// getChildView reads from always agree.
		int childType = 0;
		
		switch (groupPosition) {
		case CATEGORY_DESCRIPTION:
			childType = TYPE_DESCRIPTION;
			break;
		case CATEGORY_COMMENTS:
			// Only the position just past the last comment becomes the add-comment row; every
			// earlier position is a comment.
			if (childPosition == this.mCommentsList.size()) {
				childType = TYPE_ADD_COMMENT;
			} else {
				childType = TYPE_COMMENT;
			}
			break;
		case CATEGORY_ATTACHMENTS:
			if (this.mAttachmentsList.size() == 0) {
				childType = TYPE_TIME_ENTRY;
			} else {
				childType = TYPE_ATTACHMENT;
			}	
			break;
		case CATEGORY_TIME_ENTRY:
			if (this.mTimeEntriesList.size() == 0) {
				childType = TYPE_ATTACHMENT;
			} else {
				childType = TYPE_TIME_ENTRY;
			}	
			break;
		default:
			break;
		}
		
		return childType;
	}

	@Override
	public int getChildTypeCount() {
		// Equals the number of TYPE_ constants, which run from 0 to 4.
		return 5;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns null for positions outside the four slots; for shown positions the remap keeps
		// the title in step with the slot's content.
		String groupName = null;
		
		switch (groupPosition) {
		case CATEGORY_DESCRIPTION:
			groupName = mDescriptionGroup;
			break;
		case CATEGORY_COMMENTS:
			groupName = this.mCommentsGroup;
			break;
		case CATEGORY_ATTACHMENTS:
			if (this.mAttachmentsList.size() == 0) {
				groupName = this.mTimeEntriesGroup;
			} else {
				groupName = this.mAttachmentsGroup;
			}				
			break;
		case CATEGORY_TIME_ENTRY:
			if (this.mTimeEntriesList.size() == 0) {
				groupName = this.mAttachmentsGroup;
			} else {
				groupName = this.mTimeEntriesGroup;
			}	
			break;
		default:
			break;
		}		
		
		return groupName;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is just its position, which is enough because hasStableIds is false.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		// Starts at 4 and drops one per empty list: both empty gives 2, exactly one empty gives 3,
		// and thanks to the slot 2 remap the remaining list always lands in slot 2.
		int groupCount = 4;
		
		if (this.mAttachmentsList.size() == 0)
			groupCount--;
		if (this.mTimeEntriesList.size() == 0)
			groupCount--;
		
		return groupCount;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Time entry and description rows are not selectable; comments, attachments and the
		// add-comment row are, so only those can react to taps.
		int childType = this.getChildType(groupPosition, childPosition);
		if (childType == TYPE_TIME_ENTRY || childType == TYPE_DESCRIPTION)
			return false;
		else
			return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// Every branch creates a layout and holder when convertView is null and otherwise reuses
		// the holder from the view's tag; this is sound because the list only recycles views of
		// the same child type.
		int itemType = getChildType(groupPosition, childPosition);
		
		switch (itemType) {
		// The add-comment row has fixed content, so nothing is bound after inflation.
		case TYPE_ADD_COMMENT:
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.layout_expandable_listview_row_ticket_detail_item_add_comment, null);
				AddCommentViewTag addCommentViewTag = new AddCommentViewTag(convertView);
				assert convertView != null;
				convertView.setTag(addCommentViewTag);
			} 
			break;
		case TYPE_COMMENT:
			CommentViewTag commentViewTag;
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.layout_expandable_listview_row_ticket_detail_item_comment, null);
				commentViewTag = new CommentViewTag(convertView);
				assert convertView != null;
				convertView.setTag(commentViewTag);
			} else {
				commentViewTag = (CommentViewTag) convertView.getTag();
			}
			
			Comment comment;
			
			// Reached only when childPosition is below the comment count, because getChildType
			// returns TYPE_COMMENT only then.
			comment = this.mCommentsList.get(childPosition);
			
			int authorId = comment.getAuthorId();
			Person commentPerson = null;
			// The author is looked up by id in the people map; with no initializer or an unknown
			// id the author text stays empty.
			if (this.mInitializer != null)
				commentPerson = this.mInitializer.getPeopleMap().get(authorId);
			
			String commentAuthor= "";
			if (commentPerson != null) {
				String commentFirstName = commentPerson.getFirstName();
				String commentLastName = commentPerson.getLastName();
				
				// Parts that are null are skipped, so a person with only a first name shows that
				// name followed by a trailing space.
				if (commentFirstName != null)
					commentAuthor += commentFirstName + " ";
				if(commentLastName != null)
					commentAuthor += commentLastName;
			}		
			String commentCreatedAt = comment.getCreatedAt();
			String commentMessage = comment.getBody();
			
			// The raw ISO timestamp is turned into display text by the application's helper before
			// it is shown.
			commentCreatedAt = LanvonoApplication.convertISODateTime(commentCreatedAt);
			
			commentViewTag.author.setText(commentAuthor);
			commentViewTag.createdAt.setText(commentCreatedAt);
			commentViewTag.message.setText(commentMessage);
			
			break;
		case TYPE_ATTACHMENT:
			AttachmentViewTag attachmentViewTag;
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.layout_expandable_listview_row_ticket_detail_item_attachment, null);
				attachmentViewTag = new AttachmentViewTag(convertView);
				assert convertView != null;
				convertView.setTag(attachmentViewTag);
			} else {
				attachmentViewTag = (AttachmentViewTag) convertView.getTag();
			}
			
			Attachment attachment;
			
			// Indexed directly into attachments, since TYPE_ATTACHMENT is returned only for the
			// group whose source is the attachment list.
			attachment = this.mAttachmentsList.get(childPosition);
			
			String attachmentCreatedAt = attachment.getCreatedAt();
			double attachmentSize = attachment.getSize();
			String attachmentTitle = attachment.getName();
			
			attachmentCreatedAt = LanvonoApplication.convertISODateTime(attachmentCreatedAt);
			// The size is passed with the context so the helper can build the displayed size text
			// from resources.
			String attachmentSizeText = LanvonoApplication.convertFileSize(
					this.mContext, attachmentSize);

			attachmentViewTag.createdAt.setText(attachmentCreatedAt);
			attachmentViewTag.size.setText(attachmentSizeText);
			attachmentViewTag.title.setText(attachmentTitle);
			
			break;
		case TYPE_DESCRIPTION:
			DescriptionViewTag descriptionViewTag;
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.layout_expandable_listview_row_ticket_detail_item_description, null);
				descriptionViewTag = new DescriptionViewTag(convertView);
				assert convertView != null;
				convertView.setTag(descriptionViewTag);
			} else {
				descriptionViewTag = (DescriptionViewTag) convertView.getTag();
			}
			
			// Without lookup maps the row is returned right after the holder is set up, so a
			// recycled view keeps whatever it showed before.
			if (this.mInitializer == null)
				break;
			
			// Each id is resolved through a map; a missing key yields null, and the matching field
			// and its hint label are then hidden below.
			Component component = 
					this.mInitializer.getComponentsMap().get(mTicket.getComponentId());
			CustomFieldValue field1Value = 
					this.mInitializer.getCustomFieldValuesMap().get(this.mTicket.getField1ValueId());
			CustomFieldValue field2Value = 
					this.mInitializer.getCustomFieldValuesMap().get(this.mTicket.getField2ValueId());
			CustomFieldValue field3Value = 
					this.mInitializer.getCustomFieldValuesMap().get(this.mTicket.getField3ValueId());		
			Milestone milestone = 
					this.mInitializer.getMilestonesMap().get(this.mTicket.getMilestoneId());
			Project project = 
					this.mInitializer.getProjectsMap().get(this.mTicket.getProjectId());			
			Person assigneePerson = 
					this.mInitializer.getPeopleMap().get(this.mTicket.getAssigneeId());
			Person reporterPerson = 
					this.mInitializer.getPeopleMap().get(this.mTicket.getReporterId());
			Severity severity = 
					this.mInitializer.getSeveritiesMap().get(this.mTicket.getSeverityId());
			
			// Defaults are used whenever a lookup fails, so the row shows blanks instead of
			// leftover values from a recycled view.
			int number = 0;
			int priority = 0;
			
			String assignee = "";
			String reporter = "";
			String createdAt = "";
			String updatedAt = "";
			String title = "";		
			String dueOn = "";
			String milestoneName = "";
			String componentName = "";		
			String severityName = "";
			String status = "";
			String field1 = "";
			String field2 = "";
			String field3 = "";
			String description = "";
			
			String field1Title = "";
			String field2Title = "";
			String field3Title = "";
			
			boolean field1IsActive;
			boolean field2IsActive;
			boolean field3IsActive;
			
			number = this.mTicket.getNumber();
			title = this.mTicket.getTitle();
			
			// The project label takes its text from the title and its background color from the
			// theme, which Project.getColorId maps to a color resource.
			if (project != null) {
				String projectTitle = project.getTitle();
				String projectTheme = project.getTheme();
				descriptionViewTag.project.setText(projectTitle);
				int colorId = Project.getColorId(projectTheme);
				descriptionViewTag.project.setBackgroundColor(
						mContext.getResources().getColor(colorId));
			}

			// Milestone, component, severity and assignee each show or hide their value together
			// with its hint label, so a label never appears without a value.
			if (milestone != null) {
				milestoneName = milestone.getTitle();
				descriptionViewTag.milestone.setText(milestoneName);
				showView(descriptionViewTag.milestone);
				showView(descriptionViewTag.milestoneHint);
			} else {
				hideView(descriptionViewTag.milestone);
				hideView(descriptionViewTag.milestoneHint);
			}

			dueOn = this.mTicket.getDueOn();			
			// The due date counts as absent both when it is null and when it holds the literal
			// text null.
			if (dueOn == null || dueOn.equals("null")) {
				hideView(descriptionViewTag.dueDate);
				hideView(descriptionViewTag.dueDateHint);
			} else {
				dueOn = LanvonoApplication.convertISODate(dueOn);
				descriptionViewTag.dueDate.setText(dueOn);
				showView(descriptionViewTag.dueDate);
				showView(descriptionViewTag.dueDateHint);
			}

			priority = this.mTicket.getPriority();
			status = this.mTicket.getStatus();

			if (component != null) {
				componentName = component.getName();
				descriptionViewTag.component.setText(componentName);
				showView(descriptionViewTag.component);
				showView(descriptionViewTag.componentHint);
			} else {
				hideView(descriptionViewTag.component);
				hideView(descriptionViewTag.componentHint);
			}

			if (severity != null) {
				severityName = severity.getName();
				descriptionViewTag.severity.setText(severityName);
				showView(descriptionViewTag.severity);
				showView(descriptionViewTag.severityHint);
			} else {
				hideView(descriptionViewTag.severity);
				hideView(descriptionViewTag.severityHint);
			}

			if (assigneePerson != null) {
				String assigneeFirstName = assigneePerson.getFirstName();
				String assigneeLastName = assigneePerson.getLastName();
				// The assignee is shown as first and last name joined by a space.
				assignee = assigneeFirstName + " " + assigneeLastName;
				descriptionViewTag.assignee.setText(assignee);
				showView(descriptionViewTag.assignee);
				showView(descriptionViewTag.assigneeHint);
			} else {
				hideView(descriptionViewTag.assignee);
				hideView(descriptionViewTag.assigneeHint);
			}

			// An unknown reporter leaves the reporter text empty.
			if (reporterPerson != null) {
				String reporterFirstName = reporterPerson.getFirstName();
				String reporterLastName = reporterPerson.getLastName();
				reporter = reporterFirstName + " " + reporterLastName;
			}

			createdAt = this.mTicket.getCreatedAt();
			updatedAt = this.mTicket.getUpdatedAt();
			if (field1Value != null) 
				field1 = field1Value.getValue();
			if (field2Value != null)
				field2 = field2Value.getValue();
			if (field3Value != null)
				field3 = field3Value.getValue();

			description = this.mTicket.getDescription();

			// The ticket number gets a hash prefix, so 42 is shown as #42.
			descriptionViewTag.number.setText("#" + String.valueOf(number));
			descriptionViewTag.title.setText(title);

			String[] priorities = mContext.getResources().getStringArray(
					R.array.spinner_priorities);
			// The priority array is read in reverse: priority 1 uses index 4 and priority 5 uses
			// index 0; a priority of 0 or below leaves the text unchanged.
			if (priority > 0)
				descriptionViewTag.priority.setText(priorities[5 - priority]);

			// The first letter of the status is upper-cased, so open becomes Open.
			if (status != null)
				descriptionViewTag.status.setText(Character
						.toUpperCase(status.charAt(0)) + status.substring(1));

			descriptionViewTag.reporter.setText(reporter);
			
			createdAt = LanvonoApplication.convertISODateTime(createdAt);
			descriptionViewTag.createdAt.setText(createdAt);
			
			updatedAt = LanvonoApplication.convertISODateTime(updatedAt);
			descriptionViewTag.updatedAt.setText(updatedAt);
			
			// Custom fields and the description are all handled inside this project check, so with
			// no project found they keep whatever the view showed before.
			if (project != null) {
				field1IsActive = project.isField1Active();
				field2IsActive = project.isField2Active();
				field3IsActive = project.isField3Active();
				field1Title = project.getField1Title();
				field2Title = project.getField2Title();
				field3Title = project.getField3Title();
				
				// A custom field is shown only if the project marks it active and its resolved
				// value is non-empty; otherwise its title and value are hidden together.
				if (field1IsActive && !field1.equals("")) {
					showView(descriptionViewTag.field1Title);
					showView(descriptionViewTag.field1Value);
					descriptionViewTag.field1Title.setText(field1Title);
					descriptionViewTag.field1Value.setText(field1);
					
				} else {
					hideView(descriptionViewTag.field1Title);
					hideView(descriptionViewTag.field1Value);
				}
				
				if (field2IsActive && !field2.equals("")) {
					showView(descriptionViewTag.field2Title);
					showView(descriptionViewTag.field2Value);
					descriptionViewTag.field2Title.setText(field2Title);
					descriptionViewTag.field2Value.setText(field2);
					
				} else {
					hideView(descriptionViewTag.field2Title);
					hideView(descriptionViewTag.field2Value);
				}
				
				if (field3IsActive && !field3.equals("")) {
					showView(descriptionViewTag.field3Title);
					showView(descriptionViewTag.field3Value);
					descriptionViewTag.field3Title.setText(field3Title);
					descriptionViewTag.field3Value.setText(field3);
					
				} else {
					hideView(descriptionViewTag.field3Title);
					hideView(descriptionViewTag.field3Value);
				}
			
				// The description is loaded into the WebView as HTML with an about:blank base URL;
				// the literal text null hides the WebView instead.
				if (!description.equals("null")) {
					showView(descriptionViewTag.description);
					descriptionViewTag.description.loadDataWithBaseURL(
							"about:blank", description, "text/html", "utf-8", null);
				} else {
					hideView(descriptionViewTag.description);
				}
			}
			break;
		case TYPE_TIME_ENTRY:
			TimeEntryViewTag timeEntryViewTag;
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.layout_expandable_listview_row_ticket_detail_item_time_entry, null);
				timeEntryViewTag = new TimeEntryViewTag(convertView);
				assert convertView != null;
				convertView.setTag(timeEntryViewTag);
			} else {
				timeEntryViewTag = (TimeEntryViewTag) convertView.getTag();
			}
			
			TimeEntry timeEntry;
			
			// Reached only for the group whose source is the time entry list, since getChildType
			// returns TYPE_TIME_ENTRY only then.
			timeEntry = this.mTimeEntriesList.get(childPosition);
			
			String timeEntryDate = timeEntry.getDate();
			String timeEntryDescription = timeEntry.getDescription();
			double timeEntryHours = timeEntry.getHours();
			int timeEntryPersonId = timeEntry.getPersonId();
			String timeEntryName = "";
			
			Person timeEntryPerson = null;
			// Without an initializer, or for an unknown person id, the name stays empty.
			if (this.mInitializer != null)
				timeEntryPerson = this.mInitializer.getPeopleMap().get(timeEntryPersonId);
			
			if (timeEntryPerson != null) {
				String timeEntryFirstName = timeEntryPerson.getFirstName();
				String timeEntryLastName = timeEntryPerson.getLastName();
				timeEntryName = timeEntryFirstName + " " + timeEntryLastName;
			}
			
			timeEntryDate = LanvonoApplication.convertISODate(timeEntryDate);
			
			timeEntryViewTag.date.setText(timeEntryDate);
			timeEntryViewTag.description.setText(timeEntryDescription);
			// Hours are shown with one space and an h suffix, so 1.5 becomes 1.5 h.
			timeEntryViewTag.hours.setText(String.valueOf(timeEntryHours) + " h");
			timeEntryViewTag.name.setText(timeEntryName);
			
			break;
		default:
			break;
		}
		
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Group headers use one layout, so any recycled header view can be reused with its cached
		// holder.
		CategoryViewTag categoryViewTag;
		if (convertView == null) {
			convertView = this.mInflater.inflate(
					R.layout.layout_expandable_listview_row_ticket_detail_category, null);
			categoryViewTag = new CategoryViewTag(convertView);
			assert convertView != null;
			convertView.setTag(categoryViewTag);
		} else {
			categoryViewTag = (CategoryViewTag) convertView.getTag();
		}

		String title;
		
		// getGroup returns a String title for every position the list shows.
		title = (String) this.getGroup(groupPosition);

		categoryViewTag.title.setText(title);
		
		return convertView;
	}
	
	/**
	 * GONE removes the view from the layout entirely, leaving no blank space.
	 */
	private void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * Showing views again matters because a recycled row may have had them hidden while bound to
	 * another ticket.
	 */
	private void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Caches the header's title view so recycled headers skip findViewById.
	 */
	private class CategoryViewTag {

		public final TextView title;

		public CategoryViewTag(View view) {
			this.title = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_category_text_title);
		}
	}
	
	/**
	 * Caches the four text views of a time entry row, looked up once when the row is inflated.
	 */
	private class TimeEntryViewTag {
		
		public final TextView date;
		public final TextView description;
		public final TextView hours;
		public final TextView name;

		public TimeEntryViewTag(View view) {
			this.date = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_time_entry_text_date);
			this.description = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_time_entry_text_description);
			this.hours = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_time_entry_text_hours);
			this.name = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_time_entry_text_name);
		}
	}

	/**
	 * Caches every view of the description row; hint labels sit next to their values so both can
	 * be hidden together, and the description is a WebView so it can render HTML.
	 */
	private class DescriptionViewTag {
		
		public final TextView number;
		public final TextView title;
		public final TextView project;
		public final TextView milestone;
		public final TextView milestoneHint;
		public final TextView dueDate;
		public final TextView dueDateHint;
		public final TextView priority;
		public final TextView status;
		public final TextView component;
		public final TextView componentHint;
		public final TextView severity;
		public final TextView severityHint;
		public final TextView assignee;
		public final TextView assigneeHint;
		public final TextView reporter;
		public final TextView createdAt;
		public final TextView updatedAt;
		public final TextView field1Title;
		public final TextView field1Value;
		public final TextView field2Title;
		public final TextView field2Value;
		public final TextView field3Title;
		public final TextView field3Value;
		public final WebView description;

		public DescriptionViewTag(View view) {
			this.number = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_number);
			this.title = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_title);
			this.project = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_project);
			this.milestone = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_milestone);
			this.milestoneHint = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_milestone_hint);
			this.dueDate = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_due_date);
			this.dueDateHint = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_due_date_hint);
			this.priority = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_priority);
			this.status = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_status);
			this.component = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_component);
			this.componentHint = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_component_hint);
			this.severity = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_severity);
			this.severityHint = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_severity_hint);
			this.assignee = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_assignee);
			this.assigneeHint = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_assignee_hint);
			this.reporter = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_reporter);
			this.createdAt = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_created_at);
			this.updatedAt = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_updated_at);
			this.field1Title = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_field1_title);
			this.field1Value = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_field1_value);
			this.field2Title = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_field2_title);
			this.field2Value = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_field2_value);
			this.field3Title = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_field3_title);
			this.field3Value = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_text_field3_value);
			this.description = (WebView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_description_webview_description);
		}
	}

	/**
	 * Caches the author, timestamp and message views of a comment row.
	 */
	private class CommentViewTag {
		
		public final TextView author;
		public final TextView createdAt;
		public final TextView message;

		public CommentViewTag(View view) {
			this.author = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_comment_text_author);
			this.createdAt = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_comment_text_created_at);
			this.message = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_comment_text_message);
		}
	}
	
	/**
	 * Caches the timestamp, size and title views of an attachment row.
	 */
	private class AttachmentViewTag {
		
		public final TextView createdAt;
		public final TextView size;
		public final TextView title;

		public AttachmentViewTag(View view) {
			this.createdAt = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_attachment_text_created_at);
			this.size = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_attachment_text_size);
			this.title = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_attachment_text_title);
		}
	}
	
	/**
	 * Holds the add-comment row's text view; getChildView never writes to it, so the row keeps its
	 * layout text.
	 */
	private class AddCommentViewTag {
		
		public final TextView text;

		public AddCommentViewTag(View view) {
			this.text = (TextView) view.findViewById(
					R.id.expandable_listview_row_ticket_detail_item_add_comment_text);
		}
	}
}
