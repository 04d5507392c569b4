/*
 * Robolectric tests for the favourites and viewed-history lists that MainActivity opens from its
 * options menu. Posts are opened from the recent list into ViewPost and favourited or recorded
 * there. The tests then find them again through route, which clicks a menu item and waits until
 * the list holds a given number of rows. The app's two content providers are registered as
 * subclasses that collect into the static rowCursors every cursor returned for a query with a
 * selection. That lets tap check that opening a row closes the cursor it queried for that row.
 * main is built lazily by readRecent and used by the other helpers, so each test must call
 * readRecent first.
 */
package com.sytanix.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.app.DataBase.PostProvider;
import com.sytanix.app.DataBase.ViewedPostProvider;
import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.PostViewFragment;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/** Favourites and the viewed history, through the main screen's routes against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesAndViewedTest {
    // MainActivity's options menu item ids
    private static final int FAVOURITES = 5, VIEWED = 6, CLEAR_VIEWED = 7;

    /**
     * Null until readRecent builds it; route and tap click on it, so they only work after a
     * readRecent call.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Frames only when the clock moves: a post page's spinner (autostart on attach) animates
        // forever once hidden, which idle() would otherwise run without end.
        ShadowChoreographer.setPaused(true);
        // Unlike ReadPostTest, the site is started again before every test here.
        Site.start();
        // Both providers are registered under the app's own authorities, so the app's resolver
        // queries reach these subclasses.
        Robolectric.setupContentProvider(Favourites.class, PostProvider.AUTHORITY);
        Robolectric.setupContentProvider(Viewed.class, ViewedPostProvider.AUTHORITY);
    }

    /** The app's providers, keeping the cursors they give for one row (a query with a selection). */
    private static final List<Cursor> rowCursors = new ArrayList<>();

    /**
     * Delegates the query to PostProvider and only passes the resulting cursor through kept.
     */
    public static class Favourites extends PostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return kept(super.query(uri, projection, selection, args, order), selection);
        }
    }

    public static class Viewed extends ViewedPostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return kept(super.query(uri, projection, selection, args, order), selection);
        }
    }

    /**
     * A query with no selection is a whole-list query and is not kept, so rowCursors only collects
     * single-row lookups.
     */
    private static Cursor kept(Cursor cursor, String selection) {
        if (selection != null) {
            rowCursors.add(cursor);
        }
        return cursor;
    }

    /** Taps a list's row and returns what it opens; the row's own query must have been closed. */
    private Intent tap(ListView list, int position) {
        // Cleared first so that only the query made by this tap is counted.
        rowCursors.clear();
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        // Exactly one selected query must happen per tap, and its cursor must already be closed
        // when the click returns.
        assertEquals(1, rowCursors.size());
        assertTrue("the row's cursor is closed", rowCursors.get(0).isClosed());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void favouriteStaysReadableAfterThePostIsDeletedAndLongPressRemovesIt() throws Exception {
        String cookie = Site.cookie("alice", "alice-pass");
        JSONObject created = Site.get("posts/create_post/?status=publish&categories=Android&title=Kept+offline"
                + "&content=" + Site.encode("<p>Stored body text</p>") + "&cookie=" + Site.encode(cookie)
                + "&nonce=" + Site.nonce(cookie, "create_post")).getJSONObject("post");
        String id = created.getString("id");

        ViewPost post = readRecent(id);
        // Waits for the post to load before the favourite menu item is clicked.
        page(post);
        shadowOf(post).clickMenuItem(R.id.favourite);
        // Favouriting swaps the toolbar's items: the remove item becomes visible and the add item
        // is hidden.
        Wait.until("the menu offering remove", () -> post.toolbar.getMenu().findItem(R.id.favouriteSelected).isVisible()
                && !post.toolbar.getMenu().findItem(R.id.favourite).isVisible());
        post.finish();

        // Expects exactly one favourite, so the favourites list is assumed empty before this test.
        ListView list = route(FAVOURITES, R.id.fvrtList, 1);
        View row = row(list, 0);
        assertEquals("Kept offline", text(row, R.id.title));
        // The date must read like "Loved: 3 minutes ago": a number, one word, then "ago".
        assertTrue(text(row, R.id.date), text(row, R.id.date).matches("Loved: \\d+ \\w+ ago"));

        Site.get("posts/delete_post/?id=" + id + "&cookie=" + Site.encode(cookie)
                + "&nonce=" + Site.nonce(cookie, "delete_post"));
        // Once the site returns an error for the post, the body seen later can only come from the
        // stored favourite.
        assertEquals("error", Site.get("get_post/?id=" + id).getString("status"));

        long rowId = list.getItemIdAtPosition(0);
        Intent open = tap(list, 0);
        assertTrue(open.getBooleanExtra("fvrt", false));
        // The favourite is passed as a URI whose last segment is the list row's id.
        assertEquals(rowId + "", ((Uri) open.getParcelableExtra("type")).getLastPathSegment());
        ViewPost offline = Robolectric.buildActivity(ViewPost.class, open).setup().get();
        PostViewFragment stored = page(offline);
        // postContent holds the stored body, and the WebView is loaded with it even though the
        // post no longer exists on the site.
        assertTrue(stored.postContent.contains("Stored body text"));
        assertTrue(shadowOf((android.webkit.WebView) stored.getView().findViewById(R.id.viewPost)).getLastLoadData().data.contains("Stored body text"));
        offline.finish();

        // The long-press listener is called directly, and then the confirm dialog's positive
        // button performs the removal.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, rowId);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the favourite removed", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void readPostsAreListedNewestFirstAndCanBeDeletedAndCleared() throws Exception {
        ViewPost first = readRecent(null);
        page(first);
        first.finish();
        // The titles are read after the first post is opened, so both come from the same loaded
        // list.
        String firstTitle = RecentPostsFragment.posts.get(0).getTitle();
        String secondTitle = RecentPostsFragment.posts.get(1).getTitle();
        // The second-newest post is opened, so the history holds two distinct posts.
        ViewPost second = readRecent(RecentPostsFragment.posts.get(1).getId());
        page(second);
        second.finish();

        ListView list = route(VIEWED, R.id.ViewedList, 2);
        // Newest first: the post read last is in row 0.
        assertEquals(secondTitle, text(row(list, 0), R.id.title));
        assertEquals(firstTitle, text(row(list, 1), R.id.title));
        assertTrue(text(row(list, 0), R.id.date).matches("Viewed: \\d+ \\w+ ago"));
        // Tapping a history row reopens the post by its title and with the viewed flag set.
        Intent reopen = tap(list, 1);
        assertTrue(reopen.getBooleanExtra("viewed", false));
        assertEquals(firstTitle, reopen.getStringExtra("title"));

        // Deletes row 0, the post read last, so the older one moves up to row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, list.getItemIdAtPosition(0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("one row deleted", () -> list.getAdapter().getCount() == 1);
        assertEquals(firstTitle, text(row(list, 0), R.id.title));

        // Clearing the history empties the list after the confirm dialog.
        shadowOf(main).clickMenuItem(CLEAR_VIEWED);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("history cleared", () -> list.getAdapter().getCount() == 0);
    }

    /** Opens the main screen (once) and taps the recent row of that post (null: the newest). */
    private ViewPost readRecent(String postId) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Requires at least two posts, and a given id must be one of the first two, because index
        // can only be 0 or 1.
        Wait.until("recent posts", () -> RecentPostsFragment.posts != null && RecentPostsFragment.posts.size() > 1
                && (postId == null || RecentPostsFragment.posts.get(0).getId().equals(postId)
                        || RecentPostsFragment.posts.get(1).getId().equals(postId)));
        int index = postId == null || RecentPostsFragment.posts.get(0).getId().equals(postId) ? 0 : 1;
        ListView recent = main.findViewById(R.id.listView);
        // With ads on, index 0 maps to row 1 (past the spacer) and index 1 to row 2; with ads off,
        // the row is the index.
        int position = RecentPostsFragment.adapter.showAds ? index + index / 4 + 1 : index;
        recent.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RecentPostsFragment.posts.get(index).getId(), intent.getStringExtra("postID"));
        return Robolectric.buildActivity(ViewPost.class, intent).setup().get();
    }

    /** The visible page, once its post has loaded. */
    private static PostViewFragment page(ViewPost post) {
        Wait.until("the post", () -> visible(post) != null && visible(post).isLoaded);
        return visible(post);
    }

    /**
     * Inside the pager the current page is the one whose user-visible hint is set, so this finds
     * the page shown on screen.
     */
    private static PostViewFragment visible(ViewPost post) {
        for (Fragment f : post.getSupportFragmentManager().getFragments()) {
            if (f instanceof PostViewFragment && f.getUserVisibleHint()) {
                return (PostViewFragment) f;
            }
        }
        return null;
    }

    /**
     * The row count is part of the wait, so route returns only once the list has reloaded to that
     * many rows.
     */
    private ListView route(int item, int listId, int rows) {
        shadowOf(main).clickMenuItem(item);
        Wait.until(rows + " rows", () -> main.findViewById(listId) != null
                && ((ListView) main.findViewById(listId)).getAdapter().getCount() == rows);
        return main.findViewById(listId);
    }

    /**
     * Builds a fresh row from the adapter with no view to reuse, instead of reading an on-screen
     * child, so it works whether or not the list has been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
