package com.sytanix.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.a.v;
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

public class FavouritesFragment extends h implements v.a_2<Cursor> {

    private String tag = FavouritesFragment.class.getSimpleName();

    public ListView favouriteList;
    public static CursorAdapter favouritesAdapter;

    String postId;
    String  postTitle;
    String thumbUrl;

    public FavouritesFragment() {
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fvrt, container, false);

        favouritesAdapter = new LovedPostAdapter(e(), null, 0);

        favouriteList = (ListView) rootView.findViewById(R.id.fvrtList);
        favouriteList.setAdapter(favouritesAdapter);
        View emptyView = rootView.findViewById(R.id.fvrtempty);
        favouriteList.setEmptyView(emptyView);

        m().a(0, null, this);

        android.support.c.a.a_2.b(favouriteList, true);

        favouriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(f(), ViewPost.class);

                Uri uri = Uri.parse(PostProvider.CONTENT_URI + "/" + l);
                intent.putExtra("type", uri);

                String filter = "_id=" + uri.getLastPathSegment();
                Cursor cursor = f().getContentResolver().query(PostProvider.CONTENT_URI, DatabaseHelper.postColumns,
                        filter, null, null);
                cursor.moveToFirst();

                postId = cursor.getString(cursor.getColumnIndex("postid"));
                postTitle = cursor.getString(cursor.getColumnIndex("title"));
                thumbUrl = cursor.getString(cursor.getColumnIndex("url"));

                intent.putExtra("fvrt", true);
                intent.putExtra("postID", postId);
                intent.putExtra("title", postTitle);
                intent.putExtra("thumbUrl", thumbUrl);
                intent.putExtra("fvrt", true);

                a(intent);
            }
        });

        favouriteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, final long l) {
                Uri uri = Uri.parse(PostProvider.CONTENT_URI + "/" + l);
                final String filter = "_id=" + uri.getLastPathSegment();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                               f().getContentResolver().delete(PostProvider.CONTENT_URI, filter, null);
                                Toast.makeText(e(), "Post Removed", Toast.LENGTH_SHORT).show();
                               restartLoader();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Keep the post
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(f());
                builder.setMessage("Remove from favourite list?").setPositiveButton(a(android.R.string.yes), dialogClickListener)
                        .setNegativeButton(a(android.R.string.no), dialogClickListener).show();

                return true;
            }
        });

        return rootView;
    }

    @Override
    public android.support.v4.b.e<Cursor> a(int id, Bundle args) {
        return new android.support.v4.b.d(e(), PostProvider.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void a(android.support.v4.b.e<Cursor> loader, Cursor data) {
        favouritesAdapter.swapCursor(data);
    }

    @Override
    public void a(android.support.v4.b.e<Cursor> loader) {
        favouritesAdapter.swapCursor(null);
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
    }

    @Override
    public void p() {
        super.p();
        restartLoader();
    }

    public void restartLoader() {
        m().b(0, null, this);
    }

    @Override
    public boolean a(MenuItem item) {

        item.getItemId();

        return super.a(item);
    }
}
