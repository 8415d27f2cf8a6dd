/*
 * Reads notification and refresh settings from the app's default shared preferences. Each getter
 * fetches the preferences afresh and falls back to a fixed default when the key was never saved.
 * The key constants are public, so the code that writes these settings can use the same names.
 */
package com.lanvono.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the user's settings (edited in SettingsActivity) from the default shared preferences.
 *
 */
public class SharedPreferencesManager {

    /*
     * CONSTANTS
     */

    public static final String KEY_REFRESH_INTERVAL = "refresh_interval";
    public static final String KEY_NOTIFICATION_ALL = "notification_all";
    public static final String KEY_NOTIFICATION_MESSAGES = "notification_messages";
    public static final String KEY_NOTIFICATION_TICKETS = "notification_tickets";
    public static final String KEY_NOTIFICATION_IGNORE_OWN = "notification_ignore_own";
    public static final String KEY_NOTIFICATION_VIBRATE = "notification_vibrate";

    /*
     * UTILITY FUNCTIONS
     */

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the background refresh interval in hours; 0 or less means no refresh.
     */
    public static int getRefreshInterval(Context context) {
        // The interval is saved as text, so it is parsed here: "6" gives 6, and a missing key
        // gives 0. Text that is not a whole number makes parseInt throw NumberFormatException.
        return Integer.parseInt(getPreferences(context).getString(KEY_REFRESH_INTERVAL, "0"));
    }

    public static boolean isAllEventsNotificationEnabled(Context context) {
        // Off unless the user turned it on, while messages, tickets and ignoring one's own events
        // default to on and vibration to off.
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_ALL, false);
    }

    public static boolean isMessageNotificationEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_MESSAGES, true);
    }

    public static boolean isTicketNotificationEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_TICKETS, true);
    }

    public static boolean ignoreOwnNotifications(Context context) {
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_IGNORE_OWN, true);
    }

    public static boolean isNotificationVibrationEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_VIBRATE, false);
    }
}
