/*
 * Signs a user in from a username and password form. Both values go, URL-encoded, into a GET to
 * the API's generate_auth_cookie. An answer whose status is "ok" is written into the shared
 * UserPrefs session by storeSession. fetchNonces then asks for three post nonces with the cookie,
 * and the screen finishes, first opening UserComments when the starting intent carried
 * "fromcomment". Any other status, a malformed answer or a network error shows a toast, stores
 * nothing and leaves the form open.
 */
package com.sytanix.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.UserComments;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.PostNonceClient;
import com.sytanix.app.session.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Signs in with generate_auth_cookie, stores the session in UserPrefs, fetches the post nonces and
 * returns to the comments screen when started from there, otherwise to the screen that started it.
 */
public class Login extends AppCompatActivity {
    /**
     * Base of every request URL built here; each call appends its controller path and query to it.
     */
    private static final String API = "https://blog.example/apixyzv1/";
    EditText usernameInput;
    EditText passwordInput;
    /**
     * Created once in onCreate from the application context; storeSession writes every field of a
     * successful sign-in through it.
     */
    UserPrefs session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new UserPrefs(getApplicationContext());
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the username is trimmed, so spaces typed around the password are sent as
                // part of it.
                login(usernameInput.getText().toString().trim(), passwordInput.getText().toString());
            }
        });
    }

    private void login(final String username, final String password) {
        // Checked after the username's trim, so a username of only spaces counts as empty and no
        // request is made.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter your username and password", Toast.LENGTH_SHORT).show();
            return;
        }
        String url;
        try {
            // URLEncoder turns a space into "+" and "&" into "%26", so "a b&c" is sent as
            // "a+b%26c" and cannot break the query apart.
            url = API + "user/generate_auth_cookie/?username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is an encoding every Java runtime must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String cookie;
                try {
                    // A missing status reads as "" and counts as a failure; the server's "error"
                    // text is shown when present, else "Login failed".
                    if (!"ok".equals(response.optString("status"))) {
                        Toast.makeText(Login.this, response.optString("error", "Login failed"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // getString throws when "cookie" is absent, and getJSONObject throws when
                    // "user" is absent, so the catch below returns before anything is fetched or
                    // stored.
                    cookie = response.getString("cookie");
                    storeSession(cookie, response.getJSONObject("user"), username, password);
                } catch (JSONException e) {
                    Toast.makeText(Login.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The nonce URLs carry the cookie as it is, so only its "|" is percent-encoded
                // here, e.g. "abc|123" becomes "abc%7C123"; other characters pass unchanged.
                fetchNonces(cookie.replace("|", "%7C"));
                // The comment id from the starting intent goes on as UserComments' "postID"; this
                // screen finishes either way.
                if (getIntent().getBooleanExtra("fromcomment", false)) {
                    Intent intent = new Intent(Login.this, UserComments.class);
                    intent.putExtra("postID", getIntent().getStringExtra("commentId"));
                    intent.putExtra("logForComment", true);
                    startActivity(intent);
                }
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures and HTTP error codes; the form stays open for another
                // try.
                Toast.makeText(Login.this, "Login failed, check your connection", Toast.LENGTH_SHORT).show();
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * The required fields are read before anything is written, so a malformed answer stores nothing.
     */
    private void storeSession(String cookie, JSONObject user, String username, String password) throws JSONException {
        // A missing "id" or "nicename" throws here, before the first session write.
        String id = user.getString("id");
        String nicename = user.getString("nicename");
        // Readers turn each "1o7" back into "%7C", the encoded "|".
        session.setCookie(cookie.replace("|", "1o7"));
        session.setUserId(id);
        session.setNiceName(nicename);
        session.setEmail(user.optString("email"));
        session.setFirstName(user.optString("firstname"));
        session.setLastName(user.optString("lastname"));
        session.setDescription(user.optString("description"));
        // isNull is true for a missing key and for JSON null, so in both cases an avatar stored
        // earlier is kept.
        if (!user.isNull("avatar")) {
            session.setAvatar(user.optString("avatar"));
        }
        session.setDisplayName(user.optString("displayname"));
        session.setNickname(user.optString("nickname"));
        session.setRegistered(user.optString("registered"));
        session.setUrlString(user.optString("url"));
        session.setCapabilities(user.optString("capabilities"));
        // The typed username and password are stored as entered, and autoLogin is set with the
        // logged-in flag.
        session.setUsername(username);
        session.setPassword(password);
        session.setAutoLogin(true);
        session.setLoggedIn(true);
    }

    /**
     * Sends one independent request per post method (create_post, update_post, delete_post); their
     * answers go to PostNonceClient, and nothing here waits for them.
     */
    private void fetchNonces(String cookie) {
        PostNonceClient nonceClient = new PostNonceClient(getApplicationContext());
        for (String method : new String[]{"create_post", "update_post", "delete_post"}) {
            nonceClient.fetchNonce(API + "get_nonce/?controller=posts&method=" + method + "&cookie=" + cookie);
        }
    }
}
