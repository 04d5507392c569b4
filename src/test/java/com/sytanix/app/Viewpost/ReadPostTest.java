/*
 * Robolectric tests that go from the main screen's recent list into ViewPost and check a loaded
 * post page. They cover its title, body, view and response counts, related posts, share and copy,
 * and swiping to other pages. They also cover deep links, retrying after a failed load, and how
 * taps on pictures and links in the body are routed. Expected values come from the JSON that each
 * test fetches itself through Site.get, so the assertions follow whatever the site serves. The
 * helpers chain in order: recentList waits for the list, tapRow taps a row and builds the activity
 * that tap started, and loaded waits until that post's page reports isLoaded.
 */
package com.sytanix.app.Viewpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.app.Browser.BrowserActivity;
import com.sytanix.app.DataBase.ViewedPostProvider;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.imageview.ZoomImageView;
import com.sytanix.app.fragments.RecentPostsFragment;
import com.sytanix.app.support.Offline;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/** Reading a post from the recent list, its image viewer and its links. */
@RunWith(RobolectricTestRunner.class)
public class ReadPostTest {

    /**
     * Runs once for the whole class, so all its tests query the same site, including the post that
     * imagesAndLinksInThePost creates and deletes.
     */
    @BeforeClass
    public static void startSite() {
        Site.start();
    }

    /**
     * Frames run only as the clock moves (Wait.until moves it): the spinner of a page not yet shown
     * animates for ever, and frames that never take time would keep the looper's idle from ending.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** The main screen's recent list, once it shows the post (null: any post). */
    private static MainActivity recentList(String postId) {
        // setup() takes the activity through create, start and resume, so the recent list fragment
        // begins loading here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // RecentPostsFragment.posts is static, so the wait reads the list shared by every
        // MainActivity instance; for a given id it also waits until that post appears in the list.
        Wait.until("the recent list", () -> RecentPostsFragment.posts != null && !RecentPostsFragment.posts.isEmpty()
                && (postId == null || indexOf(postId) >= 0));
        return main;
    }

    /**
     * Linear search by post id; -1 means the post is not in the list yet, which is what keeps
     * recentList waiting.
     */
    private static int indexOf(String postId) {
        for (int i = 0; i < RecentPostsFragment.posts.size(); i++)
            if (RecentPostsFragment.posts.get(i).getId().equals(postId))
                return i;
        return -1;
    }

    /** Taps the list row of posts[index] and builds the ViewPost it starts, once that post has loaded. */
    private static ViewPost tapRow(MainActivity main, int index) {
        PostItem post = RecentPostsFragment.posts.get(index);
        // with ads on, a spacer and every fifth row are ad slots
        int row = RecentPostsFragment.adapter.showAds ? index + index / 4 + 1 : index;
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, row, row);
        // Robolectric records a started activity instead of launching it, so the intent is read
        // back here and then built by hand below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPost.class.getName(), intent.getComponent().getClassName());
        assertEquals(post.getId(), intent.getStringExtra("postID"));
        return loaded(Robolectric.buildActivity(ViewPost.class, intent).setup().get(), post.getId());
    }

    private static ViewPost loaded(ViewPost activity, String postId) {
        // page() can return null until the pager has created the fragment's view, so it is checked
        // before isLoaded is read.
        Wait.until("post " + postId, () -> page(activity, postId) != null && page(activity, postId).isLoaded);
        return activity;
    }

    private static PostViewFragment page(ViewPost activity, String postId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof PostViewFragment && postId.equals(((PostViewFragment) f).postId) && f.getView() != null)
                return (PostViewFragment) f;
        return null;
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean viewed(String postId) {
        // Any row in the viewed provider for this id counts as viewed; try-with-resources closes
        // the cursor after counting.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ViewedPostProvider.CONTENT_URI,
                null, "postid=?", new String[]{postId}, null)) {
            return c.getCount() > 0;
        }
    }

    @Test
    public void readPostFromRecentListThenSwipe() throws Exception {
        MainActivity main = recentList(null);
        // the third row: the pages before it are built to load only once shown
        PostItem opened = RecentPostsFragment.posts.get(2), next = RecentPostsFragment.posts.get(3),
                before = RecentPostsFragment.posts.get(1);
        ViewPost activity = tapRow(main, 2);
        PostViewFragment page = page(activity, opened.getId());
        // "include" keeps the stand-in from counting this as another view
        JSONObject post = Site.get("get_post/?include=title,content,url,custom_fields,comment_count,categories&id="
                + opened.getId()).getJSONObject("post");

        // The toolbar title sits in the activity's window, while viewtitle and the counts below
        // sit in the page's own view.
        assertEquals(opened.getTitle(), text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals(Html.fromHtml(post.getString("title")).toString(), text(page.getView(), R.id.viewtitle));
        // The WebView's data may carry markup ahead of the post body, so only its ending has to
        // match the served content.
        assertTrue(shadowOf(page.contentWebView).getLastLoadData().data.endsWith(post.getString("content")));
        // The expected count is the first entry of the views array in custom_fields.
        assertEquals("Views: " + post.getJSONObject("custom_fields").getJSONArray("views").get(0), text(page.getView(), R.id.views));
        assertEquals(post.getInt("comment_count") + " responses to this post", text(page.getView(), R.id.rspns));
        assertTrue(viewed(opened.getId()));

        // related posts: the newest of the post's first category, itself left out
        JSONArray sameCategory = Site.get("get_category_posts/?include=title&count=10&id="
                + post.getJSONArray("categories").getJSONObject(0).getInt("id")).getJSONArray("posts");
        // The expected list keeps the category listing's order, so the adapter must keep it too;
        // only entries whose title equals the opened post's title are dropped.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < sameCategory.length(); i++)
            if (!sameCategory.getJSONObject(i).getString("title").equals(opened.getTitle()))
                expected.add(sameCategory.getJSONObject(i).getString("title"));
        // Related posts arrive after the post itself, so the test waits on the adapter's count
        // before reading its items.
        Wait.until("related posts", () -> page.relatedAdapter.getCount() == expected.size());
        for (int i = 0; i < expected.size(); i++)
            assertEquals(expected.get(i), page.relatedAdapter.getItem(i).getTitle());

        // share offers the title and the post's URL
        page.getView().findViewById(R.id.fab_send).performClick();
        // The started intent is a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(shared, shared.startsWith(opened.getTitle()) && shared.endsWith(post.getString("url")));

        // copy puts the text without its markup on the clipboard
        shadowOf(activity).clickMenuItem(R.id.copyNote);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Html.fromHtml gives the expected plain text, so the clipboard must hold the body without
        // its tags.
        assertEquals(Html.fromHtml(post.getString("content")).toString(), copied);

        // swipes to the next post and back past the first: the title follows, each is loaded and recorded as viewed
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        for (PostItem swiped : new PostItem[]{next, before}) {
            // Pager positions match recent-list positions, so moving to 3 and then to 1 passes
            // back over the opened page at 2.
            pager.setCurrentItem(RecentPostsFragment.posts.indexOf(swiped));
            loaded(activity, swiped.getId());
            assertEquals(swiped.getTitle(), text(activity.getWindow().getDecorView(), R.id.toolbar_title));
            assertTrue(viewed(swiped.getId()));
        }
    }

    @Test
    public void deepLinkOpensThatPost() throws Exception {
        JSONObject post = Site.get("get_post/?include=title,thumbnail,content&id=109").getJSONObject("post");
        // The link's query holds the post id, thumbnail and URI-encoded title, separated by commas
        // in that order.
        Uri link = Uri.parse("https://blog.example/app/post?109," + post.getString("thumbnail") + "," + Uri.encode(post.getString("title")));
        ViewPost activity = loaded(Robolectric.buildActivity(ViewPost.class, new Intent(Intent.ACTION_VIEW, link)).setup().get(), "109");

        // The expected toolbar title is the raw JSON title, with no HTML conversion.
        assertEquals(post.getString("title"), text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        assertTrue(shadowOf(page(activity, "109").contentWebView).getLastLoadData().data.endsWith(post.getString("content")));
    }

    @Test
    public void withImagesOffSwipingLoadsNoBackdrop() {
        // commit() writes synchronously, so the setting is in place before the activity below is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("imageLoad", false).commit();
        ViewPost activity = tapRow(recentList(null), 2);
        String next = RecentPostsFragment.posts.get(3).getId();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        PostViewFragment page = page(loaded(activity, next), next);
        // its related posts come a request after the post, so a backdrop asked for with it is in by then
        Wait.until("its related posts", () -> page.relatedAdapter.getCount() > 0);
        android.graphics.drawable.Drawable backdrop = ((ImageView) activity.findViewById(R.id.backdrop)).getDrawable();
        // Either no drawable at all or one with no intrinsic width counts as no backdrop having
        // been loaded.
        assertTrue(backdrop == null || backdrop.getIntrinsicWidth() <= 0);
    }

    @Test
    public void afterAFailedLoadTappingThePictureLoadsThePost() throws Exception {
        // The expected body is fetched before the Offline block opens.
        String content = Site.get("get_post/?include=content&id=109").getJSONObject("post").getString("content");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/app/post?109,http://blog.example/app/109.png,Offline"));
        // Declared outside the try so it outlives the Offline block; it is assigned only once,
        // which lets the lambdas capture it.
        final ViewPost activity;
        // The activity is built and the error panel awaited while Offline is open; the tap below
        // comes after it closes, and the post must then load.
        try (Offline offline = new Offline()) {
            activity = Robolectric.buildActivity(ViewPost.class, link).setup().get();
            Wait.until("the error panel", () -> page(activity, "109") != null
                    && page(activity, "109").errorLayout.getVisibility() == View.VISIBLE);
        }
        // Tapping the thumbnail on the error page is what starts the second load attempt.
        page(activity, "109").thumbnailView.performClick();
        loaded(activity, "109");
        assertTrue(shadowOf(page(activity, "109").contentWebView).getLastLoadData().data.endsWith(content));
    }

    @Test
    public void imagesAndLinksInThePost() throws Exception {
        // a post of our own with two pictures, a plain link and a Play-store link
        String cookie = Site.cookie("alice", "alice-pass");
        String content = "<p>Pictures and links.</p>"
                + "<p><img src=\"http://blog.example/wp-content/uploads/2018/05/links-one.png\" /></p>"
                + "<p><img src=\"http://blog.example/wp-content/uploads/2018/05/links-two.jpg\" /></p>"
                + "<p><a href=\"http://blog.example/about/\">About</a> "
                + "<a href=\"https://play.google.com/store/apps/details?id=com.example.reader\">Play</a></p>";
        // The id of the new post is taken from the create response and used to find its row in the
        // recent list.
        String id = Site.get("posts/create_post/?status=publish&categories=Tips&title=" + Site.encode("Pictures and links")
                + "&content=" + Site.encode(content) + "&cookie=" + Site.encode(cookie)
                + "&nonce=" + Site.nonce(cookie, "create_post")).getJSONObject("post").getString("id");

        // Waits until the newly published post shows up in the recent list before its row is
        // tapped.
        MainActivity main = recentList(id);
        ViewPost activity = tapRow(main, indexOf(id));
        PostViewFragment page = page(activity, id);
        // Fetching the page's WebViewClient lets the test pass URLs straight to
        // shouldOverrideUrlLoading, as a tap in the body would.
        android.webkit.WebViewClient client = shadowOf(page.contentWebView).getWebViewClient();

        // a tap on the second picture opens the image pager at that picture
        assertTrue(client.shouldOverrideUrlLoading(page.contentWebView, "http://blog.example/wp-content/uploads/2018/05/links-two.jpg"));
        Intent images = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomImageView.class.getName(), images.getComponent().getClassName());
        ZoomImageView viewer = Robolectric.buildActivity(ZoomImageView.class, images).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // The body holds two pictures, so the pager has two pages, and the tapped second one is
        // shown first at position 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // a plain link opens the in-app browser on that page
        client.shouldOverrideUrlLoading(page.contentWebView, "http://blog.example/about/");
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, browse).setup().get();
        // The browser must have loaded the exact URL that was tapped.
        assertEquals("http://blog.example/about/", shadowOf((android.webkit.WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

        // a Play-store link asks for the market app, and falls back to the browser without one
        client.shouldOverrideUrlLoading(page.contentWebView, "https://play.google.com/store/apps/details?id=com.example.reader");
        // The store link is rewritten to a market: URI that keeps only its query.
        assertEquals("market://details?id=com.example.reader", shadowOf(activity).getNextStartedActivity().getDataString());
        // With this switch on, Robolectric throws ActivityNotFoundException for an intent that no
        // activity resolves, so the market intent fails and the fallback runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page.contentWebView, "https://play.google.com/store/apps/details?id=com.example.reader");
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), fallback.getComponent().getClassName());
        // The fallback hands the untouched store URL to BrowserActivity in the "url" extra.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.reader", fallback.getStringExtra("url"));

        // Removes the post that this test created, using a fresh delete_post nonce from the same
        // cookie.
        Site.get("posts/delete_post/?id=" + id + "&cookie=" + Site.encode(cookie) + "&nonce=" + Site.nonce(cookie, "delete_post"));
    }
}
