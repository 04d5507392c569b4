/*
 * Pages horizontally through post cards, each shown in a PostViewFragment. onCreate collects the
 * post either from a deep-link query or from intent extras, optionally taking the list from
 * RecentPostsFragment or TopFragment. setupPages then turns the list into PostCard pages and opens
 * the pager at the requested position. A page-change listener keeps the toolbar title, the
 * backdrop image and currentPosition in step with the visible card. On leaving, currentPosition
 * and a direction flag are written to static fields of PostViewFragment, and onNewIntent appends
 * newly opened posts as extra pages. Many fields are public statics, so they keep their values
 * across instances.
 */
package com.sytanix.app.Viewpost;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.sytanix.app.MainActivity;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.Viewpost.viwpagerScroll.CustomViewPager;
import com.sytanix.app.fragments.RecentPostsFragment;
import com.sytanix.app.fragments.TopFragment;
import com.sytanix.app.session.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewPost extends AppCompatActivity {


    public Toolbar toolbar;
    public CollapsingToolbarLayout collapsingToolbar;
    /**
     * The public statics below are assigned here and read from other classes; their values remain
     * after this activity closes.
     */
    public static boolean openedFromList = false;
    public static Context appContext;
    public static Context activityContext;
    public static boolean fromAuthor = false;
    public static boolean pendingFlag;
    public static boolean listLoaded = false;
    public static String postId, title, thumbUrl;
    /**
     * Shared with the PostViewFragment pages: appendCookie adds the session cookie to the next post
     * request, postLoaded is set once a page has loaded its post and ownPost once a page shows one
     * of the user's own posts, viewCounter counts pages shown for the interstitial ad, and
     * recordView, when set, makes the next page set up record itself as viewed.
     */
    public static boolean appendCookie = false, postLoaded = false, ownPost = false, recordView = false;
    public static int viewCounter = 0;

    private boolean fromFavorites;
    /**
     * Comes from the "mylist" extra, or from the static posts list of RecentPostsFragment or
     * TopFragment when fromrecent or fromtop is set.
     */
    public static ArrayList<PostItem> postList;
    public static int lastIndex = 0;
    public TextView titleView;
    public boolean fromRecent = false;
    private boolean fromRelated = false;
    private boolean fromTopPosts = false;
    com.sytanix.app.Viewpost.viwpagerScroll.PostListPagerAdapter pagerAdapter;
    /**
     * One card per pager page; position % cards.size() in the page listener maps a page index back
     * to its card.
     */
    List<PostCard> cards = new ArrayList<>();
    List<PostViewFragment> itemList = new ArrayList<>();
    UserPrefs session;
    ConstraintLayout swipeLayout;
    /**
     * Start page taken from the "position" extra; it also selects how setupPages builds the cards.
     */
    public int position = 0;
    /**
     * Updated by the page-change listener and saved into PostViewFragment.postCounter when the
     * screen is left.
     */
    public int currentPosition = 0;
    public int selectedIndex = 0;
    private boolean alreadyViewed = false;
    public boolean fromNotification = false;
    public boolean loadImages = true;

    private CustomViewPager viewPager;

    /**
     * Converts density-independent pixels to pixels for the current screen; for example, 10 dp at
     * density 2.0 gives 20 px, and any fraction is cut off by the int cast.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }


    private void loadBackdrop(String url) {
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.backdrop);
        imageView.setImageUrl(url, VolleySingleton.getInstance(this).getImageLoader());

    }


    private void setupPages() {
        try
        {
            // The whole list is paged only for a plain list launch; author, already-viewed,
            // notification and favorites launches get a single card built from title, thumbUrl and
            // postId.
            if (!fromAuthor && !alreadyViewed && !fromNotification && !fromFavorites) {
                //        From Home Fragment List
                if (position > 1) {
                    listLoaded = true;
                    for (int i = 0; i < postList.size(); i++) {
                        if (i == 0 || i == 1) {
                            cards.add(new PostCard(postList.get(i).getTitle(), postList.get(i).getImageUrl(), postList.get(i).getId(), false));

                        } else {
                            cards.add(new PostCard(postList.get(i).getTitle(), postList.get(i).getImageUrl(), postList.get(i).getId()));

                        }
                    }
                } else if (position == 0 || position == 1) {
                    listLoaded = true;
                    for (int i = 0; i < postList.size(); i++) {
                        cards.add(new PostCard(postList.get(i).getTitle(), postList.get(i).getImageUrl(), postList.get(i).getId()));
                    }
                }
            } else {
//        From Deep classes like notification or author class
                cards.add(new PostCard(title, thumbUrl, postId));
            }

            pagerAdapter = new com.sytanix.app.Viewpost.viwpagerScroll.PostListPagerAdapter(this, this.getSupportFragmentManager(), cards);

            currentPosition = position;
            viewPager.setAdapter(pagerAdapter);
            // The jump to the start page is posted to run after this setup finishes, rather than
            // being made while the adapter is just attached; position 0 needs no jump.
            if (position != 0)
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(position);
                    }
                }, 0);

        }catch (Exception e)
        {
            Intent intent=new Intent(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }



    }

    //    Animation for entering activity
    private void animateEnterFromLeft() {
        overridePendingTransition(R.anim.left_to_right, R.anim.slide_out_ltor);
    }

    private void animateEnterFromRight() {
        overridePendingTransition(R.anim.right_to_left, R.anim.slide_out_rtol);
    }

    /**
     * Uses the same animation pair as animateEnterFromRight; onCreate uses it when the "rtl" extra
     * is set.
     */
    private void animateExitToLeft() {
        overridePendingTransition(R.anim.right_to_left, R.anim.slide_out_rtol);
    }

    public String extractUrl(String url) {
        String urlPattern = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(url);
        String link = "";
        while (m.find()) {
            link = url.substring(m.start(0), m.end(0));
        }
        return link; // last link found
    }

    /**
     * Stores the URL in PostViewFragment.postApiUrl; no title is kept anywhere.
     */
    public void setPostApiUrl(String url) {
        PostViewFragment.postApiUrl = url;

    }

    @Override
    public void onBackPressed() {
        // Both operands are evaluated here, and either one being true sends the user to
        // MainActivity instead of back to the list.
        if (fromNotification | UserComments.commentLoginFlow) {
            Intent intent = new Intent(ViewPost.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // postCounter and isLtr are left in PostViewFragment's statics for the screen
            // underneath to read once this one finishes.
            PostViewFragment.postCounter = currentPosition;
            Log.d("currentpos", currentPosition + "");
            PostViewFragment.isLtr = true;
            // cancel all pending requests
            if (VolleySingleton.getInstance(getApplicationContext()).getRequestQueue() != null) {
                VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
            }
            finish();
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_post);
        session = new UserPrefs(getApplicationContext());
        try
        {
            //set view post toolbar as appbar
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            appContext = getApplicationContext();

            Intent intentCheckAnimation = getIntent();
            // The "ltr" and "rtl" extras pick the entry animation and also preset
            // PostViewFragment's direction flags; "ltr" is checked first.
            PostViewFragment.isLtr = intentCheckAnimation.getBooleanExtra("ltr", false);
            PostViewFragment.isRtl = intentCheckAnimation.getBooleanExtra("rtl", false);
            if (PostViewFragment.isLtr) {
                animateEnterFromLeft();
            } else if (PostViewFragment.isRtl) {
                animateExitToLeft();
            } else {
                animateEnterFromRight();
            }


            Intent intent = getIntent();
//            Deep Linking
            Uri appLinkData = intent.getData();
            if (appLinkData != null) {
                if (appLinkData.getQuery() != null) {
                    String[] linkParts = appLinkData.getQuery().split(",");

                    title = linkParts[2];
                    postId = linkParts[0];
                    thumbUrl = extractUrl(linkParts[1]);
                    // Deep-linked posts count as notification launches, so they show a single card
                    // and leave through MainActivity.
                    fromNotification = true;

                } else {
                    Intent intent2 = new Intent(this, MainActivity.class);
                    startActivity(intent2);
                    finish();
                    return;
                }


            } else {
//        Intents from other activities
                fromRecent = intent.getBooleanExtra("fromrecent", false);

                title = intent.getStringExtra("title");
                postId = intent.getStringExtra("postID");
                thumbUrl = intent.getStringExtra("thumbUrl");
                position = intent.getIntExtra("position", 0);
                fromAuthor = intent.getBooleanExtra("author", false);
                alreadyViewed = intent.getBooleanExtra("viewed", false);
                fromNotification = intent.getBooleanExtra("notification", false);


                fromFavorites = intent.getBooleanExtra("fvrt", false);
                fromRelated = intent.getBooleanExtra("relate", false);
                fromTopPosts = intent.getBooleanExtra("fromtop", false);

                postList = (ArrayList<PostItem>) intent.getSerializableExtra("mylist");
            }


            // These overrides replace whatever the "mylist" extra held; fromrecent wins if both
            // flags are set.
            if (fromRecent) {
                postList = RecentPostsFragment.posts;
            } else if (fromTopPosts) {
                postList = TopFragment.posts;

            }

            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);


            titleView = (TextView) findViewById(R.id.toolbar_title);
            //        Set title of toolbar
            titleView.setText(title);

            SharedPreferences sharedPreferences =
                    PreferenceManager
                            .getDefaultSharedPreferences(this);
            // The "imageLoad" preference defaults to true; when it is off, the backdrop is not
            // loaded here, in onNewIntent or by the page listener.
            loadImages = sharedPreferences.getBoolean("imageLoad", true);
            if (loadImages) {

                loadBackdrop(thumbUrl);
            }
            activityContext = getApplicationContext();
            viewPager = (CustomViewPager) findViewById(R.id.viewpager);
            swipeLayout = (ConstraintLayout) findViewById(R.id.swipe);
            // The pager keeps one page on each side of the visible page alive.
            viewPager.setOffscreenPageLimit(1);
            setupPages();
            final int pageMargin = dpToPx(this, 10);
            viewPager.setPageMargin(pageMargin);
            // Swiping past the first or last page leaves the screen. A notification launch goes to
            // MainActivity; otherwise the direction flag and currentPosition are stored for the
            // underlying screen before finishing.
            viewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
                @Override
                public void onFirstPageSwipe() {
                    if (fromNotification) {
                        Intent intent = new Intent(ViewPost.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        PostViewFragment.isLtr = true;
                        PostViewFragment.postCounter = currentPosition;
                        finish();
                    }
                }

                @Override
                public void onLastPageSwipe() {
                    if (fromNotification) {
                        Intent intent = new Intent(ViewPost.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        PostViewFragment.isRtl = true;
                        PostViewFragment.postCounter = currentPosition;
                        finish();
                    }
                }
            });
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                }

                @Override
                public void onPageScrollStateChanged(int i) {


                }

                @Override
                public void onPageSelected(int position) {
//                    To overcome repeatation of loaded viewPagerAdapter
                    titleView.setText(cards.get(position % cards.size()).getTitle());
                    if (loadImages) {
                        loadBackdrop(cards.get(position % cards.size()).getThumbUrl());
                    }

                    // This amounts to position != currentPosition, so only real page changes
                    // update the saved position.
                    if (position > currentPosition || position < currentPosition) {
                        currentPosition = position;
                        Log.d("currentpos", currentPosition + "");
                    }
                }
            });


            // show the swipe hint for the first two launches
            if (session.getSwipeCount() < 2) {
                session.setSwipe(true);
                int swipeCount = session.getSwipeCount();
                swipeCount++;
                session.setSwipeCount(swipeCount);
            } else {
                session.setSwipe(false);
            }
            if (session.getSwipe()) {
                swipeLayout.setVisibility(View.VISIBLE);

                swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The first touch hides the hint and clears the flag; returning false lets
                        // the touch continue on to the views below.
                        swipeLayout.setVisibility(View.GONE);
                        session.setSwipe(false);
                        return false;
                    }
                });
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            finish();
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try
        {
            Uri appLinkData = intent.getData();

            if (appLinkData != null) {
                // Unlike onCreate, there is no null check on the query here, so a link without one
                // throws and is handled by the catch below.
                String[] linkParts = appLinkData.getQuery().split(",");
                title = linkParts[2];
                postId = linkParts[0];
                thumbUrl = extractUrl(linkParts[1]);
                // The new post is appended after the existing cards; cards.size() - 1 is its
                // index, which the pager is then moved to.
                cards.add(new PostCard(title, thumbUrl, postId));
                Toast.makeText(ViewPost.this, "new post added", Toast.LENGTH_SHORT).show();
                pagerAdapter.notifyDataSetChanged();
                viewPager.destroyDrawingCache();
                viewPager.setCurrentItem(cards.size() - 1, true);

            } else {
                title = intent.getStringExtra("title");
                postId = intent.getStringExtra("postID");
                thumbUrl = intent.getStringExtra("thumbUrl");
                fromFavorites = intent.getBooleanExtra("fvrt", false);
                titleView.setText(title);
                if (loadImages) {
                    loadBackdrop(thumbUrl);
                }
                // A plain intent also sets the toolbar title and the backdrop straight away, which
                // the deep-link branch leaves to the page listener.
                cards.add(new PostCard(title, thumbUrl, postId));
                Toast.makeText(ViewPost.this, "new post added", Toast.LENGTH_SHORT).show();
                pagerAdapter.notifyDataSetChanged();
                viewPager.destroyDrawingCache();
                viewPager.setCurrentItem(cards.size() - 1, true);
            }
        }catch (Exception e)
        {
            Intent intent2=new Intent(this,MainActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
            finish();
        }


    }
}
