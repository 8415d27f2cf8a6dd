/*
 * Robolectric tests that drive the ticket detail screen, the changeset screens it leads to and a
 * gallery content provider, all against the stub server the host classes set up. Each test opens
 * an activity with intents built by TicketScreensHost, then waits on the main looper until a view
 * is shown or a condition holds. It then acts through list clicks, dialogs, menu items or activity
 * results. The detail list is read as four groups in a fixed order: description, comments,
 * attachments and time entries. The comments group ends with a row that adds a comment.
 */
package com.lanvono.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.model.Attachment;
import com.lanvono.model.Comment;
import com.lanvono.view.activity.ChangesetDetailActivity;
import com.lanvono.view.activity.ChangesetsListActivity;
import com.lanvono.view.activity.TicketDetailActivity;
import com.lanvono.view.fragment.TicketDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TicketDetailActivityTest extends TicketScreensHost {

    /**
     * Set by open or directly by a test; fragment() and the download manager lookup read it, so it
     * must be set before either is used.
     */
    private TicketDetailActivity mActivity;
    private ExpandableListView mList;

    /**
     * Opens a ticket of project 1 as the usual test user; for example open(101) builds an intent
     * with ticket_id 101 and project_id 1.
     */
    private ExpandableListAdapter open(int ticketId) throws Exception {
        return open(ticket(TicketDetailActivity.class, ticketId, 1));
    }

    /**
     * Builds, creates and resumes the activity, then blocks until the detail list is visible, so
     * the adapter returned already holds the loaded ticket and not an empty one.
     */
    private ExpandableListAdapter open(Intent intent) throws Exception {
        mActivity = Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
        mList = (ExpandableListView) mActivity.findViewById(R.id.fragment_ticket_detail_listview);
        waitForShown("the ticket", mList);
        return mList.getExpandableListAdapter();
    }

    /**
     * Reads the text of a child TextView of a row; throws ClassCastException if the id names
     * another kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void ticketShowsItsCommentsAttachmentsAndTimeEntries() throws Exception {
        ExpandableListAdapter adapter = open(101);

        // Group 0 child 0 is the description row; passing a null convertView makes the adapter
        // inflate a fresh row whose fields can be read without scrolling.
        View description = adapter.getChildView(0, 0, false, null, mList);
        assertEquals("Login fails on Firefox",
                text(description, R.id.expandable_listview_row_ticket_detail_item_description_text_title));
        assertEquals("High",
                text(description, R.id.expandable_listview_row_ticket_detail_item_description_text_priority));
        assertEquals("Beta launch",
                text(description, R.id.expandable_listview_row_ticket_detail_item_description_text_milestone));
        // The comments group holds two comments plus the add row, hence three children.
        assertEquals(4, adapter.getGroupCount());
        assertEquals(3, adapter.getChildrenCount(1));
        assertEquals("Only happens with cookies disabled.", ((Comment) adapter.getChild(1, 0)).getBody());
        assertEquals("console.log", ((Attachment) adapter.getChild(2, 0)).getName());
        assertEquals("1.5 h", text(adapter.getChildView(3, 0, false, null, mList),
                R.id.expandable_listview_row_ticket_detail_item_time_entry_text_hours));
    }

    @Test
    public void authorAddsAndEditsCommentsButCannotDeleteThem() throws Exception {
        final ExpandableListAdapter adapter = open(101);

        // The third child of the comments group is the add row; tapping it opens a dialog whose
        // view is a bare EditText.
        clickChild(mList, 1, 2);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView()).setText("Deployed to staging.");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The group grows to four and the new comment takes index 2, before the add row, which
        // stays last.
        waitFor("the new comment", () -> adapter.getChildrenCount(1) == 4);
        assertEquals("Deployed to staging.", ((Comment) adapter.getChild(1, 2)).getBody());

        // clickChild returns the list's handled flag, so false shows that a tap on another user's
        // comment triggers no action.
        assertFalse("no actions on others' comments", clickChild(mList, 1, 0));
        clickChild(mList, 1, 1);
        // The action dialog's view is its list of choices; for the comment's author it has just
        // one entry.
        ListView actions = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("only Edit", 1, actions.getCount());
        actions.performItemClick(null, 0, 0);
        // Runs the main looper so the edit dialog opened by the choice exists before it is
        // fetched.
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.dialog_edit_comment_edittext)).setText("Fixed in a1b2c3d4e5.");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checking visibility as well as the body keeps the wait from passing while the list is
        // hidden during the reload.
        waitFor("the edited comment", () -> mList.getVisibility() == View.VISIBLE
                && "Fixed in a1b2c3d4e5.".equals(((Comment) adapter.getChild(1, 1)).getBody()));
        assertEquals("Comment saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projectAdministratorDeletesComments() throws Exception {
        // Same ticket as the author's tests but with the admin's credentials, so the generic
        // intent helper is used, since ticket() always uses the usual user.
        final ExpandableListAdapter adapter = open(intent(TicketDetailActivity.class, 1, "admin", "admin-pass")
                .putExtra("ticket_id", 101).putExtra("project_id", 1));

        clickChild(mList, 1, 0);
        ListView actions = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // An administrator gets two actions; index 1 is followed by a confirmation dialog whose
        // positive button removes the comment.
        assertEquals(2, actions.getCount());
        actions.performItemClick(null, 1, 0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Comments drop from two to one, so the group has two children, and the remaining first
        // comment has id 302.
        waitFor("the comment gone", () -> mList.getVisibility() == View.VISIBLE
                && adapter.getChildrenCount(1) == 2);
        assertEquals(302, ((Comment) adapter.getChild(1, 0)).getId());
    }

    @Test
    public void attachmentIsDownloadedWithTheUsersCredentials() throws Exception {
        open(101);

        // Tapping the first attachment hands a request to the DownloadManager, which Robolectric
        // records without running it.
        clickChild(mList, 2, 0);
        DownloadManager downloads = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("text/plain", request.getMimeType());
        // Replays the recorded URI with exactly the headers the app attached, so the body read
        // back is what the download itself would get with the user's credentials.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        assertEquals("TypeError: form is undefined (login.js:42)\n", read(connection.getInputStream()));
    }

    @Test
    public void imagePickedFromTheGalleryIsUploaded() throws Exception {
        final ExpandableListAdapter adapter = open(101);
        // A seven-byte temp file is the picked image; the uploaded attachment's size is checked
        // against those 7 bytes.
        File image = File.createTempFile("screen", ".png");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        Robolectric.buildContentProvider(MediaProvider.class).create("media").get().mPath = image.getPath();

        // Calls the fragment's menu handler directly with a built item instead of going through
        // the action bar.
        fragment().onOptionsItemSelected(menuItem(R.id.menu_fragment_ticket_detail_upload_file));
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick as if the gallery returned image 7; the screen then reads the _data
        // path from the provider and uploads that file.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Attachments grow from one to two once the upload and the reload have finished.
        waitFor("the uploaded image", () -> mList.getVisibility() == View.VISIBLE
                && adapter.getChildrenCount(2) == 2);

        Attachment attachment = (Attachment) adapter.getChild(2, 1);
        assertEquals(image.getName(), attachment.getName());
        assertEquals("image/png", attachment.getContentType());
        assertEquals(7, attachment.getSize());
        assertEquals("File uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void associatedChangesetLeadsToItsDetail() throws Exception {
        open(101);

        // The associated changesets item starts the list screen with a plain startActivity, not
        // for a result.
        fragment().onOptionsItemSelected(menuItem(R.id.menu_fragment_ticket_detail_associated_changesets));
        Intent changesets = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChangesetsListActivity.class.getName(), changesets.getComponent().getClassName());
        // Building the list from the intent it was started with checks that the ticket and
        // credentials are carried over.
        Activity list = Robolectric.buildActivity(ChangesetsListActivity.class, changesets).setup().get();
        final ListView listView = (ListView) list.findViewById(R.id.fragment_changesets_list_listview);
        waitFor("the changesets", () -> listView.getCount() == 1);
        listView.performItemClick(null, 0, 0);

        // The tap starts the detail screen, and building it from that intent checks the extras the
        // list passes on.
        Activity detail = Robolectric.buildActivity(ChangesetDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final TextView title = (TextView) detail.findViewById(R.id.fragment_changeset_detail_text_title);
        waitFor("the changeset", () -> title.getText().length() > 0);
        assertEquals("a1b2c3d4e5", title.getText().toString());
        assertEquals("Tom T", text(detail.getWindow().getDecorView(), R.id.fragment_changeset_detail_text_author));
        assertEquals("website", text(detail.getWindow().getDecorView(), R.id.fragment_changeset_detail_text_repository));
    }

    @Test
    public void changesetDetailOpensByCommit() throws Exception {
        // Here the changeset is named by its commit and repository instead of by a changeset id.
        Activity detail = Robolectric.buildActivity(ChangesetDetailActivity.class,
                intent(ChangesetDetailActivity.class, USER_ID, USERNAME, PASSWORD).putExtra("commit", "f6e5d4c3b2")
                        .putExtra("repository_id", 1)).setup().get();

        final TextView title = (TextView) detail.findViewById(R.id.fragment_changeset_detail_text_title);
        waitFor("the commit", () -> title.getText().length() > 0);
        assertEquals("f6e5d4c3b2", title.getText().toString());
        assertEquals("Alice Admin", text(detail.getWindow().getDecorView(), R.id.fragment_changeset_detail_text_author));
    }

    @Test
    public void detailsThatFailedToLoadAreRetried() throws Exception {
        // Every request now gets a 503 at once, because serverDown releases the held answers
        // before it starts the outage server.
        serverDown();
        mActivity = Robolectric.buildActivity(TicketDetailActivity.class, ticket(TicketDetailActivity.class, 101, 1))
                .setup().get();
        // Both screens are left on their error layouts, each with a retry button.
        waitForShown("the ticket's error", mActivity.findViewById(R.id.fragment_ticket_detail_layout_error));
        Activity changeset = Robolectric.buildActivity(ChangesetDetailActivity.class,
                intent(ChangesetDetailActivity.class, USER_ID, USERNAME, PASSWORD).putExtra("changeset_id", 2)
                        .putExtra("repository_id", 1)).setup().get();
        waitForShown("the changeset's error", changeset.findViewById(R.id.fragment_changeset_detail_layout_error));
        // Points the proxy back at the stub server and stops the outage server, so the retries
        // below succeed.
        serverUp();

        // The retry reloads the whole ticket; the checks cover the description's milestone and the
        // time entry group.
        mActivity.findViewById(R.id.fragment_ticket_detail_button_error).performClick();
        mList = (ExpandableListView) mActivity.findViewById(R.id.fragment_ticket_detail_listview);
        waitForShown("the ticket", mList);
        ExpandableListAdapter adapter = mList.getExpandableListAdapter();
        assertEquals("Beta launch", text(adapter.getChildView(0, 0, false, null, mList),
                R.id.expandable_listview_row_ticket_detail_item_description_text_milestone));
        assertEquals("1.5 h", text(adapter.getChildView(3, 0, false, null, mList),
                R.id.expandable_listview_row_ticket_detail_item_time_entry_text_hours));

        changeset.findViewById(R.id.fragment_changeset_detail_button_error).performClick();
        final TextView title = (TextView) changeset.findViewById(R.id.fragment_changeset_detail_text_title);
        waitFor("the changeset", () -> title.getText().length() > 0);
        assertEquals("Alice A", text(changeset.getWindow().getDecorView(), R.id.fragment_changeset_detail_text_author));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void restoredTabletChangesetPaneShowsTheTappedChangeset() throws Exception {
        // The sw600dp qualifier gives the list screen its tablet layout, with the changeset detail
        // pane beside the list.
        Intent intent = ticket(ChangesetsListActivity.class, 102, 1);
        ActivityController<ChangesetsListActivity> controller = Robolectric.buildActivity(ChangesetsListActivity.class,
                intent).setup();
        // The pane's title view may not be inflated yet, hence the null check before reading its
        // text.
        waitFor("the changeset", () -> controller.get().findViewById(R.id.fragment_changeset_detail_text_title) != null
                && text(controller.get().getWindow().getDecorView(), R.id.fragment_changeset_detail_text_title).length() > 0);
        Bundle state = new Bundle();
        // Pauses, saves and stops the first instance as a configuration change would; the bundle
        // is then handed to a fresh instance.
        controller.pause().saveInstanceState(state).stop();

        Activity list = Robolectric.buildActivity(ChangesetsListActivity.class, intent).setup(state).get();
        final ListView listView = (ListView) list.findViewById(R.id.fragment_changesets_list_listview);
        waitFor("the changesets", () -> listView.getCount() == 1);
        // Tapping the only changeset must update the restored pane, which shows commit f6e5d4c3b2
        // once its content layout is visible.
        listView.performItemClick(null, 0, 0);
        final View content = list.findViewById(R.id.fragment_changeset_detail_layout_content);
        waitFor("the tapped changeset", () -> content.isShown()
                && "f6e5d4c3b2".equals(text(list.getWindow().getDecorView(), R.id.fragment_changeset_detail_text_title)));
    }

    /**
     * The detail fragment in the activity's frame layout, looked up so its menu handler can be
     * called directly.
     */
    private TicketDetailFragment fragment() {
        return (TicketDetailFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_ticket_detail_framelayout);
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which stops the loop; with a non-empty buffer
        // it never returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The gallery's media store: one row whose _data is the picked file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The path the query returns; until the test sets it, the row holds null.
         */
        String mPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, projection, selection and order: every query yields the same single
         * _data row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {mPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same type, matching the content type the uploaded attachment
            // is checked for.
            return "image/png";
        }

        /**
         * Writes are not supported: insert returns no URI, and delete and update report no rows
         * changed.
         */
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
}
