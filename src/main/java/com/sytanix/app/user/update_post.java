package com.sytanix.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.user.profile.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit screen for an existing post: loads the post from the server and fills the inherited editor
 * fields.
 */
public class update_post extends post {
    UserPrefs cookieStore;
    public String pageTitle = "Update Post";
    public boolean publishRequested = false;

    private void fetchPost(String url) {
        // The response is handled on success, and errors are only logged.
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("post");
                    update_post.this.titleInput.setText(data.getString("title"));
                    Log.d("respns", response.toString());
                    editor.setHtml(data.getString("content"));
                    JSONArray tagArray = data.getJSONArray("tags");
                    update_post.this.tags = "";
                    for (int i = 0; i < tagArray.length(); i++) {
                        JSONObject tag = tagArray.getJSONObject(i);
                        // Builds a comma-separated slug list, e.g. tags "a","b" become "a,b". It
                        // starts empty, so a post loaded by a new intent keeps none of the last
                        // post's tags.
                        if (i == 0) {
                            update_post.this.tags = update_post.this.tags + tag.getString("slug");
                        } else {
                            update_post.this.tags = update_post.this.tags + "," + tag.getString("slug");
                        }
                    }
                    // This branch only assigns an empty string again, so tags stays unchanged.
                    if (update_post.this.tags.isEmpty()) {
                        update_post.this.tags = "";
                    }
                    Log.d("cags", "Tag: " + update_post.this.tags);
                    JSONArray categoryArray = data.getJSONArray("categories");
                    update_post.this.categories = "";
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject cat = categoryArray.getJSONObject(i);
                        // Categories are joined in the same way as tags, e.g. "news,tips".
                        if (i == 0) {
                            update_post.this.categories = update_post.this.categories + cat.getString("slug");
                        } else {
                            update_post.this.categories = update_post.this.categories + "," + cat.getString("slug");
                        }
                    }
                    if (update_post.this.categories.isEmpty()) {
                        update_post.this.categories = "";
                    }
                    Log.d("cags", "cat: " + update_post.this.categories);
                    // Thumbnail is optional in the response; without it the post has none, and no
                    // earlier post's value is kept.
                    if (data.has("thumbnail")) {
                        update_post.thumbnail = data.getString("thumbnail");
                    } else {
                        update_post.thumbnail = "";
                    }
                    // Like the tag and category checks above, this only assigns an empty string
                    // again.
                    if (update_post.thumbnail.isEmpty()) {
                        update_post.thumbnail = "";
                    }
                    Log.d("cags", "thumb: " + update_post.thumbnail);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response shows the JSON error to the user and leaves the fields
                    // partly filled.
                    Toast.makeText(update_post.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Marks the inherited editor as editing an existing post rather than creating one; set
        // before super.onCreate so that the composer shows no rules dialog here.
        isNewPost = false;
        super.onCreate(savedInstanceState);
        this.cookieStore = new UserPrefs(getApplicationContext());
        cookie = this.cookieStore.getCookie();
        // The stored cookie keeps "|" as "1o7"; put it back URL-encoded.
        cookie = cookie.replace("1o7", "%7C");
        Intent intent = getIntent();
        this.publishRequested = intent.getBooleanExtra("actionPublish", false);
        // The "actionPublish" extra (a draft or pending post) sets the menu label to "Publish"; the
        // update then also sends the current date, and "draft" updates this post in place.
        isEditing = this.publishRequested;
        postId = intent.getStringExtra("postID");
        setTitle(this.pageTitle);
        // The random "r" value from 30 to 300 changes the URL on each request.
        fetchPost("https://blog-site.example/apixyzv1/get_post/?id=" + postId + "&cookie=" + cookie + "&r=" + Profile.randomInt(30, 300));
        // Rebuilds the menu so onPrepareOptionsMenu uses the publish flag set above.
        invalidateOptionsMenu();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses this activity for another post id; the cookie from onCreate is kept.
        postId = intent.getStringExtra("postID");
        fetchPost("https://blog-site.example/apixyzv1/get_post/?id=" + postId + "&cookie=" + cookie + "&r=" + Profile.randomInt(30, 300));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.publishRequested) {
            menu.findItem(com.sytanix.app.R.id.update).setTitle("Publish");
        } else {
            menu.findItem(com.sytanix.app.R.id.update).setTitle("Update");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // The edit screen loads its post from the server, not the composer's local draft.
    @Override
    public void restoreDraft() {
    }
}
