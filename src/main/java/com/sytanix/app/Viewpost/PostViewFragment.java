/*
 * Shows one post: it takes the post id, title and thumbnail from fragment arguments or the host
 * activity's intent. It then either fetches the post JSON with Volley or reads JSON saved in the
 * favourites provider, and fills the title, author, views, comment count and a WebView holding the
 * body. After a network load it requests related posts from the post's first category. Three
 * content providers set the favourite, viewed and own-post flags that drive the options menu.
 * Static fields here and in ViewPost carry state between pages, such as the view counter that
 * gates the interstitial ad.
 */
package com.sytanix.app.Viewpost;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.sytanix.app.Browser.BrowserActivity;
import com.sytanix.app.DataBase.AuthorPostIDProvider;
import com.sytanix.app.DataBase.DatabaseHelper;
import com.sytanix.app.DataBase.PostProvider;
import com.sytanix.app.DataBase.ViewedPostProvider;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.PostListAdapter;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.Viewpost.imageview.ZoomImageView;
import com.sytanix.app.fragments.TopFragment;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.user.update_post;

import java.io.File;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When autoLoad is false, building is deferred: onCreateView hides the root layout, and
 * setUserVisibleHint later shows it and calls initViews, so most view fields stay null until then.
 */
public class PostViewFragment extends Fragment {
    //Views
    public TextView responsesView;
    TextView viewsView;
    public RelativeLayout errorLayout;
    WebView contentWebView;
    public CircularProgressView progressView;
    public String postId, postTitle, thumbUrl;
    TextView titleView, authorView;
    /**
     * The post id is appended straight after id=; comments are excluded from this response and are
     * opened separately by the comment button.
     */
    public static String postApiUrl = "https://site.example/apixyzv1/get_post/?exclude=comments&id=";
    /**
     * Static, so one value is shared by every instance; whichever post's response arrives last
     * overwrites it before populatePost writes it into responsesView.
     */
    public static String commentCount = "0";
    public  String avatarUrl, viewCount, authorFirstName, authorLastName;
    public  String authorDescription, postUrl, plainText, authorSlug;
    public String postJson, postContent, cookie, apiToken;
    /**
     * Static: once any instance has read a non-null arguments bundle, initViews in every later
     * instance skips reading title, id and thumbnail from the activity intent.
     */
    public static boolean hasArguments = false;
    /**
     * Bundle keys written by newInstance and read back by readArguments, so both sides must keep
     * using the same strings.
     */
    public static String titleKey = "titlekey", thumbKey = "thumb", postIdKey = "postid", loadKey = "load";
    public String authorName;
    /**
     * Static and shared by all pages; initViews sets it from the intent's notification extra, and
     * the up button is the only place that clears it.
     */
    public static Boolean fromNotification = false;
    /**
     * The check methods only ever switch these to true; inFavourites is also toggled by the add
     * and remove menu handlers, and openedFromFavourites is set from the fvrt extra in initViews.
     */
    public Boolean isLoaded = false, inFavourites = false, isViewed = false, isOwnPost = false, openedFromFavourites;
    public String authorId;
    public static boolean fromRecent, isLtr = false, isRtl = false;
    /**
     * Holds the latest visibility hint received by any instance, since the field is static.
     */
    private static boolean userVisible;
    public static ArrayList<PostItem> postCache;
    public InterstitialAd interstitialAd;
    public boolean adFree = false;
    /**
     * Number of counted page views needed before an interstitial may show; each shown ad raises it
     * by three, so the gates go 4, then 7, then 10.
     */
    public int adThreshold = 4;
    /**
     * autoLoad comes from the load argument and defaults to true; loadImages starts false and is
     * set in populatePost from preferences or MainActivity.loadImages.
     */
    private boolean autoLoad = true, loadImages;
    public ImageView thumbnailView;
    UserPrefs sessionHelper;
    public LinearLayout contentLayout;
    public static int postCounter = 0;
    View rootView;
    CoordinatorLayout rootLayout;
    public ArrayList<PostItem> relatedPosts;
    public CustomListView relatedListView;
    public PostListAdapter relatedAdapter;
    public final int imageSize = 150;
    /**
     * Every img src in the post body, in document order; extractImages fills it and the image
     * click handler sends it to the zoom viewer.
     */
    private ArrayList<String> imageUrls;
    /**
     * Stays null until loadAvatar's callback runs, so the author dialog can open without an icon.
     */
    Drawable authorAvatar;
    /**
     * Shared by loadPost and loadRelatedPosts; once a related-posts request has been built, this
     * field refers to that request.
     */
    public JsonObjectRequest postRequest;
    /**
     * Kept between clicks: when a clicked image URL is not found in imageUrls, the index left from
     * an earlier click is sent.
     */
    private int imagePosition = 0;

    /**
     * @return A new instance of fragment PostViewFragment.
     */
    public static PostViewFragment newInstance(Context context, PostCard post) {
        // instantiate builds the fragment through its no-argument constructor, so everything the
        // page needs has to travel in the arguments bundle set below.
        PostViewFragment fragment = (PostViewFragment) instantiate(context, PostViewFragment.class.getName());
        Bundle args = new Bundle();
        args.putString(titleKey, post.getTitle());
        args.putString(thumbKey, post.getThumbUrl());
        args.putString(postIdKey, post.getPostId());
        // shouldLoad becomes autoLoad in readArguments; false defers initViews until the page
        // becomes visible.
        args.putBoolean(loadKey, post.shouldLoad());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Deletes depth first: children go before their parent because a directory can be deleted only
     * once it is empty. The results of delete are ignored, so anything that cannot be removed is
     * left in place without notice.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()){
            for (File child : fileOrDirectory.listFiles()){
                deleteRecursive(child);

            }}

        fileOrDirectory.delete();

    }

    /**
     * Fetches the post JSON. On success it fills the fields that populatePost reads, shows the
     * content and starts the related-posts request. On a network error it shows errorLayout, and
     * the thumbnail tap handler in initViews calls this again after a one-second delay.
     */
    private void loadPost(String endpoint, final View view){
        try {
            // the stored cookie keeps "1o7" where the encoded "|" belongs
            cookie = sessionHelper.getCookie();
            cookie= cookie.replace("1o7", "%7C");
            String url = endpoint;
            // The cookie goes only on the first request after ViewPost.appendCookie is set,
            // because the flag is cleared at once; later loads are sent without it.
            if (ViewPost.appendCookie) {
                url = url+"&cookie="+cookie;
                ViewPost.appendCookie = false;
            }
            progressView.startAnimation();
            postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.toString()!=null) {
                                    postJson = response.toString();
                                }else {
                                    postJson = "";
                                }
                                // Reparses the response's string form; the nested post object
                                // carries title, content, custom_fields, author, url,
                                // comment_count and categories.
                                JSONObject postObject = new JSONObject(postJson);
                                JSONObject post = postObject.getJSONObject("post");
                                titleView.setText(Html.fromHtml(post.optString("title", "No title available")));
                                postContent = post.optString("content");
                                // views is optional: when custom_fields lacks it, viewCount keeps
                                // its earlier value, null on a first load. A post with no
                                // custom_fields object throws JSONException and ends in the error
                                // toast below.
                                if (post.getJSONObject("custom_fields").has("views")) {
                                    viewCount = post.getJSONObject("custom_fields").getJSONArray("views").get(0).toString();
                                }
                                authorName = post.getJSONObject("author").optString("name");
                                // get is used rather than optString, so a post without url throws
                                // here and populatePost is never reached.
                                postUrl = post.get("url").toString();
                                authorSlug = post.getJSONObject("author").optString("slug");
                                authorFirstName = post.getJSONObject("author").optString("first_name");
                                authorLastName = post.getJSONObject("author").optString("last_name");
                                authorDescription = post.getJSONObject("author").optString("description");
                                authorId = post.getJSONObject("author").optString("id");
                                commentCount = post.optString("comment_count");


                                // populatePost has to run after every field above is set, because
                                // it reads postContent, authorName, viewCount, commentCount and
                                // authorId.
                                populatePost( view);
                                contentLayout.setVisibility(View.VISIBLE);
                                progressView.setVisibility(View.GONE);
                                isLoaded = true;
                                ViewPost.postLoaded = isLoaded;

                                try {
                                    // Only the first category is used to find related posts; a
                                    // post with no categories throws here, and the related list is
                                    // hidden instead.
                                    JSONArray metaArray = post.getJSONArray("categories");
                                    String categoryId = metaArray.getJSONObject(0).optString("id");
                                    String relatedUrl = "https://site.example/apixyzv1/get_category_posts/?include=title,thumbnail,custom_fields,date&count=10&id=" + categoryId;
                                    loadRelatedPosts(relatedUrl);
                                }catch(Exception e){
                                    relatedListView.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the content layout stays hidden and isLoaded is false, so the
                    // add-to-favourite action answers that the post is not loaded.
                    VolleyLog.d("TestImageGetter", "Error: " + error.getMessage());
                    progressView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    isLoaded = false;

                }
            });

            // Adding request to request queue
            try {
                // getActivity() returns null once the fragment is detached; the
                // NullPointerException from that case becomes a toast and a return to
                // MainActivity.
                VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(postRequest);
            }catch (NullPointerException e){
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT ).show();
                Intent iServ2 = new Intent(getContext(), MainActivity.class);
                iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iServ2);
            }
            // Each attempt may take 60 seconds. retry rethrows the error it is given, so Volley
            // gives up after the first failure, and the large retry count never permits a repeat.
            postRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 60000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 50000;
                }
            });

        }catch (Exception e){
            Intent iServ2 = new Intent(getActivity(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iServ2);
            getActivity().finish();
        }

    }

    /**
     * Stores the raw post JSON in the favourites provider under the current postId, so
     * loadFromDatabase can later rebuild the page from the data column without fetching the post.
     */
    private void saveFavourite(String title, String url, String data){
        ContentValues values = new ContentValues();
        values.put("postid", postId);
        values.put("title", title);
        values.put("url", url);
        values.put("data", data);

        getActivity().getContentResolver().insert(PostProvider.CONTENT_URI, values);
    }

    /**
     * Runs in onCreate, before onCreateView, so autoLoad is known when the view is built; with no
     * arguments every field keeps its default and initViews falls back to intent extras.
     */
    private void readArguments() {
        Bundle args = getArguments();

        //Checking if we have arguments
        if (args!=null) {
            thumbUrl = args.getString(thumbKey);
            postTitle = args.getString(titleKey);
            postId = args.getString(postIdKey);
            hasArguments = true;
            autoLoad = args.getBoolean(loadKey, true);

        }
    }

    /**
     * Builds the interstitial and requests its first ad. The listener shows an ad only at the
     * moment one finishes loading, and only if at least adThreshold views have been counted and
     * the user is not ad-free. Showing resets ViewPost.viewCounter and raises the threshold.
     * Closing requests a fresh ad, so one is ready for the next gate.
     */
    private void setupAds() {
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAdRequest();
                PostViewFragment.this.onResume();
            }

            @Override
            public void onAdLoaded() {
                // Example: with adThreshold 4 and viewCounter 5, a loaded ad shows, viewCounter
                // becomes 0 and the next ad needs 7 counted views.
                if (ViewPost.viewCounter >=adThreshold && interstitialAd.isLoaded()){
                    if (!adFree) {
                        interstitialAd.show();
                        ViewPost.viewCounter = 0;
                        adThreshold = adThreshold + 3;
                    }
                }
            }
        });

        loadAdRequest();
    }

    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(adRequest);

    }

    /**
     * Outside favourites the row is matched by postid. When the page was opened from the
     * favourites list, it is matched by the _id at the end of the intent's type URI, the same row
     * loadFromDatabase read.
     */
    private void removeFavourite(){
        if (!openedFromFavourites) {
            String selection = "postid=?";
            getActivity().getContentResolver().delete(PostProvider.CONTENT_URI, selection, new String[]{postId});
            Toast.makeText(getContext(), "Removed from favourite", Toast.LENGTH_SHORT).show();
        }else{
            Uri data = getActivity().getIntent().getParcelableExtra("type");

            String selection = "_id=?";
            getActivity().getContentResolver().delete(PostProvider.CONTENT_URI, selection, new String[]{data.getLastPathSegment()});
            Toast.makeText(getContext(), "Removed from favourite", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Collects every img src from postContent with Jsoup. If parsing throws before the new list is
     * assigned, imageUrls keeps its earlier value, possibly null; imageUrls.size() then throws
     * inside the click handler's inner catch, so no position extra is sent.
     */
    private void extractImages() {
        try {
            Document doc = org.jsoup.Jsoup.parse(postContent);
            imageUrls = new ArrayList<>();
            for (org.jsoup.nodes.Element image : doc.select("img")) {
                String imageUrl = image.attr("src");
                imageUrls.add(imageUrl);


            }

        } catch (Exception e) {
        }
    }

    /**
     * Reads every postid from the favourites provider and sets inFavourites if the current postId
     * is among them. An empty table leaves the flag untouched, and nothing here resets it to
     * false. A failure, including a null postId against a non-empty table, starts MainActivity but
     * lets this activity keep running.
     */
    private void checkFavourite(){
        // this cursor loop through database to get all saved posts and compaired with opened post id
        Cursor cursor = null;
        try{
            cursor = getActivity().getContentResolver().query(PostProvider.CONTENT_URI, null, null, null, null);

            //posts to store fetch postIDs from database
            ArrayList<String> posts = new ArrayList();

            // After the loop arrayLength always equals posts.size().
            int arrayLength =0;

            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    posts.add(cursor.getString((cursor.getColumnIndex("postid"))));
                    cursor.moveToNext();
                    arrayLength++;
                }
            }

            for (int i=0; i<arrayLength; i++) {

                if (postId.equals(posts.get(i))) {
                   inFavourites = true;
                }

            }


        }catch(Exception e){
            Intent iServ2 = new Intent(getContext(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iServ2);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same scan as checkFavourite, run against the viewed-posts provider; isViewed then guards
     * saveViewed, so each instance records its page at most once.
     */
    private void checkViewed(){
        // this cursor loop through database to get all viewed posts and compaired with opened post id
        Cursor cursor = null;
        try{
            cursor = getActivity().getContentResolver().query(ViewedPostProvider.CONTENT_URI, null, null, null, null);

            //posts to store fetch postIDs from database
            ArrayList<String> posts = new ArrayList();

            int arrayLength =0;

            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    posts.add(cursor.getString((cursor.getColumnIndex("postid"))));
                    cursor.moveToNext();
                    arrayLength++;
                }
            }

            for (int i=0; i<arrayLength; i++) {

                if (postId.equals(posts.get(i))) {
                    isViewed = true;
                }

            }


        }catch(Exception e){
            Intent iServ2 = new Intent(getContext(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iServ2);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same scan against the user's own post ids; a match also sets ViewPost.ownPost and makes
     * onPrepareOptionsMenu show the edit item.
     */
    private void checkOwnPost(){
        // this cursor loop through database to get all of the user's post ids and compaired with opened post id
        Cursor cursor = null;
        try{
            cursor = getActivity().getContentResolver().query(AuthorPostIDProvider.CONTENT_URI, null, null, null, null);

            //posts to store fetch postIDs from database
            ArrayList<String> posts = new ArrayList();

            int arrayLength =0;

            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    posts.add(cursor.getString((cursor.getColumnIndex("postid"))));
                    cursor.moveToNext();
                    arrayLength++;
                }
            }

            for (int i=0; i<arrayLength; i++) {

                if (postId.equals(posts.get(i))) {
                    isOwnPost = true;
                    ViewPost.ownPost = isOwnPost;
                }

            }


        }catch(Exception e){
            Intent iServ2 = new Intent(getContext(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iServ2);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts one viewed-history row; callers check isViewed first, since nothing here prevents a
     * duplicate row.
     */
    private void saveViewed(String postId, String title, String thumbUrl){
        ContentValues values = new ContentValues();
        values.put("postid", postId);
        values.put("title", title);
        values.put("url", thumbUrl);

        getActivity().getContentResolver().insert(ViewedPostProvider.CONTENT_URI, values);

    }

    /**
     * Fills the page from fields set by loadPost or loadFromDatabase, so it must run after them;
     * it also starts the avatar lookup, whose result only the author dialog uses.
     */
    private void populatePost(View rootView) {

        // plainText is what the copy menu item puts on the clipboard.
        plainText = Html.fromHtml(postContent).toString();
        authorView = (TextView)rootView.findViewById(R.id.postAuthor);
        if (authorName != null) {
            if (authorName.length() > 0) {
                authorView.setText(Html.fromHtml("<b>Posted by: </b><i><u>" + authorName + "</i></u>"));
            }
        }

        // setAuthorClickListener only attaches a listener; if it throws, the whole post is
        // requested again.
        try {
            setAuthorClickListener();
        } catch (Exception e) {
            loadPost(postApiUrl + postId, rootView);
        }


        viewsView = (TextView) rootView.findViewById(R.id.views);
        viewsView.setText(Html.fromHtml("<b>Views: </b>" + viewCount));
        contentWebView = (WebView)rootView.findViewById(R.id.viewPost);
        contentWebView.getSettings().setJavaScriptEnabled(true);

        // For a notification launch, font size, image size and image loading are read from default
        // shared preferences and written into MainActivity's statics. Otherwise those statics are
        // used as they are, and loadImages keeps its false default when MainActivity.loadImages is
        // null.
        if (fromNotification) {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                MainActivity.fontSize = settings.getString("fontsize", "medium");
                MainActivity.imageSize = settings.getString("size", "medium");
                loadImages = settings.getBoolean("imageLoad", true);
            } catch(Exception e){
                if (!(MainActivity.loadImages==null)) {
                    loadImages = MainActivity.loadImages;
                }
            }
        }else {
            if (!(MainActivity.loadImages==null)) {
                loadImages = MainActivity.loadImages;
            }
        }

        // Text zoom changes relative to the WebView's current value: from the default of 100,
        // small gives 95, medium or no setting gives 105, and large gives 115. Any other name
        // leaves it unchanged. Another populatePost on the same WebView shifts it again from the
        // new value.
        if (!(MainActivity.fontSize==null)) {
            if (MainActivity.fontSize.toLowerCase().equals("small")) {
                contentWebView.getSettings().setTextZoom(contentWebView.getSettings().getTextZoom() - 5);
            } else if (MainActivity.fontSize.toLowerCase().equals("medium")) {
                contentWebView.getSettings().setTextZoom(contentWebView.getSettings().getTextZoom() + 5);
            } else if (MainActivity.fontSize.toLowerCase().equals("large")) {
                contentWebView.getSettings().setTextZoom(contentWebView.getSettings().getTextZoom() + 15);
            }
        }else{
            contentWebView.getSettings().setTextZoom(contentWebView.getSettings().getTextZoom() + 5);
        }


        extractImages();

        // The image-size setting becomes a max-width rule prepended to the body: 50% for small,
        // 75% for medium or no setting, 100% for large. The body loads only for these three names
        // or a null setting. With images off, network images are blocked and any image that still
        // renders is capped at 30%.
        if (loadImages) {
            if (!(MainActivity.imageSize==null)) {
                if (MainActivity.imageSize.toLowerCase().equals("small")) {
                    contentWebView.loadData("<style>img{display: inline;height: auto;max-width: 50%;}iframe{display: inline;height: auto;max-width: 100%;}</style>" + postContent, "text/html; charset=utf-8", "UTF-8");
                } else if (MainActivity.imageSize.toLowerCase().equals("medium")) {
                    contentWebView.loadData("<style>img{display: inline;height: auto;max-width: 75%;}iframe{display: inline;height: auto;max-width: 100%;}</style>" + postContent, "text/html; charset=utf-8", "UTF-8");
                } else if (MainActivity.imageSize.toLowerCase().equals("large")) {
                    contentWebView.loadData("<style>img{display: inline;height: auto;max-width: 100%;}iframe{display: inline;height: auto;max-width: 100%;}</style>" + postContent, "text/html; charset=utf-8", "UTF-8");
                }
            }else{
                contentWebView.loadData("<style>img{display: inline;height: auto;max-width: 75%;}iframe{display: inline;height: auto;max-width: 100%;}</style>" + postContent, "text/html; charset=utf-8", "UTF-8");
            }
        }else{

            contentWebView.getSettings().setBlockNetworkImage(true);
            contentWebView.getSettings().setLoadsImagesAutomatically(false);
            contentWebView.loadData("<style>img{display: inline;height: auto;max-width: 30%;}iframe{display: inline;height: auto;max-width: 100%;}</style>" + postContent, "text/html; charset=utf-8", "UTF-8");

        }

        // The spinner follows the WebView's own page loads, and link taps are handed to the app
        // instead of loading in place.
        contentWebView.setWebViewClient(new WebViewClient(){

            public void onPageFinished(WebView view, String url) {

                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressView.bringToFront();
                progressView.setVisibility(View.VISIBLE);

            }

            // Always returns true, so the WebView never navigates away from the post. URLs
            // containing .png, .jpg or .gif open the zoom viewer with the full image list and the
            // clicked index; other non-Play links open the in-app browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.contains(".png") | url.contains(".jpg") | url.contains(".gif")) {
                        Intent intent = new Intent(getContext(), ZoomImageView.class);
                        intent.putExtra("url_key", url);
                        try {
                            intent.putExtra("imagelist", imageUrls);
                            // If the URL appears more than once, the last match wins.
                            for (int i = 0; i < imageUrls.size(); i++){
                                if (imageUrls.get(i).equals(url)){
                                    imagePosition = i;
                                }
                            }
                            intent.putExtra("imgpos", imagePosition);
                        } catch (Exception ignored){}
                        startActivity(intent);
                    } else if (url.startsWith("http://play.google") | url.startsWith("https://play.google")){
                        // open Play Store links in the market app, falling back to the in-app browser
                        String newUrl = "";
                        if (url.startsWith("http://")) {
                            String[] url1 = url.split("http://play.google.com/store/apps/details");
                            for (String mString : url1) {
                                newUrl += mString;
                            }
                        }else {
                            String[] url1 = url.split("https://play.google.com/store/apps/details");
                            for (String mString : url1) {
                                newUrl += mString;

                            }
                        }

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"+newUrl)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Intent iServ2 = new Intent(getContext(), BrowserActivity.class);
                            iServ2.putExtra("url", url);
                            startActivity(iServ2);
                        }
                    } else {
                        Intent iServ2 = new Intent(getContext(), BrowserActivity.class);
                        iServ2.putExtra("url", url);
                        startActivity(iServ2);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }


        });

        // Comments open in a separate screen keyed by postId, matching the post request that
        // excludes them.
        Button commentButton = (Button)rootView.findViewById(R.id.viewcomments);
        commentButton.setVisibility(View.VISIBLE);

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iServ2 = new Intent(getContext(), UserComments.class);
                iServ2.putExtra("postID", postId);
                startActivity(iServ2);

            }
        });

        responsesView = (TextView) rootView.findViewById(R.id.rspns);
        responsesView.setText(Html.fromHtml("<b>" + commentCount + " responses to this post</b>"));
        // The avatar's address comes from a separate API call keyed by authorId; loadAvatar then
        // fetches the image itself.
        String avatarApiUrl = "https://site.example/apixyzv1/app/get_avatar_url/?id="+authorId;
        fetchAvatarUrl(avatarApiUrl);


    }

    /**
     * Rebuilds the page from JSON saved by saveFavourite, using the row whose _id ends the
     * intent's type URI; title and thumbnail come from the row's own columns. Unlike loadPost it
     * uses getString, so a saved post missing views or any author field ends in the JSON error
     * toast. It neither requests related posts nor sets ViewPost.postLoaded.
     */
    private void loadFromDatabase( View rootView){

        progressView.startAnimation();

        try {

            Uri data = getActivity().getIntent().getParcelableExtra("type");

            String selection = "_id=?";
            checkFavourite();
            Cursor cursor = getActivity().getContentResolver().query(PostProvider.CONTENT_URI,
                    DatabaseHelper.postColumns, selection, new String[]{data.getLastPathSegment()}, null);

            cursor.moveToFirst();
            postJson = cursor.getString(cursor.getColumnIndex("data"));

            JSONObject postObject = new JSONObject(postJson);
            JSONObject post = postObject.getJSONObject("post");
            postTitle = cursor.getString(cursor.getColumnIndex("title"));
            thumbUrl = cursor.getString(cursor.getColumnIndex("url"));
            postContent = post.getString("content");
            viewCount = post.getJSONObject("custom_fields").getJSONArray("views").get(0).toString();
            authorName = post.getJSONObject("author").getString("name");
            postUrl = post.get("url").toString();
            authorSlug = post.getJSONObject("author").getString("slug");
            authorFirstName = post.getJSONObject("author").getString("first_name");
            authorLastName = post.getJSONObject("author").getString("last_name");
            authorDescription = post.getJSONObject("author").getString("description");
            authorId = post.getJSONObject("author").getString("id");

            titleView.setText(Html.fromHtml(postTitle));

            // A NullPointerException inside populatePost sends the user back to MainActivity and
            // finishes this activity.
            try {
                populatePost(rootView);
            } catch (NullPointerException e){
                Intent iServ2 = new Intent(getActivity(), MainActivity.class);
                iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iServ2);
                getActivity().finish();
            }
            isLoaded = true;

            progressView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Below API 11 only the older text clipboard exists; newer releases take a ClipData labelled
     * Copied Text. Both paths show the same toast.
     */
    private void copyToClipboard(String text) {

        if (Build.VERSION.SDK_INT < 11) {
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            Toast.makeText(getContext(), "Post Copied", Toast.LENGTH_SHORT).show();

        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), "Post Copied", Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * onPrepareOptionsMenu uses these so that only one of add-to-favourite and
     * remove-from-favourite is visible at a time.
     */
    private void hideFavouriteItem(Menu menu){
        menu.findItem(R.id.favourite).setVisible(false);
    }
    private void hideRemoveItem(Menu menu){
        menu.findItem(R.id.favouriteSelected).setVisible(false);
    }

    /**
     * Inflates the post layout and, when autoLoad is true, runs initViews at once; otherwise the
     * root layout is hidden and setUserVisibleHint builds the page later. The static
     * ViewPost.postId is set to this page's id before loading starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.single_view_post, container, false);
        sessionHelper = new UserPrefs(getActivity().getApplicationContext());

        try {
            // Kept in a field because setUserVisibleHint needs this view to call initViews later.
            PostViewFragment.this.rootView = rootView;
            rootLayout = (CoordinatorLayout) rootView.findViewById(R.id.singlepost);
            if (autoLoad) {
                ViewPost.postId = postId;
                initViews(rootView);
            } else {
                rootLayout.setVisibility(View.GONE);
            }

        }catch (Exception e){
            Intent iServ2 = new Intent(getActivity(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iServ2);
            getActivity().finish();
        }
        return rootView;
    }

    /**
     * Runs after invalidateOptionsMenu, which the favourite handlers call, so the menu follows
     * inFavourites and isOwnPost; it also sets the action bar title to postTitle.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (isOwnPost){
            menu.findItem(R.id.ownpost).setVisible(true);
        }else{
            menu.findItem(R.id.ownpost).setVisible(false);
        }

        if (inFavourites){
            hideFavouriteItem(menu);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(postTitle);
        }else {
            hideRemoveItem(menu);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(postTitle);
        }
        super.onPrepareOptionsMenu(menu);}

    /**
     * The menu is cleared first, so any items already added are dropped before the postview menu
     * is inflated; inflation failures are swallowed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Menu Init
        try {
            if (menu != null) {
                menu.clear();

            }
            //Attach the Menu layout
            inflater.inflate(R.menu.postview, menu);
        } catch (Exception ignored) {
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Always returns false, reporting the item as not consumed after this handler has acted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //Back button clicked
            case android.R.id.home:
                // After a notification launch, up starts MainActivity and clears the static flag;
                // otherwise it behaves like back.
                if (!fromNotification) {
                    ((AppCompatActivity) getActivity()).onBackPressed();
                }else{
                    startActivity(new Intent(getContext(), MainActivity.class));
                    fromNotification  = false;
                }
                break;
            //Add to favourites clicked
            case R.id.favourite:
                // Saving needs a loaded post with non-empty JSON, because that whole JSON is what
                // loadFromDatabase reads later.
                if(!inFavourites) {
                    if (isLoaded) {
                        if (!postJson.isEmpty()) {
                            saveFavourite(postTitle, thumbUrl, postJson);
                            getActivity().invalidateOptionsMenu();
                            inFavourites = true;
                            Toast.makeText(getContext(), "Post added to favourite list", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getContext(), "Unable to add to favourite list", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getContext(), "Post is not loaded", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getContext(), "Post is already in the favourite list!!", Toast.LENGTH_SHORT).show();
                }
                break;
            // Removal is unconditional; clearing the flag together with the menu refresh brings
            // the add item back.
            case R.id.favouriteSelected:
                removeFavourite();
                getActivity().invalidateOptionsMenu();
                inFavourites = false;
                break;
            case R.id.copyNote: copyToClipboard(plainText);
                break;
            case R.id.ownpost: openEditPost();
            break;
            default:
                break;
        }

        return false;

    }

    /**
     * Tapping a related post starts a new ViewPost with the related list, the tapped position and
     * relate set to true, and finishes the current activity instead of stacking another.
     */
    public void setRelatedClickListener(){
        relatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    //Value from Click adapter;
                    String pId = relatedPosts.get(position).getId();
                    String title = relatedPosts.get(position).getTitle();
                    String thumb = relatedPosts.get(position).getImageUrl();

                    Intent iServ2 = new Intent(getActivity(), ViewPost.class);
                    iServ2.putExtra("title", title);
                    iServ2.putExtra("postID", pId);
                    iServ2.putExtra("thumbUrl", thumb);
                    iServ2.putExtra("fvrt",false);
                    iServ2.putExtra("position", position);
                    iServ2.putExtra("relate",true);
                    iServ2.putExtra("mylist", relatedPosts);
                    startActivity(iServ2);
                    getActivity().finish();
                } catch (Exception e){
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * relatedPosts and relatedAdapter have to exist before loadRelatedPosts' response adds to the
     * list and notifies the adapter; that request only starts from loadPost's response, after
     * initViews has called this.
     */
    public void setupRelatedList() {
        relatedPosts = new ArrayList<>();
        relatedAdapter = new PostListAdapter(getActivity(), R.layout.list_view_layout, R.id.title, relatedPosts);
        relatedListView.setAdapter(relatedAdapter);
    }
    /**
     * Opens the edit screen for this post and finishes the viewer.
     */
    public void openEditPost(){
        Intent openPostEdit = new Intent(getContext(), update_post.class);
        openPostEdit.putExtra("postID", postId);
        startActivity(openPostEdit);
        getActivity().finish();
    }

    /**
     * The dialog is built on each tap, so it picks up authorAvatar once loadAvatar has set it. The
     * positive button writes MainActivity's author filter statics only when both already hold
     * non-null values, then restarts MainActivity with clear-top.
     */
    public void setAuthorClickListener(){
        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                        .title(authorFirstName+" "+authorLastName)
                        .icon(authorAvatar)
                        .limitIconToDefaultSize()
                        .content(authorDescription)
                        .positiveText("More post By "+authorName)
                        .negativeText("Cancel")
                        .onAny(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                // The pressed DialogAction's name selects the positive button; any
                                // other button only closes the dialog.
                                if (which.name() == "POSITIVE"){
                                    if (!(MainActivity.authorSlug ==null)) {
                                        if (!(MainActivity.showAuthorPosts==null)) {
                                            MainActivity.showAuthorPosts = true;
                                            MainActivity.authorSlug = authorSlug;
                                        }
                                    }
                                    Intent iServ2 = new Intent(PostViewFragment.this.getContext(), MainActivity.class);
                                    iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PostViewFragment.this.startActivity(iServ2);
                                    PostViewFragment.this.getActivity().finish();
                                }
                            }
                        }).show();

            }
        });
    }

    /**
     * Wires the views, reads the intent and starts the load, then runs the provider checks, ad
     * setup and related-list setup. A deferred page can run it more than once: setUserVisibleHint
     * calls it again while authorName is still null, as after a failed load, and each run issues a
     * new post request.
     */
    public void initViews(View rootView){
        Intent i = getActivity().getIntent();
        isLtr = i.getBooleanExtra("ltr", false);
        isRtl = i.getBooleanExtra("rtl", false);

        errorLayout = (RelativeLayout)rootView.findViewById(R.id.errorLoadingPost);
        errorLayout.setVisibility(View.GONE);

        relatedListView = (CustomListView) rootView.findViewById(R.id.realtedView);

        //Layouts
        progressView = (CircularProgressView)rootView.findViewById(R.id.progress_viewpost);
        progressView.bringToFront();
        progressView.setVisibility(View.VISIBLE);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.layOut);
        contentLayout.setVisibility(View.GONE);

        thumbnailView = (ImageView) rootView.findViewById(R.id.imageViewPost);
        // Tapping the thumbnail hides the error layout and retries the load after a one-second
        // delay.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                errorLayout.setVisibility(View.GONE);
                progressView.bringToFront();
                progressView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        loadPost(postApiUrl + postId, rootView);

                    }

                }, 1000);

            }
        });

        Intent postIntent = getActivity().getIntent();
        // These extras are read on every call; openedFromFavourites chooses between the network
        // and the stored copy below.
        fromRecent = postIntent.getBooleanExtra("fromrecent", false);
        openedFromFavourites = postIntent.getBooleanExtra("fvrt",false);
        //If activity open from ItemClick then get intent extras
        if (!hasArguments) {

            postTitle = postIntent.getStringExtra("title");
            ViewPost.title = postTitle;
            postId = postIntent.getStringExtra("postID");
            thumbUrl = postIntent.getStringExtra("thumbUrl");
            ViewPost.thumbUrl = thumbUrl;
        }

        fromNotification = postIntent.getBooleanExtra("notification", false);
        titleView =(TextView)rootView.findViewById(R.id.viewtitle);
        titleView.setText(Html.fromHtml("<b>"+postTitle+"</b>"));

        if (fromRecent){
            postCache = TopFragment.posts;
        }else {
            postCache = TopFragment.posts;
        }

        //start loading
        if (!autoLoad) {
            errorLayout.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();

        }
        if (!openedFromFavourites) {
            loadPost(postApiUrl + postId, rootView);
        }else {
            loadFromDatabase(rootView);
        }
        FloatingActionButton fab= (FloatingActionButton)rootView.findViewById(R.id.fab_send);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The shared text is the title, a blank line, a fixed label and postUrl; postUrl
                // stays null until the post has loaded.
                share.putExtra(Intent.EXTRA_TEXT, postTitle+"\n\nবিস্তারিত=> "+postUrl);
                startActivity(Intent.createChooser(share, "Share this post via"));
            }
        });

        // shows up arrow
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //check for favourites and viewed posts
        checkFavourite();
        checkViewed();

        // the page already on screen records itself here; pages shown later do so in setUserVisibleHint
        if (!isViewed) {
            // Either signal is enough; recordView is cleared after one use, so only one page can
            // record itself through it.
            if (ViewPost.recordView || getUserVisibleHint()) {
                saveViewed(postId, postTitle, thumbUrl);
                isViewed = true;
                ViewPost.recordView = false;
            }
        }

        checkOwnPost();

        // Read after loading has started; adFree must be set before setupAds so that the ad
        // listener sees it.
        cookie = sessionHelper.getCookie();
        cookie= cookie.replace("1o7", "%7C");
        adFree = sessionHelper.isAdFree();
        apiToken = sessionHelper.getApiToken();

        //initializing ad
        setupAds();




        setupRelatedList();

        setRelatedClickListener();

        loadAdViews(rootView);

    }

    /**
     * Fetches up to ten posts of the category and appends each one whose title differs from
     * postTitle to relatedPosts; a null postTitle adds nothing. The list is not cleared first, so
     * a repeated call appends again.
     */
    public void loadRelatedPosts(String relatedUrl) {
        if (relatedPosts==null){
            relatedPosts = new ArrayList<>();
        }



        postRequest = new JsonObjectRequest(Request.Method.GET, relatedUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray postsArray = response.getJSONArray("posts");
                            //iterate the array
                            for (int i = 0; i < postsArray.length(); i++) {
                                JSONObject obj = (JSONObject) postsArray.get(i);
                                PostItem item = new PostItem();
                                // title uses getString, so one post without a title sends the rest
                                // of the batch to the error toast; items added before it stay in
                                // the list, but the adapter is not notified.
                                item.setTitle(obj.getString("title"));

                                if (obj.has("thumbnail")) {
                                    item.setImageUrl(obj.get("thumbnail").toString());
                                } else {
                                    item.setImageUrl("http://site.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                                }

                                if (obj.has("custom_fields")) {
                                    // A post that has custom_fields but no views array throws here
                                    // and stops the batch the same way.
                                    item.setViews(obj.getJSONObject("custom_fields").getJSONArray("views").get(0).toString());
                                }

                                // A missing id or date takes the fixed fallback shown.
                                item.setId(obj.optString("id", "5582"));
                                String date = obj.optString("date", "2018-02-24 21:32:38");
                                item.setDate(obj.optString("date", "2018-02-24 21:32:38"));
                                // For a value shaped yyyy-MM-dd HH:mm:ss, characters 0 to 9 give
                                // the category yyyy-MM-dd and characters 11 to 18 give the author
                                // HH:mm:ss.
                                item.setCategory(date.substring(0, 10));
                                item.setAuthor(date.substring(11, 19));

                                if (!(postTitle == null)) {
                                    if (!item.getTitle().equals(postTitle)) {
                                        relatedPosts.add(item);
                                    }
                                }
                            }

                            relatedAdapter.notifyDataSetChanged(); // invalidates the data in adapter
                            progressView.setVisibility(View.GONE);


                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                Toast.makeText(getActivity(), "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            } catch (NullPointerException e1) {
                                Intent iServ2 = new Intent(getActivity(), MainActivity.class);
                                PostViewFragment.this.startActivity(iServ2);

                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("TestImageGetter", "Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(postRequest);
        // Same single-attempt policy as in loadPost, with a 60-second timeout.
        postRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });

    }

    /**
     * ImageLoader first calls onResponse immediately, with a null bitmap when the image is not
     * cached; the null check skips that call and waits for the real one. The drawable is built
     * only while the fragment is attached, because getResources needs an attached fragment.
     */
    public void loadAvatar(String avatarUrl){
        VolleySingleton.getInstance(getContext()).getImageLoader().get(avatarUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TestImageGetter", "Image Load Error: " + error.getMessage());

                    }


                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                        if (response.getBitmap() != null) {
                            if(isAdded()) {
                                Bitmap bitmap = response.getBitmap();

                                authorAvatar = new BitmapDrawable(getResources(), bitmap);

                            }

                        }

                    }
                });
    }

    /**
     * Each time a page becomes visible, ViewPost.viewCounter grows by one, which drives the
     * interstitial threshold. A deferred page is shown here and built by initViews while
     * authorName is null; isViewed keeps the viewed history to one row per instance.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        try {
            PostViewFragment.userVisible = visible;
            if (PostViewFragment.userVisible) {
                ViewPost.viewCounter = ViewPost.viewCounter + 1;
                if (!autoLoad) {
                    rootLayout.setVisibility(View.VISIBLE);
                    if (authorName == null) {
                        ViewPost.postId = postId;
                        initViews(rootView);
                    }
                }

                // postTitle is required because the viewed row stores it alongside the id and
                // thumbnail.
                if (!isViewed && !(postTitle == null)) {
                        saveViewed(postId, postTitle, thumbUrl);
                        isViewed = true;

                }

            }
        }catch (Exception e){
            Intent iServ2 = new Intent(getActivity(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iServ2);
            getActivity().finish();
        }
    }

    /**
     * setHasOptionsMenu turns on this fragment's menu callbacks; readArguments runs here so
     * autoLoad is ready before onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        readArguments();

    }

    /**
     * Asks the API for the author's avatar URL and passes it to loadAvatar; a response without url
     * passes the literal text null.
     */
    private void fetchAvatarUrl(String url) {
        JsonObjectRequest avatarRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            avatarUrl = response.optString("url", "null");
                            loadAvatar(avatarUrl);


                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("TestImageGetter", "Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        try {
            // If queuing runs out of memory, the app's cache directory is deleted and this avatar
            // request is not queued.
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(avatarRequest);
        }catch (OutOfMemoryError e){
            deleteRecursive(ViewPost.appContext.getCacheDir());
         }

    }

    /**
     * Two banners load independently; each one is shown when its own ad loads and hidden when its
     * load fails.
     */
    private void loadAdViews(View rootView){
        //Banner Ads
        final AdView adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });

        final AdView adViewExtra = (AdView) rootView.findViewById(R.id.adViewExtra);
        AdRequest adRequestExtra = new AdRequest.Builder()
                .build();
        adViewExtra.loadAd(adRequestExtra);
        adViewExtra.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adViewExtra.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
                adViewExtra.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });
    }
}
