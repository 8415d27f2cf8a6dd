/*
 * Runs one background pass that checks each stored account for new activity on its server and
 * posts notifications for it. onStartCommand hands off to handleIntent, which stops early when the
 * build is not the paid version or every notification kind is off; otherwise it takes a partial
 * wake lock, copies the preferences into fields, starts a SpiceManager and launches
 * GetRecentEvents. That task reads every account from the content provider and queues a chain of
 * three requests per account: the initializer, the cached event list, then a forced fresh event
 * list. Comparing the two lists yields the new events, and stored counters are raised. mUsersCount
 * tracks accounts still pending and stops the service at zero, and onDestroy then releases the
 * lock.
 */
package com.lanvono.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.contentprovider.LanvonoContentProvider;
import com.lanvono.model.Event;
import com.lanvono.model.EventsList;
import com.lanvono.model.Initializer;
import com.lanvono.model.Person;
import com.lanvono.request.GetEventsRequest;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.utility.SharedPreferencesManager;
import com.lanvono.view.activity.MainActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Background service handles scheduled background notifications.
 */
public class NotificationService extends Service {

    /**
     * Used as both the log tag and the wake lock tag.
     */
    private static final String TAG = "NotificationService";

    /**
     * Held from handleIntent until onDestroy, so the CPU keeps running while the chained network
     * requests finish with the screen off.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Number of accounts whose request chain has not ended yet; set from the cursor row count and
     * decremented once when a chain ends, either in one of its failure callbacks or after the
     * final success. Example: with two accounts it goes 2, 1, 0, and stopSelf runs at 0.
     */
    private int mUsersCount = 0;

    /**
     * Recreated on each start command that passes the preference check and stopped in onDestroy;
     * every request of a pass goes through it.
     */
    private SpiceManager mSpiceManager = null;

    /**
     * Preference snapshot taken in handleIntent and read later from the request callbacks.
     * notificationMessages and notificationTickets are only read from preferences when
     * notificationAll is false; otherwise they keep the value this instance already held, false on
     * a new instance.
     */
    private boolean notificationAll;
    private boolean notificationMessages;
    private boolean notificationTickets;
    private boolean ignoreOwn;
    private boolean vibrate;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created.");
    }

    /**
     * Main service method - reads preferences and starts fetching recent events.
     *
     * @param intent intent
     * @param flags flags
     * @param startId startID
     * @return service behaviour
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY means the system does not recreate the service by itself if the process
        // is killed mid-pass; the next pass waits for the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the SpiceManager unbinds it from LanvonoSpiceService.
        if (this.mSpiceManager != null) {
            this.mSpiceManager.shouldStop();
        }
        // The lock is still null when the service stopped before handleIntent acquired one, for
        // example when the build is not the paid version.
        if(mWakeLock != null) {
            mWakeLock.release();
        }
        Log.i(TAG, "Service destroyed.");
    }

    /**
     * Sets up everything a pass needs; the intent itself is not read.
     */
    private void handleIntent(Intent intent) {

        // Builds that are not the paid version never poll; the service stops before any wake lock
        // or network work.
        if (!LanvonoApplication.isPaidVersion(getApplicationContext())) {
            stopSelf();
            return;
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Otherwise a second start command during a running pass would overwrite the field and
        // leave the earlier lock held with nothing left to release it.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // A partial wake lock keeps only the CPU awake; the screen and keyboard may stay off.
        mWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                TAG);
        mWakeLock.acquire();

        // get preferences
        notificationAll = SharedPreferencesManager.isAllEventsNotificationEnabled(getApplicationContext());
        // The all-events switch covers every kind, so the two narrower switches are consulted only
        // when it is off.
        if (!notificationAll) {
            notificationMessages = SharedPreferencesManager.isMessageNotificationEnabled(getApplicationContext());
            notificationTickets = SharedPreferencesManager.isTicketNotificationEnabled(getApplicationContext());
        }
        // With nothing to show, the service stops at once; onDestroy releases the wake lock that
        // was just acquired.
        if (!notificationAll && !notificationMessages && !notificationTickets) {
            Log.d(TAG, "No notifications enabled, exiting");
            stopSelf();
        } else {

            // Read only when some notification kind is on, because both are used only while
            // building notifications.
            ignoreOwn = SharedPreferencesManager.ignoreOwnNotifications(getApplicationContext());
            vibrate = SharedPreferencesManager.isNotificationVibrationEnabled(getApplicationContext());

            // A manager left over from an earlier start command is stopped before it is replaced,
            // so it does not stay bound.
            if (this.mSpiceManager != null) {
                this.mSpiceManager.shouldStop();
            }
            mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
            // Binds the manager to LanvonoSpiceService, with this service as the Context.
            this.mSpiceManager.start(this);

            // The content provider query runs on the AsyncTask worker, off the main thread; the
            // task finishes once every chain is queued, not when the chains complete.
            new GetRecentEvents().execute();
        }
    }

    /**
     * Reads every stored account and queues a chain of three requests for each, whose last
     * callback decides on and posts the notifications. Each chain captures its account's values as
     * final locals, so chains share only the service fields.
     */
    private class GetRecentEvents extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // get users
            String [] usersColumns = new String[] {
                    "users._id",
                    "users.is_administrator",
                    "users.username",
                    "users.password",
                    "users.subdomain",
                    "users.ssl",
                    "users.last_event_count",
                    "users.last_message_count",
                    "users.last_ticket_count"
            };
            // No selection and no sort order, so every row of the users table is read; the
            // projection lists the columns that getColumnIndex reads below.
            Cursor usersCursor = getContentResolver().query(LanvonoContentProvider.CONTENT_URI_USERS, usersColumns, null, null, null);
            assert usersCursor != null;

            mUsersCount = usersCursor.getCount();
            // With no accounts, no chain would ever decrement the counter, so the service stops
            // here; the loop below then finds no rows.
            if (mUsersCount == 0) {
                stopSelf();
            }
            while (usersCursor.moveToNext()) {
                final int userId = usersCursor.getInt(usersCursor.getColumnIndex("_id"));
                // Boolean columns are stored as integers: 1 reads as true and any other value as
                // false.
                final boolean isAdministrator = usersCursor.getInt(usersCursor.getColumnIndex("is_administrator")) == 1;
                final String username = usersCursor.getString(usersCursor.getColumnIndex("username"));
                final String password = usersCursor.getString(usersCursor.getColumnIndex("password"));
                final String subdomain = usersCursor.getString(usersCursor.getColumnIndex("subdomain"));
                final boolean ssl = usersCursor.getInt(usersCursor.getColumnIndex("ssl")) == 1;
                final int lastEventCount = usersCursor.getInt(usersCursor.getColumnIndex("last_event_count"));
                final int lastMessageCount = usersCursor.getInt(usersCursor.getColumnIndex("last_message_count"));
                final int lastTicketCount = usersCursor.getInt(usersCursor.getColumnIndex("last_ticket_count"));
                // The initializer is cached under a per-account key with ALWAYS_RETURNED, so a
                // cached copy is used whenever one exists and the network is hit only when none
                // does; its people map supplies the author name for the single-event text.
                mSpiceManager.execute(new GetInitializerRequest(username, password, subdomain, ssl), getInitializerJsonCacheKey(userId),
                        DurationInMillis.ALWAYS_RETURNED, new RequestListener<Initializer>() {

                            @Override
                            public void onRequestFailure(SpiceException e) {
                                // RoboSpice delivers these callbacks on the main thread. A failed
                                // step ends this account's chain, so the account is counted as
                                // done.
                                mUsersCount --;
                                if (mUsersCount == 0) {
                                    stopSelf();
                                }
                            }

                            @Override
                            public void onRequestSuccess(final Initializer initializer) {
                                try {
                                    // Reading the events key with ALWAYS_RETURNED yields the list
                                    // cached by the previous pass, which is the baseline for what
                                    // counts as new; when nothing is cached yet, the list is
                                    // fetched from the network instead.
                                    mSpiceManager.execute(new GetEventsRequest(-1, username, password, subdomain, ssl), getEventsJsonCacheKey(userId), DurationInMillis.ALWAYS_RETURNED,
                                            new RequestListener<EventsList>() {

                                                @Override
                                                public void onRequestFailure(SpiceException e) {
                                                    mUsersCount --;
                                                    if (mUsersCount == 0) {
                                                        stopSelf();
                                                    }
                                                }

                                                @Override
                                                public void onRequestSuccess(final EventsList events) {

                                                    // last events from cache
                                                    final List<Event> oldEvents = events.getEvents();

                                                    // ALWAYS_EXPIRED skips the cache and forces a
                                                    // network fetch; the result is stored under the same
                                                    // key, so it becomes the baseline for the next pass.
                                                    mSpiceManager.execute(new GetEventsRequest(-1, username, password, subdomain, ssl), getEventsJsonCacheKey(userId), DurationInMillis.ALWAYS_EXPIRED,
                                                            new RequestListener<EventsList>() {

                                                                @Override
                                                                public void onRequestFailure(SpiceException e) {
                                                                    mUsersCount --;
                                                                    if (mUsersCount == 0) {
                                                                        stopSelf();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onRequestSuccess(final EventsList eventsList) {

                                                                    // latest events
                                                                    final List<Event> events = eventsList.getEvents();

                                                                    // Collects the events that come before the first
                                                                    // already-known one, leaving out the account's own
                                                                    // events when ignoreOwn is set.
                                                                    List<Event> newEvents = new ArrayList<Event>();

                                                                    // Check if some are new
                                                                    for (Event event: events) {
                                                                        // The fresh list is treated as newest first: the
                                                                        // first event also found in the old list (matched
                                                                        // through Event.equals) marks where known history
                                                                        // begins, so the scan stops there. Example: old [e3,
                                                                        // e2, e1] and fresh [e5, e4, e3, e2] give newEvents
                                                                        // [e5, e4]. If no fresh event is known, all of them
                                                                        // count as new.
                                                                        if (oldEvents.contains(event)) {
                                                                            break;
                                                                        }
                                                                        // Own events are skipped with continue rather than
                                                                        // break, so the events after them still count; the
                                                                        // event's person id is compared with the local
                                                                        // account row id.
                                                                        if (ignoreOwn && event.getPersonId() == userId) {
                                                                            continue;
                                                                        }
                                                                        newEvents.add(event);
                                                                    }

                                                                    // main act intent
                                                                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                                    // These extras let MainActivity open straight on the
                                                                    // account that raised the notification.
                                                                    mainIntent.putExtra("notification_intent", true);
                                                                    mainIntent.putExtra("current_user_id", userId);
                                                                    mainIntent.putExtra("current_user_is_administrator", isAdministrator);
                                                                    mainIntent.putExtra("current_username", username);
                                                                    mainIntent.putExtra("current_password", password);
                                                                    mainIntent.putExtra("current_subdomain", subdomain);
                                                                    mainIntent.putExtra("current_ssl", ssl);

                                                                    // pending intent for click on notification
                                                                    assert getApplicationContext() != null;
                                                                    // Using the account id as the request code keeps one
                                                                    // PendingIntent per account; with flags 0, an
                                                                    // existing PendingIntent with the same request code
                                                                    // and intent is reused with the extras it was first
                                                                    // created with.
                                                                    PendingIntent pendingIntent =
                                                                            PendingIntent.getActivity(getApplicationContext(),
                                                                                    userId, mainIntent, 0);

                                                                    // notification() all == general events
                                                                    if (notificationAll) {
                                                                        // The general notification is posted only when at
                                                                        // least one new event is left after filtering.
                                                                        if (newEvents.size() > 0) {

                                                                            int newCount;
                                                                            // The stored count carries unseen events over from
                                                                            // earlier passes; a stored value of zero or below
                                                                            // starts afresh. Example: stored 3 plus 2 new events
                                                                            // gives 5.
                                                                            if (lastEventCount > 0) {
                                                                                newCount = lastEventCount + newEvents.size();
                                                                            } else {
                                                                                newCount = newEvents.size();
                                                                            }

                                                                            // create and show notification
                                                                            String title = username + "@" + subdomain;
                                                                            String text;
                                                                            // Only a lone new event gets its own summary as the
                                                                            // text; whenever the stored count was above zero,
                                                                            // newCount is at least 2 and the count text is used.
                                                                            if (newCount == 1) {
                                                                                text = newEvents.get(0).getSummary();
                                                                                int personId = newEvents.get(0).getPersonId();
                                                                                // Looks up the event's author in the initializer's
                                                                                // people map; an unknown id leaves the summary
                                                                                // without the author suffix.
                                                                                Person person = initializer.getPeopleMap().get(personId);
                                                                                if (person != null) {
                                                                                    String firstName = person.getFirstName();
                                                                                    String lastName = person.getLastName();
                                                                                    // A missing first or last name is left out; with
                                                                                    // only a first name, the string keeps a trailing
                                                                                    // space.
                                                                                    String byString = "";
                                                                                    if (firstName != null) {
                                                                                        byString += firstName + " ";
                                                                                    }
                                                                                    if (lastName != null) {
                                                                                        byString += lastName;
                                                                                    }
                                                                                    text += " " + getResources().getText(R.string.text_by) + " " + byString;
                                                                                }
                                                                            } else {
                                                                                // The resource text is used as a format pattern,
                                                                                // with newCount as its single argument.
                                                                                text = String.format(getResources().getText(R.string.notification_new_events).toString(), newCount);
                                                                            }
                                                                            NotificationCompat.Builder mBuilder =
                                                                                    new NotificationCompat.Builder(getApplicationContext())
                                                                                            .setContentTitle(title)
                                                                                            .setContentText(text)
                                                                                            .setSmallIcon(R.drawable.ic_notification)
                                                                                            .setContentIntent(pendingIntent);
                                                                            Notification notification = mBuilder.build();
                                                                            // number shows the count on the notification; a
                                                                            // single event leaves it unset.
                                                                            if (newCount > 1) {
                                                                                notification.number = newCount;
                                                                            }
                                                                            // Adds default lights and sound, plus default
                                                                            // vibration when the preference allows it, on top of
                                                                            // what the builder set.
                                                                            notification.defaults |= Notification.DEFAULT_LIGHTS;
                                                                            notification.defaults |= Notification.DEFAULT_SOUND;
                                                                            if (vibrate) {
                                                                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                                                                            }
                                                                            notification.flags |= Notification.FLAG_AUTO_CANCEL; // dismiss when clicked

                                                                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                                            // All three notifications of one account use userId
                                                                            // as their id, so a message or ticket notification
                                                                            // posted later in this callback replaces this one.
                                                                            notificationManager.notify(userId/* no tag */, notification);

                                                                            // update count in database
                                                                            ContentValues contentValues = new ContentValues(1);
                                                                            // Storing the running total makes the next pass add
                                                                            // to it. Example: 5 is stored now, so one new event
                                                                            // on the next pass gives 6.
                                                                            contentValues.put("last_event_count", newCount);
                                                                            // Appending the id addresses the single row of this
                                                                            // account.
                                                                            Uri uri = Uri.parse(LanvonoContentProvider.CONTENT_URI_USERS + "/" + userId);
                                                                            getContentResolver().update(uri, contentValues, null, null);

                                                                        }
                                                                    }

                                                                    // notification() of messages
                                                                    if (notificationMessages) {

                                                                        // find new messages
                                                                        int newMessageCount = 0;
                                                                        String latestMessageTitle = null;
                                                                        // Counts only message creations among the new
                                                                        // events, so other event kinds don't raise this
                                                                        // number; the record type and event names are
                                                                        // compared case-sensitively.
                                                                        for (Event event: newEvents) {
                                                                            // record type = Message and event = create
                                                                            if (event.getRecordType().equals("Message") && event.getEvent().equals("create")) {
                                                                                newMessageCount ++;
                                                                                // Keeps the first match, the newest under the
                                                                                // newest-first order, as the text used for a single
                                                                                // message.
                                                                                if (latestMessageTitle == null) {
                                                                                    latestMessageTitle = event.getSummary();
                                                                                }
                                                                            }
                                                                        }

                                                                        if (newMessageCount > 0) {

                                                                            int newCount;
                                                                            // Same carry-over rule as the general count: stored
                                                                            // 2 plus 1 new message gives 3.
                                                                            if (lastMessageCount > 0) {
                                                                                newCount = lastMessageCount + newMessageCount;
                                                                            } else {
                                                                                newCount = newMessageCount;
                                                                            }

                                                                            // create and show notification
                                                                            String title = username + "@" + subdomain;
                                                                            String text;
                                                                            // latestMessageTitle is set here, because newCount
                                                                            // is 1 only when exactly one message matched and the
                                                                            // stored count was not above zero.
                                                                            if (newCount == 1) {
                                                                                text = latestMessageTitle;
                                                                            } else {
                                                                                text = String.format(getResources().getText(R.string.notification_new_messages).toString(), newCount);
                                                                            }

                                                                            NotificationCompat.Builder mBuilder =
                                                                                    new NotificationCompat.Builder(getApplicationContext())
                                                                                            .setContentTitle(title)
                                                                                            .setContentText(text)
                                                                                            .setSmallIcon(R.drawable.ic_notification)
                                                                                            .setContentIntent(pendingIntent);
                                                                            Notification notification = mBuilder.build();
                                                                            if (newCount > 1) {
                                                                                notification.number = newCount;
                                                                            }
                                                                            notification.defaults |= Notification.DEFAULT_LIGHTS;
                                                                            notification.defaults |= Notification.DEFAULT_SOUND;
                                                                            if (vibrate) {
                                                                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                                                                            }
                                                                            notification.flags |= Notification.FLAG_AUTO_CANCEL; // dismiss when clicked

                                                                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                                            // Posted under the same id as the general
                                                                            // notification, so with both kinds enabled this one
                                                                            // replaces it.
                                                                            notificationManager.notify(userId/* no tag */, notification);

                                                                            // update count in database
                                                                            ContentValues contentValues = new ContentValues(1);
                                                                            // Message and ticket totals have their own columns,
                                                                            // so each kind adds up separately.
                                                                            contentValues.put("last_message_count", newCount);
                                                                            Uri uri = Uri.parse(LanvonoContentProvider.CONTENT_URI_USERS + "/" + userId);
                                                                            getContentResolver().update(uri, contentValues, null, null);

                                                                        }

                                                                    }

                                                                    // notification() of tickets
                                                                    if (notificationTickets) {

                                                                        int newTicketCount = 0;
                                                                        String latestTicketTitle = null;
                                                                        // Same scan as for messages, counting ticket
                                                                        // creations and keeping the newest title.
                                                                        for (Event event: newEvents) {
                                                                            if (event.getRecordType().equals("Ticket") && event.getEvent().equals("create")) {
                                                                                newTicketCount ++;
                                                                                if (latestTicketTitle == null) {
                                                                                    latestTicketTitle = event.getSummary();
                                                                                }
                                                                            }
                                                                        }

                                                                        if (newTicketCount > 0) {

                                                                            int newCount;
                                                                            // Same carry-over rule: stored 0 plus 2 new tickets
                                                                            // gives 2, which is shown as a count rather than a
                                                                            // title.
                                                                            if (lastTicketCount > 0) {
                                                                                newCount = lastTicketCount + newTicketCount;
                                                                            } else {
                                                                                newCount = newTicketCount;
                                                                            }

                                                                            // create and show notification
                                                                            String title = username + "@" + subdomain;
                                                                            String text;
                                                                            if (newCount == 1) {
                                                                                text = latestTicketTitle;
                                                                            } else {
                                                                                text = String.format(getResources().getText(R.string.notification_new_tickets).toString(), newCount);
                                                                            }

                                                                            NotificationCompat.Builder mBuilder =
                                                                                    new NotificationCompat.Builder(getApplicationContext())
                                                                                            .setContentTitle(title)
                                                                                            .setContentText(text)
                                                                                            .setSmallIcon(R.drawable.ic_notification)
                                                                                            .setContentIntent(pendingIntent);
                                                                            Notification notification = mBuilder.build();
                                                                            if (newCount > 1) {
                                                                                notification.number = newCount;
                                                                            }
                                                                            notification.defaults |= Notification.DEFAULT_LIGHTS;
                                                                            notification.defaults |= Notification.DEFAULT_SOUND;
                                                                            if (vibrate) {
                                                                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                                                                            }
                                                                            notification.flags |= Notification.FLAG_AUTO_CANCEL; // dismiss when clicked

                                                                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                                            // Last notify of the callback, so whenever a ticket
                                                                            // notification is posted, it is the one left visible
                                                                            // for this account.
                                                                            notificationManager.notify(userId/* no tag */, notification);

                                                                            // update count in database
                                                                            ContentValues contentValues = new ContentValues(1);
                                                                            // The next pass adds its new ticket creations to
                                                                            // this total.
                                                                            contentValues.put("last_ticket_count", newCount);
                                                                            Uri uri = Uri.parse(LanvonoContentProvider.CONTENT_URI_USERS + "/" + userId);
                                                                            getContentResolver().update(uri, contentValues, null, null);

                                                                        }

                                                                    }

                                                                    // Reached after every enabled kind has been handled,
                                                                    // whether or not a notification was posted; it ends
                                                                    // this account's chain.
                                                                    mUsersCount --;
                                                                    if (mUsersCount == 0) {
                                                                        stopSelf();
                                                                    }

                                                                }
                                                            });
                                                }
                                            });
                                } catch (Exception e) {
                                    // Catches exceptions thrown while queuing the cached events
                                    // request; it only logs them.
                                    Log.e(TAG, "Could not download new events.");
                                }
                            }
                        });
            }
            // Every row has been read and its values copied into final locals, so the cursor can
            // be closed while the requests are still running.
            usersCursor.close();
            return null;
        }
    }

    /**
     * Per-account key, for example "7_events" for account 7, so accounts with different ids never
     * read each other's cached event lists.
     */
    private String getEventsJsonCacheKey(int userId) {
        return userId + "_events";
    }

    /**
     * Per-account key for the cached initializer, for example "7_initializer" for account 7.
     */
    private String getInitializerJsonCacheKey(int userId) {
        return userId + "_initializer";
    }

}
