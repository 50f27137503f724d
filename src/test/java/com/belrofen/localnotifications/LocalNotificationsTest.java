/*
 * Robolectric tests of the plug-in's scheduling path. JSON is committed, the shadow alarm manager
 * is read back, and an alarm is fired to check the notification the receiver then posts. Each test
 * gets a fresh activity, because JUnit builds a new instance of the class per test method.
 */
package com.belrofen.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

	private List<ScheduledAlarm> alarms() {
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	@Test
	public void commitSetsOneAlarmPerObjectAtItsNotifyTime() {
		// The no-argument constructor is used here, so the activity goes in this static field
		// first. The field keeps its value after the test ends.
		UnityPlayer.currentActivity = activity;
		LocalNotifications plugin = new LocalNotifications();
		// Text that is not JSON must schedule nothing and must not throw.
		plugin.commitLocalNotifications("not json");
		assertEquals(0, alarms().size());

		// The bare 5 is not an object, so it is skipped. The objects may lack a title or
		// alertBody, and each one still gets its alarm.
		plugin.commitLocalNotifications("[{\"notificationId\":1,\"title\":\"A\",\"notifyTime\":1900000000000},"
				+ " 5, {\"notificationId\":2,\"alertBody\":\"B\",\"notifyTime\":1900000060000}]");
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
		// The trigger time is notifyTime unchanged, in epoch milliseconds, for example
		// 1900000000000 in gives 1900000000000 out.
		assertEquals(1900000000000L, alarms.get(0).getTriggerAtMs());
		assertEquals(1900000060000L, alarms.get(1).getTriggerAtMs());
	}

	@Test
	public void purgeCancelsOnlyThatId() {
		LocalNotifications plugin = new LocalNotifications(activity);
		plugin.commitLocalNotifications("[{\"notificationId\":1,\"notifyTime\":1900000000000},{\"notificationId\":2,\"notifyTime\":1900000060000}]");
		// Only the alarm for id 1 is cancelled, and the alarm for id 2 at 1900000060000 stays.
		plugin.purgeLocalNotifications(1);
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertEquals(1900000060000L, alarms.get(0).getTriggerAtMs());
	}

	@Test
	public void firedAlarmPostsTheLatestCommitOfItsId() {
		LocalNotifications plugin = new LocalNotifications(activity);
		plugin.commitLocalNotifications("[{\"notificationId\":7,\"title\":\"Old\",\"alertBody\":\"old\",\"notifyTime\":1900000000000}]");
		// Committing the same id again replaces its alarm rather than adding a second one, which
		// the single alarm below confirms.
		plugin.commitLocalNotifications("[{\"notificationId\":7,\"title\":\"New\",\"alertBody\":\"new\",\"notifyTime\":1900000000000}]");
		assertEquals(1, alarms().size());
		shadowOf(alarmManager).fireAlarm(alarms().get(0));
		// Firing sends the alarm's broadcast, and the receiver runs only when the main looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		// Id 7 shows "New" and "new", so the posted content comes from the latest commit, not the
		// first.
		assertEquals("New", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("new", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(LocalNotifications.CHANNEL_ID, n.getChannelId());
		// getIdentifier returns 0 when no drawable of that name exists, so this check holds only
		// if the app ships the icon.
		int icon = activity.getResources().getIdentifier("default_notification_icon", "drawable", activity.getPackageName());
		assertEquals(icon, n.getSmallIcon().getResId());
	}
}
