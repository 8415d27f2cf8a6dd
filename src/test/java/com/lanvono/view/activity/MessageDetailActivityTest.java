/*
 * Drives MessageDetailActivity in Robolectric against the stub server used by LanvonoHost's tests,
 * for message 201 of project 1. Each test calls open, which builds the activity from intent extras
 * and blocks in waitForMessage until the list shows loaded comments. The test then clicks rows or
 * menu items and works through the dialogs or started activities that follow. Results are checked
 * twice: through the toast the activity shows, and by reading the stored message back with
 * StubHttp.fetch. That second check proves each request really changed the server's data and not
 * only the screen.
 */
package com.lanvono.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lanvono.LanvonoHost;
import com.lanvono.R;
import com.lanvono.model.Message;
import com.lanvono.view.adapter.MessageDetailAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest extends LanvonoHost {

    /**
     * Base URL of the message under test. comments() and the upload check add query strings to it,
     * and the admin test adds "/comments" to post.
     */
    private static final String MESSAGE_201 = StubHttp.API + "projects/1/messages/201";

    /**
     * Kept so deletesTheMessageAlsoAfterTheScreenIsRecreated can recreate the activity. mActivity
     * and mListView are then fetched again from it by waitForMessage, because recreation replaces
     * both instances.
     */
    private ActivityController<MessageDetailActivity> mController;
    private MessageDetailActivity mActivity;
    private ExpandableListView mListView;

    /** The gallery's media provider: every image row points at one real file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test sets the path
         * before the pick result is delivered, and query reads it at call time.
         */
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever uri, projection or selection is asked for, the answer is this single DATA
            // column with one row holding sPath. So the activity can resolve the picked image only
            // through that column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {sPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // Opens message 201 of project 1 as MessagesFragment does, and waits until it is shown
    private void open(int userId, String username, String password) throws Exception {
        // ssl false keeps the activity on plain http for the stub server. user_is_administrator is
        // false for every caller, including the admin in projectAdministratorDeletesOwnComment, so
        // that test's extra delete action must come from something other than this extra.
        Intent intent = new Intent(mApplication, MessageDetailActivity.class)
                .putExtra("message_id", 201).putExtra("project_id", 1).putExtra("user_id", userId)
                .putExtra("user_is_administrator", false).putExtra("username", username)
                .putExtra("password", password).putExtra("subdomain", SUBDOMAIN).putExtra("ssl", false);
        // setup() runs create, start, resume and visible, but the message is loaded
        // asynchronously. The view state right after it cannot be asserted on, which is why
        // waitForMessage follows.
        mController = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup();
        waitForMessage();
    }

    private void waitForMessage() throws Exception {
        mActivity = mController.get();
        mListView = (ExpandableListView) mActivity.findViewById(R.id.fragment_message_detail_listview);
        // Visibility alone could hold before the adapter has data, so the comments group must also
        // have more than one child. Example: the two seeded comments plus the row at index 2 that
        // opens the new-comment dialog give 3 children.
        waitFor("the message", () -> mListView.getVisibility() == View.VISIBLE
                && adapter().getChildrenCount(MessageDetailAdapter.CATEGORY_COMMENTS) > 1);
    }

    private MessageDetailAdapter adapter() {
        return (MessageDetailAdapter) mListView.getExpandableListAdapter();
    }

    private void clickChild(int group, int child) {
        // performItemClick takes a flat list position. The packed group/child position is
        // therefore mapped first, so the click goes through the list's own child-click handling.
        int position = mListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        mListView.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();   // a shown dialog runs its OnShowListener
    }

    private void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so this returns once the request has finished and the
        // activity has reported it.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private JSONArray comments() throws Exception {
        // Reads the stored message as the tester with comments and attachments included, so the
        // assertions do not depend on what the adapter shows.
        return new JSONObject(StubHttp.fetch("GET", MESSAGE_201 + "?comments=true&attachments=true",
                StubHttp.basic(USERNAME, PASSWORD), null)).getJSONArray("comments");
    }

    @Test
    public void readsTheMessageWithItsCommentsAndAttachments() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);

        MessageDetailAdapter adapter = adapter();
        // The three groups are the CATEGORY_ constants: description, comments and attachments.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Release planning",
                ((Message) adapter.getChild(MessageDetailAdapter.CATEGORY_DESCRIPTION, 0)).getTitle());
        // The two seeded comments plus the trailing row that opens the new-comment dialog.
        assertEquals(3, adapter.getChildrenCount(MessageDetailAdapter.CATEGORY_COMMENTS));
        assertEquals(304, adapter.getChildId(MessageDetailAdapter.CATEGORY_COMMENTS, 1));
        assertEquals(402, adapter.getChildId(MessageDetailAdapter.CATEGORY_ATTACHMENTS, 0));
    }

    @Test
    public void postsACommentTrimmed() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);

        // Child 2 is the row after the two seeded comments. Its dialog's view is a bare EditText,
        // which is why the cast below works.
        clickChild(MessageDetailAdapter.CATEGORY_COMMENTS, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  Fine by me.  ");
        // The padded text tests that the body is trimmed before it is sent: "  Fine by me.  " must
        // be stored as "Fine by me.".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Comment posted");

        JSONObject comment = comments().getJSONObject(2);
        assertEquals("Fine by me.", comment.getString("body"));
        assertEquals(USER_ID, comment.getInt("author_id"));
        // After posting, the activity reloads, so the comments group grows from 3 children to 4.
        waitFor("the reloaded message", () -> adapter().getChildrenCount(MessageDetailAdapter.CATEGORY_COMMENTS) == 4);
    }

    @Test
    public void refusesAnEmptyComment() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);

        clickChild(MessageDetailAdapter.CATEGORY_COMMENTS, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(300);   // a comment sent anyway would come back with its own toast by now
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal toast, the dialog still showing and the server still holding 2 comments show
        // that the empty check runs before any request and does not dismiss the dialog.
        assertEquals("Please write a comment first", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(2, comments().length());
    }

    @Test
    public void editsOwnCommentWhereAProjectMemberMayOnlyEdit() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);

        // Child 1 is the tester's own comment, id 304. Its action list has exactly one entry, edit
        // and no delete, for a project member.
        clickChild(MessageDetailAdapter.CATEGORY_COMMENTS, 1);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(actions).getView();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog is a full layout, so its field is found by id and must already hold the
        // comment's current body.
        EditText text = (EditText) edit.findViewById(R.id.dialog_edit_comment_edittext);
        assertEquals("Yes, March 31.", text.getText().toString());
        text.setText("Yes, March 31 at noon.");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Comment saved");

        assertEquals("Yes, March 31 at noon.", comments().getJSONObject(1).getString("body"));
    }

    @Test
    public void anotherPersonsCommentOffersNoActions() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);
        // Clears the dialogs recorded while opening, so a null latest dialog proves the click
        // below showed none.
        ShadowDialog.reset();

        clickChild(MessageDetailAdapter.CATEGORY_COMMENTS, 0);   // Carol's

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void projectAdministratorDeletesOwnComment() throws Exception {
        String admin = StubHttp.basic("admin", "admin-pass");
        // The admin posts first, so the message holds three comments with the admin's at index 2.
        // Opening as user 1 makes that comment the admin's own.
        StubHttp.fetch("POST", MESSAGE_201 + "/comments", admin, "{\"comment\":{\"body\":\"Agreed.\"}}");
        open(1, "admin", "admin-pass");

        clickChild(MessageDetailAdapter.CATEGORY_COMMENTS, 2);
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Two actions for the admin: position 1, clicked next, is delete, and the dialog after it
        // asks for confirmation.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Comment deleted");

        // Three comments less the deleted one leaves the two seeded ones.
        assertEquals(2, comments().length());
    }

    @Test
    public void downloadsAnAttachmentWithTheAccountsLogin() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);

        // Clicking attachment 402 enqueues a DownloadManager request instead of fetching the file
        // itself. getRequest(0) reads the first request enqueued.
        clickChild(MessageDetailAdapter.CATEGORY_ATTACHMENTS, 0);

        DownloadManager.Request request = shadowOf((DownloadManager) mApplication
                .getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("text/plain", shadowOf(request).getMimeType());
        // Fetching the request's URI with the header value returns the file's text, which proves
        // the header carries the account's working login.
        Pair<String, String> header = shadowOf(request).getRequestHeaders().get(0);
        assertEquals("Authorization", header.first);
        assertEquals("Mar 31 beta\nMay 1 version 1.0\n",
                StubHttp.fetch("GET", shadowOf(request).getUri().toString(), header.second, null));
    }

    @Test
    public void uploadsAnImagePickedFromTheGallery() throws Exception {
        // Five bytes are written so the stored attachment size can be checked exactly.
        File image = File.createTempFile("IMG_", ".jpg");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4, 5});
        MediaProvider.sPath = image.getAbsolutePath();
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        open(USER_ID, USERNAME, PASSWORD);

        // The menu item is paid-only and hidden; its handler is the path in
        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_message_detail_upload_file);
        IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's answer is delivered by hand. The activity must turn the content uri into a
        // file path through the provider before uploading.
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        waitForToast("File uploaded");

        JSONObject attachment = new JSONObject(StubHttp.fetch("GET", MESSAGE_201 + "?attachments=true",
                StubHttp.basic(USERNAME, PASSWORD), null)).getJSONArray("attachments").getJSONObject(1);
        assertEquals(image.getName(), attachment.getString("filename"));
        assertEquals(5, attachment.getInt("size"));
    }

    @Test
    public void editsTheMessageAndShowsItAgain() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);

        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_message_detail_edit);
        IntentForResult edit = shadowOf(mActivity).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the form is built from the captured
        // intent. It then loads the message on its own.
        EditMessageActivity form = Robolectric.buildActivity(EditMessageActivity.class, edit.intent).setup().get();
        EditText title = (EditText) form.findViewById(R.id.activity_edit_message_edit_title);
        EditText body = (EditText) form.findViewById(R.id.activity_edit_message_edit_body);
        waitFor("the message in the form", () -> title.getText().length() > 0);

        // Edit mode: the message's own project, no spinner, its fields filled in
        assertEquals(View.GONE, form.findViewById(R.id.activity_edit_message_spinner_projects).getVisibility());
        assertEquals("Release planning", title.getText().toString());
        assertEquals("Beta launch is planned for the end of March.\nPlease close your tickets.",
                body.getText().toString());
        title.setText("Release plan");
        // The done button lives in the action bar's custom view, not in the options menu.
        form.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        waitFor("the saved message", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Message saved", ShadowToast.getTextOfLatestToast());

        // Handing RESULT_OK back must make the detail activity set RESULT_OK as its own result and
        // reload the message.
        shadowOf(mActivity).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        waitFor("the reloaded message", () -> "Release plan".equals(
                ((Message) adapter().getChild(MessageDetailAdapter.CATEGORY_DESCRIPTION, 0)).getTitle()));
    }

    @Test
    public void deletesTheMessageAlsoAfterTheScreenIsRecreated() throws Exception {
        open(USER_ID, USERNAME, PASSWORD);
        // recreate destroys the activity and builds a new one, so the delete below must work from
        // the rebuilt instance.
        mController.recreate();
        waitForMessage();

        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_message_detail_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", mActivity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        // The project's message list must no longer contain id 201.
        assertFalse(StubHttp.fetch("GET", StubHttp.API + "projects/1/messages", StubHttp.basic(USERNAME, PASSWORD),
                null).contains("\"id\":201"));
    }
}
