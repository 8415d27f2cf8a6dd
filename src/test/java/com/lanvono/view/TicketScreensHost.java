package com.lanvono.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoHost;
import com.lanvono.model.Ticket;
import com.lanvono.request.GetTicketRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.Before;

/**
 * The ticket screens' host: intents as the app's screens build them, and the stub read back.
 */
public abstract class TicketScreensHost extends LanvonoHost {

    private SpiceManager mSpiceManager;
    private Ticket mTicket;
    private boolean mDone;

    @Before
    public void startSpiceManager() {
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        mSpiceManager.start(mApplication);
    }

    @After
    public void stopSpiceManager() {
        mSpiceManager.shouldStop();
    }

    /** An intent for a screen, with the credentials of the given user (ssl off). */
    protected Intent intent(Class<?> screen, int userId, String username, String password) {
        return new Intent(mApplication, screen).putExtra("user_id", userId).putExtra("username", username)
                .putExtra("password", password).putExtra("subdomain", SUBDOMAIN).putExtra("ssl", false);
    }

    /** An intent for a ticket's screen, as the usual test user. */
    protected Intent ticket(Class<?> screen, int ticketId, int projectId) {
        return intent(screen, USER_ID, USERNAME, PASSWORD).putExtra("ticket_id", ticketId)
                .putExtra("project_id", projectId);
    }

    /** A menu item as the action bar hands it to a fragment (paid-only items are hidden in this build). */
    protected MenuItem menuItem(int id) {
        return new ActionMenuItem(mApplication, 0, id, 0, 0, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a child row of an expanded list, as a tap does. */
    protected static boolean clickChild(ExpandableListView list, int group, int child) {
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        boolean handled = list.performItemClick(null, list.getFlatListPosition(packed), 0);
        idle();
        return handled;
    }

    /** Waits until a loading view is shown again after its progress bar. */
    protected static void waitForShown(String what, final View view) throws Exception {
        waitFor(what, () -> view.getVisibility() == View.VISIBLE);
    }

    /** The ticket as the stub has it now, or null when it is gone. */
    protected Ticket readTicket(int ticketId, int projectId) throws Exception {
        mDone = false;
        mSpiceManager.execute(new GetTicketRequest(ticketId, projectId, USERNAME, PASSWORD, SUBDOMAIN, false),
                "read_back_" + ticketId, -1L, new RequestListener<Ticket>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        mTicket = null;
                        mDone = true;
                    }

                    @Override
                    public void onRequestSuccess(Ticket ticket) {
                        mTicket = ticket;
                        mDone = true;
                    }
                });
        waitFor("the ticket read back", () -> mDone);
        return mTicket;
    }
}
