/*
 * Drives LanvonoContentProvider through the application's ContentResolver. One account row is
 * inserted, read back from the users URI and from the navigation drawer URI, then deleted by its
 * id. rows flattens each cursor into "col0:col1" strings, so each query result is compared as a
 * single list string.
 */
package com.lanvono.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.lanvono.database.UsersTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanvonoContentProviderTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads only the first two columns, both as strings, and closes the cursor, which cannot be
     * used afterwards.
     */
    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + ":" + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void accountIsStoredListedInTheDrawerAndDeleted() {
        ContentValues values = new ContentValues();
        values.put(UsersTable.ID, 7);
        values.put(UsersTable.USERNAME, "alice");
        values.put(UsersTable.PASSWORD, "secret");
        values.put(UsersTable.SUBDOMAIN, "acme");
        values.put(UsersTable.SSL, 0);
        values.put(UsersTable.FIRST_NAME, "Alice");
        mResolver.insert(LanvonoContentProvider.CONTENT_URI_USERS, values);

        Cursor users = mResolver.query(LanvonoContentProvider.CONTENT_URI_USERS,
                new String[]{UsersTable.ID, UsersTable.SUBDOMAIN}, null, null, null);
        assertEquals("[7:acme]", rows(users).toString());

        // The free build lists the account between the headings, and no paid-only rows
        Cursor drawer = mResolver.query(LanvonoContentProvider.CONTENT_URI_NAVIGATION_DRAWER_CONTENT,
                new String[]{UsersTable.ID, UsersTable.USERNAME}, null, null, null);
        // The drawer mixes heading rows (id -1) with the stored account and with section rows (id
        // -2); the account sits between the ACCOUNTS and SECTIONS headings.
        assertEquals("[-1:ACCOUNTS, 7:alice, -1:SECTIONS, -2:Activity, -2:Messages, -2:Tickets]",
                rows(drawer).toString());

        // Deleting by the appended id 7 reports one row affected, and the query after it returns
        // no rows.
        assertEquals(1, mResolver.delete(
                ContentUris.withAppendedId(LanvonoContentProvider.CONTENT_URI_USERS, 7), null, null));
        Cursor left = mResolver.query(LanvonoContentProvider.CONTENT_URI_USERS, null, null, null,
                null);
        assertTrue(rows(left).isEmpty());
    }
}
