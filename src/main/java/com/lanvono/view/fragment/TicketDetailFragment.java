/*
 * Shows one ticket in an expandable list and lets the user comment on it, edit or delete it,
 * download its attachments and upload a gallery image to it. onCreate reads the ticket, project,
 * user and connection values from the arguments and starts two asynchronous requests through a
 * SpiceManager: the initializer and the ticket. A successful ticket load starts a time-entries
 * request, and only that request's success fills the adapter and reveals the list. Ticket and
 * time-entry failures replace the list with an error panel whose button retries. The id and
 * credential fields feed every request and every per-ticket cache key, so loadTicket must update
 * them before it issues the next request. An upload runs as two requests in sequence: the file
 * post returns a token, which the attachment-creation request uses together with mFilename.
 */
package com.lanvono.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Attachment;
import com.lanvono.model.Comment;
import com.lanvono.model.Initializer;
import com.lanvono.model.Involvement;
import com.lanvono.model.Ticket;
import com.lanvono.model.TimeEntriesList;
import com.lanvono.request.DeleteTicketCommentRequest;
import com.lanvono.request.DeleteTicketRequest;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetTicketRequest;
import com.lanvono.request.GetTicketTimeEntriesRequest;
import com.lanvono.request.PostTicketAttachmentFileRequest;
import com.lanvono.request.PostTicketAttachmentRequest;
import com.lanvono.request.PostTicketCommentRequest;
import com.lanvono.request.PutTicketCommentRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.activity.ChangesetsListActivity;
import com.lanvono.view.activity.EditTicketActivity;
import com.lanvono.view.activity.TicketsListActivity;
import com.lanvono.view.adapter.TicketDetailAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

public class TicketDetailFragment extends SherlockFragment {
    /**
     * Keys shared by the fragment argument Bundle and by the extras passed to the edit, changesets
     * and tickets activities, so both sides read the same names.
     */
    private final static String KEY_TICKET_ID = "ticket_id";
    private final static String KEY_PROJECT_ID = "project_id";
    private final static String KEY_USER_ID = "user_id";
    private final static String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
    private final static String KEY_USERNAME = "username";
    private final static String KEY_PASSWORD = "password";
    private final static String KEY_SUBDOMAIN = "subdomain";
    private final static String KEY_SSL = "ssl";

    /**
     * Fixed cache keys for write requests; unlike getJsonCacheKey and its siblings they carry no
     * user or ticket id, which lets onStart reattach listeners by these constant names.
     */
    private final static String KEY_JSON_CACHE_UPLOAD_FILE = "upload_file";
    private final static String KEY_JSON_CACHE_CREATE_ATTACHMENT = "create_attachment";
    private final static String KEY_JSON_CACHE_ADD_COMMENT = "add_comment";
    private final static String KEY_JSON_CACHE_COMMENT_EDIT = "edit_ticket_comment";
    private final static String KEY_JSON_CACHE_COMMENT_DELETE = "delete_ticket_comment";
    private final static String KEY_JSON_CACHE_DELETE = "delete_ticket";
    /**
     * Request codes matched in onActivityResult; both activities are started through the host
     * activity, so the host must pass its results on for this fragment to see them.
     */
    private final static int CODE_TICKET_EDIT = 5;
    private final static int CODE_GALLERY_REQUEST = 6;

    private ExpandableListView mListView = null;
    private ProgressBar mProgressBar = null;
    /**
     * Kept as a field so the onShow button handler and AddTicketCommentRequestListener can reach
     * the same dialog and dismiss it after a successful post.
     */
    private AlertDialog mAddCommentDialog = null;
    /**
     * Assigned before the actions dialog is shown, so the item click handler can dismiss it after
     * opening the edit or delete dialog.
     */
    private Dialog mCommentActionsDialog = null;
    /**
     * Dismissed by EditCommentRequestListener on both success and failure.
     */
    private Dialog mCommentEditDialog = null;
    /**
     * Single dialog reused for the upload chain; failure listeners and
     * CreateAttachmentRequestListener hide it, and onDestroy dismisses it.
     */
    private ProgressDialog mProgressDialog = null;
    private RelativeLayout mConnectionErrorContainer = null;
    /**
     * Stays -1 until onCreate copies the values from the arguments; loadTicket replaces them
     * later.
     */
    private int mTicketId = -1;
    private int mProjectId = -1;
    private int mUserId = -1;
    private boolean mUserIsAdministrator = false;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    /**
     * Last path segment of the picked image, written in onActivityResult and read by
     * UploadFileRequestListener; a single field, so it holds the name of the most recently picked
     * image only.
     */
    private String mFilename = null;
    private boolean mSsl = false;
    /**
     * Cleared by the first onStart; later starts reattach listeners to pending requests instead of
     * relying on the listeners passed to execute in onCreate.
     */
    private boolean isFirstRun = true;
    /**
     * Set by any ticket or time-entry result, success or failure; onCreateView reads it to decide
     * whether a recreated view should start with the spinner.
     */
    private boolean isLoadFinished = false;
    /**
     * Ticket from the last successful load; the time-entries listener adds its entries to it
     * before handing it to the adapter.
     */
    private Ticket mTicket = null;
    /**
     * Null until the initializer request succeeds; while it is null, the menu and comment-action
     * permission checks are skipped.
     */
    private Initializer mInitializer = null;
    private TicketDetailAdapter mListAdapter = null;
    private SpiceManager mSpiceManager = null;
    /**
     * Must be set through the setter before an edit result or a successful delete arrives, because
     * both call it directly.
     */
    private OnTicketDetailFragmentListener mOnTicketDetailFragmentListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments come from newInstance, which puts every key read here.
        mTicketId = getArguments().getInt(KEY_TICKET_ID);
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mUserId = getArguments().getInt(KEY_USER_ID);
        mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);
        mListAdapter = new TicketDetailAdapter(getActivity());
        // Not cancelable, so the user cannot dismiss it while an upload is running.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getText(R.string.text_loading));
        mProgressDialog.setCancelable(false);

        // initialize SpiceManager
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // The initializer uses ALWAYS_RETURNED, so any cached copy under the user-scoped key is
        // returned whatever its age; the ticket uses ALWAYS_EXPIRED, so it is always fetched fresh
        // from the network.
        mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl),
                getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
        mSpiceManager.execute(
                new GetTicketRequest(mTicketId, mProjectId,
                        mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                new TicketRequestListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ticket_detail, container, false);
        assert view != null;
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_ticket_detail_progressbar);
        mConnectionErrorContainer = (RelativeLayout) view.findViewById(R.id.fragment_ticket_detail_layout_error);
        Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_ticket_detail_button_error);
        connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);
        mListView = (ExpandableListView) view.findViewById(R.id.fragment_ticket_detail_listview);
        mListView.setOnChildClickListener(mOnListViewChildClickListener);
        // The adapter outlives the view, so after the view is recreated it may already hold a
        // ticket; every group is expanded so all sections start open.
        mListView.setAdapter(mListAdapter);
        
        for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }

        // The spinner is shown until the first load has finished; after that, a recreated view
        // shows the list straight from the adapter.
        if (isFirstRun || !isLoadFinished) {
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting the manager here and stopping it in onStop ties request delivery to the visible
        // lifecycle.
        mSpiceManager.start(getActivity());
        // On a later start, a request begun before the stop may still be running;
        // addListenerIfPending attaches a new listener only when a request with this result class
        // and cache key is pending, so each key here must match the one used at execute.
        if (!isFirstRun) {
            mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(),
                    new InitializerRequestListener());
            mSpiceManager.addListenerIfPending(Ticket.class, getJsonCacheKey(), new TicketRequestListener());
            mSpiceManager.addListenerIfPending(TimeEntriesList.class, getTimeEntriesJsonCacheKey(),
                    new TicketTimeEntriesRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_ADD_COMMENT,
                    new AddTicketCommentRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_DELETE,
                    new DeleteTicketRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_COMMENT_DELETE,
                    new DeleteCommentRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_COMMENT_EDIT,
                    new EditCommentRequestListener());
        } else {
            // On the first start, the listeners passed to execute in onCreate are still attached,
            // so nothing needs reattaching.
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        // Stops the manager, so results that arrive later are delivered only to listeners
        // reattached in onStart.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mProgressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_TICKET_EDIT && resultCode == Activity.RESULT_OK) {
            // The listener is notified of every successful edit.
            mOnTicketDetailFragmentListener.onTicketEdited();

            // On phones the detail view has to be refreshed here
            if (!LanvonoApplication.isDeviceTablet(getActivity())) {
                refreshContent();
            }
        } else if (requestCode == CODE_GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
            // Resolves the picked content Uri to a file path by querying the media DATA column and
            // reading the first row; the upload request receives that path.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Audio.Media.DATA};
            assert selectedImage != null;
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            assert cursor != null;
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            // The file name sent with the attachment is the path's last segment, e.g.
            // "/sdcard/DCIM/img_1.jpg" gives "img_1.jpg".
            mFilename = Uri.parse(picturePath).getLastPathSegment();
            mSpiceManager.execute(
                    new PostTicketAttachmentFileRequest(picturePath, mTicketId, mProjectId, mUsername, mPassword,
                            mSubdomain, mSsl), KEY_JSON_CACHE_UPLOAD_FILE, DurationInMillis.ALWAYS_EXPIRED,
                    new UploadFileRequestListener());
            // Stays on screen through both upload requests, until a failure or
            // CreateAttachmentRequestListener hides it.
            mProgressDialog.show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* LOGIC */

    public interface OnTicketDetailFragmentListener {
        /**
         * Called after a successful edit result; lets the host react to a changed ticket.
         */
        public void onTicketEdited();

        /**
         * Called after the server confirms deletion; the fragment itself does nothing further with
         * the deleted ticket.
         */
        public void onTicketDeleted();
    }

    /**
     * Stores every value in the argument Bundle rather than in fields, so onCreate can read them
     * again when the system recreates the fragment.
     */
    public static TicketDetailFragment newInstance(int ticketId, int projectId, int userId,
                                                   boolean userIsAdministrator, String username, String password,
                                                   String subdomain, boolean ssl) {
        TicketDetailFragment ticketDetailFragment = new TicketDetailFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TICKET_ID, ticketId);
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        ticketDetailFragment.setArguments(args);
        return ticketDetailFragment;
    }

    /**
     * Switches the live fragment to another ticket without recreating it; the view must already
     * exist, because the progress bar and the list are touched directly.
     */
    public void loadTicket(int ticketId, int projectId, int userId, boolean userIsAdministrator,
                           String username, String password, String subdomain, boolean ssl) {

        // The comparison runs before the field is overwritten, so the menu is rebuilt only on a
        // project change; that rebuild reruns the involvement checks in onCreateOptionsMenu for
        // the new project.
        if (mProjectId != projectId) {
            // Only refresh the options menu if selected ticket is in another project
            mProjectId = projectId;
            getSherlockActivity().invalidateOptionsMenu();
        }

        mTicketId = ticketId;
        mProjectId = projectId;
        mUserId = userId;
        mUserIsAdministrator = userIsAdministrator;
        mUsername = username;
        mPassword = password;
        mSubdomain = subdomain;
        mSsl = ssl;
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);
        // The cache key is built after the fields are updated, so it names the new user and
        // ticket.
        mSpiceManager.execute(new GetTicketRequest(mTicketId, mProjectId, mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new TicketRequestListener());
    }

    /**
     * Reloads the current ticket; the list stays hidden until the chained time-entries request
     * succeeds or a failure shows the error panel.
     */
    public void refreshContent() {
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);
        mSpiceManager.execute(
                new GetTicketRequest(mTicketId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new TicketRequestListener());
    }

    public void setOnTicketDetailFragmentListener(
            OnTicketDetailFragmentListener onTicketDetailFragmentListener) {
        this.mOnTicketDetailFragmentListener = onTicketDetailFragmentListener;
    }

    /**
     * Per-user, per-ticket key, e.g. user 12 and ticket 345 give "12_tickets_345", so different
     * accounts never share a cached ticket.
     */
    private String getJsonCacheKey() {
        return "" + mUserId + "_tickets_" + mTicketId;
    }

    /**
     * Same prefix as the ticket key with a suffix, e.g. "12_tickets_345_time_entries".
     */
    private String getTimeEntriesJsonCacheKey() {
        return "" + mUserId + "_tickets_" + mTicketId + "_time_entries";
    }

    /**
     * Keyed by user only, e.g. "12_initializer"; involvement for each project is looked up within
     * that one object.
     */
    private String getInitializerJsonCacheKey() {
        return "" + mUserId + "_initializer";
    }

    /**
     * Asks for confirmation; the delete request is only sent from the submit button, and its
     * result goes to DeleteTicketRequestListener.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getActivity().getResources().getText(R.string.title_dialog_delete_ticket))
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mSpiceManager.execute(
                                new DeleteTicketRequest(mTicketId, mProjectId, mUsername, mPassword, mSubdomain,
                                        mSsl), KEY_JSON_CACHE_DELETE, DurationInMillis.ALWAYS_EXPIRED,
                                new DeleteTicketRequestListener());
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens an editor prefilled with the current body; on submit, the text is sent as typed, with
     * no trimming or empty check, under the fixed edit cache key.
     */
    private void showEditCommentDialog(String body, final int commentId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.title_dialog_comment_edit));
        RelativeLayout editCommentDialogLayout = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.layout_dialog_edit_comment, null);
        assert editCommentDialogLayout != null;
        final EditText editCommentBodyEditText = (EditText) editCommentDialogLayout.findViewById(
                R.id.dialog_edit_comment_edittext);
        editCommentBodyEditText.setText(body);
        alertDialogBuilder.setView(editCommentDialogLayout);
        alertDialogBuilder
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        assert editCommentBodyEditText.getText() != null;
                        String commentBody = editCommentBodyEditText.getText().toString();
                        mSpiceManager.execute(
                                new PutTicketCommentRequest(commentBody, commentId, mTicketId, mProjectId,
                                        mUsername, mPassword, mSubdomain, mSsl), KEY_JSON_CACHE_COMMENT_EDIT,
                                DurationInMillis.ALWAYS_EXPIRED, new EditCommentRequestListener());
                    }
                });
        mCommentEditDialog = alertDialogBuilder.create();
        mCommentEditDialog.show();
    }

    /**
     * Confirmation step before deleting a comment; cancel sends nothing, and submit sends the
     * delete with the comment's id.
     */
    private void showDeleteCommentDialog(final int commentId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getResources().getString(R.string.title_dialog_comment_delete))
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mSpiceManager.execute(
                                new DeleteTicketCommentRequest(commentId, mTicketId, mProjectId, mUsername, mPassword,
                                        mSubdomain, mSsl), KEY_JSON_CACHE_COMMENT_DELETE,
                                DurationInMillis.ALWAYS_EXPIRED, new DeleteCommentRequestListener());
                    }
                })
                .create()
                .show();
    }

    /* EVENT HANDLERS */

    private ExpandableListView.OnChildClickListener mOnListViewChildClickListener
            = new ExpandableListView.OnChildClickListener() {
        // Dispatches on the adapter's child type; the returned flag tells the list whether the
        // click was consumed, and the attachment branch leaves it false.
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
                                    int childPosition, long childIdentifier) {

            boolean isEventHandled = false;
            int childType = mListAdapter.getChildType(groupPosition, childPosition);

            if (childType == TicketDetailAdapter.TYPE_ADD_COMMENT) {
                isEventHandled = true;
                final Activity activity = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getActivity().getResources().getText(R.string.text_post_comment));
                final EditText editText = new EditText(getActivity());
                editText.setLines(3);
                builder.setView(editText);

                builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // the listener is set later to not close the dialog
                builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // The positive button exists only once the dialog is shown, so its handler is
                // replaced inside onShow; a plain View listener on the button stops the dialog
                // closing by itself, which keeps the text when it is rejected.
                mAddCommentDialog = builder.create();
                mAddCommentDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button b = mAddCommentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        assert b != null;
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                assert editText.getText() != null;
                                // Text is trimmed before the check, so input of only spaces counts
                                // as empty and is refused with a toast.
                                String commentBody = editText.getText().toString().trim();
                                if (commentBody.length() == 0) {
                                    Toast.makeText(getActivity(), getText(R.string.toast_no_comment_text), Toast.LENGTH_LONG).show();
                                } else {
                                    mSpiceManager.execute(
                                            new PostTicketCommentRequest(commentBody, mTicketId, mProjectId,
                                                    mUsername, mPassword, mSubdomain, mSsl),
                                            KEY_JSON_CACHE_ADD_COMMENT, DurationInMillis.ALWAYS_EXPIRED,
                                            new AddTicketCommentRequestListener());
                                }
                            }
                        });
                    }
                });
                mAddCommentDialog.show();

            } else if (childType == TicketDetailAdapter.TYPE_ATTACHMENT) {

                // Placeholder template filled below: the protocol follows mSsl, and the project,
                // ticket and list child id complete the path, e.g. project 7, ticket 345 and child
                // id 9 end in "/projects/7/tickets/345/attachments/9/download"; the child id is
                // used as the attachment id.
                String url = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/tickets/{{ticket_id}}/attachments/{{attachment_id}}/download";
                url = url.replace("{{protocol}}", mSsl ? "https://" : "http://");
                url = url.replace("{{subdomain}}", mSubdomain);
                url = url.replace("{{project_id}}", String.valueOf(mProjectId));
                url = url.replace("{{ticket_id}}", String.valueOf(mTicketId));
                url = url.replace("{{attachment_id}}", String.valueOf(childIdentifier));

                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context
                        .DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The system download service fetches the file on its own, so credentials travel
                // as a Basic Authorization header: "user:pass" Base64-encoded, with NO_WRAP
                // keeping the value on one line.
                String authenticationString = mUsername + ":" + mPassword;
                String authenticationBase64String = Base64.encodeToString(authenticationString.getBytes(), Base64.NO_WRAP);
                Attachment attachment = (Attachment) mListAdapter.getChild(groupPosition, childPosition);
                assert attachment != null;
                // The attachment's content type becomes the download's MIME type, which the system
                // uses when the finished file is opened.
                request.setMimeType(attachment.getContentType());
                request.addRequestHeader("Authorization", "Basic " + authenticationBase64String);
                // Notification visibility can only be set from API level 11, which is why the call
                // is guarded by a version check.
                if (Build.VERSION.SDK_INT > 10) {
                    request.setNotificationVisibility(DownloadManager.Request
                            .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                downloadManager.enqueue(request);

            } else if (childType == TicketDetailAdapter.TYPE_COMMENT) {
                final Comment comment = (Comment) mListAdapter.getChild(groupPosition, childPosition);
                assert comment != null;
                // Only comments whose author id matches the current user open the actions dialog.
                if (comment.getAuthorId() != mUserId) {
                    // Comment was not written by the user, nothing to do
                    isEventHandled = false;
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getResources().getString(R.string.title_dialog_comment_actions));
                    ListView dialogListView = new ListView(getActivity());
                    String[] commentActions = getResources().getStringArray(R.array.comment_actions);

                    // Removing delete option if user is not administrator
                    if (mInitializer != null) {
                        Involvement involvement = mInitializer.getInvolvement(mUserId, mProjectId);
                        if (!involvement.isAdministrator()) {
                            commentActions = new String[1];
                            commentActions[0] = getResources().getString(R.string.text_comment_edit);
                        }
                    }

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                            R.layout.layout_dialog_listview_row,
                            R.id.dialog_listview_row_textview_name,
                            commentActions);

                    dialogListView.setAdapter(arrayAdapter);
                    dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Positions follow the order of the action array: 0 opens the edit
                            // dialog and 1 the delete confirmation.
                            switch (position) {
                                case 0:
                                    // edit
                                    showEditCommentDialog(comment.getBody(), comment.getId());
                                    break;
                                case 1:
                                    // delete
                                    showDeleteCommentDialog(comment.getId());
                                    break;
                            }
                            // The actions dialog closes after either choice, leaving only the
                            // newly opened dialog.
                            mCommentActionsDialog.dismiss();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.action_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.setView(dialogListView);
                    mCommentActionsDialog = alertDialogBuilder.create();
                    mCommentActionsDialog.show();
                }
            }

            return isEventHandled;
        }
    };

    /**
     * Retries after a failed load: hides the error panel and shows the spinner, while the list
     * stays hidden until the time entries arrive.
     */
    private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mConnectionErrorContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            // The initializer is requested again only when no copy has been loaded.
            if (mInitializer == null) {
                // retry the initializer too when it failed
                mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl),
                        getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
            }
            mSpiceManager.execute(
                    new GetTicketRequest(mTicketId, mProjectId,
                            mUsername, mPassword, mSubdomain, mSsl), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                    new TicketRequestListener());
        }
    };


    /* ACTION BAR MENU */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When isPaidVersion is false, four items are hidden whatever the user's rights; otherwise
        // a non-administrator with a loaded initializer is filtered by project involvement, and
        // everyone else sees every item.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_ticket_detail, menu);

        if (!LanvonoApplication.isPaidVersion(getActivity())) {
            menu.findItem(R.id.menu_fragment_ticket_detail_edit).setVisible(false);
            menu.findItem(R.id.menu_fragment_ticket_detail_delete).setVisible(false);
            menu.findItem(R.id.menu_fragment_ticket_detail_associated_changesets).setVisible(false);
            menu.findItem(R.id.menu_fragment_ticket_detail_upload_file).setVisible(false);
        } else if (!mUserIsAdministrator && mInitializer != null) {
            MenuItem editTicketItem = menu.findItem(R.id.menu_fragment_ticket_detail_edit);
            MenuItem deleteTicketItem = menu.findItem(R.id.menu_fragment_ticket_detail_delete);

            Involvement involvement = mInitializer.getInvolvement(mUserId, mProjectId);

            // Edit stays visible when the ticket involvement is "manage" or the user administers
            // the project; delete stays only for administrators. For example, "manage" without
            // admin rights keeps edit and hides delete.
            if (!involvement.getInvolvementTickets().equals("manage") &&
                    !involvement.isAdministrator()) {
                // User is not authorized to edit this ticket (not manager nor administrator)
                editTicketItem.setVisible(false);
            }
            if (!involvement.isAdministrator()) {
                // User is not authorized to delete this ticket (is not administrator)
                deleteTicketItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports true for the items handled here; any other item is passed to the superclass.
        boolean executed = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_fragment_ticket_detail_delete:
                showDeleteDialog();
                break;
            case R.id.menu_fragment_ticket_detail_edit:
                Intent editTicketIntent = new Intent(getActivity(), EditTicketActivity.class);
                editTicketIntent.putExtra(KEY_TICKET_ID, mTicketId);
                editTicketIntent.putExtra(KEY_PROJECT_ID, mProjectId);
                editTicketIntent.putExtra(KEY_USER_ID, mUserId);
                editTicketIntent.putExtra(KEY_USERNAME, mUsername);
                editTicketIntent.putExtra(KEY_PASSWORD, mPassword);
                editTicketIntent.putExtra(KEY_SUBDOMAIN, mSubdomain);
                editTicketIntent.putExtra(KEY_SSL, mSsl);
                // Started through the host activity with CODE_TICKET_EDIT, which onActivityResult
                // matches to notify the listener.
                getActivity().startActivityForResult(editTicketIntent, CODE_TICKET_EDIT);
                break;
            case R.id.menu_fragment_ticket_detail_associated_changesets:
                Intent associatedChangesetsIntent = new Intent(getActivity(), ChangesetsListActivity.class);
                associatedChangesetsIntent.putExtra(KEY_TICKET_ID, mTicketId);
                associatedChangesetsIntent.putExtra(KEY_PROJECT_ID, mProjectId);
                associatedChangesetsIntent.putExtra(KEY_USER_ID, mUserId);
                associatedChangesetsIntent.putExtra(KEY_USERNAME, mUsername);
                associatedChangesetsIntent.putExtra(KEY_PASSWORD, mPassword);
                associatedChangesetsIntent.putExtra(KEY_SUBDOMAIN, mSubdomain);
                associatedChangesetsIntent.putExtra(KEY_SSL, mSsl);
                startActivity(associatedChangesetsIntent);
                break;
            case R.id.menu_fragment_ticket_detail_associated_tickets:
                Intent associatedTicketsIntent = new Intent(getActivity(), TicketsListActivity.class);
                associatedTicketsIntent.putExtra(KEY_TICKET_ID, mTicketId);
                associatedTicketsIntent.putExtra(KEY_PROJECT_ID, mProjectId);
                associatedTicketsIntent.putExtra(KEY_USER_ID, mUserId);
                associatedTicketsIntent.putExtra(KEY_USERNAME, mUsername);
                associatedTicketsIntent.putExtra(KEY_PASSWORD, mPassword);
                associatedTicketsIntent.putExtra(KEY_SUBDOMAIN, mSubdomain);
                associatedTicketsIntent.putExtra(KEY_SSL, mSsl);
                startActivity(associatedTicketsIntent);
                break;
            case R.id.menu_fragment_ticket_detail_upload_file:
                // A pick action on the external images content Uri opens an image chooser; the
                // chosen Uri comes back under CODE_GALLERY_REQUEST.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getActivity().startActivityForResult(galleryIntent, CODE_GALLERY_REQUEST);
                break;
            default:
                executed = super.onOptionsItemSelected(item);
                break;
        }
        return executed;
    }

    /* REQUEST LISTENERS */

    private class InitializerRequestListener implements RequestListener<Initializer> {
        /**
         * Failure is ignored: without an initializer the screen still works, only with the
         * permission filtering skipped.
         */
        @Override
        public void onRequestFailure(SpiceException e) {
            // nothing to do
        }

        @Override
        public void onRequestSuccess(final Initializer initializer) {
            // A non-null result is stored, given to the adapter, and the menu rebuilt so the
            // involvement checks can now run.
            if (initializer != null) {
                mInitializer = initializer;
                mListAdapter.setInitializer(initializer);
                // The fragment may be detached when the result arrives, so the activity is checked
                // before the menu is invalidated.
                if (TicketDetailFragment.this.getSherlockActivity() != null) {
                    TicketDetailFragment.this.getSherlockActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Failure shows the error panel in place of the list and spinner; its button issues the
     * request again.
     */
    private class TicketRequestListener implements RequestListener<Ticket> {
        @Override
        public void onRequestFailure(SpiceException e) {
            isLoadFinished = true;
            mListView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Ticket ticket) {
            // Success does not reveal the list yet: the ticket is kept in mTicket and the
            // time-entries request is chained.
            isLoadFinished = true;
            if (ticket != null) {
                mTicket = ticket;
                mSpiceManager.execute(
                        new GetTicketTimeEntriesRequest(mTicketId, mProjectId, mUsername, mPassword, mSubdomain,
                                mSsl), getTimeEntriesJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                        new TicketTimeEntriesRequestListener());
            }
        }
    }

    /**
     * Final step of the load chain; its failure shows the same error panel as a ticket failure.
     */
    private class TicketTimeEntriesRequestListener implements RequestListener<TimeEntriesList> {
        @Override
        public void onRequestFailure(SpiceException e) {
            isLoadFinished = true;
            mListView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(TimeEntriesList timeEntriesList) {
            isLoadFinished = true;
            if (timeEntriesList != null) {
                // Time entries are attached to the stored ticket before the adapter gets it, so
                // the adapter receives the ticket and its entries together.
                mTicket.setTimeEntries((ArrayList) timeEntriesList.getTimeEntries());
                mConnectionErrorContainer.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mListView.setVisibility(View.VISIBLE);
                mListAdapter.setTicket(mTicket);
                // Groups are expanded again after the new ticket is set, since the group count can
                // change.
                for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                    mListView.expandGroup(i);
                }
            }
        }
    }

    private class AddTicketCommentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the add-comment dialog stays open with its text, so the user can submit
            // again.
            Toast.makeText(getActivity(), getText(R.string.toast_new_comment_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String s) {
            Toast.makeText(getActivity(), getText(R.string.toast_new_comment_success), Toast.LENGTH_LONG).show();
            // Closed only after the server accepts the comment, then the ticket is reloaded with
            // the current values; the project is unchanged, so the menu is not rebuilt.
            mAddCommentDialog.dismiss();
            loadTicket(mTicketId, mProjectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
        }
    }

    private class DeleteTicketRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException e) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_ticket_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String s) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_ticket_success), Toast.LENGTH_LONG).show();
            // Only a confirmed deletion notifies the host; on failure the ticket stays on screen.
            mOnTicketDetailFragmentListener.onTicketDeleted();
        }
    }

    private class DeleteCommentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException e) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_comment_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String s) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_comment_success), Toast.LENGTH_LONG).show();
            // Reloads the ticket so the removed comment disappears from the list.
            refreshContent();
        }
    }

    private class EditCommentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The edit dialog is closed on failure as well, so the typed text is lost.
            mCommentEditDialog.dismiss();
            Toast.makeText(getActivity(), getText(R.string.toast_edit_comment_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String string) {
            mCommentEditDialog.dismiss();
            Toast.makeText(getActivity(), getText(R.string.toast_edit_comment_success), Toast.LENGTH_LONG).show();
            refreshContent();
        }
    }

    private class UploadFileRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Hidden rather than dismissed, because the same dialog is shown again for the next
            // upload.
            mProgressDialog.hide();
            Toast.makeText(getActivity(), getText(R.string.toast_upload_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String token) {
            // The token returned by the file upload is sent with the picked file name to create
            // the attachment; the progress dialog stays visible until this request ends.
            mSpiceManager.execute(
                    new PostTicketAttachmentRequest(token, mFilename, mTicketId, mProjectId, mUsername, mPassword,
                            mSubdomain, mSsl), KEY_JSON_CACHE_CREATE_ATTACHMENT, DurationInMillis.ALWAYS_EXPIRED,
                    new CreateAttachmentRequestListener());
        }
    }

    private class CreateAttachmentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mProgressDialog.hide();
            Toast.makeText(getActivity(), getText(R.string.toast_upload_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String string) {
            // Ends the upload chain: the dialog is hidden and the ticket reloaded so the new
            // attachment is listed.
            mProgressDialog.hide();
            Toast.makeText(getActivity(), getText(R.string.toast_upload_success), Toast.LENGTH_LONG).show();
            refreshContent();
        }
    }
}
