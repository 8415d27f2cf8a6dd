/*
 * Serves the users table through three URI shapes: the whole table, one row by numeric id, and a
 * navigation drawer listing. Each method matches the URI with the shared static matcher and throws
 * IllegalArgumentException for a shape it does not handle; insert accepts only the table URI,
 * while update and delete accept only the row URI. Query cursors register a notification URI, and
 * writes notify the resolver so those cursors can reload. The drawer query puts the stored user
 * rows between two in-memory cursors of headings and section items built from string resources.
 */
package com.lanvono.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanvono.LanvonoApplication;
import com.lanvono.BuildConfig;
import com.lanvono.R;
import com.lanvono.database.UsersTable;
import com.lanvono.utility.DatabaseHelper;

import java.util.Locale;

/**
 * Enables centralized data storage, retrieval and management for the Lanvono app.
 *
 */
public class LanvonoContentProvider extends ContentProvider {

    /*
     * CONSTANTS
     */

    private static final String TAG = "LanvonoContentProvider";

    /*
     * STATIC FIELDS
     */

    // URI essentials
    private static final String AUTHORITY = BuildConfig.PROVIDER_AUTHORITY;
    /**
     * Path segment shared by all three URIs, so the drawer and row URIs are children of the table
     * URI.
     */
    private static final String BASE_PATH_USERS = "users";
    public static final Uri CONTENT_URI_USERS = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH_USERS);
    /**
     * Codes returned by the matcher; only their distinctness matters to the switch statements
     * below.
     */
    private static final int USERS = 11;
    private static final int USER_ID = 10;
    private static final int NAVIGATION_DRAWER_CONTENT = 12;

    public static final Uri CONTENT_URI_NAVIGATION_DRAWER_CONTENT =
            Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_USERS + "/navigation_drawer");

    /**
     * Any URI not added below matches as NO_MATCH, which falls into each method's default branch
     * and throws.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_USERS, USERS);
        // The "#" wildcard matches only a numeric segment, so "users/navigation_drawer" never
        // matches here and reaches the next pattern instead.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_USERS + "/#", USER_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_USERS + "/navigation_drawer",
                NAVIGATION_DRAWER_CONTENT);
    }

    /*
     * PRIVATE VARIABLES
     */

    private DatabaseHelper mDatabaseHelper = null;

    /*
     * INHERITED METHODS
     */

    // Setup the database helper
    @Override
    public boolean onCreate() {
        // Every CRUD method dereferences this helper, so none of them may run before onCreate.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // The main query executer, defines the formatting of all returned cursors
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Create helper and extra objects needed
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Opened before the switch, so even an unknown URI opens the database before the default
        // branch throws.
        SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        Cursor cursor;
        Cursor serviceCursor;

        switch (sURIMatcher.match(uri)) {
            case USER_ID:
                queryBuilder.setTables(UsersTable.USERS_TABLE_NAME);
                queryBuilder.appendWhere(UsersTable.USERS_TABLE_NAME + "."
                        + UsersTable.ID + "=" + uri.getLastPathSegment());
                break;
            case USERS:
                queryBuilder.setTables(UsersTable.USERS_TABLE_NAME);
                break;
            case NAVIGATION_DRAWER_CONTENT:
                // Get the default query from the database
                queryBuilder.setTables(UsersTable.USERS_TABLE_NAME);
                assert database != null;
                // Applies the caller's projection, selection and sort to the user rows only;
                // MergeCursor exposes each part's own columns at its rows, so name-based reads
                // work across the list only if the projection uses _id, message and type.
                serviceCursor = queryBuilder.query(database, projection, selection, selectionArgs,
                        null, null, sortOrder);

                // Values of the type column: 0 marks a heading row, 1 a selectable row.
                final int CATEGORY = 0, ITEM = 1;

                // Add the "ADD ACCOUNT" item
                assert getContext() != null;
                String addAccount = getContext().getResources()
                        .getText(R.string.slidingmenu_add_account).toString();

                // Create category strings for navigation options
                String accounts = getContext().getResources()
                        .getText(R.string.slidingmenu_category_accounts).toString()
                        .toUpperCase(Locale.getDefault());
                String tabs = getContext().getResources()
                        .getText(R.string.slidingmenu_category_sections).toString()
                        .toUpperCase(Locale.getDefault());

                // Create the navigation option strings
                String activity = getContext().getResources()
                        .getText(R.string.title_fragment_activity).toString();
                String milestones = getContext().getResources()
                        .getText(R.string.title_fragment_milestones).toString();
                String messages = getContext().getResources()
                        .getText(R.string.title_fragment_messages).toString();
                String tickets = getContext().getResources()
                        .getText(R.string.title_fragment_tickets).toString();
                String notebooks = getContext().getResources()
                        .getText(R.string.title_fragment_notebooks).toString();
                String people = getContext().getResources()
                        .getText(R.string.title_fragment_people).toString();

                // Create the basic cursors
                MatrixCursor before = new MatrixCursor(new String[]{BaseColumns._ID,
                        "message", "type"});
                MatrixCursor after = new MatrixCursor(new String[]{BaseColumns._ID,
                        "message", "type"});

                // Add the top "ACCOUNTS" category heading
                before.addRow(new String[]{String.valueOf(-1), accounts,
                        String.valueOf(CATEGORY)});

                // Add the value for the "ADD ACCOUNT" option if the current build is not a limited
                // version
                boolean isPaidVersion = LanvonoApplication.isPaidVersion(getContext());
                // The add-account row uses _id 0, which sets it apart from headings (-1) and
                // sections (-2).
                if (isPaidVersion) {
                    after.addRow(new String[]{String.valueOf(0), addAccount,
                            String.valueOf(ITEM)});
                }

                // Add the "SECTIONS" category heading
                after.addRow(new String[]{String.valueOf(-1), tabs, String.valueOf(CATEGORY)});

                // Add the section items, with a negative _id to tell them apart from accounts
                after.addRow(new String[]{String.valueOf(-2), activity, String.valueOf(ITEM)});
                if (isPaidVersion) {
                    after.addRow(new String[]{String.valueOf(-2), milestones, String.valueOf(ITEM)});
                }
                after.addRow(new String[]{String.valueOf(-2), messages, String.valueOf(ITEM)});
                after.addRow(new String[]{String.valueOf(-2), tickets, String.valueOf(ITEM)});
                if (isPaidVersion) {
                    after.addRow(new String[]{String.valueOf(-2), notebooks, String.valueOf(ITEM)});
                }

                if (isPaidVersion) {
                    after.addRow(new String[]{String.valueOf(-2), people, String.valueOf(ITEM)});
                }

                // Merge cursors and assign
                Cursor[] cursors = new Cursor[]{before, serviceCursor, after};
                // Array order fixes the drawer order: accounts heading, stored users, then the
                // trailing rows.
                cursor = new MergeCursor(cursors);

                // Watch the users URI for changes
                assert serviceCursor != null;
                // Registered on the user rows with the table URI, so the table-URI notifications
                // from insert and delete reach this cursor.
                serviceCursor.setNotificationUri(getContext().getContentResolver(),
                        CONTENT_URI_USERS);

                // Returns early, skipping the shared query below and its notification registration
                // on the request URI.
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Set the whatever cursor was specified by URI
        assert database != null;
        // Shared path for the table and single-row URIs; the row case already carries its id
        // restriction from appendWhere.
        cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null,
                sortOrder);

        // Watch the queried URI for changes
        assert cursor != null;
        assert getContext() != null;
        // Registers the exact request URI, so a row cursor watches its own users/<id> URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Create the helper and extra objects needed
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // Stays 0 when the insert fails, so the caller then gets a URI ending in /0 and the change
        // notification still fires.
        long itemID = 0;

        switch (sURIMatcher.match(uri)) {
            case USERS:
                try {
                    assert database != null;
                    // A row whose _id already exists breaks the PRIMARY KEY, throws SQLException
                    // and is only logged.
                    itemID = database.insertOrThrow(UsersTable.USERS_TABLE_NAME, null, values);
                } catch (SQLException e) {
                    Log.d(TAG, "Could not insert user with id "
                            + values.get(UsersTable.ID));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notify resolver of change and return
        assert getContext() != null;
        assert getContext().getContentResolver() != null;
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse(CONTENT_URI_USERS + "/" + itemID);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Create helper and extra objects needed
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

        int rowsDeleted;

        switch (sURIMatcher.match(uri)) {
            case USER_ID:
                // Restrict to the user ID from the URI
                String deleteWhereClause = UsersTable.USERS_TABLE_NAME + "."
                        + UsersTable.ID + "=?";
                String[] deleteSelectionArgs = new String[]{uri.getLastPathSegment()};

                assert database != null;
                assert getContext() != null;
                rowsDeleted = database.delete(UsersTable.USERS_TABLE_NAME, deleteWhereClause,
                        deleteSelectionArgs);
                // Notifies the table URI as well as the row URI so the list and drawer cursors,
                // which watch the table URI, see the removal.
                getContext().getContentResolver().notifyChange(CONTENT_URI_USERS, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Create helper and extra objects needed
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        int rowsAffected;

        switch (sURIMatcher.match(uri)) {
            case USER_ID:
                // Restrict to the user ID from the URI
                String updateWhereClause = UsersTable.USERS_TABLE_NAME + "."
                        + UsersTable.ID + "=?";
                String[] updateSelectionArgs = new String[]{uri.getLastPathSegment()};

                assert database != null;
                rowsAffected = database.update(UsersTable.USERS_TABLE_NAME, values,
                        updateWhereClause, updateSelectionArgs);
                // Only the row URI is notified here, unlike delete, which also notifies the table
                // URI.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Count of rows changed, 0 when no user has that id.
        return rowsAffected;
    }
}
