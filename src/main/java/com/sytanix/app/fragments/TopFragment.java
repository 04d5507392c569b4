/*
 * Shows a list of posts fetched as JSON over HTTP. The first page is loaded when onCreateView
 * builds the view, and further pages load when the list is scrolled to its end.
 * makeJsonArryReq is the single fetch path: it parses each reply into PostItem objects and appends
 * them to the static posts list that backs the adapter. The flags canLoadMore, hasPosts and
 * loadingMore, and the page counters, are shared with the scroll, retry, refresh and item-click
 * handlers. Retry, swipe-to-refresh and a failed item click all lead back into makeJsonArryReq
 * after a short Handler delay.
 */
package com.sytanix.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sytanix.app.PostAdapter2;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.Viewpost.ViewPost;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopFragment extends Fragment {
    private String logTag = TopFragment.class.getSimpleName();
    private String featuredUrl = "https://posts.example/apixyzv1/site/getCurrentFeaturedAndHot/";
    /**
     * Page number the next scroll-triggered load asks for. The first load uses featuredUrl with no
     * page parameter, so paging starts at 2 and each load increments it; the first scroll requests
     * ?page=2 and leaves 3 here.
     */
    private int nextPage = 2;
    /**
     * Holds the page that failed (the scroll handler has already moved nextPage past it); the
     * retry button asks for pagedUrl plus this value.
     */
    private int lastErrorPage = 0;
    /**
     * The page number is appended as is, so nextPage 3 gives a URL ending in ?page=3.
     */
    private String pagedUrl = "https://posts.example/apixyzv1/site/getCurrentFeaturedAndHot/?page=";
    /**
     * Static list backing the adapter. setupAdapter replaces it with a fresh list each time it
     * runs, and the item-click handler indexes it by list position.
     */
    public static ArrayList<PostItem> posts;
    PostAdapter2 adapter;
    Boolean dataLoaded = false;
    /**
     * Becomes true once any post has been parsed and false when the list is cleared; the retry
     * button uses it to choose between reloading the first page and retrying a paged one.
     */
    Boolean hasPosts = false;
    Boolean loadingMore = false;
    Boolean footerAdded = false;
    public static Boolean hasLoaded = false;
    /**
     * Gate for paging: false until a reply succeeds, and cleared when a scroll triggers a load and
     * on any error, so at most one page load starts per successful reply.
     */
    Boolean canLoadMore = false;
    Boolean loadSucceeded = false;
    /**
     * Progress row from R.layout.progress, attached below the list items while another page is
     * awaited.
     */
    View footerView;
    ImageView retryImage;
    RelativeLayout errorLayout;
    public ListView listView;
    SwipeRefreshLayout swipeRefresh;
    JsonObjectRequest request;
    CircularProgressView progressView;

    /**
     * Must run after listView is found and before the first request, because the reply handler
     * appends to posts and notifies adapter.
     */
    private void setupAdapter() {

        posts = new ArrayList<PostItem>();
        // The same list object handed to PostAdapter2 here is the one the reply handler fills
        // later.
        adapter = new PostAdapter2(getActivity(), R.id.imgNetwork, R.id.title, posts);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the listener that fetches the next page when scrolling stops with the last row in
     * view and canLoadMore set.
     */
    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //number of items currently in the list
                int lastInScreen = listView.getCount();
                //is the bottom item visible & not loading more already ? Load more !
                if (scrollState == SCROLL_STATE_IDLE) {

                    // Adds the progress footer whenever none is attached; on KitKat and later the
                    // success handler removes it, so it shows only between a scroll and the next
                    // reply.
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView);
                        footerAdded = true;
                    }

                    // getLastVisiblePosition is zero-based, so with 10 rows the condition holds
                    // once position 9 is visible.
                    if ((listView.getLastVisiblePosition() >= lastInScreen - 1) && canLoadMore) {
                        // Cleared before the delayed request so further idle events cannot queue a
                        // second load of the same page.
                        canLoadMore = false;
                        // Both branches queue the same fetch. This one only adds a toast naming
                        // the page, and is taken when nextPage is already past 2 and the row count
                        // changed since lastInScreen was read.
                        if (nextPage > 2 && lastInScreen != listView.getCount()) {
                            Log.i(logTag, "loading more data");
                            Toast.makeText(getContext(), "Loading Page: " + nextPage, Toast.LENGTH_LONG).show();
                            //delay fetching the next page
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Do something after 200ms
                                    makeJsonArryReq(pagedUrl + nextPage);
                                    // Incremented after the URL string has been built, so the
                                    // request above uses the old value.
                                    nextPage++;
                                    loadingMore = true;
                                }
                            }, 200);
                        } else {
                            Log.i(logTag, "loading more data");
                            //delay fetching the next page
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Do something after 200ms
                                    makeJsonArryReq(pagedUrl + nextPage);
                                    nextPage++;
                                    loadingMore = true;
                                }
                            }, 200);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

        };
    }


    /**
     * Issues a GET for url and appends every entry of the reply's posts array to posts, then
     * updates the flags and views the other handlers read.
     */
    private void makeJsonArryReq(final String url) {

        Log.d("response", url);

        progressView.startAnimation();
        request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("response", response.toString());
                            // Any JSONException here or in the loop skips the notify and flag
                            // updates below, so canLoadMore stays false and no further page loads
                            // until a refresh or retry.
                            JSONArray jsonArray = response.getJSONArray("posts");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonobject = (JSONObject) jsonArray.get(i);
                                PostItem item = new PostItem();

                                item.setTitle(jsonobject.getString("title"));
                                // Posts without a thumbnail key get a fixed logo URL, so every
                                // item has an image address.
                                if (jsonobject.has("thumbnail")) {
                                    Object thumbLink = jsonobject.get("thumbnail");
                                    item.setImageUrl(thumbLink.toString());
                                } else {
                                    item.setImageUrl("http://posts.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                                }
                                // id and date are read with getString, so a missing key stops the
                                // rest of the page through the JSONException catch.
                                item.setId(jsonobject.getString("id"));
                                String dateJSON = jsonobject.getString("date");
                                item.setDate(jsonobject.getString("date"));
                                // Category and author are both cut from the date string, as
                                // characters 0 to 9 and 11 to 18 with character 10 skipped, so the
                                // date needs at least 19 characters.
                                item.setCategory(dateJSON.substring(0, 10));
                                item.setAuthor(dateJSON.substring(11, 19));
                                posts.add(item);
                                hasPosts = true;
                            }
                            // Notified once after the whole page is appended rather than per item.
                            adapter.notifyDataSetChanged();
                            dataLoaded = true;
                            canLoadMore = true;
                            loadSucceeded = true;

                            // The footer is removed only on KitKat and later; on older versions it
                            // stays attached.
                            if (listView.getFooterViewsCount() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                listView.removeFooterView(footerView);
                            }
                            progressView.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Error: "
                                            + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override


            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(logTag, "Error: " + error.getMessage());
                dataLoaded = false;
                // Keeps paging blocked until the retry button or a refresh gets a successful
                // reply.
                canLoadMore = false;
                loadSucceeded = false;
                progressView.setVisibility(View.GONE);
                // Shows errorLayout, whose retryImage click starts the retry path.
                errorLayout.setVisibility(View.VISIBLE);
                lastErrorPage = nextPage - 1;
            }
        });
        // Adding request to request queue
        try {
            // A NullPointerException while queueing is caught and ignored, so the request is never
            // sent.
            VolleySingleton.getInstance(getActivity().getApplicationContext())
                    .addToRequestQueue(request);
        } catch (NullPointerException ne) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates R.layout.activity_top, finds the views, wires the retry, item-click, scroll and
     * swipe-refresh handlers and starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_top, container, false);

        // An exception during setup is caught below and shows a toast; rootView is still returned,
        // with handlers wired only up to the failing step.
        try {
            LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent so it can later be passed to addFooterView.
            footerView = inflater1.inflate(R.layout.progress, null, false);
            // first setup listview
            retryImage = (ImageView) rootView.findViewById(R.id.imageViewTop);
            errorLayout = (RelativeLayout) rootView.findViewById(R.id.errorLoadingTop);
            errorLayout.setVisibility(View.GONE);
            progressView = (CircularProgressView) rootView.findViewById(R.id.progress_viewTop);
            listView = (ListView) rootView.findViewById(R.id.listViewTop);
            // Retry waits one second, then reloads the first page when no post was parsed since the
            // list was last cleared, or the failed page when loadingMore is set; with posts loaded
            // but loadingMore false it sends nothing.
            retryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // retry the first page if nothing loaded yet, else the page that failed
                            if (!hasPosts) {
                                makeJsonArryReq(featuredUrl);
                            } else if (loadingMore) {
                                makeJsonArryReq(pagedUrl + lastErrorPage);
                            }
                        }
                    }, 1000);
                }
            });
            setupAdapter();
            // Needs progressView, errorLayout, listView, posts and adapter all assigned above,
            // since the request path and its callbacks use them.
            makeJsonArryReq(featuredUrl);
            ViewCompat.setNestedScrollingEnabled(listView, true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // position indexes posts directly; a click on the footer row gives a
                        // position past the end of posts, which throws and lands in the catch
                        // below.
                        String postID = posts.get(position).getId();
                        String title = posts.get(position).getTitle();
                        String thumbUrl = posts.get(position).getImageUrl();
                        Intent intent = new Intent(getActivity(), ViewPost.class);
                        intent.putExtra("title", title);
                        intent.putExtra("postID", postID);
                        intent.putExtra("thumbUrl", thumbUrl);
                        // The boolean extras mark the request as coming from this list: fromtop
                        // true, fvrt and fromrecent false.
                        intent.putExtra("fvrt", false);
                        intent.putExtra("position", position);
                        intent.putExtra("fromrecent", false);
                        intent.putExtra("fromtop", true);

                        startActivity(intent);
                    } catch (Exception e) {
                        // Any failure while reading the item or opening the screen resets and
                        // reloads the list the same way a swipe refresh does.
                        swipeRefresh.setRefreshing(false);

                        listView.setVisibility(View.GONE);
                        if (listView.getFooterViewsCount() != 0) {
                            listView.removeFooterView(footerView);
                        }

                        adapter.clear();
                        //reload the list from the first page
                        nextPage = 2;
                        hasPosts = false;
                        progressView.setVisibility(View.VISIBLE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                makeJsonArryReq(featuredUrl);
                                // The list is shown again right after the request is queued,
                                // before any reply arrives.
                                listView.setVisibility(View.VISIBLE);
                                Toast.makeText(getContext(), "Posts are up to date", Toast.LENGTH_SHORT).show();
                            }
                        }, 200);
                    }
                }
            });
            // load more pages when scrolled to the end
            listView.setOnScrollListener(createScrollListener());


            // Assigned after the item-click listener that also uses it; that listener reads it
            // only on a later click, by which time this line has run.
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_containerTop);
            // Refresh clears the adapter, resets nextPage to 2 and hides the list, then after 200
            // ms reloads the first page and shows the list again.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    VolleySingleton vs = VolleySingleton.getInstance(getActivity());
                    vs.getRequestQueue().getCache().remove(featuredUrl);
                    swipeRefresh.setRefreshing(false);

                    listView.setVisibility(View.GONE);
                    if (listView.getFooterViewsCount() != 0) {
                        listView.removeFooterView(footerView);
                    }

                    adapter.clear();
                    //reload the list from the first page
                    nextPage = 2;
                    hasPosts = false;
                    progressView.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            makeJsonArryReq(featuredUrl);
                            listView.setVisibility(View.VISIBLE);
                            Toast.makeText(getContext(), "Posts are up to date", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                }

            });

        } catch (Exception e) {

            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }


    /**
     * No menu item is handled here; every selection goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }
}
