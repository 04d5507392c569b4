/*
 * Screen that lists a post's comments and lets a logged-in user add one. onCreate reads the
 * session and the intent flags, then calls loadComments with the post id and a refresh counter
 * appended to the comments URL. The response's comments array goes through populateComments into
 * the shared comments list, which CommentAdapter displays. When opened from a notification, the
 * list is scrolled to the comment whose text starts with the notification title. addComment sends
 * the new comment through postComment and also appends it locally straight away. Back navigation
 * reopens ViewPost when the screen was reached from a notification or the login-for-comment flow.
 */
package com.sytanix.app.Viewpost;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.user.Login;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserComments extends AppCompatActivity {
    /**
     * Static, so the count survives across instances of this screen; it is appended as the r
     * parameter so that refreshed URLs differ from one another.
     */
    static int refreshCount = 0;
    private String commentsJson;
    /**
     * Public and static because ViewPost.onBackPressed also reads it; it is overwritten from the
     * "logForComment" extra on every onCreate.
     */
    public static boolean commentLoginFlow = false;
    boolean fromNotification = false;
    UserPrefs session;
    String postId;
    private JsonObjectRequest request;
    ListView commentListView;
    /**
     * The same list object is handed to CommentAdapter, so adding to it and calling
     * notifyDataSetChanged is enough to update the rows.
     */
    ArrayList<CommentItem> comments = new ArrayList<>();
    CommentAdapter commentAdapter;
    TextView responseCountView;
    boolean loggedIn = false;
    EditText commentInput;
    // user login
    String cookie;
    String userName;

    //    to fetch the comments of a post
    String commentsUrl = "https://forum.example/apixyzv1/get_post/?include=comments";

    private String commentText;
    //post comment button
    ImageView postCommentButton;
    //for comment section
    LinearLayout loggedInLayout;
    LinearLayout loginLayout;
    //    refresh button for comments
    Button refreshButton;

    CircularProgressView progressView;
    private RelativeLayout errorLayout;
    Button loginButton;
    /**
     * Holds the notification title wrapped in <p> tags, because comment content arrives as HTML
     * paragraphs and is matched with startsWith.
     */
    String notificationTitle;

    /**
     * Expects a JSON array of comment objects. Missing name or content fields become empty strings
     * through optString. Every object must contain an author object: getJSONObject throws
     * otherwise, and the catch then skips setting the adapter and the count text for that call.
     */
    private void populateComments(String jsonComment) {
        try {
            JSONArray jsonArray = new JSONArray(jsonComment);
            // The count is stored on PostViewFragment as a string, so the post screen and this
            // screen share one value; for example, 12 comments gives "12".
            PostViewFragment.commentCount = jsonArray.length() + "";
            //Populate Author Name , Author image url  Comment by
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                CommentItem commentItem = new CommentItem();
                commentItem.setAuthorName(object.optString("name"));
                commentItem.setContent(object.optString("content"));
                // avatarUrl is set only when the author has avatar_url, so it stays null
                // otherwise.
                if (object.getJSONObject("author").has("avatar_url")) {
                    Log.d("avatar url", object.getJSONObject("author")
                            .optString("avatar_url"));
                    commentItem.setAvatarUrl(object.getJSONObject("author")
                            .
                                    optString("avatar_url"));
                }
                comments.add(commentItem);
            }
            // A fresh adapter is built on every load, but it wraps the same comments list, which
            // loadComments has already cleared.
            commentAdapter = new CommentAdapter(UserComments.this, R.layout.comments, comments);
            commentListView.setAdapter(commentAdapter);
            responseCountView.setText(Html.fromHtml("<b>" + PostViewFragment.commentCount + " responses to this post</b>"));
        } catch (
                JSONException e)

        {
            e.printStackTrace();
        }

    }

    //       load comments
    private void loadComments(String commentsUrl) {
        // Hides any earlier error panel and shows the spinner before the new request starts.
        errorLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
        request = new JsonObjectRequest(Request.Method.GET, commentsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("yoo", response.toString());
//                  Fetching comments from response json
                    JSONObject jsonObject = response.getJSONObject("post");
                    // The comments are taken from post.comments in the response; if either key is
                    // missing, a JSONException is raised and shown as a toast with the error panel.
                    commentsJson = jsonObject.getJSONArray("comments").toString();
                    // Clearing before repopulating keeps a refresh from duplicating rows; the
                    // adapter is cleared too, because it holds the same list.
                    if (!comments.isEmpty()) {
                        commentAdapter.clear();
                        comments.clear();
                    }
                    populateComments(commentsJson);
                    // Every comment whose content starts with "<p>" + title + "</p>" becomes the
                    // selection, so when several match, the last one wins. For example, the title
                    // Hi matches content "<p>Hi</p><p>more</p>".
                    if (fromNotification) {
                        //if view post from notification
                        for (int i = 0; i < comments.size(); i++) {
                            Log.d("got it", notificationTitle + "=" + comments.get(i).getContent());
                            if (comments.get(i).getContent().startsWith(notificationTitle)) {
                                Log.d("gotit i", i + "");
                                commentListView.clearChoices();
                                commentListView.setSelection(i);
                            }
                        }
                    }
                    // The spinner is hidden here only after the list is filled; in the error
                    // handler below it is hidden together with showing the tappable error panel.
                    progressView.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UserComments.this,
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    progressView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Comment error", "Error: " + error.getMessage());
                progressView.setVisibility(View.GONE);
                // The error panel's click listener, set in onCreate, calls loadComments again, so
                // this is the retry path.
                errorLayout.setVisibility(View.VISIBLE);
            }
        });

        // Adding request to request queue
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError t) throws VolleyError {
                throw t;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });

    }


    //        To post new Comment on the post
    private void postComment(String url) {
        // The comment travels entirely in the URL built by addComment, with no request body.
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //Error handling in server generates a status error in json response so that
                // json Error should be handled

                if (response.optString("status").equals("error")) {
                    Toast.makeText(UserComments.this, "Unable to add comment", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(UserComments.this, "Comment published", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error comment", "Error: " + error.getMessage());
                // The comment did not reach the site: addComment's local row goes and its text
                // returns to the input.
                comments.remove(comments.size() - 1);
                commentAdapter.notifyDataSetChanged();
                commentInput.setText(commentText);
                Toast.makeText(UserComments.this, "Unable to add comment", Toast.LENGTH_SHORT).show();
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }


    /**
     * Passes the post id as commentId and finishes this screen, so the Login screen has to open
     * the comments again itself.
     */
    private void setupLoginButton() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserComments.this, Login.class);
                intent.putExtra("fromcomment", true);
                intent.putExtra("commentId", postId);
                startActivity(intent);
                finish();

            }
        });
    }

    //    Posts a comment and shows it in the list
    void addComment(String comment) {
        // Only the comment text is encoded with Uri.encode, so "a b&c" is sent as "a%20b%26c". The
        // cookie has had "1o7" replaced by "%7C" in onCreate, and postId goes in unchanged.
        String url = "https://forum.example/apixyzv1/user/post_comment/?cookie=" +
                cookie +
                "&post_id=" + postId + "&content=" + Uri.encode(comment) + "&comment_status=1";

        postComment(url);
        // The local row is added without waiting for the server's reply, so it appears even if the
        // toast later reports "Unable to add comment" (a send that fails on the network takes it
        // back); its avatarUrl stays null.
        CommentItem commentItem = new CommentItem();
        commentItem.setContent(comment);
        commentItem.setAuthorName(userName);
        comments.add(commentItem);
        // Before the first load has filled the list, no adapter shows it yet.
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(UserComments.this, R.layout.comments, comments);
            commentListView.setAdapter(commentAdapter);
        }
        commentAdapter.notifyDataSetChanged();

    }


    @Override
    public void onBackPressed() {
        // The superclass call comes first, so in the two special cases this screen is already
        // closing when ViewPost is started with only postID.
        super.onBackPressed();
        if (fromNotification) {
            //        Begin viewPost actiivty by intent
            Intent intent = new Intent(UserComments.this, ViewPost.class);
            intent.putExtra("postID", postId);
            startActivity(intent);
            finish();
        } else {
            if (commentLoginFlow) {
                Intent intent = new Intent(UserComments.this, ViewPost.class);
                intent.putExtra("postID", postId);
                startActivity(intent);
                finish();
            }

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comments);
        session = new UserPrefs(getApplicationContext());
        // Any exception during setup ends the activity through the catch below.
        try {
            //        Get response coint text view
            responseCountView = (TextView) findViewById(R.id.rspns);
            loginButton = (Button) findViewById(R.id.logintocomment);
            getSupportActionBar().show();


            cookie = session.getCookie();
            cookie = cookie.replace("1o7", "%7C");
            loggedIn = session.getLoggedIn();
            userName = session.getUsername();

            commentListView = (ListView) findViewById(R.id.commentView);
//        Intent from Notification to comment
            Intent intent = getIntent();
            // Both flags come from the launching intent and default to false.
            commentLoginFlow = intent.getBooleanExtra("logForComment", false);
            fromNotification = intent.getBooleanExtra("notification", false);
            if (fromNotification) {
                notificationTitle = intent.getStringExtra("title");
                notificationTitle = "<p>" + notificationTitle + "</p>";
            }


            this.postId = intent.getStringExtra("postID");
            postCommentButton = (ImageView) findViewById(R.id.postcomment);
            progressView = (CircularProgressView) findViewById(R.id.progress_viewpost);
            errorLayout = (RelativeLayout) findViewById(R.id.errorLoadingPost);
            // A retry reuses the current refreshCount without incrementing it, so it requests the
            // same r value as the last load.
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadComments(commentsUrl + "&id=" + postId + "&r=" + refreshCount);
                }
            });
            loggedInLayout = (LinearLayout) findViewById(R.id.commentloggedin);
            loginLayout = (LinearLayout) findViewById(R.id.commentlogin);

            refreshButton = (Button) findViewById(R.id.refreshComments);

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The load uses the count before the increment: the first launch and the first
                    // tap both send r=0, and the second tap sends r=1.
                    loadComments(commentsUrl + "&id=" + postId + "&r=" + refreshCount);
                    refreshCount++;
                }
            });
            commentInput = (EditText) findViewById(R.id.commntadd);
            // The post button listener is attached only in the logged-in branch; logged-out users
            // see the login layout instead.
            if (loggedIn) {
                loginLayout.setVisibility(View.GONE);
                loggedInLayout.setVisibility(View.VISIBLE);
                postCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commentText = commentInput.getText().toString();
                        Log.d("comment", commentText);

                        addComment(commentText);
                        // The input is cleared right after sending, whether or not the server
                        // accepts the comment; a send that fails on the network refills it.
                        commentInput.setText("");
                    }
                });


            } else {
                loginLayout.setVisibility(View.VISIBLE);
                loggedInLayout.setVisibility(View.GONE);
            }
            if (!fromNotification) {
                loadComments(commentsUrl + "&id=" + postId + "&r=" + refreshCount);
                commentListView.isStackFromBottom();
                // This transcript mode keeps the list scrolled to the bottom as rows are added. The
                // notification path skips this, leaving the list where loadComments' setSelection
                // puts it.
                commentListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            } else {
                loadComments(commentsUrl + "&id=" + postId + "&r=" + refreshCount);
            }
            // Shows whatever PostViewFragment.commentCount holds before this load returns;
            // populateComments rewrites the text once the comments arrive.
            responseCountView.setText(Html.fromHtml("<b>" + PostViewFragment.commentCount + " responses to this post</b>"));
            setupLoginButton();

            setTitle("Comments");

        } catch (Exception e) {
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button goes through onBackPressed so it follows the same navigation rules;
        // the superclass is still called afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
