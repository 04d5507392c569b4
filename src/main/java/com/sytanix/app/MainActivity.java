/*
 * The main screen: a toolbar and one area that shows a list fragment (recent posts first). Its
 * static fields carry the settings, the session and the chosen list to the screens it opens.
 */
package com.sytanix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TimePicker;

import com.sytanix.app.Notification.NotificationReciever;
import com.sytanix.app.fragments.AuthorPostsFragment;
import com.sytanix.app.fragments.CategoryPostsFragment;
import com.sytanix.app.fragments.FavouritesFragment;
import com.sytanix.app.fragments.RecentPostsFragment;
import com.sytanix.app.fragments.SearchResultsFragment;
import com.sytanix.app.fragments.TopFragment;
import com.sytanix.app.fragments.ViewedFragment;
import com.sytanix.app.fragments.notifications.NotificationFragment;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.settings.Settings;
import com.sytanix.app.user.Login;
import com.sytanix.app.user.profile.Profile;

import java.util.Calendar;

/**
 * Every onCreate and onResume rereads preferences and session through loadSettings, so the statics
 * are current whenever this screen comes back. Each list is shown by replacing the container's
 * fragment, and the menu is rebuilt after each change so that onPrepareOptionsMenu can tie item
 * visibility to the fragment now shown and to the session.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Holds the application context rather than the activity; it stays null until the first
     * onCreate.
     */
    public static Context context;
    /**
     * Read from the "imageLoad" preference, true when unset; boxed, so it is null before the first
     * loadSettings.
     */
    public static Boolean loadImages;
    public static String fontSize;
    public static String imageSize;
    /**
     * Set to "" on the first create when nothing else set it first, so readers never see null
     * after that.
     */
    public static String authorSlug;
    /**
     * A one-shot request: onResume clears it before showing AuthorPostsFragment, so each request
     * opens the author list once.
     */
    public static Boolean showAuthorPosts;
    /**
     * The category dialog writes the chosen label lower-cased, e.g. "Games" gives "games", before
     * showing CategoryPostsFragment.
     */
    public static String categorySlug;
    /**
     * Already URL-encoded when set, e.g. "screen battery" is stored as "screen%20battery".
     */
    public static String searchQuery;
    public static String userSlug;
    /**
     * Copied from the session in loadSettings; it decides whether Notifications is offered and
     * whether Profile opens the profile or the sign-in screen.
     */
    public static boolean login;
    /**
     * One-shot like showAuthorPosts: onResume clears it before opening the time picker.
     */
    public static boolean pickNotificationTime;

    // options menu item ids
    private static final int MENU_RECENT = 1;
    private static final int MENU_TOP = 2;
    private static final int MENU_CATEGORY = 3;
    private static final int MENU_SEARCH = 4;
    private static final int MENU_FAVOURITES = 5;
    private static final int MENU_VIEWED = 6;
    private static final int MENU_CLEAR_VIEWED = 7;
    private static final int MENU_NOTIFICATIONS = 8;
    private static final int MENU_PROFILE = 9;
    private static final int MENU_SETTINGS = 10;
    /**
     * ContactTest selects item 11 directly, so renumbering this item breaks that test.
     */
    private static final int MENU_CONTACT = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Taken from the application so it can outlive this activity in a static field.
        context = getApplicationContext();
        // A post's author dialog sets these only when they are not null.
        if (authorSlug == null)
            authorSlug = "";
        if (showAuthorPosts == null)
            showAuthorPosts = false;
        // Runs before the first fragment is created, so the list starts with the current image and
        // font settings.
        loadSettings();

        // On recreation the fragment manager restores the container's fragment, and a new one here
        // would replace the restored list.
        if (savedInstanceState == null)
            showFragment(new RecentPostsFragment());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings screen and the sign-in screens change these while this one is hidden.
        loadSettings();

        // Boolean.TRUE.equals also covers null; the flag is cleared before the switch so a later
        // resume does not reopen the author list.
        if (Boolean.TRUE.equals(showAuthorPosts)) {
            showAuthorPosts = false;
            showFragment(new AuthorPostsFragment());
        }

        // Settings' "picktime" sets pickNotificationTime: ask for the time of the daily top-post notification.
        if (pickNotificationTime) {
            // Cleared first, so a resume while the dialog is still open does not show a second
            // picker.
            pickNotificationTime = false;
            Calendar now = Calendar.getInstance();
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    RecentPostsFragment.saveNewestNotification();
                    // Today's date at the picked hour and minute with seconds zeroed; picking
                    // 08:30 at 21:00 gives a time already past, so the first alarm fires at once
                    // and then every day after.
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    // The fixed request code 100 and FLAG_UPDATE_CURRENT give the same
                    // PendingIntent on every pick, so setRepeating replaces the earlier alarm
                    // rather than adding one.
                    PendingIntent alarm = PendingIntent.getBroadcast(MainActivity.this, 100,
                            new Intent(MainActivity.this, NotificationReciever.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                            time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
                }
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
        }
    }

    // Fills the statics from the default preferences and the session.
    private void loadSettings() {
        // Keys and defaults: "imageLoad" true, "fontsize" and "size" both "medium".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadImages = prefs.getBoolean("imageLoad", true);
        fontSize = prefs.getString("fontsize", "medium");
        imageSize = prefs.getString("size", "medium");

        UserPrefs session = new UserPrefs(this);
        login = session.getLoggedIn();
        userSlug = session.getUserSlug();
        // A sign-in or sign-out can change login, which controls the Notifications item, so the
        // menu is rebuilt.
        invalidateOptionsMenu();
    }

    /**
     * replace drops whatever the container held and nothing goes on the back stack, so Back leaves
     * this screen instead of returning to the previous list.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        // Rebuilds the menu so that "Clear all" follows the newly shown fragment.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RECENT, Menu.NONE, "Recent");
        menu.add(Menu.NONE, MENU_TOP, Menu.NONE, "Featured and hot");
        menu.add(Menu.NONE, MENU_CATEGORY, Menu.NONE, "Category");
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Search");
        menu.add(Menu.NONE, MENU_FAVOURITES, Menu.NONE, "Favourites");
        menu.add(Menu.NONE, MENU_VIEWED, Menu.NONE, "Viewed");
        menu.add(Menu.NONE, MENU_CLEAR_VIEWED, Menu.NONE, "Clear all");
        menu.add(Menu.NONE, MENU_NOTIFICATIONS, Menu.NONE, "Notifications");
        menu.add(Menu.NONE, MENU_PROFILE, Menu.NONE, "Profile");
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
        menu.add(Menu.NONE, MENU_CONTACT, Menu.NONE, "Contact");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Clear all" is offered only over the viewed list, and Notifications only when signed in.
        menu.findItem(MENU_CLEAR_VIEWED).setVisible(currentFragment() instanceof ViewedFragment);
        menu.findItem(MENU_NOTIFICATIONS).setVisible(login);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RECENT:
                showFragment(new RecentPostsFragment());
                return true;
            case MENU_TOP:
                showFragment(new TopFragment());
                return true;
            case MENU_CATEGORY:
                showCategoryDialog();
                return true;
            case MENU_SEARCH:
                showSearchDialog();
                return true;
            case MENU_FAVOURITES:
                showFragment(new FavouritesFragment());
                return true;
            case MENU_VIEWED:
                showFragment(new ViewedFragment());
                return true;
            case MENU_CLEAR_VIEWED:
                // Checked again because the item can be chosen only while shown, yet
                // confirmClearHistory needs a ViewedFragment in the container.
                if (currentFragment() instanceof ViewedFragment)
                    ((ViewedFragment) currentFragment()).confirmClearHistory();
                return true;
            case MENU_NOTIFICATIONS:
                // The same login check as the menu's visibility, repeated before opening the
                // notifications list.
                if (login)
                    showFragment(new NotificationFragment());
                return true;
            case MENU_PROFILE:
                startActivity(new Intent(this, login ? Profile.class : Login.class));
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, Settings.class));
                return true;
            case MENU_CONTACT:
                Intent contact = new Intent(this, Contact.class);
                // With this extra Contact shows its contact panel and hides the other one, as
                // ContactTest checks.
                contact.putExtra("contact", true);
                startActivity(contact);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Fragment currentFragment() {
        // Null until the first fragment transaction has run.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // The chosen label, lower-cased, is the category's slug.
    private void showCategoryDialog() {
        // The dialog's labels come from R.array.items, in that array's order.
        final String[] labels = getResources().getStringArray(R.array.items);
        new AlertDialog.Builder(this)
                .setTitle("Category")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the default locale's lower-casing of the tapped label as the slug.
                        categorySlug = labels[which].toLowerCase();
                        showFragment(new CategoryPostsFragment());
                    }
                })
                .show();
    }

    // The typed query is URL-encoded into searchQuery.
    private void showSearchDialog() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Search")
                .setView(input)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or space-only query is ignored: the dialog closes and the list
                        // stays as it was.
                        String query = input.getText().toString().trim();
                        if (query.length() > 0) {
                            // Uri.encode writes a space as "%20", not "+", e.g. "screen battery"
                            // becomes "screen%20battery".
                            searchQuery = Uri.encode(query);
                            showFragment(new SearchResultsFragment());
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
