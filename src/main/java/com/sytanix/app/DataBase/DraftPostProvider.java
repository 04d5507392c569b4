/*
 * Exposes the draftposts table to other components through a ContentResolver at CONTENT_URI.
 * onCreate opens one writable database and keeps it in the database field, which every later
 * insert, query, update and delete uses. Each operation works on the draft table with the caller's
 * selection and does not read the URI path.
 */
package com.sytanix.app.DataBase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DraftPostProvider extends ContentProvider {
    /**
     * The authority for the provider
     */
    public static final String AUTHORITY = "com.sytanix.app.DataBase.draftpostprovider";
    /**
     * The content:// style URL
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/posts");
    /**
     * matcher for incoming URIs
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, "posts", 1);// match all posts
        URI_MATCHER.addURI(AUTHORITY, "posts/#", 2);// match single post
        URI_MATCHER.addURI(AUTHORITY, "posts", 3);
        URI_MATCHER.addURI(AUTHORITY, "posts", 4);
        URI_MATCHER.addURI(AUTHORITY, "posts", 5);
        URI_MATCHER.addURI(AUTHORITY, "posts", 6);
    }

    /**
     * Null until onCreate runs; the platform calls onCreate before routing any request to this
     * provider.
     */
    SQLiteDatabase database;

    /**
     * Returns the number of rows removed; a null selection deletes every draft.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(DatabaseHelper.DraftPost_TABLE,
                selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * SQLiteDatabase.insert returns -1 when the row can't be written, so a failed insert yields
     * CONTENT_URI with /-1 appended rather than an exception.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(DatabaseHelper.DraftPost_TABLE, null,
                values);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());

        database = dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A null projection gives all draft columns, and without a sort order the newest come
        // first.
        return database.query(DatabaseHelper.DraftPost_TABLE,projection,
                selection, selectionArgs,null,null,sortOrder != null ? sortOrder : "time DESC");
    }

    /**
     * Returns the count of rows changed; as with delete, a null selection applies to all drafts.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return database.update(DatabaseHelper.DraftPost_TABLE,
                values, selection, selectionArgs);
    }

}
