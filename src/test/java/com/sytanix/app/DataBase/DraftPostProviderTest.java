/*
 * Runs the four operations of DraftPostProvider through the app's ContentResolver, addressing it
 * only by CONTENT_URI. Two drafts are inserted, read back with no projection, selection or sort
 * order, then one is updated and the other deleted, each narrowed by a title selection. Each step
 * checks the count it returns and the row contents that follow. draft builds the column values
 * every insert uses.
 */
package com.sytanix.app.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database through DraftPostProvider, as the manifest registers it (the local drafts rest on it). */
@RunWith(RobolectricTestRunner.class)
public class DraftPostProviderTest {

    /**
     * Fills the columns the draft rows carry; only title and time differ between calls.
     */
    private static ContentValues draft(String title, String time) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("postid", "<p>" + title + "</p>");
        values.put("url", "");
        values.put("tags", "tag");
        values.put("categories", "Android");
        values.put("time", time);
        return values;
    }

    @Test
    public void insertQueryUpdateDelete() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(DraftPostProvider.CONTENT_URI, draft("older", "2026-01-01 10:00:00"));
        // Inserted second, so with no sort order this row is expected first.
        resolver.insert(DraftPostProvider.CONTENT_URI, draft("newer", "2026-01-02 10:00:00"));

        // A null projection brings back every column, so getColumnIndex finds "title" and later
        // "tags".
        try (Cursor cursor = resolver.query(DraftPostProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("newer", cursor.getString(cursor.getColumnIndex("title")));
            cursor.moveToNext();
            assertEquals("older", cursor.getString(cursor.getColumnIndex("title")));
        }

        ContentValues change = new ContentValues();
        change.put("tags", "changed");
        // The "?" is bound to "older", which matches exactly one of the two rows, so update
        // returns 1.
        assertEquals(1, resolver.update(DraftPostProvider.CONTENT_URI, change, "title=?", new String[]{"older"}));
        // A literal in the selection with no arguments works as well as a bound "?".
        try (Cursor cursor = resolver.query(DraftPostProvider.CONTENT_URI, null, "title='older'", null, null)) {
            cursor.moveToFirst();
            assertEquals("changed", cursor.getString(cursor.getColumnIndex("tags")));
        }

        assertEquals(1, resolver.delete(DraftPostProvider.CONTENT_URI, "title=?", new String[]{"newer"}));
        try (Cursor cursor = resolver.query(DraftPostProvider.CONTENT_URI, null, "title='newer'", null, null)) {
            // moveToFirst returns false on an empty cursor, which shows the delete removed the
            // only "newer" row.
            assertFalse(cursor.moveToFirst());
        }
    }
}
