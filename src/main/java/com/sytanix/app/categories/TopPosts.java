/*
 * Shows a paged list of posts loaded as JSON from a remote endpoint through Volley, and adds each
 * page's posts to a list that a TopList adapter displays. onCreateView sets up the views, requests
 * the first page, and wires four behaviours: tapping a row opens ViewPost, an idle scroll at the
 * bottom requests the next page, pull to refresh clears the list and reloads, and an image shown
 * after an error retries. The response and error callbacks set Boolean flags that the scroll and
 * retry handlers read to decide which request to send, and pageCount and errorPageCount record
 * where paging has reached. getTopViewedPost copies the first listed post into shared preferences
 * after a successful response, and showAd loads a native ad into a container that is shown only
 * when the ad loads.
 */
package com.sytanix.app.categories;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.TopList;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopPosts extends Fragment {
    private String TAG = TopPosts.class.getSimpleName();
    public static Boolean featuredNotification = false;

    ImageView img;
    TopList cl;
    ListView listView;
    CircularProgressView progressView;
    ArrayList<PostItem> postList;
    SwipeRefreshLayout swipeRefreshLayout;
    View footer;
    Button button;
    RelativeLayout errorLoading;

    /**
     * Requests the first page with no page parameter, so paging starts at 2 and the first scroll
     * load asks for moreLoadUrl + 2.
     */
    private String jsonUrl = "http://site.example/apixyzv1/site/getCurrentFeaturedAndHot/";
    private int pageCount = 2;
    /**
     * Holds the page that failed (the scroll handler has already moved pageCount past it), so a
     * retry can ask for that page.
     */
    private int errorPageCount = 0;
    /**
     * The page number is appended straight after "page=", so page 2 becomes "...?page=2".
     */
    private String moreLoadUrl = "http://site.example/apixyzv1/site/getCurrentFeaturedAndHot/?page=";
    String data;

    //Check JSON response
    Boolean rspns = false;
    /**
     * Becomes true once at least one post has been parsed and false again when pull to refresh
     * empties the list, telling the retry handler whether the first page has loaded.
     */
    Boolean homeRq = false;
    /**
     * Set true once a scroll has queued a page request; the retry handler resends the failed page
     * only when this is true and the first page has already loaded.
     */
    Boolean moreReq = false;
    Boolean footerView = false;
    /**
     * Allows one scroll-triggered load per successful response: the scroll handler clears it
     * before queuing a request, and only a parsed response sets it again, so repeated idle events
     * cannot queue duplicate pages.
     */
    Boolean loadRespns = false;
    /**
     * Gates getTopViewedPost so it writes preferences at most once for each successful response.
     */
    Boolean notiRspns = false;

    /**
     * Name of the private preferences file that getTopViewedPost writes the top post into.
     */
    public static final String MY_PREFS_NAME = "TopViewed";  //Notification
    private static final int NOTIFICATION_ID = 1;

    //Most Viewed Post
    int mostViewed;
    int mostViewedPostIndex;

    JsonObjectRequest jsonObjReq;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * *****************************Creating main  view *******************************
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_top, container,
                false);

        // The footer is inflated without a parent so the scroll listener and the response handler
        // can add it to the list and remove it again.
        LayoutInflater lInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = lInflater.inflate(R.layout.progress, null, false);


        img = (ImageView) view.findViewById(R.id.imageViewTop);
        errorLoading = (RelativeLayout) view.findViewById(R.id.errorLoadingTop);

        // The error panel stays hidden until a request fails.
        errorLoading.setVisibility(View.GONE);

        progressView = (CircularProgressView) view.findViewById(R.id.progress_viewTop);

        listView = (ListView) view.findViewById(R.id.listViewTop);

        // Acts as the retry control: it hides the error panel, shows progress, and resends after
        // one second.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorLoading.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If no post has been parsed yet, the first page is retried; otherwise the
                        // page recorded by the error handler is requested again.
                        if (!homeRq) {
                            makeJsonArryReq(jsonUrl);
                        } else {
                            if (moreReq) {
                                String url = moreLoadUrl + errorPageCount;
                                makeJsonArryReq(url);
                            }
                        }
                    }
                }, 1000);
            }
        });

        // Must run before the first request, because the response handler appends to postList and
        // notifies cl.
        setListView();

        makeJsonArryReq(jsonUrl);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position indexes postList directly; the footer is added as not
                // selectable, so it does not pass its position here.
                String postID = postList.get(position).getId();
                String title = postList.get(position).getTitle();
                String thumbUrl = postList.get(position).getImageUrl();


                Intent intent = new Intent(getActivity(), ViewPost.class);
                intent.putExtra("title", title);
                intent.putExtra("postID", postID);
                intent.putExtra("thumbUrl", thumbUrl);
                intent.putExtra("fvrt", false);
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(onScrollListener());


        //*****************Pull to refresh*************************************************************//
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_containerTop);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the built-in refresh spinner at once, because the CircularProgressView
                // shows progress instead.
                swipeRefreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                if (listView.getFooterViewsCount() != 0)
                    listView.removeFooterView(footer);

                // Resets paging to its starting state; clearing homeRq means a retry after a
                // failed refresh requests the first page rather than a later one.
                cl.clear();
                pageCount = 2;
                homeRq = false;
                progressView.setVisibility(View.VISIBLE);
                Handler handler = new Handler();

                // After 200 ms the first page is requested again; the toast appears as soon as the
                // request is queued, before any response arrives.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        makeJsonArryReq(jsonUrl);
                        listView.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Posts are up to date", Toast.LENGTH_SHORT).show();
                    }
                }, 200);

            }
        });
        //*****************Pull to refresh*************************************************************//
        showAd(view);

        return view;
    }

    //In Adapter
    private void setListView() {
        // The adapter and the response handler share this list, so posts from every page
        // accumulate in it until a refresh clears it.
        postList = new ArrayList<PostItem>();

        cl = new TopList(getActivity(), R.id.imgNetwork, R.id.title, postList);
        listView.setAdapter(cl);
    }

    //Create onScrollListener
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loading starts when the last visible position reaches the final row. For
                // example, with 10 rows and no footer, totalLoad is 10 and the check passes once
                // the last visible position is 9 or more.
                int itemsLeftToLoad = 1;
                int totalLoad = listView.getCount();
                // Only a scroll that has come to rest is checked, so one fling does not trigger
                // several checks.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The progress footer is added as a loading indicator at the first idle
                    // scroll, and again after a response removes it.
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footer, null, false);
                        footerView = true;
                    }
                    // totalLoad was read before the footer was added, so the comparison uses the
                    // row count without this new footer.
                    if (listView.getLastVisiblePosition() >= totalLoad - itemsLeftToLoad && loadRespns) {
                        loadRespns = false;

                        // The condition is true when the footer was added in this same call. Both
                        // branches queue the same delayed request and increment pageCount.
                        if (pageCount > 2 && totalLoad != listView.getCount()) {
                            Log.i(TAG, "loading more data");
                            Toast.makeText(getContext(), "Loading Page: " + pageCount, Toast.LENGTH_LONG).show();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // pageCount is read when the runnable runs and then
                                    // incremented. For example, the first load requests page 2 and
                                    // leaves pageCount at 3, which the error handler relies on.
                                    makeJsonArryReq(moreLoadUrl + pageCount);

                                    pageCount++;
                                    moreReq = true;

                                }
                            }, 200);
                        } else {
                            Log.i(TAG, "loading more data");
                            Toast.makeText(getContext(), "Loading Page: " + pageCount, Toast.LENGTH_LONG).show();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    makeJsonArryReq(moreLoadUrl + pageCount);

                                    pageCount++;
                                    moreReq = true;

                                }
                            }, 200);
                        }

                    }

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * ************************************Json view Request Source Code ****************************
     **/


    private void makeJsonArryReq(String href) {

        // Progress is hidden again only by the success or error callback, not in this method.
        progressView.startAnimation();
        jsonObjReq = new JsonObjectRequest(Request.Method.GET, href, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without a "posts" array throws JSONException, which is caught
                    // below and shown in a toast.
                    data = response.toString();
                    JSONObject jsonRootObject = new JSONObject(data);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("posts");

                    //Build a Posts item from each JSON object
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject posts = (JSONObject) jsonArray.get(i);
                        PostItem p = new PostItem();

                        // title, id and date are required: if any is missing, getString throws and
                        // leaves the loop. Posts already added from that page stay in postList,
                        // but the notify call and the flag updates below are skipped.
                        p.setTitle(posts.getString("title"));

                        // Posts without a "thumbnail" key get a fixed fallback image URL.
                        if (posts.has("thumbnail")) {
                            p.setImageUrl(posts.get("thumbnail").toString());
                        } else
                            p.setImageUrl("http://site.example/wp-content/uploads/2016/12/22/logo-150x150.png");

                        p.setId(posts.getString("id"));
                        p.setDate(posts.getString("date"));

                        postList.add(p);
                        // Only set when at least one post is parsed, so an empty "posts" array
                        // leaves homeRq unchanged.
                        homeRq = true;
                    }


                    cl.notifyDataSetChanged();

                    // These flags re-enable scroll loading and the notification copy for this
                    // response.
                    rspns = true;
                    loadRespns = true;
                    notiRspns = true;

                    // The footer is removed only on KitKat and later releases; on older releases
                    // it stays attached after a load.
                    if (listView.getFooterViewsCount() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        listView.removeFooterView(footer);

                    progressView.setVisibility(View.GONE);
                    errorLoading.setVisibility(View.GONE);


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                // Clearing loadRespns stops scroll loading until a retry or a refresh produces a
                // successful response.
                rspns = false;
                loadRespns = false;
                notiRspns = false;
                progressView.setVisibility(View.GONE);
                errorLoading.setVisibility(View.VISIBLE);

                // The scroll handler has already incremented pageCount, so the failed page is one
                // less. For example, if page 3 fails, pageCount is 4 and errorPageCount becomes 3.
                // If the first page fails, pageCount is 2 and this gives 1, but the retry sends
                // jsonUrl because homeRq is false.
                errorPageCount = pageCount - 1;
            }
        });


        // All requests go through the single queue held by VolleySingleton, built from the
        // application context.
        RequestQueue requestQueue = VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        requestQueue.add(jsonObjReq);

    }


    /**
     * ************************************Top viewed post for notification**********************
     **/


    public void getTopViewedPost() {
        // Reads index 0 of postList, the first post in the order the server returned them, and
        // only after a successful response since the last call.
        if (notiRspns) {
            String title = postList.get(0).getTitle();
            String views = postList.get(0).getViews();
            String thumbUrl = postList.get(0).getImageUrl();
            String postID = postList.get(0).getId();

            /**********************************************************************************************/
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();

            editor.putString("title", title);
            editor.putString("views", views);
            editor.putString("thumbUrl", thumbUrl);
            editor.putString("postID", postID);

            // commit writes the values before it returns; its boolean result is not checked.
            editor.commit();
            /**********************************************************************************************/

            notiRspns = false;
            Toast.makeText(getContext(), "Top notification called", Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads a keyword-targeted native ad into the layout's adBottom view; the listener below shows
     * or hides the view together with its container.
     */
    private void showAd(View v) {
        // Look up the NativeExpressAdView that was already defined in the XML file.
        final NativeExpressAdView adView = (NativeExpressAdView) v.findViewById(R.id.adBottom);

        // Build the request with targeting keywords and start loading the ad.
        AdRequest request = new AdRequest.Builder()
                .addKeyword("gp")
                .addKeyword("robi")
                .addKeyword("banglalink")
                .addKeyword("grameenphone")
                .addKeyword("airtel")
                .addKeyword("teletalk")
                .addKeyword("offer")
                .addKeyword("internet tips")
                .addKeyword("tools")
                .addKeyword("tricks")
                .addKeyword("internet")
                .addKeyword("daraaz")
                .addKeyword("operator offer")
                .build();
        adView.loadAd(request);

        // The container around the ad is shown or hidden together with the ad view, so a failed ad
        // leaves no empty space.
        final LinearLayout nativead = (LinearLayout) v.findViewById(R.id.adViewBottom);
        // Show the ad container only when an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Both the ad and its container become visible only after an ad has loaded.
                adView.setVisibility(View.VISIBLE);
                nativead.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure both views are set to GONE, so the ad area takes no space.
                adView.setVisibility(View.GONE);
                nativead.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

}
