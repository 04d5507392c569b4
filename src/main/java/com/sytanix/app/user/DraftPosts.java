/*
 * Lists saved drafts from DraftPostProvider in a ListView, and lets the user open or copy each
 * draft's stored url. A LoaderManager loader queries the provider, and its callbacks swap the
 * cursor into a DraftListAdapter. A tap looks up the row by id and opens BrowserActivity with the
 * row's content URI and url. A long press runs the same lookup and copies the url to the
 * clipboard. The list view and adapter are static fields that each onCreate replaces.
 */
package com.sytanix.app.user;

import android.app.LoaderManager;
import android.content.ClipData;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sytanix.app.Browser.BrowserActivity;
import com.sytanix.app.DataBase.DatabaseHelper;
import com.sytanix.app.DataBase.DraftListAdapter;
import com.sytanix.app.DataBase.DraftPostProvider;
import com.sytanix.app.R;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to Cursor.
 */
public class DraftPosts extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    public static ListView listView;
    public static CursorAdapter draftAdapter;
    /**
     * Holds the url from the latest tap or long press; each lookup that finds its row overwrites
     * it.
     */
    String selectedUrl;

    private void copyUrl(String url) {
        // Before Honeycomb the text-only ClipboardManager is used; later versions get a ClipData
        // labelled "Copied Text". Both paths show the same toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(url);
            Toast.makeText(this, "Url Copied", Toast.LENGTH_SHORT).show();
            return;
        }
        ((android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", url));
        Toast.makeText(this, "Url Copied", Toast.LENGTH_SHORT).show();
    }

    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        // Swaps in the loader's cursor; null empties the list.
        draftAdapter.swapCursor(cursor);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.draftlists);
        // Starts with no cursor; rows appear once onLoadFinished delivers one.
        draftAdapter = new DraftListAdapter(this, null, 0, this);
        listView.setAdapter(draftAdapter);
        // The empty view shows whenever the adapter has no rows, including before the first load
        // finishes.
        listView.setEmptyView(findViewById(R.id.empty));
        // The loader reads DraftPostProvider, and the click handlers below look up the same rows by
        // id there.
        getLoaderManager().initLoader(0, null, this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent openHistory = new Intent(DraftPosts.this, BrowserActivity.class);
                // For a row id of 5 this is CONTENT_URI + "/5"; its last path segment, "5",
                // becomes the selection "_id=5".
                Uri url = Uri.parse(DraftPostProvider.CONTENT_URI + "/" + id);
                openHistory.putExtra("type", url);
                // The query is built from the id; if no row matches, nothing opens.
                Cursor cursor = DraftPosts.this.getContentResolver().query(DraftPostProvider.CONTENT_URI, DatabaseHelper.draftColumns, "_id=" + url.getLastPathSegment(), null, null);
                if (cursor.moveToFirst()) {
                    // A draft keeps its thumbnail in the "url" column.
                    DraftPosts.this.selectedUrl = cursor.getString(cursor.getColumnIndex("url"));
                    openHistory.putExtra("url", DraftPosts.this.selectedUrl);
                    DraftPosts.this.startActivity(openHistory);
                }
                cursor.close();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Uri url = Uri.parse(DraftPostProvider.CONTENT_URI + "/" + id);
                // The same id lookup as a tap, used here to copy the url instead of opening it.
                Cursor cursor = DraftPosts.this.getContentResolver().query(DraftPostProvider.CONTENT_URI, DatabaseHelper.draftColumns, "_id=" + url.getLastPathSegment(), null, null);
                if (cursor.moveToFirst()) {
                    DraftPosts.this.selectedUrl = cursor.getString(cursor.getColumnIndex("url"));
                    DraftPosts.this.copyUrl(DraftPosts.this.selectedUrl);
                }
                cursor.close();
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });
        setTitle("Drafts");
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id 0 queries every row with all columns, no selection and the provider's default
        // order.
        return new CursorLoader(this, DraftPostProvider.CONTENT_URI, null, null, null, null);
    }

    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    public void onLoaderReset(Loader loader) {
        // Clears the adapter's cursor as the loader resets its data.
        draftAdapter.swapCursor(null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item still reaches the superclass, including Up after finish().
        return super.onOptionsItemSelected(item);
    }
}
