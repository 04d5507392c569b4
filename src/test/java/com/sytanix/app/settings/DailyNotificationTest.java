/*
 * Robolectric tests for the daily notification. Choosing the picktime preference closes Settings,
 * and the main screen shows a time picker when it resumes. Confirming 7:45 there must schedule a
 * repeating RTC_WAKEUP broadcast to NotificationReciever and save the id and title of the most
 * viewed recent post in the "notification" preferences. Passing that alarm's intent to the
 * receiver posts a notification whose tap opens ViewPost on that post; with nothing saved, the tap
 * opens MainActivity instead.
 */
package com.sytanix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sytanix.app.MainActivity;
import com.sytanix.app.Notification.NotificationReciever;
import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.fragments.RecentPostsFragment;
import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Settings' "picktime", the main screen's time picker, the daily alarm and its notification. */
@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {
    private static final int MENU_SETTINGS = 10; // MainActivity's "Settings" item

    @Test
    public void pickedTimeSchedulesTheMostViewedPost() {
        Site.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecentPostsFragment list = (RecentPostsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The picker's effect depends on the loaded recent posts, so the test waits for the list
        // fragment's loaded flag.
        Wait.until("the recent posts", () -> list.loaded);

        shadowOf(main.get()).clickMenuItem(MENU_SETTINGS);
        // The Settings activity is built from the intent the menu click started, since Robolectric
        // does not launch it.
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListView rows = settings.getListView();
        ListAdapter prefs = rows.getAdapter();
        // Scans the preference rows for the key; if it is missing, the index runs past the adapter
        // and getItem fails the test.
        int picktime = 0;
        while (!"picktime".equals(((Preference) prefs.getItem(picktime)).getKey()))
            picktime++;
        rows.performItemClick(prefs.getView(picktime, null, rows), picktime, prefs.getItemId(picktime));
        // Choosing picktime finishes Settings straight away, returning to the main screen.
        assertTrue(settings.isFinishing());

        // Pausing and resuming the main screen is what makes it show the time picker.
        main.pause().resume();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the click before the flag and the alarm are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.pickNotificationTime);

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Calendar uses the default time zone, the same one in which the picked hour and minute
        // are expected.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReciever.class.getName(), fired.getComponent().getClassName());

        // Only a strictly larger view count replaces top, so ties keep the earlier post: for views
        // 5, 9, 9 the post at index 1 wins. Views must parse as integers.
        PostItem top = RecentPostsFragment.posts.get(0);
        for (PostItem post : RecentPostsFragment.posts)
            if (Integer.parseInt(post.getViews()) > Integer.parseInt(top.getViews()))
                top = post;
        SharedPreferences saved = app.getSharedPreferences("notification", Context.MODE_PRIVATE);
        assertEquals(top.getId(), saved.getString("postID", null));
        assertEquals(top.getTitle(), saved.getString("title", null));

        // The receiver is called directly with the alarm's saved intent, as the alarm would
        // deliver it.
        new NotificationReciever().onReceive(app, fired);
        Intent open = contentIntent(app);
        assertEquals(ViewPost.class.getName(), open.getComponent().getClassName());
        assertEquals(top.getId(), open.getStringExtra("postID"));
        assertEquals(top.getTitle(), open.getStringExtra("title"));
        assertTrue(open.getBooleanExtra("notification", false));
    }

    @Test
    public void withNothingSavedTheNotificationOpensTheMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        new NotificationReciever().onReceive(app, new Intent(app, NotificationReciever.class));
        assertEquals(MainActivity.class.getName(), contentIntent(app).getComponent().getClassName());
    }

    /**
     * Reads the notification posted under id 100; its tap must be an activity PendingIntent, and
     * the intent it wraps is returned.
     */
    private static Intent contentIntent(Context app) {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertNotNull(shown);
        PendingIntent tap = shown.contentIntent;
        assertTrue(shadowOf(tap).isActivity());
        return shadowOf(tap).getSavedIntent();
    }
}
