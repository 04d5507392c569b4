/*
 * Turns a post saved in the "notification" preferences into a status-bar notification. The
 * preferences are opened with mode 0 (private), and the three keys title, postID and thumbUrl are
 * read. When no title is stored, a general notification that opens MainActivity is posted.
 * Otherwise the notification carries the saved post into ViewPost, which reads the same extra
 * names. Both branches use request code 100 and notification id 100, so each new notification
 * replaces the previous one instead of stacking.
 */
package com.sytanix.app.Notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;

public class NotificationReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //        Retrieving data from SharedPreference
        SharedPreferences sharedPreferences = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        String title = sharedPreferences.
                getString("title", null);
        String postID = sharedPreferences.
                getString("postID", null);
        String thumbUrl = sharedPreferences.
                getString("thumbUrl", null);
        // Only title decides the branch; postID and thumbUrl are never checked, so a saved title
        // with a missing id still takes the ViewPost path and passes null extras.
        if (title == null) {
//            no saved post, so the notification opens the main screen
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent newintent = new Intent(context, MainActivity.class);
            newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // FLAG_UPDATE_CURRENT with the fixed request code 100 makes the pending intent reuse
            // the existing slot and overwrite its extras, so a tap always opens the latest target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationManager.notify(100, new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(pendingIntent)
                    .setContentText("Checkout technology related new updates")
                    .setContentTitle("New posts are updated")
                    .setSound(alarmSound)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 1000})
                    .build());
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent newintent = new Intent();
            newintent.setClass(context, ViewPost.class);
            newintent.putExtra("title", title);
            newintent.putExtra("postID", postID);
            newintent.putExtra("thumbUrl", thumbUrl);
            // ViewPost reads "notification" into fromNotification, which makes its back button and
            // edge swipes return to MainActivity instead of just closing.
            newintent.putExtra("notification", true);
            newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationManager.notify(100, new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(pendingIntent)
                    .setContentText("View Top Post OF  the Day")
                    .setContentTitle(title)
                    .setSound(alarmSound)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 1000})
                    .build());
        }
    }
}
