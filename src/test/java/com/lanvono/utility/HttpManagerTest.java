package com.lanvono.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvono.LanvonoHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest extends LanvonoHost {

    private HttpServer mRecorder;
    private String mQuery;
    private int mStatus = 200;

    // A server in place of Unfuddle's that records the query string and answers mStatus
    @Before
    public void startRecorder() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        mRecorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mRecorder.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mQuery = exchange.getRequestURI().getRawQuery();
                // A length of -1 means the reply has no body.
                exchange.sendResponseHeaders(mStatus, -1);
                exchange.close();
            }
        });
        mRecorder.start();
        System.setProperty("http.proxyPort", String.valueOf(mRecorder.getAddress().getPort()));
    }

    @After
    public void stopRecorder() {
        mRecorder.stop(0);
    }

    @Test
    public void searchQueryStringJoinsEmptyValuesWithCommas() throws Exception {
        HttpManager.getProjectSearch("foo bar", "", 1, USERNAME, PASSWORD, SUBDOMAIN, false);
        // The empty second argument leaves a bare "filter" key, and the space is encoded as "+".
        assertEquals("filter&query=foo+bar&limit=100", mQuery);

        HttpManager.getAccountSearch("", "tickets", USERNAME, PASSWORD, SUBDOMAIN, false);
        // The empty query is joined to the filter value with a comma, giving filter=tickets,query,
        // instead of being sent as its own parameter.
        assertEquals("filter=tickets,query", mQuery);
    }

    @Test
    public void replyOutsideTwoHundredsRaisesItsStatus() throws Exception {
        mStatus = 503;
        try {
            HttpManager.getInitializer(USERNAME, PASSWORD, SUBDOMAIN, false);
            fail("a 503 reply was taken as success");
        } catch (HttpClientErrorException e) {
            // Even a 5xx status comes out as HttpClientErrorException, carrying the status that
            // was received.
            assertEquals(HttpStatus.SERVICE_UNAVAILABLE, e.getStatusCode());
        }
    }
}
