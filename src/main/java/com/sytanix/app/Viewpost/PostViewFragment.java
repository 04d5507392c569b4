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
import android.support.v4.a.h;
import android.support.v7.app.e;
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

import com.android.volley.o;
import com.android.volley.q;
import com.android.volley.t;
import com.android.volley.toolbox.j;
import com.android.volley.toolbox.l;
import com.android.volley.u;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.g;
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

import org.a.c.f;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostViewFragment extends h {
    //Views
    public TextView responsesView;
    TextView viewsView;
    public RelativeLayout errorLayout;
    WebView contentWebView;
    public CircularProgressView progressView;
    public String postId, postTitle, thumbUrl;
    TextView titleView, authorView;
    public static String postApiUrl = "https://site.example/apixyzv1/get_post/?exclude=comments&id=";
    public static String commentCount = "0";
    public  String avatarUrl, viewCount, authorFirstName, authorLastName;
    public  String authorDescription, postUrl, plainText, authorSlug;
    public String postJson, postContent, cookie, apiToken;
    public static boolean hasArguments = false;
    public static String titleKey = "titlekey", thumbKey = "thumb", postIdKey = "postid", loadKey = "load";
    public String authorName = "Admin";
    public static Boolean fromNotification = false;
    public Boolean isLoaded = false, inFavourites = false, isViewed = false, isOwnPost = false, openedFromFavourites;
    public String authorId;
    public static boolean fromRecent, isLtr = false, isRtl = false;
    private static boolean userVisible;
    public static ArrayList<PostItem> postCache;
    public g interstitialAd;
    public boolean adFree = false;
    public int adThreshold = 4;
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
    private ArrayList<String> imageUrls;
    Drawable authorAvatar;
    public l postRequest;
    private int imagePosition = 0;

    /**
     * @return A new instance of fragment PostViewFragment.
     */
    public static PostViewFragment newInstance(Context context, PostPage post) {
        PostViewFragment fragment = (PostViewFragment) a(context, PostViewFragment.class.getName());
        Bundle args = new Bundle();
        args.putString(titleKey, post.getTitle());
        args.putString(thumbKey, post.getThumbUrl());
        args.putString(postIdKey, post.getPostId());
        args.putBoolean(loadKey, post.shouldLoad());
        fragment.b(args);
        return fragment;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()){
            for (File child : fileOrDirectory.listFiles()){
                deleteRecursive(child);

            }}

        fileOrDirectory.delete();

    }

    private void loadPost(String endpoint, final View view){
        try {
            // the stored cookie keeps "1o7" where the encoded "|" belongs
            cookie = sessionHelper.getCookie();
            cookie= cookie.replace("1o7", "%7C");
            String url = endpoint;
            if (ViewPost.appendCookie) {
                url = url+"&cookie="+cookie;
                ViewPost.appendCookie = false;
            }
            progressView.a();
            // method 0 = GET
            postRequest = new l(0, url, null,
                    new o.b<JSONObject>() {

                        @Override
                        public void a(JSONObject response) {
                            try {
                                if (response.toString()!=null) {
                                    postJson = response.toString();
                                }else {
                                    postJson = "";
                                }
                                JSONObject postObject = new JSONObject(postJson);
                                JSONObject postsArray = postObject.getJSONObject("post");
                                titleView.setText(Html.fromHtml(postsArray.optString("title", "No title available")));
                                postContent = postsArray.optString("content");
                                if (postsArray.getJSONObject("custom_fields").has("views")) {
                                    viewCount = postsArray.getJSONObject("custom_fields").getJSONArray("views").get(0).toString();
                                }
                                authorName = postsArray.getJSONObject("author").optString("name");
                                postUrl = postsArray.get("url").toString();
                                authorSlug = postsArray.getJSONObject("author").optString("slug");
                                authorFirstName = postsArray.getJSONObject("author").optString("first_name");
                                authorLastName = postsArray.getJSONObject("author").optString("last_name");
                                authorDescription = postsArray.getJSONObject("author").optString("description");
                                authorId = postsArray.getJSONObject("author").optString("id");
                                commentCount = postsArray.optString("comment_count");


                                populatePost( view);
                                contentLayout.setVisibility(View.VISIBLE);
                                progressView.setVisibility(View.GONE);
                                isLoaded = true;
                                ViewPost.postLoaded = isLoaded;

                                try {
                                    JSONArray metaArray = postsArray.getJSONArray("categories");
                                    String cat_id = metaArray.getJSONObject(0).optString("id");
                                    String relatedUrl = "https://site.example/apixyzv1/get_category_posts/?include=title,thumbnail,custom_fields,date&count=10&id=" + cat_id;
                                    loadRelatedPosts(relatedUrl);
                                }catch(Exception e){
                                    relatedListView.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(e(), "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }, new o.a_2() {
                @Override
                public void a(t error) {
                    u.b("TestImageGetter", "Error: " + error.getMessage());
                    progressView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    isLoaded = false;

                }
            });

            // Adding request to request queue
            try {
                VolleySingleton.getInstance(f().getApplicationContext()).addToRequestQueue(postRequest);
            }catch (NullPointerException e){
                Toast.makeText(e(), "Something went wrong", Toast.LENGTH_SHORT ).show();
                Intent iServ2 = new Intent(e(), MainActivity.class);
                iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a(iServ2);
            }
            postRequest.a(new q() {
                @Override
                public int a() {
                    return 60000;
                }

                @Override
                public void a(t error) {

                }

                @Override
                public int b() {
                    return 50000;
                }
            });

        }catch (Exception e){
            Intent iServ2 = new Intent(f(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a(iServ2);
            f().finish();
        }

    }

    private void saveFavourite(String title, String url, String data){
        ContentValues values = new ContentValues();
        values.put("postid", postId);
        values.put("title", title);
        values.put("url", url);
        values.put("data", data);

        f().getContentResolver().insert(PostProvider.CONTENT_URI, values);
    }

    private void readArguments() {
        Bundle args = c();

        //Checking if we have arguments
        if (args!=null) {
            thumbUrl = args.getString(thumbKey);
            postTitle = args.getString(titleKey);
            postId = args.getString(postIdKey);
            hasArguments = true;
            autoLoad = args.getBoolean(loadKey, true);

        }
    }

    private void setupAds() {
        interstitialAd = new g(e());
        interstitialAd.a("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.a(new a_2() {
            @Override
            public void c() {
                loadAdRequest();
                PostViewFragment.this.p();
            }
        });


        loadAdRequest();

        interstitialAd.a(new a_2() {
            @Override
            public void a() {
                if (ViewPost.viewCounter >=adThreshold && interstitialAd.a()){
                    if (!adFree) {
                        interstitialAd.b();
                        ViewPost.viewCounter = 0;
                        adThreshold = adThreshold + 3;
                    }
                }
            }
        });

    }

    private void loadAdRequest() {
        c_2 adRequest = new c_2.a_2()
                .a();

        interstitialAd.a(adRequest);

    }

    private void removeFavourite(){
        if (!openedFromFavourites) {
            String selection = "postid=?";
            f().getContentResolver().delete(PostProvider.CONTENT_URI, selection, new String[]{postId});
            Toast.makeText(e(), "Removed from favourite", Toast.LENGTH_SHORT).show();
        }else{
            Uri data = f().getIntent().getParcelableExtra("type");

            String selection = "_id=?";
            f().getContentResolver().delete(PostProvider.CONTENT_URI, selection, new String[]{data.getLastPathSegment()});
            Toast.makeText(e(), "Removed from favourite", Toast.LENGTH_SHORT).show();

        }
    }

    private void extractImages() {
        try {
            f doc = org.a.a_2.a(postContent);
            imageUrls = new ArrayList<>();
            for (org.a.c.h image : doc.e("img")) {
                String imageUrl = image.c("src");
                imageUrls.add(imageUrl);


            }

        } catch (Exception e) {
        }
    }

    private void checkFavourite(){
        // this cursor loop through database to get all saved posts and compaired with opened post id
        Cursor cursor = null;
        try{
            cursor = f().getContentResolver().query(PostProvider.CONTENT_URI, null, null, null, null);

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
                   inFavourites = true;
                }

            }


        }catch(Exception e){
            Intent iServ2 = new Intent(e(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a(iServ2);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void checkViewed(){
        // this cursor loop through database to get all viewed posts and compaired with opened post id
        Cursor cursor = null;
        try{
            cursor = f().getContentResolver().query(ViewedPostProvider.CONTENT_URI, null, null, null, null);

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
            Intent iServ2 = new Intent(e(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a(iServ2);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void checkOwnPost(){
        // this cursor loop through database to get all of the user's post ids and compaired with opened post id
        Cursor cursor = null;
        try{
            cursor = f().getContentResolver().query(AuthorPostIDProvider.CONTENT_URI, null, null, null, null);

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
            Intent iServ2 = new Intent(e(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a(iServ2);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void saveViewed(String postId, String title, String thumbUrl){
        ContentValues values = new ContentValues();
        values.put("postid", postId);
        values.put("title", title);
        values.put("url", thumbUrl);

        f().getContentResolver().insert(ViewedPostProvider.CONTENT_URI, values);

    }

    private void populatePost(View rootView) {

        plainText = Html.fromHtml(postContent).toString();
        authorView = (TextView)rootView.findViewById(R.id.postAuthor);
        if (authorName != null) {
            if (authorName.length() > 0) {
                authorView.setText(Html.fromHtml("<b>Posted by: </b><i><u>" + authorName + "</i></u>"));
            }
        }

        try {
            setAuthorClickListener();
        } catch (Exception e) {
            loadPost(postApiUrl + postId, rootView);
        }


        viewsView = (TextView) rootView.findViewById(R.id.views);
        viewsView.setText(Html.fromHtml("<b>Views: </b>" + viewCount));
        contentWebView = (WebView)rootView.findViewById(R.id.viewPost);
        contentWebView.getSettings().setJavaScriptEnabled(true);

        if (fromNotification) {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(e());
                if (!(MainActivity.fontSize == null)) {
                    MainActivity.fontSize = settings.getString("fontsize", "medium");
                    MainActivity.imageSize = settings.getString("size", "medium");
                    loadImages = settings.getBoolean("imageLoad", true);
                }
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

        contentWebView.setWebViewClient(new WebViewClient(){

            public void onPageFinished(WebView view, String url) {

                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressView.bringToFront();
                progressView.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.contains(".png") | url.contains(".jpg") | url.contains(".gif")) {
                        Intent intent = new Intent(e(), ZoomImageView.class);
                        intent.putExtra("url_key", url);
                        try {
                            intent.putExtra("imagelist", imageUrls);
                            for (int i = 0; i < imageUrls.size(); i++){
                                if (imageUrls.get(i).equals(url)){
                                    imagePosition = i;
                                }
                            }
                            intent.putExtra("imgpos", imagePosition);
                        } catch (Exception ignored){}
                        a(intent);
                    } else if (url.startsWith("http://play.google") | url.startsWith("https://play.google")){
                        // open Play Store links in the market app, falling back to the in-app browser
                        String newUrl1 = new String(url);
                        String newUrl = "";
                        if (url.startsWith("http://")) {
                            String[] url1 = newUrl1.split("http://play.google.com/store/apps/details");
                            for (String mString : url1) {
                                newUrl += mString;
                            }
                        }else {
                            String[] url1 = newUrl1.split("https://play.google.com/store/apps/details");
                            for (String mString : url1) {
                                newUrl += mString;

                            }
                        }

                        try {
                            a(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"+newUrl)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Intent iServ2 = new Intent(e(), BrowserActivity.class);
                            iServ2.putExtra("url", url);
                            a(iServ2);
                        }
                    } else {
                        Intent iServ2 = new Intent(e(), BrowserActivity.class);
                        iServ2.putExtra("url", url);
                        a(iServ2);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }


        });

        Button commentButton = (Button)rootView.findViewById(R.id.viewcomments);
        commentButton.setVisibility(View.VISIBLE);

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iServ2 = new Intent(e(), UserComments.class);
                iServ2.putExtra("postID", postId);
                a(iServ2);

            }
        });

        responsesView = (TextView) rootView.findViewById(R.id.rspns);
        responsesView.setText(Html.fromHtml("<b>" + commentCount + " responses to this post</b>"));
        String avatarUrl = "https://site.example/apixyzv1/app/get_avatar_url/?id="+authorId;
        fetchAvatarUrl(avatarUrl);


    }

    private void loadFromDatabase( View rootView){

        progressView.a();

        try {

            Uri data = f().getIntent().getParcelableExtra("type");

            String selection = "_id=?";
            checkFavourite();
            Cursor cursor = f().getContentResolver().query(PostProvider.CONTENT_URI,
                    DatabaseHelper.postColumns, selection, new String[]{data.getLastPathSegment()}, null);

            cursor.moveToFirst();
            postJson = cursor.getString(cursor.getColumnIndex("data"));

            JSONObject postObject = new JSONObject(postJson);
            JSONObject postsArray = postObject.getJSONObject("post");
            postTitle = cursor.getString(cursor.getColumnIndex("title"));
            thumbUrl = cursor.getString(cursor.getColumnIndex("url"));
            postContent = postsArray.getString("content");
            viewCount = postsArray.getJSONObject("custom_fields").getJSONArray("views").get(0).toString();
            authorName = postsArray.getJSONObject("author").getString("name");
            postUrl = postsArray.get("url").toString();
            authorSlug = postsArray.getJSONObject("author").getString("slug");
            authorFirstName = postsArray.getJSONObject("author").getString("first_name");
            authorLastName = postsArray.getJSONObject("author").getString("last_name");
            authorDescription = postsArray.getJSONObject("author").getString("description");
            authorId = postsArray.getJSONObject("author").getString("id");

            titleView.setText(Html.fromHtml(postTitle));

            try {
                populatePost(rootView);
            } catch (NullPointerException e){
                Intent iServ2 = new Intent(f(), MainActivity.class);
                iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a(iServ2);
                f().finish();
            }
            isLoaded = true;

            progressView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(e(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

    }

    private void copyToClipboard(String text) {

        if (Build.VERSION.SDK_INT < 11) {
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) f().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            Toast.makeText(e(), "Post Copied", Toast.LENGTH_SHORT).show();

        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) f().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(e(), "Post Copied", Toast.LENGTH_SHORT).show();

        }


    }

    private void hideFavouriteItem(Menu menu){
        menu.findItem(R.id.favourite).setVisible(false);
    }
    private void hideRemoveItem(Menu menu){
        menu.findItem(R.id.favouriteSelected).setVisible(false);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.single_view_post, container, false);
        sessionHelper = new UserPrefs(f().getApplicationContext());

        try {
            PostViewFragment.this.rootView = rootView;
            rootLayout = (CoordinatorLayout) rootView.findViewById(R.id.singlepost);
            if (autoLoad) {
                ViewPost.currentPostId = postId;
                initViews(rootView);
            } else {
                rootLayout.setVisibility(View.GONE);
            }

        }catch (Exception e){
            Intent iServ2 = new Intent(f(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a(iServ2);
            f().finish();
        }
        return rootView;
    }

    @Override
    public void a(Menu menu) {

        if (isOwnPost){
            menu.findItem(R.id.ownpost).setVisible(true);
        }else{
            menu.findItem(R.id.ownpost).setVisible(false);
        }

        if (inFavourites){
            hideFavouriteItem(menu);
            ((e) f()).g().a(postTitle);
        }else {
            hideRemoveItem(menu);
            ((e) f()).g().a(postTitle);
        }
        super.a(menu);}

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        //Menu Init
        try {
            if (menu != null) {
                menu.clear();

            }
            //Attach the Menu layout
            inflater.inflate(R.menu.postview, menu);
        } catch (Exception ignored) {
        }

        super.a(menu, inflater);

    }

    @Override
    public boolean a(MenuItem item) {
        switch (item.getItemId()) {
            //Back button clicked
            case android.R.id.home:
                if (!fromNotification) {
                    ((e) f()).onBackPressed();
                }else{
                    a(new Intent(e(), MainActivity.class));
                    fromNotification  = false;
                }
                break;
            //Add to favourites clicked
            case R.id.favourite:
                if(!inFavourites) {
                    if (isLoaded) {
                        if (!postJson.isEmpty()) {
                            saveFavourite(postTitle, thumbUrl, postJson);
                            f().invalidateOptionsMenu();
                            inFavourites = true;
                            Toast.makeText(e(), "Post added to favourite list", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(e(), "Unable to add to favourite list", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(e(), "Post is not loaded", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(e(), "Post is already in the favourite list!!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.favouriteSelected:
                removeFavourite();
                f().invalidateOptionsMenu();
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

    public void setRelatedClickListener(){
        relatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    //Value from Click adapter;
                    String pId = relatedPosts.get(position).getId();
                    String title = relatedPosts.get(position).getTitle();
                    String thumb = relatedPosts.get(position).getImageUrl();

                    Intent iServ2 = new Intent(f(), ViewPost.class);
                    iServ2.putExtra("title", title);
                    iServ2.putExtra("postID", pId);
                    iServ2.putExtra("thumbUrl", thumb);
                    iServ2.putExtra("fvrt",false);
                    iServ2.putExtra("position", position);
                    iServ2.putExtra("relate",true);
                    iServ2.putExtra("mylist", relatedPosts);
                    a(iServ2);
                    f().finish();
                } catch (Exception e){
                    Toast.makeText(f(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void setupRelatedList() {
        relatedPosts = new ArrayList<>();
        relatedAdapter = new PostListAdapter(f(), R.layout.list_view_layout, R.id.title, relatedPosts);
        relatedListView.setAdapter(relatedAdapter);
    }
    public void openEditPost(){
        Intent openPostEdit = new Intent(e(), update_post.class);
        openPostEdit.putExtra("postID", postId);
        a(openPostEdit);
        f().finish();
    }

    public void setAuthorClickListener(){
        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new com.afollestad.materialdialogs.f.a_2(e())
                        .a(authorFirstName+" "+authorLastName)
                        .a(authorAvatar)
                        .c()
                        .b(authorDescription)
                        .c("More post By "+authorName)
                        .e("Cancel")
                        .b(new com.afollestad.materialdialogs.f.j() {
                            @Override
                            public void a(com.afollestad.materialdialogs.f dialog, com.afollestad.materialdialogs.b which) {
                                if (which.name() == "POSITIVE"){
                                    if (!(MainActivity.authorSlug ==null)) {
                                        if (!(MainActivity.showAuthorPosts==null)) {
                                            MainActivity.showAuthorPosts = true;
                                            MainActivity.authorSlug = authorSlug;
                                        }
                                    }
                                    Intent iServ2 = new Intent(PostViewFragment.this.e(), MainActivity.class);
                                    iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PostViewFragment.this.a(iServ2);
                                    PostViewFragment.this.f().finish();
                                }
                            }
                        }).e();

            }
        });
    }

    public void initViews(View rootView){
        Intent i = f().getIntent();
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
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                errorLayout.setVisibility(View.GONE);
                progressView.bringToFront();
                progressView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        loadPost(postApiUrl + postId, v);

                    }

                }, 1000);

            }
        });

        Intent postIntent = f().getIntent();
        fromRecent = postIntent.getBooleanExtra("fromrecent", false);
        openedFromFavourites = postIntent.getBooleanExtra("fvrt",false);
        //If activity open from ItemClick then get intent extras
        if (!hasArguments) {

            postTitle = postIntent.getStringExtra("title");
            ViewPost.currentTitle = postTitle;
            postId = postIntent.getStringExtra("postID");
            thumbUrl = postIntent.getStringExtra("thumbUrl");
            ViewPost.currentThumbUrl = thumbUrl;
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
            progressView.a();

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
                share.putExtra(Intent.EXTRA_TEXT, postTitle+"\n\nবিস্তারিত=> "+postUrl);
                a(Intent.createChooser(share, "Share this post via"));
            }
        });

        // shows up arrow
        ((e) f()).g().a(true);

        //check for favourites and viewed posts
        checkFavourite();
        checkViewed();

        if (!isViewed) {
            if (ViewPost.recordView) {
                saveViewed(postId, postTitle, thumbUrl);
                isViewed = true;
                ViewPost.recordView = false;
            }
        }

        checkOwnPost();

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

    public void loadRelatedPosts(String relatedUrl) {
        if (relatedPosts==null){
            relatedPosts = new ArrayList<>();
        }



        // method 0 = GET
        postRequest = new l(0, relatedUrl, null,
                new o.b<JSONObject>() {

                    @Override
                    public void a(JSONObject response) {
                        try {
                            JSONArray postsArray = response.getJSONArray("posts");
                            //iterate the array
                            for (int i = 0; i < postsArray.length(); i++) {
                                JSONObject obj = (JSONObject) postsArray.get(i);
                                PostItem item = new PostItem();
                                item.setTitle(obj.getString("title"));

                                if (obj.has("thumbnail")) {
                                    item.setImageUrl(obj.get("thumbnail").toString());
                                } else {
                                    item.setImageUrl("http://site.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                                }

                                if (obj.has("custom_fields")) {
                                    item.setViews(obj.getJSONObject("custom_fields").getJSONArray("views").get(0).toString());
                                }

                                item.setId(obj.optString("id", "5582"));
                                String date = obj.optString("date", "2018-02-24 21:32:38");
                                item.setDate(obj.optString("date", "2018-02-24 21:32:38"));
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
                                Toast.makeText(f(), "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            } catch (NullPointerException e1) {
                                Intent iServ2 = new Intent(f(), MainActivity.class);
                                PostViewFragment.this.a(iServ2);

                            }
                        }

                    }
                }, new o.a_2() {
            @Override
            public void a(t error) {
                u.b("TestImageGetter", "Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        VolleySingleton.getInstance(f().getApplicationContext()).addToRequestQueue(postRequest);
        postRequest.a(new q() {
            @Override
            public int a() {
                return 60000;
            }

            @Override
            public void a(t error) {

            }

            @Override
            public int b() {
                return 50000;
            }
        });

    }

    public void loadAvatar(String avatarUrl){
        VolleySingleton.getInstance(e()).getImageLoader().a(avatarUrl,
                new j.d() {
                    @Override
                    public void a(t error) {
                        Log.e("TestImageGetter", "Image Load Error: " + error.getMessage());

                    }


                    @Override
                    public void a(j.c response, boolean immediate) {
                        if (response.b() != null) {
                            if(k()) {
                                Bitmap bitmap = response.b();

                                authorAvatar = new BitmapDrawable(g(), bitmap);

                            }

                        }

                    }
                });
    }

    @Override
    public void d(boolean visible) {
        super.d(visible);
        try {
            PostViewFragment.userVisible = visible;
            if (PostViewFragment.userVisible) {
                ViewPost.viewCounter = ViewPost.viewCounter + 1;
                if (!autoLoad) {
                    rootLayout.setVisibility(View.VISIBLE);
                    if (authorName == null) {
                        ViewPost.currentPostId = postId;
                        initViews(rootView);
                    }
                }

                if (!isViewed && !(postTitle == null)) {
                        saveViewed(postId, postTitle, thumbUrl);
                        isViewed = true;

                }

            }
        }catch (Exception e){
            Intent iServ2 = new Intent(f(), MainActivity.class);
            iServ2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a(iServ2);
            f().finish();
        }
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        b(true);
        readArguments();

    }

    private void fetchAvatarUrl(String mUrl) {
        // method 0 = GET
        l avatarRequest = new l(0, mUrl, null,
                new o.b<JSONObject>() {

                    @Override
                    public void a(JSONObject response) {
                        try {

                            avatarUrl = response.optString("url", "null");
                            loadAvatar(avatarUrl);


                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(e(), "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }, new o.a_2() {
            @Override
            public void a(t error) {
                u.b("TestImageGetter", "Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        try {
            VolleySingleton.getInstance(f()).addToRequestQueue(avatarRequest);
        }catch (OutOfMemoryError e){
            deleteRecursive(ViewPost.context.getCacheDir());
         }

    }

    private void loadAdViews(View rootView){
        //Banner Ads
        final AdView adView = (AdView) rootView.findViewById(R.id.adView);
        c_2 adRequest = new c_2.a_2()
                .a();
        adView.a(adRequest);

        adView.setAdListener(new a_2() {
            @Override
            public void a() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void b() {

            }

            @Override
            public void a(int i) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void c() {

            }

            @Override
            public void d() {

            }
        });

        final AdView adViewExtra = (AdView) rootView.findViewById(R.id.adViewExtra);
        c_2 adRequestExtra = new c_2.a_2()
                .a();
        adViewExtra.a(adRequestExtra);
        adViewExtra.setAdListener(new a_2() {
            @Override
            public void a() {
                adViewExtra.setVisibility(View.VISIBLE);
            }

            @Override
            public void b() {

            }

            @Override
            public void a(int i) {
                adViewExtra.setVisibility(View.GONE);
            }

            @Override
            public void c() {

            }

            @Override
            public void d() {

            }
        });
    }
}
