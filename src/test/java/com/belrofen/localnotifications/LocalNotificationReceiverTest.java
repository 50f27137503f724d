/*
 * Robolectric tests that drive the broadcast receiver directly, with no activity built. A boot
 * broadcast must create the notification channel and post nothing. An alarm intent without an id
 * extra must still post its title.
 */
package com.belrofen.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void bootCreatesTheChannelWithoutAnActivityAndPostsNothing() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric queues broadcasts on the paused main looper, so the receiver runs only when
		// the looper is idled, before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(manager.getNotificationChannel(LocalNotifications.CHANNEL_ID));
		// The manager's shadow counts every posted notification, so a count of zero shows that
		// boot only prepared the channel.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void alarmWithoutAnIdPostsUnderIdZero() {
		Intent intent = new Intent(app, LocalNotificationReceiver.class)
				.setAction(LocalNotificationReceiver.class.getName())
				.putExtra("extraTitle", "Hi")
				.putExtra("extraMessage", "Come back");
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The intent carries no id extra, so the notification is looked up under 0, the id the
		// receiver is expected to fall back to.
		Notification n = shadowOf(manager).getNotification(0);
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
	}
}
