/*
 * Schedules and cancels the receiver's alarms from a JSON batch or a single id, through one
 * receiver created lazily per instance. The activity in _act is static, so each constructor
 * overwrites the activity shared by all instances. getRootActivity falls back to
 * UnityPlayer.currentActivity when no activity was given. Both public entry points first ensure
 * the notification channel exists, and a static flag lets that creation run at most once per
 * process.
 */
package com.belrofen.localnotifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotifications {
	
	public static final String CHANNEL_ID = "belrofen_channel";

	private static Activity _act = null;
 	/**
 	 * The flag is set before the SDK check, so on API levels below 26 later calls also return at
 	 * once.
 	 */
 	private static boolean  _runChannelOnce = false;
	
 	public static Activity getRootActivity() {		
 		return _act == null ? UnityPlayer.currentActivity : _act;
 	}
	
	public LocalNotifications() {
		// Because _act is static, a no-argument instance also clears an activity set by an earlier
		// instance.
		_act = null;		
	}
	
	public LocalNotifications(Activity activity) {
		_act = activity;		
	}
	
	private LocalNotificationReceiver alarm = null;
	
	public void commitLocalNotifications(String notificationData) {
		createNotificationChannel(getRootActivity());
		Log.i("LocalNotifications", "Setting notifications with json: " + notificationData);
		
		try {
			// A list of objects such as
			// [{"notificationId":3,"title":"Hi","alertBody":"Go","notifyTime":...}] is expected;
			// entries that are not objects make optJSONObject return null and are skipped.
			JSONArray coll = new JSONArray(notificationData);
			int len = coll.length();
			for (int i=0; i<len; ++i) {
				JSONObject obj = coll.optJSONObject(i);
				if (obj != null) {
					// optInt gives 0 when the key is missing, so entries without an id all share
					// id 0 and each one replaces the previous alarm.
					int notificationID  = obj.optInt("notificationId");
					
					LocalNotificationData data = new LocalNotificationData(notificationID,
																		   obj.optString("title"),
																		   obj.optString("alertBody"), 
																		   obj.optString("tickerText"),
																		   obj.optLong("notifyTime"), 
																		   getRootActivity()
																		  );
					Log.i("LocalNotifications", "Adding notifications with title: " + data.title + ", body: " + data.text);
					
					if (alarm == null) {
						alarm = new LocalNotificationReceiver();
					}					
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(data.atTime);
					alarm.SetAlarm(getRootActivity(), data.title, data.text, c, data.notificationId);
				}
				
			}
		} catch (Exception e) {
			// Any exception, for example malformed JSON, stops the loop, and alarms already set
			// for earlier entries stay scheduled.
			Log.w("LocalNotifications", "Error trying to add notifications using json:\n" + notificationData);
		}
	}

	public void purgeLocalNotifications(int notificationId) {
		createNotificationChannel(getRootActivity());
		Log.i("LocalNotifications", "Purge");
		
		if (alarm == null) {
			alarm = new LocalNotificationReceiver();
		}
		alarm.CancelAlarm(getRootActivity(), notificationId);
	}
	
	protected static void createNotificationChannel(Context context) {
		if (_runChannelOnce) {
			return;
		}
		_runChannelOnce = true;
		
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		    return;
		}
		
		// Default importance corresponds to the PRIORITY_DEFAULT that the receiver sets for
		// notifications on older API levels.
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		String name = "BelrofenChannel";
		String description = "BelrofenDefaultChannel";
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
		channel.setDescription(description);
		// Register the channel with the system; you can't change the importance
		// or other notification behaviors after this
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
	}	
}
