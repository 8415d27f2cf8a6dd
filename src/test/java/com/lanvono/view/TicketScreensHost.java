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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The ticket screens' host: intents as the app's screens build them, and the stub read back.
 */
public abstract class TicketScreensHost extends LanvonoHost {

    private SpiceManager mSpiceManager;
    private Ticket mTicket;
    private boolean mDone;
    private HttpServer mOutage;
    /**
     * Opens when the first request reaches the outage server; once open it stays open.
     */
    private final CountDownLatch mHeld = new CountDownLatch(1);
    /**
     * Holds every answer until counted down; serverDown opens it at once.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);

    @Before
    public void startSpiceManager() {
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        mSpiceManager.start(mApplication);
    }

    @After
    public void stopSpiceManager() {
        // Lets the manager stop its service once no requests are left.
        mSpiceManager.shouldStop();
    }

    /** From now on every request is answered 503, as by the gateway while the server is down. */
    protected void serverDown() throws Exception {
        // Opened first, so no answer waits.
        mRelease.countDown();
        serverSlowlyDown();
    }

    /** As {@link #serverDown()}, but the answers wait for {@link #release()}, as on a slow network. */
    protected void serverSlowlyDown() throws Exception {
        mOutage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Several threads let many requests be held at once; daemon threads don't keep the JVM
        // alive if some are never released.
        mOutage.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "outage");
            thread.setDaemon(true);
            return thread;
        }));
        mOutage.createContext("/", exchange -> {
            mHeld.countDown();
            try {
                mRelease.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the 503 is still sent.
                Thread.currentThread().interrupt();
            }
            // Keeps the client from reusing this connection for a later request.
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        mOutage.start();
        // From now on the client's requests go through the outage server's port.
        System.setProperty("http.proxyPort", String.valueOf(mOutage.getAddress().getPort()));
    }

    /** Waits until a request is held, then a while for those queued behind it to reach the service. */
    protected void waitForHeldRequest() throws Exception {
        mHeld.await();
        // Requests sent just after the first may still be on their way.
        settle();
    }

    /** Lets the held answers go, once what the screens asked for meanwhile has reached the service. */
    protected void release() throws Exception {
        // Lets the screens' last requests arrive before any answer goes back.
        settle();
        mRelease.countDown();
    }

    /** Half a second for the screens' threads to hand on their requests, the main looper running. */
    private static void settle() throws Exception {
        // 10 rounds of 50 ms, about half a second.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    /** The server answers again. */
    protected void serverUp() {
        // The port goes back to the stub before the outage server stops; stop(0) does not wait for
        // open exchanges.
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        mOutage.stop(0);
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
        // Only the id is set, the one value the tests use to pick an action.
        return new ActionMenuItem(mApplication, 0, id, 0, 0, null);
    }

    protected static void idle() {
        // Runs everything queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a child row of an expanded list, as a tap does. */
    protected static boolean clickChild(ExpandableListView list, int group, int child) {
        // The packed position becomes the flat row index the list uses, group headers included.
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        // True only if a listener handled the click.
        boolean handled = list.performItemClick(null, list.getFlatListPosition(packed), 0);
        // Lets any dialog the click opened show.
        idle();
        return handled;
    }

    /** Waits until a loading view is shown again after its progress bar. */
    protected static void waitForShown(String what, final View view) throws Exception {
        waitFor(what, () -> view.getVisibility() == View.VISIBLE);
    }

    /** The ticket as the stub has it now, or null when it is gone. */
    protected Ticket readTicket(int ticketId, int projectId) throws Exception {
        // Cleared before the request, since only the listener sets it.
        mDone = false;
        mSpiceManager.execute(new GetTicketRequest(ticketId, projectId, USERNAME, PASSWORD, SUBDOMAIN, false),
                "read_back_" + ticketId, -1L, new RequestListener<Ticket>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // Any failure, not only a missing ticket, reads back as null.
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
