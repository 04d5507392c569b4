package com.sytanix.app.DataBase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Ids of the posts the user has published from the app (table authorposts): postid and time.
 * Like DraftPostProvider, every operation ignores the Uri and works on the whole table, so
 * callers narrow rows through the selection (with its selectionArgs).
 */
public class AuthorPostIDProvider extends ContentProvider {
    /**
     * The authority for the provider
     */
    public static final String AUTHORITY = "com.sytanix.app.DataBase.authorpostidprovider";
    /**
     * The content:// style URL
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/posts");

    SQLiteDatabase database;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(DatabaseHelper.AuthorPost_TABLE, null,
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
        // A null projection returns every column; without a sort order the newest row comes first.
        return database.query(DatabaseHelper.AuthorPost_TABLE, projection,
                selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : "_id DESC");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported");
    }

}
