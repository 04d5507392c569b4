/*
 * Checks the composer's local drafts against the blog site. A composer destroyed with text in it
 * keeps that text, and the next composer restores it with a toast. DraftPosts lists the kept
 * drafts, deletes one after a confirming dialog and reopens the composer with another. Discarding
 * on back and sending the post to the site as a draft both leave no row in DraftPostProvider, and
 * each test dismisses the dialog the composer shows on opening before it types.
 */
package com.sytanix.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sytanix.app.DataBase.DraftPostProvider;
import com.sytanix.app.R;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import jp.wasabeef.richeditor.RichEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The composer keeps an unsent post on the device; DraftPosts restores or deletes one. */
@RunWith(RobolectricTestRunner.class)
public class LocalDraftsTest {

    /**
     * Every test starts signed in as the seeded user, with the cookie and the create and update
     * nonces that the app stores after its own sign-in.
     */
    @Before
    public void signIn() {
        // The composer's hidden spinner animates without end; frames then come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String cookie = Site.cookie("alice", "alice-pass");
        UserPrefs session = new UserPrefs(RuntimeEnvironment.getApplication());
        // The session keeps the cookie with "|" replaced by "1o7", so the same form is stored
        // here.
        session.setCookie(cookie.replace("|", "1o7"));
        session.setPostCreateNonce(Site.nonce(cookie, "create_post"));
        session.setPostUpdateNonce(Site.nonce(cookie, "update_post"));
        session.setLoggedIn(true);
    }

    /** RichEditor's JS does not run here; setHtml keeps the HTML that getHtml returns, as typing does. */
    private static void type(post composer, String title, String html) {
        ((EditText) composer.findViewById(R.id.posttitle)).setText(title);
        ((RichEditor) composer.findViewById(R.id.editor)).setHtml(html);
    }

    private static String title(post composer) {
        return ((EditText) composer.findViewById(R.id.posttitle)).getText().toString();
    }

    private static String html(post composer) {
        return ((RichEditor) composer.findViewById(R.id.editor)).getHtml();
    }

    /**
     * Lays out the list's children first so that getChildAt sees the rows, and returns null when
     * no row carries that title.
     */
    private static View row(ListView list, String title) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.drafttitle)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void keepsRestoresAndDeletesLocalDrafts() {
        ActivityController<post> first = Robolectric.buildActivity(post.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        type(first.get(), "Trip notes", "<p>Day one</p>");
        // Destroying the composer with text in it is what keeps the draft on the device.
        first.pause().stop().destroy();

        ActivityController<post> second = Robolectric.buildActivity(post.class).setup();
        post composer = second.get();
        assertEquals("Last post recovered", ShadowToast.getTextOfLatestToast());
        assertEquals("Trip notes", title(composer));
        assertEquals("<p>Day one</p>", html(composer));

        // This second text is kept as a second draft when the composer stops below, so the list
        // shows two drafts.
        type(composer, "Shopping", "<p>Milk</p>");
        shadowOf(composer).clickMenuItem(R.id.draftlist);
        Intent toList = shadowOf(composer).getNextStartedActivity();
        assertEquals(DraftPosts.class.getName(), toList.getComponent().getClassName());
        second.pause().stop();
        DraftPosts drafts = Robolectric.buildActivity(DraftPosts.class, toList).setup().get();
        ListView list = drafts.findViewById(R.id.draftlists);
        // The list fills only as the main looper runs, so the count is polled.
        Wait.until("both drafts listed", () -> list.getAdapter().getCount() == 2);
        assertTrue(((TextView) row(list, "Trip notes").findViewById(R.id.time)).getText().toString().endsWith("ago"));

        // Deleting needs the dialog's positive button, and the list then drops to one row.
        row(list, "Shopping").findViewById(R.id.deletedraft).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(row(list, "Shopping"));

        // Restoring finishes DraftPosts and hands the draft to a new composer through the started
        // intent.
        row(list, "Trip notes").findViewById(R.id.restore).performClick();
        assertTrue(drafts.isFinishing());
        Intent toComposer = shadowOf(drafts).getNextStartedActivity();
        // Built from the restore intent, this composer shows the kept title and HTML.
        post restored = Robolectric.buildActivity(post.class, toComposer).setup().get();
        assertEquals("Trip notes", title(restored));
        assertEquals("<p>Day one</p>", html(restored));
    }

    @Test
    public void discardLeavesNothingForTheNextComposer() {
        ActivityController<post> first = Robolectric.buildActivity(post.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        type(first.get(), "Not wanted", "<p>Scrap</p>");
        // Back with text in the composer shows a dialog whose negative button discards the text
        // and finishes the composer.
        first.get().onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        post next = Robolectric.buildActivity(post.class).setup().get();
        // With no draft kept, the next composer shows no recovery toast and opens empty.
        assertNotEquals("Last post recovered", ShadowToast.getTextOfLatestToast());
        assertEquals("", title(next));
        assertEquals("", html(next));
    }

    @Test
    public void aPostSentAsServerDraftIsNotSavedAgain() {
        ActivityController<post> first = Robolectric.buildActivity(post.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // System.nanoTime makes the title different on each run.
        type(first.get(), "Sent " + System.nanoTime(), "<p>On the site</p>");
        shadowOf(first.get()).clickMenuItem(R.id.draft);
        // A one-element array lets the lambda store the intent it reads.
        Intent[] next = new Intent[1];
        // Waits until the composer starts another activity, which the test takes as the site's
        // answer having arrived.
        Wait.until("the site's answer", () -> (next[0] = shadowOf(first.get()).getNextStartedActivity()) != null);
        assertEquals("Post Draft Saved", ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();

        post reopened = Robolectric.buildActivity(post.class).setup().get();
        assertEquals("", title(reopened));
        assertEquals("", html(reopened));
        // The provider is queried directly to show that no row was written, not only that none was
        // restored.
        try (Cursor rows = reopened.getContentResolver().query(DraftPostProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void aDraftOnItsWayWhenTheScreenStopsIsNotKeptAgain() {
        ActivityController<post> first = Robolectric.buildActivity(post.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        type(first.get(), "On its way " + System.nanoTime(), "<p>Sent</p>");
        shadowOf(first.get()).clickMenuItem(R.id.draft);
        // The composer stops while the request is still pending, and the reply then arrives on a
        // stopped screen; stopping must not keep the sent text either.
        first.pause().stop();
        Wait.until("the site's answer", () -> shadowOf(first.get()).getNextStartedActivity() != null);
        first.destroy();

        try (Cursor rows = first.get().getContentResolver().query(DraftPostProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
