/*
 * Checks DatabaseHelper.upgradeTable on an in-memory database made by SQLiteDatabase.create: a
 * table is rebuilt to a new schema, and the rows of the columns both schemas share are kept.
 */
package com.lanvono.utility;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void upgradeTableKeepsTheRowsOfTheColumnsThatStay() {
        SQLiteDatabase database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY, username TEXT, dropped TEXT)");
        database.execSQL("INSERT INTO users VALUES (3, 'bob', 'x')");

        // The new schema drops the column named dropped and adds ssl. Row 3 keeps its _id and
        // username, ssl comes back null, and the row count stays 1.
        DatabaseHelper.upgradeTable(database, "users",
                "CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY, username TEXT, ssl INTEGER)");

        Cursor cursor = database.rawQuery("SELECT _id, username, ssl FROM users", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals(3, cursor.getInt(0));
        assertEquals("bob", cursor.getString(1));
        assertEquals(true, cursor.isNull(2));
        cursor.close();
    }
}
