/*
 * Runs Splash, the intro (AppInfoActivity) and MainActivity under Robolectric against the site
 * that Site.start() serves. Each test starts that site and pauses frames first. splash() plays out
 * Splash's delay and returns the intent for the intro. opensMain checks that an activity closed
 * itself and handed off to the main screen. The second test also shows that, within one test, the
 * skip is remembered: a later start passes through the intro without any click.
 */
package com.sytanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sytanix.app.fragments.RecentPostsFragment;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Splash, the first-launch intro and the main screen; a later start skips the intro. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Site.start();
        // Frames come at their own time, so an animation that runs on does not hold the clock.
        ShadowChoreographer.setPaused(true);
    }

    /** Starts Splash and returns the activity it opens after its delay. */
    private static Intent splash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Advancing the main looper's clock by 800 ms lets Splash's delayed start run. The asserts
        // below rely on Splash's delay being no longer than this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Splash always hands off to the intro; only the intro decides whether to go on to the
        // main screen.
        assertEquals(AppInfoActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Checks that the activity closed itself and opened the main screen; returns that intent. */
    private static Intent opensMain(Activity from) {
        assertTrue(from.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is
        // checked exactly once.
        Intent main = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void firstStartShowsTheIntroThenTheRecentPosts() {
        AppInfoActivity intro = Robolectric.buildActivity(AppInfoActivity.class, splash()).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        LinearLayout dots = intro.findViewById(R.id.layoutDots);
        Button skip = intro.findViewById(R.id.btn_skip);
        Button next = intro.findViewById(R.id.btn_next);
        // One dot per page: three pages, three dots.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals("Next", next.getText().toString());

        // Each Next moves the pager one page. On the last page the button reads Start, Skip is
        // gone, and the intro stays open until the button is pressed again.
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, skip.getVisibility());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, dots.getChildCount());
        assertEquals("Start", next.getText().toString());
        assertEquals(View.GONE, skip.getVisibility());
        assertFalse(intro.isFinishing());

        next.performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opensMain(intro)).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecentPostsFragment);
        // posts is a static list filled after the page load, so the test polls it instead of
        // checking once.
        Wait.until("the recent posts", () -> RecentPostsFragment.posts.size() > 0);
    }

    @Test
    public void skipOpensTheMainScreenAndALaterStartSkipsTheIntro() {
        AppInfoActivity intro = Robolectric.buildActivity(AppInfoActivity.class, splash()).setup().get();
        intro.findViewById(R.id.btn_skip).performClick();
        opensMain(intro);

        // The second start reaches the main screen during setup with no click, because the earlier
        // Skip is remembered.
        AppInfoActivity again = Robolectric.buildActivity(AppInfoActivity.class, splash()).setup().get();
        opensMain(again);
    }
}
