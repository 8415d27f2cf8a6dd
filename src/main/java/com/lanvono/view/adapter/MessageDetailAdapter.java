/*
 * Feeds an expandable list that shows one message in up to three groups: the description (always
 * one row), the comments (one row per comment plus a trailing add-comment row) and the attachments
 * (one row per attachment). setMessage copies the message's comment and attachment lists into
 * adapter-owned lists. setInitializer supplies the project and people maps used to resolve names
 * and project colours. The group position doubles as the category constant. getChildType picks one
 * of four row layouts, and getChildView inflates or recycles a row of that type, caching its
 * sub-views in a tag object.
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
import com.lanvono.model.Initializer;
import com.lanvono.model.Message;
import com.lanvono.model.Person;
import com.lanvono.model.Project;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailAdapter extends BaseExpandableListAdapter {
	/* CATEGORIES */
	public final static int CATEGORY_DESCRIPTION = 0;
	/**
	 * Category values are also the group positions and group ids; attachments has the highest
	 * index, so getGroupCount can hide that group just by returning one less.
	 */
	public final static int CATEGORY_COMMENTS = 1;
	public final static int CATEGORY_ATTACHMENTS = 2;

	/**
	 * Group titles are read once from string resources in the constructor and reused for every
	 * group row.
	 */
	private String mDescriptionGroup = null;
	private String mAttachmentsGroup = null;
	private String mCommentsGroup = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Starts as an empty Message so the description lookups have an object before setMessage is
	 * first called.
	 */
	private Message mMessage = null;
	private Initializer mInitializer = null;
	/**
	 * Adapter-owned copies, replaced by setMessage and emptied by clearAdapter; the child counts
	 * and lookups below read only these, not the message's own lists.
	 */
	private List<Attachment> mAttachmentsList = null;
	private List<Comment> mCommentsList = null;

	/* CHILD TYPES */
	public final static int TYPE_ADD_COMMENT = 0;
	/**
	 * Child types must stay in the range 0 to getChildTypeCount() - 1, because the list keeps one
	 * pool of recycled rows per type; TYPE_ADD_COMMENT is 0, which is also the default that
	 * getChildType returns.
	 */
	public final static int TYPE_ATTACHMENT = 1;
	public final static int TYPE_COMMENT = 2;
	public final static int TYPE_DESCRIPTION = 3;

	public MessageDetailAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mDescriptionGroup = mContext.getResources().getText(R.string.text_description).toString();
		mAttachmentsGroup = mContext.getResources().getText(R.string.text_attachments).toString();
		mCommentsGroup = mContext.getResources().getText(R.string.text_comments).toString();
		mMessage = new Message();
		mAttachmentsList = new ArrayList<Attachment>();
		mCommentsList = new ArrayList<Comment>();
	}

	/**
	 * The message and both of its lists must be non-null, since the ArrayList copy constructors
	 * read them. The view is refreshed only once an initializer exists; before that,
	 * setInitializer does the refresh itself.
	 */
	public void setMessage(Message message){
		mMessage = message;
		mAttachmentsList.clear();
		mAttachmentsList = new ArrayList<Attachment>(mMessage.getAttachments());
		mCommentsList.clear();
		mCommentsList = new ArrayList<Comment>(mMessage.getComments());
		if(mInitializer != null){
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Always refreshes, so rows drawn before the maps arrived get their project and author data
	 * filled in.
	 */
	public void setInitializer(Initializer initializer){
		mInitializer = initializer;
		this.notifyDataSetChanged();
	}
	
	/**
	 * With both lists empty, getGroupCount drops to 2 and the comments group keeps only its
	 * add-comment row.
	 */
	public void clearAdapter(){
		mMessage = new Message();
		mAttachmentsList.clear();
		mCommentsList.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object object = null;

		switch(groupPosition){
		case CATEGORY_DESCRIPTION:
			object = mMessage;
			break;
		case CATEGORY_COMMENTS:
			/* Add comment, not part of the actual comment list */
			if(childPosition == mCommentsList.size()){
				// A child position equal to the comment count is the trailing add-comment row, so
				// null is returned; for example, with 2 comments, position 2 gives null.
				break;
			}
			object = mCommentsList.get(childPosition);
			break;
		case CATEGORY_ATTACHMENTS:
			object = mAttachmentsList.get(childPosition);
			break;
		}

		return object;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The description and add-comment rows both get id 0, which is one reason hasStableIds
		// reports false.
		long id = 0;
		switch(groupPosition){
		case CATEGORY_COMMENTS:
			/* Add comment, not part of the actual comment list */
			if(childPosition == mCommentsList.size()){
				break;
			}
			id = mCommentsList.get(childPosition).getId();
			break;
		case CATEGORY_ATTACHMENTS:
			id = mAttachmentsList.get(childPosition).getId();
			break;
		}
		return id;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		switch(groupPosition){
		case CATEGORY_DESCRIPTION:
			count = 1;
			break;
		case CATEGORY_COMMENTS:
			// The extra one is the add-comment row, so even a message with no comments shows one
			// child here.
			count = mCommentsList.size() + 1;
			break;
		case CATEGORY_ATTACHMENTS:
			count = mAttachmentsList.size();
			break;
		}
		return count;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition){
		// The default of 0 equals TYPE_ADD_COMMENT, so the early break for position == size yields
		// the add-comment type without assigning it.
		int type = 0;
		switch(groupPosition){
		case CATEGORY_DESCRIPTION:
			type = TYPE_DESCRIPTION;
			break;
		case CATEGORY_COMMENTS:
			if(childPosition == mCommentsList.size()){
				break;
			}
			type = TYPE_COMMENT;
			break;
		case CATEGORY_ATTACHMENTS:
			type = TYPE_ATTACHMENT;
			break;
		}
		return type;
	}

	@Override
	public int getChildTypeCount(){
		// One count for each TYPE_ constant (0 to 3).
		return 4;
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object object = null;
		switch(groupPosition){
		case CATEGORY_DESCRIPTION:
			object = mDescriptionGroup;
			break;
		case CATEGORY_COMMENTS:
			object = mCommentsGroup;
			break;
		case CATEGORY_ATTACHMENTS:
			object = mAttachmentsGroup;
			break;
		}
		return object;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is simply the category position.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		/* If there are no attachments, remove the group */
		int count = 3;
		// Attachments is group 2, the last one, so returning 2 leaves only positions 0 and 1 and
		// the group disappears.
		if(mAttachmentsList.size() == 0){
			count--;
		}
		return count;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are not unique across rows (several rows get 0), so they are not reported as stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		/* Only children outside the description category are selectable */
		if(groupPosition != CATEGORY_DESCRIPTION){
			/* Selectable category */
			return true;
		}
		/* Not selectable category */
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The list hands back a recycled convertView from the pool for this same type, which is
		// why each branch can cast getTag() to that type's tag class.
		final int rowType = this.getChildType(groupPosition, childPosition);

		switch(rowType){
		/* DESCRIPTION */
		case TYPE_DESCRIPTION:
			DescriptionViewTag descriptionViewTag = null;

			/* Create row only if it doesn't exists yet */
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_expandable_listview_row_message_detail_item_description, null);
				descriptionViewTag = new DescriptionViewTag(convertView);
				assert convertView != null;
				convertView.setTag(descriptionViewTag);
				/* Reuse convert view (cache children objects as a tag) */
			}else{
				descriptionViewTag = (DescriptionViewTag)convertView.getTag();
			}

			/* Without an initializer there is no project or people data yet */
			if(mInitializer == null){
				// Without the maps the row is returned as inflated or as last filled, and it is
				// redrawn after setInitializer notifies.
				break;
			}
			
			/* In this category, gather all data and set children properties */
			final Project project = mInitializer.getProjectsMap().get(mMessage.getProjectId());
			final Person author = mInitializer.getPeopleMap().get(mMessage.getAuthorId());
			final String title = mMessage.getTitle();
			String fullName = "";
			String projectTitle = "";
			String projectTheme = "";
			int colorId = 0;

			// The project may be missing from the map; in that case the project label is not
			// touched.
			if(project != null){
				projectTitle = project.getTitle();
				projectTheme = project.getTheme();
				descriptionViewTag.project.setText(projectTitle);
				// The project's theme string is mapped to a colour resource id, which is then
				// resolved to an actual colour.
				colorId = Project.getColorId(projectTheme);
				descriptionViewTag.project.setBackgroundColor(mContext.getResources().getColor(colorId));
			}

			if(author != null){
				final String firstName = author.getFirstName();
				final String lastName = author.getLastName();
				// fullName stays empty when the author is not in the people map.
				fullName = firstName + " " + lastName;
			}

			final String createdAt = mMessage.getCreatedAt();
			final String updatedAt = mMessage.getUpdatedAt();
			final String description = mMessage.getDescription();

			/* Set text properties */
			descriptionViewTag.title.setText(title);
			descriptionViewTag.author.setText(fullName);
			// Timestamps come as ISO strings and are formatted for display by the application
			// helper.
			descriptionViewTag.createdAt.setText(LanvonoApplication.convertISODateTime(createdAt));
			descriptionViewTag.updatedAt.setText(LanvonoApplication.convertISODateTime(updatedAt));

			/* Description */
			if(project != null){
				// The literal text "null" counts as no description, and the web view is set to
				// GONE so it takes no space in the row.
				if(!description.equals("null")){
					showView(descriptionViewTag.description);
					// The description is rendered as UTF-8 HTML with about:blank as the base URL.
					descriptionViewTag.description.loadDataWithBaseURL("about:blank", description, "text/html", "utf-8", null);
				}
				/* No description */
				else{
					hideView(descriptionViewTag.description);
				}
			}

			break;
			/* ATTACHMENT */
		case TYPE_ATTACHMENT:
			AttachmentViewTag attachmentViewTag = null;

			/* Create row only if it doesn't exists yet */
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_expandable_listview_row_message_detail_item_attachment, null);
				attachmentViewTag = new AttachmentViewTag(convertView);
				assert convertView != null;
				convertView.setTag(attachmentViewTag);
				/* Reuse convert view (cache children objects as a tag) */
			}else{
				attachmentViewTag = (AttachmentViewTag)convertView.getTag();
			}

			/* In this category, gather all data and set children properties */
			final Attachment attachment = mAttachmentsList.get(childPosition);
			final String attachmentCreatedAt = attachment.getCreatedAt();
			final double attachmentSize = attachment.getSize();
			final String attachmentTitle = attachment.getName();

			attachmentViewTag.createdAt.setText(LanvonoApplication.convertISODateTime(attachmentCreatedAt));
			// The size is held as a double and turned into display text by the application's
			// file-size formatter, which needs the context for resources.
			attachmentViewTag.size.setText(LanvonoApplication.convertFileSize(mContext, attachmentSize));
			attachmentViewTag.title.setText(attachmentTitle);

			break;
			/* COMMENT */
		case TYPE_COMMENT:
			CommentViewTag commentViewTag = null;

			/* Create row only if it doesn't exists yet */
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_expandable_listview_row_message_detail_item_comment, null);
				commentViewTag = new CommentViewTag(convertView);
				assert convertView != null;
				convertView.setTag(commentViewTag);
				/* Reuse convert view (cache children objects as a tag) */
			}else{
				commentViewTag = (CommentViewTag)convertView.getTag();
			}

			/* In this category, gather all data and set children properties */
			final Comment comment = mCommentsList.get(childPosition);
			final int authorId = comment.getAuthorId();
			// If there is no initializer or the author is unknown, commentAuthor is null and the
			// name below ends up empty.
			final Person commentAuthor = mInitializer == null ? null : mInitializer.getPeopleMap().get(authorId);
			String commentAuthorFullName = "";
			final String commentAuthorFirstName = commentAuthor == null ? null : commentAuthor.getFirstName();
			final String commentAuthorLastName = commentAuthor == null ? null : commentAuthor.getLastName();

			// Each name part is appended only if present; a first name with no last name gives
			// "first " with a trailing space.
			if(commentAuthorFirstName != null){
				commentAuthorFullName += commentAuthorFirstName + " ";
			}
			if(commentAuthorLastName != null){
				commentAuthorFullName += commentAuthorLastName;
			}

			final String commentCreatedAt = comment.getCreatedAt();

			commentViewTag.author.setText(commentAuthorFullName);
			commentViewTag.createdAt.setText(LanvonoApplication.convertISODateTime(commentCreatedAt));
			commentViewTag.message.setText(comment.getBody());

			break;
			/* ADD COMMENT */
		case TYPE_ADD_COMMENT:
			// The add-comment row binds no data, so a recycled row is returned unchanged.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_expandable_listview_row_message_detail_item_add_comment, null);
				AddCommentViewTag addCommentViewTag = new AddCommentViewTag(convertView);
				assert convertView != null;
				convertView.setTag(addCommentViewTag);
			}
			break;
		}

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		CategoryViewTag categoryViewTag = null;

		/* Create row only if it doesn't exists yet */
		if(convertView == null){
			// All group rows share one layout; only the title text differs.
			convertView = mInflater.inflate(R.layout.layout_expandable_listview_row_message_detail_category, null);
			categoryViewTag = new CategoryViewTag(convertView);
			assert convertView != null;
			convertView.setTag(categoryViewTag);
			/* Reuse convert view (cache children objects as a tag) */
		}else{
			categoryViewTag = (CategoryViewTag)convertView.getTag();
		}

		switch(groupPosition){
		case CATEGORY_DESCRIPTION:
			categoryViewTag.title.setText(mDescriptionGroup);
			break;
		case CATEGORY_COMMENTS:
			categoryViewTag.title.setText(mCommentsGroup);
			break;
		case CATEGORY_ATTACHMENTS:
			categoryViewTag.title.setText(mAttachmentsGroup);
			break;
		}
		return convertView;
	}
	
	/**
	 * Helper method to hide view
	 * @param view
	 */
	private void hideView(View view){
		// GONE removes the view from the layout, so it also takes up no space.
		view.setVisibility(View.GONE);
	}

	/**
	 * Helper method to show view
	 * @param view
	 */
	private void showView(View view){
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Caches a row's sub-views so findViewById runs only when the row is first inflated, not on
	 * every rebind.
	 */
	private class DescriptionViewTag{
		public final TextView author;
		public final TextView createdAt;
		public final WebView description;
		public final TextView project;
		public final TextView title;
		public final TextView updatedAt;

		public DescriptionViewTag(View view){
			author = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_description_text_author);
			createdAt = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_description_text_created_at);
			description = (WebView)view.findViewById(R.id.expandable_listview_row_message_detail_item_description_webview_description);
			project = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_description_text_project);
			title = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_description_text_title);
			updatedAt = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_description_text_updated_at);
		}
	}

	private class CommentViewTag{
		public final TextView author;
		public final TextView createdAt;
		public final TextView message;

		public CommentViewTag(View view){
			author = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_comment_text_author);
			createdAt = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_comment_text_created_at);
			message = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_comment_text_message);
		}
	}

	private class AttachmentViewTag{	
		public final TextView createdAt;
		public final TextView size;
		public final TextView title;

		public AttachmentViewTag(View view){
			createdAt = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_attachment_text_created_at);
			size = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_attachment_text_size);
			title = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_attachment_text_title);
		}
	}

	private class CategoryViewTag{
		public final TextView title;

		public CategoryViewTag(View view){
			title = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_category_text_title);
		}
	}

	/**
	 * Looked up when the row is inflated but not read afterwards, so the add-comment row has no
	 * per-row data.
	 */
	private class AddCommentViewTag{
		@SuppressWarnings("unused")
		public final TextView text;

		public AddCommentViewTag(View view){
			text = (TextView)view.findViewById(R.id.expandable_listview_row_message_detail_item_add_comment_text);
		}
	}
}
