/*
 * Robolectric tests of MainActivity that cover sign-in through its dialog, the accounts and
 * sections drawer, the action bar's project filter, taps that start other screens with their
 * extras, and the tablet (sw600dp) panes, including their state after saving and restoring. Most
 * tests call start(), which stores an account row before the activity is built so it opens already
 * signed in; the sign-in tests build the activity on an empty users table and fill in the dialog
 * instead. Helpers drive the main looper by hand and hand conditions to the inherited waitFor,
 * since server replies arrive asynchronously. Several tests hold mServer's monitor so that taps or
 * refreshes pile up before any reply comes back. mController and mActivity are shared by all
 * helpers, and restore() replaces both.
 */
package com.lanvono.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lanvono.LanvonoHost;
import com.lanvono.R;
import com.lanvono.contentprovider.LanvonoContentProvider;
import com.lanvono.database.UsersTable;
import com.lanvono.model.Message;
import com.lanvono.view.adapter.DrawerListAdapter;
import com.lanvono.view.adapter.MessageDetailAdapter;
import com.lanvono.view.fragment.MessagesFragment;
import com.lanvono.view.fragment.TicketDetailFragment;
import com.lanvono.view.fragment.TicketsFragment;
import com.lanvono.view.widget.ThreePaneLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LanvonoHost {

    /**
     * Kept beside mActivity so restore() and the lifecycle calls in the tests drive the same
     * instance; restore() and recreate() swap in a new activity, so mActivity must be read again
     * after each.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /** The usual test user's account, stored as the sign-in stores it, and the program started on it. */
    private void start() {
        // The row goes in before buildActivity(...).setup(), so the activity already finds this
        // account while it is created and the callers never see the sign-in dialog.
        ContentValues values = new ContentValues();
        values.put(UsersTable.ID, USER_ID);
        values.put(UsersTable.USERNAME, USERNAME);
        values.put(UsersTable.PASSWORD, PASSWORD);
        values.put(UsersTable.SUBDOMAIN, SUBDOMAIN);
        values.put(UsersTable.SSL, 0);
        values.put(UsersTable.IS_ADMINISTRATOR, 0);
        mApplication.getContentResolver().insert(LanvonoContentProvider.CONTENT_URI_USERS, values);
        // setup() runs the whole start-up lifecycle through resume, so the activity is visible and
        // has begun loading when start() returns.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    /** The screen saved and built again from its state, as after the process was killed. */
    private void restore() {
        Bundle state = new Bundle();
        // Pause, save, then stop, in the order Android uses before a process is killed. Only what
        // lands in the Bundle survives, because a fresh controller builds a new activity from it
        // rather than reusing the old one.
        mController.pause().saveInstanceState(state).stop();
        // setup(state) hands the Bundle to onCreate and onRestoreInstanceState of the new
        // instance.
        mController = Robolectric.buildActivity(MainActivity.class).setup(state);
        mActivity = mController.get();
    }

    /** Picks a project in the action bar, as a tap does. */
    private void chooseProject(int position) {
        // Positions follow the list-navigation items: 0 all projects, 1 Website, 2 Mobile App, as
        // the tests note. Idling 100 ms runs callbacks posted with a short delay after the
        // selection.
        mActivity.getSupportActionBar().setSelectedNavigationItem(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment section() {
        // Whatever fragment sits in the content frame now; a section switch replaces it, so
        // callers read it again each time.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.activity_main_framelayout_content);
    }

    private ListView list(int id) {
        // Looked up afresh on every call because a section change or restore replaces the views;
        // it is null while the current section has no such list.
        return (ListView) mActivity.findViewById(id);
    }

    private void waitForCount(String what, int id, int count) throws Exception {
        // The null test comes first so the condition is just false, not a NullPointerException,
        // until the section's view exists; the count must match exactly.
        waitFor(what, () -> list(id) != null && list(id).getCount() == count);
    }

    private static void click(AbsListView list, int position) {
        // performItemClick with a null view but the adapter's real id reaches the list's
        // OnItemClickListener as a tap would; idling afterwards runs whatever the listener posted.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen draw for a while, as animations need. */
    private void frames() {
        // Ten rounds of 100 ms, one second of looper time in all, each followed by drawing the
        // decor view into a 1×1 bitmap so draw-driven animations such as the drawer's slide move
        // forward.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            mActivity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private static void signIn(String subdomain, String username, String password) {
        // Relies on the newest dialog being the sign-in dialog, shown either at start-up or by the
        // add-account action.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_sign_in_edittext_subdomain)).setText(subdomain);
        ((EditText) dialog.findViewById(R.id.dialog_sign_in_edittext_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.dialog_sign_in_edittext_password)).setText(password);
        // Submitting only starts the request; callers wait for its outcome.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String sectionUsername() {
        // The section's "username" argument tells which account it shows, which is how the account
        // tests see a switch.
        return section().getArguments().getString("username");
    }

    private boolean sectionFlag(String name) throws Exception {
        // getDeclaredField finds only fields declared on the section's own class, not inherited
        // ones, and throws NoSuchFieldException for any other name.
        Field field = section().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(section());
    }

    @Test
    public void signsInTheFirstAccountAndShowsTheActivityStream() throws Exception {
        // Built without start(), so the users table is empty and the activity asks to sign in.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(SUBDOMAIN, USERNAME, PASSWORD);
        waitForCount("the activity stream", R.id.fragment_events_list_listview, 9);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Exactly one row must exist, and its first name "Tom" was never typed into the dialog, so
        // it came from what the server returned during sign-in.
        Cursor cursor = mApplication.getContentResolver().query(LanvonoContentProvider.CONTENT_URI_USERS,
                new String[]{UsersTable.ID, UsersTable.USERNAME, UsersTable.FIRST_NAME, UsersTable.IS_ADMINISTRATOR},
                null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(USER_ID, cursor.getInt(0));
        assertEquals(USERNAME, cursor.getString(1));
        assertEquals("Tom", cursor.getString(2));
        assertEquals(0, cursor.getInt(3));
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void aRefusedOrFailedSignInSaysWhyAndStaysOpen() throws Exception {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same dialog is used twice: a wrong password, then a subdomain that does not resolve,
        // each expecting its own toast.
        signIn(SUBDOMAIN, USERNAME, "wrong");
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unauthorized - check your username and password", ShadowToast.getTextOfLatestToast());

        // Cleared so the second waitFor cannot pass on the first toast's text.
        ShadowToast.reset();
        signIn("nowhere", USERNAME, PASSWORD);
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection error - please try again later", ShadowToast.getTextOfLatestToast());

        // After both failures the dialog is still showing and no account row was stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Cursor cursor = mApplication.getContentResolver().query(LanvonoContentProvider.CONTENT_URI_USERS,
                null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void accountsAreAddedSwitchedAndRemoved() throws Exception {
        start();
        // With one account the drawer holds six rows: ACCOUNTS, tester, SECTIONS, Activity,
        // Messages, Tickets. A second account makes seven; removing both leaves five.
        ListView drawer = list(R.id.activity_main_listview_drawer);

        // ADD ACCOUNT, a row of the paid build
        mActivity.onItemClick(drawer, null, 2, DrawerListAdapter.ITEM_ID_ADD_USER);
        signIn(SUBDOMAIN, "admin", "admin-pass");
        // Both must hold: the second account's row is listed and the section has switched to it.
        waitFor("the second account's section", () -> drawer.getCount() == 7 && "admin".equals(sectionUsername()));

        // The drawer lists the accounts by id: 1 (admin), then 2 (tester)
        assertEquals(USER_ID, drawer.getAdapter().getItemId(2));
        click(drawer, 2);
        waitFor("the first account's section", () -> USERNAME.equals(sectionUsername()));

        // Removing the current account makes the other current, removing the last asks to sign in
        drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.listview_row_drawer_user_image_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, drawer.getCount());
        waitFor("the other account's section", () -> "admin".equals(sectionUsername()));

        // Position 1 is now the only account left; removing it leaves five rows and brings back
        // the sign-in dialog, known by its button text.
        drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.listview_row_drawer_user_image_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, drawer.getCount());
        assertEquals("Sign in", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .getText().toString());
    }

    @Test
    public void theDrawerMovesBetweenSectionsAndBackClosesItFirst() throws Exception {
        start();
        ListView drawer = list(R.id.activity_main_listview_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) mActivity.findViewById(R.id.activity_main_drawerlayout);

        // ACCOUNTS, tester, SECTIONS, Activity, Messages, Tickets
        click(drawer, 4);
        waitForCount("the messages", R.id.fragment_messages_list_listview, 2);
        assertTrue(section() instanceof MessagesFragment);

        click(drawer, 5);
        waitForCount("the ticket reports", R.id.fragment_ticket_reports_list_listview, 4);
        assertTrue(section() instanceof TicketsFragment);

        // With the drawer opened and animated, the first back press only closes it; the second
        // finishes the activity.
        drawerLayout.openDrawer(drawer);
        frames();
        mActivity.onBackPressed();
        frames();
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void theProjectFilterReloadsTheSection() throws Exception {
        start();
        // The section is chosen through showSection rather than the drawer.
        mActivity.showSection(MainActivity.SECTION_MESSAGES);
        waitForCount("the messages", R.id.fragment_messages_list_listview, 2);
        // Three navigation items mean the project list has loaded; choosing position 2 before then
        // would name an item that does not exist yet.
        waitFor("the projects", () -> mActivity.getSupportActionBar().getNavigationItemCount() == 3);

        // All projects, Website, Mobile App
        mActivity.getSupportActionBar().setSelectedNavigationItem(2);
        waitForCount("the Mobile App messages", R.id.fragment_messages_list_listview, 1);
        assertEquals(202, list(R.id.fragment_messages_list_listview).getAdapter().getItemId(0));
    }

    @Test
    public void addingFollowsTheInvolvementInTheProject() throws Exception {
        // Signed in through the dialog, then the looper is drained after the projects load, so the
        // section has decided what it may add before its flags are read.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(SUBDOMAIN, USERNAME, PASSWORD);
        waitFor("the projects", () -> mActivity.getSupportActionBar().getNavigationItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();

        // The tester is no account administrator, but the section shown may add in some project
        assertTrue(sectionFlag("canAddMessage"));
        assertTrue(sectionFlag("canAddTicket"));

        // The tester manages the Website's tickets and reads the Mobile App's; messages both
        assertTrue(mActivity.canAdd(1, false));
        assertFalse(mActivity.canAdd(2, false));
        assertTrue(mActivity.canAdd(2, true));
        assertTrue(mActivity.canAdd(-1, false));
    }

    @Test
    public void refreshFetchesNewEvents() throws Exception {
        start();
        waitForCount("the activity stream", R.id.fragment_events_list_listview, 9);
        // A message is posted on project 1 straight to the server, as another client would, so the
        // server holds an event the activity has not fetched; refresh must take the stream from 9
        // rows to 10.
        StubHttp.fetch("POST", StubHttp.API + "projects/1/messages", StubHttp.basic(USERNAME, PASSWORD),
                "{\"message\":{\"title\":\"Standup moved\",\"body\":\"To ten.\"}}");

        // clickMenuItem returns whether the activity handled the item.
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.menu_activity_main_refresh));
        waitForCount("the new event", R.id.fragment_events_list_listview, 10);
    }

    @Test
    public void refreshPressedTwiceAtOnceKeepsTheMessages() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MESSAGES);
        waitForCount("the messages", R.id.fragment_messages_list_listview, 2);
        StubHttp.fetch("POST", StubHttp.API + "projects/1/messages", StubHttp.basic(USERNAME, PASSWORD),
                "{\"message\":{\"title\":\"Standup moved\",\"body\":\"To ten.\"}}");

        // Both refreshes are asked before the stub answers (a slow network): they share its one reply
        synchronized (mServer) {
            shadowOf(mActivity).clickMenuItem(R.id.menu_activity_main_refresh);
            shadowOf(mActivity).clickMenuItem(R.id.menu_activity_main_refresh);
            Thread.sleep(300);
        }
        waitForCount("the new message", R.id.fragment_messages_list_listview, 3);
    }

    @Test
    public void theActivityStreamOpensItsItems() throws Exception {
        start();
        waitForCount("the activity stream", R.id.fragment_events_list_listview, 9);
        ListView events = list(R.id.fragment_events_list_listview);

        // A comment opens its ticket
        click(events, 0);
        // getNextStartedActivity removes and returns the next started intent, or null when none
        // was started.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TicketDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("ticket_id", 0));
        assertEquals(USERNAME, intent.getStringExtra("username"));

        // Pages and changesets open in the paid build only
        click(events, 1);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // Row 3 is a message event on message 202 of project 2.
        click(events, 3);
        intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(202, intent.getIntExtra("message_id", 0));
        assertEquals(2, intent.getIntExtra("project_id", 0));
    }

    @Test
    public void theMessagesListOpensAMessage() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MESSAGES);
        waitForCount("the messages", R.id.fragment_messages_list_listview, 2);

        // The first message is 201 of project 1.
        click(list(R.id.fragment_messages_list_listview), 0);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(201, intent.getIntExtra("message_id", 0));
        assertEquals(1, intent.getIntExtra("project_id", 0));
    }

    @Test
    public void aTicketReportOpensItsTickets() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_TICKETS);
        waitForCount("the ticket reports", R.id.fragment_ticket_reports_list_listview, 4);

        // The report's name goes along as "title", next to its id.
        click(list(R.id.fragment_ticket_reports_list_listview), 0);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TicketsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("report_id", 0));
        assertEquals("Open tickets by status", intent.getStringExtra("title"));
    }

    @Test
    public void aMilestoneOpensItsTickets() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MILESTONES);
        waitForCount("the milestones", R.id.fragment_milestones_list_listview, 3);

        // The third milestone, id 3 "MVP", belongs to project 2.
        click(list(R.id.fragment_milestones_list_listview), 2);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TicketsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("milestone_id", 0));
        assertEquals(2, intent.getIntExtra("project_id", 0));
        assertEquals("MVP", intent.getStringExtra("title"));
    }

    @Test
    public void aNotebookOpensItsPages() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_NOTEBOOKS);
        waitForCount("the notebooks", R.id.fragment_notebooks_list_listview, 2);

        // The first notebook is id 1, "Developer wiki".
        click(list(R.id.fragment_notebooks_list_listview), 0);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PagesListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("notebook_id", 0));
        assertEquals("Developer wiki", intent.getStringExtra("title"));
    }

    @Test
    public void aPersonIsEmailed() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_PEOPLE);
        waitFor("the people", () -> mActivity.findViewById(R.id.fragment_people_gridview) != null
                && ((AbsListView) mActivity.findViewById(R.id.fragment_people_gridview)).getCount() == 3);

        // The grid is an AbsListView, so click() works on it too. Row 2 is the person whose
        // address is checked; the started intent is a chooser carrying the ACTION_SEND intent in
        // EXTRA_INTENT, with exactly one address.
        click((AbsListView) mActivity.findViewById(R.id.fragment_people_gridview), 2);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"carol@acme.test"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Clicks a row of a tickets list, as a tap does. */
    private void clickTicket(int position) {
        // StickyListHeadersListView wraps a plain ListView, and click() needs that AbsListView.
        ListView tickets = ((StickyListHeadersListView) mActivity.findViewById(R.id.fragment_tickets_list_listview)).getWrappedList();
        click(tickets, position);
        // The extra 200 ms lets delayed pane changes after the tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private int ticketCount() {
        StickyListHeadersListView tickets = (StickyListHeadersListView) mActivity.findViewById(R.id.fragment_tickets_list_listview);
        // Gives 0 while the list view is absent, so a count of 0 also holds when the list is gone
        // entirely.
        return tickets == null ? 0 : tickets.getCount();
    }

    /**
     * The sw600dp qualifier sets the smallest width to 600dp, which picks the tablet layouts with
     * three panes.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsTicketsTakeThreePanesAndBackShowsTheListsAgain() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_TICKETS);
        // The first report opens by itself on tablets: Open tickets by status
        waitFor("the report's tickets", () -> ticketCount() == 3);
        ThreePaneLayout panes = (ThreePaneLayout) mActivity.findViewById(R.id.fragment_tickets_three_pane_layout);

        // A tapped ticket opens in the right pane, the left pane is hidden, and the action bar
        // swaps project navigation for the report's title; back must undo all three without
        // finishing.
        clickTicket(0);
        assertTrue(section().getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_right) instanceof TicketDetailFragment);
        assertEquals(View.GONE, panes.getChildAt(0).getVisibility());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, mActivity.getSupportActionBar().getNavigationMode());
        assertEquals("Open tickets by status", mActivity.getSupportActionBar().getTitle());

        mActivity.onBackPressed();
        assertEquals(View.VISIBLE, panes.getChildAt(0).getVisibility());
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, mActivity.getSupportActionBar().getNavigationMode());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsAnEditedTicketReloadsItsMilestonesTickets() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MILESTONES);
        // The first milestone opens by itself on tablets: Beta launch, ticket 101 of the Website
        waitFor("the milestone's tickets", () -> ticketCount() == 1);
        clickTicket(0);

        // The detail pane starts the edit from the activity; its result goes on to the section
        Fragment detail = section().getChildFragmentManager().findFragmentById(R.id.fragment_milestones_framelayout_right);
        ((TicketDetailFragment) detail).onOptionsItemSelected(new ActionMenuItem(mActivity, 0, R.id.menu_fragment_ticket_detail_edit, 0, 0, null));
        // The edit screen is started for a result from the activity, not the fragment.
        Intent edit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Feeding RESULT_OK back must clear the milestone's tickets at once, then reload them to
        // one row.
        shadowOf(mActivity).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(0, ticketCount());
        waitFor("the milestone's tickets again", () -> ticketCount() == 1);
    }

    /** Opens a ticket of the section's middle pane in its right pane, then restores the screen as after process death. */
    private void openTicketAndRestore(int section, int tickets, int right) throws Exception {
        // section is a section constant, tickets the row count its first list item shows, and
        // right the id of its right-pane frame.
        mActivity.showSection(section);
        waitFor("the tickets", () -> ticketCount() == tickets);
        clickTicket(0);
        waitFor("the ticket", () -> mActivity.findViewById(R.id.fragment_ticket_detail_listview).isShown());
        restore();

        // The list opens its first item again by itself; then a tap reaches the restored detail pane
        waitFor("the tickets again", () -> ticketCount() == tickets);
        // The last row, so with one ticket this taps the same row as before and with three it taps
        // row 2.
        clickTicket(tickets - 1);
        // Read again from the restored activity's section, since restore() replaced the fragments.
        TicketDetailFragment detail = (TicketDetailFragment) section().getChildFragmentManager().findFragmentById(right);
        waitFor("the tapped ticket", () -> detail.getView().findViewById(R.id.fragment_ticket_detail_listview).isShown());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsRestoredSectionsTakeBackTheirPanes() throws Exception {
        start();
        // Both sections run on one activity, the second after the first's restore.
        openTicketAndRestore(MainActivity.SECTION_MILESTONES, 1, R.id.fragment_milestones_framelayout_right);
        openTicketAndRestore(MainActivity.SECTION_TICKETS, 3, R.id.fragment_tickets_framelayout_right);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsAMilestoneAndATicketTappedTwiceAtOnceKeepTheirContent() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MILESTONES);
        waitFor("the milestone's tickets", () -> ticketCount() == 1);

        // Each second tap comes before the stub answers the first (a slow network): both share its reply
        synchronized (mServer) {
            click(list(R.id.fragment_milestones_list_listview), 0);
            click(list(R.id.fragment_milestones_list_listview), 0);
            Thread.sleep(300);
        }
        // Right after the taps the tickets list is empty until a reply arrives.
        assertEquals(0, ticketCount());
        waitFor("the milestone's tickets again", () -> ticketCount() == 1);

        synchronized (mServer) {
            clickTicket(0);
            clickTicket(0);
            Thread.sleep(300);
        }
        // The two ticket taps also wait together; the detail must show each part once, with 4
        // groups and 3 children in group 1, not doubled by the second reply.
        ExpandableListView detail = (ExpandableListView) mActivity.findViewById(R.id.fragment_ticket_detail_listview);
        waitFor("the ticket", () -> detail.getVisibility() == View.VISIBLE);
        // The second tap's time entries come in after the detail is shown.
        Thread.sleep(300);   // the second tap's time entries
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, detail.getExpandableListAdapter().getGroupCount());
        assertEquals(3, detail.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsAnotherProjectShowsItsOwnMessage() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MESSAGES);
        waitFor("the projects", () -> mActivity.getSupportActionBar().getNavigationItemCount() == 3);
        // The first message opens by itself on tablets
        waitFor("the message", () -> section().getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_right) != null);
        // Kept to check by identity that choosing another project put a new fragment in the right
        // pane.
        Fragment first = section().getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_right);

        mActivity.getSupportActionBar().setSelectedNavigationItem(2);
        waitForCount("the Mobile App messages", R.id.fragment_messages_list_listview, 1);
        waitFor("its message", () -> section().getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_right) != null);
        Fragment detail = section().getChildFragmentManager().findFragmentById(R.id.fragment_messages_framelayout_right);
        // The detail must be a new fragment showing 202, the Mobile App's message.
        assertTrue(detail != first);
        assertEquals(202, detail.getArguments().getInt("message_id"));
    }

    @Test
    public void aProjectChosenJustBeforeLeavingShowsItsMessagesOnReturn() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MESSAGES);
        waitForCount("the messages", R.id.fragment_messages_list_listview, 2);
        waitFor("the projects", () -> mActivity.getSupportActionBar().getNavigationItemCount() == 3);

        // The stand-in answers nothing while it is held: the Mobile App's messages are pending as the screen is left
        synchronized (mServer) {
            // The Mobile App is chosen while mServer is held, then the activity is paused,
            // stopped, restarted and resumed with the request still pending; on return its one
            // message 202 must be shown.
            chooseProject(2);
            Thread.sleep(300);
            mController.pause().stop().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        }
        waitForCount("the Mobile App messages", R.id.fragment_messages_list_listview, 1);
        assertEquals(202, list(R.id.fragment_messages_list_listview).getAdapter().getItemId(0));
    }

    @Test
    public void anotherProjectChosenWhileTheFirstLoadsShowsOnlyItsNotebooks() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_NOTEBOOKS);
        waitForCount("the notebooks", R.id.fragment_notebooks_list_listview, 2);
        waitFor("the projects", () -> mActivity.getSupportActionBar().getNavigationItemCount() == 3);

        // The stand-in holds the Website's notebooks until the Mobile App is chosen; then both answers come
        synchronized (mServer) {
            // The Website is chosen and then, before its reply, the Mobile App.
            chooseProject(1);
            Thread.sleep(300);
            chooseProject(2);
        }
        Thread.sleep(300);
        ListView notebooks = list(R.id.fragment_notebooks_list_listview);
        // runOneTask runs one queued task at a time, so every step is checked: the list is either
        // empty or starts with notebook 2, never showing the Website's notebooks.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {   // each answer in turn
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(notebooks.getCount() == 0 || notebooks.getAdapter().getItemId(0) == 2);
        }
        waitForCount("the Mobile App notebook", R.id.fragment_notebooks_list_listview, 1);
        assertEquals(2, notebooks.getAdapter().getItemId(0));
    }

    private String messageTitle() {
        // The null checks give null while no detail pane exists, so waitFor conditions stay false
        // instead of throwing.
        ExpandableListView detail = (ExpandableListView) mActivity.findViewById(R.id.fragment_message_detail_listview);
        Message message = detail == null ? null : (Message) detail.getExpandableListAdapter()
                .getChild(MessageDetailAdapter.CATEGORY_DESCRIPTION, 0);
        return message == null ? null : message.getTitle();
    }

    private String pageTitle() {
        TextView title = (TextView) mActivity.findViewById(R.id.fragment_page_detail_text_title);
        return title == null ? null : title.getText().toString();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsARefreshWithFewerMessagesOpensTheFirst() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MESSAGES);
        // "Release planning" is the first message, opened by itself on tablets.
        waitFor("the first message", () -> "Release planning".equals(messageTitle()));
        click(list(R.id.fragment_messages_list_listview), 1);

        // The second message is deleted elsewhere
        StubHttp.fetch("DELETE", StubHttp.API + "projects/2/messages/202", StubHttp.basic(USERNAME, PASSWORD), null);
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.menu_activity_main_refresh));
        waitForCount("the one message", R.id.fragment_messages_list_listview, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(R.id.fragment_messages_list_listview).getCheckedItemPosition());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsARestoredMessagesSectionOpensMessagesInItsPane() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_MESSAGES);
        waitFor("the first message", () -> "Release planning".equals(messageTitle()));

        // The restored list opens its first message by itself, then a tap the second
        restore();
        waitForCount("the messages", R.id.fragment_messages_list_listview, 2);
        shadowOf(Looper.getMainLooper()).idle();
        click(list(R.id.fragment_messages_list_listview), 1);
        waitFor("the second message", () -> "Welcome to the mobile project".equals(messageTitle()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsNotebooksPanesShowTheirPageAfterTurningAndRestoring() throws Exception {
        start();
        mActivity.showSection(MainActivity.SECTION_NOTEBOOKS);
        // The first notebook opens by itself on tablets
        waitForCount("its pages", android.R.id.list, 2);
        click(list(android.R.id.list), 0);
        waitFor("the page", () -> "Setup guide".equals(pageTitle()));

        // Turned: the kept page shows in its new views
        mController.recreate();
        mActivity = mController.get();
        assertEquals("Setup guide", pageTitle());

        // Restored: the list opens its first notebook by itself again, then a tap another page
        restore();
        waitForCount("the notebooks", R.id.fragment_notebooks_list_listview, 2);
        shadowOf(Looper.getMainLooper()).idle();
        waitForCount("its pages", android.R.id.list, 2);
        click(list(android.R.id.list), 1);
        waitFor("the other page", () -> "Coding style".equals(pageTitle()));
    }
}
