/*
 * Builds and posts system notifications for a message, optionally with a picture fetched from a
 * URL. showNotificationWithImage picks the layout: a big-picture notification when the image
 * downloads and decodes, otherwise an inbox-style one holding the message. Both layouts get their
 * timestamp from parseDateToMillis and their id from IdGenerator. The image download runs on the
 * calling thread, so the call blocks until it finishes or fails.
 */
package com.sytanix.app.notify;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.sytanix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationHelper
{
	private static String TAG = NotificationHelper.class.getSimpleName();

	private Context context;

	public NotificationHelper(Context context)
	{
		this.context = context;
	}

	// Showing notification with text only
	public void showNotification(String title, String message, String date, Intent intent)
	{
		showNotificationWithImage(title, message, date, intent, null);
	}

	// Showing notification with text and image
	public void showNotificationWithImage(String title, String message, String date, Intent intent,
			String imageUrl)
	{

		// An empty or null message posts nothing, even when a title or image is given.
		if (!TextUtils.isEmpty(message))
		{

			// With CLEAR_TOP and SINGLE_TOP, an instance of the target activity already in the
			// task is brought to the top and reused instead of a new copy being created.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// The request code comes from the current time, so each call normally gets its own
			// PendingIntent instead of matching an earlier notification's one and overwriting its
			// extras through FLAG_UPDATE_CURRENT.
			final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			// Points at the app's raw resource named notification; it is attached as the sound of
			// whichever layout is built below.
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");

			if (!TextUtils.isEmpty(imageUrl))
			{

				// Only strings longer than four characters that match the platform web-URL pattern
				// are downloaded; anything else falls back to the text layout.
				if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches())
				{

					Bitmap bitmap = downloadBitmap(imageUrl);

					// A null bitmap means the download or decode failed, so the text layout is
					// used instead.
					if (bitmap != null)
					{
						showBigPictureNotification(bitmap, mBuilder, R.drawable.logo, title, message, date, resultPendingIntent, uri);

					}
					else
					{
						showBigTextNotification(mBuilder, R.drawable.logo, title, message, date, resultPendingIntent, uri);

					}
				}
				else
				{
					showBigTextNotification(mBuilder, R.drawable.logo, title, message, date, resultPendingIntent, uri);
				}

			}
			else
			{
				// Only this path, with no image URL at all, also plays the sound through a
				// Ringtone besides the one set on the notification.
				showBigTextNotification(mBuilder, R.drawable.logo, title, message, date, resultPendingIntent, uri);
				playNotificationSound();
			}
		}
	}

	/**
	 * Uses the title as the expanded title and the message, converted from HTML to plain text, as
	 * the summary, then posts under a fresh id so earlier notifications from this process are not
	 * replaced.
	 */
	private void showBigPictureNotification(Bitmap bitmap, NotificationCompat.Builder builder, int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent,
			Uri alarmSound)
	{
		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		bigPictureStyle.setBigContentTitle(title);
		bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
		bigPictureStyle.bigPicture(bitmap);

		Notification bigPictureNotification = builder.setSmallIcon(icon)
				.setTicker(title)
				.setWhen(0L).setAutoCancel(true)
				.setContentTitle(title)
				.setContentIntent(resultPendingIntent)
				.setSound(alarmSound)
				.setStyle(bigPictureStyle)
				.setWhen(parseDateToMillis(timeStamp))
				.setSmallIcon(R.drawable.logo)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
				.setContentText(message).build();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(IdGenerator.nextId(), bigPictureNotification);
	}

	/**
	 * Shows the message as a single inbox-style line under the title, with the same builder
	 * settings and id scheme as the picture layout.
	 */
	private void showBigTextNotification(NotificationCompat.Builder builder, int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent, Uri alarmSound)
	{
		NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
		bigTextStyle.addLine(message);

		Notification bigTextNotification = builder.setSmallIcon(icon)
				.setTicker(title)
				.setWhen(0L)
				.setAutoCancel(true)
				.setContentTitle(title).setContentIntent(resultPendingIntent).setSound(alarmSound)
				.setStyle(bigTextStyle)
				.setWhen(parseDateToMillis(timeStamp))
				.setSmallIcon(R.drawable.logo)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
				.setContentText(message).build();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(IdGenerator.nextId(), bigTextNotification);
	}

	/**
	 * Returns true unless this app's package is found in the foreground. On API 21 and later it
	 * scans running processes of foreground importance for a package list containing it. On older
	 * versions it checks the package of the top activity in the most recent task.
	 */
	public static boolean isAppInBackground(Context context)
	{
		boolean isInBackground = true;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
		{
			List<RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
			for (RunningAppProcessInfo processInfo : runningProcesses)
			{
				if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					for (String activeProcess : processInfo.pkgList)
					{
						if (activeProcess.equals(context.getPackageName()))
						{
							isInBackground = false;
						}
					}
				}
			}
		}
		else
		{
			List<RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().equals(context.getPackageName()))
			{
				isInBackground = false;
			}
		}

		return isInBackground;
	}

	/**
	 * Parses a local-time yyyy-MM-dd HH:mm:ss string into epoch milliseconds; on a ParseException
	 * it prints the stack trace and returns 0.
	 */
	public static long parseDateToMillis(String presentDate)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long millis = 0;
		try
		{
			Date dateObject = sdf.parse(presentDate);
			millis = dateObject.getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return millis;
	}

	// The method downloads and returns the bitmap
	public Bitmap downloadBitmap(String url)
	{
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try
		{
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream input = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return bitmap;
	}

	// Playing notification sound
	public void playNotificationSound()
	{
		try
		{
			Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() +
					"/raw/notification");
			Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
			r.play();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
