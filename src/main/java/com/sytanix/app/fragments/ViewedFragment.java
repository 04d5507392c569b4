/*
 * Lists viewed posts from ViewedPostProvider through a CursorAdapter: a tap reopens a post, a long
 * press deletes one row, and confirmClearHistory deletes them all. The cursor comes from
 * onCreateLoader, which queries CONTENT_URI. onLoadFinished and onLoaderReset put the resulting
 * cursor into the static adapter or take it out. reloadHistory re-runs that query with id 0 and is
 * called after each delete and from onResume(), so changes show without rebuilding the view.
 */
package com.sytanix.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sytanix.app.DataBase.DatabaseHelper;
import com.sytanix.app.DataBase.ViewedPostAdapter;
import com.sytanix.app.DataBase.ViewedPostProvider;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;

public class ViewedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    LinearLayout emptyView;
    public ListView historyList;
    /**
     * Static, so confirmClearHistory's null check only tells whether a view has been built at
     * least once.
     */
    public static CursorAdapter adapter;
    /**
     * These three are filled from the row read on each tap, just before being copied into the
     * intent.
     */
    String postId;
    String title;
    String thumbUrl;
    private String logTag = ViewedFragment.class.getSimpleName();

    /**
     * Passes no projection, selection, arguments or sort order to the query on
     * ViewedPostProvider.CONTENT_URI.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new android.support.v4.content.CursorLoader(getContext(),
                ViewedPostProvider.CONTENT_URI, null, null,
                null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.viewed, container, false);
        // Created with no cursor; rows appear once a cursor is swapped in by the onLoadFinished
        // callback.
        adapter = new ViewedPostAdapter(getContext(), null, 0);
        historyList = (ListView) rootView.findViewById(R.id.ViewedList);
        historyList.setAdapter(adapter);
        emptyView = (LinearLayout) rootView.findViewById(R.id.noHistory);

        // The noHistory layout is shown in place of the list whenever the adapter reports no rows.
        historyList.setEmptyView(emptyView);

        // Passes id 0 and this object, the same pair reloadHistory uses.
        getLoaderManager().initLoader(0, null, this);

        android.support.v4.view.ViewCompat.setNestedScrollingEnabled(historyList, true);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(), ViewPost.class);

                // The row id becomes the last path segment, so id 7 gives a URI ending in /7 and a
                // selection of _id=7 that matches just that row.
                Uri postUri = Uri.parse(ViewedPostProvider.CONTENT_URI + "/" + id);
                intent.putExtra("type", postUri);
                String whereSelection = "_id=" + postUri.getLastPathSegment();
                Cursor cursor = getActivity().getContentResolver().query(ViewedPostProvider.CONTENT_URI,
                        DatabaseHelper.postViewedColumns, whereSelection, null, null);

                // Relies on the row still existing; the three values are read from the first row
                // of the result.
                cursor.moveToFirst();
                postId = cursor.getString(cursor.getColumnIndex("postid"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                thumbUrl = cursor.getString(cursor.getColumnIndex("url"));
                cursor.close();
                intent.putExtra("postID", postId);
                intent.putExtra("title", title);
                intent.putExtra("thumbUrl", thumbUrl);
                // viewed true marks the request as coming from this history list.
                intent.putExtra("viewed", true);
                startActivity(intent);
            }
        });
        // Asks for confirmation and, on Yes, deletes just that row and reloads the list; returning
        // true marks the long press as consumed.
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter,
                                           final View view, int position, long id) {
                Uri postUri = Uri.parse(ViewedPostProvider.CONTENT_URI + "/" + id);
                final String whereSelection = "_id=" + postUri.getLastPathSegment();
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, and only the positive button does
                        // anything.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getActivity().getContentResolver().delete(ViewedPostProvider.CONTENT_URI, whereSelection, null);
                                Toast.makeText(getContext(), "Post Removed", Toast.LENGTH_SHORT).show();
                                reloadHistory();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Remove from viewed history?").setPositiveButton(getString(android.R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Swaps in null so the adapter no longer holds a cursor from this loader.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // Each new cursor replaces the previous one in the adapter; swapCursor returns the old
        // cursor rather than closing it.
        adapter.swapCursor(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before deleting every history row. The null selection in the delete call matches all
     * rows, and the list is reloaded before the toast.
     */
    public void confirmClearHistory() {
        if (adapter != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            getActivity().getContentResolver().delete(ViewedPostProvider.CONTENT_URI, null, null);
                            reloadHistory();
                            Toast.makeText(getContext(), "History Cleared", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Clear all history?").setPositiveButton(getString(android.R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
        } else {
            Toast.makeText(getContext(), "No history to delete", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Calls getLoaderManager().restartLoader with id 0 and this object, the same pair used when the
     * view was built, so the query from onCreateLoader runs again.
     */
    public void reloadHistory() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Reloads the history each time onResume() runs, after the superclass's own handling.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadHistory();
    }
}
