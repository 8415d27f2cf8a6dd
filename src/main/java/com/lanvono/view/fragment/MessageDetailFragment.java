/*
 * Shows a single message with its comments and attachments in an expandable list, and lets the
 * user post, edit and delete comments, download attachments, upload an image as an attachment, and
 * edit or delete the message. Every server call goes through one SpiceManager, and each result
 * comes back to a private RequestListener class that switches between the progress bar, list and
 * error views or refetches the message to refresh the list. The message and account fields come
 * from the arguments built by newInstance, and loadMessage can later point the fragment at another
 * message. A separately fetched Initializer decides which menu items and comment actions the
 * current user may see. The host learns of edits and deletions through
 * OnMessageDetailFragmentListener.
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
import com.lanvono.model.Message;
import com.lanvono.request.DeleteMessageCommentRequest;
import com.lanvono.request.DeleteMessageRequest;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetMessageRequest;
import com.lanvono.request.PostMessageAttachmentFileRequest;
import com.lanvono.request.PostMessageAttachmentRequest;
import com.lanvono.request.PostMessageCommentRequest;
import com.lanvono.request.PutMessageCommentRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.activity.EditMessageActivity;
import com.lanvono.view.adapter.MessageDetailAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class MessageDetailFragment extends SherlockFragment {

    /**
     * Keys shared by the arguments Bundle from newInstance and the Intent extras passed to
     * EditMessageActivity.
     */
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    /**
     * Request codes that let onActivityResult tell an edit-message result from a gallery pick.
     */
    private static final int CODE_MESSAGE_EDIT = 7;
    private static final int CODE_GALLERY_REQUEST = 8;

    /**
     * Fixed cache keys for write requests; onStart uses these same keys to re-attach listeners to
     * requests still pending after a stop, so both uses must stay in step.
     */
    private static final String KEY_JSON_CACHE_ADD_COMMENT = "add_comment";
    private static final String KEY_JSON_CACHE_DELETE = "delete_message";
    private static final String KEY_JSON_CACHE_COMMENT_DELETE = "delete_message_comment";
    private static final String KEY_JSON_CACHE_COMMENT_EDIT = "edit_message_comment";

    /**
     * The upload is two requests in sequence, first the file and then the attachment record, each
     * under its own key.
     */
    private static final String KEY_JSON_CACHE_UPLOAD_FILE = "upload_file";
    private static final String KEY_JSON_CACHE_CREATE_ATTACHMENT = "create_attachment";

    private ExpandableListView mListView = null;
    private ProgressBar mProgressBar = null;
    private AlertDialog mAddCommentDialog = null;
    private Dialog mCommentActionsDialog = null;
    private Dialog mCommentEditDialog = null;
    private ProgressDialog mProgressDialog = null;
    private RelativeLayout mConnectionErrorContainer = null;

    /**
     * -1 marks "not set" until onCreate reads the arguments; loadMessage can later replace these
     * values.
     */
    private int mMessageId = -1;
    private int mProjectId = -1;
    private int mUserId = -1;
    private boolean mUserIsAdministrator = false;

    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    /**
     * Last path segment of the picked image; set in onActivityResult and read when the file upload
     * succeeds, to name the attachment record.
     */
    private String mFilename = null;
    private boolean mSsl = false;

    /**
     * isFirstRun keeps onStart from re-attaching listeners on the first start, when the requests
     * from onCreate already carry their own; isLoadFinished turns true on the first message
     * response, success or failure, and stops onCreateView from showing the spinner over a rebuilt
     * view.
     */
    private boolean isFirstRun = true;
    private boolean isLoadFinished = false;

    /**
     * Null until the initializer request succeeds; each permission check treats null as nothing
     * known and skips itself.
     */
    private Initializer mInitializer = null;

    /**
     * Created in onCreate rather than onCreateView, so loaded data survives when the view is
     * rebuilt.
     */
    private MessageDetailAdapter mListAdapter = null;

    private SpiceManager mSpiceManager = null;

    /**
     * Must be set before an edit result or a delete success arrives, since both call it without a
     * null check.
     */
    private OnMessageDetailFragmentListener mOnMessageDetailFragmentListener = null;

    /**
     * Reads the arguments, then fires two requests. The initializer uses
     * DurationInMillis.ALWAYS_RETURNED, so any cached copy under getInitializerJsonCacheKey is
     * returned however old; the message uses ALWAYS_EXPIRED, so it is always fetched from the
     * network.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mMessageId = getArguments().getInt(KEY_MESSAGE_ID);
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mUserId = getArguments().getInt(KEY_USER_ID);
        mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);

        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);

        mListAdapter = new MessageDetailAdapter(getActivity());

        // Non-cancelable progress dialog, shown only during the two-step image upload.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getText(R.string.text_loading));
        mProgressDialog.setCancelable(false);

        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);

        mSpiceManager.execute(new GetInitializerRequest(
                        mUsername,
                        mPassword,
                        mSubdomain,
                        mSsl
                ),
                getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED,
                new InitializerRequestListener());

        mSpiceManager.execute(new GetMessageRequest(
                mMessageId,
                mProjectId,
                mUsername,
                mPassword,
                mSubdomain,
                mSsl
        ), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MessageRequestListener());
    }

    /**
     * The spinner hides the list until a message response arrives; when the view is rebuilt after
     * loading, the adapter already holds the message, so the list is shown at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_detail, container, false);

        assert view != null;

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_message_detail_progressbar);
        mConnectionErrorContainer = (RelativeLayout) view.findViewById(R.id.fragment_message_detail_layout_error);
        Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_message_detail_button_error);
        connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);

        mListView = (ExpandableListView) view.findViewById(R.id.fragment_message_detail_listview);
        mListView.setOnChildClickListener(mOnListViewChildClickListener);
        mListView.setAdapter(mListAdapter);

        // Expands every group so comments and attachments show without a tap; on first creation
        // the adapter may have no groups yet, and MessageRequestListener expands them again once
        // data arrives.
        for (int i = 0; i < mListAdapter.getGroupCount(); i++)
            mListView.expandGroup(i);

        if (isFirstRun || !isLoadFinished) {
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * shouldStop in onStop drops listeners but leaves requests running, so on every start after
     * the first a fresh listener is attached to the message request and to each of the four
     * comment and delete requests that is still pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(getActivity());
        if (!isFirstRun) {
            // getJsonCacheKey depends on the current user and message ids, so after loadMessage
            // this re-attaches to the request for the message now shown.
            mSpiceManager.addListenerIfPending(Message.class, getJsonCacheKey(), new MessageRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_ADD_COMMENT, new AddMessageCommentRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_DELETE, new DeleteMessageRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_COMMENT_DELETE, new DeleteCommentRequestListener());
            mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_COMMENT_EDIT, new EditCommentRequestListener());

        } else {
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        mSpiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Dismisses the progress dialog so it does not outlive the fragment while still showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mProgressDialog.dismiss();
    }

    /**
     * Handles results of the two activities launched from the options menu, which are started
     * through the host activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)   {

        if (requestCode == CODE_MESSAGE_EDIT && resultCode == Activity.RESULT_OK) {
            // On tablets no refresh happens here; the host's onMessageEdited is all that runs.
            mOnMessageDetailFragmentListener.onMessageEdited();
            if (!LanvonoApplication.isDeviceTablet(getActivity()))
                refreshContent();

        } else if (requestCode == CODE_GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
            // Resolves the picked content URI to a file path by reading the MediaStore DATA column
            // of the first cursor row, because the upload request takes a path.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            assert selectedImage != null;
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            assert cursor != null;
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            // Example: the path "/sdcard/DCIM/a.jpg" gives mFilename "a.jpg".
            mFilename = Uri.parse(picturePath).getLastPathSegment();

            // Starts the first upload step; UploadFileRequestListener chains the second, and the
            // progress dialog stays up until either step fails or the second succeeds.
            mSpiceManager.execute(new PostMessageAttachmentFileRequest(
                    picturePath,
                    mMessageId,
                    mProjectId,
                    mUsername,
                    mPassword,
                    mSubdomain,
                    mSsl
            ), KEY_JSON_CACHE_UPLOAD_FILE, DurationInMillis.ALWAYS_EXPIRED, new UploadFileRequestListener());

            mProgressDialog.show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores all values in the arguments Bundle so onCreate can read them, including after the
     * system recreates the fragment.
     */
    public static MessageDetailFragment newInstance(
            int messageId, int projectId, int userId, boolean userIsAdministrator, String username,
            String password, String subdomain, boolean ssl) {
        MessageDetailFragment messageDetailFragment = new MessageDetailFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE_ID, messageId);
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);

        messageDetailFragment.setArguments(args);

        return messageDetailFragment;
    }

    /**
     * Points the already-created fragment at another message and refetches it; it touches
     * mProgressBar and mListView, so it must run after onCreateView. When the project changes, the
     * menu is rebuilt, since whether edit and delete are visible depends on the user's involvement
     * in that project.
     */
    public void loadMessage(int messageId, int projectId, int userId,
                            boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
        if (mProjectId != projectId) {
            mProjectId = projectId;
            getSherlockActivity().invalidateOptionsMenu();
        }
        mMessageId = messageId;
        mProjectId = projectId;
        mUserId = userId;
        mUserIsAdministrator = userIsAdministrator;
        mUsername = username;
        mPassword = password;
        mSubdomain = subdomain;
        mSsl = ssl;

        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);

        mSpiceManager.execute(new GetMessageRequest(
                mMessageId,
                mProjectId,
                mUsername,
                mPassword,
                mSubdomain,
                mSsl
        ), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MessageRequestListener());
    }

    /**
     * Refetches the current message past the cache, hiding the list behind the spinner until
     * MessageRequestListener answers.
     */
    private void refreshContent() {
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);

        mSpiceManager.execute(new GetMessageRequest(
                mMessageId,
                mProjectId,
                mUsername,
                mPassword,
                mSubdomain,
                mSsl
        ), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MessageRequestListener());
    }

    public void setOnMessageDetailFragmentListener(OnMessageDetailFragmentListener listener) {
        mOnMessageDetailFragmentListener = listener;
    }

    /**
     * Keyed per user and message, so two accounts never share a cached message; user 12 and
     * message 345 give "12_messages_345".
     */
    private String getJsonCacheKey() {
        return mUserId + "_messages_" + mMessageId;
    }

    /**
     * One initializer per user, e.g. "12_initializer" for user 12.
     */
    private String getInitializerJsonCacheKey() {
        return mUserId + "_initializer";
    }

    /**
     * Dispatches on the adapter's child type. Only the add-comment branch reports the click as
     * handled; the attachment and comment branches return false.
     */
    private ExpandableListView.OnChildClickListener mOnListViewChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, final int groupPosition, final int childPosition, final long id) {
            int childType = mListAdapter.getChildType(groupPosition, childPosition);

            boolean result = false;
            if (childType == MessageDetailAdapter.TYPE_ADD_COMMENT) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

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
                // An empty listener is still passed so the dialog creates the positive button that
                // onShow later rebinds.
                builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                mAddCommentDialog = builder.create();
                // The positive button is rebound here so the dialog stays open when the comment is empty
                mAddCommentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button positiveButton = mAddCommentDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        assert positiveButton != null;
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                assert editText.getText() != null;
                                // Trimmed, so whitespace-only input counts as empty and keeps the
                                // dialog open with a toast.
                                String comment = editText.getText().toString().trim();

                                if (comment.length() == 0) {
                                    Toast.makeText(getActivity(), getText(R.string.toast_no_comment_text), Toast.LENGTH_LONG).show();
                                } else {
                                    // The dialog stays open during the request;
                                    // AddMessageCommentRequestListener dismisses it only on
                                    // success, so the typed text is kept after a failure.
                                    mSpiceManager.execute(new PostMessageCommentRequest(
                                            comment, mMessageId, mProjectId, mUsername, mPassword, mSubdomain, mSsl
                                    ), KEY_JSON_CACHE_ADD_COMMENT, DurationInMillis.ALWAYS_EXPIRED, new AddMessageCommentRequestListener());
                                }
                            }
                        });
                    }
                });
                mAddCommentDialog.show();
                result = true;

            } else if (childType == MessageDetailAdapter.TYPE_ATTACHMENT) {
                String url = "{{protocol}}{{subdomain}}.unfuddle.com/api/v1/projects/{{project_id}}/messages/{{message_id}}/attachments/{{attachment_id}}/download"
                        .replace("{{protocol}}", mSsl ? "https://" : "http://")
                        .replace("{{subdomain}}", mSubdomain)
                        .replace("{{project_id}}", String.valueOf(mProjectId))
                        .replace("{{message_id}}", String.valueOf(mMessageId))
                        .replace("{{attachment_id}}", String.valueOf(id));

                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // The download manager makes its own HTTP request, so Basic credentials go in a
                // header: Base64 of "username:password", with NO_WRAP so no line break ends up in
                // the header value.
                String auth = mUsername + ":" + mPassword;
                String encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

                Attachment attachment = (Attachment) mListAdapter.getChild(groupPosition, childPosition);
                assert attachment != null;
                request.setMimeType(attachment.getContentType());
                request.addRequestHeader("Authorization", "Basic " + encoded);

                // setNotificationVisibility exists only from API level 11, hence the check for
                // SDK_INT above 10.
                if (Build.VERSION.SDK_INT > 10 ) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }

                downloadManager.enqueue(request);
            } else if (childType == MessageDetailAdapter.TYPE_COMMENT) {
                final Comment comment = (Comment) mListAdapter.getChild(groupPosition, childPosition);
                assert comment != null;
                // Only the comment's author gets the actions dialog; other users' comments fall
                // through as unhandled.
                if (comment.getAuthorId() != mUserId)
                    return false;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.title_dialog_comment_actions));

                ListView listView = new ListView(getActivity());

                String[] actions = getResources().getStringArray(R.array.comment_actions);

                // A user known not to administer this project gets only the edit action, so
                // position 1 (delete) can't be chosen; with no initializer yet, the full action
                // array is shown.
                if ((mInitializer != null) && (!mInitializer.getInvolvement(mUserId, mProjectId).isAdministrator()))
                    actions = new String[] { getResources().getString(R.string.text_comment_edit) };

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                        R.layout.layout_dialog_listview_row,
                        R.id.dialog_listview_row_textview_name,
                        actions);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 maps to edit and 1 to delete, which relies on
                        // R.array.comment_actions listing them in that order.
                        switch (position) {
                            case 0:
                                showEditCommentDialog(comment.getBody(), comment.getId());
                                break;
                            case 1:
                                showDeleteCommentDialog(comment.getId());
                                break;
                        }
                        // Closes the actions list once the follow-up dialog is open.
                        mCommentActionsDialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setView(listView);

                mCommentActionsDialog = builder.create();
                mCommentActionsDialog.show();
            }
            return result;
        }
    };

    /**
     * Retry from the error view: hides it, shows the spinner and refetches the message;
     * MessageRequestListener then restores the right views.
     */
    private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mConnectionErrorContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            mSpiceManager.execute(new GetMessageRequest(
                    mMessageId,
                    mProjectId,
                    mUsername,
                    mPassword,
                    mSubdomain,
                    mSsl
            ), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new MessageRequestListener());
        }
    };

    /**
     * Asks for confirmation, then deletes the current message; the host hears of success through
     * onMessageDeleted.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getText(R.string.title_dialog_delete_message));

        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                mSpiceManager.execute(new DeleteMessageRequest(
                        mMessageId,
                        mProjectId,
                        mUsername,
                        mPassword,
                        mSubdomain,
                        mSsl
                ), KEY_JSON_CACHE_DELETE, DurationInMillis.ALWAYS_EXPIRED, new DeleteMessageRequestListener());

            }
        });

        AlertDialog deleteMessageDialog = builder.create();
        deleteMessageDialog.show();
    }

    /**
     * Opens a dialog prefilled with the comment body and, on submit, sends the text as typed to
     * replace comment commentId.
     */
    private void showEditCommentDialog(String comment, final int commentId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.title_dialog_comment_edit));

        RelativeLayout dialogLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_edit_comment, null);

        assert dialogLayout != null;
        final EditText editText = (EditText) dialogLayout.findViewById(R.id.dialog_edit_comment_edittext);
        editText.setText(comment);

        builder.setView(dialogLayout);

        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                assert editText.getText() != null;
                String body = editText.getText().toString();

                mSpiceManager.execute(new PutMessageCommentRequest(
                        body,
                        commentId,
                        mMessageId,
                        mProjectId,
                        mUsername,
                        mPassword,
                        mSubdomain,
                        mSsl
                ), KEY_JSON_CACHE_COMMENT_EDIT, DurationInMillis.ALWAYS_EXPIRED, new EditCommentRequestListener());
            }
        });

        // Kept in a field so EditCommentRequestListener can dismiss it when the request finishes.
        mCommentEditDialog = builder.create();
        mCommentEditDialog.show();
    }

    /**
     * Asks for confirmation, then deletes comment commentId; DeleteCommentRequestListener
     * refreshes the message on success.
     */
    private void showDeleteCommentDialog(final int commentId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.title_dialog_comment_delete));
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                mSpiceManager.execute(new DeleteMessageCommentRequest(
                        commentId,
                        mMessageId,
                        mProjectId,
                        mUsername,
                        mPassword,
                        mSubdomain,
                        mSsl
                ), KEY_JSON_CACHE_COMMENT_DELETE, DurationInMillis.ALWAYS_EXPIRED, new DeleteCommentRequestListener());
            }
        });

        AlertDialog deleteMessageDialog = builder.create();
        deleteMessageDialog.show();
    }

    /**
     * The free version hides edit, delete and upload. In the paid version a non-administrator
     * keeps edit and delete only with "manage" message involvement or administrator rights in the
     * project; this check waits for mInitializer, and InitializerRequestListener rebuilds the menu
     * when it arrives. Upload stays visible in the paid version.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_message_detail, menu);

        if (!LanvonoApplication.isPaidVersion(getActivity())) {
            menu.findItem(R.id.menu_fragment_message_detail_edit).setVisible(false);
            menu.findItem(R.id.menu_fragment_message_detail_delete).setVisible(false);
            menu.findItem(R.id.menu_fragment_message_detail_upload_file).setVisible(false);

        } else if (!mUserIsAdministrator && mInitializer != null) {
            MenuItem editMessageItem = menu.findItem(R.id.menu_fragment_message_detail_edit);
            MenuItem deleteMessageItem = menu.findItem(R.id.menu_fragment_message_detail_delete);

            Involvement involvement = mInitializer.getInvolvement(mUserId, mProjectId);
            if ( !(
                            involvement.getInvolvementMessages().equals("manage")
                                    || involvement.isAdministrator()
                    )) {
                editMessageItem.setVisible(false);
                deleteMessageItem.setVisible(false);
            }
        }
    }

    /**
     * Returns true for the three items handled here and defers all others to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean result = true;
        switch (itemId) {
            case R.id.menu_fragment_message_detail_edit:
                // Passes the same keys as the fragment arguments, minus the administrator flag, so
                // the edit screen can build its own requests.
                Intent editMessageIntent = new Intent(getActivity(), EditMessageActivity.class);
                editMessageIntent.putExtra(KEY_MESSAGE_ID, mMessageId);
                editMessageIntent.putExtra(KEY_PROJECT_ID, mProjectId);
                editMessageIntent.putExtra(KEY_USER_ID, mUserId);
                editMessageIntent.putExtra(KEY_USERNAME, mUsername);
                editMessageIntent.putExtra(KEY_PASSWORD, mPassword);
                editMessageIntent.putExtra(KEY_SUBDOMAIN, mSubdomain);
                editMessageIntent.putExtra(KEY_SSL, mSsl);

                // Started on the host activity; the result is matched in onActivityResult by
                // CODE_MESSAGE_EDIT.
                getActivity().startActivityForResult(editMessageIntent, CODE_MESSAGE_EDIT);
                break;
            case R.id.menu_fragment_message_detail_delete:
                showDeleteDialog();
                break;
            case R.id.menu_fragment_message_detail_upload_file:
                // Picks an image from external media; the result comes back under
                // CODE_GALLERY_REQUEST.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getActivity().startActivityForResult(galleryIntent, CODE_GALLERY_REQUEST);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Both outcomes set isLoadFinished so a rebuilt view won't show the spinner again.
     */
    private class MessageRequestListener implements RequestListener<Message> {
        /**
         * On failure the list and spinner give way to the error view with its retry button.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            isLoadFinished = true;
            mListView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        /**
         * A null message changes no views, leaving the spinner up.
         */
        @Override
        public void onRequestSuccess(Message message) {
            isLoadFinished = true;
            if (message != null) {
                mConnectionErrorContainer.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mListView.setVisibility(View.VISIBLE);

                // Groups are expanded again after this because the group count may have changed
                // with the new message.
                mListAdapter.setMessage(message);

                for (int i = 0; i < mListAdapter.getGroupCount(); i++)
                    mListView.expandGroup(i);
            }
        }
    }

    /**
     * On failure the add-comment dialog stays open with its text; on success it is dismissed and
     * the current message reloaded.
     */
    private class AddMessageCommentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Toast.makeText(getActivity(), getText(R.string.toast_new_comment_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String response) {
            Toast.makeText(getActivity(), getText(R.string.toast_new_comment_success), Toast.LENGTH_LONG).show();
            mAddCommentDialog.dismiss();
            // Passes the current fields back in, so the project is unchanged and only a refetch
            // happens.
            loadMessage(mMessageId, mProjectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
        }
    }

    /**
     * After a successful delete the fragment changes nothing itself; the host reacts through
     * onMessageDeleted.
     */
    private class DeleteMessageRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_message_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String response) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_message_success), Toast.LENGTH_LONG).show();
            mOnMessageDetailFragmentListener.onMessageDeleted();
        }
    }

    private class DeleteCommentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_comment_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String response) {
            Toast.makeText(getActivity(), getText(R.string.toast_delete_comment_success), Toast.LENGTH_LONG).show();
            refreshContent();
        }
    }

    /**
     * The edit dialog is dismissed on either outcome; only success refreshes the list.
     */
    private class EditCommentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mCommentEditDialog.dismiss();
            Toast.makeText(getActivity(), getText(R.string.toast_edit_comment_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String response) {
            mCommentEditDialog.dismiss();
            Toast.makeText(getActivity(), getText(R.string.toast_edit_comment_success), Toast.LENGTH_LONG).show();
            refreshContent();
        }
    }

    /**
     * Callbacks to the host: onMessageDeleted after a successful delete, onMessageEdited after
     * EditMessageActivity returns RESULT_OK.
     */
    public interface OnMessageDetailFragmentListener {
        public void onMessageDeleted();

        public void onMessageEdited();
    }

    /**
     * First upload step. The response string is taken as a token for the uploaded file and passed,
     * with mFilename, to the request that attaches it to the message.
     */
    private class UploadFileRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mProgressDialog.hide();
            Toast.makeText(getActivity(), getText(R.string.toast_upload_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String token) {

            mSpiceManager.execute(new PostMessageAttachmentRequest(
                    token,
                    mFilename,
                    mMessageId,
                    mProjectId,
                    mUsername,
                    mPassword,
                    mSubdomain,
                    mSsl
            ), KEY_JSON_CACHE_CREATE_ATTACHMENT, DurationInMillis.ALWAYS_EXPIRED, new CreateAttachmentRequestListener());
        }
    }

    /**
     * Second upload step; either outcome hides the progress dialog, and success refetches the
     * message so the new attachment appears.
     */
    private class CreateAttachmentRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mProgressDialog.hide();
            Toast.makeText(getActivity(), getText(R.string.toast_upload_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String attachment) {
            mProgressDialog.hide();
            Toast.makeText(getActivity(), getText(R.string.toast_upload_success), Toast.LENGTH_LONG).show();
            refreshContent();
        }
    }

    /**
     * Failure is ignored, leaving mInitializer null and the permission checks skipped. On success
     * the initializer is stored, handed to the adapter, and the menu rebuilt so
     * onCreateOptionsMenu can apply the user's involvement.
     */
    private class InitializerRequestListener implements RequestListener<Initializer> {
        @Override
        public void onRequestFailure(SpiceException spiceException) { }

        @Override
        public void onRequestSuccess(Initializer initializer) {

            if (initializer != null) {
                mInitializer = initializer;
                mListAdapter.setInitializer(initializer);
                getSherlockActivity().invalidateOptionsMenu();
            }
        }
    }
}
