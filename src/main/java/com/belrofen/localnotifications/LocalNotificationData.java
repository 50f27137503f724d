/*
 * Holds the fields of one scheduled notification: the id, title, body text and trigger time. The
 * constructor sets them once and nothing can change them afterwards.
 */
package com.belrofen.localnotifications;

import android.app.Activity;

/**
 * One notification read from the game's JSON: atTime is the notify time in epoch milliseconds.
 */
public class LocalNotificationData {

	public final int    notificationId;
	public final String title;
	public final String text;
	public final long   atTime;

	public LocalNotificationData(int notificationId, String title, String text, String tickerText, long atTime, Activity activity) {
		this.notificationId = notificationId;
		this.title          = title;
		this.text           = text;
		this.atTime         = atTime;
	}
}
