/*
 * Shows the signed-in author's draft posts in a list and lets the author delete one. onCreateView
 * builds a draft-only URL from the slug stored in UserPrefs, binds an adapter over posts and calls
 * makeJsonArryReq. The reply to that request adds one PostItem per returned post and refreshes the
 * adapter. Tapping a row asks for confirmation and then calls deletePost, which on success empties
 * the list and asks for the first page again. The reload button in the error layout also clears
 * the rows and retries the first page; requestSalt, shared by all instances of this class, gets a
 * new value before each of these requests.
 */
package com.sytanix.app.user.profile.posts;

import android.content.Context;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraftPostsFragment extends Fragment
{
    /**
     * Fetched from VolleySingleton again each time a request is sent, not once when the view is
     * made.
     */
    RequestQueue requestQueue;
    /**
     * Holds only the most recent request built here; a delete and a list load both write to it.
     */
    JsonObjectRequest jsonRequest;

    /**
     * Built again on each onCreateView by bindAdapter, over posts.
     */
    public com.sytanix.app.user.profile.PostListAdapter postAdapter;
    /**
     * The initial value is replaced in onCreateView by a draft-only URL built from the slug in
     * UserPrefs, before any request is sent; every request adds "&r=" and requestSalt to it.
     */
    public String postsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+MainActivity.userSlug+"&include=id,title,status&post_status=draft,publish,pending";
    private String pagedPostsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+MainActivity.userSlug+"&include=id,title,status&post_status=draft,publish,pending&page=";

    /**
     * The reply handler appends to this list before calling notifyDataSetChanged, and the click
     * handler reads the tapped row from it by list position.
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
     * Static, so every instance of this fragment shares one value. It is sent as the r parameter
     * so that successive request URLs usually differ, and Volley, which caches GET replies by URL,
     * then fetches the list again instead of reusing an earlier reply.
     */
    static int requestSalt = randomBetween(10,10000);
    /**
     * Set to pageNumber whenever a list request fails, whether the network call fails or the reply
     * cannot be parsed.
     */
    public int failedPage = 0;

    /**
     * Starts at 2; the footer-removal check in makeJsonArryReq only passes when it is above 2.
     */
    public int pageNumber = 2;
    UserPrefs userSession;

    boolean pausedFlag = false;
    private CircularProgressView progressView;

    RelativeLayout errorLayout;
    private ImageView reloadButton;

    Boolean hasNewPosts = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.published, container, false);

        progressView = (CircularProgressView) v.findViewById(R.id.progress_view);
        // Inflated with no parent so that it can be attached to the list as a footer;
        // footerAttached records whether it is attached now.
        progressFooter = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress, null, false);

        errorLayout =(RelativeLayout)v.findViewById(R.id.errorLoading);
        reloadButton = (ImageView) v.findViewById(R.id.reload) ;
        // Reached from the error layout: it shows the list again, hides the error and retries the
        // first page with a new salt between 50 and 1000.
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

        // UserPrefs has to be ready before the URLs below, which take the slug from it, and before
        // any row is tapped, because the click handler reads the cookie and nonce from it.
        userSession = new UserPrefs(getActivity().getApplicationContext());
        userSlug = userSession.getUserSlug();
        // post_status=draft limits the reply to drafts; the first page is requested with no page
        // parameter.
        postsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+userSlug+"&include=id,title,status&post_status=draft";
        pagedPostsUrl = "https://community.example/apixyzv1/get_author_posts/?slug="+userSlug+"&include=id,title,status&post_status=draft";
        postList = (ListView) v.findViewById(R.id.postlist);

        // A view made again for the same fragment loads the first page again, so the rows kept
        // from the last view go first.
        posts.clear();
        // Has to run before makeJsonArryReq, because its reply handler calls notifyDataSetChanged
        // on postAdapter.
        bindAdapter(posts);

        postStatus = "publish";
        requestSalt = randomBetween(5,500);
        View emptyView = v.findViewById(R.id.nopost);
        // The ListView shows the nopost view while the adapter has no rows, for example before the
        // first reply or after a reply with an empty posts array.
        postList.setEmptyView(emptyView);
        makeJsonArryReq(postsUrl+"&r="+requestSalt);
        setupItemClick();

        return v;
    }

    /**
     * Tapping a draft offers to delete it. The cookie and nonce are read from UserPrefs at the
     * moment of the click, so the current session values are used, and the id comes from posts at
     * the tapped position.
     */
    private void setupItemClick(){
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String userCookie = userSession.getCookie();
                // The cookie goes into the query string by plain concatenation, so this
                // substitution is the only change made to it before it is sent.
                userCookie = userCookie.replace("1o7", "%7C");
                String nonce = userSession.getPostDeleteNonce();

                String postID = posts.get(i).getId();

                confirmDelete(postID,userCookie,nonce);
            }
        });
    }
    /**
     * Only the positive button starts deletePost; any other button just dismisses the dialog. All
     * three values are put into the URL as they are.
     */
    public void confirmDelete(final String postID, final String userCookie, final String nonce){
        new MaterialDialog.Builder(getActivity())
                .title("Delete Draft")
                .content("Do you want to delete this draft post?")
                .positiveText("Yes")
                .negativeText("No")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        if (which.name() == "POSITIVE"){
                            deletePost("https://community.example/apixyzv1/posts/delete_post/?id="+postID+"&cookie="+userCookie+"&nonce="+nonce);
                        }else {
                            dialog.dismiss();
                        }

                    }
                })
                .show();
    }
    /**
     * Sends the delete as a GET and shows the spinner until a reply comes back. A "status" of "ok"
     * reloads the list; any other status shows the server's "error" text instead. A reply with no
     * "error" field throws JSONException, and the catch shows that message instead.
     */
    private void deletePost(String deletePostUrl){

        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();

        jsonRequest = new JsonObjectRequest(Request.Method.GET,deletePostUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that comes after the user has left has no screen left to show it in.
                if (getActivity() == null)
                    return;
                try {

                    if (response.getString("status").equals("ok")){
                        Toast.makeText(getActivity(),"Post Deleted",Toast.LENGTH_SHORT).show();
                        // Clearing before the reload keeps the first-page reply from being
                        // appended to the rows already shown, which would list each remaining
                        // draft twice.
                        posts.clear();
                        postAdapter.notifyDataSetChanged();
                        Log.d("called","from onResume");
                        requestSalt = randomBetween(50,1000);
                        makeJsonArryReq(postsUrl+"&r="+requestSalt);
                    } else {
                        Toast.makeText(getActivity(),response.getString("error") ,Toast.LENGTH_SHORT).show();
                    }

                    progressView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();

                    progressView.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A reply that comes after the user has left has no screen left to show it in.
                if (getActivity() == null)
                    return;
                // Volley leaves networkResponse null when no HTTP answer arrived, such as on a
                // timeout or a lost connection, so errorCode is null in those cases.
                String errorCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : null;
                // Only an HTTP 403 answer gets its own toast; every other failure only hides the
                // spinner.
                if (errorCode!=null)
                    if (errorCode.equals("403"))
                        Toast.makeText(getActivity(),
                                "You don't have permission to perform this action",
                                Toast.LENGTH_SHORT).show();
                progressView.setVisibility(View.GONE);
            }
        });
        // Volley sends the request on its own threads and calls the listeners above on the main
        // thread.
        requestQueue = VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        requestQueue.add(jsonRequest);
    }
    /**
     * Returns a value from min to max inclusive: nextInt(max - min + 1) gives 0 to max - min, and
     * then min is added. For example randomBetween(5,500) calls nextInt(496), which gives 5 to
     * 500. Equal min and max always return min; when max is below min the bound is zero or less,
     * and nextInt throws IllegalArgumentException.
     */
    public static int randomBetween(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Called with posts, the same list the reply handler appends to before notifying the adapter.
     */
    private void bindAdapter(ArrayList<PostItem> items){
        postAdapter = new com.sytanix.app.user.profile.PostListAdapter(getActivity(),R.layout.list_view_layout, R.id.title,items);
        postList.setAdapter(postAdapter);
    }
    /**
     * Loads one page of posts from url and appends them to posts, so a caller that wants a fresh
     * list clears it first, as the reload button and deletePost do. It needs the views set in
     * onCreateView and an attached activity, because it calls getActivity() to queue the request.
     * A successful reply updates totalPages, the flags and the footer. A network or parse failure
     * hides the list and shows the error layout.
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
                    responseJson = response.toString();

                    // The reply is turned back into text and parsed again, so jsnobject holds the
                    // same content as response.
                    JSONObject jsnobject = new JSONObject(responseJson);
                    if (jsnobject.has("pages"))
                        totalPages = Integer.parseInt(jsnobject.getString("pages"));

                    // A reply with no "posts" array throws JSONException here, before any row is
                    // added, and takes the error path.
                    JSONArray jsonArray = jsnobject.getJSONArray("posts");

                    Log.d("list size",""+jsonArray.length());
                    for(int i=0; i < jsonArray.length(); i++){

                        // Each post needs title, id and status. If one is missing, JSONException
                        // is thrown, and posts already added from this reply stay in posts without
                        // notifyDataSetChanged being called.
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        PostItem tempItem = new PostItem();
                        tempItem.setTitle(jsonObject.getString("title"));
                        tempItem.setId(jsonObject.getString("id"));
                        tempItem.setStatus(jsonObject.getString("status"));

                        //thumbnail
                        String thumbUrl = "";
                        // A post with no "thumbnail" field gets the fixed logo URL below, so every
                        // row has an image URL.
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
                    // 3, the footer is removed once the rows are in; at the starting pageNumber of
                    // 2 the footer is left as it is.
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

                    // A parse failure ends the same way as a network failure: the list is hidden,
                    // the error layout is shown and failedPage records the page that was being
                    // fetched.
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
