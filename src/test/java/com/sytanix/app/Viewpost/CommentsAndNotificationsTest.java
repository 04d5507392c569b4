/*
 * Drives UserComments, Login, MainActivity and NotificationFragment against the site started by
 * Site.start(), and checks the app's lists against the site's own JSON through Site.get. signIn
 * fills in and submits the login form, lists searches a comment list's adapter, and siteHas reads
 * the post's comments straight from the site. The first test follows a comment from a signed-out
 * reader through sign-in to the author's notifications, including loading a second notifications
 * page. The other two tests use Offline in try-with-resources to cut the site for a block. They
 * check that a failed refresh stops its spinner and that a failed send puts the text back in the
 * input.
 */
package com.sytanix.app.Viewpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.fragments.notifications.NotificationFragment;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.support.Offline;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;
import com.sytanix.app.user.Login;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;








import java.time.Duration;

import java.util.List;

/**
 * A signed-out reader signs in from a post's comments, comments, and the post's
 * author finds the reply in the notifications and opens the comments from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsAndNotificationsTest {
    /**
     * Post id as a string: the intents carry it under postID, and the site's get_post takes it.
     */
    private static final String POST = "105"; // alice's
    private static final int MENU_NOTIFICATIONS = 8; // MainActivity's "Notifications" item

    /**
     * Returns as soon as the button is clicked; callers wait for isFinishing because the site
     * answers asynchronously.
     */
    private static Login signIn(Intent intent, String username, String password) {
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /**
     * Only CommentItem entries count, and content must match exactly. An entry added on send holds
     * the raw text, while one loaded from the site holds it wrapped as "<p>text</p>\n", so callers
     * pass the form they expect.
     */
    private static boolean lists(ListView list, String html) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CommentItem && html.equals(((CommentItem) item).getContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the site, not the app. startsWith lets a stored comment with trailing characters after
     * the paragraph still match.
     */
    private static boolean siteHas(String html) throws Exception {
        JSONArray comments = Site.get("get_post/?id=" + POST + "&include=comments").getJSONObject("post").getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("content").startsWith(html)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void pauseFrames() {
        // Lists start their spinner on every page load, also when it is hidden; frames then run
        // without end inside one idleFor unless they follow the clock.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void signedOutReaderCommentsAndTheAuthorIsNotified() throws Exception {
        Site.start();
        // nanoTime makes the text unique, so a match can only come from this run's comment.
        String text = "Tried it, thanks " + System.nanoTime();

        // signed out, the comments offer sign-in
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserComments.class).putExtra("postID", POST);
        UserComments signedOut = Robolectric.buildActivity(UserComments.class, open).setup().get();
        final ListView before = (ListView) signedOut.findViewById(R.id.commentView);
        Wait.until("the comments", () -> before.getAdapter() != null);
        // Signed out, the comment input panel is hidden and only the sign-in link is offered.
        assertEquals(View.GONE, signedOut.findViewById(R.id.commentloggedin).getVisibility());
        signedOut.findViewById(R.id.logintocomment).performClick();
        Intent toLogin = shadowOf(signedOut).getNextStartedActivity();
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
        // The post id travels to Login under commentId and comes back under postID, together with
        // logForComment, as checked below.
        assertTrue(toLogin.getBooleanExtra("fromcomment", false));
        assertEquals(POST, toLogin.getStringExtra("commentId"));

        final Login login = signIn(toLogin, "bob", "bob-pass");
        Wait.until("the sign-in", login::isFinishing);
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(UserComments.class.getName(), back.getComponent().getClassName());
        assertEquals(POST, back.getStringExtra("postID"));
        assertTrue(back.getBooleanExtra("logForComment", false));

        UserComments comments = Robolectric.buildActivity(UserComments.class, back).setup().get();
        final ListView list = (ListView) comments.findViewById(R.id.commentView);
        Wait.until("the comments", () -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, comments.findViewById(R.id.commentloggedin).getVisibility());
        ((EditText) comments.findViewById(R.id.commntadd)).setText(text);
        comments.findViewById(R.id.postcomment).performClick();
        // The comment is listed right after the click, before the site answers, and holds the raw
        // text without tags.
        assertTrue(lists(list, text));
        Wait.until("the site's answer", () -> "Comment published".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(siteHas("<p>" + text + "</p>"));
        comments.findViewById(R.id.refreshComments).performClick();
        // After a refresh the list holds the site's version, wrapped in paragraph tags and ending
        // in a newline.
        Wait.until("the refreshed comments", () -> lists(list, "<p>" + text + "</p>\n"));

        // the post's author signs in and opens the notifications
        final Login author = signIn(new Intent(), "alice", "alice-pass");
        Wait.until("the author's sign-in", author::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted to the main looper run before the toolbar menu is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem route = null;
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Finds the item by title. If no title matches, route stays null and the check below fails
        // with a NullPointerException.
        for (int i = 0; i < menu.size(); i++) {
            if ("Notifications".contentEquals(menu.getItem(i).getTitle())) {
                route = menu.getItem(i);
            }
        }
        assertTrue(route.isVisible());
        assertTrue(shadowOf(main).clickMenuItem(route.getItemId()));
        // The first page holds 10 notifications.
        Wait.until("the notifications", () -> NotificationFragment.notificationList != null
                && NotificationFragment.notificationList.size() == 10);
        NotificationFragment fragment = (NotificationFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        final ListView notes = fragment.listView;

        // Builds the query from the cookie the app stored in UserPrefs, with the substitution
        // shown, passed through Site.encode.
        String cookie = Site.encode(new UserPrefs(main).getCookie().replace("1o7", "|"));
        final int total = Site.get("site/get_notifications/?cookie=" + cookie).getInt("count_total");
        // More than 10 are needed so that a second page exists.
        assertTrue(total > 10);
        // Selecting the last row and idling scrolls the list to its end. The scroll listener is
        // then called by hand with SCROLL_STATE_IDLE, as happens when a real scroll stops, and
        // that call loads the next page.
        notes.setSelection(notes.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(notes.getCount() - 1, notes.getLastVisiblePosition());
        shadowOf(notes).getOnScrollListener().onScrollStateChanged(notes, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // A page adds up to 10 items: with 25 in total the list grows to 20, with 13 it grows to
        // 13.
        Wait.until("page 2", () -> NotificationFragment.notificationList.size() == Math.min(total, 20));

        // Every row is scanned, so row ends on the last match.
        int row = -1;
        for (int i = 0; i < NotificationFragment.notificationList.size(); i++) {
            PostItem item = NotificationFragment.notificationList.get(i);
            if (text.equals(item.getSummary())) {
                row = i;
            }
        }
        assertTrue("the reply is listed", row >= 0);
        // For notifications, the item's views field holds the kind of notification.
        assertEquals("Reply", NotificationFragment.notificationList.get(row).getViews());
        notes.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A ListView keeps children only for visible rows, so the child index is the row minus the
        // first visible position; for example, first visible 12 and row 15 give child 3.
        notes.performItemClick(notes.getChildAt(row - notes.getFirstVisiblePosition()), row, notes.getItemIdAtPosition(row));
        Intent reply = shadowOf(main).getNextStartedActivity();
        assertEquals(UserComments.class.getName(), reply.getComponent().getClassName());
        // The notification's intent carries a flag, the reply text as title, and the post id.
        assertTrue(reply.getBooleanExtra("notification", false));
        assertEquals(text, reply.getStringExtra("title"));
        assertEquals(POST, reply.getStringExtra("postID"));

        UserComments fromNote = Robolectric.buildActivity(UserComments.class, reply).setup().get();
        final ListView noted = (ListView) fromNote.findViewById(R.id.commentView);
        // Waits for the adapter and for the site's tagged version of the comment, since both load
        // asynchronously.
        Wait.until("the post's comments", () -> noted.getAdapter() != null && lists(noted, "<p>" + text + "</p>\n"));
        assertFalse(fromNote.isFinishing());
    }

    @Test
    public void aRefreshThatCannotReachTheSiteStopsItsSpinner() throws Exception {
        Site.start();
        final Login author = signIn(new Intent(), "alice", "alice-pass");
        Wait.until("the sign-in", author::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses the fixed item id here instead of searching by title as the first test does.
        assertTrue(shadowOf(main).clickMenuItem(MENU_NOTIFICATIONS));
        Wait.until("the notifications", () -> NotificationFragment.notificationList != null
                && NotificationFragment.notificationList.size() == 10);
        final NotificationFragment fragment = (NotificationFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        // Offline, the pull's listener is run as the layout runs it when a pull ends.
        try (Offline offline = new Offline()) {
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(fragment.swipeRefresh, "mListener")).onRefresh();
            // Refreshing is set as soon as the listener runs, before the failed request returns.
            assertTrue(fragment.swipeRefresh.isRefreshing());
            Wait.until("the error panel", () -> fragment.errorLayout.getVisibility() == View.VISIBLE);
        }
        // By the time the error panel shows, the failure path must already have turned the spinner
        // off.
        assertFalse(fragment.swipeRefresh.isRefreshing());
    }

    @Test
    public void aCommentSentOfflineAfterAFailedLoadReturnsToTheInput() throws Exception {
        Site.start();
        // Unique text, so the later site check can only match this run's comment.
        String text = "Sent twice " + System.nanoTime();
        final Login login = signIn(new Intent(), "bob", "bob-pass");
        Wait.until("the sign-in", login::isFinishing);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserComments.class).putExtra("postID", POST);
        final UserComments comments;
        // The activity is built inside the offline block, so its first load of the comments fails.
        try (Offline offline = new Offline()) {
            comments = Robolectric.buildActivity(UserComments.class, open).setup().get();
            Wait.until("the failed load", () -> comments.findViewById(R.id.errorLoadingPost).getVisibility() == View.VISIBLE);
            ((EditText) comments.findViewById(R.id.commntadd)).setText(text);
            comments.findViewById(R.id.postcomment).performClick();
            // Even offline, the comment is listed at once on send.
            assertTrue(lists((ListView) comments.findViewById(R.id.commentView), text));
            Wait.until("the failed send", () -> "Unable to add comment".equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the failure the listed entry is removed and the text is put back into the input.
        assertFalse(lists((ListView) comments.findViewById(R.id.commentView), text));
        assertEquals(text, ((EditText) comments.findViewById(R.id.commntadd)).getText().toString());
        // Back online, sending the same input again reaches the site.
        comments.findViewById(R.id.postcomment).performClick();
        Wait.until("the site's answer", () -> "Comment published".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(siteHas("<p>" + text + "</p>"));
    }
}
