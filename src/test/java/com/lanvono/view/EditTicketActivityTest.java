package com.lanvono.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.lanvono.R;
import com.lanvono.model.Ticket;
import com.lanvono.view.activity.EditTicketActivity;
import com.lanvono.view.activity.TicketDetailActivity;
import com.lanvono.view.fragment.TicketDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTicketActivityTest extends TicketScreensHost {

    private EditTicketActivity mEditor;

    /** Opens the form and waits until the project's choices are filled in. */
    private void openEditor(Intent intent) throws Exception {
        mEditor = Robolectric.buildActivity(EditTicketActivity.class, intent).setup().get();
        // Both conditions must hold: the form is visible, and the milestone spinner has the 3
        // entries it shows for project 1.
        waitFor("the form", () -> mEditor.findViewById(R.id.activity_edit_ticket_scrollview).getVisibility()
                == View.VISIBLE && spinner(R.id.activity_edit_ticket_spinner_milestone).getAdapter().getCount() == 3);
        idle();
    }

    private Spinner spinner(int id) {
        return (Spinner) mEditor.findViewById(id);
    }

    private void save() throws Exception {
        mEditor.findViewById(R.id.actionbar_done).performClick();
        // isFinishing turns true only once the activity has called finish after saving.
        waitFor("the ticket saved", () -> mEditor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mEditor).getResultCode());
    }

    private static TicketDetailFragment fragment(Activity detail) {
        return (TicketDetailFragment) ((TicketDetailActivity) detail).getSupportFragmentManager()
                .findFragmentById(R.id.activity_ticket_detail_framelayout);
    }

    private static void waitForTicket(Activity detail) throws Exception {
        waitForShown("the ticket", detail.findViewById(R.id.fragment_ticket_detail_listview));
    }

    @Test
    public void newTicketSendsNonePriorityStatusAndNoDueDate() throws Exception {
        openEditor(intent(EditTicketActivity.class, USER_ID, USERNAME, PASSWORD).putExtra("project_id", 1));

        ((EditText) mEditor.findViewById(R.id.activity_edit_ticket_edit_title)).setText("Search is slow");
        // Positions count from the top of each spinner: component 2 sends component id 2, priority
        // 0 sends priority 5, and status 4 sends "accepted", as checked below.
        spinner(R.id.activity_edit_ticket_spinner_component).setSelection(2);
        spinner(R.id.activity_edit_ticket_spinner_priority).setSelection(0);
        spinner(R.id.activity_edit_ticket_spinner_status).setSelection(4);
        ((CheckBox) mEditor.findViewById(R.id.activity_edit_ticket_checkbox_no_date)).setChecked(true);
        save();

        assertEquals("Ticket created", ShadowToast.getTextOfLatestToast());
        // The new ticket is read back as ticket 105 of project 1.
        Ticket created = readTicket(105, 1);
        assertEquals("Search is slow", created.getTitle());
        // No milestone was chosen, so 0 is stored; the no-date checkbox leaves the due date as the
        // string "null".
        assertEquals(0, created.getMilestoneId());
        assertEquals(2, created.getComponentId());
        assertEquals(5, created.getPriority());
        assertEquals("accepted", created.getStatus());
        assertEquals("null", created.getDueOn());
    }

    @Test
    public void editFromTheDetailKeepsTheOtherFields() throws Exception {
        Activity detail = Robolectric.buildActivity(TicketDetailActivity.class,
                ticket(TicketDetailActivity.class, 101, 1)).setup().get();
        waitForTicket(detail);

        // Calls the fragment's menu handler directly with the edit item; the intent it starts is
        // then handed to openEditor.
        fragment(detail).onOptionsItemSelected(menuItem(R.id.menu_fragment_ticket_detail_edit));
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        openEditor(edit);
        EditText summary = (EditText) mEditor.findViewById(R.id.activity_edit_ticket_edit_title);
        assertEquals("Login fails on Firefox", summary.getText().toString());
        summary.setText("Login fails on Firefox 27");
        save();
        // Hands the detail its RESULT_OK directly, after which it loads the ticket again and shows
        // the new summary.
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, null);
        waitForTicket(detail);

        ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.fragment_ticket_detail_listview);
        assertEquals("Login fails on Firefox 27",
                ((Ticket) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
        // Only the summary was changed; the custom field, due date, milestone, priority, status
        // and assignee read back as checked here.
        Ticket edited = readTicket(101, 1);
        assertEquals(2, edited.getField1ValueId());
        assertEquals("2014-03-20", edited.getDueOn());
        assertEquals(1, edited.getMilestoneId());
        assertEquals(4, edited.getPriority());
        assertEquals("new", edited.getStatus());
        assertEquals(2, edited.getAssigneeId());
    }

    @Test
    public void ticketIsDeletedFromItsDetailAfterARotation() throws Exception {
        ActivityController<TicketDetailActivity> controller = Robolectric.buildActivity(TicketDetailActivity.class,
                ticket(TicketDetailActivity.class, 102, 1)).setup();
        waitForTicket(controller.get());
        // recreate destroys and rebuilds the activity as a rotation does; the ticket must load
        // again in the new instance before the delete menu is used.
        final TicketDetailActivity detail = controller.recreate().get();
        waitForTicket(detail);

        fragment(detail).onOptionsItemSelected(menuItem(R.id.menu_fragment_ticket_detail_delete));
        idle();
        // Confirms the delete in the dialog the menu item opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the detail closed", () -> detail.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // After the delete, readTicket finds no ticket 102.
        assertNull(readTicket(102, 1));
    }

    @Test
    public void aFailedLoadStopsTheProgressAndSaysSo() throws Exception {
        // The choices (a refused login), then the ticket to edit (none such)
        Intent[] intents = {intent(EditTicketActivity.class, USER_ID, USERNAME, "wrong").putExtra("project_id", 1),
                ticket(EditTicketActivity.class, 999, 1)};
        // Each intent builds its own editor; the toast is reset first so the wait only sees the
        // message from this run.
        for (Intent intent : intents) {
            ShadowToast.reset();
            mEditor = Robolectric.buildActivity(EditTicketActivity.class, intent).setup().get();
            waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals("Connection error - please try again later", ShadowToast.getTextOfLatestToast());
            // The progress bar and the form both end up invisible, so a failed load shows neither
            // a spinner nor an empty form.
            assertEquals(View.INVISIBLE, mEditor.findViewById(R.id.activity_edit_ticket_progressbar).getVisibility());
            assertEquals(View.INVISIBLE, mEditor.findViewById(R.id.activity_edit_ticket_scrollview).getVisibility());
        }
    }
}
