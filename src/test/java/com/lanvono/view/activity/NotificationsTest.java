/*
 * Runs NotificationService by hand against accounts stored through LanvonoContentProvider and
 * settings written to the default shared preferences. runService swaps the service's base context
 * for mPaid, whose resources report the paid flag as true. Between runs the service's memory lives
 * in the users table's last event, message and ticket counts and in what its first run caches. So
 * tests run it once as a baseline, post new items to the stub server with post, and run it again.
 * Results are read from the shadow NotificationManager under USER_ID and from counts().
 */
package com.lanvono.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.lanvono.LanvonoHost;
import com.lanvono.R;
import com.lanvono.contentprovider.LanvonoContentProvider;
import com.lanvono.database.UsersTable;
import com.lanvono.service.NotificationService;
import com.lanvono.view.fragment.EventsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Background notifications, a feature of the paid build: the refresh alarm, the service that tells of new events
 * and the notification's way back into MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends LanvonoHost {

    /**
     * The stub server's administrator account. store marks id 1, used for it, as administrator.
     */
    private static final String ADMIN = "admin";
    private static final String ADMIN_PASSWORD = "admin-pass";

    /**
     * Rebuilt before every test by paidContext.
     */
    private Context mPaid;

    /** A test-only context whose resources answer the paid flag with true, for the service to run behind it. */
    @Before
    public void paidContext() {
        Resources resources = mApplication.getResources();
        final Resources paid = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Only R.bool.paid is forced to true. Every other id falls through to the real
                // resources.
                return id == R.bool.paid || super.getBoolean(id);
            }
        };
        // Wraps the application's base context, so the content resolver, preferences and system
        // services the test inspects are the ones the service uses. getApplicationContext returns
        // the wrapper, so code that switches to the application context still sees the paid
        // resources.
        mPaid = new ContextWrapper(mApplication.getBaseContext()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return paid;
            }
        };
    }

    private void store(int id, String username, String password) {
        ContentValues values = new ContentValues();
        values.put(UsersTable.ID, id);
        values.put(UsersTable.USERNAME, username);
        values.put(UsersTable.PASSWORD, password);
        values.put(UsersTable.SUBDOMAIN, SUBDOMAIN);
        values.put(UsersTable.SSL, 0);
        values.put(UsersTable.IS_ADMINISTRATOR, id == 1 ? 1 : 0);
        mApplication.getContentResolver().insert(LanvonoContentProvider.CONTENT_URI_USERS, values);
    }

    private void setting(String key, boolean value) {
        // commit writes synchronously, so the service sees the value on its next run.
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putBoolean(key, value).commit();
    }

    /** One run of the service, as the refresh alarm starts it, until it stops itself. */
    private void runService() throws Exception {
        NotificationService service = Robolectric.buildService(NotificationService.class).get();
        // mBase must be replaced before onCreate. Otherwise anything the service does there would
        // read the real resources, where the paid flag is not forced.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", mPaid);
        service.onCreate();
        // Flags 0 and startId 1, as a fresh start from the alarm would give.
        service.onStartCommand(new Intent(mPaid, NotificationService.class), 0, 1);
        // The service stops itself when its work is done. onDestroy is then called by hand, since
        // no controller drives this service's lifecycle.
        waitFor("the service's run", () -> shadowOf(service).isStoppedBySelf());
        service.onDestroy();
    }

    private static void post(String username, String password, String path, String body) throws Exception {
        StubHttp.fetch("POST", StubHttp.API + path, StubHttp.basic(username, password), body);
    }

    private void postMessage(String username, String password) throws Exception {
        post(username, password, "projects/1/messages", "{\"message\":{\"title\":\"Standup moved\",\"body\":\"To ten.\"}}");
    }

    /** The tester's last_event_count, last_message_count and last_ticket_count. */
    private int[] counts() {
        // The tester's row, addressed by id under the users uri.
        Cursor cursor = mApplication.getContentResolver().query(
                Uri.parse(LanvonoContentProvider.CONTENT_URI_USERS + "/" + USER_ID),
                new String[]{UsersTable.LAST_EVENT_COUNT, UsersTable.LAST_MESSAGE_COUNT, UsersTable.LAST_TICKET_COUNT},
                null, null, null);
        cursor.moveToFirst();
        int[] counts = {cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
        cursor.close();
        return counts;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up with the account's id as notification id, so each account
        // has at most one.
        return shadowOf(manager).getNotification(USER_ID);
    }

    /** The tester's account told of every event, the first run caching the events, then a message by the admin. */
    private Notification notifiedOfTheAdminsMessage() throws Exception {
        store(USER_ID, USERNAME, PASSWORD);
        setting("notification_all", true);
        runService();
        // The first run only caches the existing events, so nothing is shown yet and only the
        // admin's later message is new.
        assertNull(notification());

        postMessage(ADMIN, ADMIN_PASSWORD);
        runService();
        return notification();
    }

    @Test
    public void aNewEventByAnotherPersonIsNotifiedAndCounted() throws Exception {
        Notification notification = notifiedOfTheAdminsMessage();
        assertEquals("tester@acme", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Standup moved by Alice A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // One new event by someone else raises the event count from 0 to 1.
        assertEquals(1, counts()[0]);
    }

    @Test
    public void withNoAccountStoredTheServiceStopsAndReleasesItsWakeLock() throws Exception {
        setting("notification_all", true);
        runService();
        // With no account stored the run still ends with stopSelf, and the wake lock taken for it
        // is released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theUsersOwnEventIsSkippedWhenIgnoreOwnIsOn() throws Exception {
        store(USER_ID, USERNAME, PASSWORD);
        setting("notification_all", true);
        runService();

        // The tester posts the message. No preference for skipping one's own events is written
        // here, so the run goes by that setting's default.
        postMessage(USERNAME, PASSWORD);
        runService();
        assertNull(notification());
        assertEquals(0, counts()[0]);
    }

    @Test
    public void newMessagesAndTicketsAreAddedToTheirCounts() throws Exception {
        store(USER_ID, USERNAME, PASSWORD);
        // notification_all is not set in this test. The first run is only the baseline.
        runService();

        // One message was told before and not yet seen
        ContentValues values = new ContentValues();
        // Seeds a message count of 1, so the run below must add to it rather than overwrite it.
        values.put(UsersTable.LAST_MESSAGE_COUNT, 1);
        mApplication.getContentResolver().update(
                Uri.parse(LanvonoContentProvider.CONTENT_URI_USERS + "/" + USER_ID), values, null, null);
        postMessage(ADMIN, ADMIN_PASSWORD);
        post(ADMIN, ADMIN_PASSWORD, "projects/1/tickets", "{\"ticket\":{\"summary\":\"Search is slow\",\"priority\":3}}");
        runService();

        // Worked counts: events stay 0 with notification_all off, messages go 1 + 1 = 2, and
        // tickets go 0 + 1 = 1.
        assertEquals(0, counts()[0]);
        assertEquals(2, counts()[1]);
        assertEquals(1, counts()[2]);
        // The account's one notification tells of the newest: the ticket
        assertEquals("Search is slow", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theNotificationOpensMainActivityOnItsAccountAndResetsTheCounts() throws Exception {
        // The intent saved inside the notification's PendingIntent. The admin is stored and made
        // the current user, so opening it must switch MainActivity to the tester's account.
        Intent intent = shadowOf(notifiedOfTheAdminsMessage().contentIntent).getSavedIntent();
        store(1, ADMIN, ADMIN_PASSWORD);
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putInt("current_user_id", 1).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        Fragment section = activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_framelayout_content);
        assertTrue(section instanceof EventsFragment);
        assertEquals(USERNAME, section.getArguments().getString("username"));
        // Opening the tester's events section resets that account's event count.
        assertEquals(0, counts()[0]);

        // Again while MainActivity shows another account's section
        activity.onItemClick(null, null, 0, 1);
        activity.showSection(MainActivity.SECTION_MESSAGES);
        ContentValues values = new ContentValues();
        values.put(UsersTable.LAST_EVENT_COUNT, 3);
        values.put(UsersTable.LAST_MESSAGE_COUNT, 2);
        values.put(UsersTable.LAST_TICKET_COUNT, 1);
        mApplication.getContentResolver().update(
                Uri.parse(LanvonoContentProvider.CONTENT_URI_USERS + "/" + USER_ID), values, null, null);
        // newIntent reaches the running activity. It must again show the tester's events and reset
        // all three counts seeded just above.
        controller.newIntent(intent);
        section = activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_framelayout_content);
        assertTrue(section instanceof EventsFragment);
        assertEquals(USERNAME, section.getArguments().getString("username"));
        assertEquals(0, counts()[0]);
        assertEquals(0, counts()[1]);
        assertEquals(0, counts()[2]);
    }

    @Test
    public void aNewRefreshIntervalSchedulesTheRefreshAlarm() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        @SuppressWarnings("deprecation")
        ListPreference interval = (ListPreference) activity.findPreference("refresh_interval");
        // Writing the preference alone must schedule the alarm. "3" becomes 3 * 60 * 60 * 1000 =
        // 10,800,000 ms.
        interval.setValue("3");

        AlarmManager alarmManager = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(3 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent must start NotificationService.
        assertEquals(NotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
