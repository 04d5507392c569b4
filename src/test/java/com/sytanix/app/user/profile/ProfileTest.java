/*
 * Exercises the Profile screen under Robolectric against the site that Site queries. It covers the
 * three tabs of published, draft and pending posts, refreshing, opening a post, deleting a draft,
 * logging out, and replies that arrive after the screen is gone. Static helpers sign in by writing
 * the session directly, create posts through the site's API, and read the site's id lists so tab
 * contents can be compared with them in order. openProfile returns only once every tab is
 * non-empty, so the signed-in user needs at least one post of each status on the site.
 */
package com.sytanix.app.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkDispatcher;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;
import com.sytanix.app.user.Login;
import com.sytanix.app.user.profile.posts.DraftPostsFragment;
import com.sytanix.app.user.profile.posts.PendingPostsFragment;
import com.sytanix.app.user.profile.posts.PublishedPostsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Profile, deleting a draft from its Drafts tab and logging out from it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Signs alice in through the session setters, with a cookie and nonces from the site. */
    static String signInAlice() {
        String cookie = Site.cookie("alice", "alice-pass");
        UserPrefs session = new UserPrefs(RuntimeEnvironment.getApplication());
        // The stored cookie has each "|" replaced by "1o7"; the raw one is returned for direct
        // site calls.
        session.setCookie(cookie.replace("|", "1o7"));
        session.setNiceName("alice");
        session.setFirstName("Alice");
        session.setLastName("Walker");
        session.setEmail("alice@blog.example");
        // The description holds HTML; the profile header is expected to show it with the tags
        // removed, as "Writes about Android".
        session.setDescription("Writes <b>about</b> Android");
        session.setPostUpdateNonce(Site.nonce(cookie, "update_post"));
        session.setPostDeleteNonce(Site.nonce(cookie, "delete_post"));
        session.setLoggedIn(true);
        return cookie;
    }

    /** A new post of alice's made through the site's API; its id. */
    static String createPost(String cookie, String status, String title) throws JSONException {
        // Creates the post directly through the site's API with a fresh create nonce, category
        // Tips and tag test; the content is the title wrapped in a paragraph.
        JSONObject answer = Site.get("posts/create_post/?cookie=" + Site.encode(cookie) + "&nonce="
                + Site.nonce(cookie, "create_post") + "&status=" + status + "&title=" + Site.encode(title)
                + "&content=" + Site.encode("<p>" + title + "</p>") + "&categories=Tips&tags=test");
        String id = answer.getJSONObject("post").getString("id");
        // A second call gives the new post a fixed thumbnail id, keyed by the id the create answer
        // returned.
        Site.get("tmedia/setPostThumbnail/?cookie=" + Site.encode(cookie) + "&post_id=" + id + "&thumbnail_id=901");
        return id;
    }

    /** The ids of alice's posts with that status, as the site lists them (first page). */
    static List<String> siteIds(String status) throws JSONException {
        // Only the first page is read, so a tab matches it only if the tab lists the same first
        // page in the same order.
        JSONArray posts = Site.get("get_author_posts/?slug=alice&post_status=" + status).getJSONArray("posts");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            ids.add(posts.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /**
     * Keeps list order, so comparing with siteIds checks both which posts are shown and their
     * order.
     */
    static List<String> ids(List<PostItem> posts) {
        List<String> ids = new ArrayList<>();
        for (PostItem post : posts) {
            ids.add(post.getId());
        }
        return ids;
    }

    /**
     * Returns the first attached fragment of that class, and throws AssertionError instead of
     * returning null when none is attached.
     */
    static <T extends Fragment> T tab(Profile profile, Class<T> type) {
        for (Fragment fragment : profile.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of that post in a tab's list, once the list has laid it out. */
    static View row(final Fragment tab, final List<PostItem> posts, final String id) {
        final ListView list = (ListView) tab.getView().findViewById(R.id.postlist);
        // A ListView has children only for laid-out rows, at index position minus first visible
        // position; the wait ends once the post is in the data and its row exists, and it cannot
        // succeed while the row is out of view.
        Wait.until("row of post " + id, () -> {
            int i = ids(posts).indexOf(id);
            return i >= 0 && list.getChildAt(i - list.getFirstVisiblePosition()) != null;
        });
        // The index is recomputed after the wait, since the posts list may have been reloaded
        // meanwhile.
        return list.getChildAt(ids(posts).indexOf(id) - list.getFirstVisiblePosition());
    }

    static Profile openProfile(Intent intent) {
        final Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
        // Waiting on postAdapter as well means the published list is bound, not only fetched; the
        // three emptiness checks need one post of each status.
        Wait.until("the three tabs loaded", () -> tab(profile, PublishedPostsFragment.class).postAdapter != null
                && !tab(profile, PublishedPostsFragment.class).posts.isEmpty()
                && !tab(profile, DraftPostsFragment.class).posts.isEmpty()
                && !tab(profile, PendingPostsFragment.class).posts.isEmpty());
        return profile;
    }

    /**
     * Checks the header fields, that each tab matches the site's list in order, and that Drafts
     * sets the static Profile.isUnpublished while Published clears it. It also checks that View on
     * a published row opens ViewPost with the post id and the author flag.
     */
    @Test
    public void tabsListThePostsOfTheirStatusAndViewOpensOne() throws JSONException {
        String cookie = signInAlice();
        Profile profile = openProfile(new Intent(RuntimeEnvironment.getApplication(), Profile.class));

        assertEquals("Alice Walker", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        assertEquals("alice@blog.example", ((TextView) profile.findViewById(R.id.email)).getText().toString());
        assertEquals("Writes about Android", ((TextView) profile.findViewById(R.id.description)).getText().toString());
        PublishedPostsFragment published = tab(profile, PublishedPostsFragment.class);
        final DraftPostsFragment drafts = tab(profile, DraftPostsFragment.class);
        PendingPostsFragment pending = tab(profile, PendingPostsFragment.class);
        assertEquals(siteIds("publish"), ids(published.posts));
        assertEquals(siteIds("draft"), ids(drafts.posts));
        assertEquals(siteIds("pending"), ids(pending.posts));

        profile.findViewById(R.id.DraftPosts).performClick();
        // Clicking the Drafts header moves the pager to page 1; page 0 is Published.
        assertEquals(1, profile.viewPager.getCurrentItem());
        assertTrue(Profile.isUnpublished);
        // The draft is made after the tab loaded, so only the refresh can bring it in; the next
        // assert then compares the whole refreshed list with the site.
        final String added = createPost(cookie, "draft", "Draft after opening " + System.nanoTime());
        shadowOf(profile).clickMenuItem(R.id.refresh);
        Wait.until("the refreshed Drafts tab", () -> ids(drafts.posts).contains(added));
        assertEquals(siteIds("draft"), ids(drafts.posts));
        profile.viewPager.setCurrentItem(0);
        assertFalse(Profile.isUnpublished);

        PostItem first = published.posts.get(0);
        row(published, published.posts, first.getId()).findViewById(R.id.viewpost).performClick();
        Intent view = shadowOf(profile).getNextStartedActivity();
        assertEquals(ViewPost.class.getName(), view.getComponent().getClassName());
        assertEquals(first.getId(), view.getStringExtra("postID"));
        assertTrue(view.getBooleanExtra("author", false));
    }

    /** Taps that draft's row in the Drafts tab and confirms the dialog. */
    static void deleteDraft(Profile profile, String id) {
        // Clicks the row through performItemClick with its position and item id, as a tap would,
        // then expects the latest dialog to be the "Delete Draft" confirmation and presses its
        // positive button; it does not wait for the site.
        DraftPostsFragment drafts = tab(profile, DraftPostsFragment.class);
        ListView list = (ListView) drafts.getView().findViewById(R.id.postlist);
        View row = row(drafts, drafts.posts, id);
        int position = ids(drafts.posts).indexOf(id);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete Draft", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void deletingADraftRemovesItFromTheTabAndTheSite() throws JSONException {
        String cookie = signInAlice();
        final String id = createPost(cookie, "draft", "Draft to delete " + System.nanoTime());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Profile.class).putExtra("draft", true);
        Profile profile = openProfile(intent);
        final DraftPostsFragment drafts = tab(profile, DraftPostsFragment.class);

        deleteDraft(profile, id);

        // The non-empty check keeps the wait from ending on a list that is cleared while it
        // reloads; the draft must be absent from the reloaded list.
        Wait.until("the draft gone from the tab", () -> !drafts.posts.isEmpty() && !ids(drafts.posts).contains(id));
        assertEquals("Post Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(siteIds("draft"), ids(drafts.posts));
        // With the owner's cookie the site then answers "Not found." for that id.
        assertEquals("Not found.", Site.get("get_post/?id=" + id + "&cookie=" + Site.encode(cookie)).getString("error"));
    }

    @Test
    public void aRefusedDeleteShowsTheSiteErrorAndKeepsTheDraft() throws JSONException {
        String cookie = signInAlice();
        String id = createPost(cookie, "draft", "Draft kept " + System.nanoTime());
        // A wrong delete nonce makes the site refuse; its error text must appear as the toast word
        // for word, and the draft must stay both in the tab and on the site.
        new UserPrefs(RuntimeEnvironment.getApplication()).setPostDeleteNonce("stale");
        Profile profile = openProfile(new Intent(RuntimeEnvironment.getApplication(), Profile.class).putExtra("draft", true));

        deleteDraft(profile, id);

        Wait.until("the site's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your 'nonce' value was incorrect. Use the 'get_nonce' API method.", ShadowToast.getTextOfLatestToast());
        assertTrue(ids(tab(profile, DraftPostsFragment.class).posts).contains(id));
        assertEquals("draft", Site.get("get_post/?id=" + id + "&cookie=" + Site.encode(cookie)).getJSONObject("post").getString("status"));
    }

    /** Opens the main screen's Profile route (its "Profile" menu item); the intent it starts. */
    static Intent profileRoute(Intent main) {
        // Builds MainActivity from the given intent and calls onOptionsItemSelected with the
        // toolbar item titled exactly "Profile", the last one if several match and null if none
        // does; it returns the next started intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        MenuItem profileItem = null;
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Profile")) {
                profileItem = menu.getItem(i);
            }
        }
        activity.onOptionsItemSelected(profileItem);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void logoutLeavesNoSessionAndTheProfileRouteOpensLogin() {
        // This test signs in through the Login screen instead of signInAlice, so the session comes
        // from the app's own login code.
        Site.start();
        Login signIn = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("alice-pass");
        signIn.findViewById(R.id.login).performClick();
        final UserPrefs session = new UserPrefs(RuntimeEnvironment.getApplication());
        // A non-empty delete nonce shows the login answer has been stored; the same value is later
        // asserted empty after logout.
        Wait.until("signed in with the delete nonce", () -> !session.getPostDeleteNonce().isEmpty());

        Profile profile = openProfile(new Intent(RuntimeEnvironment.getApplication(), Profile.class));
        shadowOf(profile).clickMenuItem(R.id.logout);

        // Logout must clear the flag and empty the cookie, slug and delete nonce, then start
        // MainActivity, whose Profile route must then lead to Login.
        assertFalse(session.getLoggedIn());
        assertEquals("", session.getCookie());
        assertEquals("", session.getUserSlug());
        assertEquals("", session.getPostDeleteNonce());
        Intent main = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Login.class.getName(), profileRoute(main).getComponent().getClassName());
    }

    /**
     * Counts live threads that are Volley NetworkDispatcher instances; a higher count after
     * refreshing would mean more dispatchers were started.
     */
    static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void refreshAfterTheScreenTurnsReloadsAndStartsNoMoreRequestThreads() throws JSONException {
        signInAlice();
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class,
                new Intent(RuntimeEnvironment.getApplication(), Profile.class)).setup();
        // The activity is made again and its pages come back from the saved state.
        controller.recreate();
        // Read from controller.get() after recreate, so this is the fragment restored into the new
        // activity, not the first one.
        final PublishedPostsFragment published = tab(controller.get(), PublishedPostsFragment.class);
        Wait.until("the Published tab loaded", () -> !published.posts.isEmpty());
        // Baseline taken after the first load; after three refreshes the count must be the same
        // and the list must equal the site's.
        long threads = requestThreads();
        for (int i = 0; i < 3; i++) {
            shadowOf(controller.get()).clickMenuItem(R.id.refresh);
            Wait.until("the Published tab refreshed", () -> !published.posts.isEmpty());
        }
        assertEquals(siteIds("publish"), ids(published.posts));
        assertEquals(threads, requestThreads());
    }

    /** Backs out of the profile and ends it while its requests are under way, then lets their replies come. */
    static void leaveAtOnce(ActivityController<Profile> controller, BooleanSupplier answered) {
        // Counts toasts, then backs out and destroys the activity at once, waits until the site
        // shows the action done, and lets one more second pass so replies reach their listeners.
        // The toast count must be unchanged, meaning no late reply showed anything.
        int shown = ShadowToast.shownToastCount();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        Wait.until("the requests answered", answered);
        final long end = System.currentTimeMillis() + 1000;
        Wait.until("their replies delivered", () -> System.currentTimeMillis() > end);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void repliesThatComeAfterLeavingTheProfileShowNothing() throws JSONException {
        final String cookie = signInAlice();
        final String id = createPost(cookie, "draft", "Draft deleted on leaving " + System.nanoTime());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Profile.class).putExtra("draft", true);
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class, intent).setup();
        deleteDraft(controller.get(), id);
        // The delete is sent and the screen left before its reply; the site no longer returning
        // the post shows the request was handled.
        leaveAtOnce(controller, () -> !Site.get("get_post/?id=" + id + "&cookie=" + Site.encode(cookie)).has("post"));

        // The site knows no author by that name: each tab's reply holds an error and no posts.
        new UserPrefs(RuntimeEnvironment.getApplication()).setNiceName("nobody");
        controller = Robolectric.buildActivity(Profile.class, intent).setup();
        Profile profile = controller.get();
        final List<View> tabs = Arrays.asList(tab(profile, PublishedPostsFragment.class).getView(),
                tab(profile, DraftPostsFragment.class).getView(), tab(profile, PendingPostsFragment.class).getView());
        Wait.until("the three tabs' errors", () -> tabs.stream().allMatch(v -> v.findViewById(R.id.errorLoading).getVisibility() == View.VISIBLE));
        // Each tab's reload is clicked so three more failing requests are pending when the screen
        // is left; the always-true condition leaves only the one-second pause for their replies.
        for (View v : tabs) {
            v.findViewById(R.id.reload).performClick();
        }
        leaveAtOnce(controller, () -> true);
    }
}
