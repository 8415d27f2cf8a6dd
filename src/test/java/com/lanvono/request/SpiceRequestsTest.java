package com.lanvono.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvono.LanvonoHost;
import com.lanvono.model.Event;
import com.lanvono.model.EventsList;
import com.lanvono.model.Initializer;
import com.lanvono.model.Ticket;
import com.lanvono.service.LanvonoSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SpiceRequestsTest extends LanvonoHost {

    private SpiceManager mSpiceManager;
    /**
     * Set by the listener on the main looper; each test gets a fresh instance, so both start out
     * null.
     */
    private Object mResult;
    private SpiceException mFailure;

    @Before
    public void startSpiceManager() {
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        mSpiceManager.start(mApplication);
    }

    @After
    public void stopSpiceManager() {
        // shouldStop unbinds from the service; LanvonoHost stops Robolectric from calling
        // onServiceDisconnected on that unbind.
        mSpiceManager.shouldStop();
    }

    // Runs a request as the screens do (network only) and waits for its listener
    private <T> T execute(SpringAndroidSpiceRequest<T> request) throws Exception {
        mSpiceManager.execute(request, "key", -1L, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                mFailure = spiceException;
            }

            @Override
            public void onRequestSuccess(T result) {
                mResult = result;
            }
        });
        // Returns on success and on failure alike; after a failure mResult stays null, so failure
        // tests read mFailure instead.
        waitFor("the request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResult != null || mFailure != null;
            }
        });
        // The cast is unchecked because mResult is stored as Object; it holds the request's result
        // type.
        @SuppressWarnings("unchecked")
        T result = (T) mResult;
        return result;
    }

    @Test
    public void initializerSkipsArchivedProjects() throws Exception {
        Initializer initializer = execute(new GetInitializerRequest(USERNAME, PASSWORD, SUBDOMAIN,
                false));

        // Two projects are left once the archived ones are skipped.
        assertEquals(2, initializer.getProjectsList().size());
        assertEquals("blue", initializer.getProjectsMap().get(1).getTheme());
        assertEquals("Tom", initializer.getPeopleMap().get(USER_ID).getFirstName());
        assertEquals("read", initializer.getInvolvement(USER_ID, 2).getInvolvementTickets());
    }

    @Test
    public void initializerReadBackFromTheCacheKeepsItsRepositoryIds() throws Exception {
        execute(new GetInitializerRequest(USERNAME, PASSWORD, SUBDOMAIN, false));

        // Reads the Initializer that the request above cached under "key"; its repository ids must
        // survive being written to the cache and read back.
        Initializer cached = mSpiceManager.getDataFromCache(Initializer.class, "key").get();
        assertEquals(1, cached.getRepositoriesList().get(0).getId());
    }

    @Test
    public void ticketComesWithItsCommentsAndAttachments() throws Exception {
        Ticket ticket = execute(new GetTicketRequest(101, 1, USERNAME, PASSWORD, SUBDOMAIN, false));

        assertEquals(1, ticket.getNumber());
        assertEquals(2, ticket.getComments().size());
        assertEquals(301, ticket.getComments().get(0).getId());
        assertEquals("console.log", ticket.getAttachments().get(0).getName());
        assertTrue(ticket.getAttachments().get(0).getSize() > 0);
    }

    @Test
    public void accountActivityReadsEachRecordKind() throws Exception {
        EventsList events = execute(new GetEventsRequest(-1, USERNAME, PASSWORD, SUBDOMAIN, false));

        // Joins record types in the order of the response, so the assertion checks both the kinds
        // and their order. Comment and Changeset records also check their parent and repository
        // fields along the way.
        String kinds = "";
        for (Event event : events.getEvents()) {
            kinds += event.getRecordType() + " ";
            if (event.getRecordType().equals("Comment")) {
                assertEquals("Ticket", event.getParentType());
                assertEquals(101, event.getParentId());
            } else if (event.getRecordType().equals("Changeset")) {
                assertEquals(1, event.getRepositoryId());
            }
        }
        assertEquals("Comment Page TimeEntry Message Ticket Changeset Message Ticket Milestone ",
                kinds);
    }

    @Test
    public void wrongPasswordIsRefusedAsUnauthorized() throws Exception {
        execute(new GetEventsRequest(-1, USERNAME, "wrong", SUBDOMAIN, false));

        // The refusal reaches the listener as a SpiceException whose cause is Spring's
        // HttpClientErrorException, carrying status 401.
        assertEquals(HttpStatus.UNAUTHORIZED,
                ((HttpClientErrorException) mFailure.getCause()).getStatusCode());
    }
}
