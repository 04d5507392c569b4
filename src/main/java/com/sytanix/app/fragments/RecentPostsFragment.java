/*
 * Loads a paginated JSON post listing with Volley into a static list that a PostAdapter shows in a
 * ListView. Page one comes from recentUrl, and later pages come from pageUrlPrefix plus nextPage
 * once the list is scrolled to the bottom while idle. A swipe refresh, a delayed check after the
 * view is built and each later resume run checkForUpdates. It fetches the two newest ids, and if
 * they differ from the first loaded posts it clears the list and reloads page one. The flags
 * loaded, itemAdded, pageLoading and canLoadMore, plus nextPage and retryPage, are shared between
 * the scroll handler, the retry tap and the response and error listeners. setUrls must run before
 * onCreateView so that subclasses load from other endpoints.
 */
package com.sytanix.app.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.PostItem;
import com.sytanix.app.PostAdapter;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.notify.IdGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches latest posts from the website and shows them in a list view
 */

public class RecentPostsFragment extends Fragment {

    /**
     * Log tag passed to VolleyLog in both error listeners; setUrls replaces it.
     */
    private String tag = RecentPostsFragment.class.getSimpleName();
    /**
     * URL of the first page. It is also the key used to read and remove the Volley cache entry
     * whose serverDate drives the update checks.
     */
    private String recentUrl = "https://blog.example/apixyzv1/get_recent_posts/?include=title,thumbnail,custom_fields,date";
    /**
     * Static, so it is shared by every instance and read by the static saveNewestNotification;
     * setupAdapter replaces it with a new empty list on each onCreateView, and loadPosts appends
     * to it.
     */
    public static ArrayList<PostItem> posts;
    public static PostAdapter adapter;
    public ListView listView;
    public JsonObjectRequest request;
    /**
     * Progress row added under the list when scrolling stops and removed after a later page loads,
     * at the last page, or when the list is reloaded.
     */
    public View footerView;
    ImageView topImage;
    public CircularProgressView progressView;
    public SwipeRefreshLayout swipeContainer;
    public RelativeLayout errorLayout;


    /**
     * Starts at 2 because recentUrl already supplies page one. The scroll handler requests this
     * page and only then increments it, and checkForUpdates puts it back to 2 when it reloads.
     */
    public int nextPage = 2;
    /**
     * Holds the page that failed, set from nextPage in the error handlers. The retry tap reloads
     * pageUrlPrefix plus this value.
     */
    public int retryPage = 0;
    /**
     * Mirrors loaded after every response or error; the static saveNewestNotification does nothing
     * until it is true.
     */
    public static boolean hasPosts = false;
    /**
     * Taken from the "pages" field of each page response; until the first response it is 0, but
     * canLoadMore is also false until then, so no page load starts.
     */
    int totalPages;
    /**
     * The page number is appended directly after "page=".
     */
    private String pageUrlPrefix = "https://blog.example/apixyzv1/get_recent_posts/?include=title,thumbnail,custom_fields,date&page=";
    /**
     * True after a response was parsed and false after any load or update error; notifyNewest does
     * nothing while it is false.
     */
    public Boolean loaded = false;
    /**
     * Set once any post has been parsed. The retry paths use it to choose between reloading page
     * one (false) and reloading retryPage (true).
     */
    public Boolean itemAdded = false;
    /**
     * Set when a scroll-triggered page load is started; the retry paths only reload retryPage
     * while it is true.
     */
    public Boolean pageLoading = false;
    /**
     * Gate against duplicate page requests: cleared as soon as a page load is scheduled and on
     * errors, and set again only when a response has been parsed.
     */
    public Boolean canLoadMore = false;
    /**
     * Lets onResume tell its first call, which directly follows onCreateView, from later ones.
     */
    private boolean resumed = false;
    /**
     * Not reset between calls to notifyNewest, so it keeps its last value when no post qualifies.
     */
    int maxIndex;
    /**
     * Set by saveNewestNotification together with the two fields below and with newestIndex.
     */
    public static String latestTitle;
    public static String latestThumbUrl;
    public static String latestPostId;
    public static int newestIndex;
    /**
     * Appended as the r parameter of the update-check URL. It is set to a value in 10..500 before
     * each check and incremented afterwards, so consecutive checks use different URLs.
     */
    public static int refreshSeed = 0;
    private int refreshNonce = 0;
    /**
     * View count of the post at index 1, which notifyNewest compares every other post against.
     */
    int baseViews;
    /**
     * Minimum age in minutes of the cached first page before a check runs. After a check starts it
     * becomes the current age plus 30: an entry 45 minutes old triggers a check and raises this to
     * 75, so the next check needs 30 more minutes. It is reset to 30 when an update is found.
     */
    private long updateIntervalMinutes = 30;

    public RecentPostsFragment() {
    }

    /**
     * Integer division truncates to whole minutes, so 150000 ms gives 2; a fetch time later than
     * currentTime gives a negative result.
     */
    public static long minutesBetween(long fetchedTime, long currentTime){
        long timeInMins = ((currentTime - fetchedTime)/60000);
        Log.d("checkup",timeInMins+" ");
        return timeInMins;
    }



    /**
     * Picks the post with the highest numeric view count, starting from index 1 so index 0 is
     * never a candidate. It stores that post's title, id and thumbnail in the "notification"
     * preferences with a synchronous commit. Ties keep the earlier index: views 5, 9, 9 at indices
     * 1..3 give index 2. A list of fewer than two posts, or a views value that is missing or
     * "N/A", throws inside the try, and nothing is saved.
     */
    public static void saveNewestNotification( ) {
        if (hasPosts) {
            try {
                newestIndex = 1;
                for (int i = 1; i < posts.size(); i++) {
                    if (Integer.parseInt(posts.get(newestIndex).getViews()) < Integer.parseInt(posts.get(i).getViews())) {
                        newestIndex = i;
                    }
                }
                if (newestIndex > 0) {
                    latestTitle = posts.get(newestIndex).getTitle();
                    latestThumbUrl = posts.get(newestIndex).getImageUrl();
                    latestPostId = posts.get(newestIndex).getId();

                    SharedPreferences sharedpreferences = MainActivity.context.getSharedPreferences("notification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("title",latestTitle);
                    editor.putString("postID",latestPostId);
                    editor.putString("thumbUrl",latestThumbUrl);
                    editor.commit();
                }else {
                    latestTitle = posts.get(newestIndex).getTitle();
                    latestThumbUrl = posts.get(newestIndex).getImageUrl();
                    latestPostId = posts.get(newestIndex).getId();

                    SharedPreferences sharedpreferences = MainActivity.context.getSharedPreferences("notification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("title",latestTitle);
                    editor.putString("postID",latestPostId);
                    editor.commit();
                }

            } catch (Exception e) {
            }

        }
    }

    /**
     * Only the idle state is handled, so a page load is considered once scrolling stops and never
     * during a fling.
     */
    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {



            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    // getCount includes footer rows, so being at the bottom means the last row,
                    // footer included, is visible.
                    boolean loadMore = listView
                            .getLastVisiblePosition() >= listView.getCount() - 1;
                    // Read before the footer may be added below, so a differing count later means
                    // the footer was added in this same pass.
                    final int rowCount = listView.getCount();

                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                            if (listView.getFooterViewsCount() == 0) {
                                listView.addFooterView(footerView);
                            }
                            // Both conditions are needed: being at the bottom, and no page load
                            // already in progress or failed.
                            if ((loadMore) && (canLoadMore)) {

                                if (nextPage <= totalPages) {
                                    // Cleared before the delayed load so that another idle event
                                    // in the next 200 ms cannot schedule the same page twice.
                                    canLoadMore = false;
                                    // Both branches schedule the same load; they differ only in
                                    // toast length, which is long when a later page is due and the
                                    // footer was just added.
                                    if ((nextPage > 2) && (rowCount != listView.getCount())) {
                                        Toast.makeText(getContext(), "Loading Page: " + nextPage, Toast.LENGTH_LONG).show();
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The URL uses nextPage before it is incremented:
                                                // with nextPage 3 it loads page 3 and leaves 4, so a
                                                // failure sets retryPage to 3 through nextPage - 1.
                                                loadPosts(pageUrlPrefix + nextPage);
                                                nextPage++;
                                                pageLoading = true;
                                            }
                                        }, 200);

                                    }else {
                                        Toast.makeText(getContext(), "Loading Page: " + nextPage, Toast.LENGTH_SHORT).show();
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadPosts(pageUrlPrefix + nextPage);
                                                nextPage++;
                                                pageLoading = true;
                                            }
                                        }, 200);
                                    }
                                } else {
                                    // When nextPage passes totalPages, no request is made and the
                                    // footer is removed.
                                    Toast.makeText(getContext(), "Reached to the last page", Toast.LENGTH_SHORT).show();
                                    if (listView.getFooterViewsCount() != 0) {
                                        listView.removeFooterView(footerView);
                                    }

                                }


                            }


                            break;
                    }
                } catch (Exception e) {
                }
            }

        };
    }


    /**
     * Both bounds are inclusive, so (10, 500) yields one of 491 values. Random.nextInt throws if
     * max is less than min.
     */
    public static int randomInRange(int min, int max) {
        Random r = new Random();
        return r.nextInt(max - min + 1) + min;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.activity_recent, container, false);
        // Any exception while building the view restarts MainActivity and finishes the current
        // activity instead of showing a partial screen.
        try {
            // Inflated without a parent, so it can be added as a list footer later.
            footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress, null, false);

            topImage = (ImageView) rootView.findViewById(R.id.imageViewTop);

            errorLayout = (RelativeLayout) rootView.findViewById(R.id.errorLoading);
            errorLayout.setVisibility(View.GONE);
            progressView = (CircularProgressView) rootView.findViewById(R.id.progress_view);
            swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            listView = (ListView) rootView.findViewById(R.id.listView);

            // retry when loading error
            topImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!itemAdded) {
                                loadPosts(recentUrl);
                            } else {
                                if (pageLoading) {
                                    loadPosts(pageUrlPrefix + retryPage);
                                }
                            }

                        }
                    }, 1000);
                }
            });

            // The adapter and its list must exist before loadPosts, because the response appends
            // to posts and notifies the adapter.
            setupAdapter();
            loadPosts(recentUrl);
            final Handler handler = new Handler();
            // Runs one second after the first load is queued. If the cached first page is at least
            // updateIntervalMinutes old, it runs checkForUpdates.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Calendar currentCalendar = Calendar.getInstance();
                        // Reads the fetch time from the Volley cache entry for recentUrl. If there
                        // is no entry, the call throws, and the catch leaves it to the load above.
                        long postFetchedTime = (VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().getCache().get(recentUrl)).serverDate;

                        // For example, an entry fetched 40 minutes ago meets the 30-minute
                        // threshold, so a check runs and the threshold becomes 70.
                        if(minutesBetween(postFetchedTime, currentCalendar.getTimeInMillis()) >= updateIntervalMinutes  ) {
                            Log.d("checkup", "updating post");
                            updateIntervalMinutes = minutesBetween(postFetchedTime, currentCalendar.getTimeInMillis())+30;
                            checkForUpdates(recentUrl);
                        }
                    }catch (Exception e){
                        Log.d("exeption", ""+e.getMessage());
                    }
                }
            }, 1000);


            setupItemClicks();
            ViewCompat.setNestedScrollingEnabled(listView, true);
            // The scroll listener reads listView, footerView and the paging fields set up above.
            listView.setOnScrollListener(createScrollListener());

            setupRefresh();
        }catch (Exception e) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply still under way would land in the static list of the fragment shown next.
        if (request != null)
            request.cancel();
    }

    /**
     * Swaps the log tag and both URLs used by every later load; SearchResultsFragment calls it
     * before onCreateView for that reason.
     */
    public void setUrls(String tag, String recentUrl, String pageUrlPrefix){
        this.tag=tag;
        this.recentUrl=recentUrl;
        this.pageUrlPrefix=pageUrlPrefix;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Index into posts of the last tapped row, also sent to ViewPost as "position".
     */
    private int selectedIndex = 0;

    public void setupItemClicks(){

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Any exception here, such as a mapped index outside posts, falls through to the
                // catch below, which refreshes instead of opening a post.
                try {
                    // the adapter inserts extra rows, so map the row back to its post
                    if (adapter.showAds) {
                        // Subtracts the inserted rows before the row and one more position to map
                        // a list row back to its index in posts. adInterval is an integer, so
                        // the division truncates before ceil is applied.
                        int extra = (int) Math.ceil(position / adapter.adInterval);
                        selectedIndex = position - extra - 1;
                    } else {
                        selectedIndex = position;
                    }
                    String postId = posts.get(selectedIndex).getId();
                    String title = posts.get(selectedIndex).getTitle();
                    String thumbUrl = posts.get(selectedIndex).getImageUrl();
                    // ViewPost receives the post's title, id and thumbnail, plus "fvrt" false and
                    // "fromrecent" true to mark where it was opened from.
                    Intent intent = new Intent(getActivity(), ViewPost.class);
                    intent.putExtra("title", title);
                    intent.putExtra("postID", postId);
                    intent.putExtra("thumbUrl", thumbUrl);
                    intent.putExtra("fvrt", false);
                    intent.putExtra("position", selectedIndex);
                    intent.putExtra("fromrecent", true);
                    startActivity(intent);

                }catch (Exception e){
                    // The list is hidden while the update check is queued and shown again right
                    // after; checkForUpdates returns before its response arrives.
                    Toast.makeText(getContext(), "Refreshing posts", Toast.LENGTH_SHORT).show();
                    swipeContainer.setRefreshing(false);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (listView.getVisibility()==View.VISIBLE)
                                    listView.setVisibility(View.GONE);

                                // A new r value makes this check's URL differ from the previous
                                // one.
                                refreshSeed = randomInRange(10,500);
                                Log.d("refresh", recentUrl+"&r="+refreshSeed);
                                checkForUpdates(recentUrl);
                                refreshSeed++;

                                if (listView.getVisibility()!=View.VISIBLE)
                                    listView.setVisibility(View.VISIBLE);
                            }catch (ClassCastException ce){
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }
                    }, 200);

                }


            }
        });

    }

    public void setupRefresh(){

        // Each pull waits 200 ms, then runs checkForUpdates with a fresh r value; checkForUpdates
        // sets the spinner off again when it finishes or fails.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RecentPostsFragment.refreshSeed = randomInRange(10,500);
                            // Copies the new seed into the instance field.
                            refreshNonce = refreshSeed;
                            Log.d("refresh", recentUrl+"&r="+refreshSeed);
                            checkForUpdates(recentUrl);
                            refreshSeed++;
                        }catch (ClassCastException ce){
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            RecentPostsFragment.this.startActivity(intent);
                            getActivity().finish();
                        }
                    }
                }, 200);
            }
        });
    }

    public void setupAdapter() {
        // A new list and adapter replace the static ones each time the view is built, so items
        // from an earlier view are not shown.
        posts = new ArrayList<>();
        adapter = new PostAdapter(getActivity(), R.layout.list_view_layout, R.id.title, posts);
        listView.setAdapter(adapter);
    }

    /**
     * Shows a notification for one post when a load has succeeded. maxIndex ends as the last index
     * whose views exceed those of index 1, because baseViews is never updated: views 10, 30, 20,
     * 15 at indices 1..4 give index 4. If no post exceeds it, maxIndex keeps its earlier value,
     * and 0 shows "No post found". Non-numeric views or a list under two posts show "An error
     * occurred".
     */
    public void notifyNewest() {
        if (loaded) {
            try {

                baseViews = Integer.parseInt(posts.get(1).getViews());
                for (int i = 1; i < posts.size(); i++) {
                    if (baseViews < Integer.parseInt(posts.get(i).getViews())) {
                        maxIndex = i;
                    }
                }

                if (maxIndex > 0) {
                    String title = posts.get(maxIndex).getTitle();
                    String thumbUrl = posts.get(maxIndex).getImageUrl();
                    String pId = posts.get(maxIndex).getId();
                    showNotification(title, thumbUrl, pId);
                } else {
                    Toast.makeText(getContext(), "No post found", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), "An error occurred", Toast.LENGTH_SHORT).show();
            }

        }
    }
    /**
     * Appends one page of posts from url to the static list. The shared flags are updated on
     * success and on error, and the request is kept in the request field so onDestroyView can
     * cancel it.
     */
    public void loadPosts(String url){
        Log.d("posturl", url);
        progressView.startAnimation();

        // making fresh request and getting json
        request =
                new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    if (response.has("pages")) {
                                        // The page count can differ by endpoint, so it is read
                                        // from every response that has it.
                                        totalPages = Integer.parseInt(response.optString("pages", "10"));
                                    }
                                    JSONArray postArray = response.getJSONArray("posts");
                                    // Each post is parsed in order and appended, so posts keeps
                                    // server order across pages.
                                    for (int i = 0; i < postArray.length(); i++) {
                                        JSONObject postObject = (JSONObject) postArray.get(i);
                                        PostItem item = new PostItem();
                                        //parsing json Data
                                        item.setTitle(postObject.optString("title", "No title available"));
                                        // Posts without a thumbnail get a fixed fallback image
                                        // URL.
                                        if (postObject.has("thumbnail")) {

                                            item.setImageUrl(postObject.get("thumbnail").toString());
                                        } else {
                                            item.setImageUrl("http://blog.example/wp-content/uploads/2016/12/22/logo-150x150.png");

                                        }
                                        // Views come from the first element of
                                        // custom_fields.views, or "N/A" if that array is missing;
                                        // without custom_fields, views are not set at all.
                                        if (postObject.has("custom_fields")) {

                                            if (postObject.getJSONObject("custom_fields").optJSONArray("views") != null) {
                                                item.setViews(postObject.getJSONObject("custom_fields").getJSONArray("views").get(0).toString());
                                            } else {
                                                item.setViews("N/A");
                                            }
                                        }
                                        item.setId(postObject.optString("id", "5582"));
                                        Log.d("posturl",item.getId());
                                        // The date is expected as "yyyy-MM-dd HH:mm:ss".
                                        // Characters 0-10 become the category (date part) and
                                        // 11-19 become the author (time part). A shorter string
                                        // throws StringIndexOutOfBoundsException, which the
                                        // JSONException catch does not handle.
                                        String tempDate = postObject.optString("date","2018-02-24 21:32:38");
                                        // Unlike tempDate, this has no fallback, so a missing date
                                        // is stored as an empty string.
                                        item.setDate(postObject.optString("date"));
                                        item.setCategory(tempDate.substring(0,10));
                                        item.setAuthor(tempDate.substring(11,19));
                                        //finally adding value into our array
                                        posts.add(item);
                                        itemAdded = true;

                                    }
                                    // Notified once after the loop rather than once per item.
                                    adapter.notifyDataSetChanged();

                                    loaded = true;
                                    hasPosts = loaded;
                                    // Reopens scroll paging now that this page has arrived.
                                    canLoadMore = loaded;
                                    // Only page loads (nextPage above 2) remove the footer, and
                                    // only on API 19 and above.
                                    if ((nextPage > 2) && (loaded)) {
                                        if (listView.getFooterViewsCount() != 0) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                listView.removeFooterView(footerView);
                                            }
                                        }
                                    }
                                    progressView.setVisibility(View.GONE);
                                    errorLayout.setVisibility(View.GONE);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    try {
                                        // If the fragment is detached, getActivity() is null and
                                        // the toast throws, which is why the NullPointerException
                                        // branch exists.
                                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException npe) {
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        RecentPostsFragment.this.startActivity(intent);
                                    }

                                }

                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(tag, "Error: " + error.getMessage());
                        loaded = false;
                        hasPosts = loaded;
                        progressView.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        // The failed page is recorded so the retry tap can request it again. The
                        // scroll handler has already moved nextPage past it.
                        retryPage = nextPage - 1;
                        canLoadMore = false;

                    }
                });

        // Adding request to request queue

        try {
            // If getActivity() is null the NullPointerException is caught. With an activity
            // present, the same retry choice as the error-layout tap is made, by calling loadPosts
            // again.
            VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(request);
        }catch (NullPointerException ne){
            // A detached fragment has no activity to reach the queue through, so it stops here.
            if (getActivity() == null)
                return;
            if (!itemAdded) {
                loadPosts(recentUrl);
            } else {
                if (pageLoading) {
                    loadPosts(pageUrlPrefix + retryPage);
                }
            }

        }
        // The retry policy is attached after the request has already been queued: a 60000 ms
        // timeout, and 50000 as the value returned from getCurrentRetryCount(). retry() gives the
        // error back, so a failed request reaches the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
    }

    /**
     * The pending intent opens ViewPost with the post and a "notification" flag. CLEAR_TOP and
     * SINGLE_TOP reuse an existing ViewPost at the top of the stack instead of stacking another.
     */
    public void showNotification(String title, String thumbUrl, String postId) {

        Intent intent = new Intent(getContext(), ViewPost.class);
        intent.putExtra("title",title);
        intent.putExtra("thumbUrl",thumbUrl);
        intent.putExtra("postID",postId);
        intent.putExtra("notification",true);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A fixed request code with FLAG_UPDATE_CURRENT makes each new notification update the
        // same PendingIntent, so earlier notifications open with the latest extras.
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The markup is stripped for the expanded text only; the ticker and content text use the
        // raw title.
        Spanned sp = Html.fromHtml( title);
        String msg = sp.toString();

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(title);
        bigStyle.setSummaryText("Tap to read more..");
        bigStyle.bigText(msg);



        // Sound is the raw resource named notification in this app's package.
        Uri soundUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/notification");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext());
        mBuilder.setSmallIcon(R.drawable.logo)
                .setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentTitle("People are interested to this post..")
                .setContentText(title)
                .setContentIntent(pIntent)
                .setSound(soundUri)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                .setStyle(bigStyle);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call posts under the id returned by IdGenerator.nextId().
        notificationManager.notify(IdGenerator.nextId(), mBuilder.build());
    }

    /**
     * Asks for the two newest ids and compares them by position with the first loaded posts. On
     * any difference, or when nothing is loaded, it clears the adapter, resets paging and reloads
     * page one; otherwise it reports that posts are up to date. The swipe spinner is switched on
     * here and switched off on every outcome the listeners handle.
     */
    public void checkForUpdates(String postUrl){
        swipeContainer.setRefreshing(true);
        try {
            String latest = postUrl+ "&count=2&include=id"+ "&r=" + refreshSeed;
            // A one-element array so the anonymous listener can set it.
            final boolean[] isUpdated = {false};
            Log.d("response url", latest);
            request = new JsonObjectRequest(Request.Method.GET,  latest, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                Log.d("response",response.toString());
                                JSONArray latestArray = response.getJSONArray("posts");
                                for (int i =0 ;i<latestArray.length(); i++){
                                    JSONObject latestObject = (JSONObject) latestArray.get(i);
                                    String tempId = latestObject.optString("id", "5582");
                                    Log.d("checkup id",tempId);
                                    // With an empty list the loop only logs ids; the branch after
                                    // the loop then reloads.
                                    if (posts.size()!=0) {
                                        if (!posts.get(i).getId().equals(tempId)){
                                            isUpdated[0] = true;
                                            // Removing the cached first page means the following
                                            // loadPosts(recentUrl) finds no cached copy of it, and
                                            // the age check starts again from 30 minutes.
                                            VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().getCache().remove(recentUrl);
                                            updateIntervalMinutes = 30;
                                            Log.d("checkup update",posts.get(i).getId()+" "+tempId);
                                            break;

                                        }else {
                                            Log.d("checkup no update",posts.get(i).getId()+" "+tempId);
                                        }
                                    }
                                }
                                if (posts.size()!=0) {
                                    if (!isUpdated[0]) {
                                        swipeContainer.setRefreshing(false);
                                        try {
                                            Toast.makeText(getContext(), "Posts are up to date", Toast.LENGTH_SHORT).show();
                                        }catch (Exception e){
                                            Toast.makeText(MainActivity.context, "Posts are up to date", Toast.LENGTH_SHORT).show();
                                        }


                                    } else {

                                        // Clearing the list, resetting nextPage and itemAdded and
                                        // removing the footer return paging to its starting state
                                        // before page one is loaded again.
                                        adapter.clear();
                                        nextPage = 2;
                                        itemAdded = false;
                                        progressView.setVisibility(View.VISIBLE);
                                        if (listView.getFooterViewsCount() != 0) {
                                            listView.removeFooterView(footerView);
                                        }
                                        swipeContainer.setRefreshing(false);
                                        loadPosts(recentUrl);
                                        try {
                                            Toast.makeText(getContext(), "Post Updated", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Toast.makeText(MainActivity.context, "Post Updated", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }else {
                                    // Same reset as above, but without removing the cache entry.
                                    adapter.clear();
                                    nextPage = 2;
                                    itemAdded = false;
                                    progressView.setVisibility(View.VISIBLE);
                                    if (listView.getFooterViewsCount() != 0) {
                                        listView.removeFooterView(footerView);
                                    }

                                    loadPosts(recentUrl);
                                    swipeContainer.setRefreshing(false);
                                    try {
                                        Toast.makeText(getContext(), "Post Updated", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Toast.makeText(MainActivity.context, "Post Updated", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                errorLayout.setVisibility(View.GONE);


                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(tag, "Error: " + error.getMessage());
                    loaded = false;
                    hasPosts = loaded;
                    // Unlike loadPosts, this stores nextPage itself, not nextPage - 1.
                    retryPage = nextPage;
                    canLoadMore = false;
                    swipeContainer.setRefreshing(false);
                    try {
                        Toast.makeText(getContext(), "Error updating post", Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        Toast.makeText(getActivity().getApplicationContext(), "Error updating post", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            try {
                // If the queue cannot be reached and the fragment is still attached, the check is
                // issued again with a new r value.
                VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(request);
            }catch (NullPointerException ne){
                // The check is retried with a new r value when the queue could not be reached; a
                // detached fragment has no activity to reach it through, so it stops here.
                if (getActivity() == null)
                    return;
                try {
                    refreshSeed = randomInRange(10, 500);
                    Log.d("refresh", recentUrl + "&r=" + refreshSeed);
                    checkForUpdates(recentUrl);
                    refreshSeed++;
                    if (listView.getVisibility() != View.VISIBLE)
                        listView.setVisibility(View.VISIBLE);
                } catch (ClassCastException ce) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }
        }catch (Exception e){
            // Any other exception restarts MainActivity and finishes the current activity.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Each later resume repeats the cache-age check. If there is no cache entry, it falls back to a full
     * load.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreateView, which has started the load and its own check.
        boolean firstResume = !resumed;
        resumed = true;
        if (firstResume)
            return;
        try {
            Calendar currentCalendar = Calendar.getInstance();
            // Throws when there is no cache entry for recentUrl, which sends control to the catch
            // and its full load.
            long postFetchedTime = (VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().getCache().get(recentUrl)).serverDate;

            // The same threshold rule as the delayed check in onCreateView, sharing
            // updateIntervalMinutes with it.
            if(minutesBetween(postFetchedTime, currentCalendar.getTimeInMillis()) >= updateIntervalMinutes  ) {
                Log.d("checkup", "updating post");
                updateIntervalMinutes = minutesBetween(postFetchedTime, currentCalendar.getTimeInMillis())+30;
                checkForUpdates(recentUrl);
            }
        }catch (Exception e){
            Log.d("exeption", ""+e.getMessage());
            loadPosts(recentUrl);
        }
    }

}
