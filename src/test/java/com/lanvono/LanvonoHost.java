package com.lanvono;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanvono.service.LanvonoSpiceService;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.concurrent.Callable;

import unfuddle.UnfuddleServer;

/**
 * The host's part for tests that reach the server: the stand-in Unfuddle server (stubs/) behind
 * the JVM proxy, Android's own HttpURLConnection (OkHttp), the bound RoboSpice service and the
 * main looper.
 */
public abstract class LanvonoHost {

    public static final String SUBDOMAIN = "acme";
    public static final int USER_ID = 2;
    public static final String USERNAME = "tester";
    public static final String PASSWORD = "tester-pass";

    protected UnfuddleServer mServer;
    protected Application mApplication;

    @Before
    public void startHost() throws Exception {
        mServer = UnfuddleServer.start();
        // Sends plain-HTTP requests to the local server whatever host they name. The port is set
        // on each start because every test starts a new server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        // Android answers an error status with FileNotFoundException, where the JDK differs
        if (System.getProperty("lanvono.okhttp") == null) {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            System.setProperty("lanvono.okhttp", "installed");
        }

        // Android binds services itself; Robolectric is told which binder to hand on
        mApplication = RuntimeEnvironment.getApplication();
        // Robolectric does not bind services, so bindService callers are handed this instance's
        // binder.
        LanvonoSpiceService service = Robolectric.setupService(LanvonoSpiceService.class);
        shadowOf(mApplication).setComponentNameAndServiceForBindService(
                new ComponentName(mApplication, LanvonoSpiceService.class),
                service.onBind(new Intent()));
        // Android does not call onServiceDisconnected on an unbind (a screen's SpiceManager stopping)
        shadowOf(mApplication).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void stopHost() {
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds, as the device would while requests run.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 400 tries with 25 ms sleeps wait about ten seconds before failing.
        for (int i = 0; i < 400; i++) {
            // Runs posted main-thread work, where request listeners are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("Timed out waiting for " + what);
    }
}
