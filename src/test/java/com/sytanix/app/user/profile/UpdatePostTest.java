/*
 * Drives the post editor end to end against the site. Each test signs in, creates a post on the
 * site, opens Profile, taps Update on that post's row, saves from the editor's menu, then reads
 * the post back from the site. openUpdate checks the intent the row starts and builds update_post
 * from it, waiting until the title field shows the post. sitePost reads a post through get_post
 * with the signed-in cookie. The published-tab test also follows the editor back to Profile; the
 * drafts tests check that Update publishes a draft, while Draft keeps it a draft even after a
 * library thumbnail is chosen.
 */
package com.sytanix.app.user.profile;

import static com.sytanix.app.user.profile.ProfileTest.createPost;
import static com.sytanix.app.user.profile.ProfileTest.openProfile;
import static com.sytanix.app.user.profile.ProfileTest.row;
import static com.sytanix.app.user.profile.ProfileTest.signInAlice;
import static com.sytanix.app.user.profile.ProfileTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;
import com.sytanix.app.user.profile.posts.DraftPostsFragment;
import com.sytanix.app.user.profile.posts.PublishedPostsFragment;
import com.sytanix.app.user.update_post;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Editing a post through a Profile row's Update button. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePostTest {

    /**
     * Asks only for title, status and content, read from the "post" object of the answer; the
     * cookie is URL-encoded because it goes into the query string.
     */
    static JSONObject sitePost(String cookie, String id) throws JSONException {
        return Site.get("get_post/?id=" + id + "&include=title,status,content&cookie=" + Site.encode(cookie)).getJSONObject("post");
    }

    /** Taps Update on that post's row and opens update_post as the row asked; it waits for the post to load. */
    static update_post openUpdate(Profile profile, Fragment tab, List<PostItem> posts, String id, String title) {
        // The row is found by post id among the tab's loaded posts, so the post must already be
        // listed in that tab.
        row(tab, posts, id).findViewById(R.id.updatePost).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // The button must have asked for update_post with the post's id as the "postID" extra; the
        // same intent then builds the editor, so the editor sees whatever extras the row set.
        assertEquals(update_post.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("postID"));
        // Not made visible: the composer's hidden progress view starts an endless animation once
        // attached to a window, and the paused looper's idle would then never end.
        final update_post edit = Robolectric.buildActivity(update_post.class, intent).create().start().postCreate(null)
                .resume().get();
        // The title field is filled only once the post has been fetched, so matching the created
        // title means the load finished.
        final EditText titleInput = (EditText) edit.findViewById(R.id.posttitle);
        Wait.until("the post loaded", () -> titleInput.getText().toString().equals(title));
        return edit;
    }

    @Test
    public void updatingATitleShowsOnTheSiteAndInTheTab() throws JSONException {
        String cookie = signInAlice();
        // The nanoTime suffix makes each run's title unique, so the row lookup and the site checks
        // cannot match a post left by an earlier run.
        String title = "Post to edit " + System.nanoTime();
        final String id = createPost(cookie, "publish", title);
        Profile profile = openProfile(new Intent(RuntimeEnvironment.getApplication(), Profile.class));
        PublishedPostsFragment published = tab(profile, PublishedPostsFragment.class);

        update_post edit = openUpdate(profile, published, published.posts, id, title);
        // A post opened from the published tab carries no actionPublish extra.
        assertFalse(edit.getIntent().hasExtra("actionPublish"));
        ((EditText) edit.findViewById(R.id.posttitle)).setText(title + " (edited)");
        shadowOf(edit).clickMenuItem(R.id.update);

        // Gives the lambda below a final copy of the cookie.
        final String cookieUsed = cookie;
        Wait.until("the new title on the site", () -> {
            try {
                return sitePost(cookieUsed, id).getString("title").equals(title + " (edited)");
            } catch (JSONException e) {
                // A JSONException inside the polled condition is rethrown as AssertionError, so a
                // malformed answer fails the test.
                throw new AssertionError(e);
            }
        });
        // Only the title may change: the status stays "publish" and the content stays as created,
        // the title inside a paragraph tag.
        assertEquals("publish", sitePost(cookie, id).getString("status"));
        assertEquals("<p>" + title + "</p>", sitePost(cookie, id).getString("content"));
        // Saving starts Profile; its intent is taken from the editor and used to open that
        // Profile, whose published tab reloads from the site.
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(Profile.class.getName(), next.getComponent().getClassName());
        final PublishedPostsFragment reloaded = tab(openProfile(next), PublishedPostsFragment.class);
        Wait.until("the new title in the tab", () -> {
            for (PostItem post : reloaded.posts) {
                if (post.getId().equals(id)) {
                    return post.getTitle().equals(title + " (edited)");
                }
            }
            return false;
        });
    }

    @Test
    public void updateFromTheDraftsTabPublishesTheDraft() throws JSONException {
        String cookie = signInAlice();
        String title = "Draft to publish " + System.nanoTime();
        final String id = createPost(cookie, "draft", title);
        Profile profile = openProfile(new Intent(RuntimeEnvironment.getApplication(), Profile.class));
        // Switches Profile to the Drafts tab before the tab's fragment is looked up.
        profile.findViewById(R.id.DraftPosts).performClick();
        DraftPostsFragment drafts = tab(profile, DraftPostsFragment.class);

        update_post edit = openUpdate(profile, drafts, drafts.posts, id, title);
        // Opened from the Drafts tab, the row asks the editor to publish, so Update turns the
        // draft into a published post with its title kept.
        assertTrue(edit.getIntent().getBooleanExtra("actionPublish", false));
        shadowOf(edit).clickMenuItem(R.id.update);

        final String cookieUsed = cookie;
        Wait.until("the draft published", () -> {
            try {
                return sitePost(cookieUsed, id).getString("status").equals("publish");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(title, sitePost(cookie, id).getString("title"));
    }

    @Test
    public void aDraftSavedWithAThumbnailFromTheLibraryStaysADraft() throws JSONException {
        String cookie = signInAlice();
        String title = "Draft with a new thumbnail " + System.nanoTime();
        String id = createPost(cookie, "draft", title);
        // Grants external-storage write permission in the shadow application before any screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app starts on the main screen (whose settings the media library reads); its spinner
        // then animates without end, so frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Profile profile = openProfile(new Intent(RuntimeEnvironment.getApplication(), Profile.class));
        profile.findViewById(R.id.DraftPosts).performClick();
        DraftPostsFragment drafts = tab(profile, DraftPostsFragment.class);
        update_post edit = openUpdate(profile, drafts, drafts.posts, id, title);

        edit.findViewById(R.id.thumbNail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.existingthumb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView library = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.mediaList);
        Wait.until("the media library", () -> library.getAdapter().getCount() > 0);
        // Builds a row view for the first library item and taps its add button, picking that media
        // as the thumbnail.
        library.getAdapter().getView(0, null, library).findViewById(R.id.add).performClick();
        shadowOf(edit).clickMenuItem(R.id.draft);
        // Choosing Draft returns to Profile; an intent for it shows the save step has run.
        Wait.until("Profile", () -> shadowOf(edit).getNextStartedActivity() != null);
        // Waits two seconds of wall-clock time, giving the thumbnail step time to reach the site
        // before the status is read.
        long until = System.currentTimeMillis() + 2000;
        Wait.until("the thumbnail step", () -> System.currentTimeMillis() > until);

        // Setting a thumbnail must not change the post's status.
        assertEquals("draft", sitePost(cookie, id).getString("status"));
    }
}
