/*
 * Fragment that shows a paged list of posts fetched as JSON through a shared Volley queue,
 * appending each page to postList behind the CustomList adapter. onCreateView builds the views,
 * sends the first request, and wires item clicks, scroll-to-end paging, swipe refresh, a retry
 * button and a bottom ad. Paging shares pageCount, totalPage and loadRespns: reaching the list end
 * requests page pageCount only after the previous response has set loadRespns. Swipe refresh goes
 * through checkPostUpdate, which fetches a single post and reloads the list from scratch only when
 * that post's id differs from the first listed one. Subclasses swap in other endpoints by calling
 * setArgs before super.onCreateView.
 */
package com.sytanix.app.categories;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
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
import com.sytanix.app.CustomList;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.notify.IdGenerator;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentPosts extends Fragment {
    private String TAG = RecentPosts.class.getSimpleName();
    private String jsonUrl = "http://techblog.example/apixyzv1/get_recent_posts/?include=title,thumbnail,custom_fields,date";
    /**
     * Adapter over postList; responses append to the list and then call notifyDataSetChanged on
     * it.
     */
    public CustomList cl;
    public ArrayList<PostItem> postList;
    /**
     * Next page to request when scrolling. The first request carries no page number, so the first
     * scroll asks for page 2.
     */
    public int pageCount = 2;
    /**
     * Page that the retry button requests after a paging failure.
     */
    public int errorPageCount = 0;
    private String moreLoadUrl = "http://techblog.example/apixyzv1/get_recent_posts/?include=title,thumbnail,custom_fields,date&page=";
    public ListView listView;
    public RelativeLayout errorLoading;
    ImageView img;
    public View footer;
    public JsonObjectRequest jsonObjReq;
    public String data;
    /**
     * homeRq becomes true once any post from a response is added, and moreReq once a paging
     * request has been scheduled; the retry handler picks its request from these two.
     */
    Boolean homeRq =false;
    Boolean moreReq = false;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RequestQueue requestQueue;
    public static final String MY_PREFS_NAME = "TopViewed";
    int mostViewed;
    int mostViewedPostIndex;
    /**
     * Paging gate: true after a successful response and false while a page request is pending or
     * after a failure, so repeated idle scroll events send no duplicate requests.
     */
    public Boolean loadRespns = false;
    /**
     * True when the last response succeeded; getTopViewedPost does nothing while it is false.
     */
    public Boolean rspns = false;
    /**
     * Total page count from the "pages" field. It stays 0 until a response carries that field, and
     * until then the pageCount <= totalPage check blocks paging.
     */
    int totalPage;
    public CircularProgressView progressView;
    /**
     * Static, so it is shared by every instance. It is appended as "&r=" so that successive
     * refresh URLs differ.
     */
    public static int refreshCount=0;

    /**
     * Inclusive range: for randInt(10, 500), nextInt(491) gives 0..490, and adding 10 gives
     * 10..500.
     */
    public static int randInt(int min, int max) {

        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }


    /**
     * Subclasses declare their own private fields with the same names, which the methods here
     * never read. This call is how their URLs take effect, and it must come before onCreateView
     * because that method sends the first request.
     */
    public void setArgs(String TAG, String jsonUrl, String moreLoadUrl){
        this.TAG = TAG;
        this.jsonUrl = jsonUrl;
        this.moreLoadUrl = moreLoadUrl;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_recent, container, false);
        // Loading footer inflated with no parent; the scroll listener and the response handlers
        // add it to and remove it from the list.
        footer = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress, null, false);
        img = (ImageView) view.findViewById(R.id.imageViewTop);
        errorLoading = (RelativeLayout) view.findViewById(R.id.errorLoading);
        // The error panel stays hidden until a request fails.
        errorLoading.setVisibility(View.GONE);
        progressView = (CircularProgressView) view.findViewById(R.id.progress_view);
        listView = (ListView) view.findViewById(R.id.listView);

        // Retry the failed request
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                errorLoading.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                // Shows the progress spinner and waits one second before sending the retry
                // request.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If no post has arrived yet, reload the first page. After a failed page
                        // request, ask for errorPageCount again. Otherwise rerun the update check
                        // that failed.
                        if(!homeRq){
                            makeJsonArryReq(jsonUrl);
                        }else {
                            if(moreReq){
                                makeJsonArryReq(moreLoadUrl+errorPageCount);
                            }else {
                                checkPostUpdate(jsonUrl+"&r="+refreshCount);
                            }
                        }
                    }
                }, 1000);
            }
        });




        // The adapter and postList must exist before the first request, because its response
        // appends to postList and notifies cl.
        setListView();

        // On the first load refreshCount is still 0 unless an earlier instance or refresh has
        // changed it.
        makeJsonArryReq(jsonUrl+"&r="+refreshCount);
        clickList();
        listView.setOnScrollListener(onScrollListener());
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refresh();
        showAd(view);

        return view;
    }


    /**
     * Positions map straight onto postList because posts are the only rows and the footer is added
     * as non-selectable.
     */
    public void clickList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String postID = postList.get(position).getId();
                String title = postList.get(position).getTitle();
                String thumbUrl = postList.get(position).getImageUrl();
                Intent intent = new Intent(getActivity(), ViewPost.class);
                intent.putExtra("title", title);
                intent.putExtra("postID", postID);
                intent.putExtra("thumbUrl", thumbUrl);
                // Opens the post as a non-favourite.
                intent.putExtra("fvrt", false);
                startActivity(intent);
            }
        });
    }


    /**
     * A pull stops the swipe spinner at once and hides the list. After 200 ms it picks a new
     * random refreshCount, runs the update check and shows the list again.
     */
    public void refresh(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefreshLayout.setRefreshing(false);
                    listView.setVisibility(View.GONE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshCount = randInt(10, 500);
                            Log.d("refresh", jsonUrl+"&r="+refreshCount);
                            checkPostUpdate(jsonUrl+"&r="+refreshCount);
                            // Incremented only after the URL has been built, so the change affects
                            // later requests, not this one.
                            refreshCount++;
                            listView.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        );
    }


    /**
     * Replaces the list and adapter together so cl always wraps the current postList.
     */
    public void setListView() {
        postList = new ArrayList<PostItem>();
        cl = new CustomList(getActivity(), R.layout.list_view_layout, R.id.title, postList);
        listView.setAdapter(cl);
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // count is read before the footer may be added below, so it can be one less than
                // listView.getCount() afterwards.
                int count = listView.getCount();
                int threshold = 1;

                // Acts only when scrolling stops, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The footer is added lazily at the first idle event.
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footer, null, false);
                    }

                    // With threshold 1 and 10 rows, this fires once position 9, the last row, is
                    // visible and the previous response has finished.
                    if (listView.getLastVisiblePosition() >= count - threshold && loadRespns) {
                        // With totalPage 3, pages 2 and 3 are requested, and then pageCount 4
                        // takes the "last page" branch, which also removes the footer.
                        if(pageCount <= totalPage) {
                            // Cleared at once, before the delayed request runs, so further idle
                            // events are ignored until the response arrives.
                            loadRespns = false;


                            // count differs from getCount() only when the footer was added during
                            // this same event. Both branches send the same request and differ only
                            // in how long the toast stays.
                            if (pageCount > 2 && (count != listView.getCount())) {

                                Log.i(TAG, "loading more data");
                                Toast.makeText(getContext(), "Loading Page: " + pageCount, Toast.LENGTH_LONG).show();

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The URL uses the current pageCount, and the counter
                                        // moves on only afterwards.
                                        makeJsonArryReq(moreLoadUrl+pageCount);
                                        pageCount++;
                                        moreReq = true;
                                    }
                                }, 200);
                            } else {
                                Log.i(TAG, "loading more data");
                                Toast.makeText(getContext(), "Loading Page: " + pageCount, Toast.LENGTH_SHORT).show();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        makeJsonArryReq(moreLoadUrl+pageCount);
                                        pageCount++;
                                        moreReq = true;
                                    }
                                }, 200);
                            }
                        }else{
                            Toast.makeText(getContext(),"Reached to the last page", Toast.LENGTH_SHORT).show();
                            if(listView.getFooterViewsCount() != 0) {
                                listView.removeFooterView(footer);
                            }
                        }
                    }
                }
            }
        };
    }


    /**
     * Appends the posts of one response to postList; it never clears the list.
     */
    public void makeJsonArryReq(String url) {
        Log.d("post url", url);
        progressView.startAnimation();
        jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {


            public void onResponse(JSONObject response) {
                try {
                    Log.d("response", response.toString());
                    data = response.toString();
                    JSONObject jsonObject = new JSONObject(data);
                    // "pages" is optional, and when it is absent totalPage keeps its last value.
                    if(jsonObject.has("pages")) {
                        totalPage = Integer.parseInt(jsonObject.getString("pages"));
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("posts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject posts = (JSONObject) jsonArray.get(i);
                        PostItem p = new PostItem();

                        p.setTitle(posts.getString("title"));
                        // Posts without a thumbnail get a fixed fallback image URL.
                        if (posts.has("thumbnail")) {
                            p.setImageUrl(posts.get("thumbnail").toString());
                        } else {
                            p.setImageUrl("http://techblog.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                        }
                        // The view count is the first entry of custom_fields.views. Posts without
                        // custom_fields keep whatever PostItem holds by default.
                        if(posts.has("custom_fields")) {
                            p.setViews(posts.getJSONObject("custom_fields").getJSONArray("views").get(0).toString());
                        }
                        p.setId(posts.getString("id"));
                        p.setDate(posts.getString("date"));
                        postList.add(p);
                        // Set only when at least one post is added, so an empty response leaves
                        // the retry handler reloading the first page.
                        homeRq = true;

                    }
                    cl.notifyDataSetChanged();

                    rspns = true;
                    loadRespns = true;
                    // rspns was just set true, so this reduces to pageCount > 2, which holds once
                    // any page request has been scheduled. The footer is removed only on KitKat
                    // and later.
                    if (pageCount > 2 && rspns) {
                        if (listView.getFooterViewsCount() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            listView.removeFooterView(footer);
                        }
                    }
                    progressView.setVisibility(View.GONE);
                    errorLoading.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                rspns = false;
                progressView.setVisibility(View.GONE);
                errorLoading.setVisibility(View.VISIBLE);
                // The paging runnable increments pageCount after building its URL, so pageCount -
                // 1 is the page that failed. For example, a request for page 3 leaves pageCount at
                // 4, and the retry asks for page 3.
                errorPageCount = pageCount - 1;
                loadRespns = false;
            }
        });

        // Adding request to request queue
        requestQueue = VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        requestQueue.add(jsonObjReq);
    }



    /**
     * "&count=1" asks for a single post, the newest, to compare against the head of the list.
     */
    public void checkPostUpdate(String url) {
        String updateUrl = url + "&count=1";
        Log.d("response url", updateUrl);
        jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                updateUrl, null, new Response.Listener<JSONObject>() {


            public void onResponse(JSONObject response) {
                try {
                    Log.d("response", response.toString());
                    JSONArray jsonArray = response.getJSONArray("posts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject posts = (JSONObject) jsonArray.get(i);

                        // An empty list, or a newest id that differs from postList.get(0),
                        // triggers a full reload. Matching ids only show a toast.
                        if (postList.size() != 0) {
                            if (postList.get(0).getId().equals(posts.getString("id"))) {
                                Toast.makeText(getContext(), "Posts are up to date", Toast.LENGTH_SHORT).show();
                                progressView.setVisibility(View.GONE);
                            } else {
                                // The reload resets paging to page 2 and marks no posts received,
                                // then requests the first page again with the original url,
                                // without the "&count=1" suffix.
                                cl.clear();
                                pageCount = 2;
                                homeRq = false;
                                progressView.setVisibility(View.VISIBLE);
                                if (listView.getFooterViewsCount() != 0) {
                                    listView.removeFooterView(footer);
                                }
                                makeJsonArryReq(url);
                                Toast.makeText(getContext(), "Post Updated", Toast.LENGTH_SHORT).show();

                            }
                        }else{
                            cl.clear();
                            pageCount = 2;
                            homeRq = false;
                            progressView.setVisibility(View.VISIBLE);
                            if (listView.getFooterViewsCount() != 0) {
                                listView.removeFooterView(footer);
                            }
                            makeJsonArryReq(url);
                            Toast.makeText(getContext(), "Post Updated", Toast.LENGTH_SHORT).show();
                        }

                    }

                    errorLoading.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                rspns = false;
                progressView.setVisibility(View.GONE);
                errorLoading.setVisibility(View.VISIBLE);
                // The update check never touches pageCount, so no page is subtracted here.
                // Clearing moreReq makes the retry button rerun the update check once posts exist.
                errorPageCount = pageCount;
                loadRespns = false;
                moreReq = false;
            }
        });

        // Adding request to request queue
        requestQueue = VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    /**
     * Linear scan for the largest view count, where ties keep the earliest post. For views "5",
     * "12", "12" it picks index 1. Every post needs a numeric views value, and the list must not
     * be empty.
     */
    public void getTopViewedPost(){

        if(rspns) {
            mostViewed = Integer.parseInt(postList.get(0).getViews());
            mostViewedPostIndex = 0;
            for (int i = 0; i < postList.size(); i++) {

                if (mostViewed < Integer.parseInt(postList.get(i).getViews())) {
                    mostViewed = Integer.parseInt(postList.get(i).getViews());
                    mostViewedPostIndex = i;

                }
            }

            // mostViewedPostIndex starts at 0 and only ever receives loop indexes, so this holds
            // whenever the scan has run.
            if (mostViewedPostIndex>= 0) {
                String title = postList.get(mostViewedPostIndex).getTitle();
                String thumbUrl = postList.get(mostViewedPostIndex).getImageUrl();
                String postID = postList.get(mostViewedPostIndex).getId();
                showNotification(title,thumbUrl,postID);
            }else {
                Toast.makeText(getContext(), "No post found", Toast.LENGTH_SHORT).show();
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * The ad and its container become visible only after an ad loads and are hidden again if
     * loading fails.
     */
    private void showAd(View view){
        NativeExpressAdView adView = (NativeExpressAdView) view.findViewById(R.id.adBottom);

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
        final LinearLayout nativead = (LinearLayout) view.findViewById(R.id.adViewBottom);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Show the ad once it has loaded.
                adView.setVisibility(View.VISIBLE);
                nativead.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                nativead.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }



    /**
     * Used as the PendingIntent request code, while the notification itself is posted under
     * IdGenerator.nextId().
     */
    private static final int NOTIFICATION_ID=1;
    public void showNotification(String title, String thumbUrl, String postID) {

        Intent mainIntent = new Intent(getContext(), ViewPost.class);
        mainIntent.putExtra("title",title);
        mainIntent.putExtra("thumbUrl", thumbUrl);
        mainIntent.putExtra("postID", postID);
        mainIntent.putExtra("notification", true);
        // CLEAR_TOP with SINGLE_TOP reuses a ViewPost already on top of the stack instead of
        // stacking another one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Because every notification shares this request code, FLAG_UPDATE_CURRENT replaces the
        // extras of the earlier pending intent with the newest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title may contain HTML, so the expanded text uses a plain-text copy; the ticker and
        // content text still get the raw title.
        Spanned sp = Html.fromHtml( title );
        String bigText = sp.toString();

        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.setBigContentTitle(title);
        notiStyle.setSummaryText("Tap to read more..");
        notiStyle.bigText(bigText);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getContext());
        mBuilder.setSmallIcon(R.drawable.logo)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle("People are interested to this post..")
                .setContentText(title)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo ))
                .setStyle(notiStyle);

        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is shown in the expanded style, while the collapsed title is a fixed prompt.
        manager.notify(IdGenerator.nextId(), mBuilder.build());


    }

}
