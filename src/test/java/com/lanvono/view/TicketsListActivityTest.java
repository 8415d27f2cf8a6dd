/*
 * Robolectric tests of the ticket list screen. They cover a report's grouped tickets, a ticket's
 * associated tickets, and the tablet layout with a detail pane beside the list. open builds the
 * activity, optionally from saved state, and waits until the sticky-header list holds the expected
 * count; title and header then read rows through its adapter. Detail and edit screens are started
 * for a result, and the tests deliver RESULT_OK back with receiveResult to check that the list
 * clears and reloads. The slow-network helpers from TicketScreensHost hold a request while the
 * activity restarts, to check that a failure arriving then still reaches the error view.
 */
package com.lanvono.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvono.R;
import com.lanvono.model.Ticket;
import com.lanvono.view.activity.EditTicketActivity;
import com.lanvono.view.activity.TicketDetailActivity;
import com.lanvono.view.activity.TicketsListActivity;
import com.lanvono.view.fragment.TicketDetailFragment;
import com.lanvono.view.fragment.TicketReportsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class TicketsListActivityTest extends TicketScreensHost {

    private TicketsListActivity mActivity;
    private StickyListHeadersListView mList;

    /**
     * Opens without saved state.
     */
    private ActivityController<TicketsListActivity> open(Intent intent, final int count) throws Exception {
        return open(intent, count, null);
    }

    /**
     * With a count of 0 the wait holds at once, so open returns without waiting for any load to
     * finish.
     */
    private ActivityController<TicketsListActivity> open(Intent intent, final int count, Bundle state) throws Exception {
        ActivityController<TicketsListActivity> controller = Robolectric.buildActivity(TicketsListActivity.class, intent);
        mActivity = (state == null ? controller.setup() : controller.setup(state)).get();
        mList = (StickyListHeadersListView) mActivity.findViewById(R.id.fragment_tickets_list_listview);
        waitFor(count + " tickets", () -> mList.getCount() == count);
        return controller;
    }

    private String title(int position) {
        return ((Ticket) mList.getAdapter().getItem(position)).getTitle();
    }

    /**
     * Builds the header for a row position with no convertView and reads its text; the
     * sticky-header adapter type is needed for getHeaderView.
     */
    private String header(int position) {
        StickyListHeadersAdapter adapter = mList.getAdapter();
        return ((TextView) adapter.getHeaderView(position, null, mList)).getText().toString();
    }

    @Test
    public void reportOpensItsTicketsByGroup() throws Exception {
        // A bare Sherlock activity hosts the reports fragment on its own, added to the content
        // view below.
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        TicketReportsListFragment reports = TicketReportsListFragment.newInstance(1, USER_ID, USERNAME, PASSWORD,
                SUBDOMAIN, false);
        // Arrays let the anonymous listener record the clicked report's id and title and count the
        // finished loads.
        final Object[] clicked = new Object[2];
        final int[] loads = new int[1];
        reports.setOnReportsListFragmentListener(new TicketReportsListFragment.OnReportsListFragmentListener() {
            @Override
            public void onReportClick(int id, String title) {
                clicked[0] = id;
                clicked[1] = title;
            }

            @Override
            public void onLoadFinished() {
                loads[0]++;
            }
        });
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reports).commit();
        // Runs the main looper so the commit executes and the fragment has a view to look up.
        idle();
        final ListView reportsList = (ListView) reports.getView().findViewById(R.id.fragment_ticket_reports_list_listview);
        waitFor("the project's reports", () -> reportsList.getCount() == 3);

        // Two refreshes asked before the stub answers (a slow network) share its one reply
        synchronized (mServer) {
            reports.refreshData();
            reports.refreshData();
            Thread.sleep(300);
        }
        // One load for the first fetch plus one per refresh makes three, and the number of reports
        // stays three.
        waitFor("the reports refreshed", () -> loads[0] == 3);
        assertEquals(3, reportsList.getCount());
        // Position 1 is the report whose id and title are passed on to the list screen below.
        reportsList.performItemClick(null, 1, 0);
        assertEquals("Website tickets by milestone", clicked[1]);

        open(intent(TicketsListActivity.class, USER_ID, USERNAME, PASSWORD).putExtra("report_id", (Integer) clicked[0])
                .putExtra("project_id", 1).putExtra("title", (String) clicked[1]), 3);
        assertEquals("Website tickets by milestone", mActivity.getSupportActionBar().getTitle());
        // Headers are the milestone names; the third ticket sits under a generic Tickets header
        // whose id is -1.
        assertEquals("Beta launch", header(0));
        assertEquals("Login fails on Firefox", title(0));
        assertEquals("Version 1.0", header(1));
        assertEquals("Tickets", header(2));
        assertEquals(-1, mList.getAdapter().getHeaderId(2));
        assertEquals("Drop old browser support", title(2));

        // Clicks go to the ListView that the sticky-header view wraps; position 0 is ticket 101,
        // and its detail is started for a result.
        mList.getWrappedList().performItemClick(null, 0, 0);
        Intent detail = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("ticket_id", -1));
    }

    @Test
    public void associatedTicketsReloadWhenTheirDetailReturns() throws Exception {
        // ticket() with the list screen shows the two tickets associated with ticket 101.
        open(ticket(TicketsListActivity.class, 101, 1), 2);
        assertEquals("Footer links broken", title(0));
        assertEquals("Drop old browser support", title(1));

        mList.getWrappedList().performItemClick(null, 0, 0);
        Intent detail = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(102, detail.getIntExtra("ticket_id", -1));
        // RESULT_OK from the detail clears the list at once, which the next assertion checks
        // before the reload fills it again.
        shadowOf(mActivity).receiveResult(detail, Activity.RESULT_OK, null);
        assertEquals("reloading", 0, mList.getCount());
        waitFor("the tickets again", () -> mList.getCount() == 2);
    }

    @Test
    public void associatedTicketsThatFailedToLoadWhileTheScreenRestartedAreRetried() throws Exception {
        serverSlowlyDown();
        ActivityController<TicketsListActivity> controller = open(ticket(TicketsListActivity.class, 101, 1), 0);
        // Waits until the list's request is held by the outage server, then restarts the activity
        // before the request is answered.
        waitForHeldRequest();
        controller.pause().stop().restart().resume();
        // The held 503 arrives after the restart and must still show the error view.
        release();
        waitForShown("the error", mActivity.findViewById(R.id.fragment_tickets_list_layout_error));
        serverUp();
        // The retry button reloads against the stub, which returns the two associated tickets.
        mActivity.findViewById(R.id.fragment_tickets_list_button_error).performClick();
        waitFor("the tickets", () -> mList.getCount() == 2);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void ticketEditedInTheTabletDetailPaneRefreshesTheList() throws Exception {
        open(ticket(TicketsListActivity.class, 101, 1), 2);
        // On a tablet the first ticket opens in the detail pane without a tap.
        final View detailList = mActivity.findViewById(R.id.fragment_ticket_detail_listview);
        waitForShown("the first ticket's detail", detailList);
        // The detail fragment is a child of the list fragment, in its right-hand frame.
        TicketDetailFragment detail = (TicketDetailFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_tickets_list_framelayout).getChildFragmentManager()
                .findFragmentById(R.id.fragment_associated_tickets_framelayout_right);

        detail.onOptionsItemSelected(menuItem(R.id.menu_fragment_ticket_detail_edit));
        Intent edit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // The edit intent is built into a real editor, which loads the ticket, saves the new
        // summary and finishes.
        final EditTicketActivity editor = Robolectric.buildActivity(EditTicketActivity.class, edit).setup().get();
        final EditText summary = (EditText) editor.findViewById(R.id.activity_edit_ticket_edit_title);
        waitFor("the form", () -> summary.getText().length() > 0);
        summary.setText("Footer links broken on mobile");
        editor.findViewById(R.id.actionbar_done).performClick();
        waitFor("the ticket saved", () -> editor.isFinishing());
        // Telling the list activity that the edit succeeded must reload both the list and the pane
        // with the new title.
        shadowOf(mActivity).receiveResult(edit, Activity.RESULT_OK, null);

        waitFor("the list reloaded", () -> mList.getCount() == 2);
        assertEquals("Footer links broken on mobile", title(0));
        waitFor("the detail refreshed", () -> "Footer links broken on mobile".equals(((Ticket) ((ExpandableListView)
                detailList).getExpandableListAdapter().getChild(0, 0)).getTitle()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void restoredTabletDetailPaneOpensTicketsAndPassesOnTheirEdit() throws Exception {
        Intent intent = ticket(TicketsListActivity.class, 101, 1);
        ActivityController<TicketsListActivity> controller = open(intent, 2);
        waitForShown("the first ticket's detail", mActivity.findViewById(R.id.fragment_ticket_detail_listview));
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();

        // The restored list opens its first ticket by itself, in the restored detail pane
        open(intent, 2, state);
        final ExpandableListView detailList = (ExpandableListView) mActivity.findViewById(R.id.fragment_ticket_detail_listview);
        // Position 1 is ticket 103; the pane has switched once its list is shown and the
        // description row's ticket id matches.
        mList.getWrappedList().performItemClick(null, 1, 0);
        waitFor("the second ticket", () -> detailList.isShown()
                && ((Ticket) detailList.getExpandableListAdapter().getChild(0, 0)).getId() == 103);

        TicketDetailFragment detail = (TicketDetailFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_tickets_list_framelayout).getChildFragmentManager()
                .findFragmentById(R.id.fragment_associated_tickets_framelayout_right);
        detail.onOptionsItemSelected(menuItem(R.id.menu_fragment_ticket_detail_edit));
        Intent edit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // The result is delivered without opening the editor; the restored screen must still pass
        // it on and clear the list at once.
        shadowOf(mActivity).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("reloading", 0, mList.getCount());
        waitFor("the tickets again", () -> mList.getCount() == 2);
    }
}
