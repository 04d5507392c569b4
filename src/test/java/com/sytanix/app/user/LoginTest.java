/*
 * Signs in through the Login screen against the blog site and checks what the session then holds.
 * A successful sign-in stores the cookie, the profile and the three post nonces, and it finishes
 * the screen. A wrong password shows the site's error, and an empty field is refused before any
 * sign-in request reaches the Volley queue.
 */
package com.sytanix.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Signing in on the Login screen against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private UserPrefs session;

    @Before
    public void setUp() {
        Site.start();
        // A new UserPrefs on the test application, read after each sign-in to see what was stored.
        session = new UserPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills both fields and clicks login without waiting, so callers wait for the outcome.
     */
    private static Login signIn(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void seededUserSignsInAndGetsTheNonces() {
        final Login login = signIn("alice", "alice-pass");
        // Waits until the screen is finishing and all three nonces are non-empty at the same time.
        Wait.until("the session and the three nonces", () -> login.isFinishing()
                && !session.getPostCreateNonce().isEmpty() && !session.getPostUpdateNonce().isEmpty()
                && !session.getPostDeleteNonce().isEmpty());

        String cookie = session.getCookie();
        // The stored cookie has every "|" replaced by "1o7", and reversing that gives back the
        // cookie the site issued.
        assertTrue(cookie, cookie.contains("1o7") && !cookie.contains("|"));
        String siteCookie = cookie.replace("1o7", "|");
        assertTrue(session.getLoggedIn());
        assertEquals("1", RuntimeEnvironment.getApplication().getSharedPreferences("sytanix", 0).getString("userid", null));
        assertEquals("alice", session.getUserSlug());
        assertEquals("Alice", session.getFirstName());
        assertEquals("Walker", session.getLastName());
        assertEquals("alice@blog.example", session.getEmail());
        assertEquals("alice", session.getUsername());
        // The password must not be kept in the user preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("sytanix_user", 0).contains("password"));
        // Nonces fetched straight from the site with the same cookie must match the stored ones.
        assertEquals(Site.nonce(siteCookie, "create_post"), session.getPostCreateNonce());
        assertEquals(Site.nonce(siteCookie, "update_post"), session.getPostUpdateNonce());
        assertEquals(Site.nonce(siteCookie, "delete_post"), session.getPostDeleteNonce());
    }

    @Test
    public void wrongPasswordShowsTheSiteErrorAndStoresNothing() {
        Login login = signIn("alice", "not-her-password");
        Wait.until("the site's error", () -> "Invalid username and/or password.".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        assertFalse(session.getLoggedIn());
        // An unset session gives empty strings, so a failed sign-in leaves the cookie and nonces
        // empty.
        assertEquals("", session.getCookie());
        assertEquals("", session.getPostCreateNonce());
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() {
        // Synchronized because Volley may report request events from its own threads.
        final List<String> queued = Collections.synchronizedList(new ArrayList<String>());
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // Records only queued sign-in requests, whose URL names generate_auth_cookie.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("generate_auth_cookie")) {
                queued.add(request.getUrl());
            }
        };
        queue.addRequestEventListener(listener);
        try {
            Activity login = signIn("alice", "");
            // Any toast ends the wait, and the next line checks which toast it was.
            Wait.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals("Enter your username and password", ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
            assertTrue(queued.toString(), queued.isEmpty());
            assertFalse(session.getLoggedIn());
        } finally {
            // Removed in finally so the shared queue stops recording whether the test passes or
            // fails.
            queue.removeRequestEventListener(listener);
        }
    }
}
