/*
 * Drives the whole app against the blog site. It loads the recent posts list, sets the font size
 * to large and turns image loading off on the Settings screen. It then checks that a list row asks
 * for no thumbnail, and that the opened post's WebView zooms its text and blocks images. Each
 * activity is built by hand from the intent the previous screen recorded, and Wait runs the main
 * looper until each network load is done.
 */
package com.sytanix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.PostViewFragment;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.fragments.RecentPostsFragment;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The font size and image settings, applied by the lists and the post view on their next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final int MENU_SETTINGS = 10; // MainActivity's "Settings" item

    @Test
    public void largeFontAndNoImagesReachThePost() {
        // The list loads from the site on start, so the site must answer first.
        Site.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecentPostsFragment list = (RecentPostsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until("the recent posts", () -> list.loaded);

        // Clicking the menu item only records the intent, and Settings is then built from that
        // intent.
        shadowOf(main.get()).clickMenuItem(MENU_SETTINGS);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((ListPreference) settings.findPreference("fontsize")).setValue("large");
        ((CheckBoxPreference) settings.findPreference("imageLoad")).setChecked(false);
        // Pausing and resuming MainActivity gives the list the new start it needs to read the
        // changed settings.
        settings.finish();
        main.pause().resume();

        ListView rows = list.listView;
        int row = 1; // a post row (position 0 is a spacer while ads show)
        // getView binds a fresh row from the adapter, so the row reflects the settings now in
        // force.
        NetworkImageView thumbnail = (NetworkImageView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.imgNetwork);
        assertNull(ReflectionHelpers.getField(thumbnail, "mUrl")); // no thumbnail asked for

        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        ViewPost post = Robolectric.buildActivity(ViewPost.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        PostViewFragment page = null;
        // The loop keeps the last PostViewFragment that has a view. If none has one, shown stays
        // null and the wait below fails with a NullPointerException.
        for (Fragment fragment : post.getSupportFragmentManager().getFragments())
            if (fragment instanceof PostViewFragment && fragment.getView() != null)
                page = (PostViewFragment) fragment;
        final PostViewFragment shown = page;
        Wait.until("the post", () -> shown.isLoaded);

        WebSettings web = ((WebView) shown.getView().findViewById(R.id.viewPost)).getSettings();
        // The large setting is expected to add 15 to the WebView's default text zoom of 100,
        // giving 115.
        assertEquals(100 + 15, web.getTextZoom());
        assertTrue(web.getBlockNetworkImage());
        assertFalse(web.getLoadsImagesAutomatically());
    }
}
