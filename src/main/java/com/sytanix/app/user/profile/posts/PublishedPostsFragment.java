/*
 * Shows the signed-in author's published posts and opens one in ViewPost when it is tapped.
 * onCreateView builds a publish-only URL from the slug in UserPrefs, binds an adapter over posts
 * and calls makeJsonArryReq. Its reply adds one PostItem per returned post, sets hasNewPosts and
 * refreshes the adapter. If the load fails, the list is hidden and the error layout shown; the
 * reload button there clears the rows and asks for the first page again. requestSalt is static,
 * shared by every instance of this class, and replaced before each request.
 */
package com.sytanix.app.user.profile.posts;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sytanix.app.MainActivity;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishedPostsFragment extends Fragment
{
    /**
     * Fetched from VolleySingleton again each time makeJsonArryReq sends a request.
     */
    RequestQueue requestQueue;
    JsonObjectRequest jsonRequest;

    /**
     * Built again on each onCreateView by bindAdapter, over posts.
     */
    public com.sytanix.app.user.profile.PostListAdapter postAdapter;
    /**
     * Replaced in onCreateView by a publish-only URL built from the slug in UserPrefs, before the
     * first request; each request adds "&r=" and requestSalt.
     */
    public String postsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+MainActivity.userSlug+"&include=id,title,status&post_status=draft,publish,pending";
    public String pagedPostsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+MainActivity.userSlug+"&include=id,title,status&post_status=draft,publish,pending&page=";

    /**
     * The reply handler appends to this list, and the click handler reads the tapped row from it
     * by list position.
     */
    public ArrayList<PostItem> posts = new ArrayList<>();

    ListView postList;
    private String userSlug;
    Boolean loadSucceeded = false;
    Boolean responseOk = false;
    Boolean footerAttached = false;
    View progressFooter;
    Boolean readyFlag = false;
    String responseJson;
    /**
     * Kept from the last reply that had a "pages" field; a reply without one leaves the old count.
     */
    int totalPages;
    String postStatus;
    public static boolean loadedOnce = false;
    boolean canLoadMore = true;
    /**
     * Shared by every instance of this fragment. Sent as the r parameter, it makes successive
     * request URLs usually differ, so Volley's cache, keyed by URL, does not answer with an
     * earlier list.
     */
    static int requestSalt = randomBetween(10,10000);
    /**
     * Set to pageNumber whenever a list request fails, whether on the network or while parsing.
     */
    public int failedPage = 0;

    /**
     * Starts at 2; the footer-removal check after a reply only passes when it is above 2.
     */
    public int pageNumber = 2;
    UserPrefs userSession;

    boolean pausedFlag = false;
    private CircularProgressView progressView;

    RelativeLayout errorLayout;
    private ImageView reloadButton;

    /**
     * Set to true for each post a reply adds; nothing in this class sets it back to false.
     */
    Boolean hasNewPosts = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.published, container, false);

        progressView = (CircularProgressView) v.findViewById(R.id.progress_view);
        // Inflated with no parent so it can be attached to the list as a footer; footerAttached
        // records whether it is attached.
        progressFooter = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress, null, false);

        errorLayout =(RelativeLayout)v.findViewById(R.id.errorLoading);
        reloadButton = (ImageView) v.findViewById(R.id.reload) ;
        // Shows the list again, hides the error and retries the first page with a new salt between
        // 50 and 1000.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postList.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                requestSalt = randomBetween(50,1000);
                // The first page is asked for again, so rows a failed reply left go first.
                postAdapter.clear();
                makeJsonArryReq(postsUrl+"&r="+requestSalt);
            }
        });

        // The slug read here goes into both URLs below, so UserPrefs must be set up first.
        userSession = new UserPrefs(getActivity().getApplicationContext());
        userSlug = userSession.getUserSlug();
        // post_status=publish limits the reply to published posts; the first page is requested
        // with no page parameter.
        postsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+userSlug+"&include=id,title,status&post_status=publish";
        pagedPostsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+userSlug+"&include=id,title,status&post_status=publish";
        postList = (ListView) v.findViewById(R.id.postlist);

        // A view made again for the same fragment loads the first page again, so the rows kept
        // from the last view go first.
        posts.clear();
        // Has to come before makeJsonArryReq, because its reply handler calls notifyDataSetChanged
        // on postAdapter.
        bindAdapter(posts);

        postStatus = "publish";
        requestSalt = randomBetween(5,500);
        View emptyView = v.findViewById(R.id.nopost);
        // The ListView shows the nopost view while the adapter has no rows, such as before the
        // first reply or after an empty posts array.
        postList.setEmptyView(emptyView);
        makeJsonArryReq(postsUrl+"&r="+requestSalt);
        setupItemClick();

        return v;
    }

    /**
     * Opens the tapped post in ViewPost. The extra author set to true travels with the id, title
     * and thumbnail URL, all read from posts at the tapped position.
     */
    private void setupItemClick(){
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String postID = posts.get(i).getId();
                String postTitle = posts.get(i).getTitle();
                String thumbUrl = posts.get(i).getImageUrl();

                Intent go = new Intent(getActivity(),ViewPost.class);
                go.putExtra("author", true);
                go.putExtra("title", postTitle);
                go.putExtra("postID", postID);
                go.putExtra("thumbUrl",thumbUrl);
                startActivity(go);
            }
        });
    }
    /**
     * Returns a value from min to max inclusive: for example randomBetween(5,500) calls
     * nextInt(496), which gives 0 to 495, and then 5 is added. When max is below min the bound is
     * zero or less, and nextInt throws IllegalArgumentException.
     */
    public static int randomBetween(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Called with posts, the list that makeJsonArryReq appends to before notifying the adapter.
     */
    private void bindAdapter(ArrayList<PostItem> items){
        postAdapter = new com.sytanix.app.user.profile.PostListAdapter(getActivity(),R.layout.list_view_layout, R.id.title,items);
        postList.setAdapter(postAdapter);
    }
    /**
     * Loads one page of posts from url and appends them to posts, so the reload button clears the
     * rows before calling it. It needs the views set in onCreateView and an attached activity,
     * because it calls getActivity() to queue the request.
     */
    public void makeJsonArryReq(String url) {

        errorLayout.setVisibility(View.GONE);

        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();

        jsonRequest = new JsonObjectRequest(Request.Method.GET,url ,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that comes after the user has left has no screen left to show it in.
                if (getActivity() == null)
                    return;
                try {
                    // The reply is turned back into text and parsed again into an object with the
                    // same content.
                    responseJson = response.toString();

                    JSONObject jsnobject = new JSONObject(responseJson);
                    if (jsnobject.has("pages"))
                        totalPages = Integer.parseInt(jsnobject.getString("pages"));

                    // A reply with no "posts" array throws JSONException here, before any row is
                    // added.
                    JSONArray jsonArray = jsnobject.getJSONArray("posts");

                    Log.d("list size",""+jsonArray.length());
                    for(int i=0; i < jsonArray.length(); i++){

                        // Each post needs title, id and status. If one is missing, JSONException
                        // is thrown, and rows already added from this reply stay in posts.
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        PostItem tempItem = new PostItem();
                        tempItem.setTitle(jsonObject.getString("title"));
                        tempItem.setId(jsonObject.getString("id"));
                        tempItem.setStatus(jsonObject.getString("status"));

                        //thumbnail
                        String thumbUrl = "";
                        // A post with no "thumbnail" field gets the fixed logo URL, so every row
                        // has an image URL.
                        if (jsonObject.has("thumbnail")) {
                            thumbUrl = jsonObject.get("thumbnail").toString();
                            tempItem.setImageUrl(thumbUrl);
                        }else
                            tempItem.setImageUrl("http://community.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                        posts.add(tempItem);
                        hasNewPosts = true;
                    }
                    postAdapter.notifyDataSetChanged();
                    loadSucceeded=true;
                    responseOk = true;

                    // For example, with the footer attached on KitKat or newer and pageNumber at
                    // 3, the footer is removed once the rows are in; at the starting value of 2 it
                    // stays.
                    if (pageNumber > 2 && loadSucceeded && footerAttached && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        postList.removeFooterView(progressFooter);
                        footerAttached = false;
                    }
                    progressView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();

                    // A parse failure ends like a network failure: the list is hidden, the error
                    // layout is shown and failedPage records the page being fetched.
                    loadSucceeded=false;
                    postList.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    failedPage = pageNumber;
                    responseOk = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for timeouts, lost connections and error status codes alike; the reload
                // button in the error layout is the way back to the list.
                VolleyLog.d("Volley Error", "Error: " + error.getMessage());

                loadSucceeded=false;
                postList.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                failedPage = pageNumber;
                responseOk = false;
            }
        });

        requestQueue = VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        requestQueue.add(jsonRequest);
    }


}
