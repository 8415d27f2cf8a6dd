package com.lanvono.database;

import android.database.sqlite.SQLiteDatabase;

import com.lanvono.utility.DatabaseHelper;

/**
 * Schema definition for the users table.
 *
 */
public class UsersTable {

    // Table names
    public static final String USERS_TABLE_NAME = "users";

    // Table column IDs on server
    public static final String ID = "_id";

    // Local only item IDs
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SUBDOMAIN = "subdomain";
    public static final String SSL = "ssl";

    // Friendly authenticated user data
    public static final String IS_ADMINISTRATOR = "is_administrator";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String EMAIL = "email";

    // Last known values stored per account
    @SuppressWarnings("unused")
    public static final String LAST_ONLINE = "last_online";
    public static final String LAST_EVENT_COUNT = "last_event_count";
    public static final String LAST_MESSAGE_COUNT = "last_message_count";
    public static final String LAST_TICKET_COUNT = "last_ticket_count";

    // Database creation SQL statement
    private static final String USERS_CREATE =
            "CREATE TABLE IF NOT EXISTS " + USERS_TABLE_NAME + " ("
                    + EMAIL + " TEXT, "
                    + FIRST_NAME + " TEXT, "
                    + ID + " INTEGER PRIMARY KEY, "
                    + IS_ADMINISTRATOR + " INTEGER, "
                    + LAST_EVENT_COUNT + " INTEGER, "
                    + LAST_MESSAGE_COUNT + " INTEGER, "
                    + LAST_NAME + " TEXT, "
                    + LAST_ONLINE + " TEXT, "
                    + LAST_TICKET_COUNT + " INTEGER, "
                    + PASSWORD + " TEXT, "
                    + SSL + " INTEGER, "
                    + SUBDOMAIN + " TEXT, "
                    + USERNAME + " TEXT"
                    + ");";

    // Method to run on database create, performs the create statement
    public static void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS lets this run against a database that already has the table. Because _id
        // is INTEGER PRIMARY KEY, rows inserted without it get an id assigned, and a repeated id
        // fails.
        database.execSQL(USERS_CREATE);
    }

    // Method to run when database version is bumped, upgrades the users table
    public static void onUpgrade(SQLiteDatabase database) {
        // The same create statement goes to upgradeTable, so a new column needs both a constant
        // and an entry in USERS_CREATE. LAST_ONLINE is part of that statement despite its unused
        // marker.
        DatabaseHelper.upgradeTable(database, USERS_TABLE_NAME, USERS_CREATE);
    }
}
