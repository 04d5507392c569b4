package com.sytanix.app.DataBase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A provider over one table of DatabaseHelper's database. Like DraftPostProvider, every operation
 * ignores the Uri and works on the whole table, so callers narrow rows through the selection
 * (with its selectionArgs). A null projection returns every column; without a sort order the
 * newest row comes first.
 */
public abstract class TableProvider extends ContentProvider {
    private final String table;
    private final Uri contentUri;

    SQLiteDatabase database;

    TableProvider(String table, Uri contentUri) {
        this.table = table;
        this.contentUri = contentUri;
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
        return database.query(table, projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : "_id DESC");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(table, null, values);
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return database.update(table, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
