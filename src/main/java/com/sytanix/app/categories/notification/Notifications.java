/*
 * Shows the logged-in user's forum notifications in the list that this class inherits from
 * RecentPosts. onCreateView builds the request URL from the stored session cookie and passes it to
 * setArgs. makeJsonArryReq fetches the notifications JSON and turns each entry into a PostItem in
 * postList, and for reply entries getThumb fetches that post's thumbnail in a second request. The
 * shared postList, the adapter cl and the inherited flags rspns, loadRespns and pageCount connect
 * the request callbacks to the list and to the swipe-to-refresh handler. Tapping a row either
 * opens the replied-to post's comments or shows the notice text in a dialog.
 */
package com.sytanix.app.categories.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.Viewpost.UserComments;
import com.sytanix.app.categories.Categories;
import com.sytanix.app.categories.RecentPosts;
import com.sytanix.app.fragments.notifications.NotificationAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends RecentPosts {
    /**
     * Adapter that setListView creates over postList; each callback that changes postList calls
     * notifyDataSetChanged on it.
     */
    public NotificationAdapter cl;
    private String TAG = Categories.class.getSimpleName();
    private String jsonUrl = "https://forum.example/apixyzv1/site/get_notifications/?cookie=";
    /**
     * onCreateView overwrites this with the cookie URL plus an r parameter before it is passed on.
     */
    private String moreLoadUrl = "https://forum.example/apixyzv1/site/get_notifications/?cookie=";
    private String cookie;
    /**
     * Base URL including the cookie, kept so that refresh can append a new r parameter to it.
     */
    String url ="";
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When MainActivity.login is false the cookie field stays unset, and string concatenation
        // then appends the text null to jsonUrl.
        if(MainActivity.login){
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);
            cookie = sharedPreferences.getString("cookie","noCookie");
            // the stored cookie keeps "1o7" in place of the URL-encoded "|"
            cookie= cookie.replace("1o7","%7C");
        }
        url=jsonUrl+cookie;
        // The r parameter carries refreshCount, so a count of 3 gives "...cookie=<cookie>&r=3".
        moreLoadUrl = url+"&r="+refreshCount;
        // Both URLs are handed to the inherited setup before super.onCreateView runs.
        setArgs(TAG,url,moreLoadUrl);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setListView(){
        // The adapter gets the same postList that onResponse appends to and that clickList indexes
        // by position.
        postList = new ArrayList<PostItem>();
        cl = new NotificationAdapter(
                getActivity(),
                R.layout.list_view_layout,
                R.id.title, postList
        );
        listView.setAdapter(cl);
    }

    @Override
    public void clickList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The author field holds the trimmed message text that onResponse derived, not a
                // person's name.
                String postId=postList.get(position).getId();
                String title=postList.get(position).getAuthor();
                // getViews holds the type label set in onResponse: "Reply" opens the post's
                // comments with the notification flag, and any other label shows the text,
                // rendered as HTML, in a dialog.
                if(postList.get(position).getViews().equals("Reply")){
                    Intent intent = new Intent(getActivity(), UserComments.class);
                    intent.putExtra("notification",true);
                    intent.putExtra("title",title);
                    intent.putExtra("postID",postId);
                    startActivity(intent);
                } else{
                    MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                            .title("Notice!")
                            .content(Html.fromHtml(title))
                            .positiveText("Close")
                            .show();

                }
            }
        });
    }

    @Override
    public void makeJsonArryReq(String url) {
        // the session cookie is kept out of the log
        Log.d("jsonurl", cookie != null && !cookie.isEmpty() ? url.replace(cookie, "***") : url);
        progressView.startAnimation();
        jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                             Log.d("method from", response.toString());
                             // The response is kept in the inherited data field as a string and
                             // then parsed again into root.
                             data = response.toString();
                             JSONObject root = new JSONObject(data);
                             // A missing notifications key throws JSONException and leads to the
                             // error toast; an empty array adds no rows but still hides the
                             // progress view.
                             JSONArray posts = root.getJSONArray("notifications");
                             for (int n = 0; n < posts.length(); n++) {
                                 JSONObject post = (JSONObject) posts.get(n);
                                 PostItem p=new PostItem();
                                 // The raw notification text becomes the title, and the next line
                                 // cuts it down: with a 20-character title whose ':' is at index
                                 // 5, substring(8, 18) keeps characters 8 to 17. If there is no
                                 // ':', indexOf gives -1 and the cut starts at index 2.
                                 p.setTitle(post.getString("notification"));
                                 // the message text after the ":" separator, without the last two characters
                                 p.setAuthor(p.getTitle().substring(p.getTitle().indexOf(":") + 3, p.getTitle().toCharArray().length - 2));
                                 p.setId(post.getString("post_id"));
                                 p.setViews(post.getString("reason"));
                                 // A reason of "message" becomes a Notice row with a fixed icon;
                                 // every other reason becomes a Reply row that takes its image
                                 // from the post it refers to.
                                 if(p.getViews().equals("message")){
                                     p.setViews("Notice");
                                     p.setImageUrl("http://forum.example/app/notice.png");
                                 }else{
                                     p.setViews("Reply");
                                     String url="";
                                     if(p.getId()!=null) {
                                         url = "http://forum.example/apixyzv1/get_post/?id=" + p.getId() + "&include=thumbnail";
                                         // getThumb is asynchronous, so this row is added at once
                                         // and its image URL is filled in later.
                                         getThumb(p,url);
                                     }
                                 }
                                 p.setDate(post.getString("time"));
                                 postList.add(p);
                             }
                            // One notify after the loop redraws every row added from this
                            // response.
                            cl.notifyDataSetChanged();
                            rspns = true;
                            loadRespns=true;
                            // rspns was just set true, so removing the footer depends on being
                            // past the first page, a footer being attached and the API level.
                            if (pageCount>2&&rspns&& listView.getFooterViewsCount() !=0&& Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                            {
                                listView.removeFooterView(footer);
                            }
                            progressView.setVisibility(View.GONE);
                            errorLoading.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                rspns = false;
                progressView.setVisibility(View.GONE);
                errorLoading.setVisibility(View.VISIBLE);
                // Remembers which page failed, alongside loadRespns being false, for the inherited
                // paging code.
                errorPageCount = pageCount;
                loadRespns = false;
            }
        });
        // Requests go through the app-wide Volley queue from VolleySingleton, using the
        // application context.
        requestQueue = VolleySingleton.getInstance(getContext().getApplicationContext()).getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    /**
     * Fetches one post by id and, if it has a thumbnail, stores that URL on the given row and
     * redraws the list.
     */
    public void getThumb(final PostItem p, String url){
        // Reassigns the shared jsonObjReq field; the notifications request is already in the queue
        // by the time this runs.
        jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject post = response.getJSONObject("post");
                            // Posts without a thumbnail key leave the row's image URL unset.
                            if (post.has("thumbnail")) {
                                p.setImageUrl(post.getString("thumbnail"));
                                cl.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the row keeps no image.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        requestQueue = VolleySingleton.getInstance(MainActivity.context).getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    @Override
    public void refresh() {
        // Installs the swipe handler; it clears the list at once and reloads after a short delay.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped straight away, and progressView shows the loading
                // state instead.
                swipeRefreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                cl.clear();
                // Resets paging to its first-page value so that the footer and paging logic start
                // over.
                pageCount = 2;
                progressView.setVisibility(View.VISIBLE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes any leftover paging footer before the list is filled again.
                        if (listView.getFooterViewsCount() != 0) {
                            listView.removeFooterView(footer);
                        }
                        Log.d("refresh","&r="+refreshCount);
                        // Each refresh uses the current refreshCount and then increments it, so a
                        // count of 0 requests "&r=0" and the next swipe requests "&r=1".
                        makeJsonArryReq(url+"&r="+refreshCount);
                        refreshCount++;
                        listView.setVisibility(View.VISIBLE);
                        // The toast appears as soon as the request is queued, before any response
                        // has arrived.
                        Toast.makeText(getContext(), "Posts are up to date", Toast.LENGTH_SHORT).show();
                    }
                }, 200);
            }
        });
    }
}
