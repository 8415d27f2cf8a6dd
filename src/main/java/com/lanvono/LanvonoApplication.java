package com.lanvono;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application object that provides shared utility functions used across the components of the app.
 *
 */
public class LanvonoApplication extends Application {

    /*
     * STATIC FIELDS
     */

    public static final String TAG = LanvonoApplication.class.getSimpleName();

    /*
     * UTILITY FUNCTIONS
     */

    /**
     * Takes a string that should match the form yyyy-MM-dd HH:mm:ss with an optional timezone and
     * (if specified) translates it to a Date.
     *
     * @param dateString the string to parse.
     * @return the formatted date, or null if the wrong format was passed.
     */
    public static Date parseDateTime(String dateString) {
        // Null input and any string that fails to parse both end as null, so callers must handle a
        // null result.
        Date date = null;
        if (dateString != null) {
            SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ",
                    Locale.getDefault());

            // Turns the ISO 8601 separator into the space the pattern expects, so
            // "2013-05-01T10:20:30" becomes "2013-05-01 10:20:30". Every T in the string is
            // replaced.
            if (dateString.contains("T")) {
                dateString = dateString.replace('T', ' ');
            }

            // The Z pattern letter reads a numeric offset, so a trailing UTC "Z" becomes "+0000",
            // as in "2013-05-01 10:20:30+0000".
            if (dateString.contains("Z")) {
                dateString = dateString.replace("Z", "+0000");
            } else if (dateString.length() > "yyyy-MM-dd HH:mm:ss".length()) {
                // Anything longer than the 19 characters of date and time is taken to end in an
                // offset with a colon. Dropping the last colon turns "+02:00" into "+0200" for the
                // Z pattern.
                dateString = dateString.substring(0, dateString.lastIndexOf(':'))
                        + dateString.substring(dateString.lastIndexOf(':') + 1);
            } else if (dateString.contains(":")) {
                // Date and time with no offset are read in the formatter's default time zone.
                apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            } else {
                // With no colon, the string is read as a bare date such as "2013-05-01", at
                // midnight in the default zone.
                apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            }

            try {
                date = apiDateFormat.parse(dateString);
            } catch (ParseException e) {
                // Unparseable input yields null
            }
        }

        return date;
    }

    /**
     * Takes a date object that should represent a datetime and translates it to a short form:
     * the time if it is today, otherwise the date.
     *
     * @param date the date to format.
     * @return the formatted date.
     */
    public static String formatDateTime(Date date) {
        // The date must not be null. A date falling today shows only the short time; any other day
        // shows the long date.
        return DateUtils.formatSameDayTime(date.getTime(), new Date().getTime(),
                DateFormat.LONG, DateFormat.SHORT).toString();
    }

    /**
     * Takes a string that should match the form yyyy-MM-dd HH:mm:ss and if that is the case,
     * translates it to a short form (the time if it is today, otherwise the date).
     *
     * @param apiDateString the string to convert.
     * @return the translated or passed string.
     */
    public static String convertISODateTime(String apiDateString) {
        String translatedString;

        // parseDateTime returns null for null input, so null comes straight back unchanged.
        Date date = parseDateTime(apiDateString);

        if (date != null) {
            translatedString = formatDateTime(date);
        } else {
            // Return string passed
            translatedString = apiDateString;
        }

        return translatedString;
    }

    /**
     * Converts a passed date string in the form yyyy-MM-dd to a more human readable form.
     *
     * @param apiDateString the string to convert.
     * @return the translated string, or the passed string if it could not be parsed.
     */
    public static String convertISODate(String apiDateString) {
        String translatedString = apiDateString;

        if (apiDateString != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = dateFormat.parse(apiDateString);
                // The same formatter is reused for output, and month names follow the default
                // locale. In English, "2013-05-01" becomes "May 01, 2013".
                dateFormat.applyPattern("MMMM dd, yyyy");
                translatedString = dateFormat.format(date);
            } catch (Exception e) {
                // On any failure, including a malformed string, the input is returned unchanged.
                e.printStackTrace();
                Log.e(TAG, "Could not parse date string.");
            }
        }

        return translatedString;
    }

    /**
     * Converts a passed file size in bytes to a more human readable form.
     *
     * @param context a Context for resource loading.
     * @param bytes the number of bytes to convert.
     * @return the translated string.
     */
    public static String convertFileSize(Context context, double bytes) {
        String formattedString;
        // The steps are binary: 1024 bytes per kilobyte and 1048576 per megabyte. Below 1024 the
        // double prints as it is, so 512 shows as "512.0". Negative sizes also land here.
        if (bytes < 1024) {
            formattedString = String.valueOf(bytes) + " " + context.getResources()
                    .getText(R.string.text_file_size_bytes);
        } else if (bytes >= 1024 && bytes < 1024 * 1024) {
            double kilobytes = bytes / 1024;
            // Rounds to two decimals, so 1536 bytes gives 1.5.
            formattedString = String.valueOf(Math.round(kilobytes * 100.0) / 100.0)
                    + " " + context.getResources().getText(R.string.text_file_size_kilobytes);
        } else {
            double megabytes = bytes / 1024 / 1024;
            // 1500000 bytes is 1.4305 megabytes, shown as 1.43.
            formattedString = String.valueOf(Math.round(megabytes * 100.0) / 100.0)
                    + " " + context.getResources().getText(R.string.text_file_size_megabytes);
        }

        return formattedString;
    }

    /**
     * Checks if the current device is a tablet.
     *
     * @param context the context to use for resource access.
     * @return whether or not the device is a tablet.
     */
    public static boolean isDeviceTablet(Context context) {
        boolean tablet = false;

        // A null context reports not a tablet instead of throwing.
        if (context != null) {
            tablet = context.getResources().getBoolean(R.bool.tablet);
        }

        return tablet;
    }

    /**
     * Checks if the current device is a 7" portrait device.
     *
     * @param context the context to use for resource access.
     * @return whether or not the device is a 7" portrait device.
     */
    @SuppressWarnings("unused")
    public static boolean is7InchPortrait(Context context) {
        return context.getResources().getBoolean(R.bool.tablet_7inch);
    }

    /**
     * Checks if the current build is a paid version.
     *
     * @param context the context to use for resource access.
     * @return whether or not the current build is a paid version.
     */
    public static boolean isPaidVersion(Context context) {
        // The content provider reads this to decide which navigation drawer rows appear.
        return context.getResources().getBoolean(R.bool.paid);
    }
}
