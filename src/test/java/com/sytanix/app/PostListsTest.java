/*
 * Runs the main screen's post lists under Robolectric and compares each list with post ids read
 * from the site's own API at test time through siteIds. openMain builds MainActivity.
 * waitForRecent polls the static RecentPostsFragment.posts until it holds the expected ids, then
 * lets delayed work run and demands an exact match. drag and pull feed synthetic touch events, and
 * chooseMenu calls the activity's menu callbacks as a tap would. Each network condition is set up
 * in a try-with-resources that routes the app's https through a slow, refusing or unanswering
 * proxy, and the route ends when the block closes. Volley's cache is cleared in setUp because it
 * outlives a test.
 */
package com.sytanix.app;

import static com.sytanix.app.support.Proxies.forbiddingProxy;
import static com.sytanix.app.support.Proxies.httpsThrough;
import static com.sytanix.app.support.Proxies.nowhere;
import static com.sytanix.app.support.Proxies.slowProxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.fragments.AuthorPostsFragment;
import com.sytanix.app.fragments.CategoryPostsFragment;
import com.sytanix.app.fragments.RecentPostsFragment;
import com.sytanix.app.fragments.SearchResultsFragment;
import com.sytanix.app.fragments.TopFragment;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen's post lists (recent, featured, category, search, author) and their ad slots, against
 * the blog site's stand-in, compared with what the site answers at test time.
 */
@RunWith(RobolectricTestRunner.class)
public class PostListsTest {
    /**
     * Kept so a test can pause, resume, stop or restart the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        Site.start();
        // Frames come at their own time, so an animation that runs on does not hold the clock.
        ShadowChoreographer.setPaused(true);
        // A first launch: nothing in Volley's cache (its queue outlives a test).
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().getCache().clear();
    }

    private void openMain() {
        // setup() takes the activity through create, start and resume, so onCreate's
        // RecentPostsFragment is committed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private ListView list() {
        return main.findViewById(R.id.listView);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The ids of the site's answer to an API path, in its order. */
    private static List<String> siteIds(String path) throws JSONException {
        // Returns the ids in the site's order, e.g. posts [{"id":"7"},{"id":"5"}] give ["7","5"].
        JSONArray posts = Site.get(path).getJSONArray("posts");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            ids.add(posts.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static List<String> ids(List<PostItem> posts) {
        List<String> ids = new ArrayList<>();
        for (PostItem post : posts) {
            ids.add(post.getId());
        }
        return ids;
    }

    /** Waits until the recent list (shared by its subclasses) holds them, past the delayed check. */
    private static void waitForRecent(List<String> expected) {
        // containsAll alone would accept a duplicated list such as ["7","5","7"] for ["7","5"];
        // the exact assertEquals after the idle catches that, as well as rows added by the delayed
        // check.
        Wait.until("posts " + expected, () -> RecentPostsFragment.posts != null && ids(RecentPostsFragment.posts).containsAll(expected));
        idle(1500, "the delayed update check");
        assertEquals(expected, ids(RecentPostsFragment.posts));
    }

    private static void idle(long millis, String what) {
        // The condition turns true only once the uptime clock is millis past now, so whatever
        // Wait.until runs while it polls gets that much time.
        long until = SystemClock.uptimeMillis() + millis;
        Wait.until(what, () -> SystemClock.uptimeMillis() > until);
    }

    /** Waits until the first page is in the list and laid out as rows. */
    private void waitForFirstPage() {
        // A list fragment not yet created leaves posts null, and this lambda would then throw.
        Wait.until("the first page", () -> RecentPostsFragment.posts.size() > 0);
        waitForRows(list());
    }

    private static void waitForRows(ListView list) {
        // More than one child, so a spacer row alone does not count, and no pending layout, so
        // positions are settled.
        Wait.until("the list's rows", () -> list.getChildCount() > 1 && !list.isLayoutRequested());
    }

    /** Picks an entry of the main screen's options menu, as a tap on it does. */
    private void chooseMenu(String title) {
        // A fresh menu is built and prepared as the screen does, so an item hidden by
        // onPrepareOptionsMenu fails the assertion instead of being chosen.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                assertTrue(title + " is offered", item.isVisible());
                main.onOptionsItemSelected(item);
                // One pass of Wait.until with a condition that is already true, so work posted by
                // the choice can run before the caller looks.
                Wait.until("the menu's answer", () -> true);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** A finger drag over a view, dy pixels down (negative: up), slow enough not to fling. */
    private static void drag(Activity activity, View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // An upward drag starts 20 px above the view's bottom and a downward one 20 px below its
        // top; with height 800 and dy -300 the finger goes from 780 to 480.
        float y = at[1] + (dy < 0 ? view.getHeight() - 20 : 20);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each dy/10 (−30 px for dy −300), keep the pace steady.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The last move comes about 800 ms after the previous one at the same point, so the
        // release velocity is near zero and the list does not fling.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 1010, MotionEvent.ACTION_UP, x, y + dy, 0));
        Wait.until("the drag", () -> true);
    }

    /** Pulls a list down from its top. Robolectric draws no frames, so the spinner's animation is
     * ended here; at its end the list's refresh starts. */
    private void pull(int swipeId, ListView list) {
        SwipeRefreshLayout swipe = main.findViewById(swipeId);
        // 400 px down from the top is taken as a refresh pull, which isRefreshing confirms at
        // once.
        drag(main, list, 400);
        assertTrue(swipe.isRefreshing());
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                // Calls the hidden onAnimationEnd of each child still animating, which stands for
                // the frame that would finish the spinner's animation.
                ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Rows show the title's HTML as text, so the expected title goes through the same conversion.
     */
    private static String plain(String html) {
        return Html.fromHtml(html).toString();
    }

    @Test
    public void recentListShowsTheSiteNewestPostsOnceAndATapOpensOne() throws Exception {
        List<String> expected = siteIds("get_recent_posts/?include=id");
        openMain();
        waitForRecent(expected);

        // With the ad slots the first row is a spacer: row 2 is the second post.
        ListView list = list();
        // A child's index is its position minus the first visible position; position 0 is a
        // spacer, so position 2 holds posts.get(1).
        View row = list.getChildAt(2 - list.getFirstVisiblePosition());
        PostItem second = RecentPostsFragment.posts.get(1);
        assertEquals(plain(second.getTitle()), text(row));
        list.performItemClick(row, 2, list.getItemIdAtPosition(2));
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPost.class.getName(), read.getComponent().getClassName());
        // The row's post id and raw HTML title go to ViewPost as the "postID" and "title" extras.
        assertEquals(second.getId(), read.getStringExtra("postID"));
        assertEquals(second.getTitle(), read.getStringExtra("title"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        List<String> expected = siteIds("get_recent_posts/?include=id");
        // The list must end as page 1 followed by page 2, nothing repeated.
        expected.addAll(siteIds("get_recent_posts/?include=id&page=2"));
        openMain();
        waitForFirstPage();

        ListView list = list();
        // At most 20 drags, stopping once the last row is visible, so a list that never grows
        // cannot keep the loop running.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(main, list, -300);
        }
        waitForRecent(expected);
    }

    @Test
    public void pullToRefreshAfterANewPostShowsIt() throws Exception {
        openMain();
        waitForFirstPage();

        String cookie = Site.cookie("alice", "alice-pass");
        JSONObject created = Site.get("posts/create_post/?status=publish&title=" + Site.encode("Fresh from the refresh test")
                + "&content=" + Site.encode("<p>New.</p>") + "&categories=Tips&cookie=" + Site.encode(cookie)
                + "&nonce=" + Site.nonce(cookie, "create_post"));
        // The created post's id; the finally block deletes it so the site's recent list returns to
        // what other tests expect.
        String id = created.getJSONObject("post").getString("id");
        try {
            List<String> expected = siteIds("get_recent_posts/?include=id");
            // Shows the site lists the new post first before the app's list is refreshed.
            assertEquals(id, expected.get(0));

            pull(R.id.swipe_container, list());
            waitForRecent(expected);
            // The toast the refresh shows when it finds new posts.
            assertEquals("Post Updated", ShadowToast.getTextOfLatestToast());
        } finally {
            Site.get("posts/delete_post/?id=" + id + "&cookie=" + Site.encode(cookie) + "&nonce=" + Site.nonce(cookie, "delete_post"));
        }
    }

    @Test
    public void aLaterResumeChecksForNewPostsOnceTheListIsHalfAnHourOld() throws Exception {
        List<String> expected = siteIds("get_recent_posts/?include=id");
        openMain();
        waitForRecent(expected);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Volley keys its cache by request URL, so the fragment's own recentUrl finds the cached
        // first page.
        String recentUrl = ReflectionHelpers.getField(shown(), "recentUrl");
        Cache cache = VolleySingleton.getInstance(main).getRequestQueue().getCache();
        Cache.Entry firstPage = cache.get(recentUrl);
        // 31 × 60 × 1000 = 1,860,000 ms, one minute past the half hour the check waits for.
        firstPage.serverDate -= 31 * 60 * 1000L;
        cache.put(recentUrl, firstPage);

        // pause then resume runs the fragment's resume path, which makes the age check.
        controller.pause().resume();
        Wait.until("the update check", () -> "Posts are up to date".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSlowFirstPageIsShownOnce() throws Exception {
        List<String> expected = siteIds("get_recent_posts/?include=id");
        // Both resources close when the block ends, so only this launch goes through the delaying
        // proxy.
        try (ServerSocket proxy = slowProxy(2000); AutoCloseable slow = httpsThrough(proxy.getLocalSocketAddress())) {
            openMain();
            waitForRecent(expected);
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorPanelAndRetryLoads() throws Exception {
        List<String> expected = siteIds("get_recent_posts/?include=id");
        // The app's https requests go through a proxy address where nothing answers.
        View errorPanel;
        try (AutoCloseable failing = httpsThrough(nowhere())) {
            openMain();
            errorPanel = main.findViewById(R.id.errorLoading);
            final View panel = errorPanel;
            Wait.until("the error panel", () -> panel.getVisibility() == View.VISIBLE);
            // The delayed check runs while requests still fail, so the list must stay empty.
            idle(1500, "the delayed update check");
            assertTrue(RecentPostsFragment.posts.isEmpty());
        }

        // The retry control; the panel is hidden on the click itself, before anything loads.
        main.findViewById(R.id.imageViewTop).performClick();
        assertEquals(View.GONE, errorPanel.getVisibility());
        waitForRecent(expected);
        assertEquals(View.GONE, errorPanel.getVisibility());
    }

    @Test
    public void aFirstPageTheSiteRefusesShowsTheErrorPanel() throws Exception {
        // forbiddingProxy is given a handler that ignores each request head it receives.
        try (ServerSocket proxy = forbiddingProxy(head -> { }); AutoCloseable refused = httpsThrough(proxy.getLocalSocketAddress())) {
            openMain();
            View panel = main.findViewById(R.id.errorLoading);
            Wait.until("the error panel", () -> panel.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void leavingTheRecentListJustAfterARetryOrAPullKeepsTheAppRunning() throws Exception {
        try (AutoCloseable failing = httpsThrough(nowhere())) {
            openMain();
            View panel = main.findViewById(R.id.errorLoading);
            Wait.until("the error panel", () -> panel.getVisibility() == View.VISIBLE);
        }
        main.findViewById(R.id.imageViewTop).performClick();
        // Leaves the recent list while the retry's load is still pending; the test passes when
        // nothing throws.
        chooseMenu("Featured and hot");
        idle(1500, "the retry's delayed load");

        chooseMenu("Recent");
        waitForFirstPage();
        pull(R.id.swipe_container, list());
        chooseMenu("Featured and hot");
        // Same again for the delayed check a pull starts.
        idle(500, "the pull's delayed check");
    }

    @Test
    public void aPostWithNoViewsCountIsListedWithTheRest() throws Exception {
        // The first page as the site gives it, its second post with no views field, in the cache.
        String recentUrl = ReflectionHelpers.getField(new RecentPostsFragment(), "recentUrl");
        JSONObject page = Site.get(recentUrl);
        // Replacing custom_fields with an empty object removes the views field from the second
        // post only.
        page.getJSONArray("posts").getJSONObject(1).put("custom_fields", new JSONObject());
        Cache.Entry entry = new Cache.Entry();
        entry.data = page.toString().getBytes("UTF-8");
        entry.responseHeaders = new HashMap<>();
        entry.serverDate = System.currentTimeMillis();
        // With serverDate now and both TTLs at the maximum, Volley serves this entry and the
        // half-hour check has nothing to refresh.
        entry.ttl = entry.softTtl = Long.MAX_VALUE;
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().getCache().put(recentUrl, entry);

        openMain();
        waitForRecent(siteIds("get_recent_posts/?include=id"));
        // A post without a views field is shown as "N/A" instead of being dropped.
        assertEquals("N/A", RecentPostsFragment.posts.get(1).getViews());
    }

    @Test
    public void featuredListShowsTheSiteFeaturedPosts() throws Exception {
        List<String> expected = siteIds("site/getCurrentFeaturedAndHot/?include=id");
        openMain();
        waitForFirstPage();

        chooseMenu("Featured and hot");
        assertTrue(shown() instanceof TopFragment);
        // Waits for at least as many posts as expected, then compares exactly, so extra rows still
        // fail.
        Wait.until("the featured list", () -> TopFragment.posts != null && TopFragment.posts.size() >= expected.size());
        assertEquals(expected, ids(TopFragment.posts));
        ListView list = main.findViewById(R.id.listViewTop);
        waitForRows(list);
        // The featured list has no spacer row, so child 0 is its first post.
        assertEquals(plain(TopFragment.posts.get(0).getTitle()), text(list.getChildAt(0)));
    }

    @Test
    public void aFailedRefreshOfTheFeaturedListIsRetriedFromItsFirstPage() throws Exception {
        List<String> expected = siteIds("site/getCurrentFeaturedAndHot/?include=id");
        openMain();
        waitForFirstPage();
        chooseMenu("Featured and hot");
        ListView list = main.findViewById(R.id.listViewTop);
        waitForRows(list);
        View panel = main.findViewById(R.id.errorLoadingTop);
        try (AutoCloseable failing = httpsThrough(nowhere())) {
            pull(R.id.swipe_containerTop, list);
            Wait.until("the error panel", () -> panel.getVisibility() == View.VISIBLE);
        }
        // A failed refresh leaves the featured list empty rather than keeping the old rows.
        assertTrue(TopFragment.posts.isEmpty());
        main.findViewById(R.id.imageViewTop).performClick();
        // After the retry, the list must equal the first page alone, not that page added to
        // another.
        Wait.until("the featured list", () -> ids(TopFragment.posts).equals(expected));
    }

    @Test
    public void anAdSlotScrolledInAfterTheSpacerAsksForItsAd() throws Exception {
        openMain();
        waitForFirstPage();
        ListView list = list();
        // The first ad slot at position 5 is not yet on screen before the drag.
        assertTrue(list.getLastVisiblePosition() < 5);
        // In one drag the spacer at position 0 scrolls out before the first ad slot (position 5)
        // comes in.
        drag(main, list, -300);
        // The ads stand-in reports the slot's ad as failed; then the list has no ad slots.
        Wait.until("the slot's failed ad", () -> !RecentPostsFragment.adapter.showAds);
    }

    @Test
    public void aCategoryListsOnlyItsPosts() throws Exception {
        List<String> expected = siteIds("get_category_posts/?slug=games&include=id");
        // The category's ids must differ from the recent list's, or a wrong list could still pass.
        assertNotEquals(siteIds("get_recent_posts/?include=id"), expected);
        openMain();
        waitForFirstPage();

        chooseGames();
        waitForRecent(expected);
    }

    private void chooseGames() {
        chooseMenu("Category");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView labels = dialog.getListView();
        List<String> shownLabels = new ArrayList<>();
        for (int i = 0; i < labels.getCount(); i++) {
            shownLabels.add(labels.getItemAtPosition(i).toString());
        }
        // Looked up by label, so the test does not depend on the order of R.array.items.
        int games = shownLabels.indexOf("Games");
        labels.performItemClick(labels.getChildAt(games), games, games);
        Wait.until("the category list", () -> shown() instanceof CategoryPostsFragment);
        // The label lower-cased becomes the category slug.
        assertEquals("games", MainActivity.categorySlug);
    }

    @Test
    public void aCategoryChosenBeforeTheRecentListArrivesGetsOnlyItsOwnPosts() throws Exception {
        List<String> expected = siteIds("get_category_posts/?slug=games&include=id");
        // The slow route keeps the recent list's first page pending while the category is chosen,
        // so a late recent answer could reach the category list.
        try (ServerSocket proxy = slowProxy(1500); AutoCloseable slow = httpsThrough(proxy.getLocalSocketAddress())) {
            openMain();
            chooseGames();
            assertTrue("the recent list's first page is still under way", RecentPostsFragment.posts.isEmpty());
            waitForRecent(expected);
        }
    }

    /** The rows of a list that show a picture in their thumbnail. */
    private static int thumbnailsShown(ListView list) {
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView thumbnail = list.getChildAt(i).findViewById(R.id.imgNetwork);
            // Counts a row only when its thumbnail holds a drawable with a positive intrinsic
            // width.
            if (thumbnail != null && thumbnail.getDrawable() != null && thumbnail.getDrawable().getIntrinsicWidth() > 0) {
                shown++;
            }
        }
        return shown;
    }

    /** Images on, then off in Settings; the rows that scroll in are recycled ones. */
    private void turnImagesOffAndScroll(ListView list) {
        Wait.until("the thumbnails", () -> thumbnailsShown(list) > 0);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("imageLoad", false).commit();
        // pause and resume make MainActivity reread "imageLoad" from the preferences.
        controller.pause().resume();
        int lastShown = list.getLastVisiblePosition();
        // Drags until the first visible position passes the last row that showed a thumbnail, so
        // every row now on screen was bound after the change.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() <= lastShown; i++) {
            drag(main, list, -300);
        }
        assertTrue(list.getFirstVisiblePosition() > lastShown);
        assertEquals(0, thumbnailsShown(list));
        // Set back on so the next list in the same test starts with thumbnails.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("imageLoad", true).commit();
        controller.pause().resume();
    }

    @Test
    public void withImagesOffTheScrolledListsShowNoThumbnail() throws Exception {
        openMain();
        waitForFirstPage();
        turnImagesOffAndScroll(list());

        chooseMenu("Featured and hot");
        ListView featured = main.findViewById(R.id.listViewTop);
        waitForRows(featured);
        turnImagesOffAndScroll(featured);
    }

    @Test
    public void aTwoWordSearchListsTheMatchingPosts() throws Exception {
        List<String> expected = siteIds("get_search_results/?search=" + Site.encode("screen battery") + "&include=id");
        // More than one match but fewer than the recent list, so the search really narrows the
        // posts.
        assertTrue(expected.size() > 1);
        assertTrue(expected.size() < siteIds("get_recent_posts/?include=id").size());
        openMain();
        waitForFirstPage();

        chooseMenu("Search");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is created in code without an id, so it is found by walking the
        // dialog's views depth first.
        EditText query = findEditText(dialog.getWindow().getDecorView());
        query.setText("screen battery");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the search results", () -> shown() instanceof SearchResultsFragment);
        waitForRecent(expected);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theAuthorRouteListsThatAuthorsPosts() throws Exception {
        List<String> expected = siteIds("get_author_posts/?slug=bob&include=id");
        openMain();
        waitForFirstPage();

        // A post's author dialog ("More post By ...") sets these and brings the main screen back
        // (singleTop, CLEAR_TOP) from the post above it.
        controller.pause().stop();
        assertFalse(MainActivity.showAuthorPosts);
        MainActivity.showAuthorPosts = true;
        MainActivity.authorSlug = "bob";
        // The new intent, restart and resume run MainActivity.onResume, which reads
        // showAuthorPosts.
        controller.newIntent(new Intent(main, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).restart().resume();
        Wait.until("the author's list", () -> shown() instanceof AuthorPostsFragment);
        // onResume clears the flag once it has shown the author list.
        assertFalse(MainActivity.showAuthorPosts);
        waitForRecent(expected);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void theListShowsEveryPostAfterTheAdFails() throws Exception {
        List<String> expected = siteIds("get_recent_posts/?include=id");
        openMain();
        // On this tall screen the first ad slot is on screen; the ads stand-in reports a failed load.
        Wait.until("the ad's failed load", () -> RecentPostsFragment.adapter != null && !RecentPostsFragment.adapter.showAds);
        waitForRecent(expected);

        ListView list = list();
        // After the failed ad, the adapter holds only the posts, with no spacer or ad slots.
        assertEquals(expected.size(), list.getAdapter().getCount());
        assertTrue(list.getChildCount() > 5);
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            if (position < expected.size()) {
                // Without the spacer, each position is also the index into posts.
                assertEquals(plain(RecentPostsFragment.posts.get(position).getTitle()), text(list.getChildAt(i)));
            }
        }
        // Position 3 now opens posts.get(3), not the post one row earlier.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        assertEquals(RecentPostsFragment.posts.get(3).getId(), shadowOf(main).getNextStartedActivity().getStringExtra("postID"));
    }
}
