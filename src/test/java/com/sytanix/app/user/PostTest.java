/*
 * Drives the post composer through Robolectric against the site that Site queries, and checks
 * afterwards what the site holds. Each test signs in by writing a cookie and nonces straight into
 * UserPrefs. It then walks from MainActivity to Profile to the composer with openComposer, and
 * answers the gallery and crop screens with generated PNGs through pickAndCrop. Site state such as
 * post counts and media id lists is read before and after an action, so the assertions look only
 * at what that action added. The choreographer is paused before each test so the main looper can
 * still go idle.
 */
package com.sytanix.app.user;

import static com.sytanix.app.support.Proxies.forbiddingProxy;
import static com.sytanix.app.support.Proxies.httpsThrough;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.soundcloud.android.crop.CropImageActivity;
import com.sytanix.app.DataBase.AuthorPostIDProvider;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.support.ApacheHttpRunner;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;
import com.sytanix.app.user.profile.Profile;
import com.sytanix.app.user.profile.posts.PublishedPostsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import jp.wasabeef.richeditor.RichEditor;

/** Writing and publishing a post, and media, in the composer, against the site stand-in. */
@RunWith(ApacheHttpRunner.class)
public class PostTest {
    /**
     * Set anew in setUp for every test; signIn, openComposer, pickAndCrop and the id-table query
     * all use it for preferences, files and the content resolver.
     */
    private Application app;

    /**
     * Runs before each test, so the paused choreographer and the granted storage permission hold
     * in every test of the class.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The composer's hidden progress spinner animates without end; frames then come only as
        // the clock moves, so idling the looper ends.
        ShadowChoreographer.setPaused(true);
        // The user allows storage access when the composer asks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Covers the whole publish path: content, two categories, a tag and a thumbnail uploaded
     * through pick and crop, then a first publish rejected for lacking a title, then a real
     * publish checked on the site, in the local id table and in the Published tab.
     */
    @Test
    public void publishWithCategoriesTagAndUploadedThumbnail() throws Exception {
        signIn("carol", "carol-pass");
        // Counts posts of all three statuses, so the untitled attempt below would show up as a
        // change even if it saved a draft or pending post.
        int postsBefore = Site.get("get_author_posts/?slug=carol&post_status=publish,draft,pending").getInt("count_total");
        List<String> mediaBefore = mediaIds();
        post composer = openComposer();
        // nanoTime makes the title unique across runs, so findPost can only match the post made in
        // this run.
        String title = "Stand-in post " + System.nanoTime();

        RichEditor editor = composer.findViewById(R.id.editor);
        editor.setHtml("<p>Written in the composer</p>");
        click(composer, R.id.selectCategorie);
        MaterialDialog categories = latestDialog();
        RecyclerView rows = categories.getRecyclerView();
        // The category list fills after the dialog opens; waiting until the holder at position 1
        // is bound makes sure both clicked rows exist. Rows 0 and 1 must be the two categories
        // asserted later, in that order.
        Wait.until("category rows", () -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        categories.getActionButton(DialogAction.POSITIVE).performClick();
        click(composer, R.id.addTag);
        MaterialDialog tag = latestDialog();
        tag.getInputEditText().setText("stand-in tag");
        tag.getActionButton(DialogAction.POSITIVE).performClick();
        click(composer, R.id.thumbNail);
        click(latestDialog().getCustomView(), R.id.browsethumb);
        pickAndCrop(composer);
        View overlay = composer.findViewById(R.id.upload);
        // The overlay is expected visible right after the crop result and gone once the upload
        // ends; checking VISIBLE first shows the wait below saw a real change, and the label must
        // then read 100%.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Wait.until("thumbnail upload", () -> overlay.getVisibility() == View.GONE);
        assertEquals("100%", ((TextView) composer.findViewById(R.id.txtPercentage)).getText().toString());

        // Without a title nothing is sent.
        shadowOf(composer).clickMenuItem(R.id.post);
        // A second of main-looper time lets any work the click posted run before the checks that
        // no error is missing, no activity started and nothing was saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Add a title", String.valueOf(((EditText) composer.findViewById(R.id.posttitle)).getError()));
        assertEquals(View.VISIBLE, composer.findViewById(R.id.postSurface).getVisibility());
        assertNull(shadowOf(composer).getNextStartedActivity());
        assertEquals(postsBefore, Site.get("get_author_posts/?slug=carol&post_status=publish,draft,pending").getInt("count_total"));

        ((EditText) composer.findViewById(R.id.posttitle)).setText(title);
        // The form stays hidden from the new post's answer on through the thumbnail and publish steps.
        View form = composer.findViewById(R.id.postSurface);
        // Records the form's visibility at the moment each create_post request finishes rather
        // than after the final wait; a list holding only GONE means exactly one create_post ran
        // and the form was already hidden then.
        List<Integer> formAfterCreate = new ArrayList<>();
        RequestQueue.RequestEventListener created = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("create_post")) {
                formAfterCreate.add(form.getVisibility());
            }
        };
        // The queue comes from a singleton and outlives this test, which is why the listener is
        // removed again once the Profile intent appears.
        RequestQueue queue = VolleySingleton.getInstance(app).getRequestQueue();
        queue.addRequestEventListener(created);
        shadowOf(composer).clickMenuItem(R.id.post);
        Intent[] next = new Intent[1];
        Wait.until("Profile after publishing", () -> (next[0] = shadowOf(composer).getNextStartedActivity()) != null);
        queue.removeRequestEventListener(created);
        assertEquals(List.of(View.GONE), formAfterCreate);
        assertEquals(Profile.class.getName(), next[0].getComponent().getClassName());
        // Neither the draft nor the pending extra may be true, which separates the published route
        // from the save-as-draft and pending ones.
        assertFalse(next[0].getBooleanExtra("draft", false) || next[0].getBooleanExtra("pending", false));

        JSONObject published = findPost("carol", title);
        assertNotNull("published post on the site", published);
        JSONObject onSite = Site.get("get_post/?id=" + published.getString("id")).getJSONObject("post");
        assertEquals("publish", onSite.getString("status"));
        assertTrue(onSite.getString("content").contains("<p>Written in the composer</p>"));
        assertEquals(List.of("Android", "Technology"), titles(onSite.getJSONArray("categories")));
        assertEquals(List.of("stand-in tag"), titles(onSite.getJSONArray("tags")));
        // Removing the ids listed before opening the composer leaves only this test's uploads; a
        // size of one means the thumbnail was uploaded exactly once.
        List<String> uploaded = mediaIds();
        uploaded.removeAll(mediaBefore);
        assertEquals(1, uploaded.size());
        // The post's thumbnail must equal the thumbnail URL of that one uploaded item.
        assertEquals(media(uploaded.get(0)).getString("thumbnail"), onSite.getString("thumbnail"));
        // The post view offers "edit" on ids recorded here.
        try (Cursor ids = app.getContentResolver().query(AuthorPostIDProvider.CONTENT_URI, null, "postid=?",
                new String[]{published.getString("id")}, null)) {
            // Exactly one row for the id: it was recorded, and recorded once.
            assertEquals(1, ids.getCount());
        }

        // Profile is built from the very intent the composer started, so it gets the same extras;
        // its Published tab loads from the site and the wait ends once the new title is in its
        // list.
        Profile profile = Robolectric.buildActivity(Profile.class, next[0]).setup().get();
        Wait.until("the new post in Published", () -> publishedTitles(profile).contains(title));
    }

    /** An error answer (here a stale nonce) signs the user out and opens Login once. */
    @Test
    public void errorAnswerSignsOutOnce() throws Exception {
        signIn("carol", "carol-pass");
        // signIn stored a valid create nonce; replacing it with a wrong value makes the site
        // answer the save with an error.
        new UserPrefs(app).setPostCreateNonce("stale");
        int postsBefore = Site.get("get_author_posts/?slug=carol&post_status=publish,draft,pending").getInt("count_total");
        post composer = openComposer();
        ((EditText) composer.findViewById(R.id.posttitle)).setText("Never sent");
        ((RichEditor) composer.findViewById(R.id.editor)).setHtml("<p>Draft text</p>");

        // Saving as a draft uses the same create request, so the wrong nonce makes it fail.
        shadowOf(composer).clickMenuItem(R.id.draft);
        Intent[] next = new Intent[1];
        Wait.until("Login", () -> (next[0] = shadowOf(composer).getNextStartedActivity()) != null);
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        // After the first Login start, one more second of looper time must start no further
        // activity, which is what "once" means here; the composer must also be finishing and the
        // session flag cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(composer).getNextStartedActivity());
        assertTrue(composer.isFinishing());
        assertFalse(new UserPrefs(app).getLoggedIn());
        // The count over every status is unchanged, so nothing was saved on the site.
        assertEquals(postsBefore, Site.get("get_author_posts/?slug=carol&post_status=publish,draft,pending").getInt("count_total"));
    }

    /** A refusal that Volley may retry (403) ends the request at once: its error listener opens Login. */
    @Test
    public void aRefusedRequestIsNotSentAgainAndAgain() throws Exception {
        signIn("carol", "carol-pass");
        post composer = openComposer();
        ((EditText) composer.findViewById(R.id.posttitle)).setText("Refused");
        ((RichEditor) composer.findViewById(R.id.editor)).setHtml("<p>Draft text</p>");
        // Counts each request head seen by the proxy that names create_post; a final count of one
        // shows the refused request was not sent again.
        AtomicInteger creates = new AtomicInteger();
        // Try-with-resources closes these in reverse order, the HTTPS routing first and then the
        // proxy socket, so both are closed before the count is read.
        try (ServerSocket proxy = forbiddingProxy(head -> {
                    if (head.contains("create_post")) {
                        creates.incrementAndGet();
                    }
                });
             AutoCloseable refusing = httpsThrough(proxy.getLocalSocketAddress())) {
            shadowOf(composer).clickMenuItem(R.id.draft);
            Intent[] next = new Intent[1];
            Wait.until("Login", () -> (next[0] = shadowOf(composer).getNextStartedActivity()) != null);
            assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        }
        assertEquals(1, creates.get());
    }

    /**
     * Reads the posts list of every PublishedPostsFragment attached to the profile; it returns an
     * empty list while none is attached or loaded, so callers poll it with Wait.until.
     */
    private static List<String> publishedTitles(Profile profile) {
        List<String> titles = new ArrayList<>();
        for (android.support.v4.app.Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (f instanceof PublishedPostsFragment) {
                for (PostItem item : ((PublishedPostsFragment) f).posts) {
                    titles.add(item.getTitle());
                }
            }
        }
        return titles;
    }

    /**
     * Uploads a picture into the post body, then takes the thumbnail from the media library
     * instead of uploading one.
     */
    @Test
    public void uploadIntoContentAndChooseThumbnailFromLibrary() throws Exception {
        signIn("alice", "alice-pass");
        List<String> mediaBefore = mediaIds();
        post composer = openComposer();
        RichEditor editor = composer.findViewById(R.id.editor);
        // The editor page has loaded: the commands queued until then run (the last, the placeholder,
        // once the editor is attached), later ones at once.
        shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
        // The WebView shadow keeps only the last evaluated script; once it is the placeholder call
        // the queued setup has run, so the insert command below is evaluated at once.
        Wait.until("the editor's setup", () -> String.valueOf(shadowOf(editor).getLastEvaluatedJavascript())
                .startsWith("javascript:RE.setPlaceholder("));

        click(composer, R.id.action_insert_image);
        pickAndCrop(composer);
        // The script is checked below against the uploaded item's full URL, so this match can only
        // come after the upload has answered.
        Wait.until("image in the content", () -> String.valueOf(shadowOf(editor).getLastEvaluatedJavascript())
                .startsWith("javascript:RE.insertImage("));
        List<String> uploaded = mediaIds();
        uploaded.removeAll(mediaBefore);
        assertEquals(1, uploaded.size());
        // full is the uploaded item's full-size URL; the insert script must begin with it, quoted,
        // as the first argument.
        String full = media(uploaded.get(0)).getString("full");
        assertTrue(shadowOf(editor).getLastEvaluatedJavascript().startsWith("javascript:RE.insertImage('" + full + "'"));

        click(composer, R.id.thumbNail);
        click(latestDialog().getCustomView(), R.id.existingthumb);
        MaterialDialog library = latestDialog();
        ListView list = library.getCustomView().findViewById(R.id.mediaList);
        Wait.until("the media library", () -> list.getAdapter().getCount() > 0);
        // getView builds row 0 with no recycled view, so its button and id field can be read
        // without the list being laid out on screen.
        View row = list.getAdapter().getView(0, null, list);
        Button select = row.findViewById(R.id.add);
        assertEquals("Select", select.getText().toString());
        // The row's mediaId field holds a shortcode, which is compared below with that of the
        // chosen library item.
        String shortcode = ((EditText) row.findViewById(R.id.mediaId)).getText().toString();
        // Select must close the dialog and set the static post.thumbnail to an id from the user's
        // library whose shortcode is the one shown in the row.
        select.performClick();
        assertFalse(library.isShowing());
        assertTrue(mediaIds().contains(post.thumbnail));
        assertEquals(media(post.thumbnail).getString("shortcode"), shortcode);
    }

    /**
     * Raw site cookie set by signIn and used by mediaIds and media for direct library queries;
     * null until signIn runs.
     */
    private String cookie;

    /**
     * Signs in without the Login screen by writing the session into UserPrefs: a site cookie
     * stored with each "|" replaced by "1o7", the names, and create and update nonces issued for
     * that cookie. The unchanged cookie stays in the field.
     */
    private void signIn(String user, String password) {
        cookie = Site.cookie(user, password);
        UserPrefs prefs = new UserPrefs(app);
        prefs.setCookie(cookie.replace("|", "1o7"));
        prefs.setNiceName(user);
        prefs.setUsername(user);
        prefs.setPostCreateNonce(Site.nonce(cookie, "create_post"));
        prefs.setPostUpdateNonce(Site.nonce(cookie, "update_post"));
        prefs.setLoggedIn(true);
    }

    /** From the main screen to Profile, its new-post button, then Accept on the rules. */
    private post openComposer() {
        // Each hop asserts the started intent's target, so a wrong route fails here rather than
        // later in the calling test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(9); // "Profile"
        Intent toProfile = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile.class.getName(), toProfile.getComponent().getClassName());
        Profile profile = Robolectric.buildActivity(Profile.class, toProfile).setup().get();
        profile.findViewById(R.id.fab_add).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(post.class.getName(), intent.getComponent().getClassName());
        post composer = Robolectric.buildActivity(post.class, intent).setup().get();
        // The first dialog on the composer holds the rules; Accept dismisses it, and the idle runs
        // what it posted before the caller uses the composer.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return composer;
    }

    /** Answers the gallery with a small PNG, then the crop screen with the cropped file it was asked for. */
    private void pickAndCrop(post composer) throws IOException {
        // The gallery request must be the next started activity, so this must be called right
        // after the click that opens the picker.
        Intent pick = shadowOf(composer).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(app.getFilesDir(), "picked-" + System.nanoTime() + ".png");
        writePng(picked);
        shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(composer).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop intent names its output file in the "output" extra; writing a PNG at that path
        // does the crop screen's work, and the same Uri goes back as the result.
        Uri output = crop.getParcelableExtra("output");
        writePng(new File(output.getPath()));
        shadowOf(composer).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", output));
    }

    /**
     * Writes an 8x8 RGB PNG with the pixel at 3,3 set, creating parent folders first;
     * ImageIO.write returns false when it finds no PNG writer, which the assert turns into a
     * failure.
     */
    private static void writePng(File file) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xff0000);
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(image, "png", file));
    }

    /**
     * Idles the main looper first, so a dialog the last action posted has been shown; the cast
     * fails if the latest dialog is not a MaterialDialog.
     */
    private static MaterialDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Both click helpers idle the main looper after the click, so dialogs and started activities
     * the handler posts exist before the caller looks.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same for a view inside a dialog's custom view.
     */
    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids of every item in the signed-in user's library as one answer lists them; callers diff two
     * snapshots to find new uploads.
     */
    private List<String> mediaIds() throws JSONException {
        JSONArray media = Site.get("tmedia/getAllMedia/?cookie=" + Site.encode(cookie)).getJSONArray("media");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < media.length(); i++) {
            ids.add(media.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /**
     * Fetches the library again and returns the entry with that id, failing the test rather than
     * returning null when it is absent.
     */
    private JSONObject media(String id) throws JSONException {
        JSONArray media = Site.get("tmedia/getAllMedia/?cookie=" + Site.encode(cookie)).getJSONArray("media");
        for (int i = 0; i < media.length(); i++) {
            if (media.getJSONObject(i).getString("id").equals(id)) {
                return media.getJSONObject(i);
            }
        }
        throw new AssertionError("no media " + id);
    }

    /**
     * Searches the author's published posts from one site answer for the exact title; null when
     * absent, which the caller asserts against.
     */
    private static JSONObject findPost(String slug, String title) throws JSONException {
        JSONArray posts = Site.get("get_author_posts/?slug=" + slug + "&post_status=publish").getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("title").equals(title)) {
                return posts.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Maps objects to their title fields in order, so category and tag arrays compare as plain
     * string lists.
     */
    private static List<String> titles(JSONArray array) throws JSONException {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            titles.add(array.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
