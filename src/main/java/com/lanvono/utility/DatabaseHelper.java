package com.lanvono.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvono.database.UsersTable;

/**
 * Opens, creates and upgrades the app's local database.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /*
     * CONSTANTS
     */

    private static final String DATABASE_NAME = "lanvono.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * INHERITED METHODS
     */

    @Override
    public void onCreate(SQLiteDatabase database) {
        UsersTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        UsersTable.onUpgrade(database);
    }

    /*
     * UTILITY FUNCTIONS
     */

    /**
     * Moves a table to a new create statement, keeping the rows of the columns both versions have.
     *
     * @param database the database to upgrade.
     * @param table the name of the table.
     * @param createStatement the statement that creates the new version of the table.
     */
    public static void upgradeTable(SQLiteDatabase database, String table,
                                    String createStatement) {
        String oldTable = table + "_old";

        database.beginTransaction();
        try {
            database.execSQL("DROP TABLE IF EXISTS " + oldTable);
            database.execSQL("ALTER TABLE " + table + " RENAME TO " + oldTable);
            database.execSQL(createStatement);

            // Copy the columns that stand in both versions
            StringBuilder columns = new StringBuilder();
            Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")",
                    null);
            Cursor oldCursor = database.rawQuery("SELECT * FROM " + oldTable
                    + " LIMIT 0", null);
            while (cursor.moveToNext()) {
                String column = cursor.getString(cursor.getColumnIndex("name"));
                if (oldCursor.getColumnIndex(column) != -1) {
                    if (columns.length() > 0) {
                        columns.append(", ");
                    }
                    columns.append(column);
                }
            }
            cursor.close();
            oldCursor.close();

            database.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT " + columns
                    + " FROM " + oldTable);
            database.execSQL("DROP TABLE " + oldTable);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
