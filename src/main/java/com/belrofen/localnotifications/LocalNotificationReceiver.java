/*
 * Schedules one-shot local notifications with AlarmManager and posts them when the alarm fires.
 * SetAlarm first clears any alarm under the same id. It then packs title, message and id into an
 * explicit broadcast whose action is this class's name, and registers it as an RTC_WAKEUP alarm.
 * When the alarm fires, onReceive unpacks those extras under a partial wake lock and notify posts
 * them on the shared channel, keyed by the id. A boot-completed broadcast only creates the channel
 * and posts nothing.
 */
package com.belrofen.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

public class LocalNotificationReceiver extends BroadcastReceiver {

	/**
	 * These keys are written by SetAlarm and read back in onReceive, so both sides must keep using
	 * the same strings.
	 */
	private final String EXTRA_TITLE   = "extraTitle";
	private final String EXTRA_MESSAGE = "extraMessage";
	private final String EXTRA_ID      = "extraId";
	
 	public LocalNotificationReceiver() {
	}

	@Override
	public void	onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The action is compared case-insensitively, and a boot broadcast returns before any
		// extras are read.
		if (action.toLowerCase().equals(Intent.ACTION_BOOT_COMPLETED.toLowerCase())) {
			LocalNotifications.createNotificationChannel(context);			
			return;
		}
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	// A partial wake lock keeps the CPU running while the notification is built and posted,
    	// until the release below.
    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Belrofen:LocalNotificationReceiver");
        wl.acquire();

        Bundle b = intent.getExtras();
        String title = b.getString(EXTRA_TITLE);
        String msg   = b.getString(EXTRA_MESSAGE);
        // If the id extra is missing, the notification is posted under id 0.
        int notificationId = b.getInt(EXTRA_ID, 0);
        
        Log.i("LocalNotificationRec", "getTitle: " + title + ", getMsg: " + msg);

        notify(context, title, msg, notificationId);
        
        wl.release();
	}
	
	public void SetAlarm(Activity activity, String title, String msg, Calendar c, int notificationID) {
		
		// Clearing the alarm under this id first means calling again with the same id reschedules
		// it rather than keeping the old time.
		CancelAlarm(activity, notificationID);
		
		Context context = activity.getApplicationContext();
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, msg);
		intent.putExtra(EXTRA_ID, notificationID);
		// CancelAlarm must rebuild this exact action, because the action is part of how
		// PendingIntents are matched while extras are not.
		intent.setAction(this.getClass().getName());
		
		// The request code is the notification id, so each id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT puts this call's extras into the matching PendingIntent that CancelAlarm created.
		// API 31+ requires a mutability flag; CancelAlarm passes the same FLAG_IMMUTABLE so the two match.
		PendingIntent sender = PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		long firstTime = c.getTimeInMillis();
		
		Log.i("LocalNotificationRec", "set alarm: ");
		
		// RTC_WAKEUP takes wall-clock milliseconds since the epoch and can wake the device; set()
		// is inexact on newer Android versions, so delivery may be deferred.
		alarmManager.set(AlarmManager.RTC_WAKEUP, firstTime, sender);
	}
	
	public void CancelAlarm(Activity activity, int notificationID) {
		
		Log.i("LocalNotificationRec", "cancelled alarm");
		
		Context context = activity.getApplicationContext();
		
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// Must match the action used in SetAlarm for the alarm to be found
		intent.setAction(this.getClass().getName());
		// Request code and action must equal those in SetAlarm for the cancel to reach that alarm;
		// title and message are not needed.
		PendingIntent sender = PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_IMMUTABLE);

		if (sender != null) {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(sender);			
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void notify(Context context, String title, String msg, int notificationId) {
		
		Resources appR = context.getResources();
		
		// The drawable is looked up by name at runtime, and getIdentifier returns 0 when no such
		// drawable exists, which triggers the fallback name.
		int iconId = appR.getIdentifier("notification_icon", "drawable", context.getPackageName());
		
		if (iconId == 0) {
			// Backup.
			iconId = appR.getIdentifier("default_notification_icon", "drawable", context.getPackageName());
		}

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context, LocalNotifications.CHANNEL_ID)
		        .setSmallIcon(iconId)
		        .setContentTitle(title)
		        .setContentText(msg)
		        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// Posting with an id that is already shown replaces that notification instead of adding a
		// second one.
		notificationManager.notify(notificationId, mBuilder.build());		
	}
}
