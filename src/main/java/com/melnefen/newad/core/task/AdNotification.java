/*
 * Builds one notification from values fixed in the constructor and posts it on show. It uses the
 * app's launcher icon, a title, the text and a tap intent, and is cancelled when tapped. Posting
 * again with the same id replaces the earlier notification.
 */
package com.melnefen.newad.core.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * One ad notification. The default style shows one line of text; the other shows it all. Sound
 * and vibration only by day.
 */
class AdNotification {

	static final int STYLE_DEFAULT = 0;

	private final Context context;
	private final int id;
	private final String title;
	private final String content;
	private final Bitmap icon;
	private final PendingIntent intent;
	private final boolean defaultStyle;
	/**
	 * Only 1 turns on all defaults (sound, vibration and lights); any other value gives lights
	 * only.
	 */
	private final int day;

	AdNotification(Context context, int id, String title, String content, Bitmap icon,
			PendingIntent intent, boolean defaultStyle, int day) {
		this.context = context;
		this.id = id;
		this.title = title;
		this.content = content;
		this.icon = icon;
		this.intent = intent;
		this.defaultStyle = defaultStyle;
		this.day = day;
	}

	void show() {
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.setDefaults(day == 1 ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS);
		if (icon != null) {
			builder.setLargeIcon(icon);
		}
		if (!defaultStyle) {
			// When expanded, BigTextStyle shows the whole content; without it the text stays on
			// one collapsed line.
			builder.setStyle(new Notification.BigTextStyle().bigText(content));
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}
}
