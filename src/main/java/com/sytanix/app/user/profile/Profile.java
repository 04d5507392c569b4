/*
 * Shows the signed-in user's profile from the stored session and pages between three post lists:
 * published at index 0, drafts at 1 and pending at 2. Three tab buttons, a page-change handler and
 * the "draft"/"pending" launch extras all lead to the same state change. That change moves to an
 * index, darkens that tab's text while whitening the others, and sets currentTab and the static
 * isUnpublished, which PostListAdapter reads when opening a post for update. The "frompost" extra
 * decides whether back and home simply finish or return to MainActivity. The refresh menu item
 * clears and re-requests the list on the current page.
 */
package com.sytanix.app.user.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.user.post;
import com.sytanix.app.user.profile.posts.DraftPostsFragment;
import com.sytanix.app.user.profile.posts.PendingPostsFragment;
import com.sytanix.app.user.profile.posts.PublishedPostsFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Profile extends AppCompatActivity {
    /**
     * Static so PostListAdapter can read it without a reference to this activity. It is true while
     * the draft or pending page is selected and false for the published page.
     */
    public static boolean isUnpublished = false;
    boolean showDraftsFirst;
    private TabPagerAdapter pagerAdapter;
    Button publishedTab;
    Button draftTab;
    Button pendingTab;
    ViewPager viewPager;
    TextView nameView;
    TextView emailView;
    TextView descriptionView;
    private String sessionKey;
    String currentTab;
    UserPrefs session;
    boolean resumed = true;
    Boolean enabled = false;
    CircleImageView authorImageView;
    private boolean showPendingFirst = false;

    /**
     * Returns a value in the inclusive range min to max: for min 2 and max 5, nextInt(4) yields 0
     * to 3, which is shifted to 2 to 5. Requires max >= min, since Random.nextInt throws on a
     * bound of zero or less.
     */
    public static int randomInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Page order is fixed here, and every index-based caller (tab listeners, launch extras,
     * refresh casts) depends on it. Only the first page gets sessionValue as its title; the other
     * two get empty titles.
     */
    private void setupViewPager(ViewPager viewPager, String sessionValue) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new PublishedPostsFragment(), sessionValue);
        pagerAdapter.addFragment(new DraftPostsFragment(), "");
        pagerAdapter.addFragment(new PendingPostsFragment(), "");
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Set from the "frompost" launch extra. When true, back and home only finish this activity
     * instead of reopening MainActivity.
     */
    boolean fromPost = false;


    /**
     * Each button moves the pager to its page and applies the same highlight and flag update as
     * the page-change handler in onCreate, so both paths leave identical state.
     */
    private void setupTabListeners() {
        publishedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
                publishedTab.setTextColor(getResources().getColor(R.color.md_dark_background));
                draftTab.setTextColor(getResources().getColor(R.color.white));
                pendingTab.setTextColor(getResources().getColor(R.color.white));
                currentTab = "publish";
                isUnpublished = false;
            }
        });
        draftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                publishedTab.setTextColor(getResources().getColor(R.color.white));
                draftTab.setTextColor(getResources().getColor(R.color.md_dark_background));
                pendingTab.setTextColor(getResources().getColor(R.color.white));
                currentTab = "draft";
                isUnpublished = true;
            }
        });
        pendingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
                publishedTab.setTextColor(getResources().getColor(R.color.white));
                draftTab.setTextColor(getResources().getColor(R.color.white));
                pendingTab.setTextColor(getResources().getColor(R.color.md_dark_background));
                currentTab = "pending";
                isUnpublished = true;
            }
        });
    }

    /**
     * Without the extra, MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP. An existing
     * instance in the task is then brought forward with the activities above it cleared, rather
     * than a new one being stacked.
     */
    @Override
    public void onBackPressed() {
        if (fromPost) {
            finish();
            super.onBackPressed();
        }
        else {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Published");

        session = new UserPrefs(getApplicationContext());

        Intent intent = getIntent();
        // Missing extras default to false, which leaves the published page and its highlight in
        // place.
        showDraftsFirst = intent.getBooleanExtra("draft", false);
        showPendingFirst = intent.getBooleanExtra("pending", false);
        fromPost = intent.getBooleanExtra("frompost", false);


        // The offscreen limit set next exceeds the three pages, so no page is torn down when the
        // user moves between them.
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Setting ViewPager for each Tabs
        viewPager.setOffscreenPageLimit(5);
        setupViewPager(viewPager, "");

        sessionKey = session.getUsername();

        publishedTab = (Button) findViewById(R.id.publishedPosts);
        draftTab = (Button) findViewById(R.id.DraftPosts);
        pendingTab = (Button) findViewById(R.id.pendingButton);
        // Published starts highlighted; the draft and pending branches below recolour all three
        // tabs if their extra is set.
        publishedTab.setTextColor(getResources().getColor(R.color.md_dark_background));
        currentTab = "publish";
        isUnpublished = false;


        nameView = (TextView) findViewById(R.id.name);
        emailView = (TextView) findViewById(R.id.email);
        descriptionView = (TextView) findViewById(R.id.description);
        authorImageView = (CircleImageView) findViewById(R.id.author_image);
        nameView.setText(session.getFirstName() + " " + session.getLastName());
        emailView.setText(session.getEmail());
        // The stored description is rendered as HTML, so markup in it shows as formatting rather
        // than raw tags.
        descriptionView.setText(Html.fromHtml(session.getDescription()));
        if (showDraftsFirst) {
            viewPager.setCurrentItem(1);
            publishedTab.setTextColor(getResources().getColor(
                    R.color.white));
            draftTab.setTextColor(getResources().getColor(R.color.md_dark_background
            ));
            pendingTab.setTextColor(getResources().getColor(R.color.white
            ));
            currentTab = "draft";
            isUnpublished = true;
        }
        // Checked after the draft branch, so if both extras are true the pending page wins.
        if (showPendingFirst) {
            viewPager.setCurrentItem(2);
            publishedTab.setTextColor(getResources().getColor(
                    R.color.white));
            draftTab.setTextColor(getResources().getColor(R.color.white
            ));
            pendingTab.setTextColor(getResources().getColor(R.color.md_dark_background
            ));
            currentTab = "pending";
            isUnpublished = true;
        }
        // The floating button simply starts the post activity with no extras.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Profile.this, post.class);
                startActivity(intent);

            }
        });
        Picasso.with(this).load(session.getAvatar()).noFade().into(authorImageView);

        // onPageSelected(i) repeats the tab styling for page index i, and indexes other than 0 to 2
        // change nothing. The other two callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if (i == 0) {
                    publishedTab
                            .setTextColor(getResources().getColor(
                                    R.color.md_dark_background));
                    draftTab.setTextColor(getResources().getColor(R.color.white
                    ));
                    pendingTab.setTextColor(getResources().getColor(R.color.white
                    ));
                    currentTab = "publish";
                    isUnpublished = false;

                } else if (i == 1) {
                    publishedTab.setTextColor(getResources().getColor(
                            R.color.white));
                    draftTab.setTextColor(getResources().getColor(R.color.md_dark_background
                    ));
                    pendingTab.setTextColor(getResources().getColor(R.color.white
                    ));
                    currentTab = "draft";
                    isUnpublished = true;

                } else if (i == 2) {
                    publishedTab.setTextColor(getResources().getColor(
                            R.color.white));
                    draftTab.setTextColor(getResources().getColor(R.color.white
                    ));
                    pendingTab.setTextColor(getResources().getColor(R.color.md_dark_background
                    ));
                    currentTab = "pending";
                    isUnpublished = true;
                }
            }
        });

        // Attached last because the handlers use the tab and pager fields assigned above.
        setupTabListeners();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profilemenu, menu);


        // Returning true lets the inflated profile menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            // Home mirrors onBackPressed, except that on the frompost path it only calls finish.
            case android.R.id.home:
                if (fromPost) {
                    finish();
                } else {


                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                break;
            // Logout clears the session, starts MainActivity with CLEAR_TOP and closes this
            // activity, also when no MainActivity lies below it.
            case R.id.logout:
                session.clearSession();
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                break;
            // Refresh touches only the visible page: its adapter and backing list are emptied
            // first, then the request is reissued with that fragment's own postsUrl.
            case R.id.refresh:
                if (viewPager.getCurrentItem() == 0) {
                    // The cast relies on setupViewPager having placed a PublishedPostsFragment at
                    // index 0. instantiateItem hands back the page the pager shows, also after the
                    // activity was made again and its pages came back from the saved state.
                    PublishedPostsFragment firstFragment = (PublishedPostsFragment) pagerAdapter.instantiateItem(viewPager, 0);
                    firstFragment.postAdapter.clear();
                    firstFragment.posts.clear();
                    firstFragment.makeJsonArryReq(firstFragment.postsUrl);
                } else if (viewPager.getCurrentItem() == 1) {
                    DraftPostsFragment secondFragment = (DraftPostsFragment) pagerAdapter.instantiateItem(viewPager, 1);
                    secondFragment.postAdapter.clear();
                    secondFragment.posts.clear();
                    secondFragment.makeJsonArryReq(secondFragment.postsUrl);

                } else if (viewPager.getCurrentItem() == 2) {
                    PendingPostsFragment thirdFragment = (PendingPostsFragment) pagerAdapter.instantiateItem(viewPager, 2);
                    thirdFragment.postAdapter.clear();
                    thirdFragment.posts.clear();
                    thirdFragment.makeJsonArryReq(thirdFragment.postsUrl);

                }
                break;

        }

        // Every item, handled or not, still falls through to the superclass, and its result is
        // what gets returned.
        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }


    /**
     * Keeps the pages in two parallel lists filled by addFragment. getItem(int) returns the stored
     * instance at that index, throwing if the index is out of range, and getCount() reports how
     * many pages there are.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> fragments = new ArrayList<Fragment>();
        List<String> titles = new ArrayList<String>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // POSITION_NONE makes the pager recreate its pages on every data change
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        /**
         * The order of calls sets page order, and each title stays at the same index as its
         * fragment.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }


}
