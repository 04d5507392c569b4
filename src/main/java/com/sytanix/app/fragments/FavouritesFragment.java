/*
 * Lists posts saved in the PostProvider content provider and lets the user open or remove them. A
 * CursorLoader with id 0 queries the provider, and its cursor is swapped into a LovedPostAdapter.
 * The loader is restarted on every resume and after each deletion so the list follows the
 * database. A tap looks up the row by its _id and launches ViewPost with that post's stored
 * fields. A long press asks for confirmation before deleting the row.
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
import android.widget.ListView;
import android.widget.Toast;

import com.sytanix.app.DataBase.DatabaseHelper;
import com.sytanix.app.DataBase.LovedPostAdapter;
import com.sytanix.app.DataBase.PostProvider;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;

public class FavouritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private String tag = FavouritesFragment.class.getSimpleName();

    public ListView favouriteList;
    /**
     * Static, so it is shared by all instances and replaced each time a view is created; the
     * loader callbacks write into whichever adapter was created last.
     */
    public static CursorAdapter favouritesAdapter;

    /**
     * These three fields are filled from the tapped row just before the post screen is launched.
     */
    String postId;
    String  postTitle;
    String thumbUrl;

    public FavouritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fvrt, container, false);

        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        favouritesAdapter = new LovedPostAdapter(getContext(), null, 0);

        favouriteList = (ListView) rootView.findViewById(R.id.fvrtList);
        favouriteList.setAdapter(favouritesAdapter);
        View emptyView = rootView.findViewById(R.id.fvrtempty);
        // The list shows this view whenever the adapter has no rows.
        favouriteList.setEmptyView(emptyView);

        getLoaderManager().initLoader(0, null, this);

        android.support.v4.view.ViewCompat.setNestedScrollingEnabled(favouriteList, true);

        favouriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ViewPost.class);

                // The list passes the row's _id as id, so for id 42 the URI ends in /42 and the
                // filter below becomes "_id=42".
                Uri uri = Uri.parse(PostProvider.CONTENT_URI + "/" + id);
                intent.putExtra("type", uri);

                String filter = "_id=" + uri.getLastPathSegment();
                Cursor cursor = getActivity().getContentResolver().query(PostProvider.CONTENT_URI, DatabaseHelper.postColumns,
                        filter, null, null);
                // Only the first row is read; filtering on _id selects at most one.
                cursor.moveToFirst();

                postId = cursor.getString(cursor.getColumnIndex("postid"));
                postTitle = cursor.getString(cursor.getColumnIndex("title"));
                thumbUrl = cursor.getString(cursor.getColumnIndex("url"));
                cursor.close();

                // Passes the saved post id, title and thumbnail URL along with the "fvrt" flag, in
                // addition to the row URI already stored under "type".
                intent.putExtra("fvrt", true);
                intent.putExtra("postID", postId);
                intent.putExtra("title", postTitle);
                intent.putExtra("thumbUrl", thumbUrl);

                startActivity(intent);
            }
        });

        favouriteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, final long id) {
                Uri uri = Uri.parse(PostProvider.CONTENT_URI + "/" + id);
                // Declared final so the dialog listener can still use it after this method
                // returns.
                final String filter = "_id=" + uri.getLastPathSegment();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                               // Deletes only the row with this _id, then restarts the loader so
                               // the list drops it.
                               getActivity().getContentResolver().delete(PostProvider.CONTENT_URI, filter, null);
                                Toast.makeText(getContext(), "Post Removed", Toast.LENGTH_SHORT).show();
                               restartLoader();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Keep the post
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Remove from favourite list?").setPositiveButton(getString(android.R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(android.R.string.no), dialogClickListener).show();

                // Returning true consumes the long press so it is not also handled as a tap.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort order fetch every column of every row in the
        // provider's default order.
        return new android.support.v4.content.CursorLoader(getContext(), PostProvider.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // swapCursor gives the adapter the new cursor without closing the old one, which the
        // loader manages.
        favouritesAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is about to release.
        favouritesAdapter.swapCursor(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries each time the fragment resumes, so changes made while it was hidden show up.
        restartLoader();
    }

    public void restartLoader() {
        // Restarting discards the previous loader's data and runs a fresh query through
        // onCreateLoader.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
