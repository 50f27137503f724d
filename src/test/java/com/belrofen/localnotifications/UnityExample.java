/*
 * Serves as a manual driver rather than a check: it asserts nothing, takes its input from system
 * properties and prints its results. ShadowLog is pointed at standard output, so Android log lines
 * appear among the printed results.
 */
package com.belrofen.localnotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part, with Robolectric as Android: commits the JSON of -Dnotifications, purges
 * the ids of -Dpurge (comma-separated), then fires each alarm left and prints what is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		ShadowLog.stream = System.out;

		LocalNotifications plugin = new LocalNotifications();
		plugin.commitLocalNotifications(System.getProperty("notifications"));
		// With no purge property the default "" splits to one blank entry, which is skipped. For
		// example "3, 4" gives "3" and " 4", and the trim turns the second into 4. A non-numeric
		// id makes parseInt throw and ends the run.
		for (String id : System.getProperty("purge", "").split(",")) {
			if (!id.isBlank()) {
				plugin.purgeLocalNotifications(Integer.parseInt(id.trim()));
			}
		}

		ShadowAlarmManager alarmManager = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The loops walk a copy, a fixed snapshot taken before any alarm is fired.
		List<ScheduledAlarm> alarms = new ArrayList<>(alarmManager.getScheduledAlarms());
		for (ScheduledAlarm alarm : alarms) {
			System.out.println("alarm at " + Instant.ofEpochMilli(alarm.getTriggerAtMs()));
		}
		for (ScheduledAlarm alarm : alarms) {
			alarmManager.fireAlarm(alarm);
		}
		// Firing only queues broadcasts, so idling the main looper is what lets the receiver post
		// the notifications.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only notifications still active are listed, one per id, since posting again under an id
		// replaces the earlier one.
		for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println("notification " + posted.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getString(Notification.EXTRA_TEXT) + " on " + n.getChannelId());
		}
	}
}
